package com.zallavia.bluvault.sync.service.impl;

import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;
import com.zallavia.rf.service.SearchService;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

	private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);
	
	@Resource
	private UserDao userDao;
	
	@Resource
	private FileRevisionDao fileRevisionDao;
	
	@Resource
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	@Autowired
	private SearchService searchService;
	
	@Resource
	private UserSyncOverViewDao userSyncOverViewDao;
	
	@Resource
	private SearchIndexDao searchIndexDao;
	
	@Resource
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
    CloudConfigRegistry registry;

	@Override
	public ShareAndSearchDLTO deleteResourceFile(int cloudId, String cloudName,
			String fileName, String folderPath, String userName,
			boolean isPathInsideMC, boolean isSearchEnabled, User user, MiniCloud miniCloud, boolean isFolder)
			throws Exception {
		// Record lookups below use userNameVal, which is emptied for paths inside a mini cloud,
		// while the new revision still records the caller's userName.
		String userNameVal = userName;
		if (isPathInsideMC) {
			userNameVal = "";
		}
		/** get present record of file name from backup image table */
     	BackUpImage existingImage = syncBackUpImageDAO
				.getBackUpImageDBRecordByDevicePathForPresentRecord(cloudId,
						userNameVal, cloudName, folderPath, fileName, user, miniCloud);

		/** no present record, nothing to delete */
		if (existingImage == null) {
			// Callers must handle null; it means there was no present record, and nothing was
			// written.
			return null;
		}

		List<String> sharedFileNameList = new ArrayList<String>();
		List<String> sharedDevicePathList = new ArrayList<String>();
		List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();

		// One timestamp marks every revision written by this call and is also the upper bound for
		// the child record queries.
		long lastModifiedTime = System.currentTimeMillis();

		/** mark as absent */
		if (!isFolder) {
			/** create revision */
			BackUpImage imageNewRevision = new BackUpImage();
			// The id is left out so the deleted revision carries none of the existing record's id;
			// the present record is not edited in place.
			BeanUtils.copyProperties(existingImage, imageNewRevision,new String[] { "id" });
			imageNewRevision.setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
			imageNewRevision.setPresent(false);
			imageNewRevision.setCrawlStartTimestamp(lastModifiedTime);
			imageNewRevision.setLastServerModifiedTime(lastModifiedTime);
			imageNewRevision.setUserName(userName);
			imageNewRevision.setDeviceUUID("Portal");
			deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,
					existingImage);

			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, imageNewRevision, user, miniCloud);

			// This checks the stored record's own folder flag, not the isFolder argument. Only
			// non-folder records get a deleted-search entry and an index update.
			if (!existingImage.isFolder() && isSearchEnabled) {
				DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
				deletedSearchIndex.setId(existingImage.getId());
				deletedSearchIndex.setSync(true);
				deletedSearchIndex.setCloudId(cloudId);
				deletedSearchIndex.setCloudName(cloudName);
				deletedSearchIndex.setUserName(userNameVal);
				deletedSearchIndex.setDevicePath(existingImage.getDevicePath());
				searchIndexDao.addDeleteIndex(deletedSearchIndex);
				searchService.updateDeleteFileIndex(cloudId, cloudName,
						existingImage.getId().toString(), "DELETED");
			}

			// Inside a mini cloud, the timestamp update is scoped by mini cloud only, with no user
			// name or user.
			if (isPathInsideMC) {
				updateModifiedTimeStamp(cloudId, null, cloudName, folderPath, lastModifiedTime, null, miniCloud);
			} else {
				updateModifiedTimeStamp(cloudId, userNameVal, cloudName, folderPath, lastModifiedTime, user, miniCloud);
			}
		} else {
			/*
			 * when folder is deleted, mark all folder and file as absent in
			 * this folder and child folders
			 */

			String newPath = folderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			logger.debug("BEFORE LIST delete:!!!! " + newPath);
			List<BackUpImage> folderList = new ArrayList<BackUpImage>();
			folderList.add(existingImage);
			getChildFoldersForBaseFolder(cloudId, cloudName,userNameVal, newPath, folderList, user, miniCloud, true);

			// folderList starts with the base folder itself, so its direct children are marked
			// deleted too.
			for (BackUpImage subFolder : folderList) {
				String subFolderPath = subFolder.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR	+ subFolder.getFileName();
				List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO.getLatestExistingRecordsBeforeCurrentTimeStampForPath(cloudId, userNameVal, cloudName, lastModifiedTime,subFolderPath, user, miniCloud);

				for (BackUpImage backUpImageChild : fileListFromDatabase) {
					logger.debug("Sync BackUpImage Path : "	+ backUpImageChild.getDevicePath() + " FileName : "+ backUpImageChild.getFileName());
					BackUpImage backUpImageChildDeleted = new BackUpImage();
					// The copy is taken from the latest present record for that path and name, not
					// from the listed record.
					backUpImageChild = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(
									cloudId,userNameVal, backUpImageChild.getDevicePath(),backUpImageChild.getFileName(), user, miniCloud);
					BeanUtils.copyProperties(backUpImageChild,backUpImageChildDeleted, new String[] {"id"});
					backUpImageChildDeleted.setPresent(false);
					backUpImageChildDeleted.setStatus("DELETED");
					backUpImageChildDeleted .setCrawlStartTimestamp(lastModifiedTime);
					backUpImageChildDeleted .setLastServerModifiedTime(lastModifiedTime);
					backUpImageChildDeleted.setDeviceUUID("Portal");
					syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageChildDeleted, user, miniCloud);
					deleteSyncSharedFiles(sharedFileNameList,sharedDevicePathList, backUpImageChild);
				}

				BackUpImage subFolderDeleted = new BackUpImage();
				BeanUtils.copyProperties(subFolder, subFolderDeleted);
				subFolderDeleted.setPresent(false);
				subFolderDeleted.setStatus("DELETED");
				subFolderDeleted.setCrawlStartTimestamp(lastModifiedTime);
				subFolderDeleted.setLastServerModifiedTime(lastModifiedTime);
				subFolderDeleted.setDeviceUUID("Portal");
				syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, subFolderDeleted, user, miniCloud);

				// Only folders get a deleted-search entry here, flagged as a folder delete; files
				// inside a deleted folder get none in this branch.
				if (subFolder.isFolder() && isSearchEnabled) {
					DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
					deletedSearchIndex.setId(subFolder.getId());
					deletedSearchIndex.setSync(true);
					deletedSearchIndex.setFolderDelete(true);
					deletedSearchIndex.setCloudId(cloudId);
					deletedSearchIndex.setCloudName(cloudName);
					deletedSearchIndex.setUserName(userNameVal);
					deletedSearchIndex.setDevicePath(subFolder.getDevicePath());
					searchIndexDao.addDeleteIndex(deletedSearchIndex);
				}
			}
		}
		// searchIndexs is never filled in this method, so it is always returned empty.
		return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,	sharedDevicePathList);
	}
	
	public ShareAndSearchDLTO deleteResourceFilesForMC(int cloudId, String cloudName, String fileName, 
			String folderPath, String userName, MiniCloud miniCloud) throws Exception {
		
		//get backup image
		BackUpImage backUpImage = syncBackUpImageDAO
				.getBackUpImageDBRecordByDevicePathForPresentRecord(cloudId,
						userName, cloudName, folderPath, fileName, null, miniCloud);
		
		/** no present record, nothing to delete */
		if (backUpImage == null) {
			return null;
		}
		
		List<String> sharedFileNameList = new ArrayList<String>();
		List<String> sharedDevicePathList = new ArrayList<String>();
		List<String> pathsToDelete = new ArrayList<String>();
		long lastModifiedTime = System.currentTimeMillis();
		
		deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList, backUpImage);
		List<SearchIndex> searchIndexes = new ArrayList<SearchIndex>();

		// Unlike deleteResourceFile, this removes records outright instead of writing DELETED
		// revisions.
		SearchIndexHelper.deleteIndexByFileName(cloudId, cloudName, backUpImage);
		
		// A mini cloud scopes the timestamp update without a user name.
		if (miniCloud != null) {
			updateModifiedTimeStamp(cloudId, null, cloudName, folderPath, lastModifiedTime);
		} else {
			updateModifiedTimeStamp(cloudId, userName, cloudName, folderPath, lastModifiedTime);
		}
		
		if(backUpImage.isFolder()) {
			String newPath = folderPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fileName;
			logger.debug("BEFORE LIST delete:!!!! ");
			List<BackUpImage> folderList = new ArrayList<BackUpImage>();
			folderList.add(backUpImage);
			getAllChildFoldersForBaseFolder(cloudId, cloudName,userName, newPath, folderList, null, miniCloud);
			
			for(BackUpImage subFolder : folderList) {
				String folderDevicePath = subFolder.getDevicePath()+"/"+subFolder.getFileName();
				List<BackUpImage> backUpImageListFromDB = syncBackUpImageDAO.getAllRecordsBeforeCurrentTimeStamp(cloudId,
						userName, cloudName, lastModifiedTime,folderDevicePath, null, miniCloud);
				logger.debug("subfolder : "+subFolder.getFileName()+ "file list for delete: "+backUpImageListFromDB.size());
				for(BackUpImage  subFolderChild : backUpImageListFromDB) {
					// Chunk references, search entries and storage totals are released only for
					// records whose status is neither DELETED nor RESTORED. Every record, whatever
					// its status, is still unshared, queued for file removal and deleted.
					if(!subFolderChild.getStatus().equalsIgnoreCase(CPHelperConstant.REVISION_STATUS.DELETED.toString()) &&
							!subFolderChild.getStatus().equalsIgnoreCase(CPHelperConstant.REVISION_STATUS.RESTORED.toString())) {
						if (!subFolderChild.getChunkFiles().isEmpty()) {
							reduceRefCountInChunkDetail(cloudId, subFolderChild.getChunkFiles(), subFolderChild.getUserName());
						}
						if(!subFolderChild.isFolder()) {
							DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
							deletedSearchIndex.setId(subFolderChild.getId());
							deletedSearchIndex.setSync(true);
							deletedSearchIndex.setCloudId(cloudId);
							deletedSearchIndex.setCloudName(cloudName);
							deletedSearchIndex.setUserName(userName);
							deletedSearchIndex.setDevicePath(subFolderChild.getDevicePath());
							searchIndexDao.addDeleteIndex(deletedSearchIndex);
						}
						searchService.updateDeleteFileIndex(cloudId, cloudName, backUpImage.getId().toString(), "DELETED");
						reduceStorageSizeInSyncOverview(cloudId, subFolderChild);
					}
					deleteSyncSharedFiles(sharedFileNameList,sharedDevicePathList, subFolderChild);
					pathsToDelete .add(subFolderChild.getfSPath());
					searchService.updateDeleteFileIndex(cloudId, cloudName, subFolderChild.getId().toString(), "DELETED");
					syncBackUpImageDAO.deleteBackUpImage(cloudId, subFolderChild, null, miniCloud);
				}
				syncBackUpImageDAO.deleteBackUpImage(cloudId, subFolder, null, miniCloud);
			}
		}

		// Disk files are removed only after all database records are gone. File.delete returns
		// false instead of throwing, so a missing file does not stop the loop. No separator is
		// added between the base path and "ZallaVia", so the configured base paths must end with
		// one.
		for(String path : pathsToDelete) {
			File file = new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+path);
			file.delete();
			file = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName)+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+path);
			file.delete();
		}
		return new ShareAndSearchDLTO(searchIndexes, sharedFileNameList,	sharedDevicePathList);
	}
	
	private void  getAllChildFoldersForBaseFolder(int cloudId, String cloudName, String userName, String filePath, 
			List<BackUpImage> syncFolderList, User user, MiniCloud miniCloud) {
		List<BackUpImage> backUpImageList = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId,userName, cloudName, filePath,  user, miniCloud, true);
		// Recursion stops at a path with no records. Each level is appended before its children,
		// so parents always come before their descendants in the list.
		if(!CollectionUtils.isEmpty(backUpImageList)) {
			syncFolderList.addAll(backUpImageList);
			// sequential: the recursion appends to the shared, non-thread-safe list
			Stream<BackUpImage> stream = backUpImageList.stream();
			stream.forEach(syncFile->{
				String devicePath = syncFile.getDevicePath()+"/"+syncFile.getFileName();
				getAllChildFoldersForBaseFolder(cloudId, cloudName,userName, devicePath, syncFolderList, user, miniCloud);
			});
		}
	}
	
	/**
	 * Chunks without a detail record are skipped. A count already at zero is left unchanged and
	 * never goes negative.
	 */
	private void reduceRefCountInChunkDetail(int cloudId, List<ChunkFile> chunkFiles, String userName) {
		  String dedupVal = getDedupValue(userName);
		  for (ChunkFile chunkFile : chunkFiles) {

		    ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId, chunkFile.getMd5(), dedupVal, userName, true, false);
		    if (chunkDetail != null) {
		      logger.debug("Chunk detail md5 is " + chunkDetail.getMd5());
		      if (chunkDetail.getRefCount() > 0) {
		        int refCount = chunkDetail.getRefCount() - 1;
		        chunkDetail.setRefCount(refCount);
		        externalStorageBackupFileDao.updateChunkDetail(cloudId, chunkDetail);
		      }
		    }
		  }
	}
	
	private void increaseRefCountInChunkDetail(int cloudId,
			List<ChunkFile> chunkFiles,String userName) {
		String dedupVal = getDedupValue(userName);
		for (ChunkFile chunkFile : chunkFiles) {
			// Every chunk found gains one reference; missing chunks are skipped.
			ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,chunkFile.getMd5(), dedupVal, userName, true, false);
			if (chunkDetail != null) {
				logger.debug("Chunk detail md5 is " + chunkDetail.getMd5());
				int refCount = chunkDetail.getRefCount() + 1;
				chunkDetail.setRefCount(refCount);
				externalStorageBackupFileDao.updateChunkDetail(cloudId,	chunkDetail);
			}
		}
	}
	
	/**
	 * The user and policy are always looked up in cloud 1, whatever cloudId the chunks belong to.
	 * Returns null when the user is not found.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User user = userDao.getUserByName(1, userName);
		if (user != null) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(1,user.getSyncPolicyName());
			dedupVal = syncPolicy.getDedup();
		}
		return dedupVal;

	}
	
	public void reduceStorageSizeInSyncOverview(int cloudId,
			BackUpImage backUpImageRevision) {
		// The size is a double, and longValue truncates it for the cloud total. For example,
		// 1023.9 subtracts 1023 here, while the per-user figure below subtracts the full 1023.9.
		long fileSize = new Double(backUpImageRevision.getSize()).longValue();
		SyncOverView syncOverView = fileRevisionDao.getSyncOverview(cloudId);
		long total = syncOverView.getTotalSizeUploaded();
		long actual = total - fileSize;
		syncOverView.setTotalSizeUploaded(actual);
		// The cloud total is saved before the user lookup, so it is reduced even when the user or
		// their overview is missing.
		fileRevisionDao.saveSyncOverview(cloudId, syncOverView);

		User user = userDao.getUserByName(cloudId,
				backUpImageRevision.getUserName());
		if (user == null) {
			return;
		}

		UserSyncOverView userSyncOverView = user.getUserSyncOverView();
		if (userSyncOverView == null) {
			return;
		}

		total = 0;
		actual = 0;
		double totald = userSyncOverView.getStorageUtilized();
		double actuald = totald - backUpImageRevision.getSize();
		userSyncOverView.setStorageUtilized(actuald);
		userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);

	}

	private void deleteSharedFiles(List<String> sharedFileNameList,List<String> sharedDevicePathList, ConsolidatedImage imageFile) {

		// Only images with a shared timestamp are listed. The timestamp is cleared on the object
		// passed in; nothing is saved here.
		if (imageFile.getSharedTimeStamp() != null) {
			imageFile.setSharedTimeStamp(null);
			sharedFileNameList.add(imageFile.getFileName());
			sharedDevicePathList.add(imageFile.getDevicePath());
		}
	}

	private void deleteSyncSharedFiles(List<String> sharedFileNameList, List<String> sharedDevicePathList, BackUpImage imageFile) {
		// Unlike deleteSharedFiles, this lists every image regardless of share state. It skips
		// null images and those with an empty path or name, keeping the two lists index-aligned.
		if (imageFile != null && StringUtils.isNotEmpty(imageFile.getDevicePath())
				&& StringUtils.isNotEmpty(imageFile.getFileName())) {
			sharedFileNameList.add(imageFile.getFileName());
			sharedDevicePathList.add(imageFile.getDevicePath());
		}
	}
}
