package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Copies backed-up files and folders to a new device path and lists file revisions, for both
 * per-user and mini-cloud storage.
 */
@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

	private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

	@Resource
	private ConsolidatedImageDao consolidatedImageDao;

	@Resource
	private UserDao userDao;

	@Resource
	private FileRevisionDao fileRevisionDao;

	@Resource
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Resource
	private SyncBackUpImageDAO syncBackUpImageDAO;

	/**
	 * Returns null when no present image exists for the path or it has no revisions. The list can
	 * still be empty if every revision is a folder.
	 */
	@Override
	public List<FileRevisionElement> getRevisions(int cloudId, String userName, String cloudName, String fileName,
			String filePath) {

		FileRevisionElement fileRevisionElement;
		List<FileRevisionElement> fileRevisionElements;
		ConsolidatedImage imageFile = consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId, userName,
				cloudName, filePath, fileName);
		if (imageFile != null && imageFile.isPresent()) {
			ObjectId consoId = imageFile.getId();
			List<FileRevision> fileRevisions = fileRevisionDao.getAllRevisions(cloudId, cloudName, consoId);
			if (fileRevisions != null && !fileRevisions.isEmpty()) {
				fileRevisionElements = new ArrayList<FileRevisionElement>();
				for (FileRevision f : fileRevisions) {
					if (f.isFolder()) {
						continue;
					}
					fileRevisionElement = new FileRevisionElement();
					convertFileRevisionDomainToElement(cloudId, cloudName, f, fileRevisionElement);
					fileRevisionElement.setFileRevisionId(f.getId().toString());
					fileRevisionElements.add(fileRevisionElement);
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		return fileRevisionElements;
	}

	/**
	 * Returns null when no versions are found. The sync policy's max versions, if one is found,
	 * replaces the caller's count.
	 */
	@Override
	public List<FileRevisionElement> getRevisions(int cloudId, String userName, String cloudName, String fileName,
			String filePath, int noOfRevisionsTemp, boolean isPathInsideMC, User user, MiniCloud miniCloud) {

		FileRevisionElement fileRevisionElement;
		List<FileRevisionElement> fileRevisionElements;
		int noOfRevisions = noOfRevisionsTemp;
		String userNameVal = userName;

		if (user != null && !StringUtils.isEmpty(user.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
			if (syncPolicy != null) {
				noOfRevisions = syncPolicy.getMaxVersions();
			}
		}

		// Mini-cloud paths are looked up with an empty user name and no user. The policy lookup
		// above still uses the caller's user, so it must run first.
		if (isPathInsideMC) {
			userNameVal = "";
			user = null;
		}

		List<BackUpImage> backUpImageVersionsList = syncBackUpImageDAO.getBackUpImageVersionsByDevicePathAndFileName(
				cloudId, userNameVal, filePath, fileName, noOfRevisions, user, miniCloud);

		if (backUpImageVersionsList != null && !backUpImageVersionsList.isEmpty()) {
			fileRevisionElements = new ArrayList<FileRevisionElement>();
			for (BackUpImage revision : backUpImageVersionsList) {
				if (revision.isFolder()) {
					continue;
				}
				fileRevisionElement = new FileRevisionElement();
				convertBackUpImageRevisionDomainToElement(cloudId, cloudName, revision, fileRevisionElement);

				if (revision.getfSPath() != null) {
					// The folder flag comes from the extension of fSPath. For example,
					// "docs/a.pdf" gives "pdf" and is a file, while "docs/README" gives "" and is
					// a folder.
					String extension = FilenameUtils.getExtension(revision.getfSPath());

					if (extension != null && !"".equals(extension)) {
						fileRevisionElement.setFolder(false);
					} else {
						fileRevisionElement.setFolder(true);
					}
				}

				fileRevisionElement.setFileRevisionId(revision.getId().toString());
				fileRevisionElements.add(fileRevisionElement);

				// This runs once per returned revision, so the accessed record and the path
				// timestamp are fetched and saved again on every pass.
				Long currentTime = System.currentTimeMillis();

				BackUpImage accessedFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName,
						cloudName, filePath, fileName, user, miniCloud);

				if (accessedFile != null && !accessedFile.isFolder() && accessedFile.isPresent()) {
					accessedFile.setLastServerModifiedTime(currentTime);
					syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, accessedFile, user, miniCloud);
				}

				if (isPathInsideMC) {
					updateModifiedTimeStamp(cloudId, null, cloudName, filePath, currentTime, null, miniCloud);
					continue;
				}

				updateModifiedTimeStamp(cloudId, userName, cloudName, filePath, currentTime, user, miniCloud);

			}
		} else {
			logger.debug("--- BackUpImage versions list is null or empty ---");
			return null;
		}
		return fileRevisionElements;
	}

	/**
	 * Returns null for an invalid file element, a missing source, or a destination that is already
	 * present. Otherwise it returns the search indexes for the copies, which is empty when search
	 * is off.
	 */
	@Override
	public List<SearchIndex> copyResourceFile(int cloudId, String cloudName, Cloud cloud, FileElement file,
			String destinationPath, String userName, boolean isPathInsideMC, User sourceUser, User destinationUser,
			MiniCloud sourceMC, MiniCloud destinationMC, boolean isSearchEnabled) {

		// Atomic because the folder branch adds sizes from a parallel stream.
		AtomicReference<Double> sizeIncremental = new AtomicReference<>((double) 0);
		User syncUser = destinationUser;

		List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();

		if (file == null || !file.isExists() || file.getFileName().isEmpty() || file.getFileCompletePath().isEmpty()) {
			return null;
		}

		long currentTimeStamp = System.currentTimeMillis();

		String userNameVal = userName;

		if (isPathInsideMC) {
			userNameVal = "";
		}

		// check if what we are copying is folder/ single file
		BackUpImage sourceBackUpImage = null;
		// A folder is matched by its exact record. A file is matched by its latest present
		// version, so older versions are never copied.
		if (file.isFolder()) {
			sourceBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal,
					cloud.getCloudName(), file.getFileCompletePath(), file.getFileName(), sourceUser, sourceMC);

		} else {
			sourceBackUpImage = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloud.getCloudId(),
					userNameVal, file.getFileCompletePath(), file.getFileName(), sourceUser, sourceMC);
		}

		BackUpImage destinationBackUpImage;

		// With a destination mini cloud the lookup uses the mini-cloud user name. Without one it
		// uses the raw user name.
		if (destinationMC != null) {
			destinationBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
					userNameVal, cloud.getCloudName(), destinationPath, file.getFileName(), destinationUser,
					destinationMC);
		} else {
			destinationBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userName,
					cloud.getCloudName(), destinationPath, file.getFileName(), destinationUser, destinationMC);
		}

		// A destination record that exists but is not present does not block the copy.
		if (sourceBackUpImage == null || (destinationBackUpImage != null && destinationBackUpImage.isPresent())) {
			logger.debug(
					destinationBackUpImage + " Source path or destination path not present ....." + sourceBackUpImage);
			return null;
		}

		if (!sourceBackUpImage.isFolder()) {
			logger.debug("inside single file>>>>>>>>>>>>>>>");

			BackUpImage copiedBackUpImage = new BackUpImage();
			// The id is excluded, so the copy keeps its own id instead of the source's.
			BeanUtils.copyProperties(sourceBackUpImage, copiedBackUpImage, new String[] { "id" });

			copiedBackUpImage.setDevicePath(destinationPath);
			copiedBackUpImage.setUserName(userName);
			copiedBackUpImage.setLastServerModifiedTime(currentTimeStamp);
			copiedBackUpImage.setCrawlStartTimestamp(currentTimeStamp);
			copiedBackUpImage.setDeviceUUID("Portal");
			copiedBackUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());

			// In this branch the destination record can only be one that is not present, because
			// present ones returned above.
			if ((destinationBackUpImage != null)) {
				handleVersioning(cloud, copiedBackUpImage, userName, userNameVal, destinationUser, destinationMC);
			}

			syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), copiedBackUpImage,
					destinationUser, destinationMC);

			// The copy points at the same chunks as the source, so their reference counts are
			// raised under the source's user name.
			increaseRefCountInChunkDetail(cloudId, sourceBackUpImage.getChunkFiles(), sourceBackUpImage.getUserName());

			sizeIncremental.updateAndGet(v -> new Double((double) (v + copiedBackUpImage.getSize())));

			if (isPathInsideMC) {
				updateModifiedTimeStamp(cloudId, null, cloudName, destinationPath, currentTimeStamp, null,
						destinationMC);
			} else {
				updateModifiedTimeStamp(cloudId, userName, cloudName, destinationPath, currentTimeStamp,
						destinationUser, destinationMC);
			}

			if (isSearchEnabled) {
				searchIndexs.addAll(SearchIndexHelper.addorUpdateIndex(cloudId, cloudName, copiedBackUpImage));
			}
			return searchIndexs;

		} else {

			logger.debug("will copy children now....");

			String originalSourcePath = file.getFileCompletePath();
			// This is the full path of the selected folder. For example, path "/a" and name "b"
			// give "/a/b".
			String newSourcePath = file.getFileCompletePath() + "/" + file.getFileName();

			// get sub folders for the folder selected for copy
			List<BackUpImage> folderList = new ArrayList<BackUpImage>();
			// The selected folder is added first so its own direct children are copied along with
			// those of its subfolders.
			folderList.add(sourceBackUpImage);
			getChildFoldersForBaseFolder(cloudId, cloudName, userNameVal, newSourcePath, folderList, sourceUser,
					sourceMC, true);

			for (BackUpImage subFolder : folderList) {
				String folderDevicePath = subFolder.getDevicePath() + "/" + subFolder.getFileName();
				List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO
						.getLatestExistingRecordsBeforeCurrentTimeStampForPath(cloud.getCloudId(), userNameVal,
								cloud.getCloudName(), currentTimeStamp, folderDevicePath, sourceUser, sourceMC);

				Stream<BackUpImage> stream = null;
				if (fileListFromDatabase != null) {
					// Elements are handled concurrently, so anything the lambda writes to must be
					// thread-safe.
					stream = fileListFromDatabase.parallelStream();
				}

				if (stream != null) {
					String finalUserNameVal = userNameVal;
					// Each element is replaced by its latest present version before copying.
					stream.forEach(sourceFile -> {
						// get the latest version file
						sourceFile = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId,
								finalUserNameVal, sourceFile.getDevicePath(), sourceFile.getFileName(), sourceUser,
								sourceMC);
						String newDestinationPath = buildDestinationDevicePath(originalSourcePath,
								sourceFile.getDevicePath(), destinationPath);

						// Returning here skips only this element; the rest of the stream still
						// runs.
						if (newDestinationPath.isEmpty() || newDestinationPath == "") {
							logger.error("New destination path is empty");
							return;
						}

						logger.debug("new destination path: " + newDestinationPath);

						BackUpImage backUpImageNewRecord = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(
								cloud.getCloudId(), finalUserNameVal, cloud.getCloudName(), newDestinationPath,
								sourceFile.getFileName(), destinationUser, destinationMC);

						BackUpImage childBackUpImageCopied = new BackUpImage();

						BeanUtils.copyProperties(sourceFile, childBackUpImageCopied, new String[] { "id" });
						childBackUpImageCopied.setDevicePath(newDestinationPath);
						childBackUpImageCopied.setPresent(true);
						childBackUpImageCopied.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
						childBackUpImageCopied.setCrawlStartTimestamp(currentTimeStamp);
						childBackUpImageCopied.setLastServerModifiedTime(currentTimeStamp);
						childBackUpImageCopied.setDeviceUUID("Portal");
						childBackUpImageCopied.setUserName(userName);

						// A destination record found here may be present or not; both go through
						// versioning.
						if (backUpImageNewRecord != null) {
							handleVersioning(cloud, childBackUpImageCopied, userName, finalUserNameVal, destinationUser,
									destinationMC);
						}

						sizeIncremental.updateAndGet(v -> new Double((double) (v + childBackUpImageCopied.getSize())));

						syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(),
								childBackUpImageCopied, destinationUser, destinationMC);

						increaseRefCountInChunkDetail(cloudId, sourceFile.getChunkFiles(), sourceFile.getUserName());

						logger.debug("File to copy: " + newDestinationPath + "/" + sourceFile.getFileName());

						if (isSearchEnabled) {
							// the list is shared by the threads of the parallel stream
							synchronized (searchIndexs) {
								searchIndexs.addAll(SearchIndexHelper.addorUpdateIndex(cloudId, cloudName, childBackUpImageCopied));
							}
						}
					});
				}

				// The folder record is saved after its children are handled.
				BackUpImage subFolderCopied = new BackUpImage();
				BeanUtils.copyProperties(subFolder, subFolderCopied, new String[] { "id" });
				String newDestinationPath = buildDestinationDevicePath(originalSourcePath, subFolder.getDevicePath(),
						destinationPath);
				subFolderCopied.setDevicePath(newDestinationPath);
				subFolderCopied.setPresent(true);
				subFolderCopied.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
				subFolderCopied.setCrawlStartTimestamp(currentTimeStamp);
				subFolderCopied.setLastServerModifiedTime(currentTimeStamp);
				subFolderCopied.setDeviceUUID("Portal");
				subFolderCopied.setUserName(userName);

				syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), subFolderCopied,
						destinationUser, destinationMC);

				// Once set to null, syncUser stays null for the remaining subfolders.
				if (isPathInsideMC) {
					syncUser = null;
				}

				// The timestamp update targets the top-level destination path, once per subfolder.
				updateModifiedTimeStamp(cloudId, userName, cloudName, destinationPath, currentTimeStamp, syncUser,
						destinationMC);
			}

			logger.debug("size to update in  cloud....." + sizeIncremental);

			return searchIndexs;

		}
	}

	private void addSizetoArrayList(List<Double> arrayOfSizes, double size) {
		logger.debug("adding the sizee in array list..");
		arrayOfSizes.add(size);
	}

	/**
	 * Re-points the source revision's backup file record to the copy's newest revision, path and
	 * name. Nothing is saved if any lookup returns null.
	 */
	private void saveCopiedFileInfoInMainSyncDB(Cloud cloud, ConsolidatedImage sourceFile, String newDestinationPath,
			FileRevision revision, String userName) {
		logger.debug("inside save copied file info in main DB>>>>>>>>>>>>>>>>>>>>");
		ConsolidatedImage consolidatedImageNewRecord = consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(
				cloud.getCloudId(), userName, cloud.getCloudName(), newDestinationPath, sourceFile.getFileName());

		if (consolidatedImageNewRecord != null) {
			logger.debug("consolidatedImage not Null>>>>>>>>>>>>>>>>>>>>"
					+ String.valueOf(consolidatedImageNewRecord.getId()));
			FileRevision newFileRevision = fileRevisionDao.getLatestRevision(cloud.getCloudId(), cloud.getCloudName(),
					consolidatedImageNewRecord.getId());

			if (newFileRevision != null) {
				logger.debug("source fileRevision>>>>>>" + String.valueOf(revision.getId())
						+ "new file revision not null>>>>>>>>>>>>>>>>>>>>" + newFileRevision.getId().toString());
				BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloud.getCloudId(),
						cloud.getCloudName(), revision.getUserName(), revision.getId().toString());

				if (backupFile != null) {

					logger.debug("inside backup FileNot null>>>>>>>>>>>>>.");
					backupFile.setId(newFileRevision.getId());
					backupFile.setFilePath(consolidatedImageNewRecord.getDevicePath());
					backupFile.setFileName(consolidatedImageNewRecord.getFileName());
					// Only the first copy records the source revision id. Later copies keep the id
					// already there.
					if (backupFile.getDedupBackupId() == null) {
						backupFile.setDedupBackupId(revision.getId().toString());
					}
					externalStorageBackupFileDao.saveSyncFileInfo(cloud.getCloudId(), cloud.getCloudName(),
							newFileRevision.getUserName(), backupFile);
				}
				logger.debug("saved to sync db successfully>>>>>>>>>>>>>>>>>>>>");

			}
		}

	}

}
