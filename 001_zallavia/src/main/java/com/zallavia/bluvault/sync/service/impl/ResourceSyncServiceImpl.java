/*
 * Implements the sync resource service. It lists, uploads, renames, moves, copies, deletes and
 * restores sync entries, reads their versions and trash, reports shared files, and keeps storage
 * totals and chunk reference counts in step. Most changes append records rather than editing them:
 * a record is copied with BeanUtils, usually without its id, and saved again with status ADDED,
 * DELETED or RESTORED, a present flag, the device UUID "Portal" and one timestamp per operation.
 * Each sync DAO call is scoped either by a User or by a MiniCloud, and paths inside a mini cloud
 * pass an empty user name and a null user. Folder operations first gather the folder and its
 * subfolders recursively, then process the latest records under each folder, and finish by
 * stamping the ancestor folders through updateModifiedTimeStamp. A second group of methods works
 * the same way on ConsolidatedImage and FileRevision records.
 */
package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.exception.FileOperationException;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.paracloud.util.ThumbnailHelper;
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
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcbd.domain.UsersSharedFile;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.pcsd.domain.SyncPolicy;
import com.zallavia.rf.service.SearchService;

import jakarta.annotation.Resource;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * This class provides the services related to file sync/cut resource
 * <p>
 * Copies backed-up files and folders to a new device path and lists file revisions, for both
 * per-user and mini-cloud storage.
 */
@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

	private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

	/**
	 * Spring-injected data access objects. consolidatedImageDao and fileRevisionDao serve mostly
	 * the consolidated-image methods, and syncBackUpImageDAO serves the BackUpImage methods.
	 */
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

	/**
	 * Holds chunk details and backup file info. Every chunk reference count change in this class
	 * goes through it.
	 */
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

	/**
	 * Per-cloud configuration. registry.get(cloudId) supplies the upload, storage and thumbnail
	 * base paths and the retry limit for chunk updates.
	 */
	@Autowired
	CloudConfigRegistry registry;
	
	/**
	 * Used by the pass-through methods at the end of the class.
	 */
	@Resource
	private SyncFileDao syncFileDao;
	
	private static final String NUMBER_FORMAT_EXCEPTION = "NumberFormatException ";
	
	/**
	 * Status strings compared in getLatestRevisionForDeletedFiles. The other status checks here
	 * use string literals or the REVISION_STATUS enum's toString.
	 */
	private static final String RESTORED = "RESTORED";

	private static final String DELETED = "DELETED";
	private static final String SIZE_FROM_DB = "size got after DB fetch: ";


	private static final String NEW_DESTINATION_PATH = "new destination path: ";

	private static final String FILE_TO_COPY = "File to copy: ";
	private static final String EXCEPTION_GETTING_PAGE_WISE_DELETE_IMAGES = "Exception while getting page wise delete file images ";
	private static final String ACTIVE = "ACTIVE";


	/**
	 * Lists one page of a folder's entries as MiniCloudFileElement objects. The path's second
	 * segment decides the scope. If it names one of the user's mini clouds, records are read for
	 * that mini cloud with an empty user name; otherwise they are read for the user found by
	 * userName. At the root folder the user's mini clouds are read too and appended after the
	 * user's own entries. Each record then becomes an element, and restricted mini clouds are left
	 * out.
	 */
	@Override
	public List<MiniCloudFileElement> getChildren(int cloudId, String cloudName, String folderPath, int skip,
			List<MiniCloudElement> restrictedMiniCloudElements, List<MiniCloudElement> userMiniCloudElements,
			String userName, ObjectId userId, boolean showDeletedFiles) {
		// Exactly one of user and miniCloud is set below and the other stays null. The DAO scopes
		// its query by whichever one is given.
		User user=null;
		MiniCloud miniCloud=null;
		List<MiniCloudFileElement> fileList = new ArrayList<>();
		
		// The mini cloud list is read again here from the access control service by userId. It
		// drives both the scope test below and the minicloud flag set on each element.
		List<MiniCloudElement> userMiniCloudElementsTemp = miniCloudAccessControlService.getAllMiniCloudsForUser(
				cloudId, cloudName, userId).getMiniClouds();// GET ALL MC

		List<BackUpImage> backUpImageList = new ArrayList<>();

		// For example, "root/Team/docs" is a mini cloud path when "Team" is one of the listed mini
		// clouds. A single-segment path never is.
		boolean isParentMC = isParentDirMiniCloud(userMiniCloudElementsTemp, folderPath);

		if (isParentMC) {

			// getMCName returns the second segment, so for "root/Team/docs" this is "Team", the
			// same segment isParentDirMiniCloud matched.
			String mcName = getMCName(folderPath);  
				
				  miniCloud = miniCloudDao.getMiniCloudByName(cloudId,
				cloudName, mcName); 
			 
			 // An empty user name together with a null user makes this a mini cloud read. skip is
			 // passed through for paging.
			 backUpImageList =
			syncBackUpImageDAO.getLatestChildrenByFolder(cloudId, "", cloudName, folderPath,
			skip,user,miniCloud,showDeletedFiles);

		} else {
  
			  // For the user's own space, the owner is looked up by name and the result, null or
			  // not, is passed to the DAO.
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
		// Rows are converted in order. The element is added after the try block, so a row whose
		// conversion throws still yields an element holding whatever fields were set before the
		// exception. Only the restricted-mini-cloud check skips a row.
		for (int i = 0; i < backUpImageList.size(); i++) {
			MiniCloudFileElement miniCloudFileElement = new MiniCloudFileElement();
			try {
				BackUpImage backUpImage = backUpImageList.get(i);

				// A probe element carrying only the entry's file name is tested with contains.
				// Whether an entry counts as restricted or as a mini cloud therefore depends on
				// how MiniCloudElement defines equality.
				MiniCloudElement miniCloudElement = new MiniCloudElement();
				miniCloudElement.setMiniCloudName(backUpImage.getFileName());

				// A null restricted list hides nothing.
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
				// Size is passed as its decimal string; for example, 2048 becomes "2048".
				miniCloudFileElement.setSize(String.valueOf(backUpImage.getSize()));
				miniCloudFileElement.setExists(backUpImage.isPresent());
				miniCloudFileElement.setFileUserOwner(backUpImage.getUserName());
				// The record id is exposed as the revision id. Id-based lookups such as
				// validateResourceFileByRevId take it back later.
				miniCloudFileElement.setFileRevisionId(backUpImage.getId().toString());
				miniCloudFileElement.setfSPath(backUpImage.getfSPath());
				String extension = FilenameUtils.getExtension(backUpImage.getFileName());

				// Gateway name is copied only when non-empty; otherwise the element keeps its
				// default.
				if (!StringUtils.isEmpty(backUpImage.getGatewayName())) {
					miniCloudFileElement.setGatewayName(backUpImage.getGatewayName());
				}

				// Only image and video extensions get a thumbnail path. The path is built from the
				// content path fSPath, not the device path.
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

	/**
	 * Tells whether the second segment of folderPath names one of the given mini clouds. For
	 * "root/Team" the segment is "Team". For a single-segment path the segment is empty and the
	 * answer is false. Null list entries are skipped, and the first exact, case-sensitive name
	 * match ends the search.
	 */
	private boolean isParentDirMiniCloud(List<MiniCloudElement> userMiniCloudElements, String folderPath) {

		boolean isParentMC = false;
		String parentFolder = "";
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
	 * Fills a revision element from a FileRevision and its linked consolidated image. The image is
	 * read without a null check, so every revision passed here must carry one. Size goes through
	 * Double.toString, so 12.0 gives "12.0", and a null comment becomes an empty string. The
	 * device owner is left as the raw registration id; the cloud-aware overload replaces it with a
	 * device name.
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
		if (fileRevision.getComment() == null) {
			fileRevisionElement.setComment("");
		} else {
			fileRevisionElement.setComment(fileRevision.getComment());
		}
		fileRevisionElement.setRevisionId(fileRevision.getId());
		String extension = FilenameUtils.getExtension(fileRevision.getConsolidatedImage().getFileName());

		// The thumbnail path uses the revision's own fSPath, so each revision of an image points
		// at its own thumbnail.
		if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
			fileRevisionElement.setThumbnailPath(
					"/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision.getfSPath());
		}
	}

	/**
	 * Same mapping for a BackUpImage version. Unlike the FileRevision overload, the comment is
	 * copied as is and may stay null, and neither a revision id nor a device owner is set. Callers
	 * set the revision id from the record id afterwards.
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

		// The record id also becomes the backup id. getId is dereferenced, so the record must
		// carry an id.
		fileRevisionElement.setBackupId(imageFile.getId().toString());

		fileRevisionElement.setComment(imageFile.getComment());

		String extension = FilenameUtils.getExtension(imageFile.getFileName());

		if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
			fileRevisionElement.setThumbnailPath(
					"/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + imageFile.getfSPath());
		}
	}

	/**
	 * Maps the revision, then replaces the device owner, which is first set to the registration
	 * id, with the device's name. If no device with that UUID exists in the cloud, the owner
	 * becomes null.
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

	/**
	 * Same as the overload above, but the device is found by the version's deviceUUID. Records
	 * written by this class carry "Portal" as their UUID, so they end with a null owner unless a
	 * device with that UUID exists.
	 */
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

	/**
	 * Fills fileElement only for a record that is absent and whose crawl start falls within the
	 * last 30 days. Otherwise the element is left untouched, and getDeletedResourceFiles drops it
	 * because its file name stays null. The delete paths here stamp the crawl start when they
	 * write the DELETED record, so it serves as the deletion time.
	 */
	public void convertBackupImageToFileElement(int cloudId, String cloudName, BackUpImage backUpImage,
			FileElement fileElement) {
		// The window is 1000*60*60*24*30 = 2,592,000,000 ms. The leading 1000L makes the product a
		// long. In int arithmetic it would exceed the int maximum of 2,147,483,647 and wrap.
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

			// Portal-written records carry the UUID "Portal", so the device lookup is skipped for
			// them and the device owner stays unset.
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
	 * Builds a revision from a consolidated image and links the two. Status defaults to ADDED and
	 * callers overwrite it. fSPath is derived from the MD5 alone, so two files with equal
	 * checksums map to the same content path.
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

	/**
	 * Checks that a named entry exists and is present, and returns it as an element. The
	 * regex-based lookup runs first. If it finds nothing, a mini-cloud-scoped lookup without regex
	 * is tried. A RESTORED record is swapped for the latest content version before mapping.
	 * Returns null when neither lookup finds a present record.
	 */
	@Override
	public FileRevisionElement validateResourceFile(int cloudId, String userName, String cloudName, String fileName,
			String destinationPath, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		
		if(backUpImage == null) {
			backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForMiniCloudWithoutRegex(cloudId, cloudName, 
					destinationPath, fileName, user, miniCloud);
			logger.debug("Inside minicloud check .... "+backUpImage);
		}
		
		if (backUpImage != null && backUpImage.isPresent()) {					
			backUpImage = getLatestImageForDeletedFiles(cloudId,userName,backUpImage,user,miniCloud);
			FileRevisionElement fileRevisionElement = new FileRevisionElement();
			convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
			// The revision id is set here because the BackUpImage mapping sets only the backup id.
			fileRevisionElement.setRevisionId(backUpImage.getId());
			return fileRevisionElement;
		}

		return null;
	}
	
	/**
	 * Same two-step lookup as validateResourceFile, but an absent record is accepted too, so a
	 * delete request can reach an entry whose latest record is already DELETED. Returns null only
	 * when neither lookup finds any record.
	 */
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
	 * Looks a version up by id within the user or mini cloud scope, with no present check. A
	 * RESTORED record is swapped for the latest content version before mapping. Returns null for
	 * an unknown id.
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
	 * For a RESTORED revision, returns the first revision, in the order getAllRevisions lists
	 * them, whose status is neither RESTORED nor DELETED; from [RESTORED, DELETED, ADDED] the
	 * ADDED one is chosen. If no such revision exists, or the status is anything other than
	 * RESTORED, the given revision comes back. Each listed revision's status is read without a
	 * null check.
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

	/**
	 * Accepts only a record that exists and is not present, which is what a restore needs. A
	 * present record yields null and an error log line, just like a missing one.
	 */
	@Override
	public FileRevisionElement validateResourceFileForRestore(int cloudId, String userName, String cloudName,
			String fileName, String destinationPath, User user, MiniCloud miniCloud) {
		
		logger.debug(userName+ "FileRevisionElement  fileName "+ fileName + " destinationPath "+destinationPath);
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForRestore(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		
		if (backUpImage != null && !backUpImage.isPresent()) {
		 
			FileRevisionElement fileRevisionElement = new FileRevisionElement();
			convertFileRevisionDomainToElement(backUpImage, fileRevisionElement);
			fileRevisionElement.setRevisionId(backUpImage.getId());
			return fileRevisionElement;
		}

		logger.error("File/folder does not exists...." + fileName + " destinationPath "+destinationPath);
		return null;
	}

	/**
	 * Soft-deletes a file or folder by appending DELETED records; nothing is removed from the
	 * database or from disk. Returns null when no present record exists. The returned transfer
	 * object carries the names and device paths of every deleted record for unsharing, together
	 * with an empty index list.
	 */
	@Override
	public ShareAndSearchDLTO deleteResourceFile(int cloudId, String cloudName,
			String fileName, String folderPath, String userName,
			boolean isPathInsideMC, boolean isSearchEnabled, User user, MiniCloud miniCloud, boolean isFolder)
			throws Exception {
		// Inside a mini cloud, the record is looked up with an empty user name, and the index
		// entries below use it too. The new records still name the acting user.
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
			return null;
		}

		// The two shared lists are filled in step, so index i of one pairs with index i of the
		// other. unShareFileList relies on that pairing.
		List<String> sharedFileNameList = new ArrayList<String>();
		List<String> sharedDevicePathList = new ArrayList<String>();
		List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();

		// One timestamp is used as crawl start and server modified time for every record written
		// here. It also bounds the child queries in the folder branch.
		long lastModifiedTime = System.currentTimeMillis();

		/** mark as absent */
		if (!isFolder) {
			/** create revision */
			BackUpImage imageNewRevision = new BackUpImage();
			// The DELETED version is a copy without the id, so saving it adds a record and leaves
			// the present one in place as history.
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

			// Only files get a search deletion entry here; folders get theirs in the folder
			// branch.
			if (!existingImage.isFolder() && isSearchEnabled) {
				DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
				deletedSearchIndex.setId(existingImage.getId());
				deletedSearchIndex.setSync(true);
				deletedSearchIndex.setCloudId(cloudId);
				deletedSearchIndex.setCloudName(cloudName);
				deletedSearchIndex.setUserName(userNameVal);
				deletedSearchIndex.setDevicePath(existingImage.getDevicePath());
				searchIndexDao.addDeleteIndex(deletedSearchIndex);
				// The search service entry is keyed by the id of the record that was present, not
				// by the new DELETED record.
				searchService.updateDeleteFileIndex(cloudId, cloudName,
						existingImage.getId().toString(), "DELETED");
			}

			// Ancestor folders are stamped from folderPath upward. Inside a mini cloud the walk is
			// scoped by the mini cloud with no user name.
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
			// The list starts with the deleted folder itself. getChildFoldersForBaseFolder then
			// appends every present subfolder below it, each folder before its own descendants.
			List<BackUpImage> folderList = new ArrayList<BackUpImage>();
			folderList.add(existingImage);
			getChildFoldersForBaseFolder(cloudId, cloudName,userNameVal, newPath, folderList, user, miniCloud, true);

			for (BackUpImage subFolder : folderList) {
				String subFolderPath = subFolder.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR	+ subFolder.getFileName();
				// Children are read per folder, limited to records that existed before the
				// operation's timestamp.
				List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO.getLatestExistingRecordsBeforeCurrentTimeStampForPath(cloudId, userNameVal, cloudName, lastModifiedTime,subFolderPath, user, miniCloud);

				for (BackUpImage backUpImageChild : fileListFromDatabase) {
					logger.debug("Sync BackUpImage Path : "	+ backUpImageChild.getDevicePath() + " FileName : "+ backUpImageChild.getFileName());
					BackUpImage backUpImageChildDeleted = new BackUpImage();
					// Each listed child is re-read as its latest present record, and that record
					// is copied, so the DELETED version continues from the newest content.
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
				// Unlike the file copies, no property is excluded here, so the DELETED folder
				// record carries the folder's own id.
				BeanUtils.copyProperties(subFolder, subFolderDeleted);
				subFolderDeleted.setPresent(false);
				subFolderDeleted.setStatus("DELETED");
				subFolderDeleted.setCrawlStartTimestamp(lastModifiedTime);
				subFolderDeleted.setLastServerModifiedTime(lastModifiedTime);
				subFolderDeleted.setDeviceUUID("Portal");
				syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, subFolderDeleted, user, miniCloud);

				// Search deletion entries are added per folder with the folder-delete flag set.
				// File children get no entry of their own in this branch.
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
		return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,	sharedDevicePathList);
	}
	
	/**
	 * Permanently removes an entry, and for a folder everything below it. Database records are
	 * deleted, chunk reference counts and storage totals are reduced, search entries are dropped,
	 * and content files no longer in use are removed from disk. deleteMiniCloudPermanently calls
	 * this with the root as folderPath and the mini cloud's name as fileName. Returns null when no
	 * present record is found.
	 */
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

		// The base entry's search entry is dropped by file name before any record is deleted.
		SearchIndexHelper.deleteIndexByFileName(cloudId, cloudName, backUpImage);
		
		// This five-argument overload walks consolidated image records. With a mini cloud present,
		// they are stamped without a user name.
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
			// Unlike the soft delete, subfolders are gathered whether present or not, so folders
			// that were already deleted are removed as well.
			getAllChildFoldersForBaseFolder(cloudId, cloudName,userName, newPath, folderList, null, miniCloud);
			
			for(BackUpImage subFolder : folderList) {
				String folderDevicePath = subFolder.getDevicePath()+"/"+subFolder.getFileName();
				// Every record under the folder from before now is read, all versions included, so
				// the whole history is purged.
				List<BackUpImage> backUpImageListFromDB = syncBackUpImageDAO.getAllRecordsBeforeCurrentTimeStamp(cloudId,
						userName, cloudName, lastModifiedTime,folderDevicePath, null, miniCloud);
				logger.debug("subfolder : "+subFolder.getFileName()+ "file list for delete: "+backUpImageListFromDB.size());
				for(BackUpImage  subFolderChild : backUpImageListFromDB) {
					// Chunk references and storage are returned only for content versions, meaning
					// those with a status other than DELETED or RESTORED. Marker records are only
					// deleted.
					if(!subFolderChild.getStatus().equalsIgnoreCase(CPHelperConstant.REVISION_STATUS.DELETED.toString()) &&
							!subFolderChild.getStatus().equalsIgnoreCase(CPHelperConstant.REVISION_STATUS.RESTORED.toString())) {
						// getChunkFiles is read without a null check, so every content version
						// must carry a list, possibly empty.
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
						// Each content version's size is subtracted from the cloud total and from
						// its owner's usage.
						reduceStorageSizeInSyncOverview(cloudId, subFolderChild);
					}
					deleteSyncSharedFiles(sharedFileNameList,sharedDevicePathList, subFolderChild);
					// fSPath is collected for every child. The disk files are removed only after
					// the loop, and only when no remaining record uses the path.
					pathsToDelete .add(subFolderChild.getfSPath());
					searchService.updateDeleteFileIndex(cloudId, cloudName, subFolderChild.getId().toString(), "DELETED");
					syncBackUpImageDAO.deleteBackUpImage(cloudId, subFolderChild, null, miniCloud);
				}
				// Each folder's own record is deleted after its children. The base record is in
				// the list, so it is deleted too.
				syncBackUpImageDAO.deleteBackUpImage(cloudId, subFolder, null, miniCloud);
			}
		}

		// Disk files are removed only after all database records are gone, and only when no other
		// record still holds the same content (equal files share one fSPath). File.delete returns
		// false instead of throwing, so a missing file does not stop the loop. No separator is
		// added between the base path and "ZallaVia", so the configured base paths must end with
		// one.
		for(String path : pathsToDelete) {
			if (syncBackUpImageDAO.isFsPathInUse(cloudId, path)) {
				continue;
			}
			File file = new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+path);
			file.delete();
			file = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName)+"ZallaVia"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+path);
			file.delete();
		}
		return new ShareAndSearchDLTO(searchIndexes, sharedFileNameList,	sharedDevicePathList);
	}
	
	/**
	 * Collects every record the DAO returns for filePath, present or not, and recurses into each
	 * one's device path plus name. Each folder therefore comes before its descendants. For A
	 * holding B and C, with B holding D, the list grows as [A, B, C, D]. Recursion ends where the
	 * DAO returns an empty or null list.
	 */
	private void  getAllChildFoldersForBaseFolder(int cloudId, String cloudName, String userName, String filePath, 
			List<BackUpImage> syncFolderList, User user, MiniCloud miniCloud) {
		List<BackUpImage> backUpImageList = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId,userName, cloudName, filePath,  user, miniCloud, true);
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
	 * Decrements the reference count of each chunk, found by MD5 and the owner's dedup setting. A
	 * count already at zero stays at zero: 1 becomes 0, and 0 stays 0. Unknown chunks are skipped.
	 * An MD5 listed twice is decremented twice.
	 */
	private void reduceRefCountInChunkDetail(int cloudId, List<ChunkFile> chunkFiles, String userName) {
		  // Read once per call and used for every chunk of the record.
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
	
	/**
	 * Adds one reference to each chunk of a record that a newly saved record now shares, as
	 * rename, move and copy do. There is no upper bound, and chunks that are not found are
	 * skipped. removeSyncBackUpImage and reduceRefCountInChunkDetail are the matching decrements.
	 */
	private void increaseRefCountInChunkDetail(int cloudId,
			List<ChunkFile> chunkFiles,String userName) {
		String dedupVal = getDedupValue(userName);
		for (ChunkFile chunkFile : chunkFiles) {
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
	 * Returns null when the user or their policy is not found.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User user = userDao.getUserByName(1, userName);
		if (user != null) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(1,user.getSyncPolicyName());
			if (syncPolicy != null) {
				dedupVal = syncPolicy.getDedup();
			}
		}
		return dedupVal;

	}
	
	/**
	 * Subtracts a record's size from the cloud-wide uploaded total and from the owner's storage
	 * usage. If the cloud overview, the owner or the owner's overview is missing, that part is
	 * skipped.
	 */
	public void reduceStorageSizeInSyncOverview(int cloudId,
			BackUpImage backUpImageRevision) {
		// new Double(...).longValue() truncates toward zero, so a size of 12.7 takes 12 off the
		// cloud total. The owner's double usage further down loses the full 12.7.
		long fileSize = new Double(backUpImageRevision.getSize()).longValue();
		SyncOverView syncOverView = fileRevisionDao.getSyncOverview(cloudId);
		long total = 0;
		long actual = 0;
		if (syncOverView != null) {
			total = syncOverView.getTotalSizeUploaded();
			actual = total - fileSize;
			syncOverView.setTotalSizeUploaded(actual);
			fileRevisionDao.saveSyncOverview(cloudId, syncOverView);
		}

		// The owner is found by the record's user name in the same cloud. If no owner or no owner
		// overview exists, only the cloud total has been changed.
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

	/**
	 * Clears a consolidated image's shared timestamp in memory and records its name and path for
	 * unsharing. The image is not saved here.
	 */
	private void deleteSharedFiles(List<String> sharedFileNameList,List<String> sharedDevicePathList, ConsolidatedImage imageFile) {

		if (imageFile.getSharedTimeStamp() != null) {
			imageFile.setSharedTimeStamp(null);
			sharedFileNameList.add(imageFile.getFileName());
			sharedDevicePathList.add(imageFile.getDevicePath());
		}
	}

	/**
	 * Records a BackUpImage's name and device path for unsharing when both are non-empty; null
	 * images are ignored. Unlike deleteSharedFiles, it does not check a shared timestamp, so every
	 * record passed in is listed.
	 */
	private void deleteSyncSharedFiles(List<String> sharedFileNameList, List<String> sharedDevicePathList, BackUpImage imageFile) {
		if (imageFile != null && StringUtils.isNotEmpty(imageFile.getDevicePath())
				&& StringUtils.isNotEmpty(imageFile.getFileName())) {
			sharedFileNameList.add(imageFile.getFileName());
			sharedDevicePathList.add(imageFile.getDevicePath());
		}
	}

    /**
     * Registers a portal upload in the user or mini cloud space and moves the uploaded temp file
     * into content storage. Returns null for a name with forbidden characters and an empty list
     * otherwise. A present entry with the same checksum is left as is and only the temp file is
     * removed. A present entry is never replaced when either side is a folder. Any other upload
     * writes an ADDED or MODIFIED record and stamps the ancestor folders.
     */
    @Override
    public List<SearchIndex> uploadResourceFile(int cloudId, String cloudName, Cloud cloud,
            FileElement fileElement, String userName,boolean isMiniCloud,User user,MiniCloud miniCloud, boolean isPathInsideMiniCoud) throws Exception {

        long currentTime = System.currentTimeMillis();

        String name = fileElement.getFileName();

        // Reject file names containing special characters
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        // Any of / * " : < > in the name rejects the upload with null, before any lookup or file
        // handling.
        for (char c : cs) {

            Character c1 = c;
            if (name.contains(c1.toString())) {
                return null;
            }
        }

        List<SearchIndex> searchIndexes = new ArrayList<SearchIndex>();
        
        long filesize = 0l;
        // The temp file is expected at the cloud's default upload path joined with the file name.
        String sourceTempPath = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileElement.getFileName();
       
        File file = new File(sourceTempPath);
        
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        // Size is stored in KB, rounded up. 1500 bytes gives ceil(1.46) = 2, and 2048 bytes gives
        // 2. A missing temp file leaves the size at 0.
        double filesizeInKB = 0;
        if (file.exists()) {
            filesize = file.length();
            filesizeInKB = Math.ceil(filesize / 1024.0);
        }
        BackUpImage backUpImage = syncBackUpImageDAO
                .getBackUpImageDBRecordByDevicePathWithoutRegex(cloud.getCloudId(), userName,
                    cloud.getCloudName(), fileElement.getFileCompletePath(), fileElement.getFileName(), user,miniCloud);

        //handle minicloud
        if(isMiniCloud && backUpImage!=null){
            // For a mini cloud upload any existing record is ignored, so a fresh record is always
            // built.
            backUpImage = null;
        }
        if (backUpImage != null) {
            // status stays ADDED when the existing record is absent, so re-uploading a deleted
            // entry counts as an addition.
            if (backUpImage.isPresent()) {
                status = CPHelperConstant.REVISION_STATUS.MODIFIED.toString();
                // Together the three alternatives mean either side is a folder. A folder over a
                // file, a file over a folder, and a folder over a folder all return the empty list
                // without writing anything.
                if (backUpImage.isFolder() && fileElement.isFolder() ||
                        backUpImage.isFolder() && !fileElement.isFolder() ||
                        !backUpImage.isFolder() && fileElement.isFolder()) {

                    return searchIndexes;
                }
                // Verify whether it is the same file
                if (backUpImage.getMd5Checksum().equals(fileElement.getMd5checksum())) {

                    // Same checksum as the present version: the content is already stored, so the
                    // temp file is discarded and nothing is written.
                    if (file.exists()) {
                        file.delete();
                    }
                    return searchIndexes;
                }
            }
            // The existing record object is updated and saved with its own id rather than appended
            // as a new version.
            backUpImage.setPresent(true);
            backUpImage.setSize((long) filesizeInKB);
            backUpImage.setCrawlStartTimestamp(currentTime);
            backUpImage.setLastServerModifiedTime(currentTime);
            // A null checksum is stored as the string "null", and the content path below is
            // derived from it too.
            backUpImage.setMd5Checksum(fileElement.getMd5checksum() == null ? "null"
                    : fileElement.getMd5checksum());
            backUpImage.setFolder(fileElement.isFolder());

            // A reused record gets the registration id "0000000000". A new record gets the UUID
            // "Portal" through convertToSyncBackUpImage.
            backUpImage.setDeviceUUID("0000000000");

        } else  {
            backUpImage = new BackUpImage();
            // convertToSyncBackUpImage also strips one trailing slash from fileElement's path,
            // which changes the caller's element.
            convertToSyncBackUpImage(fileElement, backUpImage, "Portal");
            backUpImage.setPresent(true);
            backUpImage.setSize((long) filesizeInKB);
            
        } 
        backUpImage.setUserName(userName);
        backUpImage.setStatus(status);
        // The content path is derived from the checksum, so identical uploads land on the same
        // storage file.
        backUpImage.setfSPath(PathGenerator.getFsPath(backUpImage.getMd5Checksum()));
        backUpImage.setSync(true);
        backUpImage.setMiniCloud(isMiniCloud);
        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),cloud.getCloudName(), backUpImage, user,miniCloud);
        if(isPathInsideMiniCoud){
            updateModifiedTimeStamp(cloudId, null, cloudName, fileElement.getFileCompletePath(), currentTime,null,miniCloud);
        }else{
            updateModifiedTimeStamp(cloudId, userName, cloudName, fileElement.getFileCompletePath(), currentTime,user,miniCloud);
        }

        // A folder has no content, so it stops after its record and timestamps.
        if (backUpImage.isFolder()) {
            return searchIndexes;
        }

        // The storage file is named by fSPath under the storage base path, not by the device path.
        String destinationPath = registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
        File parent = new File(destinationPath);
        
        // Parent directories of the content path are created when missing, before the move.
        File f = parent.getParentFile();
        // Create folder if already not exists
        if (!f.exists())
            f.mkdirs();

        // If a file already exists at the content path, the same content is already stored, so the
        // temp file is just deleted. Otherwise it is moved there, and FileUtils.moveFile throws if
        // the temp file is missing.
        if (parent.exists()) {
            FileUtils.deleteQuietly(new File(sourceTempPath));
        } else {
            FileUtils.moveFile(new File(sourceTempPath), new File(destinationPath));
        }
        // Thumbnails are built from the stored content file and keyed by the same relative path
        // that thumbnail URLs use.
        ThumbnailHelper.createThumbnails(cloudName, registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                + backUpImage.getfSPath(), "ZallaVia"
                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath(),
                FilenameUtils.getExtension(backUpImage.getFileName()));
        
        return searchIndexes;
    }
    
    /**
     * Creates the record for a new entry directly inside a mini cloud, always as a fresh ADDED
     * record with the minicloud flag set, and returns the search index entries built for it. Name
     * rules and the KB size are the same as in uploadResourceFile. No existing record is consulted
     * and no folder timestamps are changed.
     */
    @Override
    public List<SearchIndex> uploadMCResourceFile(Cloud cloud, String userName,
            FileElement fileElement,MiniCloud miniCloud) throws Exception {

        long currentTime = System.currentTimeMillis();
        String mcName = fileElement.getFileName();
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        for (char c : cs) {

            Character c1 = c;
            if (mcName.contains(c1.toString())) {
                return null;
            }
        }
        long fileSize = 0l;
        String sourceTempPath = registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(cloud.getCloudName())+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileElement.getFileName();
        File file = new File(sourceTempPath);
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        double filesizeInKB = 0;
        if (file.exists()) {
            fileSize = file.length();
            filesizeInKB = Math.ceil(fileSize / 1024.0);
        }
        BackUpImage backUpImage = new BackUpImage();
        convertToSyncBackUpImage(fileElement, backUpImage, "Portal");
        backUpImage.setMiniCloud(true);
        backUpImage.setPresent(true);
        backUpImage.setSize((long) filesizeInKB);
        backUpImage.setUserName(userName);
        backUpImage.setStatus(status);
        backUpImage.setSync(true);
        backUpImage.setfSPath(PathGenerator.getFsPath(backUpImage.getMd5Checksum()));
        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),cloud.getCloudName(), backUpImage,null,miniCloud);
        return new ArrayList<SearchIndex>(
                SearchIndexHelper.addorUpdateIndex(cloud.getCloudId(), cloud.getCloudName(),backUpImage));
    }
    

    /**
     * Records a portal or device upload in the consolidated image and revision tables. Returns
     * "SPECIAL_CHARACTERS" for a forbidden name, otherwise the revision id and image id joined by
     * a hyphen. An existing image is overwritten in place, with status MODIFIED when it was
     * present. Deleted ancestor folders are revived, missing parent folder records are created,
     * and revisions beyond the policy limit are pruned.
     */
    @Override
    public String insertSyncEntryForFileUsingPortal(int cloudId, String cloudName, Cloud cloud, FileElement fileElement,
            String userName, boolean isPathInsideMC, String deviceUUID, boolean isFileInfected) throws Exception {
        long currentTime = System.currentTimeMillis();
        String name = fileElement.getFileName();
        String userNameVal = null;
        String regID = null;
        // The device id "Portal" is stored as registration id "0000000000"; any other device id is
        // stored as given.
        if ("Portal".equals(deviceUUID)) {
        	regID = "0000000000";
        } else {
        	regID = deviceUUID;
        	
        }
         
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        for (char c : cs) {

            Character c1 = c;
            if (name.contains(c1.toString())) {
                return "SPECIAL_CHARACTERS";
            }
        }

        FileRevision fileRevision = new FileRevision();
        long filesize = 0l;
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        // Size comes from the element's string, not from a temp file, in KB rounded up: "2048"
        // gives 2.0 and "2049" gives 3.0. A null or non-numeric size throws here, before anything
        // is written.
        double filesizeInKB = Math.ceil(Double.parseDouble(fileElement.getSize()) / 1024.0);
        userNameVal = userName;
        if (isPathInsideMC) {
            userNameVal = "";
        }
        // One trailing slash is removed, so "a/b/" becomes "a/b". The trimmed path is written back
        // into fileElement and used by every later step.
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = parentFilePathTemp;
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        logger.debug(".....completepath and filename..." + fileElement.getFileCompletePath()
                + "......" + fileElement.getFileName());
        ConsolidatedImage imageFile = consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(
                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                fileElement.getFileCompletePath(), fileElement.getFileName());
         
      
        double storageUtilized = 0.0;
        if (imageFile != null) {
            logger.debug(".....already db entry is there check md5....");
            if (imageFile.isPresent()) {
                // An absent existing image keeps status ADDED.
                status = CPHelperConstant.REVISION_STATUS.MODIFIED.toString();
                logger.debug(".....already db entry is there check md51...." + imageFile.getMD5()
                        + "...chec.." + fileElement.getMd5checksum());
            }
            // Walks the path's segments and revives each ancestor folder record that exists but is
            // absent. For "root/a/b", "a" is checked in "root", then "b" in "root/a"; the first
            // segment itself is never checked. Exceptions are logged and do not stop the upload.
            try {
                
                File fileObj = new File(fileElement.getFileCompletePath());
                logger.debug(".....check if folder exists...."+fileObj.getParent() +".....path.,,"+fileObj.getName());
                ConsolidatedImage  folderPathExists = null;
                //check for folders
                String[] paths = fileElement.getFileCompletePath().split((File.separator.equals("\\"))? "\\\\" : "/");
                // The split pattern follows the platform separator (a backslash pattern on
                // Windows, "/" elsewhere), while the joins below always use "/".
                String currentPath = "";
                for (String path : paths) {
                    if(StringUtils.isEmpty(currentPath)) {
                        currentPath = path;
                    }else {
                        
                        folderPathExists =
                                consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolderLatest(cloudId, userNameVal, cloudName,
                            currentPath, path);
                        if (folderPathExists != null) {
                            if(folderPathExists.isPresent()==false ) {
                                logger.debug(".....folder does  exists but it is deleted...."+folderPathExists.isPresent());
                                consolidatedImageDao.updateDeletedFolder(cloudId, folderPathExists.getId());
                            }
                        }
                        currentPath = currentPath +"/"+path;
                        
                    }
                    logger.debug(".....pathhss are ...."+currentPath);
                }
               
                
            } catch (Exception e) {
                logger.error("...error trying to restore deleted folders....");
                
            }
            // The existing image keeps its id and is overwritten; its earlier state survives only
            // in its revisions.
            imageFile.setPresent(true);
            imageFile.setSize(filesizeInKB);
            imageFile.setCrawlStartTimestamp(currentTime);
            imageFile.setModifiedTime(String.valueOf(currentTime));
            imageFile.setMD5(fileElement.getMd5checksum() == null ? "null" : fileElement
                    .getMd5checksum());
            imageFile.setFolder(fileElement.isFolder());
            imageFile.setRegID(regID);
            imageFile.setMetaData(fileElement.getMetaData() == null ? "null" : fileElement.getMetaData());
            imageFile.setFileInfected(isFileInfected);

            // Pruning runs only for existing images, after the new fields are set and before the
            // save below.
            handleVersioning(cloud, cloudName, imageFile,userNameVal);

        } else {
            imageFile = new ConsolidatedImage();
            imageFile.setFileInfected(isFileInfected);
            convertToConsolidatedImage(fileElement, regID, imageFile);
            imageFile.setPresent(true);
            imageFile.setSize(filesizeInKB);
        }
        // Usage is charged to the acting user, found by the real user name even for mini cloud
        // paths. When that user has an overview, the size in KB is added to storageUtilized.
        User user = userDao.getUserByName(cloudId,userName);
        logger.debug("$$$$$$$$ updating storage for sync user$$$$$$"+user);
        if(user!=null){
            UserSyncOverView userSyncOverView = user.getUserSyncOverView();
            logger.debug("$$$$$$$$ updating storage for sync user$$$$$$"+userSyncOverView);
            if(userSyncOverView!=null){
                 storageUtilized = userSyncOverView.getStorageUtilized();
                 storageUtilized= storageUtilized + filesizeInKB;
            }else{
                userSyncOverView = new UserSyncOverView();
            }
            userSyncOverView.setStorageUtilized(storageUtilized);
            userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
        }

        // The owner is the acting user, even where the path lookups above used an empty name.
        imageFile.setUserName(userName);
        //check if folder exists if it doesn't exists create new folders
        
        File fileObj = new File(fileElement.getFileCompletePath());
        
        // Checks the folder that holds the file. fileObj's parent and name split the trimmed
        // device path into its parent path and last segment.
        ConsolidatedImage  folderPathExists = 
          consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userNameVal, cloudName, fileObj.getParent(), fileObj.getName());
        logger.debug("..parent and name.."+fileObj.getParent() +"...."+fileObj.getName());
        // Only when that folder is missing are all segments walked, creating a folder record and
        // an ADDED revision for each missing one. For "root/a/b", records for "a" in "root" and
        // for "b" in "root/a" are created when absent.
        if (folderPathExists == null) {
            String[] paths = fileElement.getFileCompletePath().split((File.separator.equals("\\"))? "\\\\" : "/");
            String currentPath = "";
            for (String path : paths) {
                if(StringUtils.isEmpty(currentPath)) {
                    currentPath = path;
                }else {
                    
                    folderPathExists =
                            consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userNameVal, cloudName,
                        currentPath, path);
                    if (folderPathExists == null) {
                        ConsolidatedImage  consolidatedImage = new ConsolidatedImage();
                        // The folder record starts as a copy of the file's image with no property
                        // excluded, then gets its folder flag, path and name.
                        BeanUtils.copyProperties(imageFile, consolidatedImage);
                        consolidatedImage.setFolder(true);
                        consolidatedImage.setDevicePath(currentPath);
                        consolidatedImage.setFileName(path);
                        consolidatedImageDao.saveToConsolidatedImageDB(cloud.getCloudId(), cloud.getCloudName(), consolidatedImage);
                        FileRevision fileRevisionval = new FileRevision();
                        convertConsolidatedImageToFileRevision(consolidatedImage, fileRevisionval);
                        fileRevisionval.setStatus(status);
                        fileRevisionval.setUserName(userName);
                        fileRevisionval.setGatewayName(fileElement.getGatewayName());
                        fileRevisionDao.saveRevision(cloud.getCloudId(), cloud.getCloudName(), fileRevisionval);

                    }
                    currentPath = currentPath +"/"+path;
                }
                logger.debug(".....pathhss are ...."+currentPath);
            }//end of for loop
        }//end of null checking for folder.
        
        
        // The image is saved before its revision, and the returned string reads the image id from
        // the revision's linked image after this save.
        consolidatedImageDao.saveToConsolidatedImageDB(cloud.getCloudId(), cloud.getCloudName(),
                imageFile);
        logger.debug(".......fileName......."+imageFile.getFileName());
        convertConsolidatedImageToFileRevision(imageFile, fileRevision);
        fileRevision.setStatus(status);
        fileRevision.setUserName(userName);
        fileRevision.setGatewayName(fileElement.getGatewayName());
        fileRevisionDao.saveRevision(cloud.getCloudId(), cloud.getCloudName(), fileRevision);
         
        // Stamps consolidated image ancestors, walking from the device path upward.
        if (isPathInsideMC) {
            updateModifiedTimeStamp(cloudId, null, cloudName, fileElement.getFileCompletePath(),
                    currentTime);

        } else {
            updateModifiedTimeStamp(cloudId, userName, cloudName, fileElement.getFileCompletePath(),
                    currentTime);
        }
        return fileRevision.getId().toString() + "-"
                + fileRevision.getConsolidatedImage().getId().toString();
    }

    
    /**
     * Prunes the oldest revision of a consolidated image once its revision count exceeds the
     * user's policy limit. Nothing happens when versioning is off, the user or policy is missing,
     * or the limit is 0 or -1. With a limit of 5, five revisions are kept, and a sixth triggers
     * removal of the one getFirstOldRevisionByRevisionNumber returns. Each chunk of the removed
     * revision's backup file then loses one reference.
     */
    private void handleVersioning(Cloud cloud,String cloudName,ConsolidatedImage consolidatedImage,String userNameVal) {
        logger.debug(" inside delete revisions........");
        if(cloud.getVersioningEnabled()==0) {
            return ;
        }
        int maxVersionsAllowed=0;
        int cloudId = cloud.getCloudId();
        // The user is looked up by userNameVal, which is empty for mini cloud paths, and the
        // policy comes from that user.
        User user = userDao.getUserByName(cloudId, userNameVal);
        
        if(user!=null && !StringUtils.isEmpty(user.getSyncPolicyName())) {
            SyncPolicy syncPolicy =userDao.getSyncPolicyByPolicyName(cloudId,user.getSyncPolicyName());
            if(syncPolicy!=null){
                maxVersionsAllowed = syncPolicy.getMaxVersions();
            }
        }
        
        if(maxVersionsAllowed==0  ||  maxVersionsAllowed==-1) {
            //unlimited versions allowed
            return;
        }
        
        long versionCount = fileRevisionDao.getCountOfVersionsForFile(cloudId, consolidatedImage.getId());
        
        // At or under the limit nothing is removed. Only one revision is removed per call, however
        // far the count is over the limit.
        if(versionCount<=maxVersionsAllowed) {
            return;
        }

        FileRevision fileRevision2 = fileRevisionDao.getFirstOldRevisionByRevisionNumber(cloudId,
                consolidatedImage.getId(),cloud.getVersioningEnabled());
        if (fileRevision2 != null) {
            logger.debug(" deleted revisions............");

            // The revision record is deleted before its backup file info is read, and that info is
            // looked up by the revision id string.
            externalStorageBackupFileDao.deleteRevision(cloudId, cloudName, fileRevision2);

            BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId,cloudName,userNameVal,fileRevision2.getId().toString());

            // Decrement the reference count of every chunk of the removed revision
            List<ChunkFile> chunkFiles = backupFile.getChunkFiles();
            // Each chunk is decremented once. chunkFiles is read without a null check.
            for (ChunkFile chunkFile : chunkFiles) {
                ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(cloudId,chunkFile.getMd5());

                if (chunkDetail != null) {
                    try
                    {
                        // A concurrent update of the same chunk makes this save fail with
                        // OptimisticLockingFailureException. The retry path re-reads the chunk, so
                        // the decrement applies to the current count.
                        chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
                        externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
                        logger.debug(" Chunk updated succcessfully ..........");
                    }
                    catch (OptimisticLockingFailureException e) 
                    {
                        // Retries stop at the first successful save or when the number of failures
                        // reaches maxTries from the cloud configuration. The original failure is
                        // logged either way.
                        int count =0;
                        int maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
                        while(true)
                        {
                            try
                            {
                                logger.debug( " retry chunk update ..............."
                                        + chunkFile.getMd5() );
                                ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(cloudId,chunkFile.getMd5());
                                chunkDetailObj.setRefCount(chunkDetailObj.getRefCount()-1);
                                logger.debug( chunkFile.getMd5() + " @@@@@@ ................ retry count "+ count);
                                externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailObj);
                                break;
                            }catch (Exception ex){
                                logger.trace("" + ex);
                                logger.error(" ex ..." + ex.getMessage());
                                if(++count == maxTries) break;
                            }
                        }
                        logger.trace("" + e);
                        logger.error("Exception while handeling version " + e.getMessage());
                    }
                    
                }
            }
            
        }
    }
    
    private void handleVersioning(Cloud cloud, String cloudName,
            ConsolidatedImage imageFile) {
        
        
    }
    
    //old code
    public void handleVersioningOld(Cloud cloud, String cloudName,
            ConsolidatedImage imageFile) {

        // When versioning is on, removes the revision that getPresentRevisionByRevisionNumber
        // finds for the image, both its record and its content file under the storage base path.
        // deleteFileRevisionPermanently throws FileOperationException when the file cannot be
        // deleted.
        if (cloud.getVersioningEnabled() == 0) {
            return;
        }
        FileRevision fileRevision2 = fileRevisionDao.getPresentRevisionByRevisionNumber(
                cloud.getCloudId(), cloud.getCloudName(), imageFile.getId(),cloud.getVersioningEnabled());
        if (fileRevision2 != null) {
            logger.debug(" deleted revisions............");

            deleteFileRevisionPermanently(cloud.getCloudId(),cloud.getCloudName(), new File(registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                    + "ZallaVia"
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision2.getfSPath()),
             fileRevision2);
        }

    }

    /**
     * To Get ConsolidatedImageList present in Specified Path to Cut
     * 
     * @param cloudId
     * @param userName
     * @param cloudName
     * @param file : Resource of the Base Folder or file to be Cut
     */
    @Override
    public List<ConsolidatedImage> getConsolidatedImageListToCut(int cloudId,
            String userName, String cloudName, FileElement file) {

        // Gathers the records a cut would move: the base record when present, and for a folder
        // every record existing under its full path before now. A missing or absent base is only
        // logged, and an empty result is returned as null rather than an empty list.
        Date date = new Date();
        long currentTimeStamp = date.getTime();
        List<ConsolidatedImage> fileListFromDatabase = new ArrayList<ConsolidatedImage>();
        ConsolidatedImage ci = consolidatedImageDao
                .getConsolidatedImageDBRecordByDevicePath(cloudId, userName,
                        cloudName, file.getFileCompletePath(), file.getFileName());
        if (ci!=null&&ci.isPresent()) {
            logger.debug("adding base consoimage to cut."+ file.getFileCompletePath() + "/" + file.getFileName());
            fileListFromDatabase.add(ci);
        }else{
            logger.debug("ERROR: base image shud be present and shud not be null");
        }
       
        if (file.isFolder()) {
            fileListFromDatabase.addAll(consolidatedImageDao.getAllExistingRecordsBeforeCurrentTimeStamp(
                    cloudId, userName, cloudName, currentTimeStamp,
                    file.getFileCompletePath() + "/" + file.getFileName()));
        }
        logger.debug("size returned from getConsolidatedImageListToCut : " + fileListFromDatabase.size());
        if (fileListFromDatabase.isEmpty()) {
            return null;
        }
        return fileListFromDatabase;
    }

    /**
     * Upserts each given image by device path and name and sets its present flag. An existing
     * record takes the given image's fields through copyConsolidatedImage, with registration id
     * "0000000000" and the current time, and keeps its own id. Otherwise the given image is saved
     * as is. Saved objects are returned in input order.
     */
    @Override
    public List<ConsolidatedImage> saveFinalConsolidatedFileList(int cloudId,
            String userName, String cloudName,
            List<ConsolidatedImage> imageList, boolean isPresent) {

        List<ConsolidatedImage> images = new ArrayList<ConsolidatedImage>();

        for (ConsolidatedImage fileImage : imageList) {

            ConsolidatedImage image = consolidatedImageDao
                    .getConsolidatedImageDBRecordByDevicePath(cloudId,
                            userName, cloudName, fileImage.getDevicePath(),
                            fileImage.getFileName());
            if (image != null) {
                logger.debug("record found: " + image.getDevicePath() + "/" +
                        image.getFileName()+"ispresent:"+isPresent);
                copyConsolidatedImage(fileImage, "0000000000", image,System.currentTimeMillis());
                image.setPresent(isPresent);
                consolidatedImageDao.saveToConsolidatedImageDB(cloudId,
                        cloudName, image);
                images.add(image);

            } else {
                logger.debug("Inserting new record: " + fileImage.getDevicePath() + "/" +
                        fileImage.getFileName()+"ispresent:"+isPresent);
                fileImage.setPresent(isPresent);
                consolidatedImageDao.saveToConsolidatedImageDB(cloudId,
                        cloudName, fileImage);
                images.add(fileImage);
            }

        }

        return images;

    }

    /**
     * To build the Destination Path for the resources in BackUPImageList
     * 
     * @param originalSourcePath : Original Source resource Path for base folder
     * @param newSourcePath : Source resource Path of base Folder or Subfolder
     *            inside base folder.
     * @param destinationPath : new Path Specified for resouce cut
     * @return String
     */

    private String buildDestinationDevicePath(String originalSourcePath,
            String newSourcePath, String destinationPath) {
        // Swaps the originalSourcePath prefix of newSourcePath for destinationPath. When folder
        // "root/a/f" moves into "root/x" with original "root/a", device path "root/a/f/g" becomes
        // "root/x/f/g". A path without the prefix gives "", which callers treat as a skip. The
        // test is a plain string prefix, not a match on whole segments.
        String path = "";
        if (newSourcePath.startsWith(originalSourcePath)) {
            String temp = newSourcePath.substring(originalSourcePath.length());
            path = destinationPath + temp;
        }
        return path;
    }


    /**
     * Fills a consolidated image from an upload element and, as a side effect, removes one
     * trailing slash from the element's path. Crawl start is always now. Modified time is the
     * element's own timestamp when positive, otherwise now. A null or empty checksum becomes the
     * string "null", and a size that cannot be parsed is logged and left unset.
     */
    private void convertToConsolidatedImage(FileElement fileElement,
            String regID, ConsolidatedImage conso) {
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = fileElement.getFileCompletePath();
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        conso.setDevicePath(fileElement.getFileCompletePath());
        conso.setFileName(fileElement.getFileName());
        logger.debug(fileElement.getFileCompletePath()
                + "....convertToConsolidatedImage...."
                + fileElement.getFileName());

        // Use the file's real modified timestamp, falling back to the
        // current system timestamp when it is not set.
        long modifiedTimeStampDate = fileElement.getLastModifiedTimestamp();
        long timeMilliSec = System.currentTimeMillis();
        conso.setCrawlStartTimestamp(timeMilliSec);
        conso.setFolder(fileElement.isFolder());
        conso.setPresent(fileElement.isExists());
        if (fileElement.getMd5checksum() != null
                && !"".equals(fileElement.getMd5checksum())) {
            conso.setMD5(fileElement.getMd5checksum());
        } else {
            conso.setMD5("null");
        }
        conso.setMetaData(fileElement.getMetaData());
        conso.setRegID(regID);

        // set modified time
        if (modifiedTimeStampDate <= 0) {
            conso.setModifiedTime(String.valueOf(timeMilliSec));
        } else {
            conso.setModifiedTime(String.valueOf(modifiedTimeStampDate));
        }

        try {
            // The size is stored in whatever unit the element carries.
            // insertSyncEntryForFileUsingPortal overwrites it with a KB value right afterwards for
            // new images.
            if (fileElement.getSize() != null && !"".equals(fileElement.getSize())) {
                conso.setSize(Double.parseDouble(fileElement.getSize()));
            }
        } catch (NumberFormatException e) {
            logger.trace("NumberFormatException " + e);
            logger.error("NumberFormatException " + e.getMessage());
        } catch (Exception e) {
            logger.trace("Exception" + e);
            logger.error("Exception`" + e.getMessage());
        }

    }

    /**
     * @param fileElement
     * @param backUpImage
     * @param deviceUUID
     */
    private void convertToSyncBackUpImage(FileElement fileElement,
            BackUpImage backUpImage, String deviceUUID) {
        // BackUpImage counterpart of convertToConsolidatedImage, with the same trailing-slash side
        // effect on the element and the same "null" checksum fallback. The given deviceUUID is
        // stored as is. Server modified time is the element's timestamp when positive, otherwise
        // now.
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = fileElement.getFileCompletePath();
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        backUpImage.setDevicePath(fileElement.getFileCompletePath());
        backUpImage.setFileName(fileElement.getFileName());
        logger.debug(fileElement.getFileCompletePath()
                + "....convertToBackUpImage...." + fileElement.getFileName());

        // Use the file's real modified timestamp, falling back to the
        // current system timestamp when it is not set.
        long modifiedTimeStampDate = fileElement.getLastModifiedTimestamp();
        long timeMilliSec = System.currentTimeMillis();
        backUpImage.setCrawlStartTimestamp(timeMilliSec);
        backUpImage.setFolder(fileElement.isFolder());
        backUpImage.setPresent(fileElement.isExists());
        if (fileElement.getMd5checksum() != null
                && !"".equals(fileElement.getMd5checksum())) {
            backUpImage.setMd5Checksum(fileElement.getMd5checksum());
        } else {
            backUpImage.setMd5Checksum("null");
        }

        backUpImage.setDeviceUUID(deviceUUID);
        // set modified time
        if (modifiedTimeStampDate <= 0) {
            backUpImage.setLastServerModifiedTime(timeMilliSec);
        } else {
            backUpImage.setLastServerModifiedTime(modifiedTimeStampDate);
        }

        try {
            // The parsed size is truncated to a long, so "1536.9" gives 1536. The upload methods
            // overwrite it with their own KB size afterwards.
            if (fileElement.getSize() != null && !"".equals(fileElement.getSize())) {
                backUpImage.setSize((long) Double.parseDouble(fileElement
                        .getSize()));
            }
        } catch (NumberFormatException e) {
            logger.trace("NumberFormatException " + e);
            logger.error("NumberFormatException " + e.getMessage());
        } catch (Exception e) {
            logger.trace("Exception" + e);
            logger.error("Exception`" + e.getMessage());
        }
    }

    /**
     * To Rename one File in Sync
     * 
     */
    @Override
    public ShareAndSearchDLTO renameResourceFile(int cloudId, String cloudName,
            Cloud cloud, String dPath, String oldFileName, String newFileName,
            String userName, String deviceName, boolean isPathInsideMC, boolean isFolder) {
       
        // Renames a file or folder inside dPath by appending records: an ADDED version under the
        // new name or path, then a DELETED version of the old one. Returns null when the new name
        // already exists or the old entry is missing. A mini cloud path is scoped by the mini
        // cloud named in its second segment; any other path by the user. Ancestors are stamped and
        // an audit entry "renamed" is saved.
        double sizeIncremental = 0;
        List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();
        String userNameVal = userName;
        User user = null;
        MiniCloud miniCloud = null;
        
        if(isPathInsideMC) {
        userNameVal="";
        String mcName=getMCName(dPath);
        miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
                mcName);
        }else {
            user = userDao.getUserByName(cloud.getCloudId(),
                    userName);
        }
        
        
        
        // Clash check: an existing record under the new name stops the rename with null before
        // anything is written.
        BackUpImage backUpImageNew = syncBackUpImageDAO
                .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(), 
                        userNameVal, cloud.getCloudName(),
                        dPath, newFileName, user, miniCloud);
        if (backUpImageNew != null) {
            return null;
        }
        
        BackUpImage backUpImageOld = null;
        // A folder is taken as its existing record and a file as its latest present version, so
        // the copy starts from the newest content.
        if (isFolder) {
            backUpImageOld = syncBackUpImageDAO
                    .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(), 
                            userNameVal, cloud.getCloudName(), dPath, oldFileName, user, miniCloud);
        
            
        } else {
           backUpImageOld = syncBackUpImageDAO
                 .getLatestPresentRecordForFileNameAndDevicePath(cloud.getCloudId(),
                         userNameVal, dPath, oldFileName, user, miniCloud);
           
        }
        if (backUpImageOld == null) {
            return null;
        }
        
        List<String> sharedFileNameList = new ArrayList<String>();
        List<String> sharedDevicePathList = new ArrayList<String>();


        // check if the file is present in database
        // if the file is present
        // Create Duplicate Object of that file
        // Change the Properties of that Object
        // Make the flag of old Object to false
        // Insert the new Object in database
        // Run ref_count in chunk detail
        
        BackUpImage backUpImageRecord = syncBackUpImageDAO
                .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal,
                        cloud.getCloudName(), dPath, newFileName, user, miniCloud);

        // Time used for the new records. The folder branch takes a second timestamp below for its
        // DELETED copies.
        long timeMilliSec = System.currentTimeMillis();
        if (!backUpImageOld.isFolder()) {
            BackUpImage backUpImage = new BackUpImage();
            // Copying properties
            BeanUtils.copyProperties(backUpImageOld, backUpImage, new String[] {
                    "id" });
            backUpImage.setLastServerModifiedTime(timeMilliSec);
            backUpImage.setCrawlStartTimestamp(timeMilliSec);
            backUpImage.setFileName(newFileName);
            backUpImage.setUserName(userName);
            backUpImage.setDeviceUUID("Portal");
            backUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED
                    .toString());
            // backUpImageRecord comes from the plain lookup under the new name. Versioning is
            // pruned only when such a record exists.
            if (backUpImageRecord != null) {
                handleVersioning(cloud, backUpImage, userName, userNameVal, user, miniCloud);
            }
            logger.debug( userName + "saving: " +
                    backUpImageOld.getDevicePath() + "/" + newFileName);
            syncBackUpImageDAO
                    .saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), backUpImage, user, miniCloud);
            // The new version shares the old version's chunks, so each chunk gains a reference.
            // The DELETED copy below does not give any back.
            increaseRefCountInChunkDetail(cloudId, backUpImageOld.getChunkFiles(),
                    backUpImageOld.getUserName());
            
            // The DELETED version is copied from a fresh read of the old name's existing record,
            // not from backUpImageOld.
            BackUpImage sourceBackUpImageLatestVersion = syncBackUpImageDAO
                .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                        userNameVal, cloud.getCloudName(),
                        dPath, oldFileName, user, miniCloud);
            
            BackUpImage  sourceImageDelete =  new BackUpImage();
            BeanUtils.copyProperties(sourceBackUpImageLatestVersion, sourceImageDelete, new String[] {
                "id" });
            sourceImageDelete.setLastServerModifiedTime(timeMilliSec);
            sourceImageDelete.setCrawlStartTimestamp(timeMilliSec);
            sourceImageDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED
                .toString());
            sourceImageDelete.setDeviceUUID("Portal");
            sourceImageDelete.setPresent(false);
            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), sourceImageDelete, user, miniCloud);
            
            deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,sourceBackUpImageLatestVersion);
            
            sizeIncremental += backUpImage.getSize();

        } else {
            logger.debug("will rename children now....copying renaming relative paths in children");

            // For dPath "root/docs", old "a" and new "b", a child under "root/docs/a/x" gets
            // device path "root/docs/b/x" through buildDestinationDevicePath.
            String originalSourcePath = dPath
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                    + oldFileName;
            String newDestinationPath = dPath + "/" + newFileName;

            // get current date timestamp for rename operation
            Date date = new Date();
            // This second timestamp stamps the DELETED copies and bounds the child queries. The
            // ADDED copies use timeMilliSec from above.
            long currentTimeStamp = date.getTime();

            List<BackUpImage> folderList = new ArrayList<BackUpImage>();
            folderList.add(backUpImageOld);
            // Only present subfolders are collected, each one before its descendants.
            getChildFoldersForBaseFolder(cloud.getCloudId(), cloud.getCloudName(),
                    userNameVal, originalSourcePath, folderList, user, miniCloud, true);
            logger.debug("Number of subfolders inside the base folder : " + folderList.size());
            
            // Loop through each sub-folder to check its children files and
            // rename them
            for (BackUpImage subFolder : folderList) {
                String folderDevicePath = subFolder.getDevicePath() + "/"
                        + subFolder.getFileName();
                List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO
                        .getLatestExistingRecordsBeforeCurrentTimeStampForPath(
                                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                                currentTimeStamp, folderDevicePath, user, miniCloud);
                
                logger.debug("Subfolder :  " + subFolder.getDevicePath() + "/" + subFolder.getFileName()
                + " Number of files : "+ fileListFromDatabase.size());
                for (BackUpImage sourceSubFolderFile : fileListFromDatabase) {
                    
                    // Each child is replaced by its latest present record before copying. The
                    // isPresent check below decides whether it is renamed.
                    sourceSubFolderFile = syncBackUpImageDAO
                            .getLatestPresentRecordForFileNameAndDevicePath(
                                    cloudId, userNameVal, sourceSubFolderFile.getDevicePath(), 
                                    sourceSubFolderFile.getFileName(),user, miniCloud);

                    String newPath = buildDestinationDevicePath(
                            originalSourcePath, sourceSubFolderFile.getDevicePath(),
                            newDestinationPath);
                   logger.debug("new destination path: " + newPath);

                    if (!newPath.isEmpty() && !"".equals(newPath)) {
                        BackUpImage backUpImageChildRecord = syncBackUpImageDAO
                                .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                                        userName, cloud.getCloudName(), newPath,
                                        sourceSubFolderFile.getFileName(),user, miniCloud);

                        BackUpImage backUpImageNewPath = new BackUpImage();
                        if (sourceSubFolderFile.isPresent()) {

                            // Copying properties
                            BeanUtils.copyProperties(sourceSubFolderFile,
                                    backUpImageNewPath, new String[] { "id" });
                            backUpImageNewPath.setDevicePath(newPath);
                            backUpImageNewPath
                                    .setLastServerModifiedTime(timeMilliSec);
                            backUpImageNewPath
                                    .setCrawlStartTimestamp(timeMilliSec);
                            backUpImageNewPath.setUserName(userName);
                            backUpImageNewPath.setPresent(true);
                            backUpImageNewPath.setDeviceUUID("Portal");
                            backUpImageNewPath.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
                            // Versioning is pruned only when a record already exists at the
                            // child's new location.
                            if (backUpImageChildRecord != null) {
                                handleVersioning(cloud, backUpImageNewPath, userName, userNameVal, user, miniCloud);
                            }
                            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                                    cloud.getCloudName(), backUpImageNewPath, user, miniCloud);
                            increaseRefCountInChunkDetail(cloudId,
                                    sourceSubFolderFile.getChunkFiles(), sourceSubFolderFile.getUserName());
                            
                            // delete old file entry from db
                            BackUpImage  sourceChildImageDelete =   new BackUpImage();
                            BeanUtils.copyProperties(sourceSubFolderFile, sourceChildImageDelete, new String[] {
                                "id" });
                            sourceChildImageDelete.setLastServerModifiedTime(currentTimeStamp);
                            sourceChildImageDelete.setCrawlStartTimestamp(currentTimeStamp);
                            sourceChildImageDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED
                                .toString());
                            sourceChildImageDelete.setDeviceUUID("Portal");
                            sourceChildImageDelete.setPresent(false);
                            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                                cloud.getCloudName(), sourceChildImageDelete, user, miniCloud);
                            deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,sourceSubFolderFile);
                            
                            logger.debug(userName + "File to copy: " + newPath + "/"
                                    + sourceSubFolderFile.getFileName());
                            sizeIncremental += backUpImageNewPath.getSize();
                        }

                    }
                }
                 // After its files, every collected folder gets an ADDED copy at its new location,
                 // followed by a DELETED copy at the old one.
                 BackUpImage folderBackUpImageNewPath=new BackUpImage();
                 BeanUtils.copyProperties(subFolder, folderBackUpImageNewPath, new String[]{"id"});
                 
                 folderBackUpImageNewPath.setLastServerModifiedTime(timeMilliSec);
                 folderBackUpImageNewPath.setCrawlStartTimestamp(timeMilliSec);
                 folderBackUpImageNewPath.setUserName(userName);
                 folderBackUpImageNewPath.setPresent(true);
                 folderBackUpImageNewPath.setDeviceUUID("Portal");
                 folderBackUpImageNewPath.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
                 // The renamed folder keeps its device path and takes the new name. Deeper folders
                 // keep their names and get a rebuilt device path. The match is case-insensitive.
                 if(subFolder.getFileName().equalsIgnoreCase(oldFileName)&&subFolder.getDevicePath().equalsIgnoreCase(dPath)){
                     folderBackUpImageNewPath.setFileName(newFileName);
                     folderBackUpImageNewPath.setDevicePath(subFolder.getDevicePath());
                 }else{
                    String newSubFolderPath=buildDestinationDevicePath(
                             originalSourcePath, subFolder.getDevicePath(),
                             newDestinationPath);
                    folderBackUpImageNewPath.setDevicePath(newSubFolderPath);
                     
                 }
                  syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                         cloud.getCloudName(), folderBackUpImageNewPath, user, miniCloud);
                //delete old folder record
               
                BackUpImage folderSourceSubFolderDelete = new BackUpImage();
                // No property is excluded, so the DELETED folder copy carries the old folder
                // record's id.
                BeanUtils.copyProperties(subFolder, folderSourceSubFolderDelete);
                 
                folderSourceSubFolderDelete.setLastServerModifiedTime(currentTimeStamp);
                folderSourceSubFolderDelete.setCrawlStartTimestamp(currentTimeStamp);
                folderSourceSubFolderDelete.setDeviceUUID("Portal");
                folderSourceSubFolderDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
                folderSourceSubFolderDelete.setPresent(false);
                    syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                      cloud.getCloudName(), folderSourceSubFolderDelete, user, miniCloud);
                 deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList, subFolder);
                   
                }
                
        }
        
        if(isPathInsideMC) {
            updateModifiedTimeStamp(cloudId, null, cloudName, dPath,
                    timeMilliSec, null, miniCloud);
        }else {
        updateModifiedTimeStamp(cloudId, userName, cloudName, dPath,
                timeMilliSec, user, miniCloud);
        }
        // The mini cloud name goes into the audit entry, which strips a leading "_mc_".
        String mcNameFromPath = "";
        if(isPathInsideMC) {
        mcNameFromPath = getMCName(dPath);
        }
        // Both names become full paths for the audit text, for example "root/docs/a to
        // root/docs/b".
        oldFileName = dPath + "/" + oldFileName;
        newFileName = dPath + "/" + newFileName;
        saveStatisticToDatabase(cloudId, cloudName, "renamed", userName,
                oldFileName + " to " + newFileName, deviceName,
                System.currentTimeMillis(), backUpImageOld.getDevicePath(), isPathInsideMC, mcNameFromPath);

        return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
                sharedDevicePathList);
    }

    /**
     * To get deleted resources details for trash
     * 
     * @param cloudId
     * @param cloudName
     * @param userName
     * @param user
     * @return
     */
    @Override
    public List<BackUpImage> getDeletedResourceFilesForTrash(int cloudId, String cloudName,
        String userName, User user) {

        // Mini cloud deletions come first, then the user's own. Unlike getDeletedResourceFiles,
        // this list is returned without the 30-day filter.
        List<BackUpImage> deletedImagesList = new ArrayList<>();

        List<MiniCloudElement> userMiniClouds = miniCloudAccessControlService.getAllMiniCloudsForUser(cloudId, cloudName, userName).getMiniClouds();
        
        for (MiniCloudElement miniCloudElement : userMiniClouds) {
            MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
                miniCloudElement.getMiniCloudName());
    
            // Deleted images in a mini cloud are keyed by the device path "ZallaVia/" plus its
            // name, for example "ZallaVia/Team".
            String devicePath = "ZallaVia/"+miniCloudElement.getMiniCloudName();
    
            List<BackUpImage> miniCloudFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByMiniCloud(cloudId, devicePath, miniCloud);
            deletedImagesList.addAll(miniCloudFilesDeletedList);
        }
            
        List<BackUpImage> userFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByUser(cloudId, userName, user);
        deletedImagesList.addAll(userFilesDeletedList);

        return deletedImagesList;
    }

	/**
	 * Prunes old versions of a sync entry before a new version is saved at its location. Nothing
	 * happens when versioning is off, no policy is found, the limit is 0 or -1, or the count is
	 * under the limit. Versions are visited oldest first, and content versions that are not busy
	 * are removed until the count drops below the limit; each removal also lowers the user's
	 * storage usage. With a limit of 3 and ADDED versions t1, t2 and t3, t1 is removed, the count
	 * falls to 2, and t2 ends the loop.
	 */
	private void handleVersioning(Cloud cloud, BackUpImage backUpImage, String userName, String userNameVal, User user, MiniCloud miniCloud) {
		logger.debug("--- Inside handle versioning for sync backup image ---");

		if (cloud.getVersioningEnabled() == 0) {
			return;
		}

		int maxVersionsAllowed = 0;

		// The policy is read for the acting user by name. The user argument is the DAO scope and
		// is null for mini cloud destinations.
		User userByName = userDao.getUserByName(cloud.getCloudId(), userName);

		if (userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloud.getCloudId(),
					userByName.getSyncPolicyName());

			if (syncPolicy != null) {
				maxVersionsAllowed = syncPolicy.getMaxVersions();
			}
		}

		if (maxVersionsAllowed == 0 || maxVersionsAllowed == -1) {
			return;
		}

		long versionCount = syncBackUpImageDAO.getCountOfVersionsForFile(cloud.getCloudId(),
				backUpImage,user,miniCloud);

		// Compared with <, so reaching the limit already triggers pruning, which leaves room for
		// the version the caller is about to save.
		if (versionCount < maxVersionsAllowed) {
			return;
		}

		List<BackUpImage> backUpImagesList = syncBackUpImageDAO.getVersions(cloud.getCloudId(),
				cloud.getCloudName(), userNameVal, backUpImage.getFileName(), backUpImage.getDevicePath(),user,miniCloud);

		// Sorted ascending by server modified time, so the oldest version is considered first.
		List<BackUpImage> backUpImagesSorted = backUpImagesList.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());

		for (BackUpImage sortedBackUpImage : backUpImagesSorted) {
			logger.debug("BackUpImage : " + String.valueOf(sortedBackUpImage.getId()) + " status : "
					+ sortedBackUpImage.getStatus() + " current number of versions : " + versionCount);

			// Once the count is under the limit, DELETED and RESTORED markers reached are still
			// removed, but the first content version reached ends the pruning.
			if (maxVersionsAllowed > versionCount && maxVersionsAllowed != 0) {
				if (sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
						|| sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
					removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
				} else {
					return;
				}
			}

			// Busy versions are not removed and do not lower the count.
			if (sortedBackUpImage.isBusy()) {
				logger.debug("BackUpImage is busy, will not delete : " + String.valueOf(sortedBackUpImage.getId()));
				continue;
			}

			if (sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
					|| sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
			} else {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(),user,miniCloud);
				versionCount--;
				
				// Storage usage is reduced only in a user scope; mini cloud destinations pass a
				// null user.
				if(user!=null) {
					UserSyncOverView userSyncOverView = user.getUserSyncOverView();
					if(userSyncOverView!=null) { 
						double storageUtilized = userSyncOverView.getStorageUtilized();
						storageUtilized = storageUtilized-sortedBackUpImage.getSize();
						userSyncOverView.setStorageUtilized(storageUtilized); 
						userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView); 
					} 
				}
			}
		}
	}

	/**
	 * Deletes a version's record and, for a content version, releases one reference on each of its
	 * chunks. DELETED and RESTORED markers release none.
	 */
	private void removeSyncBackUpImage(BackUpImage backUpImage, int cloudId, String cloudName, User user, MiniCloud miniCloud) {

		syncBackUpImageDAO.deleteBackUpImage(cloudId, backUpImage, user, miniCloud);

		if (!backUpImage.getStatus().equalsIgnoreCase("DELETED")
				&& !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {

			List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();

			for (ChunkFile chunkFile : chunkFiles) {
				
				// The dedup value is looked up again for every chunk, although the owner is the
				// same.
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
						// Retries re-read the chunk and decrement again. The loop ends after the
						// first successful save or after maxRetries failed retries, and in both
						// cases the original failure is logged before the loop ends.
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
				// For "root/mc/docs", fName is "docs" and fPath is the first 12 - 5 = 7
				// characters, "root/mc".
				fPath = path.substring(0, path.length() - (fName.length() + 1));
			} else {
				break;
			}
			// userName is null for mini cloud paths, where the mini cloud argument scopes the
			// lookup.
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
		// Returns "" for "root" and "Team" for "root/Team/docs".
		if (list != null && list.length < 2)
			return "";
		else
			return list[1];
	}

	/**
	 * Copies a source image's fields onto a target record, and the target keeps its own id. The
	 * registration id and the crawl start come from the arguments, and the timestamp is also
	 * stored as the modified time, as a decimal string.
	 */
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
		
		// Each record goes through convertBackupImageToFileElement, which fills only absent
		// records crawled in the last 30 days. The rest keep a null name and are dropped below.
		for (BackUpImage backUpImageElement : deletedImagesList) {
			FileElement fileElement=new FileElement();
			convertBackupImageToFileElement(cloudId, cloudName, backUpImageElement, fileElement);
			if (fileElement.getFileName() != null) {
				fileElementList.add(fileElement);
			}
		}
		// The reported total is the number of elements returned.
		fileListElement.setTotalNoofFiles(String.valueOf(fileElementList.size()));
		return fileElementList;
	}

	/**
	 * Counts every revision with status DELETED in the cloud, across all users.
	 */
	@Override
	public Long getCountOfAlldeletedResourceFiles(int cloudId, String cloudName) {
		return fileRevisionDao.getCountOfAllFileRevisionsHavingStatus(cloudId, cloudName,
				CPHelperConstant.REVISION_STATUS.DELETED.toString());
	}

	/**
	 * Returns one page of DELETED revisions owned by userName. The page is taken over consolidated
	 * ids first and then filtered by owner, so it may hold fewer than rows entries. An admin or
	 * unknown user gets that filtered page directly. Other users also lose revisions found under
	 * mini clouds they have no mapping for.
	 */
	@Override
	public List<FileRevision> getAlldeletedResourceFileRevision(int cloudId, String cloudName, int pageNum, int rows,
			String userName, String deviceName) {
		
		long lastDelTask = 0l;

		User user = null;
		if (userName != null) {
			user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		}

		// A null userName leaves user null, and then no revision matches, since
		// equalsIgnoreCase(null) is false.
		if(user == null || user.isAdmin()) {
			
			int offset = getOffset(pageNum, rows);

			List<ObjectId> consoIds = fileRevisionDao.getLatestFileRevisionConsolidatedIds(cloudId, cloudName,
					CPHelperConstant.REVISION_STATUS.DELETED.toString(), "", offset, rows);

			List<FileRevision> deletedImageList = new ArrayList<>();
			List<FileRevision> fileRevisions = new ArrayList<>();

			if (!CollectionUtils.isEmpty(consoIds)) {
				for (ObjectId consId : consoIds) {
					FileRevision fileRevision = fileRevisionDao.getAllFileRevisionsForConsoId(cloudId, cloudName, consId);
					// getUserName is dereferenced, so every returned revision must have an owner.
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

		// Every mini cloud of the cloud is checked for a mapping to this user. Where none exists,
		// revisions listed under that mini cloud's root path with a time bound of 0 are removed
		// from the result, matched by FileRevision equality.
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
	 * Converts a zero-based page to an offset. Page 0 gives 0, and page 2 with 10 rows gives 20.
	 * Zero or negative rows, or a negative page, give 0.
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
	/**
	 * Adds an element for a deleted revision when its consolidated image is absent and was crawled
	 * within the last 30 days; otherwise nothing is added. Device names are looked up except for
	 * the registration id "0000000000" that portal writes use.
	 */
	public void addToFileElementList(int cloudId, String cloudName, FileRevision deleteFileRevision,
			List<FileElement> fileElements) {
		// only files deleted within the last 30 days
		long lastDelTask = System.currentTimeMillis() - 2592000000L;
		FileElement file = new FileElement();

		ConsolidatedImage imageFile = deleteFileRevision.getConsolidatedImage();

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
				if (device != null) {
					file.setFileDeviceOwner(device.getDeviceName());
				}
			}

			String extension = FilenameUtils.getExtension(imageFile.getFileName());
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

	/**
	 * Converts one page of deleted revisions to elements. Page 0 takes indices 0 to rows-1, and
	 * page 2 with 10 rows takes 20 to 29. Running past the end of the list raises
	 * IndexOutOfBoundsException, which ends the page early. Any other combination, such as zero
	 * rows, converts the whole list. Revisions that addToFileElementList rejects leave gaps, so a
	 * page may be shorter than rows.
	 */
	public List<FileElement> getPageWiseDeleteFileImages(int cloudId, String cloudName, int pageNum, int rows,
			List<FileRevision> deletedRevisionsList) {
			if (pageNum == 0 && rows > 0 && deletedRevisionsList != null) {
				List<FileElement> fileElements = new ArrayList<>();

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

  /**
   * Restores a consolidated-image file from a chosen revision. The image is marked present with
   * that revision's checksum and size, a RESTORED revision is saved, the revision's backup file
   * info is re-keyed to it, and absent ancestor folders are revived. Returns null for a missing
   * image or a folder, and an empty list otherwise.
   */
  @Override
  public List<SearchIndex> restoreResoruces(int cloudId, String cloudName,
      Cloud cloud, FileRevisionElement fileRevisionElement, String userName) {
     ConsolidatedImage imageFile =
        consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId,
            userName, cloudName, fileRevisionElement.getFileCompletePath(),
            fileRevisionElement.getFileName());
    List<SearchIndex> searchIndexs = new ArrayList<>();
    if (imageFile == null || fileRevisionElement.isFolder())
      return null;
      // Check if file exists or not, if exists move existing one into revision
      // and put restored one in consolidated image
    
    // if exists handle versioning
      handleVersioning(cloud, cloudName, imageFile);
      // The image is overwritten in place with the chosen revision's checksum and size and with
      // registration id "0000000000".
      imageFile.setPresent(true);
      imageFile.setCrawlStartTimestamp(System.currentTimeMillis());
      imageFile.setModifiedTime(Long.toString(System.currentTimeMillis()));
      imageFile.setRegID("0000000000");
      imageFile.setMD5(fileRevisionElement.getMd5checksum());
      imageFile.setSize(Double.valueOf(fileRevisionElement.getSize()));
      consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
          imageFile);
      FileRevision fileRevision = new FileRevision();
      convertConsolidatedImageToFileRevision(imageFile, fileRevision);
      // Setting status as restored
      fileRevision.setStatus(CPHelperConstant.REVISION_STATUS.RESTORED.toString());
      fileRevision.setfSPath(fileRevisionElement.getfSPath());
      fileRevision.setUserName(userName);
      // Restored files get storage place "ES".
      if( !fileRevision.isFolder())
        fileRevision.setStoragePlace("ES");
      fileRevisionDao.saveRevision(cloudId, cloudName, fileRevision);
      // The chosen revision's backup file info moves to the image's latest revision, as
      // getLatestRevision returns it. Only the old revision's id and user name are needed for
      // that.
      if (!imageFile.isFolder()) {
        FileRevision revision = new FileRevision();
        revision.setId(new ObjectId(fileRevisionElement.getFileRevisionId()));
        revision.setUserName(fileRevision.getUserName());
        saveCopiedFileInfoInMainSyncDB(cloud, imageFile,
            imageFile.getDevicePath(), revision, userName);
      }
      // Now check if parent folder exists or not
      String tempPath = fileRevisionElement.getFileCompletePath();
      // Walks up from the file's parent path. A present file with an ancestor's name aborts with
      // BaseException, and a present folder ends the walk. An absent folder record is revived with
      // an ADDED revision and marked ACTIVE in search. A missing record is passed over and the
      // walk continues upward.
      while (!tempPath.isEmpty() && tempPath != "") {
        String params[] = tempPath.split("/");
        if (params.length <= 1)
          break;
        String fName = params[params.length - 1];
        String fPath =
            tempPath.substring(0, tempPath.length() - (fName.length() + 1));
        logger.debug("restoritng folders folderPath: " + fPath + " folderName: "
            + fName);
        // check if folder is preset in consilod image table
        ConsolidatedImage iFile =
            consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(
                cloudId, userName, cloudName, fPath, fName);
        // Means dev path one exists
        if (iFile != null && iFile.isPresent() && !iFile.isFolder()) {
          throw new BaseException(
              "Error: While restoring the parents, file already exists with same folder name.");
        } else if (iFile != null && iFile.isPresent()) {
         break;
        } else if (iFile != null && iFile.isFolder()) {
          logger.debug(
              "doesnt exists, so creating directories and updaing consolidated image table");
          iFile.setPresent(true);
          iFile.setModifiedTime(Long.toString(System.currentTimeMillis()));
          iFile.setCrawlStartTimestamp(System.currentTimeMillis());
          iFile.setRegID("0000000000");
          consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
              iFile);
          // FileRevision -- need to create
          FileRevision fileRevision2 = new FileRevision();
          convertConsolidatedImageToFileRevision(iFile, fileRevision2);
          fileRevision2.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
          fileRevision2.setfSPath(null);
          fileRevision2.setUserName(userName);
          fileRevisionDao.saveRevision(cloudId, cloudName, fileRevision2);
        
          
         
          searchService.updateDeleteFileIndex(cloudId, cloudName,fileRevision2.getConsolidatedImage().getId().toString(),"ACTIVE");
        }
        tempPath = fPath;
      }
      // The restored file is marked ACTIVE in search after its ancestors.
      searchService.updateDeleteFileIndex(cloudId, cloudName,fileRevision.getConsolidatedImage().getId().toString(),"ACTIVE");
      
      return searchIndexs;
  }
  
  /**
   * Consolidated-image counterpart of the BackUpImage walk. From tempPath upward, each present
   * folder gets the time as its modified time string. The walk stops at a single segment or at the
   * first missing, absent or non-folder entry.
   */
  private void updateModifiedTimeStamp(int cloudId, String userName,
      String cloudName, String tempPath, long time) {
    String path = tempPath;
    while (!path.isEmpty() && path != "") {
      String params[] = path.split("/");
      if (params.length <= 1)
        break;
      String fName = params[params.length - 1];
      String fPath = path.substring(0, path.length() - (fName.length() + 1));
      ConsolidatedImage iFile =
          consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId,
              userName, cloudName, fPath, fName);
      if (iFile != null && iFile.isFolder() && iFile.isPresent()) {
        iFile.setModifiedTime(Long.toString(time));
        consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
            iFile);
      } else
        break;
      path = fPath;
    }
  }

  /**
   * Answers false for every device without any lookup.
   */
  @Override
  public boolean getBackUpFilesByDevice(int cloudId, String cloudName,
      DeviceElement deviceElement) {
    return false;
  }

  /**
   * Checks a file or folder against request limits. A file is allowed when its stored size divided
   * by 1024 does not exceed sizeAllowed, or 512 when sizeAllowed is 0 or less; a missing file
   * returns false. A folder must also hold no more than filesAllowed records (500 by default)
   * under path, and their summed size divided by 1024 must stay within the same size limit.
   */
  @Override
  public boolean getvalidateFilesRequests(int cloudId, String userName,
      String cloudName, int sizeAllowed, int filesAllowed, String path,
      boolean isFolder) {
    boolean allowed = true;
    if (!isFolder) {
      String[] params = path.split("/");
      String fileName = "";
      String devicePath = "";
      if(params.length>0) {
        // The last segment is the name, and removing "/name" leaves the device path, so
        // "root/a/f.txt" gives "f.txt" in "root/a". With no slash, the name is the whole path and
        // the device path stays equal to it.
        fileName = params[params.length - 1];
        int nameIndex = path.lastIndexOf("/" + fileName);
        devicePath = nameIndex < 0 ? path : path.substring(0, nameIndex) + path.substring(nameIndex + fileName.length() + 1);
      }
      ConsolidatedImage consolidatedImage =
          consolidatedImageDao.getExistingDBRecordByDevicePath(cloudId,
              userName, cloudName, devicePath, fileName);
      if (consolidatedImage == null)
        return false;
      // For example, 700,000 gives about 683.6, which is over the default 512, so the file is
      // refused.
      double siz = consolidatedImage.getSize() / 1024.0;
      if (sizeAllowed > 0) {
        if (siz > sizeAllowed)
          allowed = false;
      } else {
        if (siz > 512)
          allowed = false;
      }
      return allowed;
    }
    List<ConsolidatedImage> consolidatedImageList =
        consolidatedImageDao.getAllExistingRecordsBeforeCurrentTimeStamp(
            cloudId, userName, cloudName, System.currentTimeMillis(), path);
    if (filesAllowed > 0) {
      if (consolidatedImageList.size() > filesAllowed)
        allowed = false;
    } else {
      if (consolidatedImageList.size() > 500)
        allowed = false;
    }
    double size = 0;
    for (ConsolidatedImage consolidatedImage : consolidatedImageList) {
      size = consolidatedImage.getSize() + size;
    }
    size = size / 1024;
    if (sizeAllowed > 0) {
      if (size > sizeAllowed)
        allowed = false;
    } else {
      if (size > 512)
        allowed = false;
    }
    return allowed;
  }

  /**
   * Moves a file or folder by appending records: ADDED copies at destinationPath in the
   * destination scope and DELETED copies at the source in the source scope. Returns null for an
   * invalid element, a missing source, or a present entry at the destination. An absent
   * destination record triggers version pruning first. Chunk references grow for the copies,
   * search entries are updated when enabled, and shared names are collected.
   */
  @Override
  public ShareAndSearchDLTO moveResourceFile(int cloudId, String cloudName,
      Cloud cloud, FileElement file, String destinationPath, String userName,
      boolean isPathInsideMC, User sourceUser, User destinationUser,
      MiniCloud sourceMC, MiniCloud destinationMC, boolean isSearchEnabled) {

    double sizeIncremental = 0;
    List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();
    List<String> sharedFileNameList;
    List<String> sharedDevicePathList;
    
    // set destination user as sync user in case of duplicate handling
    User syncUser = destinationUser;
    // The element must exist and have a non-empty name and path; otherwise null is returned and
    // nothing is written.
    if (null != file && file.isExists() && !file.getFileName().isEmpty()
        && !file.getFileCompletePath().isEmpty()) {
      sharedFileNameList = new ArrayList<String>();
      sharedDevicePathList = new ArrayList<String>();
      long currentTimeStamp = System.currentTimeMillis();
      String userNameVal = userName;
      userDao.getUserByName(cloudId, userName);
      MiniCloud miniCloud = null;
      if (isPathInsideMC) {
        userNameVal = "";
      }

      BackUpImage sourceBackUpImage = null;
      // A folder source is its record at the path; a file source is its latest present version.
      if (file.isFolder()) {
        sourceBackUpImage =
            syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(
                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                file.getFileCompletePath(), file.getFileName(), sourceUser,
                sourceMC);
      } else {
        sourceBackUpImage =
            syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(
                cloud.getCloudId(), userNameVal, file.getFileCompletePath(),
                file.getFileName(), sourceUser, sourceMC);
      }

      BackUpImage destinationBackUpImage;
      // check for existing file in destination
      if (null != destinationMC) {
        // Destination lookups inside a mini cloud use an empty user name.
        destinationBackUpImage = syncBackUpImageDAO
            .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                isPathInsideMC ? "" : userNameVal, cloud.getCloudName(),
                destinationPath, file.getFileName(), destinationUser,
                destinationMC);
      } else {
        destinationBackUpImage = syncBackUpImageDAO
            .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userName,
                cloud.getCloudName(), destinationPath, file.getFileName(),
                destinationUser, destinationMC);
      }
      // A destination record that exists but is absent does not block the move; it only triggers
      // versioning.
      if (null != sourceBackUpImage
          && (null == destinationBackUpImage || !destinationBackUpImage.isPresent())) {
        if (!sourceBackUpImage.isFolder()) {
          // single file move
          BackUpImage backUpImageMoved = new BackUpImage();
          BeanUtils.copyProperties(sourceBackUpImage, backUpImageMoved,
              new String[] { "id" });
          backUpImageMoved.setDevicePath(destinationPath);
          backUpImageMoved.setUserName(userName);
          backUpImageMoved.setLastServerModifiedTime(currentTimeStamp);
          backUpImageMoved.setCrawlStartTimestamp(currentTimeStamp);
          backUpImageMoved.setDeviceUUID("Portal");
          backUpImageMoved
              .setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
          // shifting existing backup image to revision
          if (null != destinationBackUpImage) {
            handleVersioning(cloud, backUpImageMoved, userName, userNameVal,
                destinationUser, destinationMC);
          }
          syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
              cloud.getCloudName(), backUpImageMoved, destinationUser,
              destinationMC);
          // increase ref count in chunk file
          increaseRefCountInChunkDetail(cloudId, sourceBackUpImage.getChunkFiles(),
              sourceBackUpImage.getUserName());
            if(isSearchEnabled){
              searchIndexs.addAll(SearchIndexHelper
                      .addorUpdateIndex(cloudId, cloudName, backUpImageMoved));
            }
          // created copy in destination now deleting non present record in
          // source
          // get the existing backup image from device path and
          // add a new record as deleted and present flag to false
          BackUpImage sourceBackUpImageLatestVersion =
              syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(
                  cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                  file.getFileCompletePath(), file.getFileName(), sourceUser,sourceMC);

          // The DELETED copy comes from a fresh read of the source's existing record, made after
          // the destination was written.
          BackUpImage sourceImageDelete = new BackUpImage();
          BeanUtils.copyProperties(sourceBackUpImageLatestVersion,
              sourceImageDelete, new String[] { "id" });
          (sourceImageDelete).setLastServerModifiedTime(currentTimeStamp);
          (sourceImageDelete).setCrawlStartTimestamp(currentTimeStamp);
          sourceImageDelete
              .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
          sourceImageDelete.setDeviceUUID("Portal");
          sourceImageDelete.setPresent(false);
          syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
              cloud.getCloudName(), sourceImageDelete, sourceUser, sourceMC);
          // Search deletion is keyed by the id of the source record that was present.
          if (!sourceBackUpImage.isFolder() && isSearchEnabled) {
            DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
            deletedSearchIndex.setId(sourceBackUpImage.getId());
            deletedSearchIndex.setSync(true);
            deletedSearchIndex.setCloudId(cloudId);
            deletedSearchIndex.setCloudName(cloudName);
            deletedSearchIndex.setUserName(userNameVal);
            deletedSearchIndex.setDevicePath(sourceBackUpImage.getDevicePath());
            searchIndexDao.addDeleteIndex(deletedSearchIndex);
            searchService.updateDeleteFileIndex(cloudId, cloudName,sourceBackUpImage.getId().toString(),"DELETED");
          }
          sizeIncremental += sourceBackUpImage.getSize();
          logger.debug("inside single file>>>>>>>>>>>>>>>");
          // deleting shared files by sync shared users
          deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,
              sourceBackUpImage);

          // update the time stamps of the destination's parent folders
          if (isPathInsideMC)
            updateModifiedTimeStamp(cloudId, null, cloudName, destinationPath,
                currentTimeStamp, null, destinationMC);
          else
            updateModifiedTimeStamp(cloudId, userName, cloudName,
                destinationPath, currentTimeStamp, destinationUser,
                destinationMC);

          return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
              sharedDevicePathList);
        } else {
          // folder move including children
          String originalSourcePath = file.getFileCompletePath();

          // Subfolders are gathered under the source folder's full path, but paths are rebuilt
          // from its parent, so the folder keeps its name under destinationPath.
          String newSourcePath =
              file.getFileCompletePath() + "/" + file.getFileName();
          logger.debug(originalSourcePath + "will move children now...."
              + newSourcePath);
          List<BackUpImage> folderList = new ArrayList<>();
          folderList.add(sourceBackUpImage);
          getChildFoldersForBaseFolder(cloudId, cloudName, userNameVal,
              newSourcePath, folderList, sourceUser, sourceMC, true);
          
          for (BackUpImage subFolder : folderList) {
            String folderDevicePath =
                subFolder.getDevicePath() + "/" + subFolder.getFileName();    
            List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO.getLatestExistingRecordsBeforeCurrentTimeStampForPath(
                    cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                    currentTimeStamp, folderDevicePath, sourceUser, sourceMC);
            // copy(inserting db records for this list and copying metadata)
            for(BackUpImage sourceFile: fileListFromDatabase){    
              // Each child is re-read as its latest present version before it is copied.
              sourceFile = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId,
                      userNameVal, sourceFile.getDevicePath(), sourceFile.getFileName(),
                      sourceUser, sourceMC);
              String newDestinationPath =
                  buildDestinationDevicePath(originalSourcePath,
                      sourceFile.getDevicePath(), destinationPath);
              // A child outside the source prefix gives an empty path and is skipped with an error
              // log.
              if (newDestinationPath.isEmpty()) {
                logger.error("Destination path is empty");
                continue;
              }
              logger.debug("new destination path: " + newDestinationPath);
              BackUpImage backUpImageNewRecord =
                  syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(
                      cloud.getCloudId(), userName, cloud.getCloudName(),
                      newDestinationPath, sourceFile.getFileName(),
                      destinationUser, destinationMC);

              BackUpImage childBackUpImageMoved = new BackUpImage();
              BeanUtils.copyProperties(sourceFile, 
                  childBackUpImageMoved, new String[] {"id"});
              // change the devicePath to new one based on destinationPath.
              // set present flag again as true for the newly created copied
              // record
              (childBackUpImageMoved).setDevicePath(newDestinationPath);
              (childBackUpImageMoved)
                  .setPresent(true);
              (childBackUpImageMoved)
                  .setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
              (childBackUpImageMoved)
                  .setCrawlStartTimestamp(currentTimeStamp);
              (childBackUpImageMoved)
                  .setLastServerModifiedTime(currentTimeStamp);
              (childBackUpImageMoved).setUserName(userName);
              (childBackUpImageMoved)
                  .setDeviceUUID("Portal");

              // Versioning is pruned only when the destination already holds a record with this
              // name.
              if (null != backUpImageNewRecord) {
                handleVersioning(cloud, childBackUpImageMoved, userName,
                    userNameVal, destinationUser, destinationMC);
              }
              syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                  cloud.getCloudName(), childBackUpImageMoved, destinationUser,
                  destinationMC);
              // increase ref count in chunk file
              increaseRefCountInChunkDetail(cloudId, sourceFile.getChunkFiles(),
                  sourceFile.getUserName());
                if(isSearchEnabled){
                  searchIndexs.addAll(SearchIndexHelper
                          .addorUpdateIndex(cloudId, cloudName, childBackUpImageMoved));
                }
              BackUpImage sourceChildImageDelete =
                  new BackUpImage();
              BeanUtils.copyProperties(sourceFile, sourceChildImageDelete,
                  new String[] { "id" });
              (sourceChildImageDelete)
                  .setLastServerModifiedTime(currentTimeStamp);
              (sourceChildImageDelete).setCrawlStartTimestamp(currentTimeStamp);
              (sourceChildImageDelete)
                  .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
              (sourceChildImageDelete)
                  .setDeviceUUID("Portal");
              (sourceChildImageDelete).setPresent(false);
              syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                  cloud.getCloudName(), sourceChildImageDelete, sourceUser,
                  sourceMC);
              // deleting the files from shared users zallavia folder
              deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,
                  sourceFile);
              sizeIncremental += childBackUpImageMoved.getSize();
            }          
            // sub folder
            BackUpImage childSubFolderMoved = new BackUpImage();
            // After its files, every collected folder gets an ADDED copy at its rebuilt path.
            BeanUtils.copyProperties(subFolder, 
                childSubFolderMoved, new String[] {"id"});
            String newDestinationPath =
                buildDestinationDevicePath(originalSourcePath,
                    subFolder.getDevicePath(), destinationPath);
            // change the devicePath to new one based on destinationPath. Set
            // present flag to true
            (childSubFolderMoved).setDevicePath(newDestinationPath);
            (childSubFolderMoved).setPresent(true);
            (childSubFolderMoved).setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
            (childSubFolderMoved)
                .setCrawlStartTimestamp(currentTimeStamp);
            (childSubFolderMoved)
                .setLastServerModifiedTime(currentTimeStamp);
            (childSubFolderMoved).setUserName(userName);
            (childSubFolderMoved).setDeviceUUID("Portal");

            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                cloud.getCloudName(), childSubFolderMoved, destinationUser,
                destinationMC);
            // mark as is delete in subfolder
            BackUpImage sourceSubFolderDelete = new BackUpImage();
            // The DELETED folder copy excludes no property, so it keeps the source folder's id.
            BeanUtils.copyProperties(subFolder, 
                sourceSubFolderDelete);
            (sourceSubFolderDelete)
                .setLastServerModifiedTime(currentTimeStamp);
            (sourceSubFolderDelete).setCrawlStartTimestamp(currentTimeStamp);
            (sourceSubFolderDelete)
                .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
            (sourceSubFolderDelete)
                .setDeviceUUID("Portal");
            (sourceSubFolderDelete).setPresent(false);
            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                cloud.getCloudName(), sourceSubFolderDelete, sourceUser,
                sourceMC);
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
          
          // Inside a mini cloud, the ancestor walk is scoped by the destination mini cloud with no
          // user.
          if (isPathInsideMC) {
            syncUser = null;
          }
          // modify folder timestamp for destination path
          updateModifiedTimeStamp(cloudId, userName, cloudName, destinationPath,
              currentTimeStamp, syncUser, destinationMC);
        }
      }
      else
        return null;
    } else
      return null;
      // Cloud names are set on the collected index entries only for folder moves; the single-file
      // branch has already returned.
      for (SearchIndex searchIndex : searchIndexs){
          searchIndex.setCloudName(cloudName);
      }
      return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
            sharedDevicePathList);
  }

	/**
	 * Lists a consolidated image's revisions as elements, skipping folder revisions. Returns null
	 * when the image is missing or absent or has no revisions. When every revision is a folder,
	 * the list is empty rather than null.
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
	 * Lists up to noOfRevisions versions of a sync file and stamps the file and its ancestors as
	 * accessed. For a user with a policy, the limit is replaced by the policy's maximum versions;
	 * this check runs before a mini cloud path clears user and user name. Returns null when no
	 * versions are found.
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

				// The folder flag is derived again from fSPath: a path with an extension marks a
				// file, and one without marks a folder.
				if (revision.getfSPath() != null) {
					String extension = FilenameUtils.getExtension(revision.getfSPath());

					if (extension != null && !"".equals(extension)) {
						fileRevisionElement.setFolder(false);
					} else {
						fileRevisionElement.setFolder(true);
					}
				}

				fileRevisionElement.setFileRevisionId(revision.getId().toString());
				fileRevisionElements.add(fileRevisionElement);

				// This runs once per listed version, so the current file and its ancestors are
				// stamped again with a new time on each pass.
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
	 * Copies a file or folder to destinationPath as ADDED records in the destination scope and
	 * leaves the source untouched. Returns null for an invalid element, a missing source, or a
	 * present destination entry. Every copy adds one reference to each of its chunks, and search
	 * entries are added when enabled.
	 */
	@Override
	public List<SearchIndex> copyResourceFile(int cloudId, String cloudName, Cloud cloud, FileElement file,
			String destinationPath, String userName, boolean isPathInsideMC, User sourceUser, User destinationUser,
			MiniCloud sourceMC, MiniCloud destinationMC, boolean isSearchEnabled) {

		// Atomic because the folder branch adds sizes from inside a lambda.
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
		// A folder source is its record at the path; a file source is its latest present version.
		if (file.isFolder()) {
			sourceBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal,
					cloud.getCloudName(), file.getFileCompletePath(), file.getFileName(), sourceUser, sourceMC);

		} else {
			sourceBackUpImage = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloud.getCloudId(),
					userNameVal, file.getFileCompletePath(), file.getFileName(), sourceUser, sourceMC);
		}

		BackUpImage destinationBackUpImage;

		if (destinationMC != null) {
			destinationBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
					userNameVal, cloud.getCloudName(), destinationPath, file.getFileName(), destinationUser,
					destinationMC);
		} else {
			destinationBackUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userName,
					cloud.getCloudName(), destinationPath, file.getFileName(), destinationUser, destinationMC);
		}

		if (sourceBackUpImage == null || (destinationBackUpImage != null && destinationBackUpImage.isPresent())) {
			logger.debug(
					destinationBackUpImage + " Source path or destination path not present ....." + sourceBackUpImage);
			return null;
		}

		// Single file: one copy is saved, with versioning first when an absent record sits at the
		// destination, followed by timestamps and search.
		if (!sourceBackUpImage.isFolder()) {
			logger.debug("inside single file>>>>>>>>>>>>>>>");

			BackUpImage copiedBackUpImage = new BackUpImage();
			BeanUtils.copyProperties(sourceBackUpImage, copiedBackUpImage, new String[] { "id" });

			copiedBackUpImage.setDevicePath(destinationPath);
			copiedBackUpImage.setUserName(userName);
			copiedBackUpImage.setLastServerModifiedTime(currentTimeStamp);
			copiedBackUpImage.setCrawlStartTimestamp(currentTimeStamp);
			copiedBackUpImage.setDeviceUUID("Portal");
			copiedBackUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());

			if ((destinationBackUpImage != null)) {
				handleVersioning(cloud, copiedBackUpImage, userName, userNameVal, destinationUser, destinationMC);
			}

			syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), copiedBackUpImage,
					destinationUser, destinationMC);

			// The copy shares the source's chunks, so each chunk gains one reference.
			increaseRefCountInChunkDetail(cloudId, sourceBackUpImage.getChunkFiles(), sourceBackUpImage.getUserName());

			sizeIncremental.updateAndGet(v -> new Double(v + copiedBackUpImage.getSize()));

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
			String newSourcePath = file.getFileCompletePath() + "/" + file.getFileName();

			// get sub folders for the folder selected for copy
			List<BackUpImage> folderList = new ArrayList<BackUpImage>();
			folderList.add(sourceBackUpImage);
			// Only present subfolders are copied, each one before its descendants.
			getChildFoldersForBaseFolder(cloudId, cloudName, userNameVal, newSourcePath, folderList, sourceUser,
					sourceMC, true);

			for (BackUpImage subFolder : folderList) {
				String folderDevicePath = subFolder.getDevicePath() + "/" + subFolder.getFileName();
				List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO
						.getLatestExistingRecordsBeforeCurrentTimeStampForPath(cloud.getCloudId(), userNameVal,
								cloud.getCloudName(), currentTimeStamp, folderDevicePath, sourceUser, sourceMC);

				Stream<BackUpImage> stream = null;
				if (fileListFromDatabase != null) {
					// Elements are handled one at a time, because versioning updates the shared
					// user storage overview.
					stream = fileListFromDatabase.stream();
				}

				if (stream != null) {
					String finalUserNameVal = userNameVal;
					// Each child is re-read as its latest present version. finalUserNameVal exists
					// because a lambda can capture only effectively final locals.
					stream.forEach(sourceFile -> {
						// get the latest version file
						sourceFile = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId,
								finalUserNameVal, sourceFile.getDevicePath(), sourceFile.getFileName(), sourceUser,
								sourceMC);
						String newDestinationPath = buildDestinationDevicePath(originalSourcePath,
								sourceFile.getDevicePath(), destinationPath);

						// return inside forEach skips only this child.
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

						if (backUpImageNewRecord != null) {
							handleVersioning(cloud, childBackUpImageCopied, userName, finalUserNameVal, destinationUser,
									destinationMC);
						}

						sizeIncremental.updateAndGet(v -> new Double(v + childBackUpImageCopied.getSize()));

						syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(),
								childBackUpImageCopied, destinationUser, destinationMC);

						increaseRefCountInChunkDetail(cloudId, sourceFile.getChunkFiles(), sourceFile.getUserName());

						logger.debug("File to copy: " + newDestinationPath + "/" + sourceFile.getFileName());

						if (isSearchEnabled) {
							// the list is shared with the enclosing method
							synchronized (searchIndexs) {
								searchIndexs.addAll(SearchIndexHelper.addorUpdateIndex(cloudId, cloudName, childBackUpImageCopied));
							}
						}
					});
				}

				// Each folder's own copy follows its children, at the path rebuilt from the
				// source's parent, so the top folder keeps its name.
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

				// The ancestor walk runs after every folder. Inside a mini cloud it is scoped by
				// the destination mini cloud alone.
				if (isPathInsideMC) {
					syncUser = null;
				}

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
	 * Re-keys a revision's stored backup file info to the newest revision of the image at
	 * newDestinationPath. The info is read by the old revision id and saved under the new
	 * revision's id, path and name. If it has no dedup backup id yet, the old revision id is
	 * recorded there. Nothing is written if the image, its latest revision or the backup info is
	 * missing.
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

  /**
   * Restores the last deleted state of a file or folder as RESTORED records, then revives absent
   * ancestor folders up to the first present one. A folder is found through the restore lookup,
   * and its absent subfolders are restored with their children. A file is found as its latest
   * present record. Returns null when nothing is found, otherwise the index entries of the
   * restored folder children.
   */
  @Override
  public List<SearchIndex> restoreLastResources(int cloudId, String cloudName, Cloud cloud,String path,
      String fileName,String userName,String fileUserName, User user, MiniCloud miniCloud, boolean isFolder) {

    BackUpImage backUpImage = null;
    if(isFolder)
      backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForRestore(cloudId, fileUserName,cloudName,path,fileName,user,miniCloud);
    else
      backUpImage = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId, fileUserName,path,fileName,user,miniCloud);

    if (backUpImage == null) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE imageFile null ");
      return null;
    }
    logger.debug(fileName + " INSIDE RESTORE  LAST RESOURCE " + path);
    long lastModifiedTime = System.currentTimeMillis();

    List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();

    if (!backUpImage.isFolder()) {
      BackUpImage backUpImageRestored = new BackUpImage();
      BeanUtils.copyProperties(backUpImage, backUpImageRestored, new String[] {"id"});
      // The copy excludes the id, so the RESTORED version is added next to the DELETED one.
      backUpImageRestored.setPresent(true);
      backUpImageRestored.setStatus("RESTORED");
      backUpImageRestored.setCrawlStartTimestamp(lastModifiedTime);
      backUpImageRestored.setLastServerModifiedTime(lastModifiedTime);
      backUpImageRestored.setDeviceUUID("Portal");
      syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageRestored,user,miniCloud);

    } else  {

      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 2 ");
      
      List<BackUpImage> folderList = new ArrayList<>();
      folderList.add(backUpImage);
      String folderPath = backUpImage.getDevicePath()+"/"+backUpImage.getFileName();
      // Passing false collects absent subfolders, the ones a folder delete marked.
      getChildFoldersForBaseFolder(cloudId,cloudName,fileUserName,folderPath,folderList,user,miniCloud,false);
      
      for (BackUpImage subFolder : folderList) {
        String newPath = subFolder.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + subFolder.getFileName();
        // Each deleted child of a folder is re-read as its latest present version before the
        // RESTORED copy is made.
        List<BackUpImage> backUpImageChildList = syncBackUpImageDAO.getDeletedChildrenByFolder(cloudId,fileUserName,cloudName, newPath,user,miniCloud);
        for(BackUpImage backUpImageChild : backUpImageChildList) {
        	logger.debug("Sync BackUpImage Path : " + backUpImageChild.getDevicePath() + " FileName : " + backUpImageChild.getFileName());
	        BackUpImage backUpImageChildRestored = new BackUpImage();
	        backUpImageChild = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId, fileUserName,backUpImageChild.getDevicePath(),
	            backUpImageChild.getFileName(),user,miniCloud);
	        BeanUtils.copyProperties(backUpImageChild, backUpImageChildRestored, new String[] {"id"});
	        backUpImageChildRestored.setPresent(true);
	        backUpImageChildRestored.setStatus("RESTORED");
	        backUpImageChildRestored.setCrawlStartTimestamp(lastModifiedTime);
	        backUpImageChildRestored.setLastServerModifiedTime(lastModifiedTime);
	        backUpImageChildRestored.setDeviceUUID("Portal");
	        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageChildRestored,user,miniCloud);
	
	        searchIndexs.addAll(SearchIndexHelper.addorUpdateIndex(cloudId, cloudName, backUpImageChildRestored));
        }
        BackUpImage subFolderRestored = new BackUpImage();
        // No property is excluded, so the RESTORED folder copy carries the folder record's own id.
        BeanUtils.copyProperties(subFolder, subFolderRestored);
        subFolderRestored.setPresent(true);
        subFolderRestored.setStatus("RESTORED");
        subFolderRestored.setCrawlStartTimestamp(lastModifiedTime);
        subFolderRestored.setLastServerModifiedTime(lastModifiedTime);
        subFolderRestored.setDeviceUUID("Portal");
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, subFolderRestored,user,miniCloud);

      }

    }

    logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 3 ");
    // walk up the parent folders, restoring each deleted one until a present folder is reached
    String tempPath = path;
    while (!tempPath.isEmpty() && tempPath != "") {
      String[] params = tempPath.split("/");
      if (params.length <= 1) {
        break;
      }
      String fName = params[params.length - 1];
      String fPath = tempPath.substring(0, tempPath.length() - (fName.length() + 1));
      logger.debug("restoritng folders folderPath: " + fPath + " folderName: " + fName);
      BackUpImage backUpImageFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, fileUserName,cloudName, fPath, fName,user,miniCloud);

      if (backUpImageFile != null && backUpImageFile.isPresent() && !backUpImageFile.isFolder()) {
        throw new BaseException("Error: While restoring the parents, file already exists with same folder name.");
      } else if (backUpImageFile != null && backUpImageFile.isPresent()) {
        break;
      } else if (backUpImageFile != null && backUpImageFile.isFolder()) {
        logger.debug("doesnt exists, so creating directories and updaing consolidated image table");
        BackUpImage backUpImageFileRestored = new BackUpImage();
        BeanUtils.copyProperties(backUpImageFile, backUpImageFileRestored);
        backUpImageFileRestored.setPresent(true);
        backUpImageFileRestored.setStatus("RESTORED");
        backUpImageFileRestored.setCrawlStartTimestamp(lastModifiedTime);
        backUpImageFileRestored.setLastServerModifiedTime(lastModifiedTime);
        backUpImageFileRestored.setDeviceUUID("Portal");
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageFileRestored,user,miniCloud);
      }
      tempPath = fPath;
    }
    return searchIndexs;
  }

  /**
   * Collects subfolder records whose present flag equals isPresent, but recurses into every
   * returned record, so a matching folder under a non-matching one is still found. Each folder
   * comes before its descendants, and recursion stops where the DAO returns nothing.
   */
  private void getChildFoldersForBaseFolder(int cloudId, String cloudName, String userName, String filePath,
		List<BackUpImage> syncFolderList, User user, MiniCloud miniCloud, boolean isPresent) {
	  
	  List<BackUpImage> backUpImageList = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId,userName,cloudName,filePath,user,miniCloud, true);
	  if(!CollectionUtils.isEmpty(backUpImageList)) {
		  List<BackUpImage> filesList = null;
		  if(isPresent)
			  filesList = backUpImageList.stream()
				        .filter(BackUpImage::isPresent)
				        .collect(Collectors.toList());
		  else
			  filesList = backUpImageList.stream()
				        .filter(backUpImage -> !backUpImage.isPresent())
				        .collect(Collectors.toList()); 
		  if(!CollectionUtils.isEmpty(filesList)) {
			  syncFolderList.addAll(filesList);
		  }
		  Stream<BackUpImage> stream = backUpImageList.stream();
		  stream.forEach(syncFile -> { 
			  String devicePath = syncFile.getDevicePath()+"/"+syncFile.getFileName();
			  getChildFoldersForBaseFolder(cloudId,cloudName,userName,devicePath, syncFolderList,
						user, miniCloud, isPresent);
		  });
	  }
  }  
  /**
   * Restores each revision's entry through restoreLastResources, with an empty file user name and
   * no user or mini cloud. File restores contribute no index entries, so a list of only files
   * returns null.
   */
  @Override
  public List<SearchIndex> restoreAllResources(int cloudId, String cloudName, Cloud cloud, List<FileRevision> filesToRestore,String userName) {
    logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 5 " + filesToRestore);
    List<SearchIndex> indexs = new ArrayList<>();
    for (FileRevision element : filesToRestore) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 6 " + element.getConsolidatedImage().getId());
      List<SearchIndex> indexs2 = restoreLastResources(cloudId, cloudName, cloud,
          element.getConsolidatedImage().getDevicePath(), element.getConsolidatedImage().getFileName(),
          userName, "",null,null,element.isFolder());
      if (indexs2 != null) {
        indexs.addAll(indexs2);
      }

    }
    if (indexs.isEmpty()) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 7 ");
      return null;
    } else {
      return indexs;
    }
  }

  /**
   * Permanently deletes a mini cloud: its root entry and everything below it through
   * deleteResourceFilesForMC, then every user mapping and the mini cloud record. The mini cloud is
   * looked up first because the record deletion needs it as scope.
   */
  @Override
  public ShareAndSearchDLTO deleteMiniCloudPermanently(int cloudId, String cloudName, MiniCloudElement cloudElement,
      String userName) throws Exception {
    logger.debug(" INSIDE SERVICE deleteMiniCloudPermanently ... ");
    MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, cloudElement.getMiniCloudName());
    ShareAndSearchDLTO indexes = deleteResourceFilesForMC(cloudId, cloudName, cloudElement.getMiniCloudName(),
        "ZallaVia", userName,miniCloud);
    logger.debug(" INSIDE SERVICE deleteMiniCloudMappingForAllUsers ... ");
    deleteMiniCloudMappingForAllUsers(cloudId, cloudName, cloudElement);
    return indexes;
  }

  /**
   * Every mini cloud with this name in the cloud is processed. Each user access mapping is deleted
   * before the mini cloud record itself, and null list entries are skipped.
   */
  private void deleteMiniCloudMappingForAllUsers(int cloudId, String cloudName, MiniCloudElement cloudElement) {
	  List<MiniCloud> list = miniCloudDao.getMiniCloudByName(cloudId, cloudElement.getMiniCloudName());
	  for(MiniCloud miniCloud:list){
		  if(miniCloud==null){
			  continue;
		  } else {
		    List<UserCloudAccessControl> accessControls = userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId,
		        cloudName, miniCloud.getId());
		    for (UserCloudAccessControl accessControl : accessControls) {
		      userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(cloudId, cloudName, accessControl);
		    }
		    miniCloudDao.deleteMiniCloud(cloudId, cloudName, miniCloud);
	  	}
	  }        
  }
  
  /**
   * Deletes every record of the mini cloud's root entry and the records directly under its path,
   * then removes each collected content path and thumbnail from disk. Only one level below the
   * path is read. File.delete signals failure by returning false.
   */
  private void removeAllRevisionsAndPermanentlyDeleteFiles(int cloudId, String userName, String cloudName,String miniCloudName, String folderZallavia, MiniCloud miniCloud) {
    String miniCloudPath = folderZallavia + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloudName;
    List<BackUpImage> miniCloudBackUpImages = syncBackUpImageDAO.getBackUpImageDBRecordsByDevicePathAndFileName(cloudId, userName,cloudName, folderZallavia, miniCloudName,null,miniCloud);

    if (miniCloudBackUpImages == null || miniCloudBackUpImages.isEmpty()) {
      return;
    }
    List<BackUpImage> backUpImagesListMCPath = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId, userName,cloudName,miniCloudPath,null,miniCloud, true);
    List<String> pathsToDelete = new ArrayList<>();
    for (BackUpImage miniCloudBackUpImage : miniCloudBackUpImages) {
      
      pathsToDelete.add(miniCloudBackUpImage.getfSPath());
      
      syncBackUpImageDAO.deleteBackUpImage(cloudId, miniCloudBackUpImage,null,miniCloud);
    }
    for(BackUpImage backUpImage : backUpImagesListMCPath){
      
      pathsToDelete.add(backUpImage.getfSPath());
      
      syncBackUpImageDAO.deleteBackUpImage(cloudId, backUpImage,null,miniCloud);
    }
    for(String path : pathsToDelete){
        File file = new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia" +GeneralHelperConstant.CLOUD_PATH_SEPARATOR + path);
        file.delete();
        file = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName) + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + path);
        file.delete();
     }

  }
  /**
   * Deletes a revision record and then, for a file revision with a file given, its stored file. A
   * failed file delete throws FileOperationException with code 500 after the record is already
   * gone.
   */
  private void deleteFileRevisionPermanently(int cloudId, String cloudName, File file, FileRevision fileRevision) {
    fileRevisionDao.deleteRevision(cloudId, cloudName, fileRevision);
    if (!fileRevision.isFolder() && file != null) {
      if (!file.delete()) {
        throw new FileOperationException("coudlnt delete file", 500);
      }
    }
  }

  /**
   * Returns the latest revision of each file shared with the user, as elements. An unknown user
   * throws BaseException, and a user with no shares gets an empty list.
   */
  @Override
  public List<SharedFileImageElement> getAllFilesSharedWithMe(int cloudId, String cloudName, String userName) {
    List<SharedFileImageElement> elements = new ArrayList<SharedFileImageElement>();
    List<ObjectId> sharedFiles = new ArrayList<ObjectId>();
    User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

    if (user == null) {
      throw new BaseException("User not found");
    }

    List<UsersSharedFile> usersSharedFileList = usersSharedFileDao.getUsersSharedFile(cloudId, userName);
    for (UsersSharedFile file : usersSharedFileList) {
      sharedFiles.add(file.getSharedFileId());
    }

    if (!sharedFiles.isEmpty()) {
      List<FileRevision> fileElements = fileRevisionDao.getLatestByRevisionsByConsoIds(cloudId, cloudName, sharedFiles, user.getUserName());
      elements.addAll(convertToSharedFileElements(fileElements, cloudName,""));
    }
    return elements;
  }

  /**
   * Returns files the user shared: shared entries under each mapped mini cloud, shared entries
   * under each top-level folder that is not a mini cloud, and top-level items with a shared
   * timestamp that are marked as shared by the user. Ids are collected first, and their latest
   * revisions are read in one call. An unknown user throws BaseException.
   */
  @Override
  public List<SharedFileImageElement> getAllMySharedFiles(int cloudId, String cloudName, String userName) {
    List<SharedFileImageElement> elements = new ArrayList<SharedFileImageElement>();
    List<ObjectId> sharedFiles = new ArrayList<ObjectId>();

    User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
    if (user == null) {
      throw new BaseException("User not found");
    }
    List<UserCloudAccessControl> cloudAccessControls = userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId, cloudName, user.getUserId());
    for (UserCloudAccessControl cloudAccessControl : cloudAccessControls) {
      MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, cloudAccessControl.getMiniCloudFK());
      if (miniCloud == null) {
        continue;
      }
      String folderPath = "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloud.getMiniCloudName();
      List<ConsolidatedImage> consolidatedImages = consolidatedImageDao.getAllSharedFilesByDevicePath(cloudId, userName, cloudName, folderPath, true);
      if (consolidatedImages == null) {
        continue;
      }
      for (ConsolidatedImage consolidatedImage : consolidatedImages) {
        sharedFiles.add(consolidatedImage.getId());
      }
    }

    String base = "ZallaVia";
    List<ConsolidatedImage> consolidatedImages = consolidatedImageDao.getChildrenByFolder(cloudId, userName, cloudName, base);
    if (consolidatedImages == null) {
      return elements;
    }
    List<MiniCloud> clouds = miniCloudDao.getAllMiniCloud(cloudId, cloudName);
    List<String> miniCloudNames = new ArrayList<String>();
    for (MiniCloud cloud : clouds) {
      miniCloudNames.add(cloud.getMiniCloudName());

    }

    for (ConsolidatedImage image : consolidatedImages) {
      // Top-level folders that are not mini clouds are searched for shared entries. Any other
      // top-level item counts only itself, and only when it is shared by the user.
      if (!miniCloudNames.contains(image.getFileName()) && image.isFolder()) {
        String devicePath = "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + image.getFileName();
        List<ConsolidatedImage> consolidatedImages1 = consolidatedImageDao.getAllSharedFilesByDevicePath(cloudId, userName, cloudName, devicePath, true);
        if (consolidatedImages1 == null) {
          continue;
        }
        for (ConsolidatedImage consolidatedImage : consolidatedImages1) {
          sharedFiles.add(consolidatedImage.getId());
        }
      } else if (image.getSharedTimeStamp() != null && image.isSharedByMe()) {
        sharedFiles.add(image.getId());
      }
    }
    if (!sharedFiles.isEmpty()) {
      List<FileRevision> fileElements = fileRevisionDao.getLatestByRevisionsByConsoIds(cloudId, cloudName, sharedFiles, user.getUserName());
      elements.addAll(convertToSharedFileElements(fileElements, cloudName,""));
    }
    return elements;
  }

  /**
   * Maps revisions to shared-file elements and sets a thumbnail path for every entry, whatever its
   * type. A shared timestamp that is empty or not a number is left unset.
   */
  private List<SharedFileImageElement> convertToSharedFileElements(List<FileRevision> fileRevisions, String cloudName, String minicloudName) {

    List<SharedFileImageElement> sharedFileImageElements = new ArrayList<SharedFileImageElement>();

    for (FileRevision fileRevision : fileRevisions) {
      SharedFileImageElement element = new SharedFileImageElement();
      element.setCloudName(cloudName);
      element.setMiniCloudName(minicloudName);
      element.setDevicePath(fileRevision.getConsolidatedImage().getDevicePath());
      element.setFileName(fileRevision.getConsolidatedImage().getFileName());
      element.setFileSysPath(fileRevision.getfSPath());
      element.setThumbnailPath("/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision.getfSPath());
      
      try {
        String sharedTime = fileRevision.getConsolidatedImage().getSharedTimeStamp();
        if (sharedTime != null && !"".equals(sharedTime)) {
          long time = Long.parseLong(sharedTime);
          element.setSharedTimeStamp(time);
        }
      } catch (NumberFormatException e) {
        logger.trace("" + e);
        logger.error("Exception while converting to shared file elements " + e.getMessage());
      }
      sharedFileImageElements.add(element);
    }

    return sharedFileImageElements;
  }

/**
 * The name arrives before the path, but the DAO takes the path first. The delegates below swap the
 * two the same way.
 */
@Override
  public ConsolidatedImage getConsolidatedImage(int cloudId, String userName, String cloudName,String fileName, String destinationPath) {
	  return consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId, userName,cloudName,destinationPath,fileName);
  }
  
  @Override
  public ConsolidatedImage getExistingConsolidatedImage(int cloudId, String userName, String cloudName,String fileName, String destinationPath) {
	  return consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePath(cloudId, userName,cloudName,destinationPath,fileName);
  }
  
    @Override
    public BackUpImage getExistingSyncBackUpImage(int cloudId, String userName, String cloudName, String fileName,
      String destinationPath, User user, MiniCloud miniCloud) {
    return syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName, destinationPath,
        fileName, user, miniCloud);
    }

  @Override
  public ConsolidatedImage getExistingConsolidatedImageForFolder(int cloudId, String userName, String cloudName,
      String fileName, String destinationPath) {
    return consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userName, cloudName,
        destinationPath, fileName);
  }

  @Override
  public BackUpImage getExistingSyncBackUpImageForFolder(int cloudId, String userName,String cloudNameTemp, String fileName,
      String fileCompletePath, User user, MiniCloud miniCloud) {
    return syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloudId, userName,cloudNameTemp,fileCompletePath,fileName,user,miniCloud);
  }

	@Override
	public Boolean isDestinationPathExists(int cloudId, String userName, String cloudName, String path) {
		return consolidatedImageDao.isDestinationPathExists(cloudId, userName, cloudName, path);
	}

	@Override
	public boolean isSyncDestinationPathExists(int cloudId, String userName, String cloudName, String path, User user,
			MiniCloud miniCloud) {
		return syncBackUpImageDAO.isDestinationPathExists(cloudId, userName, cloudName, path, user, miniCloud);
	}

	/**
	 * Saves an audit entry. A non-empty mcName marks the entry as a mini cloud one and has one
	 * leading "_mc_" removed, so "_mc_Team" appends " inside minicloud Team" to the object text.
	 */
	private void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnUser, String actionUsingObject, long timeStamp, String fileCompletePath,
			boolean isPathInsideMC, String mcName) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		if (!StringUtils.isEmpty(mcName)) {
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

	/**
	 * An unknown id changes nothing.
	 */
	@Override
	public void updateRevisionComment(int cloudId, String cloudName, String revisionId, String comment, User user,
			MiniCloud miniCloud) {
		BackUpImage backUpImageVersion = syncBackUpImageDAO.getBackUpImageById(cloudId, revisionId, user, miniCloud);
		if (backUpImageVersion != null) {
			backUpImageVersion.setComment(comment);
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageVersion, user, miniCloud);
		}
	}

	/**
	 * Unshares by index pairs, name i with path i, so devicePathList must be at least as long as
	 * fileNameList. Shared images are looked up by cloud name with an empty second argument. Each
	 * match loses its user links in cloud 1 and is then deleted, and unmatched pairs are skipped.
	 */
	@Override
	public void unShareFileList(String cloudName, List<String> fileNameList,
			List<String> devicePathList) {
		if (fileNameList == null || fileNameList.isEmpty()) {
			return;
		}

		int size = fileNameList.size();
		SharedFileImage sharedFileImage;
		for (int indexOfFile = 0; indexOfFile < size; indexOfFile++) {
			sharedFileImage = sharedFileImageDao.getSharedFileImageByCloud(cloudName, "",
					fileNameList.get(indexOfFile), devicePathList.get(indexOfFile));

			if (sharedFileImage != null) {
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
	 * Builds not-present search entries, one per non-null revision, and each revision must carry a
	 * consolidated image. A null list gives an empty list.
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

	/**
	 * Like validateResourceFile, but the fallback asks the DAO whether the second segment of
	 * destinationPath is a mini cloud, and if so retries with an empty user name. A single-segment
	 * path makes list[1] throw; this is caught and logged, and the method then returns null.
	 */
	@Override
	public FileRevisionElement validateResourceFileForCopy(int cloudId, String userName, String cloudName, String fileName,
			String destinationPath, User user, MiniCloud miniCloud) {
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				destinationPath, fileName, user, miniCloud);
		if (backUpImage == null) {
			boolean isFileNameInsideMC = false;
			try {
				String [] list = destinationPath.split("/");
				
				logger.debug(" !!!!!!!!!!!!!!!!!! "+list[1]);
				 isFileNameInsideMC = syncBackUpImageDAO.isPathMiniCloud(cloudId, list[1], user, miniCloud);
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

	/**
	 * Sums, over the entry and its present subfolders, the counts areFilesInBlukrypt reports, and
	 * answers true when the sum is positive. The entry must exist, since its record is
	 * dereferenced.
	 */
	@Override
	public boolean areSyncFilesInBlukrypt(int cloudId, String cloudName, String userName, String path, String fileName,
			User user, MiniCloud miniCloud) {

		boolean areSyncFilesInBlukrypt = false;
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName,
				path, fileName, user, miniCloud);
		List<BackUpImage> folderList = new ArrayList<>();
		folderList.add(backUpImage);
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

	/**
	 * consId must be a 24-hex-digit ObjectId string; otherwise new ObjectId throws
	 * IllegalArgumentException. The cloud name is passed empty.
	 */
	@Override
	public FileRevision getLatestRevisionForConsId(int cloudId, String consId) {
		return fileRevisionDao.getLatestRevision(cloudId, "", new ObjectId(consId));
	}

	/**
	 * A null UUID or an unknown device gives null.
	 */
	@Override
	public String getDeviceNameByUUID(int cloudId, String cloudName, String deviceUUID) {
		String deviceName = null;
		if (deviceUUID != null) {
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
			if (device != null) {
				deviceName = device.getDeviceName();
			}
		}
		return deviceName;
	}

	/**
	 * Looks a backup up by id through backUpImageDao and returns null unless it exists and is
	 * present. Unlike the other validate methods, no revision id is set.
	 */
	@Override
	public FileRevisionElement validateResourceFile(int cloudId, String cloudNameTemp, String backupID) {
		FileRevisionElement fileRevisionElement = new FileRevisionElement();
		BackUpImage imageFile = backUpImageDao.getBackupFileForIDForValidate(cloudId,backupID);
		if (imageFile == null || !imageFile.isPresent()) {
			return null;
		}
		convertFileRevisionDomainToElement(imageFile, fileRevisionElement);
		return fileRevisionElement;
	}

	/**
	 * For a RESTORED record, returns the first record with the same path and name, in DAO order,
	 * whose status is neither RESTORED nor DELETED. If there is no such record, or the status is
	 * anything else, the given record comes back.
	 */
	private BackUpImage getLatestImageForDeletedFiles(int cloudId, String userName, BackUpImage backUpImage, User user,
			MiniCloud miniCloud) {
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
		
		// An unknown user is reported as not over the limit.
		User user = userDao.getUserInfoByName(cloudId,userName);
		if (user == null) {
			return false;
		}
		Double sizeUsedForUser = 0.0;
		SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId,user.getSyncPolicyName());

		logger.debug("$$$$$ syncPolicy $$$$$ "+syncPolicy);
		// A missing policy, or a policy limit of -1, skips the whole check, so the method returns false.
		if (syncPolicy != null && syncPolicy.getUserSizeAllowed() != -1){
		// A user without a sync overview gets one created at 0.0 and saved, along with the user,
		// before the check.
		if(user != null) {
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			if(userSyncOverView != null) {				
			sizeUsedForUser = userSyncOverView.getStorageUtilized() ;
			} else {
				userSyncOverView = new UserSyncOverView();
				userSyncOverView.setStorageUtilized(0.0d);
				user.setUserSyncOverView(userSyncOverView);
				userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId,userSyncOverView);
				userDao.saveUser(cloudId,cloudName,user);
			}
			
			
		}
		logger.debug(" new coming file size ...... "+newFileSizeAllowed);
		// Units: usage is divided by 1024, the policy limit in GB is multiplied by 1024, and
		// newFileSizeAllowed is added as is, so it is taken in MB. With usage 2,097,152, a limit
		// of 2 and a new 1 MB file, 2048 + 1 > 2048, so the limit is reached.
		int userSizeAllowed = syncPolicy.getUserSizeAllowed();
		double sizeUsedByUserInMb = getSizeinMbForSync(sizeUsedForUser);
		logger.debug(" Size for device user from pg ...... "+sizeUsedByUserInMb);
		double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
		logger.debug(" Size Allowed ...... "+userSizeAllowedInMb);
		if(sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
			logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ "+userSizeAllowedInMb);
			return true;
		}
		}
		
		return false;
	}
	

	/**
	 * Divides by 1024 and keeps two decimals through DecimalFormat("0.00"), so 1536 gives 1.50 and
	 * 1000 gives 0.98.
	 */
	public static double getSizeinMb(long size)
	{
		double m = (size/1024.0); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	/**
	 * Same as getSizeinMb for a double argument, so 2,097,152 gives 2048.00.
	 */
	public static double getSizeinMbForSync(double size)
	{
		double m = (size/1024); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	/**
	 * Multiplies by 1024 and keeps two decimals, so 5 gives 5120.00.
	 */
	public static double getGBSizeinMb(long size)
	{
		double m = (size*1024.0); 
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}
	
	/**
	 * The user must exist, because its policy name is read without a check.
	 */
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
	
	/**
	 * Adds the given deltas to the cloud-wide sync totals and to today's daily totals, creating
	 * either record when it is absent. Today is the start of the current day in the JVM's default
	 * time zone, so a call at 14:30 updates the record dated 00:00 of that day.
	 */
	@Override
	public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared, long filesDownloaded) {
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
		
		long currentTimeMillis = getStartofDay(System.currentTimeMillis());
		DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
		
		if (dailySyncOverview == null) {
			dailySyncOverview = new DailySyncOverView();
			dailySyncOverview.setTotalFilesShared(filesShared);
			dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
			// getStartofDay applied to a value already at midnight leaves it unchanged.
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
	 * Truncates a millisecond time to midnight of the same day, using the default time zone and
	 * calendar.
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
