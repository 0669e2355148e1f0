/*
 * Spring service that removes backup revisions from a cloud's store. It prunes revisions beyond a
 * retention count and purges trash items, deleting the stored file, its thumbnail and the revision
 * record. For user-deleted files and folders it moves or deletes records, dereferences
 * deduplicated chunks and lowers the device's size totals. It also records search-index deletions
 * and writes an audit entry. All methods share the setter-injected DAOs and the per-cloud
 * CloudConfigRegistry, and they hold no other state between calls.
 */
package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import org.springframework.stereotype.Service;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileImageDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageBackupFileImage;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring singleton with DAOs injected through setters and the registry through field injection. It
 * keeps no per-request state, so every method works only from its arguments and the injected
 * collaborators.
 */
@Service
public class BackupDeleteTimerServiceImpl implements BackupDeleteTimerService {

	Logger logger = LogManager.getLogger(BackupDeleteTimerServiceImpl.class);

	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileImageDao externalStorageBackupFileImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private AuditHistoryDao auditHistoryDao;
	private DeviceDao deviceDao;
	private UserDao userDao;
	private SearchIndexDao searchIndexDao;
	
	/**
	 * Per-cloud configuration looked up by cloudId. It supplies the backup and thumbnail base
	 * paths, the secondary read preference and the maximum retry count for chunk updates.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Prefix shared by the trace and error logs that report caught exceptions.
	 */
	private static final String EXCEPTION = "Exception  :";

	public SearchIndexDao getSearchIndexDao() {
		return searchIndexDao;
	}

	@Autowired
	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		this.searchIndexDao = searchIndexDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	@Autowired
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public DeviceDao getDeviceDao() {
		return deviceDao;
	}

	@Autowired
	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	@Autowired
	public void setAuditHistoryDao(AuditHistoryDao auditHistoryDao) {
		this.auditHistoryDao = auditHistoryDao;
	}

	@Autowired
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Autowired
	public void setExternalStorageBackupFileImageDao(
			ExternalStorageBackupFileImageDao externalStorageBackupFileImageDao) {
		this.externalStorageBackupFileImageDao = externalStorageBackupFileImageDao;
	}

	/**
	 * Delegates to the DAO with the DELETED status string and the time offset. The DAO query alone
	 * decides which older revisions qualify, and nothing is removed here.
	 */
	@Override
	public List<BackUpImage> getFilesToDeleteFromDb(int cloudId, String cloudName,
			long timeOffset) {
		
		return backUpImageDao.getAllOlderRevisionsExcludingCurrentRevision(cloudId,cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString(), timeOffset);
	}

	/**
	 * Removes only the database records, one deleteRevision call per image. Stored files and
	 * thumbnails are left untouched, and an empty list does nothing.
	 */
	@Override
	public void deleteListsFromTables(int cloudId, String cloudName,
			List<BackUpImage> backUpImages) {
		for (BackUpImage backUpImage : backUpImages) {
			backUpImageDao.deleteRevision(cloudId,cloudName, backUpImage);
		}
	}

	/**
	 * Counts through the DAO, passing the DELETED status string and the revision count. The DAO
	 * decides what counts as a latest revision.
	 */
	@Override
	public Long getCountOfAllLatestBackupRevisions(int cloudId, String cloudName, long revisionCount) {
		return backUpImageDao.getCountOfAllLatestRevisions(cloudId, cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString(), revisionCount);
	}

	/**
	 * Works in two passes over one page (offset, limit) of latest files. First it builds aligned
	 * name, path and device-UUID lists, asks the DAO for ranked revision rows with the flag true,
	 * and for every row ranked above versionsTokeep deletes the stored file, the thumbnail and the
	 * record. A second DAO query with the flag false repeats the ranking but deletes only the
	 * records.
	 */
	@Override
	public void deleteOlderBackUpRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud,
			int versionsTokeep,int offset,int limit) {
		// The three lists stay aligned by index, so entry i of each describes the same file. The
		// DAO receives them as parallel arrays.
		List<String> fileNameList = new ArrayList<>();
		List<String> filePathList = new ArrayList<>();
		List<String> deviceUUIDList = new ArrayList<>();

		List<BackUpImage> backUpImages = backUpImageDao.getAllLatestFiles(cloudId, cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString(), versionsTokeep,offset,limit);
		for (BackUpImage backUpImage : backUpImages) {
			fileNameList.add(backUpImage.getFileName());
			filePathList.add(backUpImage.getDevicePath());
			deviceUUIDList.add(backUpImage.getDeviceUUID());
		}
		List<Object[]> revisionRows = backUpImageDao.getAllRevisionsStartingFrom(cloudId, cloudName,
				deviceUUIDList, fileNameList, filePathList, true, versionsTokeep);
		List<Long> backupIds = new ArrayList<>();
		for (Object[] object : revisionRows) {
			// Each row carries an id in column 0 and a BigInteger in column 1. Only rows whose
			// column 1 is above versionsTokeep are collected. Example: with versionsTokeep 3,
			// rows with 4 and 5 are deleted and rows 1 to 3 stay.
			if (((BigInteger) object[1]).intValue() > versionsTokeep) {
				backupIds.add(((BigInteger) object[0]).longValue());
			}
		}
		List<BackUpImage> backupsToDelete = new ArrayList<>();
		// getAllBackups runs only when at least one id qualified. Otherwise backupsToDelete stays
		// empty and the disk-deletion loop is skipped.
		if(!backupIds.isEmpty()) {
			
			backupsToDelete = backUpImageDao.getAllBackups(cloudId, cloudName,backupIds);
		}
		for (BackUpImage backupImage : backupsToDelete) {
			// Path is the cloud's backup base path, then the device UUID, the cloud path separator
			// and the revision's fSPath. File.delete returns false instead of throwing when the
			// file is absent, and its result is not checked, so record deletion proceeds either
			// way.
			String filePath = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloud.getCloudName())
					+ backupImage.getDeviceUUID()
					 + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getfSPath();
			File file = new File(filePath);
			file.delete();
			// Thumbnails live under the thumbnail base path in a "backup" segment, followed by the
			// same device UUID and fSPath as the stored file.
			File thumbnailFile = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloud.getCloudName())
					+ "backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getfSPath());
			thumbnailFile.delete();
			long fileSize = backupImage.getSize() * 1024L;
			backUpImageDao.deleteRevision(cloud.getCloudId(), cloudName,backupImage);
		}

		// Second ranking pass with the flag false. Rows ranked above versionsTokeep lose only
		// their database record, and no file or thumbnail path is built for them.
		List<Object[]> otherRevisionRows = backUpImageDao.getAllRevisionsStartingFrom(cloudId, cloudName,
				deviceUUIDList, fileNameList, filePathList, false, versionsTokeep);
		List<Long> otherBackupIds = new ArrayList<>();
		for (Object[] object : otherRevisionRows) {
			if (((BigInteger) object[1]).intValue() > versionsTokeep) {
				otherBackupIds.add(((BigInteger) object[0]).longValue());
			}
		}
		if(!otherBackupIds.isEmpty()) {
			
			List<BackUpImage> otherBackupsToDelete = backUpImageDao.getAllBackups(cloudId, cloudName,otherBackupIds);
			for (BackUpImage backImage : otherBackupsToDelete) {
				backUpImageDao.deleteRevision(cloud.getCloudId(), cloudName,backImage);
			}
		}
	}

	/**
	 * Keeps one version by passing versionsTokeep 1. For example, a file whose revisions rank 1 to
	 * 4 loses ranks 2, 3 and 4.
	 */
	@Override
	public void deleteAllOlderBackUpRevision(int cloudId, String cloudName,Cloud cloud,int offset ,int limit) {
		deleteOlderBackUpRevisionsBasedOnRevisionCount(cloudId, cloudName,cloud, 1, offset, limit);
	}

	/**
	 * For each revision, deletes the stored file and its thumbnail, then the record. When the
	 * revision was not already DELETED and lived on external storage, it saves an
	 * ExternalStorageBackupFileImage carrying the removed revision's id and user name.
	 */
	@Override
	public void deleteBackUpEntryFromTrashDirectly(int cloudId, String cloudName,
			Cloud cloud, List<BackUpImage> backUpImages) {
		for (BackUpImage backUpImage : backUpImages) {
			// Remove the stored file and its thumbnail
			String filePath = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloud.getCloudName())
					+ backUpImage.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
			File file = new File(filePath);
			file.delete();
			File thumbnailFile = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloud.getCloudName())
					+ "backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath());
			thumbnailFile.delete();

			long fileSize = backUpImage.getSize() * 1024L;
			// Id and user name are read before deleteRevision so the external-storage entry can
			// still reference the removed revision.
			ObjectId bkpImageId = backUpImage.getId();
			String userName = backUpImage.getUserName();
			backUpImageDao.deleteRevision(cloud.getCloudId(), cloudName,backUpImage);
			if (!backUpImage.getStatus().equals(CPHelperConstant.REVISION_STATUS.DELETED.toString())
					&& backUpImage.isExternalStorage()) {
				ExternalStorageBackupFileImage externalStorageBackupFileImage = new ExternalStorageBackupFileImage();
				externalStorageBackupFileImage.setBackUpImageId(bkpImageId);
				externalStorageBackupFileImage.setUserName(userName);

				externalStorageBackupFileImageDao
						.saveExternalStorageBackupFileImage(cloudId,cloudName, 
								externalStorageBackupFileImage);
			}

		}
	}

	/**
	 * Resolves every revision of the item and deletes them through the list overload. A null
	 * complete path means a top-level item, found by name and device id; otherwise the lookup uses
	 * the name, path, device and read preference. Folders then have all descendant revisions
	 * deleted as well.
	 */
	@Override
	public void deleteBackUpEntryFromTrashDirectly(int cloudId, String cloudName,
			Cloud cloud, FileElement fileElement, Device device) {
		List<BackUpImage> fileRevisions;
		logger.debug(" LOG FOR DELETE INSIDED SERVICE ..... ");
		if (fileElement.getFileCompletePath() == null) {
			logger.debug(" LOG FOR DELETE INSIDED SERVICE ..getVersionsForNullPath ... ");
			fileRevisions = backUpImageDao.getVersionsForNullPath(cloudId,cloudName,
					fileElement.getFileName(), device.getId());
		} else {
			logger.debug(" LOG FOR DELETE INSIDED SERVICE ..getVersions ... ");
			boolean readPreference = false;
			// Secondary reads are requested only when the registry enables them for this cloud;
			// otherwise readPreference stays false.
			if (registry.get(cloudId).isReadPreferenceFromSecondary())
				readPreference = true;
			fileRevisions = backUpImageDao.getVersions(cloudId,cloudName,
					fileElement.getFileName(), fileElement.getFileCompletePath(), device,
					readPreference);
		}
		logger.debug(" LOG FOR DELETE INSIDED SERVICE ..deleteBackUpEntryFromTrashDirectly ... ");
		deleteBackUpEntryFromTrashDirectly(cloud.getCloudId(),cloudName, cloud, fileRevisions);
		logger.debug(" AFTER DELETE ..deleteBackUpEntryFromTrashDirectly ... ");
		// Files end here, and only folders go on to the children pass.
		if (!fileElement.isFolder())
			return;

		/*
		 * Getting all revisions of children and will be deleting them completely
		 */
		List<BackUpImage> fileRevisions2;
		// The children's parent path is the folder's own full path. For example, complete path
		// "/docs" and name "a" give "/docs", then the separator, then "a"; a top-level folder uses
		// just its name.
		if (fileElement.getFileCompletePath() == null) {
			logger.debug(" AFTER DELETE ..getAllVersionsOfChildren1 ... ");
			fileRevisions2 = backUpImageDao.getAllVersionsOfChildren(cloudId, cloudName,
					fileElement.getFileName(), device.getId());
		} else {
			logger.debug(" AFTER DELETE ..getAllVersionsOfChildren2 ... ");
			fileRevisions2 = backUpImageDao.getAllVersionsOfChildren(cloudId, cloudName,
					fileElement.getFileCompletePath()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileElement.getFileName(),
					device.getId());
		}
		logger.debug(" before DELETE ..deleteBackUpEntryFromTrashDirectly ... ");
		deleteBackUpEntryFromTrashDirectly(cloud.getCloudId(), cloudName,cloud, fileRevisions2);
		logger.debug(" after DELETE ..deleteBackUpEntryFromTrashDirectly ... ");
	}

	/**
	 * Follows user, then policy name, then BackupPolicy to read the dedup setting. It returns null
	 * when the user, the policy or the setting is missing. A value of "DISABLED" in any letter
	 * case becomes "GLOBAL", for example "disabled" gives "GLOBAL", and any other value is
	 * returned unchanged.
	 */
	private String getDedupValue(int cloudId, String userName) {

		String dedupVal = null;
		User user = userDao.getUserInfoByName(cloudId, userName);
		if (user != null) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
			if (backupPolicy != null) {
				dedupVal = backupPolicy.getDedup();
			}
		}
		if (!StringUtils.isEmpty(dedupVal)) {
			logger.debug("...dedu...." + dedupVal);
			if ("DISABLED".equalsIgnoreCase(dedupVal)) {
				dedupVal = "GLOBAL".toString();
			}
		}

		return dedupVal;
	}

	/**
	 * Splits into folder and file paths. Folders gather their own revisions plus every nested
	 * folder, then move each record into the deleted-file store and add one folder-level
	 * search-index entry. Files gather their revisions (one mail for Outlook devices), add a
	 * search-index entry per revision, then dereference chunks and lower device sizes. Both paths
	 * end with an audit record whose failure is only logged.
	 */
	@Override
	public void deleteBackupFilesFromDB(int cloudId, String cloudName,String deviceUUID, String userName, FileElement fileElement,
			Device device, boolean isSearchEnabled) {

		List<BackUpImage> backupImageList = new ArrayList<>();
		String deletedFolderType ="";
		int actionType = 0;
		String fileElementDevicePath  ="";
		// dedup Value from policy
		String dedupval = getDedupValue(cloudId, userName);

		if (fileElement.isFolder()) {
			// An empty complete path marks a drive-level folder. Its device path is just the
			// folder name, and it is audited as a drive delete.
			if (StringUtils.isEmpty(fileElement.getFileCompletePath())) {
				// delete folder from drive/empid

				List<BackUpImage> backupImageListDrive = backUpImageDao.getVersionsForNullPath(cloudId, cloudName,
						fileElement.getFileName(), device.getId());
				backupImageList.addAll(backupImageListDrive);
				// SharePoint labels name only the asset. Other device types also name the owning
				// user.
				if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct())) {
					deletedFolderType = "Drive " + fileElement.getFileName() + " in Asset name "
							+ device.getDeviceName();
				} else {
					deletedFolderType = "Drive " + fileElement.getFileName() + " of User " + device.getUserName()+" in Asset name " + device.getDeviceName();
				}

				fileElementDevicePath = fileElement.getFileName();
				actionType = PCActionTypes.DRIVE_DELETE.getActionTypeValue();
			} else {

				// get backupImageList
				List<BackUpImage> backupImageListFolder = getVersionsByFileName(cloudId,cloudName, fileElement,
						device);
				backupImageList.addAll(backupImageListFolder);
				// Joined with "/" here. This string is both the root of the recursive folder walk
				// and the device path stored in the search index.
				fileElementDevicePath = fileElement.getFileCompletePath() + "/" + fileElement.getFileName();
				if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct())) {
					deletedFolderType = "Folder " + fileElement.getFileCompletePath() + "/" + fileElement.getFileName()
							+ " in Asset name " + device.getDeviceName();
					actionType = PCActionTypes.FOLDER_DELETE.getActionTypeValue();
				}else {
				deletedFolderType = "Folder " + fileElement.getFileCompletePath() + "/" + fileElement.getFileName()
						+ " of User " + device.getUserName() + " in Asset name " + device.getDeviceName();
				actionType = PCActionTypes.FOLDER_DELETE.getActionTypeValue();
					
				}
			}

			List<BackUpImage> backupImageListAllFoder = new ArrayList<>();

			// get all Folders recursively
			this.getLatestFoldersRecursive(cloudName,userName , fileElementDevicePath, device, cloudId,
					backupImageListAllFoder);

			backupImageList.addAll(backupImageListAllFoder);
			logger.debug("BackupImage List val---->:" + backupImageList.size());
			// The folder branch moves records into the deleted-file store instead of dereferencing
			// chunks. It does not adjust device size totals.
			this.deleteBackUpFolderEntryFromDB(cloudId, cloudName,backupImageList, device, userName);
			// One entry flagged as a folder delete covers the whole tree by device path, rather
			// than one entry per revision.
			if (isSearchEnabled) {
				try {
					logger.debug("..start addding to delete search index for folder...");
					DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
					deletedSearchIndex.setFolderDelete(true);
					deletedSearchIndex.setDeviceId(device.getId());
					deletedSearchIndex.setDeviceUUID(deviceUUID);
					deletedSearchIndex.setCloudId(cloudId);
					deletedSearchIndex.setCloudName(cloudName);
					deletedSearchIndex.setUserName(device.getUserName());
					deletedSearchIndex.setDevicePath(fileElementDevicePath);
					searchIndexDao.addDeleteIndex(deletedSearchIndex);
					logger.debug("..end of addding to delete search index for folder...");
				} catch (Exception e) {
					logger.error("...unabel to save delete index for folder " + e.getMessage());
				}
				
			}
		} else {

			// On Outlook devices the element is a single mail located by its backup id. new
			// ObjectId throws IllegalArgumentException when that id is not a valid hex object id,
			// and a null lookup leaves the list empty.
			if (!StringUtils.isEmpty(device.getDeviceType())
					&& device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
				BackUpImage backUpImage = backUpImageDao.getMailBackUpImageInfo(cloudId, device, new ObjectId(fileElement.getBackupId()));
				if(backUpImage !=null) {
					
					backupImageList.add(backUpImage);
				}
			} else {
				backupImageList = getVersionsByFileName(cloudId,cloudName, fileElement, device);
			}
			
			// SharePoint and OneDrive items are labelled "file", and every other device type
			// "Mail". All three use the file-delete action type.
			if (device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct())) {
				deletedFolderType = "file " + fileElement.getFileCompletePath() + "/" + fileElement.getFileName()
						+ " in Asset name " + device.getDeviceName();
				actionType = PCActionTypes.FILE_DELETE.getActionTypeValue();
			}
			else if(device.getDeviceType().equals(Device.TYPE.ONEDRIVE.getProduct())) {
				deletedFolderType = "file "+ fileElement.getFileCompletePath() + "/" + fileElement.getFileName()+ " of User " + device.getUserName() +" in Asset name " + device.getDeviceName();
				actionType = PCActionTypes.FILE_DELETE.getActionTypeValue();
			}
			else {
				deletedFolderType = "Mail " + fileElement.getFileCompletePath() + "/" + fileElement.getFileName()
						+ " of User " + device.getUserName() +" in Asset name " + device.getDeviceName();
				actionType = PCActionTypes.FILE_DELETE.getActionTypeValue();
				
			}

			logger.debug("deleteBackupFilesFromDB ...BackupImage List :" + backupImageList.size());
			// add delete in search index
			try {
				if (isSearchEnabled) {
					logger.debug("..start addding to delete search index for file..." + backupImageList.size());
					for (BackUpImage backUpImage : backupImageList) {
						DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
						deletedSearchIndex.setId(backUpImage.getId());
						deletedSearchIndex.setDeviceId(device.getId());
						deletedSearchIndex.setDeviceUUID(deviceUUID);
						deletedSearchIndex.setCloudId(cloudId);
						deletedSearchIndex.setCloudName(cloudName);
						deletedSearchIndex.setUserName(device.getUserName());
						deletedSearchIndex.setDevicePath(fileElementDevicePath);
						deletedSearchIndex.setId(backUpImage.getId());
						searchIndexDao.addDeleteIndex(deletedSearchIndex);
					}

					logger.debug("..end of addding to delete search index for file...");
				}

			} catch (Exception e) {
				logger.error("...unabel to save delete index for files " + e.getMessage());
			}

			// delete backup image
			this.deleteBackupImageForDeletedFile(cloudId,cloudName, backupImageList, device, dedupval);
		}
		// Runs for both branches. The action text is "Deleted The Backup" followed by the label
		// built above.
		try {
			saveStatisticToDatabase(cloudId,cloudName,"Deleted The Backup "+deletedFolderType, userName,"",actionType);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
	}

	/**
	 * get Folders recursively
	 * 
	 * @param cloudName
	 * @param userName
	 * @param filePath
	 * @param device
	 * @param cloudId
	 * @param backupImages
	 */
	private void getLatestFoldersRecursive(String cloudName, String userName, String filePath, Device device, int cloudId,List<BackUpImage> backupImages) {
		
		List<BackUpImage> backUpImagesTemp = backUpImageDao.getLatestFoldersRecursive(cloudId,cloudName, device,
				filePath);
		// sub folders are collected from parallel stream threads
		synchronized (backupImages) {
			backupImages.addAll(backUpImagesTemp);
		}
		
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","20");
		if(!CollectionUtils.isEmpty(backUpImagesTemp)) {
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach(backUpImage -> {
				
				String devicePath ="";
				devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:"+backUpImagesTemp.size());
				if(StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get getLatestFoldersRecursive:"+devicePath);
				this.getLatestFoldersRecursive(cloudName,userName, devicePath, device, cloudId, backupImages);
			});
		
	}

	}

	/**
	 * Thin wrapper that finds the file's revisions by name, complete path and device.
	 */
	private List<BackUpImage> getVersionsByFileName(int cloudId,String cloudName, FileElement fileElement,
			Device device) {
		List<BackUpImage> backupImageList = backUpImageDao.getVersionsFilesToDelete(cloudId,cloudName,
				fileElement.getFileName(), fileElement.getFileCompletePath(), device);
		return backupImageList;

	}

	/**
	 * delete backup image for file
	 * 
	 * @param backupImageFileList
	 * @param device
	 * @param dedupVal
	 */
	private void deleteBackupImageForDeletedFile(int cloudId,String cloudName, List<BackUpImage> backupImageFileList, Device device,
			String dedupVal) {
		List<BackUpImage> filteredBackupImageList = getFilteredBackupImageList(backupImageFileList);
		deleteLatestVerFiles(cloudId,backupImageFileList, device, filteredBackupImageList,cloudName, dedupVal);
		deleteAllFiles(cloudId,backupImageFileList, device,cloudName, dedupVal);

	}

	/**
	 * delete folder entry based on bkpimages list
	 * 
	 * @param backupImageList
	 * @param device
	 * @param userName
	 */
	private void deleteBackUpFolderEntryFromDB(int cloudId,String cloudName, List<BackUpImage> backupImageList, Device device,
			String userName) {
		for (BackUpImage backupImage : backupImageList) {
			try {
				DeletedBackupFile deletedBackupFile = new DeletedBackupFile();
				logger.debug("move backup image record to Deleted backup file ");
				BeanUtils.copyProperties(backupImage, deletedBackupFile);
				logger.debug("Save in Deleted backup file ");
				backUpImageDao.saveDeletedBackupFileInDB(cloudId, cloudName,deletedBackupFile, device);
				logger.debug("delete record from Backup image");
				backUpImageDao.deleteBackupFile(cloudId,cloudName, backupImage, device);
			} catch (Exception e) {

				logger.trace(EXCEPTION + e);
				logger.error(EXCEPTION + e.getMessage());

			}

		}
	}

	/**
	 * delete all version files, dereference chunkfile, update device size
	 * 
	 * @param backupImageFileList
	 * @param device
	 * @param cloudName 
	 * @param cloudId 
	 * @param dedupVal
	 */
	private void deleteAllFiles(int cloudId,List<BackUpImage> backupImageFileList, Device device,String cloudName, String dedupVal) {
		DeletedBackupFile deletedBkpFile;
		long storageUtilized = 0;
		for (BackUpImage backupImage : backupImageFileList) {

			deletedBkpFile = new DeletedBackupFile();
			BeanUtils.copyProperties(backupImage, deletedBkpFile);
			this.deRefChunks(cloudId, backupImage, dedupVal);
			backUpImageDao.deleteBackupFile(cloudId,cloudName, backupImage, device);
			storageUtilized = storageUtilized + backupImage.getSize();

		}
		storageUtilized = -storageUtilized;
		logger.debug("...Updating size..." + storageUtilized);
		deviceDao.updateSizeDeviceBackupOverView(cloudId, device.getDeviceUUID(), storageUtilized, null);

	}

	
	/**
	 * Same per-record work as deleteAllFiles, but the summed size is subtracted from both the
	 * storage and the latest-version totals. For example, one latest revision of size 8 sends -8
	 * and -8.
	 */
	private void deleteLatestVerFiles(int cloudId, List<BackUpImage> backupImageFileList, Device device,
			List<BackUpImage> filteredBackupImageList,String cloudName, String dedupVal) {

		DeletedBackupFile deletedBkpFile;
		long storageUtilized = 0;
		long latestVersionChange = 0;
	
		for (BackUpImage backupImage : filteredBackupImageList) {

			deletedBkpFile = new DeletedBackupFile();
			BeanUtils.copyProperties(backupImage, deletedBkpFile);
			this.deRefChunks(cloudId, backupImage, dedupVal);

			backUpImageDao.deleteBackupFile(cloudId,cloudName, backupImage, device);
			storageUtilized = storageUtilized + backupImage.getSize();
			latestVersionChange = latestVersionChange + backupImage.getSize();
			// Mutates the caller's list, which is what keeps deleteAllFiles from reprocessing
			// these images. It is safe here because the loop iterates the filtered list, not this
			// one.
			backupImageFileList.remove(backupImage);
		}
		storageUtilized = -storageUtilized;
		latestVersionChange = -latestVersionChange;
		logger.debug("...Updating size..." + storageUtilized + "...latestVersionChange.." + latestVersionChange);
		deviceDao.updateSizeDeviceBackupOverView(cloudId, device.getDeviceUUID(), storageUtilized,
				latestVersionChange);

	}

	/**
	 * dereference chunk files
	 * 
	 * @param backupImage
	 * @param dedupVal
	 */
	private void deRefChunks(int cloudId, BackUpImage backupImage, String dedupVal) {
		ChunkDetail chunkDetailObj;
		try {
			if (backupImage.getChunkFiles() != null && !CollectionUtils.isEmpty(backupImage.getChunkFiles())) {
				for (ChunkFile chunkFile : backupImage.getChunkFiles()) {
					logger.debug(".............." + chunkFile.getMd5());
					chunkDetailObj = null;
					chunkDetailObj = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backupImage, dedupVal, chunkFile, chunkDetailObj);
							
					if(chunkDetailObj !=null) {
						try {
							
							chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
							externalStorageBackupFileDao.updateChunkDetail(cloudId, chunkDetailObj);
							logger.debug(" Chunk updated succcessfully for delete ..........");
							
						} catch (OptimisticLockingFailureException e) {
							logger.trace("" + e);
							logger.error("Exception while removing backup image :" +e.getMessage());
							// Retries start from a count of 0, up to the per-cloud maximum.
							int count =0;
							int	maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
							retryDereferenceChunk(cloudId, chunkFile,count,maxTries,backupImage,dedupVal);
						}
					}
						
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while removing backup image :" + e.getMessage());
		}

	}
	
	/**
	 * get chunk detail whose created time lies on the same side of the dedup start time
	 * as the backup image's last server modified time
	 * @param backupImage
	 * @param dedupVal
	 * @param chunkFile
	 * @param chunkDetailObj
	 * @return
	 */
	private ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(int cloudId, BackUpImage backupImage, String dedupVal,
			ChunkFile chunkFile, ChunkDetail chunkDetailObj) {
		/**
		 * 1.get Chunk Details List for md5.
		 * 2.if a dedup start time is set, take the first chunk created after it when the backup image
		 * was modified after it, otherwise the first chunk created before it.
		 * 3.if no dedup start time is set, take the first chunk detail.
		 */
		List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailListForMd5(cloudId, chunkFile.getMd5(), dedupVal, backupImage.getUserName(), false,true);
		logger.debug("chunkDetail list:"+chunkDetailList);
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(chunkDetailList))
		{
			// Cloud settings are loaded for the cloudId passed to this call.
			CloudSettings cloudSettings = externalStorageBackupFileDao.getCloudSettings(cloudId);
			if(cloudSettings != null && cloudSettings.getDedupStartTime() != 0) {
				logger.debug(cloudSettings.getDedupStartTime() +"cloudSettings.getDedupStartTime()"
						+ "+ :backupImage.getLastServerModifiedTime() :"+backupImage.getLastServerModifiedTime());
				if (backupImage.getLastServerModifiedTime() > cloudSettings.getDedupStartTime()) {
					chunkDetailObj = chunkDetailList.stream()
							.filter(chunkDetail -> chunkDetail.getChunkCreatedTime() > cloudSettings.getDedupStartTime())
							.findFirst().orElse(null);
				} else {
					chunkDetailObj = chunkDetailList.stream()
							.filter(chunkDetail -> chunkDetail.getChunkCreatedTime() < cloudSettings.getDedupStartTime())
							.findFirst().orElse(null);

				}}
			else {
				chunkDetailObj = chunkDetailList.get(0);
			}
			 
		}
		return chunkDetailObj;
	}

	
	/**
	 * Each attempt reloads the chunk detail, so the decrement applies to the current version, then
	 * saves it and returns on the first success. Any exception is logged and counts as a failed
	 * attempt. Starting at 0 with maxTries 3, attempts run at counts 0, 1 and 2.
	 */
	private void retryDereferenceChunk(int cloudId,ChunkFile chunkFile, int count1,int maxTries,BackUpImage backupImage, String dedupVal) {
		ChunkDetail chunkDetailObj;
		int count =count1;
		do {
			try {
				logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
				chunkDetailObj = null;
				chunkDetailObj = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backupImage, dedupVal, chunkFile, chunkDetailObj);
				
					chunkDetailObj.setRefCount(
							chunkDetailObj.getRefCount() - 1);
			
				logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
				externalStorageBackupFileDao.saveChunkDetail(cloudId,chunkDetailObj);
				return;
			} catch (Exception ex) {
				logger.trace("" + ex);
				logger.error(" ex ..." + ex.getMessage());
			}

		} while (++count != maxTries);
		
	}
	
	/**
	 * Groups revisions by file name only, drops those with status DELETED in any case, and keeps
	 * the one with the latest server modified time. For example, ACTIVE at 100, DELETED at 200 and
	 * ACTIVE at 150 keep the one at 150. A name whose revisions are all DELETED contributes
	 * nothing.
	 */
	private List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		logger.debug("Inside getFilteredBackupImageList");
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		Map<String, List<BackUpImage>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getFileName));
		for (Map.Entry<String, List<BackUpImage>> entry : map.entrySet()) {
			logger.debug(entry.getKey() + "...before..." + entry.getValue().size());

			List<BackUpImage> files = entry.getValue().stream().filter(file -> !file.getStatus().equalsIgnoreCase("DELETED")).collect(Collectors.toList());
			logger.debug(entry.getKey() + "...after..." + files.size());
			files = files.stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
			files.stream().findFirst().ifPresent(filteredBackUpImages::add);

		}

		logger.debug("...after..." + filteredBackUpImages.size());
		return filteredBackUpImages;
	}
	
	/**
	 * Builds an audit entry stamped with the current epoch milliseconds, with "Portal" as the
	 * object used and an empty action object. It saves the entry through the audit DAO for the
	 * given cloud.
	 */
	private void saveStatisticToDatabase(int cloudId,String cloudName,String action,String actionByUser,String actionOnUser,int actionType) {
		
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject("");
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("Portal");
		audit.setActionType(actionType);
		logger.debug("Action type"+audit.getActionType());
		auditHistoryDao.saveAudit(cloudId, cloudName,audit);
	}
	
	public ExternalStorageBackupFileDao getExternalStorageBackupFileDao() {
		return externalStorageBackupFileDao;
	}

	@Autowired
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

}
