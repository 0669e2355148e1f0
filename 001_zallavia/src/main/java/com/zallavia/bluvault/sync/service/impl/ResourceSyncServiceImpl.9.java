package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.dao.UsersSharedFileDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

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
	private DeviceDao deviceDao;

	@Resource
	private AuditHistoryDao auditHistoryDao;

	@Resource
	private UsersSharedFileDao usersSharedFileDao;

	@Resource
	private SharedFileImageDao sharedFileImageDao;
	
	@Autowired
    private BackUpImageDao backUpImageDao;
	
	@Resource
	private UserSyncOverViewDao userSyncOverViewDao;

	@Resource
	private SyncBackUpImageDAO syncBackUpImageDAO;
	
	@Resource
	private SyncFileDao syncFileDao;

	
	@Override
	public Boolean isDestinationPathExists(int cloudId, String userName, String cloudName, String path) {
		return consolidatedImageDao.isDestinationPathExists(cloudId, userName, cloudName, path);
	}

	@Override
	public boolean isSyncDestinationPathExists(int cloudId, String userName, String cloudName, String path, User user,
			MiniCloud miniCloud) {
		return syncBackUpImageDAO.isDestinationPathExists(cloudId, userName, cloudName, path, user, miniCloud);
	}

	private void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp, String fileCompletePath,
			boolean isPathInsideMC, String mcName) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		// An empty or null minicloud name leaves actionOnUser unchanged and the audit is not
		// flagged as minicloud.
		if (!StringUtils.isEmpty(mcName)) {
			// Only the first "_mc_" is removed, so "_mc_team" is stored and shown as "team".
			if (mcName.startsWith("_mc_")) {
				mcName = mcName.replaceFirst("_mc_", "");
			}
			actionOnUser = actionOnUser + " inside minicloud " + mcName;
			audit.setMiniCloud(true);
			audit.setMcName(mcName);
		}
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setFileCompletePath(fileCompletePath);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public void updateRevisionComment(int cloudId, String cloudName, String revisionId, String comment, User user,
			MiniCloud miniCloud) {
		// A revision id that is not found is ignored with no error.
		BackUpImage backUpImageVersion = syncBackUpImageDAO.getBackUpImageById(cloudId, revisionId, user, miniCloud);
		if (backUpImageVersion != null) {
			backUpImageVersion.setComment(comment);
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageVersion, user, miniCloud);
		}
	}

	@Override
	public void unShareFileList(String cloudName, List<String> fileNameList,
			List<String> devicePathList) {
		if (fileNameList == null || fileNameList.isEmpty()) {
			return;
		}

		int size = fileNameList.size();
		SharedFileImage sharedFileImage;
		// fileNameList and devicePathList are read by the same index, so devicePathList must be at
		// least as long as fileNameList.
		for (int indexOfFile = 0; indexOfFile < size; indexOfFile++) {
			sharedFileImage = sharedFileImageDao.getSharedFileImageByCloud(cloudName, "",
					fileNameList.get(indexOfFile), devicePathList.get(indexOfFile));

			if (sharedFileImage != null) {
				// Share entries that point to the image id are removed before the image itself is
				// deleted.
				usersSharedFileDao.removeUsersSharedFileBySharedFileImageId(1, sharedFileImage.getId());
				sharedFileImageDao.deleteFileImage(sharedFileImage);
			}
		}
	}

	@Override
	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId syncRevisionId,
			String storagePlace) {
		fileRevisionDao.updateExternalStorageStatusOfFile(cloudId, cloudName, syncRevisionId, storagePlace);
	}

	/**
	 * A null list gives an empty result and null entries are skipped. Every other revision must
	 * carry a consolidated image. Each entry built here is marked not present.
	 */
	public static List<SearchIndex> getSearchIndexForDeleteFiles(int cloudId, List<FileRevision> fileListFromDatabase) {

		List<SearchIndex> searchIndexs = new ArrayList<>();
		if (fileListFromDatabase == null) {
			return searchIndexs;
		}
		SearchIndex searchIndex;
		for (FileRevision fileRevision : fileListFromDatabase) {

			if (fileRevision == null) {
				continue;
			}
			searchIndex = new SearchIndex();
			searchIndex.setCloudId(cloudId);
			ConsolidatedImage consolidatedImage = fileRevision.getConsolidatedImage();
			searchIndex.setConsolidatedImageId(consolidatedImage.getId());
			searchIndex.setPresent(false);
			searchIndex.setAbstractFolderUrl(consolidatedImage.getDevicePath());
			searchIndex.setFileName(consolidatedImage.getFileName());
			searchIndex.setFolder(consolidatedImage.isFolder());
			searchIndex.setSize(String.valueOf(fileRevision.getSize()));
			searchIndex.setLastModifiedTime(consolidatedImage.getModifiedTime());
			searchIndex.setFsPath(fileRevision.getfSPath());
			searchIndex.setUserName(fileRevision.getUserName());
			//Setting isMiniCloud Value to true or false
			searchIndex.setMiniCloud(consolidatedImage.isMiniCloud());
			searchIndexs.add(searchIndex);
		}
		return searchIndexs;
	}

	@Override
	public FileRevisionElement validateResourceFileForCopy(int cloudId, String userName, String cloudName, String fileName,
			String destinationPath, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		if (backUpImage == null) {
			boolean isFileNameInsideMC = false;
			try {
				// The path is split on "/", so for "/team/docs" the parts are "", "team" and
				// "docs", and list[1] is the first folder under the root. A path with no "/" makes
				// list[1] throw, which the catch below logs, leaving backUpImage null.
				String [] list = destinationPath.split("/");
				
				logger.debug(" !!!!!!!!!!!!!!!!!! "+list[1]);
				 isFileNameInsideMC = syncBackUpImageDAO.isPathMiniCloud(cloudId, list[1], user, miniCloud);
				 // When the top folder is a minicloud, the record is looked up again with an empty
				 // user name, because entries inside a minicloud are not matched under the
				 // requesting user's name.
				 if(isFileNameInsideMC) {
					 backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, "", cloudName,
								destinationPath, fileName, user, miniCloud);				 
				 } 
				logger.debug("Inside minicloud check .... "+backUpImage);
			} catch(Exception e) {
				logger.trace(""+e);
				logger.error("Exception while validating resource file for copy "+ e.getMessage());
			}
		}

		// Only a record that is still present is returned. A missing or non-present record gives
		// null whatever the minicloud lookup found.
		if (backUpImage != null && backUpImage.isPresent()) {
			backUpImage = getLatestImageForDeletedFiles(cloudId, userName, backUpImage, user, miniCloud);
			FileRevisionElement fileRevisionElement = new FileRevisionElement();
			convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
			fileRevisionElement.setRevisionId(backUpImage.getId());
			return fileRevisionElement;
		}
		return null;
	}

	@Override
	public boolean isFilesInBlukrypt(int cloudId, String userName, String path, String fileName) {
		return fileRevisionDao.isFilesInBlukrypt(cloudId, userName, path, fileName);
	}

	@Override
	public boolean areSyncFilesInBlukrypt(int cloudId, String cloudName, String userName, String path, String fileName,
			User user, MiniCloud miniCloud) {

		boolean areSyncFilesInBlukrypt = false;
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				path, fileName, user, miniCloud);
		// The base record goes into the list first and its child folders follow. Counts are added
		// up across all of them, so a single match anywhere makes the result true.
		List<BackUpImage> folderList = new ArrayList<>();
		folderList.add(backUpImage);
		// The base record's own path plus its name is the parent path used for the child folder
		// search.
		String newPath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
		getChildFoldersForBaseFolder(cloudId, cloudName, userName, newPath, folderList, user, miniCloud, true);
		long count = 0;
		for (BackUpImage subFolder : folderList) {
			count += syncBackUpImageDAO.areFilesInBlukrypt(cloudId, userName, subFolder.getDevicePath(),
					subFolder.getFileName(), user, miniCloud);
		}
		if (count > 0)
			areSyncFilesInBlukrypt = true;

		return areSyncFilesInBlukrypt;
	}

	@Override
	public FileRevision getLatestRevisionForConsId(int cloudId, String consId) {
		// consId must be a 24-character hex string, otherwise new ObjectId throws
		// IllegalArgumentException.
		return fileRevisionDao.getLatestRevision(cloudId, "", new ObjectId(consId));
	}

	@Override
	public String getDeviceNameByUUID(int cloudId, String cloudName, String deviceUUID) {
		String deviceName = null;
		// A null UUID gives a null name without any lookup.
		if (deviceUUID != null) {
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
			deviceName = device.getDeviceName();
		}
		return deviceName;
	}

	@Override
	public FileRevisionElement validateResourceFile(int cloudId, String cloudNameTemp, String backupID) {
		FileRevisionElement fileRevisionElement = new FileRevisionElement();
		BackUpImage imageFile = backUpImageDao.getBackupFileForIDForValidate(cloudId,backupID);
		// Null means the backup record is missing or no longer present.
		if (imageFile == null || !imageFile.isPresent()) {
			return null;
		}
		convertFileRevisionDomainToElement(imageFile, fileRevisionElement);
		return fileRevisionElement;
	}

	private BackUpImage getLatestImageForDeletedFiles(int cloudId, String userName, BackUpImage backUpImage, User user,
			MiniCloud miniCloud) {
		// Only a RESTORED record is swapped. The first record in list order whose status is
		// neither RESTORED nor DELETED is returned. If every record is one of those two, the
		// original record is kept.
		if (!StringUtils.isEmpty(backUpImage.getStatus()) && backUpImage.getStatus().equals("RESTORED")) {
			List<BackUpImage> backUpImageList = syncBackUpImageDAO.getBackUpImageDBRecordsByDevicePathAndFileName(cloudId,
					userName, "", backUpImage.getDevicePath(), backUpImage.getFileName(), user, miniCloud);
			for (BackUpImage image : backUpImageList) {
				if (image.getStatus().equals("RESTORED") || image.getStatus().equals("DELETED")) {
					continue;
				} else {
					return image;
				}
			}
		}
		return backUpImage;
	}
	
	@Override
	public boolean isSyncUserStorageLimitReached(int cloudId, double newFileSizeAllowed, String userName, String cloudName) {
		
		User user = userDao.getUserInfoByName(cloudId,userName);
		Double sizeUsedForUser = 0.0;
		SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId,user.getSyncPolicyName());

		logger.debug("$$$$$ syncPolicy $$$$$ "+syncPolicy);
		// A policy limit of -1 skips the whole check, so the method returns false.
		if (syncPolicy.getUserSizeAllowed() != -1){
		if(user != null) {
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			if(userSyncOverView != null) {				
			sizeUsedForUser = userSyncOverView.getStorageUtilized() ;
			} else {
				// A user without an overview gets one with zero usage, saved before the check, so
				// later calls read 0 instead of finding nothing.
				userSyncOverView = new UserSyncOverView();
				userSyncOverView.setStorageUtilized(0.0d);
				user.setUserSyncOverView(userSyncOverView);
				userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId,userSyncOverView);
				userDao.saveUser(cloudId,cloudName,user);
			}
			
			
		}
		logger.debug(" new coming file size ...... "+newFileSizeAllowed);
		int userSizeAllowed = syncPolicy.getUserSizeAllowed();
		// Usage is divided by 1024 and the policy limit is multiplied by 1024 to put both on one
		// scale. For example, 2048 used and a limit of 5 give 2.00 and 5120.00, and
		// newFileSizeAllowed is added to the first value.
		double sizeUsedByUserInMb = getSizeinMbForSync(sizeUsedForUser);
		logger.debug(" Size for device user from pg ...... "+sizeUsedByUserInMb);
		double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
		logger.debug(" Size Allowed ...... "+userSizeAllowedInMb);
		// The check is a strict greater-than, so landing exactly on the limit is still allowed.
		if(sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
			logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ "+userSizeAllowedInMb);
			return true;
		}
		}
		
		return false;
	}
	

	/**
	 * Each of these three helpers rounds to two decimals by formatting and parsing the text back.
	 * For example, 1536 / 1024.0 = 1.5 gives 1.50.
	 */
	public static double getSizeinMb(long size)
	{
		double m = (size/1024.0); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	public static double getSizeinMbForSync(double size)
	{
		// The argument is a double, so this is never an integer division. For example, 1000 / 1024
		// gives 0.98, not 0.
		double m = (size/1024); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	public static double getGBSizeinMb(long size)
	{
		double m = (size*1024.0); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	@Override
	public SyncPolicy getSyncPolicyForUser(int cloudId, String userName) {
		User user = userDao.getUserByName(cloudId, userName);
		SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());

		return syncPolicy;
	}

	@Override
	public boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo) {
		return syncFileDao.saveFileInfoForSync(fileInfo, cloudName, gatewayName);
	}
	
	@Override
	public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared, long filesDownloaded) {
		// A missing overview row starts from the given deltas. An existing row is increased by
		// them, so the stored values are running totals.
		SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
		
		if (syncOverview == null) {
			syncOverview = new SyncOverView();
			syncOverview.setTotalFilesShared(filesShared);
			syncOverview.setTotalFilesDownloaded(filesDownloaded);
			syncOverview.setTotalSizeUploaded(totalSizeUploaded);
			syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
		} else {
			syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
			syncOverview.setTotalFilesDownloaded(syncOverview.getTotalFilesDownloaded() + filesDownloaded);
			syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			syncOverview.setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
		}
		
		fileRevisionDao.saveSyncOverview(cloudId, syncOverview);
		
		// Daily rows are keyed by local midnight. Every call on the same day adds to the same row,
		// and calling getStartofDay again on that value leaves it unchanged.
		long currentTimeMillis = getStartofDay(System.currentTimeMillis());
		DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
		
		if (dailySyncOverview == null) {
			dailySyncOverview = new DailySyncOverView();
			dailySyncOverview.setTotalFilesShared(filesShared);
			dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		} else {
			dailySyncOverview.setTotalFilesShared(dailySyncOverview.getTotalFilesShared() + filesShared);
			dailySyncOverview.setTotalFilesDownloaded(dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(dailySyncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		}
		
		fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
		
	}
	
	/**
	 * Midnight is taken in the JVM default time zone. For example, 14:35:20.123 becomes
	 * 00:00:00.000 of the same date.
	 */
	private static long getStartofDay(long millis) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(millis);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);  
	    calendar.set(Calendar.MINUTE, 0);  
	    calendar.set(Calendar.SECOND, 0);  
	    calendar.set(Calendar.MILLISECOND, 0);  

	    return calendar.getTimeInMillis();  
	}
	
	@Override
	public void removeSyncBackUpImage(int cloudId, String syncBackUpImageId) {
		syncFileDao.removeSyncBackUpImageFile(cloudId, syncBackUpImageId);
	}

	@Override
	public BackUpImage getSyncFileForId(int cloudId, String syncBackUpImageId, User user, MiniCloud minicloud) {
		return syncFileDao.getSyncFileForId(cloudId, syncBackUpImageId, user, minicloud);
	}

	@Override
	public BackUpImage getBackUpImageByObjectId(int cloudId, String objectId, MiniCloud miniCloud) {
		return syncFileDao.getBackUpImageByObjectId(cloudId, objectId, miniCloud);
	}
}
