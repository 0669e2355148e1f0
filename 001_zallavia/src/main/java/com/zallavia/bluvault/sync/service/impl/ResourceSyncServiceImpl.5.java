package com.zallavia.bluvault.sync.service.impl;

import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {
	private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

	@Resource
	private UserDao userDao;
	

	@Resource
	private UserMiniCloudMappingDao userMiniCloudMappingDao;
	@Resource
	private MiniCloudDao miniCloudDao;
	@Resource
	private FileRevisionDao fileRevisionDao;
	@Resource
	private DeviceDao deviceDao;

	@Resource
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	@Resource
	private UserSyncOverViewDao userSyncOverViewDao;
	
	@Resource
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Removes old versions of a backed-up file once the user's sync policy limit is reached.
	 * userName selects the policy and userNameVal selects the versions.
	 */
	private void handleVersioning(Cloud cloud, BackUpImage backUpImage, String userName, String userNameVal, User user, MiniCloud miniCloud) {
		logger.debug("--- Inside handle versioning for sync backup image ---");

		if (cloud.getVersioningEnabled() == 0) {
			return;
		}

		int maxVersionsAllowed = 0;

		User userByName = userDao.getUserByName(cloud.getCloudId(), userName);

		if (userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloud.getCloudId(),
					userByName.getSyncPolicyName());

			if (syncPolicy != null) {
				maxVersionsAllowed = syncPolicy.getMaxVersions();
			}
		}

		// A policy value of 0 or -1, or no user or policy at all, leaves maxVersionsAllowed at a
		// value that disables pruning.
		if (maxVersionsAllowed == 0 || maxVersionsAllowed == -1) {
			return;
		}

		long versionCount = syncBackUpImageDAO.getCountOfVersionsForFile(cloud.getCloudId(),
				backUpImage,user,miniCloud);

		// Pruning starts only when the stored version count has reached the policy limit.
		if (versionCount < maxVersionsAllowed) {
			return;
		}

		List<BackUpImage> backUpImagesList = syncBackUpImageDAO.getVersions(cloud.getCloudId(),
				cloud.getCloudName(), userNameVal, backUpImage.getFileName(), backUpImage.getDevicePath(),user,miniCloud);

		// Oldest first by last server modified time, so pruning removes the earliest versions
		// before newer ones.
		List<BackUpImage> backUpImagesSorted = backUpImagesList.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());

		for (BackUpImage sortedBackUpImage : backUpImagesSorted) {
			logger.debug("BackUpImage : " + String.valueOf(sortedBackUpImage.getId()) + " status : "
					+ sortedBackUpImage.getStatus() + " current number of versions : " + versionCount);

			// Once the count has dropped below the limit, older DELETED or RESTORED entries are
			// still removed, but the first live version reached ends the pruning.
			if (maxVersionsAllowed > versionCount && maxVersionsAllowed != 0) {
				if (sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
						|| sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
					removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
				} else {
					return;
				}
			}

			// Busy images are never removed here, and skipping one does not lower versionCount.
			if (sortedBackUpImage.isBusy()) {
				logger.debug("BackUpImage is busy, will not delete : " + String.valueOf(sortedBackUpImage.getId()));
				continue;
			}

			if (sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
					|| sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
			} else {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
				// Only live versions count toward the limit, so the count and the user's utilized
				// storage change only in this branch.
				versionCount--;
				
				if(user!=null) {
					UserSyncOverView userSyncOverView = user.getUserSyncOverView();
					if(userSyncOverView!=null) { 
						double storageUtilized = userSyncOverView.getStorageUtilized();
						storageUtilized = storageUtilized-backUpImage.getSize();
						userSyncOverView.setStorageUtilized(storageUtilized); 
						userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView); 
					} 
				}
			}
		}
	}

	private void removeSyncBackUpImage(BackUpImage backUpImage, int cloudId, String cloudName, User user, MiniCloud miniCloud) {

		syncBackUpImageDAO.deleteBackUpImage(cloudId, backUpImage, user, miniCloud);

		// Chunk reference counts are decremented only for images whose status is neither DELETED
		// nor RESTORED; for those two statuses only the image record is deleted.
		if (!backUpImage.getStatus().equalsIgnoreCase("DELETED")
				&& !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {

			List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();

			for (ChunkFile chunkFile : chunkFiles) {
				
				String dedupVal = getDedupValue(backUpImage.getUserName()); 
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
						chunkFile.getMd5(), dedupVal, backUpImage.getUserName(), true, false);

				if (chunkDetail != null) {

					try {
						chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
						externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
						logger.debug("--- Chunk details updated successfully ---");
					} catch (OptimisticLockingFailureException e) {
						int count = 0;
						int maxRetries = registry.get(cloudId).getMaxRetryForChunkUpdate();
						// On an optimistic-lock clash the chunk detail is re-read on each attempt
						// so the save carries the current stored version, and the decrement is
						// applied to that fresh copy. Attempts stop once count reaches maxRetries;
						// a successful attempt also leaves the loop through the break below.
						while (true) {

							try {
								logger.debug("--- Retry chunk detail update --- " + chunkFile.getMd5()
										+ " --- Retry count ---" + count);

								ChunkDetail chunkDetail1 = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
										chunkFile.getMd5(), dedupVal, backUpImage.getUserName(), true, false );
								chunkDetail1.setRefCount(chunkDetail1.getRefCount() - 1);
								externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail1);
							} catch (Exception ex) {
								logger.error("--- Exception during retry chunk details update --- " + ex.getMessage());
								logger.trace("--- Exception stack trace --- ", ex);
								count++;
								if (count != maxRetries) {
									continue;
								}
							}
							logger.error(
									"--- Exception while handling version for Image --- " + e.getMessage());
							logger.trace("--- Exception stack trace --- ", e);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void updateModifiedTimeStamp(int cloudId, String userName,String cloudName, String tempPath, long time, User user, MiniCloud miniCloud) {

		BackUpImage iFile = null;
		String fPath = "";
		String fName = "";
		String[] params;
		String path = tempPath;
		// Walks up the ancestors of tempPath, stamping each present folder with the given time.
		// Each step looks up the last segment as an entry of its parent, so the walk starts at
		// tempPath itself. For "ZallaVia/mc/docs" it looks up "docs" in "ZallaVia/mc", then "mc" in
		// "ZallaVia", and stops at the single segment "ZallaVia". It also stops at the first entry
		// that is missing, not a folder or not present.
		while (!path.isEmpty() && path != "") {
			params = path.split("/");
			if (params.length > 1) {
				fName = params[params.length - 1];
				fPath = path.substring(0, path.length() - (fName.length() + 1));
			} else {
				break;
			}
			iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName,cloudName, fPath, fName,user,miniCloud);

			if (iFile != null && iFile.isFolder() && iFile.isPresent()) {
				iFile.setLastServerModifiedTime(time);
				syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName,iFile,user,miniCloud);
				path = fPath;
			} else {
				break;
			}
		}
	}

	private static String getMCName(String path) {
		// the second path segment is the mini cloud name; a single-segment path has none
		String[] list = path.split("/");
		if (list != null && list.length == 1)
			return "";
		else
			return list[1];
	}

	private void copyConsolidatedImage(ConsolidatedImage sourceFile, String portalRegId,
			ConsolidatedImage consolidatedImageNewRecord, long crawlStartTimestamp) {

		consolidatedImageNewRecord.setDevicePath(sourceFile.getDevicePath());
		consolidatedImageNewRecord.setFileName(sourceFile.getFileName());
		consolidatedImageNewRecord.setSize(sourceFile.getSize());
		consolidatedImageNewRecord.setCrawlStartTimestamp(crawlStartTimestamp);
		consolidatedImageNewRecord.setFolder(sourceFile.isFolder());
		consolidatedImageNewRecord.setPresent(sourceFile.isPresent());
		consolidatedImageNewRecord.setMD5(sourceFile.getMD5());
		consolidatedImageNewRecord.setMetaData(sourceFile.getMetaData());
		consolidatedImageNewRecord.setRegID(portalRegId);
		// The modified time is the crawl start, not the source's, and the regID is replaced by
		// portalRegId.
		consolidatedImageNewRecord.setModifiedTime(String.valueOf(crawlStartTimestamp));
		consolidatedImageNewRecord.setUserName(sourceFile.getUserName());
	}

	@Override
	public List<FileElement> getDeletedResourceFiles(int cloudId, String cloudName, int pageNum, int rows, String userName,
			String deviceName, FileListElement fileListElement, User user) {
		List<FileElement> fileElementList = new ArrayList<>();
		
		List<BackUpImage> deletedImagesList = new ArrayList<>();
		List<MiniCloudElement> userMiniClouds = miniCloudAccessControlService
				.getAllMiniCloudsForUser(cloudId, cloudName,userName).getMiniClouds();

		// Deleted images from every mini cloud the user can access, found under "ZallaVia/<mini
		// cloud name>", are gathered before the user's own.
		for (MiniCloudElement miniCloudElement : userMiniClouds) {

			MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
					miniCloudElement.getMiniCloudName());
			String devicePath = "ZallaVia" + "/" + miniCloudElement.getMiniCloudName();
			List<BackUpImage> miniCloudFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByMiniCloud(cloudId, devicePath,
					miniCloud);
			deletedImagesList.addAll(miniCloudFilesDeletedList);
		}
		
		List<BackUpImage> userFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByUser(cloudId, userName, user);
		deletedImagesList.addAll(userFilesDeletedList);
		
		for (BackUpImage backUpImageElement : deletedImagesList) {
			FileElement fileElement=new FileElement();
			convertBackupImageToFileElement(cloudId, cloudName, backUpImageElement, fileElement);
			fileElementList.add(fileElement);
		}
		// The reported total is the size of the combined list.
		fileListElement.setTotalNoofFiles(String.valueOf(deletedImagesList.size()));
		return fileElementList;
	}

	@Override
	public Long getCountOfAlldeletedResourceFiles(int cloudId, String cloudName) {
		return fileRevisionDao.getCountOfAllFileRevisionsHavingStatus(cloudId, cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString());
	}

	@Override
	public List<FileRevision> getAlldeletedResourceFileRevision(int cloudId, String cloudName, int pageNum, int rows,
			String userName, String deviceName) {
		
		long lastDelTask = 0l;

		User user = null;
		if (userName != null) {
			user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		}

		// A null or admin user gets one page of revisions whose owner matches userName
		// case-insensitively. With a null userName no revision matches, so the list is empty.
		if(user == null || user.isAdmin()) {
			
			int offset = getOffset(pageNum, rows);

			List<ObjectId> consoIds = fileRevisionDao.getLatestFileRevisionConsolidatedIds(cloudId, cloudName,
					CPHelperConstant.REVISION_STATUS.DELETED.toString(), "", offset, rows);

			List<FileRevision> deletedImageList = new ArrayList<>();
			List<FileRevision> fileRevisions = new ArrayList<>();

			if (!CollectionUtils.isEmpty(consoIds)) {
				for (ObjectId consId : consoIds) {
					FileRevision fileRevision = fileRevisionDao.getAllFileRevisionsForConsoId(cloudId, cloudName, consId);
					if (fileRevision != null && fileRevision.getUserName().equalsIgnoreCase(userName)) {
						fileRevisions.add(fileRevision);
					}
				}
				deletedImageList.addAll(fileRevisions);
			}
			return deletedImageList;
		}

		int offset = getOffset(pageNum, rows);

		List<ObjectId> consoIds = fileRevisionDao.getLatestFileRevisionConsolidatedIds(cloudId, cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString(), "", offset, rows);

		List<FileRevision> deletedImageList = new ArrayList<>();
		List<FileRevision> fileRevisions = new ArrayList<>();

		if (!CollectionUtils.isEmpty(consoIds)) {
			for (ObjectId consId : consoIds) {
				FileRevision fileRevision = fileRevisionDao.getAllFileRevisionsForConsoId(cloudId, cloudName, consId);
				if (fileRevision != null && fileRevision.getUserName().equalsIgnoreCase(userName)) {
					fileRevisions.add(fileRevision);
				}
			}
			deletedImageList.addAll(fileRevisions);
		}

		List<MiniCloud> allMiniclouds = miniCloudDao.getAllMiniCloud(cloudId, cloudName);
		if (deletedImageList.isEmpty()) {
			return deletedImageList;
		}

		for (FileRevision fileRevision : deletedImageList) {
			if (fileRevision.getStatus().equals("DELETED")) {
				fileRevisions.add(fileRevision);
			}
		}

		// Revisions under a mini cloud the user has no access mapping for are dropped from the
		// result.
		for (MiniCloud miniCloud : allMiniclouds) {
			UserCloudAccessControl u = userMiniCloudMappingDao.getMiniCloudByName(cloudId, cloudName, user.getUserId(),
					miniCloud.getId());
			if (u == null) {
				List<FileRevision> fileImages = fileRevisionDao.getAllRevisionsImagesByPath(cloudId, cloudName,
						"ZallaVia" + "/" + miniCloud.getMiniCloudName(), lastDelTask);

				deletedImageList.removeAll(fileImages);
			}
		}
		return deletedImageList;
	}
	/**
	 * Offset is rows*pageNum, e.g. page 2 of 25 rows starts at 50. A negative page or non-positive
	 * rows gives 0.
	 */
	private int getOffset(int pageNum, int rows) {
		int offset  = 0;
		
		if(pageNum == 0  && rows > 0) {
			offset = 0;
		} else if(pageNum > 0  &&  rows > 0) {
			offset = rows*pageNum;
		}
		return offset;
	}
	public void addToFileElementList(int cloudId, String cloudName, FileRevision deleteFileRevision,
			List<FileElement> fileElements) {
		// only files deleted within the last 30 days
		long lastDelTask = System.currentTimeMillis() - 2592000000L;
		FileElement file = new FileElement();

		ConsolidatedImage imageFile = deleteFileRevision.getConsolidatedImage();

		// Only images no longer present whose crawl start falls within the window are added;
		// anything else leaves fileElements unchanged.
		if (imageFile != null && imageFile.getCrawlStartTimestamp() >= lastDelTask && imageFile.isPresent() == false) {
			file.setFileName(imageFile.getFileName());
			file.setFolder(imageFile.isFolder());
			file.setFileCompletePath(imageFile.getDevicePath());
			file.setMetaData(imageFile.getMetaData());
			file.setMd5checksum(imageFile.getMD5());
			file.setSize(Double.toString(imageFile.getSize()));
			file.setExists(imageFile.isPresent());
			file.setLastModifiedTimestamp(imageFile.getCrawlStartTimestamp());
			file.setFileUserOwner(deleteFileRevision.getUserName());

			if (deleteFileRevision.getRegID() != null && !deleteFileRevision.getRegID().equals("0000000000")) {
				Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName,
						deleteFileRevision.getRegID());
				// The device owner stays unset when no device is found for the regID.
				if (device != null) {
					file.setFileDeviceOwner(device.getDeviceName());
				}
			}

			String extension = FilenameUtils.getExtension(imageFile.getFileName());
			// Thumbnail paths are set only for image and video extensions.
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				file.setThumbnailPath("/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ deleteFileRevision.getfSPath());
			}
			logger.debug("file name: "+file.getFileName());
			fileElements.add(file);

		} else {
			return;
		}
	}

	public List<FileElement> getPageWiseDeleteFileImages(int cloudId, String cloudName, int pageNum, int rows,
			List<FileRevision> deletedRevisionsList) {
			if (pageNum == 0 && rows > 0 && deletedRevisionsList != null) {
				List<FileElement> fileElements = new ArrayList<>();

				// Entries rejected by addToFileElementList are skipped without being replaced, so
				// a page can hold fewer than rows elements.
				for (int i = 0; i < rows; i++) {
					try {
						addToFileElementList(cloudId, cloudName, deletedRevisionsList.get(i), fileElements);
					} catch (IndexOutOfBoundsException e) {
						logger.trace("" + e);
						logger.error("Exception while getting page wise delete file images " + e.getMessage());
						break;
					}
				}
				return fileElements;
			} else if (pageNum > 0 && rows > 0 && deletedRevisionsList != null) {
				List<FileElement> fileElements = new ArrayList<>();

				// Page n covers indices rows*n up to rows*(n+1)-1, e.g. rows 10 and page 2 give 20
				// to 29. Running past the end of the list ends the page early.
				for (int i = rows * pageNum; i < rows * (pageNum + 1); i++) {
					try {
						addToFileElementList(cloudId, cloudName, deletedRevisionsList.get(i), fileElements);
					} catch (IndexOutOfBoundsException e) {
						logger.trace("" + e);
						logger.error("Exception while getting page wise delete file images " + e.getMessage());
						break;
					}
				}
				return fileElements;
			} else {
				// With rows of 0 or less, or a negative page, the whole list is converted without
				// paging.
				List<FileElement> fileElements = new ArrayList<>();

				for (FileRevision fileRevision : deletedRevisionsList) {
					try {
						addToFileElementList(cloudId, cloudName, fileRevision, fileElements);
					} catch (IndexOutOfBoundsException e) {
						logger.trace("" + e);
						logger.error("Exception while getting page wise delete file images " + e.getMessage());
						break;
					}
				}
				return fileElements;
			}
	}
}
