package com.zallavia.rf.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * Removes synced files for good: the older revisions of files beyond the number to keep, and
 * entries (files or whole folders, with every revision) emptied from the trash.
 * <p>
 * A synced file's revisions are its records (BackUpImage records with sync set) for the same path
 * and name: inside a mini cloud whoever wrote them, elsewhere those of one user. The latest is the
 * current state. Removing a revision that brought content (neither a DELETED nor a RESTORED record)
 * releases its chunk references and its size from the cloud's and the user's sync totals; its
 * stored content and thumbnail are deleted once no synced record refers to them.
 */
@Service
public class DeleteTimerService {

	/** The folder the synced files are stored under. */
	private static final String ROOT_FOLDER = "ZallaVia";

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private UserDao userDao;

	@Autowired
	private MiniCloudDao miniCloudDao;

	@Autowired
	private FileRevisionDao fileRevisionDao;

	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private CloudConfigRegistry registry;

	/**
	 * Number of synced files that exist now (their latest revision is present) and have more
	 * revisions than the given number to keep (at least 1, the current one).
	 */
	public Long getCountOfAllLatestFileRevisions(int cloudId, String cloudName, long versioning) {
		return (long) filesWithOlderRevisions(cloudId, versionsToKeep(versioning)).size();
	}

	/**
	 * For one page (offset, limit) of the files counted by getCountOfAllLatestFileRevisions, removes
	 * every revision beyond the newest ones to keep. A handled file leaves that list, so callers go
	 * on from offset 0.
	 */
	public void deleteOlderFileRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud,
			int versioning, int offset, int limit) {
		int versionsToKeep = versionsToKeep(versioning);
		List<List<BackUpImage>> files = filesWithOlderRevisions(cloudId, versionsToKeep);
		int end = Math.min(files.size(), offset + limit);
		for (int i = offset; i < end; i++) {
			List<BackUpImage> revisions = files.get(i);
			for (BackUpImage revision : revisions.subList(versionsToKeep, revisions.size())) {
				deleteRevisionPermanently(cloudId, cloudName, revision);
			}
		}
	}

	/** As deleteOlderFileRevisionsBasedOnRevisionCount, keeping only the current revision. */
	public void deleteAllOlderFileRevision(int cloudId, String cloudName, Cloud cloud, int offset, int limit) {
		deleteOlderFileRevisionsBasedOnRevisionCount(cloudId, cloudName, cloud, 1, offset, limit);
	}

	/**
	 * Removes the trashed entry at the element's path and name with every revision, and for a
	 * folder everything below it; its search index entries go too when search is enabled. Inside a
	 * mini cloud it is looked up by the mini cloud (empty user name, null user), elsewhere by the user.
	 */
	public void deleteFileEntryFromTrashDirectly(int cloudId, String userName, String cloudName, Cloud cloud,
			boolean isSearchEnabled, FileElement fileElement, User user, MiniCloud miniCloud) {
		List<BackUpImage> revisions = syncBackUpImageDAO.getVersions(cloudId, cloudName, userName,
				fileElement.getFileName(), fileElement.getFileCompletePath(), user, miniCloud);
		if (revisions.isEmpty()) {
			return;
		}
		BackUpImage latest = revisions.get(0);
		if (isSearchEnabled) {
			SearchIndexHelper.deleteIndexByFileName(cloudId, cloudName, latest);
		}
		if (latest.isFolder()) {
			deleteFolderContents(cloudId, userName, cloudName,
					latest.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + latest.getFileName(), user,
					miniCloud);
		}
		for (BackUpImage revision : revisions) {
			deleteRevisionPermanently(cloudId, cloudName, revision);
		}
	}

	/** Removes every record in the folder and, folder by folder, below it. */
	private void deleteFolderContents(int cloudId, String userName, String cloudName, String folderPath, User user,
			MiniCloud miniCloud) {
		List<BackUpImage> records = syncBackUpImageDAO.getAllRecordsBeforeCurrentTimeStamp(cloudId, userName, cloudName,
				Long.MAX_VALUE, folderPath, user, miniCloud);
		Set<String> subFolders = new LinkedHashSet<>();
		for (BackUpImage record : records) {
			if (record.isFolder()) {
				subFolders.add(record.getFileName());
			}
		}
		for (String subFolder : subFolders) {
			deleteFolderContents(cloudId, userName, cloudName,
					folderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + subFolder, user, miniCloud);
		}
		for (BackUpImage record : records) {
			deleteRevisionPermanently(cloudId, cloudName, record);
		}
	}

	/**
	 * The synced files, each as its revisions latest first, that exist now and have more revisions
	 * than the number to keep.
	 */
	private List<List<BackUpImage>> filesWithOlderRevisions(int cloudId, int versionsToKeep) {
		Set<String> miniCloudFolders = miniCloudFolders(cloudId);
		Map<List<String>, List<BackUpImage>> files = new LinkedHashMap<>();
		for (BackUpImage record : syncBackUpImageDAO.getAllSyncFileRecords(cloudId)) {
			// Files uploaded into a mini cloud are stored with the uploader's name and the mini
			// cloud flag off, so their place is told by their path.
			String owner = record.isMiniCloud() || isInMiniCloud(record.getDevicePath(), miniCloudFolders) ? ""
					: record.getUserName();
			files.computeIfAbsent(Arrays.asList(owner, record.getDevicePath(), record.getFileName()),
					key -> new ArrayList<>()).add(record);
		}
		List<List<BackUpImage>> result = new ArrayList<>();
		for (List<BackUpImage> revisions : files.values()) {
			if (revisions.get(0).isPresent() && revisions.size() > versionsToKeep) {
				result.add(revisions);
			}
		}
		return result;
	}

	/**
	 * The folders of the cloud's mini clouds ("zallavia/<name>"), in lower case: mini cloud names
	 * are matched without regard to case.
	 */
	private Set<String> miniCloudFolders(int cloudId) {
		Set<String> folders = new HashSet<>();
		for (MiniCloud miniCloud : miniCloudDao.getAllMiniCloud(cloudId, "")) {
			if (StringUtils.isNotEmpty(miniCloud.getMiniCloudName())) {
				folders.add((ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloud.getMiniCloudName())
						.toLowerCase(Locale.ROOT));
			}
		}
		return folders;
	}

	/** Whether the folder path is a mini cloud's folder or lies below one. */
	private static boolean isInMiniCloud(String devicePath, Set<String> miniCloudFolders) {
		if (devicePath == null || miniCloudFolders.isEmpty()) {
			return false;
		}
		String[] names = devicePath.split(GeneralHelperConstant.CLOUD_PATH_SEPARATOR, 3);
		return names.length > 1 && miniCloudFolders.contains(
				(names[0] + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + names[1]).toLowerCase(Locale.ROOT));
	}

	/** The current revision always stays, so at least one is kept. */
	private static int versionsToKeep(long versioning) {
		return (int) Math.max(1, Math.min(versioning, Integer.MAX_VALUE));
	}

	private void deleteRevisionPermanently(int cloudId, String cloudName, BackUpImage revision) {
		syncBackUpImageDAO.deleteBackUpImageRevision(cloudId, revision, null, null);
		if (revision.isFolder()) {
			return;
		}
		String status = revision.getStatus();
		if (!CPHelperConstant.REVISION_STATUS.DELETED.toString().equalsIgnoreCase(status)
				&& !CPHelperConstant.REVISION_STATUS.RESTORED.toString().equalsIgnoreCase(status)) {
			reduceRefCountInChunkDetail(cloudId, revision);
			reduceStorageSizeInSyncOverview(cloudId, revision);
		}
		String fSPath = revision.getfSPath();
		if (StringUtils.isNotEmpty(fSPath) && !syncBackUpImageDAO.isFsPathInUse(cloudId, fSPath)) {
			String relativePath = ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fSPath;
			new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName) + relativePath)
					.delete();
			new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName) + relativePath)
					.delete();
		}
	}

	/** Each chunk of the revision loses one reference; a count already at zero stays. */
	private void reduceRefCountInChunkDetail(int cloudId, BackUpImage revision) {
		List<ChunkFile> chunkFiles = revision.getChunkFiles();
		if (chunkFiles == null || chunkFiles.isEmpty()) {
			return;
		}
		String dedup = null;
		User user = userDao.getUserByName(cloudId, revision.getUserName());
		if (user != null) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
			if (syncPolicy != null) {
				dedup = syncPolicy.getDedup();
			}
		}
		for (ChunkFile chunkFile : chunkFiles) {
			ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
					chunkFile.getMd5(), dedup, revision.getUserName(), true, false);
			if (chunkDetail != null && chunkDetail.getRefCount() > 0) {
				chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
				externalStorageBackupFileDao.updateChunkDetail(cloudId, chunkDetail);
			}
		}
	}

	/** Takes the revision's size (KB) off the cloud's uploaded total and the writer's storage use. */
	private void reduceStorageSizeInSyncOverview(int cloudId, BackUpImage revision) {
		SyncOverView syncOverView = fileRevisionDao.getSyncOverview(cloudId);
		if (syncOverView != null) {
			syncOverView.setTotalSizeUploaded(syncOverView.getTotalSizeUploaded() - revision.getSize());
			fileRevisionDao.saveSyncOverview(cloudId, syncOverView);
		}
		User user = userDao.getUserByName(cloudId, revision.getUserName());
		if (user == null || user.getUserSyncOverView() == null) {
			return;
		}
		UserSyncOverView userSyncOverView = user.getUserSyncOverView();
		userSyncOverView.setStorageUtilized(userSyncOverView.getStorageUtilized() - revision.getSize());
		userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
	}
}
