package com.zallavia.pcbd.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

/**
 * The synced files and folders (BackUpImage records with sync set), kept in the cloud's
 * "backUpImage" collection with the backup records. Every change writes a new record for the
 * path and name, so the latest record (by last server modified time) tells whether the entry is
 * present; the older ones are its versions.
 * <p>
 * A lookup is scoped by the mini cloud or by the user it is given. Inside a mini cloud every
 * user's records are seen, as the path names the mini cloud. Otherwise only the records of the
 * user name (or of the user) are seen, without the mini cloud root folders, which are listed
 * with the mini clouds.
 */
@Repository
public class SyncBackUpImageDAO extends BaseDao {

	private static final String BACK_UP_IMAGE = "backUpImage";
	private static final String MINI_CLOUD = "miniCloud";
	/** The folder the mini clouds stand in. */
	private static final String ROOT_FOLDER = "ZallaVia";
	private static final String DELETED = "DELETED";
	private static final String RESTORED = "RESTORED";

	/** Latest of the folder's direct children, one per name, present ones only unless asked. */
	public List<BackUpImage> getLatestChildrenByFolder(int cloudId, String userName, String cloudName,
			String folderPath, int skip, User user, MiniCloud miniCloud, boolean showDeletedFiles) {
		List<BackUpImage> children = latestOfEach(find(cloudId,
				scope(userName, user, miniCloud).and("devicePath").is(folderPath)));
		if (!showDeletedFiles) {
			children.removeIf(image -> !image.isPresent());
		}
		return skip(children, skip);
	}

	/** The present root folders of the named mini clouds in the given folder. */
	public List<BackUpImage> getLatestChildrenByFolderForMC(int cloudId, String cloudName, String folderPath,
			List<String> miniCloudNames, List<String> destinationCollections, int skip) {
		Criteria criteria = Criteria.where("sync").is(true).and("miniCloud").is(true).and("devicePath")
				.is(folderPath).and("fileName").in(miniCloudNames);
		List<BackUpImage> miniClouds = latestOfEach(find(cloudId, criteria));
		miniClouds.removeIf(image -> !image.isPresent());
		return skip(miniClouds, skip);
	}

	/** Latest record of the path and name, matched without regard to case. */
	public BackUpImage getBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(cloudId, new Criteria().andOperator(scope(userName, user, miniCloud),
				matchesIgnoringCase("devicePath", devicePath), matchesIgnoringCase("fileName", fileName)));
	}

	/** Latest record of the exact path and name. */
	public BackUpImage getBackUpImageDBRecordByDevicePathWithoutRegex(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName));
	}

	/**
	 * Latest record of the exact path and name whoever wrote it, when it is a mini cloud root folder
	 * or lies inside a mini cloud, for a caller that looked it up as a user.
	 */
	public BackUpImage getBackUpImageDBRecordByDevicePathForMiniCloudWithoutRegex(int cloudId, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		List<Criteria> inMiniCloud = miniCloudFolders(cloudId);
		inMiniCloud.add(Criteria.where("miniCloud").is(true));
		return findLatest(cloudId, new Criteria().andOperator(entry(Criteria.where("sync").is(true), devicePath,
				fileName), new Criteria().orOperator(inMiniCloud)));
	}

	/** The entry at the path and name if it is present now (its latest record), for deleting it. */
	public BackUpImage getBackUpImageDBRecordByDevicePathForPresentRecord(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return presentOrNull(findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName)));
	}

	/** Latest record of the path and name; it can be restored when it is not present. */
	public BackUpImage getBackUpImageDBRecordByDevicePathForRestore(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName));
	}

	/** The entry at the path and name if it exists now: its latest record, when that is present. */
	public BackUpImage getExistingBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return presentOrNull(findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName)));
	}

	/** The folder at the path and name if it exists now: its latest record, when that is present. */
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolder(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return presentOrNull(findLatest(cloudId,
				entry(scope(userName, user, miniCloud), devicePath, fileName).and("folder").is(true)));
	}

	/** Latest record of the folder at the path and name, present or deleted. */
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolderLatest(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName).and("folder").is(true));
	}

	/** Latest present record (the last live version) of the path and name. */
	public BackUpImage getLatestPresentRecordForFileNameAndDevicePath(int cloudId, String userName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName).and("present").is(true));
	}

	/** The record with the given id, or null for an unknown or malformed id. */
	public BackUpImage getBackUpImageById(int cloudId, String id, User user, MiniCloud miniCloud) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		return findLatest(cloudId, scope(null, user, miniCloud).and("id").is(new ObjectId(id)));
	}

	/** Every record of the path and name, latest first. */
	public List<BackUpImage> getBackUpImageDBRecordsByDevicePathAndFileName(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return find(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName));
	}

	/** Every record (version) of the path and name, latest first. */
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String userName, String fileName,
			String devicePath, User user, MiniCloud miniCloud) {
		return find(cloudId, entry(scope(userName, user, miniCloud), devicePath, fileName));
	}

	/** The present versions of the path and name, latest first, at most the given number when above zero. */
	public List<BackUpImage> getBackUpImageVersionsByDevicePathAndFileName(int cloudId, String userName,
			String devicePath, String fileName, int noOfRevisions, User user, MiniCloud miniCloud) {
		Query query = latestFirst(entry(scope(userName, user, miniCloud), devicePath, fileName).and("present").is(true));
		if (noOfRevisions > 0) {
			query.limit(noOfRevisions);
		}
		return mongoTemplate.find(query, BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Number of live versions (neither deleted nor restored copies) of the image's path and name. */
	public long getCountOfVersionsForFile(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		Criteria criteria = entry(scope(null, user, miniCloud), backUpImage.getDevicePath(), backUpImage.getFileName())
				.and("status").nin(DELETED, RESTORED);
		return mongoTemplate.count(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/**
	 * The folder's direct children as they stood at the given time: the latest record of each name
	 * written up to then, when it is present.
	 */
	public List<BackUpImage> getLatestExistingRecordsBeforeCurrentTimeStampForPath(int cloudId, String userName,
			String cloudName, long currentTimeStamp, String folderPath, User user, MiniCloud miniCloud) {
		List<BackUpImage> children = latestOfEach(find(cloudId, scope(userName, user, miniCloud).and("devicePath")
				.is(folderPath).and("lastServerModifiedTime").lte(currentTimeStamp)));
		children.removeIf(image -> !image.isPresent());
		return children;
	}

	/** Every record (all versions) of the folder's direct children written up to the given time. */
	public List<BackUpImage> getAllRecordsBeforeCurrentTimeStamp(int cloudId, String userName, String cloudName,
			long currentTimeStamp, String folderPath, User user, MiniCloud miniCloud) {
		return find(cloudId, scope(userName, user, miniCloud).and("devicePath").is(folderPath)
				.and("lastServerModifiedTime").lte(currentTimeStamp));
	}

	/** Latest record of each direct child of the folder whose folder flag is the given one. */
	public List<BackUpImage> getBackUpImageDBRecordByOnlyDevicePath(int cloudId, String userName, String cloudName,
			String folderPath, User user, MiniCloud miniCloud, boolean folder) {
		return latestOfEach(
				find(cloudId, scope(userName, user, miniCloud).and("devicePath").is(folderPath).and("folder").is(folder)));
	}

	/** The files directly in the folder that are deleted now (their latest record is not present). */
	public List<BackUpImage> getDeletedChildrenByFolder(int cloudId, String userName, String cloudName,
			String folderPath, User user, MiniCloud miniCloud) {
		return deleted(find(cloudId,
				scope(userName, user, miniCloud).and("devicePath").is(folderPath).and("folder").is(false)));
	}

	/** Entries at or below the mini cloud's path that are deleted now, latest record of each. */
	public List<BackUpImage> getDeletedBackupImagesByMiniCloud(int cloudId, String devicePath, MiniCloud miniCloud) {
		return deleted(find(cloudId, new Criteria().andOperator(scope(null, null, miniCloud), atOrBelow(devicePath))));
	}

	/** The user's entries, outside the mini clouds, that are deleted now, latest record of each. */
	public List<BackUpImage> getDeletedBackupImagesByUser(int cloudId, String userName, User user) {
		if (isEmpty(userName) && user == null) {
			return new ArrayList<>();
		}
		List<Criteria> outsideMiniClouds = miniCloudFolders(cloudId);
		Criteria criteria = scope(userName, user, null);
		if (!outsideMiniClouds.isEmpty()) {
			criteria = new Criteria().andOperator(criteria, new Criteria().norOperator(outsideMiniClouds));
		}
		return deleted(find(cloudId, criteria));
	}

	/** Number of files directly in the folder that are still being moved (busy). */
	public long areFilesInBlukrypt(int cloudId, String userName, String devicePath, String fileName, User user,
			MiniCloud miniCloud) {
		Criteria criteria = scope(userName, user, miniCloud).and("devicePath").is(devicePath + "/" + fileName)
				.and("folder").is(false).and("busy").is(true);
		return mongoTemplate.count(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Whether any record lies at or below the path. */
	public boolean isDestinationPathExists(int cloudId, String userName, String cloudName, String path, User user,
			MiniCloud miniCloud) {
		return mongoTemplate.exists(new Query(new Criteria().andOperator(scope(userName, user, miniCloud), atOrBelow(path))),
				BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Whether the name is that of a mini cloud root folder. */
	public boolean isPathMiniCloud(int cloudId, String name, User user, MiniCloud miniCloud) {
		Criteria criteria = Criteria.where("sync").is(true).and("miniCloud").is(true).and("fileName").is(name);
		return mongoTemplate.exists(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Marks a deleted folder record present again. */
	public void updateDeletedFolder(int cloudId, ObjectId id, User user, MiniCloud miniCloud) {
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(id)), new Update().set("present", true),
				BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Saves the record as a sync record; a new record gets its id set. */
	public void saveToBackUpImageDB(int cloudId, String cloudName, BackUpImage backUpImage, User user,
			MiniCloud miniCloud) {
		saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
	}

	/** Saves the record as a sync record; a new record gets its id set. */
	public void saveToBackUpImageDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		backUpImage.setSync(true);
		mongoTemplate.save(backUpImage, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Removes the record. */
	public void deleteBackUpImage(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		remove(cloudId, backUpImage);
	}

	/** Removes the record of one version. */
	public void deleteBackUpImageRevision(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		remove(cloudId, backUpImage);
	}

	/** Every record (all versions) of the cloud's synced files, not folders, latest first. */
	public List<BackUpImage> getAllSyncFileRecords(int cloudId) {
		return find(cloudId, Criteria.where("sync").is(true).and("folder").is(false));
	}

	/** Whether any synced record still refers to the stored content at fSPath. */
	public boolean isFsPathInUse(int cloudId, String fSPath) {
		Criteria criteria = Criteria.where("sync").is(true).and("fSPath").is(fSPath);
		return mongoTemplate.exists(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/**
	 * The records of the scope at or below the path written after one time and up to another (by
	 * their crawl start time, when the server recorded the change), latest first.
	 */
	public List<BackUpImage> getSyncRecordsChangedBetween(int cloudId, String userName, User user,
			MiniCloud miniCloud, String path, long after, long upTo) {
		Criteria criteria = new Criteria().andOperator(scope(userName, user, miniCloud), atOrBelow(path),
				Criteria.where("crawlStartTimestamp").gt(after).lte(upTo));
		Query query = new Query(criteria)
				.with(Sort.by(Direction.DESC, "crawlStartTimestamp").and(Sort.by(Direction.DESC, "id")));
		return mongoTemplate.find(query, BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** A path at or below a mini cloud's folder, one criterion per mini cloud of the cloud. */
	private List<Criteria> miniCloudFolders(int cloudId) {
		List<Criteria> folders = new ArrayList<>();
		for (MiniCloud miniCloud : mongoTemplate.findAll(MiniCloud.class, collection(cloudId, MINI_CLOUD))) {
			folders.add(Criteria.where("devicePath").regex(
					"^" + Pattern.quote(ROOT_FOLDER + "/" + miniCloud.getMiniCloudName()) + "(/|$)", "i"));
		}
		return folders;
	}

	private void remove(int cloudId, BackUpImage backUpImage) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(backUpImage.getId())), BackUpImage.class,
				collection(cloudId, BACK_UP_IMAGE));
	}

	/**
	 * The sync records the caller may see: all of them inside a mini cloud, otherwise those of the
	 * user name (or the user's name), without mini cloud root folders. With neither, no owner
	 * narrows the lookup.
	 */
	private static Criteria scope(String userName, User user, MiniCloud miniCloud) {
		Criteria criteria = Criteria.where("sync").is(true);
		if (miniCloud != null) {
			return criteria;
		}
		String owner = !isEmpty(userName) ? userName : (user != null ? user.getUserName() : null);
		if (!isEmpty(owner)) {
			criteria.and("userName").is(owner).and("miniCloud").ne(true);
		}
		return criteria;
	}

	/** The records of the exact path and name within the scope. */
	private static Criteria entry(Criteria scope, String devicePath, String fileName) {
		return scope.and("devicePath").is(devicePath).and("fileName").is(fileName);
	}

	/** The path itself or any path below it. */
	private static Criteria atOrBelow(String path) {
		return new Criteria().orOperator(Criteria.where("devicePath").is(path),
				Criteria.where("devicePath").regex("^" + Pattern.quote(path + "/")));
	}

	private static Criteria matchesIgnoringCase(String property, String value) {
		if (value == null) {
			return Criteria.where(property).is(null);
		}
		return Criteria.where(property).regex("^" + Pattern.quote(value) + "$", "i");
	}

	private static Query latestFirst(Criteria criteria) {
		return new Query(criteria).with(Sort.by(Direction.DESC, "lastServerModifiedTime").and(Sort.by(Direction.DESC, "id")));
	}

	private List<BackUpImage> find(int cloudId, Criteria criteria) {
		return mongoTemplate.find(latestFirst(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	private BackUpImage findLatest(int cloudId, Criteria criteria) {
		return mongoTemplate.findOne(latestFirst(criteria).limit(1), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** The first (latest) record of each path and name, from records listed latest first. */
	private static List<BackUpImage> latestOfEach(List<BackUpImage> latestFirst) {
		Map<List<String>, BackUpImage> latest = new LinkedHashMap<>();
		for (BackUpImage image : latestFirst) {
			latest.putIfAbsent(Arrays.asList(image.getDevicePath(), image.getFileName()), image);
		}
		return new ArrayList<>(latest.values());
	}

	/** The latest record of each path and name whose latest record is not present. */
	private static List<BackUpImage> deleted(List<BackUpImage> latestFirst) {
		List<BackUpImage> deleted = latestOfEach(latestFirst);
		deleted.removeIf(BackUpImage::isPresent);
		return deleted;
	}

	private static BackUpImage presentOrNull(BackUpImage backUpImage) {
		return backUpImage != null && backUpImage.isPresent() ? backUpImage : null;
	}

	private static List<BackUpImage> skip(List<BackUpImage> images, int skip) {
		if (skip <= 0) {
			return images;
		}
		if (skip >= images.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(images.subList(skip, images.size()));
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
