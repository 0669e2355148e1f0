package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupAHDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupLogsDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.ExternalStorageFileImageDao;
import com.zallavia.pcbd.dao.PGInfoDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;

import jakarta.annotation.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class BackupServiceImpl implements BackupService {

	/**
	 * Used both as the stream buffer size and as the bytes-per-KB divisor in getVersions.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;
	private BackUpImageDao backUpImageDao;
	private BackupAHDao backupAHDao;
	private static final String WINDOWS_OS = "win";
	private ExternalStorageFileImageDao externalStorageFileImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private BackupBatchDao backupBatchDao;
	private static final String FILE_NOT_FOUND = "File not found";
	private static final String EXCEPTION = "Exception  :";
	public static final String DOWNLOAD_LOCATION = "support/failedFileslogs";
	public static final String PATH_SEPARATOR = "/";
	public static final String FILE_NAME = "failedFileslogs.zip";
	public static final String PRESCAN_COMMAND_EXECUTION = "PRESCAN_COMMAND_EXECUTION";
	private static final String MM_DD_YYYY = "MM/dd/yyyy";
	private static final String PARSE_EXCEPTION = " ParseException  :";
	Logger logger = LogManager.getLogger(BackupServiceImpl.class);
	private static final String PREFIX_HTTP = "http://";
	private static final String PREFIX_HTTPS = "https://";
	private static final Object lock = new Object();
	@Autowired
	CloudConfigRegistry registry;
	@Resource
	private PGInfoDao pgInfoDao;
	private DeviceDao deviceDao;
	@Autowired
	private UserDao userDao;
	private BackupPolicyDao backupPolicyDao;
	private BackupLogsDao backupLogsDao;
	@Resource
	SharedFileImageDao sharedFileImageDao;
	@Autowired
	private CloudDao cloudDao;
	@Resource
	private EventHubDao eventHubDao;

	public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
		this.backupBatchDao = backupBatchDao;
	}

	public void setBackupLogsDao(BackupLogsDao backupLogsDao) {
		this.backupLogsDao = backupLogsDao;
	}

	public DeviceDao getDeviceDao() {
		return deviceDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public BackUpImageDao getBackUpImageDao() {
		return backUpImageDao;
	}

	public ExternalStorageFileImageDao getExternalStorageFileImageDao() {
		return externalStorageFileImageDao;
	}

	public void setExternalStorageFileImageDao(ExternalStorageFileImageDao externalStorageFileImageDao) {
		this.externalStorageFileImageDao = externalStorageFileImageDao;
	}

	public BackupAHDao getBackupAHDao() {
		return backupAHDao;
	}

	public void setBackupAHDao(BackupAHDao backupAHDao) {
		this.backupAHDao = backupAHDao;
	}

	public ExternalStorageBackupFileDao getExternalStorageBackupFileDao() {
		return externalStorageBackupFileDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	public List<BackUpImage> getAlldeletedResourceRevision(int cloudId, String cloudName, Device device) {
		List<BackUpImage> backUpImages = backUpImageDao.getLatestFiles(cloudId, cloudName, device, false);
		List<BackUpImage> backUpImages2 = new ArrayList<BackUpImage>();
		boolean readPreference = false;
		// The cloud's secondary-read flag is passed through to the version query.
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getAlldeletedResourceRevision .......");
			readPreference = true;
		}

		for (BackUpImage backUpImage : backUpImages) {
			backUpImages2.addAll(backUpImageDao.getVersions(cloudId, cloudName, backUpImage.getFileName(),
					backUpImage.getDevicePath(), device, readPreference));
		}
		return backUpImages2;
	}

	@Override
	public List<BackupElement> getChildren(int cloudId, String cloudName, String folderPath, ObjectId deviceId,
			boolean isrestoreDeletedFile) {
		Device device = deviceDao.getDeviceById(cloudId, deviceId);
		logger.debug(deviceId + "============" + device.getDeviceUUID());
		List<BackUpImage> backUpImages = null;
		// A null or empty folderPath lists the device's top-level entries instead of a folder's
		// children.
		if (folderPath != null && !"".equals(folderPath)) {
			logger.debug("**************************************************************");
			backUpImages = backUpImageDao.getChildrenByFolder(cloudId, cloudName, folderPath, device,
					isrestoreDeletedFile);
		} else {
			logger.debug("============inside folde=++++++++++++++++++++++++++");
			backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, device, isrestoreDeletedFile);
		}

		if (backUpImages != null && !backUpImages.isEmpty()) {
			logger.debug("new backup images from DB : " + backUpImages.size());
			return getBackupElementsFromBackupImg(cloudId, backUpImages);
		} else {
			logger.debug("NO FILES FOR PATH ...." + folderPath + " device ID " + deviceId);
		}
		// Returns null rather than an empty list when nothing is found, so callers must check for
		// null.
		return null;
	}

	@Override
	public List<BackupElement> getVersions(int cloudId, String cloudName, String fileName, String folderPath,
			Device device, String serverModifiedTime) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
			logger.debug(" Readpreference to Secondary getVersions .......");
		}
		long modifiedTime = 0;
		if (!StringUtils.isEmpty(serverModifiedTime)) {
			modifiedTime = Long.parseLong(serverModifiedTime);
		}
		logger.debug("........serverModifiedTime....." + serverModifiedTime);
		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, fileName, folderPath, device,
				readPreference);
		if (backUpImages != null && !backUpImages.isEmpty()) {
			List<BackupElement> backupElements = new ArrayList<BackupElement>();
			for (BackUpImage b : backUpImages) {
				logger.debug(".........." + b.getLastServerModifiedTime());
				// A bound of 0 means no filtering. Otherwise only versions modified at or before
				// the bound are kept, and a later version is dropped.
				if (modifiedTime == 0 || b.getLastServerModifiedTime() <= modifiedTime) {
					BackupElement backupElement = new BackupElement();
					// Copies matching properties first, so the explicit setters below override the
					// copied values.
					BeanUtils.copyProperties(b, backupElement);
					// Only files with a size of 0 but a byte count get a size derived in KB. For
					// example, 1500 bytes gives 1. 500 bytes gives 0, which is raised to the
					// minimum of 1.
					if (!b.isFolder() && b.getSize() == 0 && b.getSizeInBytes() > 0) {
						long filesizeInKB = (long) Math
								.ceil(b.getSizeInBytes() / BackupServiceImpl.BUFFER_CHUNK_SIZE);
						if (filesizeInKB <= 0) {
							filesizeInKB = 1;
						}
						backupElement.setSize(filesizeInKB);
					}
					backupElement.setFileCompletePath(b.getDevicePath());
					backupElement.setFileName(b.getFileName());
					backupElement.setFileUserOwner(b.getUserName());
					Device device1;
					// Without a device UUID on the record, the device embedded in it is used.
					// Otherwise the device is looked up by UUID.
					if (b.getDeviceUUID() == null) {
						device1 = b.getDevice();
					} else {
						device1 = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, b.getDeviceUUID());
					}
					backupElement.setFileDeviceOwner(device1.getDeviceName());
					// only for image and video file
					String extension = FilenameUtils.getExtension(b.getFileName());
					// The thumbnail path has the form "/t/backup", separator, device UUID,
					// separator, fSPath.
					if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
						backupElement.setThumbnailPath(
								"/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getDeviceUUID()
										+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
					}
					List<ChunkFileInfoElement> chunks = new ArrayList<ChunkFileInfoElement>();
					backupElement.setChunkFiles(new ArrayList<ChunkFileInfoElement>());
					backupElement.getChunkFiles().addAll(chunks);
					backupElement.setExternalStorage(b.isExternalStorage());
					backupElement.setBackupId(b.getId().toString());
					backupElements.add(backupElement);
				}

			}
			return backupElements;
		} else {
			return null;
		}
	}

	@Override
	public BackupElement getBackUpImageInfo(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
			logger.debug(" Readpreference to Secondary getBackUpImageInfo .......");
		}
		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, fileName, devicePath, device,
				readPreference);
		if (backUpImages != null && !backUpImages.isEmpty()) {
			BackUpImage backUpImage = backUpImages.get(0);
			BackupElement backupElement = new BackupElement();
			BeanUtils.copyProperties(backUpImage, backupElement);
			backupElement.setFileCompletePath(backUpImage.getDevicePath());
			backupElement.setFileName(backUpImage.getFileName());
			// Unlike getVersions, this sets the id rather than the backupId.
			backupElement.setId(backUpImage.getId().toString());
			// only for image and video file
			String extension = FilenameUtils.getExtension(backUpImage.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				backupElement.setThumbnailPath(
						"/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getDeviceUUID()
								+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath());

			}
			return backupElement;
		} else {
			return null;
		}
	}

	@Override
	public List<BackUpImage> getExistingFieldsComparingWithTable(int cloudId, String cloudName,
			List<FileElement> fileElementList, Device device) {

		List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
		List<String> md5List = new ArrayList<String>();
		for (FileElement fileElement : fileElementList) {
			// Skips empty checksums and the literal text "null", so neither is sent to the lookup.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(fileElement.getMd5checksum())
					&& !"null".equals(fileElement.getMd5checksum())) {
				md5List.add(fileElement.getMd5checksum());
			}
		}
		logger.debug("Before getting the Backup file list.....md5 list size" + md5List.size());
		List<BackUpImage> list = backUpImageDao.getBackupImageForMd5s(cloudId, device.getUserName(), md5List);
		logger.debug("After getting the Backup file list sizee....." + list.size());
		for (BackUpImage backUpImage : list) {
			// The DAO result is filtered again so only records owned by this device's user and
			// still present are returned.
			if (backUpImage.getUserName().equals(device.getUserName()) && backUpImage.isPresent()) {
				backUpImages.add(backUpImage);
			}
		}
		logger.debug("After filtering the Backup file list size....." + backUpImages.size());
		return backUpImages;
	}

	@Override
	public List<BackUpImage> getAllBackUpDataForDevice(int cloudId, String cloudName, Device device) {
		return backUpImageDao.getAllBackUpDataForDevice(cloudId, cloudName, device);

	}

	@Override
	public BackupListElement getChildrenByFolder(int cloudId, String cloudName, String folderPath, Device device) {
		BackupListElement backupListElement = new BackupListElement();
		List<BackupElement> backupElements = new ArrayList<BackupElement>();
		List<BackUpImage> backUpImages;
		if (folderPath != null && !"".equals(folderPath)) {
			backUpImages = backUpImageDao.getChildrenByFolder(cloudId, cloudName, folderPath, device, true);
		} else {
			backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, device, true);
		}
		for (BackUpImage backUpImage : backUpImages) {
			BackupElement backupElement = new BackupElement();
			backupElement.setBaseBackup(backUpImage.isBaseBackup());
			backupElement.setFileName(backUpImage.getFileName());
			backupElement.setFileCompletePath(backUpImage.getDevicePath());
			backupElement.setFolder(backUpImage.isFolder());
			backupElement.setLastServerModifiedTime(backUpImage.getLastServerModifiedTime());
			backupElement.setLastClientModifiedTime(backUpImage.getLastClientModifiedTime());
			backupElement.setMd5Checksum(backUpImage.getMd5Checksum());
			backupElement.setStatus(backUpImage.getStatus());
			backupElement.setSize(backUpImage.getSize());
			backupElement.setPresent(backUpImage.isPresent());
			backupElement.setfSPath(backUpImage.getfSPath());
			// only for image and video file
			String extension = FilenameUtils.getExtension(backUpImage.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				backupElement.setThumbnailPath(
						"/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getDeviceUUID()
								+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath());
			}
			backupElements.add(backupElement);
		}
		backupListElement.setFileElementList(backupElements);
		return backupListElement;
	}

	@Override
	public BackUpImage getBackUpImage(int cloudId, String cloudName, String fileName, String folderPath,
			String deviceUUID) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}
		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath, deviceUUID,
				readPreference);
	}

	@Override
	public void createParentsAndSaveEntry(int cloudId, String cloudName, BackUpImage backUpImage) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage);
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, backUpImage.getDeviceUUID());
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					backUpImage.getDeviceUUID());
			if (fileElementList != null && !fileElementList.isEmpty()) {
				createParentFolders(cloudId, cloudName, fileElementList, device);
			}
		}
		// The entry is saved after any parent folders are created.
		backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);
	}

	@Override
	public BackUpImage readFromBackUpTable(int cloudId, String cloudName, String relativePath, String fileName,
			Device device) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary readFromBackUpTable .......");
			readPreference = true;
		}
		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, relativePath,
				device.getDeviceUUID(), readPreference);
	}

	@Override
	public void createRevisionForFile(int cloudId, String cloudName,
									  File intermediateUploadPath, BackUpImage backUpImage, long fileSize)
			throws IOException {
		createParentsAndSaveEntry(cloudId, cloudName, backUpImage);

		// The base path is concatenated directly with the device UUID. If it does not end with a
		// separator, the UUID is joined onto the last folder name.
		String path = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
				+ backUpImage.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
		// now move the file from intermediate folder to original folder.
		// first need to create the parent folder
		File backupFile = new File(path);
		File parentFolderInOriginalCompleteUploadFolder = backupFile.getParentFile();
		// The parent directory is created first so the move has a target folder.
		if (!parentFolderInOriginalCompleteUploadFolder.exists()) {
			parentFolderInOriginalCompleteUploadFolder.mkdirs();
		}
		// now we can move to the correct folder.
		FileUtils.moveFile(intermediateUploadPath, backupFile);

	}

	@Override
	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName,
														File intermediateUploadPath, BackUpImage backUpImage, long fileSize)
			throws IOException {
		// No file is moved here. Only the catalogue entry is written, and fileSize and
		// intermediateUploadPath are not used.
		ObjectId id =  createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage);
		return id;
	}

	/**
	 * Same parent handling as createParentsAndSaveEntry, but the entry is marked as external
	 * storage before it is saved.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId, String cloudName,
															   BackUpImage backUpImage) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage);
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, backUpImage.getDeviceUUID());
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					backUpImage.getDeviceUUID());
			if (fileElementList != null && !fileElementList.isEmpty()) {
				createParentFolders(cloudId, cloudName, fileElementList, device);
			}
		}
		backUpImage.setExternalStorage(true);
		backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);
		// The id is read after the save.
		return backUpImage.getId();
	}


	@Override
	public DownloadTO restoreFileForExternalStorage(int cloudId, String cloudName, String fileName, String folderPath1,
			Device device, String accessToken) {

		String folderPath = folderPath1;

		File file = null;
		BufferedInputStream inputStream = null;
		long fileSize = 0;
		String fileMD5 = null;
		logger.debug(" @@@@@ Folder path for external Storage " + folderPath);

		// The path is converted once, and both the external-storage lookup and the backup lookup
		// use the converted form.
		folderPath = PathConversionHelper.getServerCompatiblePath(folderPath, false);
		ExternalStorageFileImage externalStorageFileImage = externalStorageFileImageDao
				.getExternalStorageFileImage(cloudId, cloudName, folderPath, fileName, device.getId());

		// A missing external-storage record ends the restore with code 507.
		if (externalStorageFileImage == null)
			throw new ParacloudBackupException("File not found" + folderPath, 507);

		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary restoreFileForExternalStorage .......");
			readPreference = true;
		}

		BackUpImage backUpImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath,
				device.getDeviceUUID(), readPreference);

		// Without a backup record, file stays null, so the result carries no stream, a size of 0
		// and a null checksum.
		if (backUpImage != null) {
			String completeServerPath = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
					+ device.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
			fileMD5 = backUpImage.getMd5Checksum();

			file = new File(completeServerPath);
		}
		// The content is read from external storage using the access token and then decrypted.
		inputStream = getInputStreamFromExternalStorage(accessToken, inputStream, externalStorageFileImage);

		File decryptedFile = getDecryptedFile(cloudId, cloudName, device, file, inputStream);

		String mimeType = new MimetypesFileTypeMap().getContentType(file);

		BufferedInputStream decryptedStream = null;

		if (file != null) {
			// The reported size is the length of the stored file at the backup path, not the
			// length of the decrypted file.
			fileSize = file.length();

			try {
				// If opening the decrypted file fails, the error is logged and the returned stream
				// is null.
				decryptedStream = new BufferedInputStream(new FileInputStream(decryptedFile),
						BackupServiceImpl.BUFFER_CHUNK_SIZE);
			} catch (FileNotFoundException e) {
				logger.trace(" Unable to get decrypt file stream " + e);
				logger.error(" Unable to get decrypt file stream " + file.getName(), e);
			}
		} else {
			logger.debug("The file is not exist");
		}

		DownloadTO downloadTO = new DownloadTO(mimeType, decryptedStream, fileSize, fileMD5);
		List<Object> downloadReturnList = new ArrayList<Object>();
		downloadReturnList.add(decryptedStream);
		downloadReturnList.add(mimeType);
		downloadReturnList.add(String.valueOf(fileSize));
		downloadReturnList.add(fileMD5);
		return downloadTO;

	}


}
