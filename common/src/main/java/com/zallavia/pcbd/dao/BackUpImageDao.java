package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.mongodb.ReadPreference;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailPreview;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.User;

/**
 * The backup catalogue of a cloud: one BackUpImage record per revision of a backed-up file,
 * folder or mail item, kept in "backUpImage_<cloudId>". A file is known by its device UUID, its
 * folder (devicePath) and its name; its newest revision (by lastServerModifiedTime) is its
 * current state, and present=false on that revision means the file is deleted. Also the files
 * queued for re-backup, the deleted-file store, the backup statistics and the mail previews of
 * the same cloud.
 */
@Repository
public class BackUpImageDao extends BaseDao {

	/**
	 * The name of the folder record that stands for "/" of a device with absolute paths: it is
	 * stored at the top, the entries of "/" under this path, deeper entries under their absolute
	 * path ("/a"), so a path built from the records as "ROOT/a" is the stored "/a".
	 */
	private static final String ROOT = "ROOT";

	/** How many records the clean-up jobs fetch, handle and delete at a time. */
	private static final int BATCH_SIZE = 1000;

	private static final String DELETED = "DELETED";

	private static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "lastServerModifiedTime")
			.and(Sort.by(Sort.Direction.DESC, "_id"));

	private static String images(int cloudId) {
		return collection(cloudId, "backUpImage");
	}

	/** All revisions of one file, newest first. */
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreferenceSecondary) {
		Query query = query(inFolder(where("deviceUUID").is(device.getDeviceUUID()), devicePath).and("fileName")
				.is(fileName)).with(NEWEST_FIRST);
		if (readPreferenceSecondary) {
			query.withReadPreference(ReadPreference.secondaryPreferred());
		}
		return mongoTemplate.find(query, BackUpImage.class, images(cloudId));
	}

	/** The newest revision of a file, or null. */
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String folderPath,
			String deviceUUID, boolean readPreferenceSecondary) {
		Query query = query(inFolder(where("deviceUUID").is(deviceUUID), folderPath).and("fileName").is(fileName))
				.with(NEWEST_FIRST);
		if (readPreferenceSecondary) {
			query.withReadPreference(ReadPreference.secondaryPreferred());
		}
		return mongoTemplate.findOne(query, BackUpImage.class, images(cloudId));
	}

	/** The newest revision of a top-level entry, or null. */
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName,
			String deviceUUID) {
		return newest(cloudId, inFolder(where("deviceUUID").is(deviceUUID), null).and("fileName").is(fileName));
	}

	/** The newest revision of a file, or null. */
	public BackUpImage getBackupImageForDeviceUUID(int cloudId, String cloudName, String fileName, String devicePath,
			String deviceUUID) {
		return newest(cloudId, inFolder(where("deviceUUID").is(deviceUUID), devicePath).and("fileName").is(fileName));
	}

	/**
	 * The newest revision of the entry named name in folderPath. All of a cloud's records share one
	 * collection, so the device's destination collection is not needed.
	 */
	public BackUpImage getBackupImageForFileName(int cloudId, String cloudName, String folderPath, String name,
			String deviceUUID, String destCollection) {
		return newest(cloudId, inFolder(where("deviceUUID").is(deviceUUID), folderPath).and("fileName").is(name));
	}

	/**
	 * Saves a new revision and sets its id (and numeric seqId) on the record; a record already
	 * stored is replaced. The device fills in the device UUID and the owner when the record lacks
	 * them.
	 */
	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		if (device != null) {
			if (backUpImage.getDeviceUUID() == null) {
				backUpImage.setDeviceUUID(device.getDeviceUUID());
			}
			if (backUpImage.getUserName() == null) {
				backUpImage.setUserName(device.getUserName());
			}
		}
		if (backUpImage.getSeqId() == 0) {
			backUpImage.setSeqId(nextSeqIds(cloudId, 1));
		}
		mongoTemplate.save(backUpImage, images(cloudId));
	}

	/**
	 * Inserts new revisions in one call and sets their ids. All of a cloud's records share one
	 * collection, so the device's destination collection is not needed.
	 */
	public void saveBackupImageInBatch(int cloudId, List<BackUpImage> backUpImages, String destCollection) {
		if (backUpImages == null || backUpImages.isEmpty()) {
			return;
		}
		long seqId = nextSeqIds(cloudId, backUpImages.size()) - backUpImages.size() + 1;
		for (BackUpImage backUpImage : backUpImages) {
			backUpImage.setSeqId(seqId++);
		}
		mongoTemplate.insert(backUpImages, images(cloudId));
	}

	/** The current revision of every file and folder of the device whose present flag is the one given. */
	public List<BackUpImage> getLatestFiles(int cloudId, String cloudName, Device device, boolean present) {
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage image : latest(cloudId, where("deviceUUID").is(device.getDeviceUUID()))) {
			if (image.isPresent() == present) {
				result.add(image);
			}
		}
		return result;
	}

	/**
	 * The current revisions of the device's existing entries whose external-storage flag matches
	 * externalStorage (1 for true, 0 for false).
	 */
	public List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, int externalStorage) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage image : latest(cloudId, where("deviceUUID").is(deviceUUID))) {
			if (image.isPresent() && image.isExternalStorage() == (externalStorage == 1)) {
				result.add(image);
			}
		}
		return result;
	}

	/** The current revision of one file of the device, when it exists and its external-storage flag matches. */
	public List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, String folderPath,
			String fileName, boolean isExternalStorage) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		List<BackUpImage> result = new ArrayList<>();
		if (deviceUUID == null) {
			return result;
		}
		BackUpImage image = newest(cloudId,
				inFolder(where("deviceUUID").is(deviceUUID), folderPath).and("fileName").is(fileName));
		if (image != null && image.isPresent() && image.isExternalStorage() == isExternalStorage) {
			result.add(image);
		}
		return result;
	}

	/** The current revisions of the entries directly in a folder; deleted ones only when asked for. */
	public List<BackUpImage> getChildrenByFolder(int cloudId, String cloudName, String folderPath, Device device,
			boolean includeDeleted) {
		return present(latest(cloudId, inFolder(where("deviceUUID").is(device.getDeviceUUID()), folderPath)),
				includeDeleted);
	}

	/** The current revisions of the device's top-level entries; deleted ones only when asked for. */
	public List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, Device device,
			boolean includeDeleted) {
		return getChildrenByFolder(cloudId, cloudName, null, device, includeDeleted);
	}

	/**
	 * One page of the device's top-level entries (with foldersOnly, only its folders, as for a mail
	 * account), skipping skipValue entries; ordered by name unless sorting is disabled.
	 */
	public List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, Device device, int skipValue,
			int recordsCount, boolean includeDeleted, boolean foldersOnly, boolean isSortDisabled) {
		List<BackUpImage> entries = new ArrayList<>();
		for (BackUpImage entry : getChildrenByFolder(cloudId, cloudName, null, device, includeDeleted)) {
			if (!foldersOnly || entry.isFolder()) {
				entries.add(entry);
			}
		}
		if (!isSortDisabled) {
			entries.sort(Comparator.comparing(BackUpImage::getFileName,
					Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		}
		int from = Math.min(Math.max(skipValue, 0), entries.size());
		int to = recordsCount > 0 ? Math.min(from + recordsCount, entries.size()) : entries.size();
		return new ArrayList<>(entries.subList(from, to));
	}

	/** The device's existing top-level entries as they stood at the given server time (milliseconds). */
	public List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int cloudId, String cloudName, Device device,
			String serverModifiedTime) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), null);
		if (StringUtils.isNotBlank(serverModifiedTime)) {
			criteria.and("lastServerModifiedTime").lte(Long.parseLong(serverModifiedTime.trim()));
		}
		return present(latest(cloudId, criteria), false);
	}

	/**
	 * The current revisions of the entries directly in a folder, for an agent restore: folders, and
	 * the files whose external-storage flag matches isExternalStorage.
	 */
	public List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String cloudName, String folderPath,
			Device device, boolean isExternalStorage, boolean includeDeleted) {
		return storedAs(getChildrenByFolder(cloudId, cloudName, folderPath, device, includeDeleted),
				isExternalStorage);
	}

	/**
	 * The entries directly in a folder as they stood at the given server time (milliseconds; blank
	 * means now), for an agent restore: folders, and the files whose external-storage flag matches.
	 */
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExternalStorage, String serverModifiedTime,
			boolean includeDeleted) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), folderPath);
		if (StringUtils.isNotBlank(serverModifiedTime)) {
			criteria.and("lastServerModifiedTime").lte(Long.parseLong(serverModifiedTime.trim()));
		}
		return storedAs(present(latest(cloudId, criteria), includeDeleted), isExternalStorage);
	}

	/** The existing entries directly in a container (a folder named by the container) of the device. */
	public List<BackUpImage> getContainerChildren(int cloudId, String containerName, Device device) {
		return getChildrenByFolder(cloudId, "", containerName, device, false);
	}

	/** The current revisions of the existing folders directly in a folder. */
	public List<BackUpImage> getLatestFoldersRecursive(int cloudId, String cloudName, Device device,
			String folderPath) {
		return present(getLatestFoldersRecursiveWithoutStatusAll(cloudId, cloudName, device, folderPath), false);
	}

	/** The current revisions of the folders directly in a folder whose present flag is the one given. */
	public List<BackUpImage> getLatestFoldersRecursiveForExchange(int cloudId, String cloudName, Device device,
			String folderPath, boolean present) {
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage folder : getLatestFoldersRecursiveWithoutStatusAll(cloudId, cloudName, device,
				folderPath)) {
			if (folder.isPresent() == present) {
				result.add(folder);
			}
		}
		return result;
	}

	/** The current revisions of all folders directly in a folder, deleted ones included. */
	public List<BackUpImage> getLatestFoldersRecursiveWithoutStatusAll(int cloudId, String cloudName, Device device,
			String folderPath) {
		return latest(cloudId,
				inFolder(where("deviceUUID").is(device.getDeviceUUID()), folderPath).and("folder").is(true));
	}

	/**
	 * Counts the mail items in a folder: all of them, or with all=false only the deleted ones;
	 * with a positive restoreDataBefore only those stored at or before that time.
	 */
	public long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String path, Device device, boolean all, long restoreDataBefore) {
		return countItems(cloudId, path, device, all, restoreDataBefore);
	}

	/**
	 * Counts the mails under a Gmail label, whose items keep the label's id as their path: all of
	 * them, or with all=false only the deleted ones; with a positive restoreDataBefore only those
	 * stored at or before that time.
	 */
	public long getCountOfBackupFilesForGivenPathfromBackupImageForGmail(int cloudId, String cloudName,
			String labelId, Device device, boolean all, long restoreDataBefore) {
		return countItems(cloudId, labelId, device, all, restoreDataBefore);
	}

	/**
	 * One page of the mail items in a folder (existing ones, or all with restoreDeletedFile),
	 * newest sent first unless sorting is disabled. The operation "first" starts at 0, "last" at
	 * the last page, others at skipValue (one page before it when incre is false). The cursors are
	 * set for the caller: with ltf, nextCur is the start of the following page and prevCur the start
	 * of this one; without ltf they come swapped and prevCur is one page back, as the caller swaps
	 * them again.
	 */
	public List<BackUpImage> getMailChildrenByFolder(int cloudId, String cloudName, String folderPath, Device device,
			int skipValue, int recordsCount, boolean restoreDeletedFile, AtomicInteger nextCur, AtomicInteger prevCur,
			boolean ltf, boolean incre, String prevOperation, boolean isSortDisabled) {
		return mailPage(cloudId, folderPath, device, skipValue, recordsCount, restoreDeletedFile, nextCur, prevCur,
				ltf, incre, prevOperation, isSortDisabled);
	}

	/**
	 * As getMailChildrenByFolder, for a Gmail label: folderPath is the id of the label's record,
	 * and the mails under it keep the label's item id as their path.
	 */
	public List<BackUpImage> getMailChildrenByFolderForGmail(int cloudId, String cloudName, String folderPath,
			Device device, int skipValue, int recordsCount, boolean restoreDeletedFile, AtomicInteger nextCur,
			AtomicInteger prevCur, boolean ltf, boolean incre, String prevOperation, boolean isSortDisabled) {
		String labelPath = folderPath;
		BackUpImage label = getBackupImageByObjId(device, folderPath, cloudId);
		if (label != null && StringUtils.isNotEmpty(label.getOdItemId())) {
			labelPath = label.getOdItemId();
		}
		return mailPage(cloudId, labelPath, device, skipValue, recordsCount, restoreDeletedFile, nextCur, prevCur,
				ltf, incre, prevOperation, isSortDisabled);
	}

	/** One record of the device by its id, or null. */
	public BackUpImage getMailBackUpImageInfo(int cloudId, Device device, ObjectId backupId) {
		return byIdForDevice(cloudId, backupId, device);
	}

	/** One record of the device by its id, or null. */
	public BackUpImage getBackupFileForID(int cloudId, ObjectId backupId, Device device) {
		return byIdForDevice(cloudId, backupId, device);
	}

	/** One record of the device by its id in text form; null when missing or the text is no id. */
	public BackUpImage getBackupImageByObjId(Device device, String backupImageObjId, int cloudId) {
		if (backupImageObjId == null || !ObjectId.isValid(backupImageObjId)) {
			return null;
		}
		return byIdForDevice(cloudId, new ObjectId(backupImageObjId), device);
	}

	/** One record by its id in text form; null when missing or the text is no id. */
	public BackUpImage getBackupFileForIDForValidate(int cloudId, String backupId) {
		if (backupId == null || !ObjectId.isValid(backupId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class, images(cloudId));
	}

	/** The newest record of the device with that name (a Gmail label keeps its id in odItemId), or null. */
	public BackUpImage getLabelIdsByFileNameAndDeviceUUID(Device device, String fileName, int cloudId) {
		return newest(cloudId, where("deviceUUID").is(device.getDeviceUUID()).and("fileName").is(fileName));
	}

	/** The stored mail preview with that md5, or null. */
	public MailPreview getMailPreviewByMd5(int cloudId, String mailPreviewMd5) {
		return mongoTemplate.findOne(query(where("md5").is(mailPreviewMd5)), MailPreview.class,
				collection(cloudId, "mailPreview"));
	}

	/** Counts the existing mail items in a folder of the device. */
	public long getTotalMails(int cloudId, String devicePath, Device device) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), devicePath).and("folder")
				.is(false).and("present").is(true);
		return mongoTemplate.count(query(criteria), BackUpImage.class, images(cloudId));
	}

	/** The user's records holding any of the given checksums. */
	public List<BackUpImage> getBackupImageForMd5s(int cloudId, String userName, List<String> md5Checksums) {
		if (md5Checksums == null || md5Checksums.isEmpty()) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(
				query(backupsOnly(where("userName").is(userName).and("md5Checksum").in(md5Checksums)))
						.with(NEWEST_FIRST),
				BackUpImage.class, images(cloudId));
	}

	/** The id of the user's newest existing file with that checksum, or null. */
	public ObjectId getBackupIDForDedupifiedFile(int cloudId, String cloudName, String userName,
			String md5checksum) {
		BackUpImage image = newest(cloudId, backupsOnly(where("userName").is(userName).and("md5Checksum")
				.is(md5checksum).and("folder").is(false).and("present").is(true).and("status").ne(DELETED)));
		return image == null ? null : image.getId();
	}

	/** For each checksum the user already has an existing file for: the checksum and that file's id. */
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int cloudId, String cloudName, String userName,
			List<String> md5checksums) {
		List<KeyValueElement> result = new ArrayList<>();
		if (md5checksums == null || md5checksums.isEmpty()) {
			return result;
		}
		List<BackUpImage> images = mongoTemplate.find(
				query(backupsOnly(where("userName").is(userName).and("md5Checksum").in(md5checksums).and("folder")
						.is(false).and("present").is(true).and("status").ne(DELETED))).with(NEWEST_FIRST),
				BackUpImage.class, images(cloudId));
		Set<String> seen = new HashSet<>();
		for (BackUpImage image : images) {
			if (seen.add(image.getMd5Checksum())) {
				KeyValueElement element = new KeyValueElement();
				element.setKey(image.getMd5Checksum());
				element.setValue(image.getId().toString());
				result.add(element);
			}
		}
		return result;
	}

	/** The current revisions of the device's existing base backup folders. */
	public List<BackUpImage> getBaseFolders(int cloudId, String cloudName, ObjectId deviceId) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage folder : present(
				latest(cloudId, where("deviceUUID").is(deviceUUID).and("folder").is(true)), false)) {
			if (folder.isBaseBackup()) {
				result.add(folder);
			}
		}
		return result;
	}

	/** The current revisions of all the device's existing folders. */
	public List<BackUpImage> getBackedUpFolders(int cloudId, String cloudName, ObjectId deviceId) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		return present(latest(cloudId, where("deviceUUID").is(deviceUUID).and("folder").is(true)), false);
	}

	/** The current revisions of all the device's existing files. */
	public List<BackUpImage> getAllFilesForDeviceId(int cloudId, String cloudName, ObjectId deviceId) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		return present(latest(cloudId, where("deviceUUID").is(deviceUUID).and("folder").is(false)), false);
	}

	/**
	 * The current revisions of the device's existing files that still have to go to external
	 * storage: those whose numeric backup id (seqId) is not among the ones already there.
	 */
	public List<BackUpImage> getAllFilesForExternalStorageUpload(int cloudId, String cloudName, ObjectId deviceId,
			List<Long> backupIdList) {
		Set<Long> uploaded = backupIdList == null ? Collections.emptySet() : new HashSet<>(backupIdList);
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage image : getAllFilesForDeviceId(cloudId, cloudName, deviceId)) {
			if (!uploaded.contains(image.getSeqId())) {
				result.add(image);
			}
		}
		return result;
	}

	/** Every record of the device, all revisions, newest first. */
	public List<BackUpImage> getAllBackUpDataForDevice(int cloudId, String cloudName, Device device) {
		return mongoTemplate.find(query(where("deviceUUID").is(device.getDeviceUUID())).with(NEWEST_FIRST),
				BackUpImage.class, images(cloudId));
	}

	/**
	 * One page (pageNumber from 0, recordsCount per page) of the device's existing entries whose
	 * name contains the search text, case-insensitively.
	 */
	public List<BackUpImage> getFilesForSearchStr(int cloudId, String cloudName, String searchStr, Device device,
			int recordsCount, int pageNumber) {
		Criteria criteria = where("deviceUUID").is(device.getDeviceUUID()).and("fileName")
				.regex(Pattern.compile(Pattern.quote(searchStr), Pattern.CASE_INSENSITIVE));
		List<BackUpImage> found = present(latest(cloudId, criteria), false);
		if (recordsCount <= 0) {
			return found;
		}
		int from = Math.min(Math.max(pageNumber, 0) * recordsCount, found.size());
		return new ArrayList<>(found.subList(from, Math.min(from + recordsCount, found.size())));
	}

	/** The chunk files of one record (by its id in text form); empty when there is none. */
	public List<ChunkFile> getChunkFileNamesForId(int cloudId, String cloudName, String userName, String backupId) {
		BackUpImage image = getBackupFileForIDForValidate(cloudId, backupId);
		if (image == null || image.getChunkFiles() == null) {
			return new ArrayList<>();
		}
		return image.getChunkFiles();
	}

	/** Removes one record. */
	public void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId) {
		mongoTemplate.remove(query(where("_id").is(backupId)), BackUpImage.class, images(cloudId));
	}

	/** Removes one record. */
	public void deleteBackupFile(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		deleteBackupFile(cloudId, cloudName, backUpImage.getId());
	}

	/** Removes one revision. */
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage) {
		deleteBackupFile(cloudId, cloudName, backUpImage.getId());
	}

	/** Removes the records with these ids; all of a cloud's records share one collection. */
	public void bulkDeleteBackupFiles(int cloudId, String cloudName, List<ObjectId> objectIds, Device device,
			String destCollection) {
		if (objectIds == null || objectIds.isEmpty()) {
			return;
		}
		mongoTemplate.remove(query(where("_id").in(objectIds)), BackUpImage.class, images(cloudId));
	}

	/** Removes a file from the re-backup queue and its record from the catalogue. */
	public void deleteFileInRebackupAndBackup(int cloudId, ObjectId backupId) {
		mongoTemplate.remove(query(where("_id").is(backupId)), ReBackUpImage.class, reBackUpImages(cloudId));
		mongoTemplate.remove(query(where("_id").is(backupId)), BackUpImage.class, images(cloudId));
	}

	/** The files the device (by its id in text form) has to back up again. */
	public List<ReBackUpImage> getFilesForReBackup(int cloudId, String deviceId) {
		return mongoTemplate.find(query(where("deviceId").is(deviceId)), ReBackUpImage.class,
				reBackUpImages(cloudId));
	}

	/** Removes files from the re-backup queue. */
	public void removeReBkpByIds(int cloudId, List<ObjectId> rebkpIds) {
		if (rebkpIds == null || rebkpIds.isEmpty()) {
			return;
		}
		mongoTemplate.remove(query(where("_id").in(rebkpIds)), ReBackUpImage.class, reBackUpImages(cloudId));
	}

	/**
	 * Stores one statistics row (extension, size, file count, user, device). The caller reuses one
	 * object for many rows, so each call stores a new row of its current values.
	 */
	public void saveBackupStatistics(int cloudId, String cloudName, BackUpImageStatistics imageStatistics) {
		Document row = new Document();
		mongoTemplate.getConverter().write(imageStatistics, row);
		row.remove("_id");
		row.remove("_class");
		mongoTemplate.insert(row, statistics(cloudId));
	}

	/** Removes the user's statistics rows. */
	public void deleteStatisticsForUser(int cloudId, String cloudName, String userName) {
		mongoTemplate.remove(query(where("userName").is(userName)), statistics(cloudId));
	}

	/**
	 * The statistics per user, extension and device, for one user and one device (either may be
	 * empty for all). Row: [0] String user, [1] String extension, [2] Long size, [3] String device,
	 * [4] Integer file count.
	 */
	public List<Object[]> getStatisticsForBackup(int cloudId, String cloudName, String userName,
			String deviceName) {
		Criteria criteria = new Criteria();
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and("userName").is(userName);
		}
		if (StringUtils.isNotEmpty(deviceName)) {
			criteria.and("deviceName").is(deviceName);
		}
		Map<List<String>, Object[]> rows = new LinkedHashMap<>();
		for (Document stored : mongoTemplate.find(query(criteria), Document.class, statistics(cloudId))) {
			String user = stored.getString("userName");
			String extension = stored.getString("fileExtension");
			String device = stored.getString("deviceName");
			Object[] row = rows.computeIfAbsent(Arrays.asList(user, extension, device),
					k -> new Object[] { user, extension, 0L, device, 0 });
			row[2] = (Long) row[2] + asLong(stored.get("size"));
			row[4] = (Integer) row[4] + (int) asLong(stored.get("noOfFiles"));
		}
		return new ArrayList<>(rows.values());
	}

	/** The size (KB) of all the user's stored revisions, delete markers left out. */
	public long getStorageUsedByUser(int cloudId, String userName) {
		Aggregation aggregation = newAggregation(
				match(where("userName").is(userName).and("folder").is(false).and("status").ne(DELETED)),
				group("userName").sum("size").as("size"));
		Document total = mongoTemplate.aggregate(aggregation, images(cloudId), Document.class).getUniqueMappedResult();
		return total == null ? 0 : asLong(total.get("size"));
	}

	/** Sets where one record's content is stored. */
	public void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId,
			String storagePlace) {
		mongoTemplate.updateFirst(query(where("_id").is(backupId)), Update.update("storagePlace", storagePlace),
				BackUpImage.class, images(cloudId));
	}

	/** Keeps a copy of a record in the cloud's deleted-file store. */
	public void saveDeletedBackupFileInDB(int cloudId, String cloudName, DeletedBackupFile deletedBackupFile,
			Device device) {
		mongoTemplate.save(deletedBackupFile, deletedBackupFiles(cloudId));
	}

	/** One of the user's records in the deleted-file store for that device, or null. */
	public DeletedBackupFile getDeletedBkpFileByUserAndDeviceUUID(int cloudId, String userName, String deviceUUID) {
		return mongoTemplate.findOne(query(where("userName").is(userName).and("deviceUUID").is(deviceUUID)),
				DeletedBackupFile.class, deletedBackupFiles(cloudId));
	}

	/** One of the user's records in the deleted-file store, or null. */
	public DeletedBackupFile getDeletedBkpFileByUserName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("userName").is(userName)), DeletedBackupFile.class,
				deletedBackupFiles(cloudId));
	}

	/** Which of these ids no longer have a record in the catalogue. */
	public List<ObjectId> getListOfDeletedBackupIds(int cloudId, String userName, List<ObjectId> backupIds) {
		List<ObjectId> deleted = new ArrayList<>();
		if (backupIds == null || backupIds.isEmpty()) {
			return deleted;
		}
		Query query = query(where("_id").in(backupIds));
		query.fields().include("_id");
		Set<ObjectId> existing = new HashSet<>();
		for (Document stored : mongoTemplate.find(query, Document.class, images(cloudId))) {
			existing.add(stored.getObjectId("_id"));
		}
		for (ObjectId id : backupIds) {
			if (!existing.contains(id)) {
				deleted.add(id);
			}
		}
		return deleted;
	}

	/** The next batch of the device's records, for a clean-up that deletes each batch before asking again. */
	public List<BackUpImage> getAllFilesForDevice(int cloudId, String cloudName, Device device) {
		return mongoTemplate.find(
				query(where("deviceUUID").is(device.getDeviceUUID())).with(Sort.by("_id")).limit(BATCH_SIZE),
				BackUpImage.class, images(cloudId));
	}

	/**
	 * The next batch of the user's records, for a clean-up that deletes each batch before asking
	 * again. All of a cloud's records share one collection, so the destination collection is not
	 * needed.
	 */
	public List<BackUpImage> getAllFilesForUserName(int cloudId, String cloudName, String userName,
			String destCollection) {
		return mongoTemplate.find(query(where("userName").is(userName)).with(Sort.by("_id")).limit(BATCH_SIZE),
				BackUpImage.class, images(cloudId));
	}

	/** One record of the user on that device, or null. */
	public BackUpImage getBackupimgaeByUserNameAndDevice(int cloudId, String userName, Device device) {
		return mongoTemplate.findOne(
				query(where("userName").is(userName).and("deviceUUID").is(device.getDeviceUUID())),
				BackUpImage.class, images(cloudId));
	}

	/**
	 * The next batch of file revisions directly in a folder, leaving out the ids already handled;
	 * ordered by name, newest revision first, so a file's revisions come together.
	 */
	public List<BackUpImage> getAllChildFilesOfFolder(int cloudId, String folderPath, Device device,
			List<ObjectId> excludedIds) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), folderPath).and("folder")
				.is(false);
		if (excludedIds != null && !excludedIds.isEmpty()) {
			criteria.and("_id").nin(excludedIds);
		}
		Query query = query(criteria).with(Sort.by(Sort.Direction.ASC, "fileName").and(NEWEST_FIRST))
				.limit(BATCH_SIZE);
		return mongoTemplate.find(query, BackUpImage.class, images(cloudId));
	}

	/** All revisions of a top-level entry of the device, newest first. */
	public List<BackUpImage> getVersionsForNullPath(int cloudId, String cloudName, String fileName,
			ObjectId deviceId) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(
				query(inFolder(where("deviceUUID").is(deviceUUID), null).and("fileName").is(fileName))
						.with(NEWEST_FIRST),
				BackUpImage.class, images(cloudId));
	}

	/** All revisions of everything below a folder of the device, at any depth. */
	public List<BackUpImage> getAllVersionsOfChildren(int cloudId, String cloudName, String folderPath,
			ObjectId deviceId) {
		String deviceUUID = deviceUUID(cloudId, deviceId);
		if (deviceUUID == null) {
			return new ArrayList<>();
		}
		// "ROOT/a" is the stored "/a"; below the "ROOT" folder record lie its entries and every absolute path
		String path = folderPath.startsWith(ROOT + "/") ? folderPath.substring(ROOT.length()) : folderPath;
		String prefix = ROOT.equals(path) ? "/" : path + "/";
		Criteria below = new Criteria().orOperator(where("devicePath").is(path),
				where("devicePath").regex("^" + Pattern.quote(prefix)));
		return mongoTemplate.find(query(where("deviceUUID").is(deviceUUID).andOperator(below)).with(NEWEST_FIRST),
				BackUpImage.class, images(cloudId));
	}

	/** All revisions of one file of the device, newest first. */
	public List<BackUpImage> getVersionsFilesToDelete(int cloudId, String cloudName, String fileName,
			String devicePath, Device device) {
		return getVersions(cloudId, cloudName, fileName, devicePath, device, false);
	}

	/**
	 * The records by their numeric backup ids (seqId). Unnumbered records (seqId 0) are never
	 * matched.
	 */
	public List<BackUpImage> getAllBackups(int cloudId, String cloudName, List<Long> backupIds) {
		List<Long> ids = new ArrayList<>();
		if (backupIds != null) {
			for (Long id : backupIds) {
				if (id != null && id > 0) {
					ids.add(id);
				}
			}
		}
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(query(where("seqId").in(ids)), BackUpImage.class, images(cloudId));
	}

	/**
	 * For files whose current revision has the given status and was stored before timeOffset: their
	 * older revisions (the current one is kept).
	 */
	public List<BackUpImage> getAllOlderRevisionsExcludingCurrentRevision(int cloudId, String cloudName,
			String status, long timeOffset) {
		List<BackUpImage> result = new ArrayList<>();
		for (List<BackUpImage> revisions : revisionsPerFile(cloudId, new Criteria()).values()) {
			BackUpImage current = revisions.get(0);
			if (status.equals(current.getStatus()) && current.getLastServerModifiedTime() < timeOffset) {
				result.addAll(revisions.subList(1, revisions.size()));
			}
		}
		return result;
	}

	/**
	 * Counts the files (not folders) whose current revision does not have the given status and that
	 * have more than revisionCount revisions.
	 */
	public Long getCountOfAllLatestRevisions(int cloudId, String cloudName, String status, long revisionCount) {
		return (long) filesWithRevisionsOver(cloudId, status, revisionCount).size();
	}

	/**
	 * One page of the current revisions of the files (not folders) whose current revision does not
	 * have the given status and that have more than versioning revisions.
	 */
	public List<BackUpImage> getAllLatestFiles(int cloudId, String cloudName, String status, int versioning,
			int offset, int limit) {
		List<BackUpImage> files = filesWithRevisionsOver(cloudId, status, versioning);
		int from = Math.min(Math.max(offset, 0), files.size());
		int to = limit > 0 ? Math.min(from + limit, files.size()) : files.size();
		return new ArrayList<>(files.subList(from, to));
	}

	/**
	 * The revisions of the given files (the i-th device UUID, name and path together name one
	 * file), ranked per file from 1 for the newest. With withContent the revisions holding content
	 * are ranked, otherwise the DELETED markers. Row: [0] BigInteger numeric backup id (seqId),
	 * [1] BigInteger rank. Unnumbered records are left out.
	 */
	public List<Object[]> getAllRevisionsStartingFrom(int cloudId, String cloudName, List<String> deviceUUIDs,
			List<String> fileNames, List<String> filePaths, boolean withContent, int versioning) {
		List<Object[]> rows = new ArrayList<>();
		for (int i = 0; i < fileNames.size(); i++) {
			Criteria criteria = inFolder(where("deviceUUID").is(deviceUUIDs.get(i)), filePaths.get(i))
					.and("fileName").is(fileNames.get(i));
			if (withContent) {
				criteria.and("status").ne(DELETED);
			} else {
				criteria.and("status").is(DELETED);
			}
			long rank = 0;
			for (BackUpImage revision : mongoTemplate.find(query(criteria).with(NEWEST_FIRST), BackUpImage.class,
					images(cloudId))) {
				rank++;
				if (revision.getSeqId() > 0) {
					rows.add(new Object[] { BigInteger.valueOf(revision.getSeqId()), BigInteger.valueOf(rank) });
				}
			}
		}
		return rows;
	}

	/**
	 * The stored size (KB) per device and user, for the given devices (keyed by id) and one user
	 * (empty for all). Row: [0] Long size, [1] String device name, [2] String user name.
	 */
	public List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName,
			Map<String, User> userMap, Map<String, Device> devicesIdMap) {
		Map<String, Device> devicesByUUID = new HashMap<>();
		for (Device device : devicesIdMap.values()) {
			if (device != null && device.getDeviceUUID() != null) {
				devicesByUUID.put(device.getDeviceUUID(), device);
			}
		}
		List<Object[]> rows = new ArrayList<>();
		if (devicesByUUID.isEmpty()) {
			return rows;
		}
		Criteria criteria = where("deviceUUID").in(devicesByUUID.keySet()).and("folder").is(false).and("status")
				.ne(DELETED);
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and("userName").is(userName);
		}
		Aggregation aggregation = newAggregation(match(criteria),
				group("deviceUUID", "userName").sum("size").as("size"));
		for (Document total : mongoTemplate.aggregate(aggregation, images(cloudId), Document.class)) {
			Document key = total.get("_id", Document.class);
			Device device = devicesByUUID.get(key.getString("deviceUUID"));
			rows.add(new Object[] { asLong(total.get("size")), device.getDeviceName(), key.getString("userName") });
		}
		return rows;
	}

	// ---- shared query parts ----

	private static String reBackUpImages(int cloudId) {
		return collection(cloudId, "reBackUpImage");
	}

	private static String deletedBackupFiles(int cloudId) {
		return collection(cloudId, "deletedBackupFile");
	}

	private static String statistics(int cloudId) {
		return collection(cloudId, "backUpImageStatistics");
	}

	/**
	 * Leaves out the sync records (sync set), which share the collection (see SyncBackUpImageDAO):
	 * their content is not in the backup chunk lists, and their versions follow the sync policy.
	 */
	private static Criteria backupsOnly(Criteria criteria) {
		return criteria.and("sync").ne(true);
	}

	private static boolean isRoot(String folderPath) {
		return StringUtils.isEmpty(folderPath);
	}

	/** Adds the folder condition: the given path, or any of the forms a top-level path is stored in. */
	private static Criteria inFolder(Criteria criteria, String folderPath) {
		if (isRoot(folderPath)) {
			return criteria.and("devicePath").in(Arrays.asList(null, ""));
		}
		if (folderPath.startsWith(ROOT + "/")) {
			return criteria.and("devicePath").is(folderPath.substring(ROOT.length()));
		}
		return criteria.and("devicePath").is(folderPath);
	}

	/** The key of a file: device, folder and name. */
	private static String fileKey(BackUpImage image) {
		String folder = isRoot(image.getDevicePath()) ? "" : image.getDevicePath();
		return image.getDeviceUUID() + '\u0000' + folder + '\u0000' + image.getFileName();
	}

	private BackUpImage newest(int cloudId, Criteria criteria) {
		return mongoTemplate.findOne(query(criteria).with(NEWEST_FIRST), BackUpImage.class, images(cloudId));
	}

	/** The current (newest) revision of every file among the matching records. */
	private List<BackUpImage> latest(int cloudId, Criteria criteria) {
		Map<String, BackUpImage> current = new LinkedHashMap<>();
		for (BackUpImage image : mongoTemplate.find(query(criteria).with(NEWEST_FIRST), BackUpImage.class,
				images(cloudId))) {
			current.putIfAbsent(fileKey(image), image);
		}
		return new ArrayList<>(current.values());
	}

	/** The matching backup records grouped per file, each group newest first. */
	private Map<String, List<BackUpImage>> revisionsPerFile(int cloudId, Criteria criteria) {
		Map<String, List<BackUpImage>> perFile = new LinkedHashMap<>();
		for (BackUpImage image : mongoTemplate.find(query(backupsOnly(criteria)).with(NEWEST_FIRST), BackUpImage.class,
				images(cloudId))) {
			perFile.computeIfAbsent(fileKey(image), k -> new ArrayList<>()).add(image);
		}
		return perFile;
	}

	/**
	 * The current revisions of the files whose current status is not the one given and that have
	 * more than count revisions.
	 */
	private List<BackUpImage> filesWithRevisionsOver(int cloudId, String status, long count) {
		List<BackUpImage> result = new ArrayList<>();
		for (List<BackUpImage> revisions : revisionsPerFile(cloudId, where("folder").is(false)).values()) {
			BackUpImage current = revisions.get(0);
			if (!status.equals(current.getStatus()) && revisions.size() > count) {
				result.add(current);
			}
		}
		return result;
	}

	/** The existing entries, or all of them when deleted ones are wanted too. */
	private static List<BackUpImage> present(List<BackUpImage> images, boolean includeDeleted) {
		if (includeDeleted) {
			return images;
		}
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage image : images) {
			if (image.isPresent()) {
				result.add(image);
			}
		}
		return result;
	}

	/** Folders, and the files whose external-storage flag matches. */
	private static List<BackUpImage> storedAs(List<BackUpImage> images, boolean externalStorage) {
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage image : images) {
			if (image.isFolder() || image.isExternalStorage() == externalStorage) {
				result.add(image);
			}
		}
		return result;
	}

	private BackUpImage byIdForDevice(int cloudId, ObjectId id, Device device) {
		return mongoTemplate.findOne(query(where("_id").is(id).and("deviceUUID").is(device.getDeviceUUID())),
				BackUpImage.class, images(cloudId));
	}

	/** The UUID of a device of the cloud, or null when there is no such device. */
	private String deviceUUID(int cloudId, ObjectId deviceId) {
		if (deviceId == null) {
			return null;
		}
		Query query = query(where("_id").is(deviceId));
		query.fields().include("deviceUUID");
		Document device = mongoTemplate.findOne(query, Document.class, collection(cloudId, "device"));
		return device == null ? null : device.getString("deviceUUID");
	}

	private long countItems(int cloudId, String path, Device device, boolean all, long restoreDataBefore) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), path).and("folder").is(false);
		if (!all) {
			criteria.and("present").is(false);
		}
		if (restoreDataBefore > 0) {
			criteria.and("lastServerModifiedTime").lte(restoreDataBefore);
		}
		return mongoTemplate.count(query(criteria), BackUpImage.class, images(cloudId));
	}

	private List<BackUpImage> mailPage(int cloudId, String folderPath, Device device, int skipValue,
			int recordsCount, boolean restoreDeletedFile, AtomicInteger nextCur, AtomicInteger prevCur, boolean ltf,
			boolean incre, String prevOperation, boolean isSortDisabled) {
		Criteria criteria = inFolder(where("deviceUUID").is(device.getDeviceUUID()), folderPath).and("folder")
				.is(false);
		if (!restoreDeletedFile) {
			criteria.and("present").is(true);
		}
		long total = mongoTemplate.count(query(criteria), BackUpImage.class, images(cloudId));
		int pageSize = recordsCount > 0 ? recordsCount : (int) Math.max(total, 1);
		long skip = pageStart(total, skipValue, pageSize, incre, prevOperation);
		Sort order = isSortDisabled ? Sort.by("_id")
				: Sort.by(Sort.Direction.DESC, "sentDate").and(Sort.by(Sort.Direction.DESC, "_id"));
		List<BackUpImage> page = mongoTemplate.find(query(criteria).with(order).skip(skip).limit(pageSize),
				BackUpImage.class, images(cloudId));
		int following = (int) (skip + page.size());
		int previous = (int) Math.max(0, skip - pageSize);
		if (ltf) {
			nextCur.set(following);
			prevCur.set((int) skip);
		} else {
			nextCur.set(previous);
			prevCur.set(following);
		}
		return page;
	}

	/**
	 * Where a page starts: 0 for "first", the last page for "last", else the cursor (one page back
	 * when not going forward).
	 */
	private static long pageStart(long total, int skipValue, int pageSize, boolean incre, String operation) {
		if ("first".equals(operation)) {
			return 0;
		}
		if ("last".equals(operation)) {
			return total == 0 ? 0 : ((total - 1) / pageSize) * pageSize;
		}
		return incre ? Math.max(skipValue, 0) : Math.max(0, skipValue - pageSize);
	}

	/** Reserves count numbers from the cloud's backup-image counter and returns the last one. */
	private long nextSeqIds(int cloudId, int count) {
		Document counter = mongoTemplate.findAndModify(query(where("_id").is("backUpImage")),
				new Update().inc("value", count), FindAndModifyOptions.options().upsert(true).returnNew(true),
				Document.class, collection(cloudId, "sequence"));
		return asLong(counter.get("value"));
	}

	private static long asLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && StringUtils.isNumeric((String) value)) {
			return Long.parseLong((String) value);
		}
		return 0;
	}
}
