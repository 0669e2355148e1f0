package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.dao.UsersSharedFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.rf.service.SearchService;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

	private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

	@Resource
	private ConsolidatedImageDao consolidatedImageDao;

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
	private AuditHistoryDao auditHistoryDao;

	@Resource
	private UsersSharedFileDao usersSharedFileDao;

	@Resource
	private SharedFileImageDao sharedFileImageDao;

	@Resource
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private SearchService searchService;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	@Resource
	private UserSyncOverViewDao userSyncOverViewDao;

	@Resource
	private SearchIndexDao searchIndexDao;

	@Resource
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	CloudConfigRegistry registry;
	
	@Resource
	private SyncFileDao syncFileDao;
	
	private static final String NUMBER_FORMAT_EXCEPTION = "NumberFormatException ";
	
	private static final String RESTORED = "RESTORED";

	private static final String DELETED = "DELETED";
	private static final String SIZE_FROM_DB = "size got after DB fetch: ";


	private static final String NEW_DESTINATION_PATH = "new destination path: ";

	private static final String FILE_TO_COPY = "File to copy: ";
	private static final String EXCEPTION_GETTING_PAGE_WISE_DELETE_IMAGES = "Exception while getting page wise delete file images ";
	private static final String ACTIVE = "ACTIVE";


	@Override
	public List<MiniCloudFileElement> getChildren(int cloudId, String cloudName, String folderPath, int skip,
			List<MiniCloudElement> restrictedMiniCloudElements, List<MiniCloudElement> userMiniCloudElements,
			String userName, ObjectId userId, boolean showDeletedFiles) {
		User user=null;
		MiniCloud miniCloud=null;
		List<MiniCloudFileElement> fileList = new ArrayList<>();
		
		List<MiniCloudElement> userMiniCloudElementsTemp = miniCloudAccessControlService.getAllMiniCloudsForUser(
				cloudId, cloudName, userId).getMiniClouds();// GET ALL MC

		List<BackUpImage> backUpImageList = new ArrayList<>();

		boolean isParentMC = isParentDirMiniCloud(userMiniCloudElementsTemp, folderPath);

		// Inside a mini cloud, the lookup is scoped by the mini cloud with an empty user name and
		// a null user. Otherwise it is scoped by the user, and miniCloud stays null.
		if (isParentMC) {

			String mcName = getMCName(folderPath);  
				
				  miniCloud = miniCloudDao.getMiniCloudByName(cloudId,
				cloudName, mcName); 
			 
			 backUpImageList =
			syncBackUpImageDAO.getLatestChildrenByFolder(cloudId, "", cloudName, folderPath,
			skip,user,miniCloud,showDeletedFiles);

		} else {
  
			  user = userDao.getUserByName(cloudId, userName);
			  
			  backUpImageList =syncBackUpImageDAO.getLatestChildrenByFolder(cloudId,
			  userName, cloudName, folderPath, skip,user,miniCloud,showDeletedFiles);


		}
		
		logger.debug(folderPath + "@@@@@@ getChildren FILE LIST ...for user " + userName +"..... "+ backUpImageList.size());
 
		// At the "ZallaVia" root, the user's mini clouds are listed alongside the user's own
		// entries. The name and destination-collection lists are filled in step for each non-null
		// mini cloud, so they stay the same length.
		if ("ZallaVia".equalsIgnoreCase(folderPath)) {
			List<String> miniCloudNames = new ArrayList<>();
			List<String> destinationCollections = new ArrayList<>();
			for (MiniCloudElement userMiniClouds : userMiniCloudElementsTemp) {
				if(userMiniClouds == null) {
					continue;
				}
				miniCloudNames.add(userMiniClouds.getMiniCloudName());
				destinationCollections.add(userMiniClouds.getSyncDestinationCollection());
			}
			if (!CollectionUtils.isEmpty(miniCloudNames) && !CollectionUtils.isEmpty(destinationCollections)) {
				List<BackUpImage> miniCloudList = syncBackUpImageDAO.getLatestChildrenByFolderForMC(cloudId, cloudName, folderPath,
						miniCloudNames, destinationCollections, skip);

				if (!CollectionUtils.isEmpty(miniCloudList)) {
					backUpImageList.addAll(miniCloudList);
				}
			}
		}
		for (int i = 0; i < backUpImageList.size(); i++) {
			MiniCloudFileElement miniCloudFileElement = new MiniCloudFileElement();
			try {
				BackUpImage backUpImage = backUpImageList.get(i);

				// The probe carries only the file name, so both contains checks below depend on
				// how MiniCloudElement.equals treats that name.
				MiniCloudElement miniCloudElement = new MiniCloudElement();
				miniCloudElement.setMiniCloudName(backUpImage.getFileName());

				// Entries whose name matches a restricted mini cloud are dropped from the result.
				// A null restriction list drops nothing.
				if (restrictedMiniCloudElements != null && restrictedMiniCloudElements.contains(miniCloudElement)) {
					logger.debug("--- Restricted MiniCloud, ignoring ---");
					continue;
				}

				if (userMiniCloudElementsTemp.contains(miniCloudElement)) {
					miniCloudFileElement.setMinicloud(true);
				}

				miniCloudFileElement.setStoragePlace(backUpImage.getStoragePlace());
				miniCloudFileElement.setFileName(backUpImage.getFileName());
				miniCloudFileElement.setFolder(backUpImage.isFolder());
				miniCloudFileElement.setFileCompletePath(backUpImage.getDevicePath());
				miniCloudFileElement.setMd5checksum(backUpImage.getMd5Checksum());
				miniCloudFileElement.setSize(String.valueOf(backUpImage.getSize()));
				miniCloudFileElement.setExists(backUpImage.isPresent());
				miniCloudFileElement.setFileUserOwner(backUpImage.getUserName());
				miniCloudFileElement.setFileRevisionId(backUpImage.getId().toString());
				miniCloudFileElement.setfSPath(backUpImage.getfSPath());
				String extension = FilenameUtils.getExtension(backUpImage.getFileName());

				if (!StringUtils.isEmpty(backUpImage.getGatewayName())) {
					miniCloudFileElement.setGatewayName(backUpImage.getGatewayName());
				}

				// Thumbnail paths are set only for image and video extensions. Other files keep no
				// thumbnail.
				if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
					miniCloudFileElement.setThumbnailPath("/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ backUpImage.getfSPath());
				}

				miniCloudFileElement.setLastModifiedTimestamp(backUpImage.getLastServerModifiedTime());

			} catch (Exception e) {
				logger.trace("--- Exception occurred --- ", e);
				logger.error("--- Exception occurred --- " + e.getMessage());
			}// end catch

			fileList.add(miniCloudFileElement);
		} // end for

		return fileList;
	}

	private boolean isParentDirMiniCloud(List<MiniCloudElement> userMiniCloudElements, String folderPath) {

		boolean isParentMC = false;
		String parentFolder = "";
		// The first path segment after a leading slash is taken as the candidate mini cloud name.
		// "/Team/docs" splits to ["", "Team", "docs"], giving "Team". Without the leading slash,
		// "Team/docs" gives "docs". String.split never returns null, and a null folderPath throws
		// here.
		String[] temp = folderPath.split("/");

		if (temp != null && temp.length > 1) {
			parentFolder = temp[1];
		}
		logger.debug(folderPath + " PATH....... " + parentFolder);

		if (!StringUtils.isEmpty(parentFolder) && !CollectionUtils.isEmpty(userMiniCloudElements)) {
			for (MiniCloudElement userMiniClouds : userMiniCloudElements) {
				if(userMiniClouds == null) {
					continue;
				}
				logger.debug(" !!!MC NAME ......... " + userMiniClouds.getMiniCloudName());
				if (parentFolder.equals(userMiniClouds.getMiniCloudName())) {
					isParentMC = true;
					break;
				}
			}
		}

		logger.debug(" !!!!!!!!!!!!!!!! " + isParentMC);
		return isParentMC;
	}

	/**
	 * Requires a non-null consolidated image on the revision. The device owner is set to the raw
	 * registration ID here; the cloud-aware overload replaces it with the device name, or with
	 * null.
	 */
	private void convertFileRevisionDomainToElement(FileRevision fileRevision,
			FileRevisionElement fileRevisionElement) {
		fileRevisionElement.setFileCompletePath(fileRevision.getConsolidatedImage().getDevicePath());
		fileRevisionElement.setFileName(fileRevision.getConsolidatedImage().getFileName());
		fileRevisionElement.setExists(fileRevision.getConsolidatedImage().isPresent());
		fileRevisionElement.setFolder(fileRevision.getConsolidatedImage().isFolder());
		fileRevisionElement.setfSPath(fileRevision.getfSPath());
		fileRevisionElement.setStatus(fileRevision.getStatus());
		fileRevisionElement.setLastModifiedTimestamp(fileRevision.getLastModifiedTime());
		fileRevisionElement.setMd5checksum(fileRevision.getMd5());
		fileRevisionElement.setMetaData(fileRevision.getMetaData());
		fileRevisionElement.setSize(Double.toString(fileRevision.getSize()));
		fileRevisionElement.setFileUserOwner(fileRevision.getUserName());
		fileRevisionElement.setFileDeviceOwner(fileRevision.getRegID());
		// A null comment becomes "", so callers never see null here. The BackUpImage overload
		// passes the comment through unchanged.
		if (fileRevision.getComment() == null) {
			fileRevisionElement.setComment("");
		} else {
			fileRevisionElement.setComment(fileRevision.getComment());
		}
		fileRevisionElement.setRevisionId(fileRevision.getId());
		String extension = FilenameUtils.getExtension(fileRevision.getConsolidatedImage().getFileName());

		if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
			fileRevisionElement.setThumbnailPath(
					"/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision.getfSPath());
		}
	}

	/**
	 * Sets backupId but not revisionId; each caller sets the revision ID itself after this call.
	 */
	private void convertFileRevisionDomainToElement(BackUpImage imageFile, FileRevisionElement fileRevisionElement) {
		fileRevisionElement.setFileCompletePath(imageFile.getDevicePath());
		fileRevisionElement.setFileName(imageFile.getFileName());
		fileRevisionElement.setExists(imageFile.isPresent());
		fileRevisionElement.setFolder(imageFile.isFolder());
		fileRevisionElement.setfSPath(imageFile.getfSPath());
		fileRevisionElement.setStatus(imageFile.getStatus());
		fileRevisionElement.setLastModifiedTimestamp(imageFile.getLastServerModifiedTime());
		fileRevisionElement.setMd5checksum(imageFile.getMd5Checksum());
		fileRevisionElement.setSize(Double.toString(imageFile.getSize()));
		fileRevisionElement.setFileUserOwner(imageFile.getUserName());

		fileRevisionElement.setBackupId(imageFile.getId().toString());

		fileRevisionElement.setComment(imageFile.getComment());

		String extension = FilenameUtils.getExtension(imageFile.getFileName());

		if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
			fileRevisionElement.setThumbnailPath(
					"/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + imageFile.getfSPath());
		}
	}

	/**
	 * A registration ID with no matching device leaves the device owner null rather than the raw
	 * ID.
	 */
	private void convertFileRevisionDomainToElement(int cloudId, String cloudName, FileRevision fileRevision,
			FileRevisionElement fileRevisionElement) {
		convertFileRevisionDomainToElement(fileRevision, fileRevisionElement);

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, fileRevision.getRegID());

		if (device == null) {
			fileRevisionElement.setFileDeviceOwner(null);
		} else {
			fileRevisionElement.setFileDeviceOwner(device.getDeviceName());
		}
	}

	private void convertBackUpImageRevisionDomainToElement(int cloudId, String cloudName,
			BackUpImage backUpImageRevision, FileRevisionElement fileRevisionElement) {
		convertFileRevisionDomainToElement(backUpImageRevision, fileRevisionElement);

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, backUpImageRevision.getDeviceUUID());

		if (device == null) {
			fileRevisionElement.setFileDeviceOwner(null);
		} else {
			fileRevisionElement.setFileDeviceOwner(device.getDeviceName());
		}
	}

	public void convertBackupImageToFileElement(int cloudId, String cloudName, BackUpImage backUpImage,
			FileElement fileElement) {
		// 1000L makes the product a long. With plain ints, 30 days of milliseconds (2,592,000,000)
		// is above Integer.MAX_VALUE and would wrap to a negative number.
		long lastDelTask = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30); // deleted files since last 30
																						// days

		if (backUpImage != null && backUpImage.getCrawlStartTimestamp() >= lastDelTask && !backUpImage.isPresent()) {
			fileElement.setFileName(backUpImage.getFileName());
			fileElement.setFolder(backUpImage.isFolder());
			fileElement.setFileCompletePath(backUpImage.getDevicePath());
			fileElement.setMd5checksum(backUpImage.getMd5Checksum());
			fileElement.setSize(String.valueOf(backUpImage.getSize()));
			fileElement.setExists(backUpImage.isPresent());
			fileElement.setLastModifiedTimestamp(backUpImage.getCrawlStartTimestamp());
			fileElement.setFileUserOwner(backUpImage.getUserName());

			// A device UUID of "Portal", in any case, has no device record, so the lookup is
			// skipped and the device owner stays unset.
			if (backUpImage.getDeviceUUID() != null && !backUpImage.getDeviceUUID().equalsIgnoreCase("Portal")) {
				Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, backUpImage.getDeviceUUID());

				if (device != null) {
					fileElement.setFileDeviceOwner(device.getDeviceName());
				}
			}

			String extension = FilenameUtils.getExtension(backUpImage.getFileName());

			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				fileElement.setThumbnailPath("/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ backUpImage.getfSPath());
			}
		}
	}

	/**
	 * The file-system path is derived from the image's MD5, so revisions with the same MD5 share
	 * one fSPath. New revisions always start with status ADDED.
	 */
	public void convertConsolidatedImageToFileRevision(ConsolidatedImage imageFile, FileRevision fileRevision) {

		fileRevision.setConsolidatedImage(imageFile);
		fileRevision.setFolder(imageFile.isFolder());
		fileRevision.setLastModifiedTime(imageFile.getCrawlStartTimestamp());
		fileRevision.setfSPath(PathGenerator.getFsPath(imageFile.getMD5()));
		fileRevision.setMd5(imageFile.getMD5());
		fileRevision.setMetaData(imageFile.getMetaData());
		fileRevision.setSize(imageFile.getSize());
		fileRevision.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
		fileRevision.setUserName(imageFile.getUserName());
		fileRevision.setRegID(imageFile.getRegID());

	}

	@Override
	public FileRevisionElement validateResourceFile(int cloudId, String userName, String cloudName, String fileName,
			String destinationPath, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		
		// If the first lookup finds nothing, the mini cloud lookup without regex is tried with the
		// same path and name.
		if(backUpImage == null) {
			backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForMiniCloudWithoutRegex(cloudId, cloudName, 
					destinationPath, fileName, user, miniCloud);
			logger.debug("Inside minicloud check .... "+backUpImage);
		}
		
		// Returns an element only for a record that is currently present. A missing or deleted
		// record gives null.
		if (backUpImage != null && backUpImage.isPresent()) {					
			backUpImage = getLatestImageForDeletedFiles(cloudId,userName,backUpImage,user,miniCloud);
			FileRevisionElement fileRevisionElement = new FileRevisionElement();
			convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
			fileRevisionElement.setRevisionId(backUpImage.getId());
			return fileRevisionElement;
		}

		return null;
	}
	
	@Override
	public FileRevisionElement validateResourceFileForDelete(int cloudId, String userName, String cloudName,
			String fileName, String destinationPath, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		
		if(backUpImage == null) {
			backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForMiniCloudWithoutRegex(cloudId, cloudName, 
					destinationPath, fileName, user, miniCloud);
			logger.debug("Inside minicloud check .... "+backUpImage);
		}
		
		// Unlike validateResourceFile, a record is returned here whether or not it is still
		// present, so deleted entries can be resolved too.
		if (backUpImage == null) {			
			return null;
		}
		
		backUpImage = getLatestImageForDeletedFiles(cloudId,userName,backUpImage,user,miniCloud);
		FileRevisionElement fileRevisionElement = new FileRevisionElement();
		convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
		fileRevisionElement.setRevisionId(backUpImage.getId());
		return fileRevisionElement;		
	}

	/**
	 * The fileRevisionId is passed straight to the DAO as the backup image ID. An unknown ID gives
	 * null.
	 */
	@Override
	public FileRevisionElement validateResourceFileByRevId(int cloudId, String userName, String fileRevisionId, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageById(cloudId, fileRevisionId, user, miniCloud);
		
		if(backUpImage == null) {
			logger.debug(".....backUpImage is null...."+fileRevisionId);
			return null;
		}
		backUpImage = getLatestImageForDeletedFiles(cloudId,userName,backUpImage,user,miniCloud);
		
		FileRevisionElement fileRevisionElement = new FileRevisionElement();
		convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
		fileRevisionElement.setRevisionId(backUpImage.getId());
		return fileRevisionElement;
	}

	/**
	 * Only a RESTORED revision is redirected. It returns the first revision, in the order
	 * getAllRevisions gives, whose status is neither RESTORED nor DELETED. If there is none, or
	 * the status is anything else, the given revision is returned unchanged.
	 */
	private FileRevision getLatestRevisionForDeletedFiles(int cloudId, String cloudName, ObjectId consoId,
			FileRevision fileRevision) {

		if (!StringUtils.isEmpty(fileRevision.getStatus()) && fileRevision.getStatus().equals(RESTORED)) {
			List<FileRevision> revisions = fileRevisionDao.getAllRevisions(cloudId, cloudName, consoId);

			for (FileRevision revision : revisions) {
				if (revision.getStatus().equals(RESTORED) || revision.getStatus().equals(DELETED)) {
					continue;
				} else {
					return revision;
				}
			}
		}

		return fileRevision;
	}

	@Override
	public FileRevisionElement validateResourceFileForRestore(int cloudId, String userName, String cloudName,
			String fileName, String destinationPath, User user, MiniCloud miniCloud) {
		
		logger.debug(userName+ "FileRevisionElement  fileName "+ fileName + " destinationPath "+destinationPath);
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForRestore(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		
		// Restore applies only to a record that exists but is no longer present. A present record,
		// or no record at all, is logged as an error and gives null.
		if (backUpImage != null && !backUpImage.isPresent()) {
		 
			FileRevisionElement fileRevisionElement = new FileRevisionElement();
			convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
			fileRevisionElement.setRevisionId(backUpImage.getId());
			return fileRevisionElement;
		}

		logger.error("File/folder does not exists...." + fileName + " destinationPath "+destinationPath);
		return null;
	}



}
