/*
 * Spring service for the backup side of the product. It reads and writes backed-up file and mail
 * records through the injected DAOs, builds client-facing elements from them, restores files from
 * the server backup folder or from external storage, and turns batch and attempt records into
 * activity-history rows with status text, percentages and sizes. Most methods take a cloudId and
 * use the CloudConfigRegistry for per-cloud settings such as the secondary read preference and the
 * backup base folder. Entries saved through createParentsAndSaveEntry get any missing ancestor
 * folder records first. Folder listings and restorable sizes walk the folder tree with parallel
 * streams that fill shared synchronized lists.
 */
package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.httpclient.util.HttpClientUtil;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.ActionStatusElement;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BackupAttemptElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.paracloud.element.MailAttachmentElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.paracloud.element.StatisticsElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.paracloud.util.PathGenerator;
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
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackUpImageUQ;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MailPreview;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import jakarta.activation.MimetypesFileTypeMap;
import jakarta.annotation.Resource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class BackupServiceImpl implements BackupService {

	/**
	 * Used as the read buffer size for restore streams and as the divisor when getVersions derives
	 * a size from a byte count.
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
	/**
	 * Path pieces for failed-file log storage; storeFailedFilesLogForRequestId builds the same
	 * location from string literals.
	 */
	public static final String DOWNLOAD_LOCATION = "support/failedFileslogs";
	public static final String PATH_SEPARATOR = "/";
	public static final String FILE_NAME = "failedFileslogs.zip";
	public static final String PRESCAN_COMMAND_EXECUTION = "PRESCAN_COMMAND_EXECUTION";
	private static final String MM_DD_YYYY = "MM/dd/yyyy";
	private static final String PARSE_EXCEPTION = " ParseException  :";
	Logger logger = LogManager.getLogger(BackupServiceImpl.class);
	private static final String PREFIX_HTTP = "http://";
	private static final String PREFIX_HTTPS = "https://";
	/**
	 * Shared by every instance of the class; writeIntoFile holds it so appends from parallel
	 * threads to the same text file do not interleave.
	 */
	private static final Object lock = new Object();
	/**
	 * Per-cloud configuration, looked up by cloudId for the secondary read-preference flag, the
	 * backup base folder, the service URL, the HTTP flag and the multi-tenancy flag.
	 */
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

	@Autowired
	public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
		this.backupBatchDao = backupBatchDao;
	}

	@Autowired
	public void setBackupLogsDao(BackupLogsDao backupLogsDao) {
		this.backupLogsDao = backupLogsDao;
	}

	public DeviceDao getDeviceDao() {
		return deviceDao;
	}

	@Autowired
	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	@Autowired
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public BackUpImageDao getBackUpImageDao() {
		return backUpImageDao;
	}

	public ExternalStorageFileImageDao getExternalStorageFileImageDao() {
		return externalStorageFileImageDao;
	}

	@Autowired
	public void setExternalStorageFileImageDao(ExternalStorageFileImageDao externalStorageFileImageDao) {
		this.externalStorageFileImageDao = externalStorageFileImageDao;
	}

	public BackupAHDao getBackupAHDao() {
		return backupAHDao;
	}

	@Autowired
	public void setBackupAHDao(BackupAHDao backupAHDao) {
		this.backupAHDao = backupAHDao;
	}

	public ExternalStorageBackupFileDao getExternalStorageBackupFileDao() {
		return externalStorageBackupFileDao;
	}

	@Autowired
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}

	@Autowired
	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * Collects the versions of every latest file on the device. The latest-file query is made with
	 * its last flag false, and each version query forwards the cloud's secondary read setting. An
	 * empty latest list gives an empty result.
	 */
	@Override
	public List<BackUpImage> getAlldeletedResourceRevision(int cloudId, String cloudName, Device device) {
		List<BackUpImage> backUpImages = backUpImageDao.getLatestFiles(cloudId, cloudName, device, false);
		List<BackUpImage> backUpImages2 = new ArrayList<BackUpImage>();
		boolean readPreference = false;
		// This pattern repeats through the class: the cloud's isReadPreferenceFromSecondary value
		// is turned into the read-preference argument the DAO version and lookup queries take.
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

	/**
	 * Lists the children of a folder, or the device's top-level entries when folderPath is null or
	 * empty. The results are converted by getBackupElementsFromBackupImg, which drops names found
	 * in the sample-file list. Returns null, not an empty list, when the DAO finds nothing. The
	 * device must resolve, because its UUID is read for logging before any query runs.
	 */
	@Override
	public List<BackupElement> getChildren(int cloudId, String cloudName, String folderPath, ObjectId deviceId,
			boolean isrestoreDeletedFile) {
		Device device = deviceDao.getDeviceById(cloudId, deviceId);
		logger.debug(deviceId + "============" + device.getDeviceUUID());
		List<BackUpImage> backUpImages = null;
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
		return null;
	}

	/**
	 * Builds one BackupElement per stored version of a file. When serverModifiedTime holds a
	 * number, only versions whose lastServerModifiedTime is at or before it are kept; an empty
	 * string keeps every version. Returns null when the DAO finds no versions, and an empty list
	 * when all of them are newer than the cutoff.
	 */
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
			// There is no catch around this parse, so non-numeric text raises
			// NumberFormatException to the caller.
			modifiedTime = Long.parseLong(serverModifiedTime);
		}
		logger.debug("........serverModifiedTime....." + serverModifiedTime);
		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, fileName, folderPath, device,
				readPreference);
		if (backUpImages != null && !backUpImages.isEmpty()) {
			List<BackupElement> backupElements = new ArrayList<BackupElement>();
			for (BackUpImage b : backUpImages) {
				logger.debug(".........." + b.getLastServerModifiedTime());
				// Zero stands for "no cutoff", so a caller cannot ask for versions up to time
				// zero.
				if (modifiedTime == 0 || b.getLastServerModifiedTime() <= modifiedTime) {
					BackupElement backupElement = new BackupElement();
					BeanUtils.copyProperties(b, backupElement);
					// Applies to files whose size field is zero but whose byte count is positive.
					// The size is derived from sizeInBytes and raised to at least 1.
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
					// Records without a device UUID carry their own Device. Otherwise the owner
					// device is looked up by UUID, and its name becomes fileDeviceOwner.
					if (b.getDeviceUUID() == null) {
						device1 = b.getDevice();
					} else {
						device1 = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, b.getDeviceUUID());
					}
					backupElement.setFileDeviceOwner(device1.getDeviceName());
					// only for image and video file
					String extension = FilenameUtils.getExtension(b.getFileName());
					// Thumbnail paths are built only for image and video extensions, as
					// "/t/backup", separator, device UUID, separator, fSPath.
					if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
						backupElement.setThumbnailPath(
								"/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getDeviceUUID()
										+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
					}
					// The element gets a fresh, empty chunk list here. Chunk files are copied only
					// in getBackupElementsFromBackupImg.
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

	/**
	 * Returns the first version the DAO lists for the file, or null when there are none. The
	 * element carries the record id as a string and a thumbnail path for images and videos. Which
	 * version comes first depends on the DAO's ordering.
	 */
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

	/**
	 * Finds server records that already hold content matching the incoming files by MD5. Checksums
	 * that are empty or the literal text "null" are not sent to the query. The DAO result is
	 * filtered again so only records owned by the device's user and marked present are returned.
	 */
	@Override
	public List<BackUpImage> getExistingFieldsComparingWithTable(int cloudId, String cloudName,
			List<FileElement> fileElementList, Device device) {

		List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
		List<String> md5List = new ArrayList<String>();
		for (FileElement fileElement : fileElementList) {
			if (!org.apache.commons.lang3.StringUtils.isEmpty(fileElement.getMd5checksum())
					&& !"null".equals(fileElement.getMd5checksum())) {
				md5List.add(fileElement.getMd5checksum());
			}
		}
		logger.debug("Before getting the Backup file list.....md5 list size" + md5List.size());
		List<BackUpImage> list = backUpImageDao.getBackupImageForMd5s(cloudId, device.getUserName(), md5List);
		logger.debug("After getting the Backup file list sizee....." + list.size());
		for (BackUpImage backUpImage : list) {
			// The user-name comparison calls equals on the record's user name, so every returned
			// record must carry one.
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

	/**
	 * Differs from getChildren in three ways: it always passes true for the deleted-file flag, it
	 * copies a fixed set of fields instead of all bean properties, and it wraps the list in a
	 * BackupListElement even when the list is empty.
	 */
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

	/**
	 * Single-record lookup by file name, parent path and device UUID, with the secondary read
	 * setting forwarded. getParentFile and getParentfolders use it to decide whether a folder
	 * record already exists.
	 */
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

	/**
	 * Saves a record after making sure its folder chain exists. When the parent record is missing
	 * or marked not present, getParentfolders collects the missing ancestors and
	 * createParentFolders saves them. The record itself is saved last.
	 */
	@Override
	public void createParentsAndSaveEntry(int cloudId, String cloudName, BackUpImage backUpImage) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage);
		// The device is resolved from the record's own UUID and used both for the ancestor saves
		// and for the final save.
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, backUpImage.getDeviceUUID());
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					backUpImage.getDeviceUUID());
			if (fileElementList != null && !fileElementList.isEmpty()) {
				createParentFolders(cloudId, cloudName, fileElementList, device);
			}
		}
		backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);
	}

	/**
	 * Same lookup as getBackUpImage, keyed on the device's UUID. relativePath is passed as the
	 * parent path unchanged.
	 */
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

	/**
	 * Records a new revision, then moves the uploaded temporary file to its storage place: the
	 * cloud's backup base folder, the device UUID, a separator, then fSPath. The database entry is
	 * written before the move, so a failing move leaves the entry saved without a file at that
	 * path.
	 */
	@Override
	public void createRevisionForFile(int cloudId, String cloudName,
									  File intermediateUploadPath, BackUpImage backUpImage, long fileSize)
			throws IOException {
		createParentsAndSaveEntry(cloudId, cloudName, backUpImage);

		String path = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
				+ backUpImage.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
		// now move the file from intermediate folder to original folder.
		// first need to create the parent folder
		File backupFile = new File(path);
		File parentFolderInOriginalCompleteUploadFolder = backupFile.getParentFile();
		// mkdirs creates every missing folder below the base path. If creation fails, the error
		// surfaces when moveFile runs.
		if (!parentFolderInOriginalCompleteUploadFolder.exists()) {
			parentFolderInOriginalCompleteUploadFolder.mkdirs();
		}
		// now we can move to the correct folder. The moveFile method of Commons IO throws if the
		// destination already exists, and that file holds the same content.
		if (backupFile.exists()) {
			FileUtils.deleteQuietly(intermediateUploadPath);
		} else {
			FileUtils.moveFile(intermediateUploadPath, backupFile);
		}

	}

	/**
	 * For external backups only the database side is handled. The entry is saved through
	 * createParentsAndSaveEntryForExternalBackup and its id is returned; no local file is moved.
	 */
	@Override
	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName,
														File intermediateUploadPath, BackUpImage backUpImage, long fileSize)
			throws IOException {
		ObjectId id =  createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage);
		return id;
	}

	/**
	 * Same ancestor handling as createParentsAndSaveEntry, but the external-storage flag is set
	 * before the save. Returns the id the record holds after the save call.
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
		return backUpImage.getId();
	}


	/**
	 * Restores a file kept in external storage. A missing external image record throws a 507
	 * error, and so does a failure to open the remote source. When a matching local backup record
	 * exists, the returned stream reads the same-named file in the device's "decrypted" folder,
	 * and the MIME type and size come from the original backup file. Without a local record, the
	 * DownloadTO carries nulls and a size of zero.
	 */
	@Override
	public DownloadTO restoreFileForExternalStorage(int cloudId, String cloudName, String fileName, String folderPath1,
			Device device, String accessToken) {

		String folderPath = folderPath1;

		File file = null;
		BufferedInputStream inputStream = null;
		long fileSize = 0;
		String fileMD5 = null;
		logger.debug(" @@@@@ Folder path for external Storage " + folderPath);

		// Both the external-image lookup and the backup-record lookup use the server-compatible
		// form of the path.
		folderPath = PathConversionHelper.getServerCompatiblePath(folderPath, false);
		ExternalStorageFileImage externalStorageFileImage = externalStorageFileImageDao
				.getExternalStorageFileImage(cloudId, cloudName, folderPath, fileName, device.getId());

		if (externalStorageFileImage == null)
			throw new ParacloudBackupException("File not found" + folderPath, 507);

		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary restoreFileForExternalStorage .......");
			readPreference = true;
		}

		BackUpImage backUpImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath,
				device.getDeviceUUID(), readPreference);

		if (backUpImage != null) {
			String completeServerPath = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
					+ device.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
			fileMD5 = backUpImage.getMd5Checksum();

			file = new File(completeServerPath);
		}
		// The remote source is opened even when no local record exists, so an unreachable source
		// fails the restore with 507 in either case.
		inputStream = getInputStreamFromExternalStorage(accessToken, inputStream, externalStorageFileImage);

		String mimeType = file == null ? null : new MimetypesFileTypeMap().getContentType(file);

		BufferedInputStream decryptedStream = null;

		if (file != null) {
			File decryptedFile = getDecryptedFile(cloudId, cloudName, device, file, inputStream);
			// fileSize is the length of the original backup file, not of the decrypted copy that
			// the stream reads.
			fileSize = file.length();

			try {
				decryptedStream = new BufferedInputStream(new FileInputStream(decryptedFile),
						BackupServiceImpl.BUFFER_CHUNK_SIZE);
			} catch (FileNotFoundException e) {
				// A missing decrypted file is only logged. The returned DownloadTO then holds a
				// null stream, which callers must check for.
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

	/**
	 * Works out where the decrypted copy of a backup file lives: a "decrypted" folder directly
	 * under the device folder in the cloud's backup base path, holding a file of the same name.
	 * The folder is created with mkdir, so the device folder must already exist. The file itself
	 * is not created here.
	 */
	private File getDecryptedFile(int cloudId, String cloudName,Device device,File file, BufferedInputStream inputStream) {
		String path = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
				+ device.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		File decryptedDir = new File(path + "decrypted");
		if (!decryptedDir.exists()) {
			decryptedDir.mkdir();
		}
		return new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName());
	}

	/**
	 * Opens the external file source. With a non-empty access token, the content is fetched
	 * through downloadFile with a bearer header; otherwise the source URL is opened directly with
	 * a 1024-byte buffer. Any exception, including one raised by a null token, becomes a
	 * ParacloudBackupException with code 507.
	 */
	private BufferedInputStream getInputStreamFromExternalStorage(String accessToken,
			BufferedInputStream inputStream, ExternalStorageFileImage externalStorageFileImage) {

		BufferedInputStream inputStream1 = inputStream;
		try {

			if (!accessToken.isEmpty()) {
				inputStream1 = new BufferedInputStream(downloadFile(externalStorageFileImage.getFileSource(), accessToken));
			} else {
				inputStream1 = new BufferedInputStream(new URL(externalStorageFileImage.getFileSource()).openStream(),
						1024);

			}
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			throw new ParacloudBackupException("Error trying to Open file " + ex.getMessage(),
					507);
		}
		return inputStream1;
	}

	/**
	 * Function which actually downloads the file
	 */
	private InputStream downloadFile(String source, String accessToken) {

		CloseableHttpResponse response = null;
		HttpGet get = null;
		try {
			// Each call builds its own client. The whole response body is buffered into memory
			// before the client closes, so a large file is held entirely in the heap. An
			// IOException returns null, and the response is still closed in finally.
			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			get = new HttpGet(source);
			get.addHeader("Authorization", "Bearer " + accessToken);
			response = httpclient.execute(get);

			HttpEntity entity = response.getEntity();
			// the content is read before the client and the response are closed
			InputStream content = new ByteArrayInputStream(EntityUtils.toByteArray(entity));
			httpclient.close();
			return content;

		} catch (IOException e) {
			logger.trace(" Download File file " + e);
			logger.error(" Download File file " + e.getMessage());
			return null;
		} finally {
			closeResponse(response);
		}
	}

	/**
	 * function to close the response
	 * 
	 * @param result
	 */
	private void closeResponse(CloseableHttpResponse result) {
		// Null responses are ignored and close failures are only logged, so this can run in a
		// finally block without replacing the original outcome.
		if (result != null) {
			try {
				result.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Restores a file from the server backup folder. The record must exist and be marked present,
	 * and its file must exist on disk under the base folder, device UUID and fSPath. Any failure
	 * throws ParacloudBackupException "File not found" with code 507. The returned DownloadTO owns
	 * an open buffered stream that the caller must close.
	 */
	@Override
	public DownloadTO restoreFile(int cloudId , String cloudName,String fileName, String folderPath1, Device device) {
		String folderPath = folderPath1;
		BufferedInputStream inputStream =null;
		// convert folderpath (DB/client side path) into server side path
		folderPath = PathConversionHelper.getServerCompatiblePath(folderPath, false);
		
		//Fetching backupImage from backupImage object
		boolean readPreference = false;
		if(registry.get(cloudId).isReadPreferenceFromSecondary()){
			logger.debug(" Readpreference to Secondary restoreFile .......");
			readPreference = true;
		}		
		BackUpImage backUpImage = backUpImageDao.getBackUpImageForFile(cloudId,cloudName, fileName, folderPath, device.getDeviceUUID(), readPreference);
		if (backUpImage != null) {
			// if in backup image isPresent is true, then file will be restored else not.
			boolean isFilePresent = backUpImage.isPresent();
			String fileMD5 = backUpImage.getMd5Checksum();
			// Generate the complete file path base folder combined with client-id
			String completeServerPath = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
					+ device.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
			File file = new File(completeServerPath);
			// A record marked not present is refused even when its file is still on disk.
			if (file.exists() && isFilePresent) {
				String mimeType = new MimetypesFileTypeMap().getContentType(file);
				long fileSize = file.length();
				try {
					inputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_CHUNK_SIZE);
				} catch (FileNotFoundException e) {
					throw new ParacloudBackupException("File not found", 507);
				}
				
				DownloadTO downloadTO = new DownloadTO(mimeType, inputStream, fileSize, fileMD5);
				List<Object> downloadReturnList = new ArrayList<Object>();
				downloadReturnList.add(inputStream); // element 0
				downloadReturnList.add(mimeType);// element 1
				downloadReturnList.add(String.valueOf(fileSize));// element 2
				downloadReturnList.add(fileMD5); // element 3
				return downloadTO;
				
			} else {
				throw new ParacloudBackupException("File not found", 507);
			}
		} else {
			throw new ParacloudBackupException("File not found", 507);
		}

	}
	

	/**
	 * Saves all records in one DAO batch call with the deviceDest value. The configured write
	 * delay is only reported in the log here.
	 */
	@Override
	public void saveBatchEntry(int cloudId,String cloudName,List<BackUpImage> backUpImages,String deviceDest) {

		logger.debug(" Delay time  added ......... " + registry.get(cloudId).getPGWriteDelayTime()
				+ " for number of files ... " + backUpImages.size());

		backUpImageDao.saveBackupImageInBatch(cloudId,backUpImages,deviceDest);

	}

	/**
	 * Saves a record for each folder element that has no present record yet. New records are built
	 * by ObjectConversionHelper with status ADDED and an fSPath derived from the element's
	 * checksum. For folders produced by getParentfolders, that checksum is the text "null".
	 */
	@Override
	public void createParentFolders(int cloudId , String cloudName,List<BackupElement> fileElementList, Device device) {

		for (BackupElement fileElement : fileElementList) {
			BackUpImage oldBckupImage;
			// Elements without a complete path, such as the topmost ancestor getParentfolders
			// produces, are looked up through the DAO's null-path query instead of the normal one.
			if(fileElement.getFileCompletePath()==null){
				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName, fileElement.getFileName(), device.getDeviceUUID());
			}else{
				boolean readPreference = false;
				if(registry.get(cloudId).isReadPreferenceFromSecondary()){

					readPreference = true;
				}		
				oldBckupImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileElement.getFileName(), fileElement.getFileCompletePath(), device.getDeviceUUID(), readPreference);
			}
			// A record that exists but is marked not present is replaced by a new save rather than
			// updated here.
			if (oldBckupImage == null || !(oldBckupImage.isPresent())) {
				BackUpImage backUpImage = new BackUpImage();
				ObjectConversionHelper.convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device,
						false, PathGenerator.getFsPath(fileElement.getMd5Checksum()), CPHelperConstant.REVISION_STATUS.ADDED.toString());
				backUpImageDao.saveImageToBackUpDao(cloudId, cloudName,backUpImage, device);

			}
		}

	}

	/**
	 * Registers a folder the client selected as a base backup folder. An existing present record
	 * that is not yet a base folder is flagged, given the device's user and saved, returning
	 * false. One that already is a base folder returns true. Otherwise the missing ancestors are
	 * created and a new present folder record with status ADDED is saved, returning false. The
	 * element is converted with true as the flag whenever the lower-cased OS type does not contain
	 * "win".
	 */
	@Override
	public BackupRequestTO checkIfBaseFolderExists(int cloudId , String cloudName,Device device, BackupElement fileElement) {

		
		// we will be receiving the value of file complete path in client side format
		// and we need to convert it to server side before we do the processing
		fileElement.setFileCompletePath(
				PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), false));

		// Get the backupimage for the received file complete path and name
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileElement.getFileName(), fileElement.getFileCompletePath(),
				device.getDeviceUUID());

		if (backUpImage != null) {
			// we will check if that it is present and is base folder is set as true
			if (backUpImage.isPresent()) {
				// if it is present and not marked as base folder we will mark it as base folder
				// and set it is true in Database
				if (!backUpImage.isBaseBackup()) {
					backUpImage.setBaseBackup(true);
					backUpImage.setUserName(device.getUserName());
					createParentsAndSaveEntry(cloudId, cloudName,backUpImage);
					return new BackupRequestTO(
							ObjectConversionHelper.convertBackUpImageToBackupElement(backUpImage,
									!device.getOsType().toLowerCase().contains("win")),
							false);					
				} else {
					return new BackupRequestTO(ObjectConversionHelper.convertBackUpImageToBackupElement(backUpImage,
							!device.getOsType().toLowerCase().contains("win")), true);
				}
			}
		}
		// first we will check if parent files exists and create parent folder also if
		// required.
		List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device.getDeviceUUID());
		// The ancestors named by the folder's own path are saved first, so
		// createParentsAndSaveEntry finds the parent present when it saves the new base folder.
		if (fileElementList != null) {
			createParentFolders(cloudId, cloudName,fileElementList, device);
		}

		// then create and save a new base folder entry for the received folder
		backUpImage = new BackUpImage();
		BackUpImageUQ backUpImageUQ = new BackUpImageUQ();
		backUpImageUQ.setDevice(device);
		String devicePath = fileElement.getFileCompletePath();
		// A trailing slash is dropped before storing the parent path; for example "docs/work/" is
		// stored as "docs/work".
		if (devicePath.endsWith("/")) {
			devicePath = devicePath.substring(0, devicePath.lastIndexOf('/'));
		}

		backUpImageUQ.setDevicePath(devicePath);
		backUpImageUQ.setFileName(fileElement.getFileName());
		backUpImage.setBackUpImageUQ(backUpImageUQ);

		backUpImage.setBaseBackup(true);
		backUpImage.setFolder(true);
		backUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
		// The server modified time comes from the current clock, while the client modified time
		// comes from the request.
		backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setPresent(true);
		backUpImage.setUserName(device.getUserName());
		createParentsAndSaveEntry(cloudId, cloudName,backUpImage);
		return new BackupRequestTO(
				(ObjectConversionHelper.convertBackUpImageToBackupElement(backUpImage, !device.getOsType().toLowerCase().contains("win"))), false);
	}

	/**
	 * Builds folder elements for the given path and each of its ancestors,
	 * stopping at the first one that is already present in the backup images.
	 * 
	 * @param parentFilePath1
	 *            -- full path of the parent folder
	 * @return list of folder elements to create, or null if none are needed
	 */
	private List<BackupElement> getParentfolders(int cloudId , String cloudName, String parentFilePath1, String deviceUUID) {

		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		String parentFilePath = parentFilePath1;
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();
		if (parentFilePath == null)
			return null;

		// Paths are split on the last '/'. For "a/b/c" the folder name is "c" and its parent path
		// "a/b". A trailing slash is removed first, so "a/b/c/" splits the same way.
		int lastIndex = parentFilePath.lastIndexOf('/');
		if ((lastIndex == -1) && ("".equals(parentFilePath)))
			return null;

		String fileName = null;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else
			fileName = parentFilePath.substring(lastIndex + 1);
		String filePath = null;
		// When no '/' remains, the name is the whole path and the parent path stays null. For "a",
		// the lookup is for "a" with a null parent path.
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}

		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device.getDeviceUUID());
		// The recursion stops at the first ancestor already present, so only the missing part of
		// the chain is returned. If the starting folder itself is present, the result is null.
		if ((backUpImage != null) && (backUpImage.isPresent()))
			return null;
		fileElement.setFileName(fileName);
		fileElement.setFolder(true);

		// An empty parent path, as left by a path starting with '/', becomes the literal "ROOT".
		// For "/x", the element is "x" under "ROOT".
		if ((filePath != null) && (filePath.isEmpty()))
			filePath = "ROOT";
		fileElement.setFileCompletePath(filePath);
		// Folder elements carry the text "null" as checksum, zero size and present set to true.
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0L);
		elements.add(fileElement);
		// Recursing on the parent path builds the list deepest first. For "a/b/c" with nothing
		// present, the result is c, b, a, and the call on the null path left by "a" ends the
		// chain.
		List<BackupElement> elements2 = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device.getDeviceUUID());
		if (elements2 != null)
			elements.addAll(elements2);

		return elements;
	}

	/**
	 * The boolean becomes 1 or 0 because this DAO query takes the external-storage filter as an
	 * int.
	 */
	@Override
	public FileListElement getLatestFileList(int cloudId , String cloudName,Device device, boolean isExternalStorage) {
		int externalStorage =  0;
		if(isExternalStorage){
			externalStorage = 1;
		}
		List<BackUpImage> backUpImages = backUpImageDao.getLatestFiles(cloudId, cloudName,device.getId(), externalStorage);
		
		return getFileListElement(device, backUpImages);
	}
	
	/**
	 * Shared conversion for latest-file lists. Devices whose lower-cased OS type lacks "win" get
	 * true as the first flag, and backup ids are always requested.
	 */
	private FileListElement getFileListElement(Device device, List<BackUpImage> backUpImages) {
		FileListElement fileListElement = new FileListElement();
		List<FileElement> fileElements = ObjectConversionHelper.convertBackUpImageListToFileElementList(backUpImages, !device.getOsType().toLowerCase().contains("win"),true);
		fileListElement.setFileElementList(fileElements);
		return fileListElement;
	}

	@Override
	public FileListElement getBaseFolders(int cloudId , String cloudName, Device device, boolean backupIdEnabled) {
		FileListElement fileListElement = new FileListElement();
		List<BackUpImage> baseBackUpImages = backUpImageDao.getBaseFolders(cloudId, cloudName, device.getId());
		List<FileElement> fileElements = ObjectConversionHelper.convertBackUpImageListToFileElementList(baseBackUpImages,
				!device.getOsType().toLowerCase().contains("win"), backupIdEnabled);
		fileListElement.setFileElementList(fileElements);
		return fileListElement;
	}

	/**
	 * Same conversion as getBaseFolders, but the backup-id flag is always false.
	 */
	@Override
	public FileListElement getBackedUpFolders(int cloudId , String cloudName, Device device) {
		FileListElement fileListElement = new FileListElement();
		List<BackUpImage> baseBackUpImages = backUpImageDao.getBackedUpFolders(cloudId, cloudName,device.getId());
		logger.debug(device.getId() + " ^^^^^^^^^^^^^^^^^ " + baseBackUpImages.isEmpty());
		if (!baseBackUpImages.isEmpty())
			logger.debug(" ^^********************************************^^^^^^^^^^^^^^^ " + baseBackUpImages.size());

		List<FileElement> fileElements = ObjectConversionHelper.convertBackUpImageListToFileElementList(baseBackUpImages,
				!device.getOsType().toLowerCase().contains("win"), false);
		fileListElement.setFileElementList(fileElements);
		return fileListElement;
	}

	/**
	 * Lists every device of the cloud. Bean properties are copied into a DeviceElement, and the id
	 * is added as a string.
	 */
	@Override
	public List<DeviceElement> getAllBackedUpDevice(int cloudId , String cloudName) {
		List<Device> devices = deviceDao.getAllDevices(cloudId);
		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		logger.debug(" ^^************");
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(device, deviceElement);
			deviceElement.setDeviceId(device.getId().toString());
			deviceElement.setUserName(device.getUserName());
			logger.debug(" ^^************************ " + device.isCanAdminRestore());
			logger.debug(" ^^************************ " + deviceElement.isCanAdminRestore());
			deviceElements.add(deviceElement);
		}
		return deviceElements;
	}

	/**
	 * Looks up the record of the folder that contains childBackUpImage, using the same last-'/'
	 * split as getParentfolders. A child whose device path is "a/b" gives a lookup for "b" under
	 * "a". A null or empty device path returns null.
	 */
	private BackUpImage getParentFile(int cloudId , String cloudName, BackUpImage childBackUpImage) {

		String parentFilePath = childBackUpImage.getDevicePath();
		if (parentFilePath == null)
			return null;

		int lastIndex = parentFilePath.lastIndexOf('/');
		if ((lastIndex == -1) && ("".equals(parentFilePath)))
			return null;

		String fileName = null;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else
			fileName = parentFilePath.substring(lastIndex + 1);
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}

		return getBackUpImage(cloudId, cloudName, fileName, filePath, childBackUpImage.getDeviceUUID());		
	}
	
	@Override
	public List<BackUpImage> getAllFilesForDeviceId(int cloudId , String cloudName, ObjectId deviceId) {
		return backUpImageDao.getAllFilesForDeviceId(cloudId, cloudName, deviceId);
	}
	
	/**
	 * Fetches the backup ids already recorded for external storage on the device and hands them to
	 * the DAO, which builds the upload list from them.
	 */
	@Override
	public List<BackUpImage> getAllFilesForExternalStorageUpload(int cloudId , String cloudName, ObjectId deviceId) {
		List<Long> backupIdList = externalStorageFileImageDao.getBackupIdForExternalStorageFileImages(cloudId, cloudName, deviceId);
		return backUpImageDao.getAllFilesForExternalStorageUpload(cloudId, cloudName, deviceId, backupIdList);
	}

	@Override
	public FileListElement getLatestFileList(int cloudId , String cloudName, Device device, String path, String fileName, boolean isExternalStorage) {
		String folderPath = PathConversionHelper.getServerCompatiblePath(path, false); 
		List<BackUpImage> backUpImages= backUpImageDao.getLatestFiles(cloudId, cloudName, device.getId(), folderPath, fileName, isExternalStorage);
		return getFileListElement(device, backUpImages);
	}

	@Override
	public void deleteBackupFile(int cloudId , String cloudName, ObjectId backupId) {
		backUpImageDao.deleteBackupFile(cloudId, cloudName, backupId);
	}

	@Override
	public ObjectId getBackupIDForDedupifiedFile(int cloudId , String cloudName,String userName, String md5checksum) {
		return backUpImageDao.getBackupIDForDedupifiedFile(cloudId, cloudName, userName, md5checksum);
	}
	
	@Override
	public BackUpImage getBackupImageForDeviceUUID(int cloudId,String cloudName,String fileName, String devicePath,String deviceUUID){
		return backUpImageDao.getBackupImageForDeviceUUID(cloudId, cloudName, fileName, devicePath, deviceUUID);
	}

	@Override
	public void saveBackupStatistics(int cloudId , String cloudName,BackUpImageStatistics imageStatistics) {
		backUpImageDao.saveBackupStatistics(cloudId, cloudName, imageStatistics);
	}

	@Override
	public void deleteStatisticsForUser(int cloudId , String cloudName,String userName) {
		backUpImageDao.deleteStatisticsForUser(cloudId, cloudName, userName);		
	}

	/**
	 * Each row from the statistics query is read by position: 0 user name, 1 extension, 2 total
	 * size as a Long, 3 device name, 4 file count as an Integer. The size is formatted with
	 * formatFileSize.
	 */
	@Override
	public List<StatisticsElement> getStatistics(int cloudId , String cloudName,String userName, String deviceName) {
		List<Object[]> objects = backUpImageDao.getStatisticsForBackup(cloudId, cloudName, userName, deviceName);
		List<StatisticsElement> list = new ArrayList<>();
		for(Object[] object : objects){
			StatisticsElement statisticsElement = new StatisticsElement();
			statisticsElement.setUserName((String) object[0]);
			statisticsElement.setFileExtension((String) object[1]);
			statisticsElement.setDeviceName((String) object[3]);
			Long sizeLong = (Long) object[2];
			statisticsElement.setSize(formatFileSize(sizeLong));
			statisticsElement.setNoOfFiles(((Integer)object[4]).toString());
			list.add(statisticsElement);
		}
		return list;
	}

	@Override
	public void updateODBstatusOfFile(int cloudId , String cloudName,ObjectId backupId, String storagePlace) {
		backUpImageDao.updateAzureFileStatusinBackupImageTable(cloudId, cloudName, backupId, storagePlace);
	}

	/**
	 * Divides size by 1024 once, twice or three times and labels the result MB, GB or TB with two
	 * decimals, choosing the largest unit whose value is strictly above 1. An input of 2048 gives
	 * "2.00 MB". Exactly 1048576 gives a GB value of 1.0, which is not above 1, so the result is
	 * "1024.00 MB". An input of 512 gives "0.50 MB".
	 */
	public static String formatFileSize(long size) {
	    double m = size/1024.0;
	    double g = size/1024.0/1024.0;
	    double t = size/1024.0/1024.0/1024.0;	    
	    
	    String hrSize;
	    DecimalFormat dec = new DecimalFormat("0.00");
	    if ( t>1 ) {
	        hrSize = dec.format(t).concat(" TB");
	    } else if ( g>1 ) {
	        hrSize = dec.format(g).concat(" GB");
	    } else {
	        hrSize = dec.format(m).concat(" MB");
	    }
	    return hrSize;
	 }
		
	@Override
	public void saveBackupFileInfo(int cloudId,String cloudName, String providerID, BackupFile backupFile) {		
		externalStorageBackupFileDao.saveBackupFileInfo(cloudId,cloudName, providerID, backupFile);
	}

	@Override
	public BackupFile getBackupFile(int cloudId, String cloudName,String providerID, String id) {
		return externalStorageBackupFileDao.getBackupFile(cloudId, cloudName,providerID,id);		
	}
	
	@Override
	public void savePGInfo(int cloudId, String tableName, PGInfoElement pgInfoElement) {
		pgInfoDao.savePGInfo(cloudId, tableName, pgInfoElement);		
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName,BackUpImage backUpImage) {
		backUpImageDao.deleteRevision(cloudId, cloudName, backUpImage);
	}	

	/**
	 * Trims stored versions. When maxVersionsToKeep is non-zero and no greater than the current
	 * count, versions are deleted from the end of the DAO's list until the count is one below the
	 * limit. With 5 versions and a limit of 3, indices 4, 3 and 2 are deleted and 2 remain. A
	 * limit of 0 turns trimming off.
	 */
	@Override
	public void checkAllowedRevisionsAndChange(int cloudId, String cloudName, BackUpImage backUpImage,
			int maxVersionsToKeep, Device device) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
		}

		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, backUpImage.getFileName(),
				backUpImage.getDevicePath(), device, readPreference);

		int currentNoOfVersions = backUpImages.size();
		logger.debug(
				"maxVersionsToKeep..................." + maxVersionsToKeep + "" + "current no of versions........"
						+ currentNoOfVersions);
		if (maxVersionsToKeep <= currentNoOfVersions && maxVersionsToKeep != 0) {
			while (currentNoOfVersions >= maxVersionsToKeep) {
				// The count is decremented inside this log argument. Removing or rewriting this
				// log statement would stop the loop from advancing.
				logger.debug(
						"deleting version..................." + (currentNoOfVersions = (currentNoOfVersions - 1)));
				BackUpImage toDeleteBackupImage = backUpImages.get(currentNoOfVersions);
				backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage);

			}
		}

	}

	/**
	 * Same trimming as checkAllowedRevisionsAndChange, but returns the size of backUpImage minus
	 * the sizes of the deleted versions. With a size of 100 and deleted versions of 40, 30 and 20,
	 * the result is 10. The result can be negative when the deleted versions are larger.
	 */
	@Override
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, BackUpImage backUpImage,
			int maxVersionsToKeep, Device device) {
		long storageUtilized = backUpImage.getSize();
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
		}

		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, backUpImage.getFileName(),
				backUpImage.getDevicePath(), device, readPreference);

		int currentNoOfVersions = backUpImages.size();
		logger.debug(
				"maxVersionsToKeep..................." + maxVersionsToKeep + "" + "current no of versions........"
						+ currentNoOfVersions);
		if (maxVersionsToKeep <= currentNoOfVersions && maxVersionsToKeep != 0) {
			while (currentNoOfVersions >= maxVersionsToKeep) {
				logger.debug(
						"deleting version..................." + (currentNoOfVersions - 1));
				BackUpImage toDeleteBackupImage = backUpImages.get(currentNoOfVersions - 1);
				backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage);
				currentNoOfVersions--;
				storageUtilized = storageUtilized - toDeleteBackupImage.getSize();

			}
		}

		return storageUtilized;

	}

	@Override
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int cloudId, String cloudName, String userName,
			List<String> md5checksums) {
		return backUpImageDao.getBackupImageForDedupifiedFiles(cloudId, cloudName, userName, md5checksums);
	}

	@Override
	public long getStorageUsedByUser(int cloudId, String userName) {
		return backUpImageDao.getStorageUsedByUser(cloudId, userName);
	}

	/**
	 * Removes the record for backupId and the record for dedupedBkId from both the backup-image
	 * store and the external-storage file store. Each of the four deletes runs in its own try, so
	 * a failure in one is logged and the others still run. This includes an
	 * IllegalArgumentException from an invalid ObjectId string.
	 */
	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupedBkId) {
		try {
			backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId));
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		try {
			backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(dedupedBkId));
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

		try {
			externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, backupId);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		try {
			externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, dedupedBkId);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

	}

	/**
	 * Lists restorable children for an agent and chooses among four queries. With a folder path, a
	 * non-empty serverModifiedTime selects the time-filtered path query; otherwise the plain
	 * folder query runs. Without a folder path, the same choice is made between the time-stamped
	 * and plain base-children queries. Returns null when nothing is found.
	 */
	@Override
	public List<BackupElement> getChildrenForAgent(int cloudId, String cloudName, String folderPath, Device device,
			boolean isExternalStorage, String serverModifiedTime, boolean restoreDeletedFiles) {
		List<BackupElement> backupElements = new ArrayList<>();
		// The sample-file names are loaded once per call and compared against each record's file
		// name below.
		List<String> rwlist = backupBatchDao.getRWSampleFilesList(cloudId);
		List<BackUpImage> backUpImages;
		if (folderPath != null && !"".equals(folderPath)) {
			logger.debug("..inside folderpath..." + folderPath);

			if (!StringUtils.isEmpty(serverModifiedTime)) {

				backUpImages = backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
						folderPath, device, isExternalStorage, serverModifiedTime, restoreDeletedFiles);
			} else {

				backUpImages = backUpImageDao.getChildrenByFolderForAgent(cloudId, cloudName, folderPath, device,
						isExternalStorage, restoreDeletedFiles);
			}
		} else {
			logger.debug("..inside device...");

			if (!StringUtils.isEmpty(serverModifiedTime)) {

				backUpImages = backUpImageDao.getBaseChildrenByDeviceandTimeStamp(cloudId, cloudName, device,
						serverModifiedTime);
			} else {

				backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, device, restoreDeletedFiles);
			}
		}

		if (backUpImages == null || backUpImages.isEmpty()) {

			logger.debug("NO FILES FOR PATH ...." + folderPath + " device UUID " + device.getDeviceUUID());

			return null;
		}

		logger.debug("backup images from DB: " + backUpImages.size());

		for (BackUpImage b : backUpImages) {

			if (b != null && b.getFileName() != null) {

				// checkMd5 here compares the file name, ignoring case, against the sample-file
				// names, and a match skips the record.
				boolean isFileSame = checkMd5(cloudId, b.getFileName(), rwlist);
				if (isFileSame) {
					logger.debug("md5/file name is same so skip the file...........");
					continue;

				}

			}

			// This check only writes a debug line; the entry is still converted and returned.
			if (b == null || !b.isFolder() && StringUtils.isEmpty(b.getGatewayName()) // old files are in pg cannot restore it
					&& StringUtils.isEmpty(b.getStoragePlace())) {
				logger.debug("old files are in pg cannot restore............");

			}

			BackupElement backupElement = new BackupElement();
			BeanUtils.copyProperties(b, backupElement);
// if size is 0, calculate it from size in bytes
			if (!b.isFolder() && b.getSize() == 0 && b.getSizeInBytes() > 0) {

				// Bytes become kilobytes rounding up: 1500 bytes gives ceil(1.46) = 2, and any
				// positive count gives at least 1.
				long filesizeInKB = (long) Math.ceil(b.getSizeInBytes() / 1024.0);
				if (filesizeInKB <= 0) {
					filesizeInKB = 1;
				}
				backupElement.setSize(filesizeInKB);

			}

			backupElement.setFileCompletePath(b.getDevicePath());
			String mailExt = "";
			// Non-folder entries with a subject get ".eml" appended to the displayed name, so a
			// record named "Report" appears as "Report.eml". The thumbnail check below still uses
			// the stored name.
			if (!b.isFolder() && !StringUtils.isEmpty(b.getSubject())) {
				mailExt = ".eml";
			}
			backupElement.setFileName(b.getFileName() + mailExt);

			backupElement.setFileUserOwner(b.getUserName());
			List<ChunkFileInfoElement> chunks = new ArrayList<>();
			backupElement.setChunkFiles(new ArrayList<>());
			backupElement.getChunkFiles().addAll(chunks);
			// get thumbnail path for image and video files
			String extension = FilenameUtils.getExtension(b.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				backupElement.setThumbnailPath("/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ b.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
			}
			backupElement.setBackupId(b.getId().toString());

			
			backupElement.setGatewayName(b.getGatewayName());
			backupElements.add(backupElement);
			logger.debug("Backup elements size:" + backupElements.size());
		}

		logger.debug("Backup elements size:" + backupElements.size());

		return backupElements;
	}

	/**
	 * Returns the MD5 of the string, taken as UTF-8 bytes, as 32 lowercase hex characters.
	 */
	public static String generateMD5OfString(String convertTo) {

		return new String(Hex.encodeHex(DigestUtils.md5(convertTo)));
	}

	@Override
	public List<ChunkFile> getChunkFileNamesForId(int cloudId, String cloudName, String userName, String backupId) {

		return backUpImageDao.getChunkFileNamesForId(cloudId, cloudName, userName, backupId);
	}

	@Override
	public Device getDeviceById(int cloudId, ObjectId deviceId) {

		return deviceDao.getDeviceById(cloudId, deviceId);
	}

	/**
	 * Fetches the children of a named container for the device and converts them as getChildren
	 * does, but returns the list even when it is empty.
	 */
	@Override
	public List<BackupElement> getChildrenForContainer(int cloudId, String cloudName, ObjectId deviceId,
			String containerName) {
		logger.debug("List<BackupElement> getChildrenForContainer > BEGIN > containerName " + containerName);

		Device device = deviceDao.getDeviceById(cloudId, deviceId);

		List<BackUpImage> backUpImages = backUpImageDao.getContainerChildren(cloudId, containerName, device);

		List<BackupElement> backupElements = getBackupElementsFromBackupImg(cloudId, backUpImages);
		logger.debug("List<BackupElement> getChildrenForContainer > BEFORE RETURN > backupElements.size() "
				+ backupElements.size());

		return backupElements;
	}

	/**
	 * Shared conversion for getChildren and getChildrenForContainer. Entries whose file name
	 * matches the sample-file list are dropped. The rest get all bean properties, a kilobyte size
	 * when only the byte count is set, the owner user, a copy of every chunk file, a thumbnail
	 * path for images and videos, and the record id as backupId.
	 */
	private List<BackupElement> getBackupElementsFromBackupImg(int cloudId, List<BackUpImage> backUpImages) {
		List<BackupElement> backupElements = new ArrayList<>();
		List<String> rwlist = backupBatchDao.getRWSampleFilesList(cloudId);
		for (BackUpImage b : backUpImages) {

			if (b != null && b.getFileName() != null) {

				boolean isFileSame = checkMd5(cloudId, b.getFileName(), rwlist);
				if (isFileSame) {
					logger.debug("md5/file name is same so skip the file...........");
					continue;

				}

			}
			BackupElement backupElement = new BackupElement();
			BeanUtils.copyProperties(b, backupElement);
// if size is 0, calculate it from size in bytes
			if (!b.isFolder() && b.getSize() == 0 && b.getSizeInBytes() > 0) {

				long filesizeInKB = (long) Math.ceil(b.getSizeInBytes() / 1024.0);
				if (filesizeInKB <= 0) {
					filesizeInKB = 1;
				}
				backupElement.setSize(filesizeInKB);

			}
			backupElement.setFileCompletePath(b.getDevicePath());
			backupElement.setFileName(b.getFileName());
			backupElement.setFileUserOwner(b.getUserName());
			List<ChunkFileInfoElement> chunks = new ArrayList<>();
			// Each chunk's matching properties are copied into a new ChunkFileInfoElement, so the
			// element does not share objects with the record.
			for (ChunkFile chunkFile : b.getChunkFiles()) {
				ChunkFileInfoElement file = new ChunkFileInfoElement();

				BeanUtils.copyProperties(chunkFile, file);
				chunks.add(file);

			}

			backupElement.setChunkFiles(new ArrayList<>());
			backupElement.getChunkFiles().addAll(chunks);

			// get thumbnail path for image and video files
			String extension = FilenameUtils.getExtension(b.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				backupElement.setThumbnailPath("/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ b.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
			}
			backupElement.setBackupId(b.getId().toString());
			backupElements.add(backupElement);

		}
		return backupElements;
	}

	/**
	 * Builds mail list entries with a body preview of at most the first 10 characters and an empty
	 * attachment list. The sent date is shown as HH:mm when it falls on the current day and as
	 * MM/dd/yyyy otherwise. A failure in either step is logged and leaves that field at its
	 * default.
	 */
	private List<MailElement> getMailElementsFromBackupImg(List<BackUpImage> backUpImages) {
		List<MailElement> backupElements = new ArrayList<>();

		for (BackUpImage b : backUpImages) {

			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			String body = "";
			try {

				if (!StringUtils.isEmpty(b.getBodyContent())) {

					// Math.min keeps the preview within the body length, so a 4-character body
					// yields all 4 characters.
					body = b.getBodyContent().substring(0, Math.min(10, b.getBodyContent().length()));

				}
			} catch (Exception e) {
				logger.error("..unable to get first 10 char...");

			}

			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<MailAttachmentElement>();

			if (mailElement.isHasAttachments()) {

			}

			mailElement.setAttachments(listAttached);

			try {

				if (b.getSentDate() != null) {
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");
					// isSameDay compares the calendar day in the default time zone, so an item
					// sent earlier today shows only its time.
					if (DateUtils.isSameDay(new Date(), b.getSentDate())) {

						df2 = new SimpleDateFormat("HH:mm");
					}
					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}

			backupElements.add(mailElement);

		}
		return backupElements;

	}

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchForDeviceWthPagination(int cloudId, String cloudName,
			String userName, String deviceUUID, int pageNo) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllBackupBatchForDeviceWithPagination(cloudId, cloudName,
				userName, deviceUUID, pageNo);
		return getBackupBatchElements(cloudId, backupBatchList);
	}

	@Override
	public List<BackupActivityHistoryElement> getAllCPBackupBatchForDeviceWthPagination(int cloudId, String productType,
			int pageNo) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllCPBackupBatchForDeviceWithPagination(cloudId,
				productType, pageNo);
		return getCPBackupBatchElements(cloudId, backupBatchList);
	}

	/**
	 * Builds admin report rows. A date range applies only when both start and end strings are
	 * present, running from the start of the first day to the last millisecond of the last day;
	 * otherwise both bounds stay 0. With policy names, only batches of users under those backup
	 * policies are fetched, and if there are no such users the result is empty. Without policy
	 * names, batches of all users are fetched.
	 */
	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement, boolean isPagination) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				// Users without a user name are dropped before the names are handed to the DAO.
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
						userNames, pageNo, reportQueryElement.getReason(), isPagination, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
					null, pageNo, reportQueryElement.getReason(), isPagination, startDate, endDate);
		}

		return getBackupBatchElementsForIncompleteBkp(backupBatchList);

	}

	/**
	 * Counts the rows the report would show by running the same query with paging off and taking
	 * the list size.
	 */
	@Override
	public int getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
						userNames, pageNo, reportQueryElement.getReason(), false, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
					 null, pageNo, reportQueryElement.getReason(), false, startDate, endDate);
		}

		return backupBatchList.size();

	}

	/**
	 * Same selection as the count method, but returns the raw BackupBatch records instead of
	 * converted rows.
	 */
	@Override
	public List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,userNames,
						pageNo, reportQueryElement.getReason(), false, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName, null,
					pageNo, reportQueryElement.getReason(), false, startDate, endDate);
		}

		return backupBatchList;

	}

	/**
	 * Returns true on the first customisable detail carrying the name tested here; an empty list
	 * gives false.
	 */
	private static boolean isODBBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isODBUserLevelAcctEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if ("OneDrive Backup Enabled".equals(customisableDetails.getName())) {
				isODBUserLevelAcctEnabled = true;
				break;
			}
		}
		return isODBUserLevelAcctEnabled;

	}

	// Exchange backup counts as enabled when the customisable details contain its entry
	private static boolean isExchangeBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isExchangeBackupEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if ("Exchange Backup Enabled".equals(customisableDetails.getName())) {
				isExchangeBackupEnabled = true;
				break;
			}
		}
		return isExchangeBackupEnabled;
	}

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchForDevice(int cloudId, String cloudName,
			String userName, String deviceUUID) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllBackupBatchForDevice(cloudId, cloudName, userName,
				deviceUUID);
		return getBackupBatchElements(cloudId, backupBatchList);
	}

	/**
	 * Converts batches for the report without the comment and status adjustments of
	 * getBackupBatchElements. Start and end times are always formatted. totalNoOfFiles is parsed
	 * with no fallback, so each batch must carry a numeric total.
	 */
	private List<BackupActivityHistoryElement> getBackupBatchElementsForIncompleteBkp(
			List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();
		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			long totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);
			backupHistoryElements.add(backupActivityHistoryElement);
		}
		return backupHistoryElements;
	}

	/**
	 * Builds history rows for a device. For each batch it formats times, parses the total with 0
	 * as fallback, marks whether attempts exist, and computes an upload percentage whose rules
	 * depend on whether the device name contains the prefix tested below. Comments come from
	 * getCommentsForBackupBatch and are then adjusted by status and error code. Still-active
	 * batches show "-" as end time.
	 */
	private List<BackupActivityHistoryElement> getBackupBatchElements(int cloudId, List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			// Unfinished batches keep a zero end timestamp, so the end time is filled only when it
			// is positive.
			if (backupBatch.getBatchEndTimestamp() > 0) {
				backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
				backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			}
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			long totalFilesParsed = 0;
			try {
				totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			} catch (NumberFormatException e) {

			}
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setType(backupBatch.getJobType());
			// One attempt lookup per batch. Any attempt at all sets attemptIsThere.
			List<BackupAttempt> attempts = backupBatchDao.getAllBackupAttemptById(cloudId,
					backupBatch.getId().toString());
			if (!CollectionUtils.isEmpty(attempts)) {
				backupActivityHistoryElement.setAttemptIsThere(true);
			}

			// For device names without the prefix, a percentage is computed only when attempts
			// exist. COMPLETED shows "100 %". Otherwise the count before the '/' in uploadedFiles
			// is divided by totalNoOfFiles, so "45/90" with a total of 90 gives "50 %".
			if (!backupBatch.getDeviceName().contains("Microsoft ")) {
				if (!CollectionUtils.isEmpty(attempts)) {
					getUploadedSize(attempts, backupBatch);
					backupActivityHistoryElement.setAttemptIsThere(true);
					if (backupBatch.getStatus().equalsIgnoreCase("COMPLETED")) {
						backupActivityHistoryElement.setUploadedPercentage("100 %");
					} else {
						try {
							long actualNoOfFiles = 0;
							String uploadedFiles = backupBatch.getUploadedFiles();
							if (StringUtils.isEmpty(uploadedFiles)) {
								uploadedFiles = "0/0";
							}
							long totalNoUploadedFiles = 0;
							String[] parts = uploadedFiles.split("/");
							String part1 = parts[0];

							// A parse failure here is logged and leaves the percentage unset.
							actualNoOfFiles = Integer.parseInt(part1);
							totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());

							backupActivityHistoryElement.setUploadedPercentage(
									String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles)) + " %");
						} catch (Exception e) {
							e.printStackTrace();
							logger.error(" EXCEPTION..... " + e);
						}
					}

				}

			} else {
				// For device names with the prefix, the percentage is computed whether or not
				// attempts exist, and a zero total gives "0 %" instead of dividing.
				long actualNoOfFiles = 0;
				long totalNoUploadedFiles = 0;

				try {
					logger.debug(".....get percent....");
					String uploadedFiles = backupBatch.getUploadedFiles();
					if (StringUtils.isEmpty(uploadedFiles)) {
						uploadedFiles = "0/0";
					}

					String[] parts = uploadedFiles.split("/");
					String part1 = parts[0];

					actualNoOfFiles = Integer.parseInt(part1);
					totalNoUploadedFiles = 0;
					totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());

					logger.debug(backupBatch.getUploadedFiles() + "...backupbatch update.."
							+ backupBatch.getTotalNoOfFiles());
					logger.debug("...actualNoOfFiles.." + actualNoOfFiles);
					logger.debug("...totaolNoFiles......." + totalNoUploadedFiles);

					if (totalNoUploadedFiles != 0) {
						backupActivityHistoryElement
								.setUploadedPercentage(
										String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles))
												+ " %");
					} else {
						backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");

					}

				} catch (Exception e) {
					logger.error(" EXCEPTION..... " + e);
				}
			}

			// The comment is derived first and then overridden in a fixed order: running batch,
			// admin stop with no files, successful run with no files, and for prefix devices the
			// scanning and queued cases.
			String comments = getCommentsForBackupBatch(backupBatch);

			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);
			// A running batch shows "Data Uploading" as both status and comment, with a blank
			// failed count.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.name())) {
				backupActivityHistoryElement.setStatus("Data Uploading");
				backupActivityHistoryElement.setNoOfFilesFailed("");
				comments = "Data Uploading";
			}

			if (backupBatch.getStatus().equalsIgnoreCase("PAUSED")
					|| backupBatch.getStatus().equalsIgnoreCase("ABORTED")) {
				backupActivityHistoryElement.setNoOfFilesFailed("0");
			}

			logger.debug(backupBatch.getErrorCode() + "..pause..." + backupActivityHistoryElement.getNoOfFilesBackedup()
					+ "....." + backupActivityHistoryElement.getTotalNumberOfFiles());
			// Codes 1207 and 1209 on a batch with an empty or zero total both read "Admin stopped
			// Backup manually". This replaces the user-stopped text getCommentsForBackupBatch
			// gives 1207 for non-office devices.
			if (("1207".equalsIgnoreCase(backupBatch.getErrorCode())
					|| ("1209".equalsIgnoreCase(backupBatch.getErrorCode())))
					&& (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
							|| backupBatch.getTotalNoOfFiles().equals("0"))) {
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
			}

			logger.debug("..comments..." + comments);
			// A successful batch with a total of zero gets the "No files found" message instead.
			if ("Successfully Completed".equals(comments) && backupActivityHistoryElement.getTotalNumberOfFiles() == 0) {
				comments = "Backup successfully completed. No files found.";
			}
			backupActivityHistoryElement.setComments(comments);
			
			if (backupBatch.getDeviceName().contains("Microsoft ")) {
				logger.debug(backupBatch.getId().toString() + "...status...." + backupBatch.getStatus());
				// For prefix devices, the latest attempt's status, when one exists, decides the
				// scanning and queued handling instead of the batch status.
				BackupAttempt lastBackupAttempt = backupBatchDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
				
				String status = backupBatch.getStatus();
				
				if(lastBackupAttempt != null) {
					status = lastBackupAttempt.getStatus();
				}

				logger.debug(
						backupBatch.getId().toString() + "...status1...." + backupBatch.getStatus() + "....stat...." + status);
				
				if (status.equalsIgnoreCase("SCANNING")
						|| status.equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {

					if (status.equalsIgnoreCase("SCANNING")) {
						status = "scanning";
					} else {
						status = "queue";
					}

					backupActivityHistoryElement.setComments("-");
					// Only codes 1310 and 1311 change the comment here; otherwise the comment
					// derived earlier is written back.
					if ("1310".equals(backupBatch.getErrorCode())) {
						comments = "Admin stopped queue manually";
					}
					if ("1311".equals(backupBatch.getErrorCode())) {
						comments = "Admin stopped scanning manually";
					}

					logger.debug(backupBatch.getId().toString() + "...status2...." + backupBatch.getStatus());
					backupActivityHistoryElement.setComments(comments);
				}
			} else if (!backupBatch.getStatus().equalsIgnoreCase("SCANNING") && backupBatch.getStatus()
					.equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
			}
			if (backupBatch.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION")) {
				backupActivityHistoryElement.setComments("-");
			}

			logger.debug("......batch end time....." + backupBatch.getBatchEndTimestamp());
			if (backupBatch.getBatchEndTimestamp() > 0) {
				backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
				backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			}
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			// Batches still queued, scanning, started or waiting show end time "-" and 0,
			// overriding any end time set above.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
				backupActivityHistoryElement.setEndTimeLong(Long.valueOf(0));
				backupActivityHistoryElement.setEndTime("-");
			}
			backupActivityHistoryElement.setMsBatch(backupBatch.isMsBatch());
			backupActivityHistoryElement.setSignedUrl(backupBatch.getSignedUrl());

			backupHistoryElements.add(backupActivityHistoryElement);
		}

		return backupHistoryElements;
	}

	/**
	 * Builds history rows for the batches of the product-type query. Comments use the two-argument
	 * getCommentsForBackupBatch with the office flag always true, and a running batch reads "Batch
	 * under process".
	 */
	private List<BackupActivityHistoryElement> getCPBackupBatchElements(int cloudId, List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			backupActivityHistoryElement.setCpConvFiles(backupBatch.getCpConvFiles());
			// Batches with an empty total are skipped entirely and produce no row.
			if (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())) {
				continue;
			}
			long totalFilesParsed = 0;
			try {
				totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setType(backupBatch.getJobType());
			List<BackupAttempt> attempts = backupBatchDao.getAllBackupAttemptById(cloudId,
					backupBatch.getId().toString());

			if (!CollectionUtils.isEmpty(attempts)) {
				backupActivityHistoryElement.setAttemptIsThere(true);
			}

			backupActivityHistoryElement.setUploadedSize(backupBatch.getUploadedSize());

			long actualNoOfFiles = 0;
			long totalNoUploadedFiles = 0;

			try {
				String uploadedFiles = backupBatch.getUploadedFiles();
				if (StringUtils.isEmpty(uploadedFiles)) {
					uploadedFiles = "0/0";
				}

				String[] parts = uploadedFiles.split("/");
				String part1 = parts[0];

				actualNoOfFiles = Integer.parseInt(part1);
				totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());
				logger.debug(backupBatch.getId().toString() + "...backupbatch update.."
						+ backupBatch.getTotalNoOfFiles());
				logger.debug(uploadedFiles + "...actualNoOfFiles.." + actualNoOfFiles + "...totalNoFiles......."
						+ totalNoUploadedFiles);
				if (totalNoUploadedFiles != 0) {
					logger.debug(backupActivityHistoryElement.getBatchId() + ".not zero......");
					backupActivityHistoryElement.setUploadedPercentage(
							String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles)) + " %");
					logger.debug("##not zero......" + backupActivityHistoryElement.getUploadedPercentage());
				} else {
					logger.debug(".... zero......");
					backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");
					// A zero total gives "0 %", except that a COMPLETED batch shows "100 %".
					if (totalNoUploadedFiles == 0
							&& backupBatch.getStatus().equalsIgnoreCase("COMPLETED")) {
						backupActivityHistoryElement.setUploadedPercentage(String.valueOf(100) + " %");
					}
					logger.debug(" ##zero......" + backupActivityHistoryElement.getUploadedPercentage());

				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error(backupBatch.getId().toString() + "... EXCEPTION..... " + e);
			}

			String comments = getCommentsForBackupBatch(backupBatch, true);

			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);

			// A running batch shows "Batch under process" as status and comment, with a blank
			// failed count.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.name())) {
				backupActivityHistoryElement.setStatus("Batch under process");
				backupActivityHistoryElement.setNoOfFilesFailed("");
				comments = "Batch under process";
			}

			if (backupBatch.getStatus().equalsIgnoreCase("PAUSED")
					|| backupBatch.getStatus().equalsIgnoreCase("ABORTED")) {
				backupActivityHistoryElement.setNoOfFilesFailed("0");
			}

			if (("1207".equalsIgnoreCase(backupBatch.getErrorCode())
					|| ("1209".equalsIgnoreCase(backupBatch.getErrorCode())))
					&& (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
							|| backupBatch.getTotalNoOfFiles().equals("0"))) {
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
			}

			if ("Successfully Completed".equals(comments) && backupActivityHistoryElement.getTotalNumberOfFiles() == 0) {
				comments = "Backup successfully completed. No files found.";
			}
			backupActivityHistoryElement.setComments(comments);

			// A scanning batch ends with "-" as its displayed comment.
			if (backupBatch.getStatus().equalsIgnoreCase("SCANNING")) {
				backupActivityHistoryElement.setComments("-");
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Scanning manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Scanning manually";
				}
			}
			if (backupBatch.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION")) {
				backupActivityHistoryElement.setComments("-");
			}
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			backupHistoryElements.add(backupActivityHistoryElement);
		}

		return backupHistoryElements;
	}

	/**
	 * Loads a batch's attempts and the batch itself, both by id. It decides from the batch's
	 * device OS type whether the device is one of the office types; a missing batch or device
	 * leaves that false.
	 */
	@Override
	public List<BackupAttemptElement> getBackupAttemps(int cloudId, String batchId) {
		logger.debug(cloudId + "..batchId..." + batchId);
		List<BackupAttempt> backupBatchList = backupBatchDao.getAllBackupAttemptById(cloudId, batchId);
		BackupBatch backupBatch = backupBatchDao.getBackupBatch(cloudId, "", batchId);
		boolean officeProduct = false;
		if (backupBatch != null) {
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", backupBatch.getDeviceUUID());
			if (device != null) {
				officeProduct = checkIfOfficeProduct(device);
			}
		}
		return getBackupAttempsElements(backupBatchList, backupBatch, officeProduct);
	}

	/**
	 * True only when the OS type equals, ignoring case, one of the three Device.TYPE names listed;
	 * a null device gives false.
	 */
	private boolean checkIfOfficeProduct(Device device) {
		boolean officeProduct;
		officeProduct = false;
		if (device != null
				&& (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())
						|| device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())
						|| device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())))
			officeProduct = true;
		return officeProduct;
	}

	@Override
	public List<ReBackUpImage> getAllReBkpList(int cloudId, String deviceUUID) {
		return backUpImageDao.getFilesForReBackup(cloudId, deviceUUID);
	}

	@Override
	public void removeReBkpByIds(int cloudId, List<ObjectId> rebkpIds) {
		backUpImageDao.removeReBkpByIds(cloudId, rebkpIds);
	}

	/**
	 * Sums the uploaded sizes of all attempts, skipping empty values, and expresses the total as a
	 * whole percentage of the batch's totalSizeToUpload. 300 of 1200 gives "25 %", and a zero
	 * total gives "0 %".
	 */
	private String getUploadedSize(List<BackupAttempt> backupBatchList, BackupBatch batch) {
		long totalSizeUploadedFiles = 0;
		String uploadedSize = "0 %";
		for (BackupAttempt backupBatchAttempt : backupBatchList) {
			logger.debug("..attempt......" + backupBatchAttempt.getUploadedSize());
			if (!StringUtils.isEmpty(backupBatchAttempt.getUploadedSize())) {
				totalSizeUploadedFiles += Long.parseLong(backupBatchAttempt.getUploadedSize());
			}
		}
		logger.debug(totalSizeUploadedFiles + "..attempt......" + batch.getTotalSizeToUpload());

		uploadedSize = getPercentageCompleted(totalSizeUploadedFiles, batch.getTotalSizeToUpload()) + " %";

		return uploadedSize;
	}

	/**
	 * Builds one row per attempt, newest start time first. Sizes and file counts accumulate across
	 * attempts in the order the DAO returns them, so each row shows progress up to that attempt.
	 * Office and GMAIL batches show each attempt's own size instead. The whole loop is in one try,
	 * so an exception stops at that attempt, and the rows built so far are still sorted and
	 * returned.
	 */
	private List<BackupAttemptElement> getBackupAttempsElements(List<BackupAttempt> backupBatchList,BackupBatch backupBatch,boolean officeProdut) {
		List<BackupAttemptElement> backupHistoryElements = new ArrayList<>();

		try {
			long totalNoUploadedFiles = 0;
			long totalSizeUploadedFiles = 0;
			boolean officeProduct = false;
			// The office decision in this method comes from the batch's device name, tested for
			// three names.
			if( backupBatch.getDeviceName().contains("Microsoft Exchange") || backupBatch.getDeviceName().contains("Microsoft OneDrive") || backupBatch.getDeviceName().contains("Microsoft SharePoint") )
			{
				officeProduct = true;
			}
			for (BackupAttempt backupBatchAttempt : backupBatchList) {
				BackupAttemptElement backupActivityHistoryElement = new BackupAttemptElement();
				backupActivityHistoryElement.setDeviceName(backupBatchAttempt.getDeviceName());
				backupActivityHistoryElement.setUserName(backupBatchAttempt.getUserName());
				backupActivityHistoryElement.setStartTimeLong(backupBatchAttempt.getBatchStartTimestamp());
				backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchStartTimestamp()));
				logger.debug(backupBatchAttempt.getId() + "......attempt..." + backupBatchAttempt.getUploadedSize());
				logger.debug("......totalSizeUploadedFiles. befores." + totalSizeUploadedFiles);
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupBatchAttempt.getUploadedSize())) {

					// For other devices, uploaded sizes are summed. Two attempts of 1048576 bytes
					// each show "1.00 MB" and then "2.00 MB", because the byte total is divided by
					// 1024 before formatFileSize.
					if(!officeProduct && (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getDeviceType()) || !backupBatch.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))) {						
						totalSizeUploadedFiles += Long.parseLong(backupBatchAttempt.getUploadedSize());
					}else {
						totalSizeUploadedFiles = Long.parseLong(backupBatchAttempt.getUploadedSize());

					}
					
				}

				logger.debug("......totalSizeUploadedFiles. after...." + totalSizeUploadedFiles);
				if (totalSizeUploadedFiles != 0) {
					backupActivityHistoryElement.setUploadedSize(formatFileSize(totalSizeUploadedFiles / 1024));
				} else {

					logger.debug("size..0MB");
					backupActivityHistoryElement.setUploadedSize("0.00 MB");
				}

				BackupBatch backupBatch2 = new BackupBatch();
				BeanUtils.copyProperties(backupBatchAttempt, backupBatch2);
				logger.debug(backupBatch2.getStatus() + "......attempt..." + backupBatch2.getErrorCode());

				// a completed attempt carrying error code 1212 is shown as stopped
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupBatch2.getErrorCode())
						&& backupBatch2.getErrorCode().equalsIgnoreCase("1212")
						&& backupBatch2.getStatus().equalsIgnoreCase("COMPLETED")) {
					backupBatch2.setStatus("STOPPED");
					backupBatchAttempt.setStatus("STOPPED");
				}

				// The copy takes the parent batch's device name, so the comment helper applies the
				// batch's office wording.
				backupBatch2.setDeviceName(backupBatch.getDeviceName());
				String comments = getCommentsForBackupBatch(backupBatch2);
			
				if(!backupBatch.getDeviceName().contains("Microsoft ")&& ( org.apache.commons.lang3.StringUtils.isEmpty( backupBatch.getDeviceType()) || !backupBatch.getDeviceType().equalsIgnoreCase( Device.TYPE.GMAIL.getProduct()))) {
					try {
					
						String uploadedFiles = backupBatch.getUploadedFiles();
						
						if(org.apache.commons.lang3.StringUtils.isEmpty( uploadedFiles)) {
							
							uploadedFiles ="0/0";
						}
						String[] parts = uploadedFiles.split("/");
						// The denominator is the second part of the batch's uploadedFiles, and the
						// numerator is the running sum of the attempts' totalNoOfFiles. With
						// "80/100" and attempts of 30 and 20 files, the rows show "30 %" and "50
						// %".
						int actualNoOfFiles = Integer.parseInt(parts[1]);
					
						
						totalNoUploadedFiles = totalNoUploadedFiles + backupBatchAttempt.getTotalNoOfFiles();
						long noOfFilesRemaing = actualNoOfFiles - totalNoUploadedFiles;
						logger.debug(comments + "...noOfFilesRemaing.." + noOfFilesRemaing);
						logger.debug("...actualNoOfFiles.." + actualNoOfFiles);
						logger.debug("...totaolNoFiles......." + totalNoUploadedFiles);
						logger.debug("...backupBatchAttempt.getUploadedSize().." +backupBatchAttempt.getUploadedSize());
						logger.debug("...backupBatchAttempt.backupBatchAttempt().lates." +backupBatchAttempt.getTotalSizeToUpload());
						backupActivityHistoryElement.setTotalNoOfFiles("" + totalNoUploadedFiles);
						// When either count is zero, the percentage falls back to bytes: the
						// running size total over this attempt's totalSizeToUpload.
						if(totalNoUploadedFiles !=0 && actualNoOfFiles!=0) {
							backupActivityHistoryElement.setUploadedPercentage(
									String.valueOf(getPercentageCompleted(totalNoUploadedFiles, actualNoOfFiles)) + " %");
						}else
						{
							logger.debug(totalSizeUploadedFiles +"...backupBatchAttempt.backupBatchAttempt().lates." +backupBatchAttempt.getTotalSizeToUpload());
							backupActivityHistoryElement.setUploadedPercentage(String.valueOf(getPercentageCompleted(totalSizeUploadedFiles, backupBatchAttempt.getTotalSizeToUpload())) + " %");
						}
					} catch (Exception e) {
						logger.trace(" EXCEPTION..... " + e);
					}
				}else {
					logger.debug("new attemptobjc.....");
					try {
					
						String uploadedFiles = backupBatchAttempt.getUploadedFiles();
						
						if(org.apache.commons.lang3.StringUtils.isEmpty( uploadedFiles)) {
							
							uploadedFiles ="0/0";
						}
						String[] parts = uploadedFiles.split("/");
						// Other devices use each attempt's own "uploaded/total" string. "40/50"
						// gives "80 %", and an attempt with no files and "0/0" gives "0 %".
						int actualNoOfFiles = Integer.parseInt(parts[0]);
						int totalFilesTobackup = Integer.parseInt(parts[1]);
						
						totalNoUploadedFiles = totalNoUploadedFiles + backupBatchAttempt.getTotalNoOfFiles();
						long totalFiles = 0;
						try {
							totalFiles =  Integer.parseInt(backupBatch.getTotalNoOfFiles());
						}
						catch(Exception e) {
							
						}
						
				
					logger.debug(backupBatch.getUploadedFiles()+"...backupbatch update.." +backupBatch.getTotalNoOfFiles());
						backupActivityHistoryElement.setTotalNoOfFiles("" + actualNoOfFiles);
						backupActivityHistoryElement.setUploadedFiles("" + actualNoOfFiles);
						backupActivityHistoryElement.setNoOfFiles(actualNoOfFiles);
						logger.debug(backupBatchAttempt.getUploadedFiles()+"...actualNoOfFiles.." + actualNoOfFiles);
						logger.debug("...totaolNoFiles val......." + totalFiles);
						logger.debug("...backupBatchAttempt.getTotalNoOfFiles() val......." + backupBatchAttempt.getTotalNoOfFiles());
							if(backupBatchAttempt.getTotalNoOfFiles()==0 && totalFilesTobackup==0) {
								backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");	
							}else {
							backupActivityHistoryElement.setUploadedPercentage(String.valueOf(getPercentageCompleted(actualNoOfFiles, totalFilesTobackup)) + " %");
							}
					} catch (Exception e) {
						e.printStackTrace();
						logger.trace(" EXCEPTION..... " + e);
					}
				}
				logger.debug("........." + backupBatchAttempt.getStatus());
				if(org.apache.commons.lang3.StringUtils.isEmpty(backupActivityHistoryElement.getUploadedPercentage())) {
					backupActivityHistoryElement.setUploadedPercentage("");
				}
				logger.debug("........." + backupActivityHistoryElement.getUploadedPercentage());
				// A completed attempt always shows "100 %". An unfinished one whose computed text
				// contains "100" shows "-" instead.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("COMPLETED")) {
					backupActivityHistoryElement.setUploadedPercentage("100 %");
				}
				if (!backupBatchAttempt.getStatus().equalsIgnoreCase("COMPLETED") && backupActivityHistoryElement.getUploadedPercentage().contains("100")) {
					backupActivityHistoryElement.setUploadedPercentage("-");
				}

				if ((backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString()))) {

				} else {
					// A success comment on an attempt that failed, aborted, exited, stopped or was
					// interrupted is replaced by the parent batch's comment.
					if (comments.equals("Successfully Completed")) {
						if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.FAILED.name())
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("ABORTED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("EXITED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("STOPPED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("INTERRUPTED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("FAILED")) {
							comments = getCommentsForBackupBatch(backupBatch);
						}
					}

				}
				// A scanning attempt without an end time shows "-" rather than any code message.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						&& backupBatchAttempt.getBatchEndTimestamp() <= 0) {
					comments = "-";
				}
				logger.debug("***********comments************" + comments);

				backupActivityHistoryElement.setComments(comments);
				// Displayed status per attempt: running ones read "Data Uploading", scanning and
				// queued ones show dashes, and pre-scan ones show dashes with zero times. An
				// attempt whose comment is the one produced for error 543 shows ABORTED. All
				// others keep their own status and end time.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("STARTED")) {
					backupActivityHistoryElement.setStatus("Data Uploading");
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setEndTime("-");
				} else if (backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
					if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
						backupActivityHistoryElement.setStatus(BackupBatch.STATUS.QUEUED.toString());
					} else {
						backupActivityHistoryElement.setStatus("SCANNING");
					}
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setStartTimeLong(backupBatchAttempt.getBatchStartTimestamp());
					backupActivityHistoryElement.setEndTime("-");
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setComments("Completed");
					backupActivityHistoryElement.setUploadedSize("-");

				} else if( backupBatchAttempt.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION"))
				{
					backupActivityHistoryElement.setStatus("PRESCAN_COMMAND_EXECUTION");
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setStartTimeLong(0);
					backupActivityHistoryElement.setEndTime("-");
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setComments("-");
					backupActivityHistoryElement.setUploadedSize("-");
				}
				else if( comments.equals("OneDrive target not assigned")){
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setStatus(CPHelperConstant.BACKUP_STATUS.ABORTED.toString());
					backupActivityHistoryElement.setEndTime( DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				 else {
					backupActivityHistoryElement.setStatus(backupBatchAttempt.getStatus());
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
				}

				// Any comment containing "paused" forces the displayed status to PAUSED.
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupActivityHistoryElement.getComments())
						&& backupActivityHistoryElement.getComments().contains("paused")) {
					backupActivityHistoryElement.setStatus("PAUSED");
				}

				// A scanning or queued attempt stopped with one of the listed codes, before the
				// batch counted any files, gets its real end time. The comment text chosen here
				// follows the parent batch's error code.
				if (backupBatchAttempt.getStatus().equals("SCANNING")) {
					if (("1207".equals(backupBatchAttempt.getErrorCode()) 
							|| "1209".equals(backupBatchAttempt.getErrorCode())
							|| "1311".equals(backupBatchAttempt.getErrorCode()))
							&& (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
									|| backupBatch.getTotalNoOfFiles().equals("0"))) {
						
						if ("1209".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						if ("1207".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						if ("1311".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
						backupActivityHistoryElement
								.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					}

				} else if (backupBatchAttempt.getStatus().equals("QUEUED")) {
					if (("1207".equals(backupBatchAttempt.getErrorCode()) 
							|| "1209".equals(backupBatchAttempt.getErrorCode())
							|| "1310".equals(backupBatchAttempt.getErrorCode()))
							&& (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
									|| backupBatch.getTotalNoOfFiles().equals("0"))) {
						if ("1310".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped queue manually";
						}
						backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
						backupActivityHistoryElement
								.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					}

				}
				logger.debug(backupActivityHistoryElement.getUploadedPercentage() + "..attempt comments..." + comments);
				// Codes 1310 and 1311 always show the attempt's own end time at this point.
				if ("1310".equals(backupBatchAttempt.getErrorCode())
						|| "1311".equals(backupBatchAttempt.getErrorCode())) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				logger.debug(backupBatch.getErrorCode() + "..attempt stop..." + backupActivityHistoryElement.getEndTimeLong());
				logger.debug(backupActivityHistoryElement.getStatus()+"...status and files...."+backupActivityHistoryElement.getNoOfFiles()+"...."+backupActivityHistoryElement.getTotalNoUploadedFiles()+"..."+backupActivityHistoryElement.getTotalNoOfFiles());
				logger.debug(comments + "..attempt stop..." + backupActivityHistoryElement.getEndTimeLong());
				if(!officeProduct)
				{
					if (backupBatch.getStatus().equals("SCANNING") && backupBatch.getStatus().equalsIgnoreCase(backupBatchAttempt.getStatus()))							
							{

						backupActivityHistoryElement.setComments("-");
					}
				}
				// From here on, the row's comment is the local comments value, except in the
				// queued and waiting cases below.
				backupActivityHistoryElement.setComments(comments);
				
				if(backupBatchAttempt.getBatchEndTimestamp() >0) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				logger.debug(backupBatchAttempt.getBatchId().toString()+ "...attempt error code...."+ backupBatchAttempt.getErrorCode());
				if(backupBatchAttempt.getStatus().equals("QUEUED") && backupBatchAttempt.getErrorCode().equalsIgnoreCase("0")) {
					backupActivityHistoryElement.setComments("-");
				}
				
				backupActivityHistoryElement.setBatchId(backupBatchAttempt.getBatchId().toString());
				// Active attempts show no end time, overriding the end times set above.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString()) || backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString()) || backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())
						) {

					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement
							.setEndTime("-");
				} else {
					if(backupBatchAttempt.getBatchEndTimestamp() >0) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					
					}
				}
				// A waiting attempt under a waiting batch shows "-" as its comment; the next block
				// also blanks its counts and size.
				if (backupBatch.getStatus().equals(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())
						&& backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
					
					backupActivityHistoryElement.setComments("-");
				}
				logger.debug(backupBatchAttempt.getStatus() + "..attempt comments..." + comments);
				if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
				
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setComments("-");
					backupActivityHistoryElement.setUploadedSize("-");

				}
				logger.debug("....batch status...." + backupActivityHistoryElement.getStatus());
				backupHistoryElements.add(backupActivityHistoryElement);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(" EXCEPTION..... " + e);

		}
		// Rows are ordered by start timestamp, newest first.
		Comparator<BackupAttemptElement> comparator = Comparator.comparing(BackupAttemptElement::getStartTimeLong).reversed();

		backupHistoryElements = backupHistoryElements.stream()
				.filter(Objects::nonNull)
				.sorted(comparator)
				.collect(Collectors.toList());
		return backupHistoryElements;
	}

	/**
	 * Integer percentage, truncated: 1 of 3 gives 33, and a zero total gives 0 instead of
	 * dividing. The product is computed in long, so counts up to about 9.2e16 fit.
	 */
	private long getPercentageCompleted(long totalNoOfFilesBackedUpSoFar, long overAllFilesToBackup) {
		long percentage = 0;
		if (overAllFilesToBackup != 0) {
			percentage = (totalNoOfFilesBackedUpSoFar * 100) / overAllFilesToBackup;
		}
		return percentage;
	}

	@Override
	public void saveBackupAttempt(int cloudId, String cloudName, BackupAttempt attempt) {
		backupBatchDao.saveBackupAttempt(cloudId, cloudName, attempt);
	}

	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		return backupBatchDao.getLastBackupAttemptById(cloudId,batchId);
	}

	/**
	 * Maps a batch's status and error code to display text. A STARTED batch gets an empty string,
	 * and a non-office batch still scanning with code "0" gets "-". Otherwise the checks run in
	 * sequence and the last match wins. Each tests a different code, so at most one code message
	 * applies. Unknown codes give an empty string, or "-" for a pre-scan status.
	 */
	private String getCommentsForBackupBatch(BackupBatch backupBatch) {
		String comments = "";

		if ("STARTED".equalsIgnoreCase(backupBatch.getStatus())) {
			return comments;
		}

		boolean officeProduct = false;
		// Office wording applies to device names containing either of the two names tested here,
		// and changes the texts for codes 909, 1992 and 1207.
		if (backupBatch.getDeviceName().contains("Microsoft Exchange")
				|| backupBatch.getDeviceName().contains("Microsoft OneDrive")) {
			officeProduct = true;
		}
		if (!officeProduct && "0".equals(backupBatch.getErrorCode())
				&& "SCANNING".equalsIgnoreCase(backupBatch.getStatus()))
			return "-";

		// Code "0" reads "Successfully Completed" unless the pre-scan check below replaces it.
		if ("0".equals(backupBatch.getErrorCode())) {
			comments = "Successfully Completed";
		}
		// A batch still running its pre-scan command shows "-" unless a later code check matches.
		if ("PRESCAN_COMMAND_EXECUTION".equals(backupBatch.getStatus()))
			comments = "-";

		if ("909".equals(backupBatch.getErrorCode())) {
			if (!officeProduct) {
				comments = "Network disconnected or endpoint was shutdown during the backup";
			} else {
				comments = "Network disconnected during the backup";
			}
		}
		if ("911".equals(backupBatch.getErrorCode())) {
			comments = "User exited the agent manually or the endpoint was shutdown during the backup";
		}
		if ("912".equals(backupBatch.getErrorCode())) {
			comments = "Machine Utilization exceeded during backup";
		}
		if ("1947".equals(backupBatch.getErrorCode())) {
			comments = "Storage limit exceeded";
		}
		if ("2304".equals(backupBatch.getErrorCode())) {
			comments = "Backup temporarily suspended because server is busy.Will be retried later";
		}
		if ("1992".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin paused BackUp manually";
			} else {
				comments = "User paused BackUp manually";
			}

		}

		if ("1981".equals(backupBatch.getErrorCode())) {
			comments = "User storage limit reached.";
		}

		if ("1996".equals(backupBatch.getErrorCode())) {
			comments = "Backup Deferred.";
		}
		if ("1207".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin stopped BackUp manually";
			} else {
				comments = "User stopped BackUp manually";
			}

		}

		if ("1208".equals(backupBatch.getErrorCode())) {

			comments = "Admin paused BackUp manually";

		}

		if ("1209".equals(backupBatch.getErrorCode())) {

			comments = "Admin stopped BackUp manually";

		}

		if ("1311".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped scanning manually";
		}

		if ("1310".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped queue manually";
		}
		if ("543".equals(backupBatch.getErrorCode())) {
			comments = "OneDrive target not assigned";
		}

		if ("544".equals(backupBatch.getErrorCode())) {
			comments = "Invalid Mailbox License";
		}

		if ("546".equals(backupBatch.getErrorCode())) {
			comments = "Invalid OneDrive License";
		}
		if ("545".equals(backupBatch.getErrorCode())) {
			comments = "Invalid SharePoint License";
		}
		if ("1211".equals(backupBatch.getErrorCode())) {
			comments = "Pre scan command failed.";
		}

		if ("1210".equals(backupBatch.getErrorCode())) {
			comments = "Pre backup command failed.";
		}

		if ("913".equals(backupBatch.getErrorCode())) {
			comments = "User decoupled the agent";
		}
		if ("1212".equals(backupBatch.getErrorCode())) {
			comments = "Access denied";
		}
		if ("1213".equals(backupBatch.getErrorCode())) {
			comments = "one or more databases are not set to simple recovery";
		}
		if ("1214".equals(backupBatch.getErrorCode())) {
			comments = "access denied while connecting database";
		}
		if ("1215".equals(backupBatch.getErrorCode())) {
			comments = "No Backup is allowed during this time.Please check your policy.";
		}

		if ("1216".equals(backupBatch.getErrorCode())) {
			comments = "Not connected to the selected Network";
		}

		return comments;
	}

	/**
	 * Same mapping as the one-argument version, but the caller supplies the office flag instead of
	 * it being derived from the device name; the product-type history view always passes true.
	 */
	private String getCommentsForBackupBatch(BackupBatch backupBatch, boolean officeProduct) {
		String comments = "";

		if ("STARTED".equalsIgnoreCase(backupBatch.getStatus())) {
			
			return comments;
		}
		
			
		if (!officeProduct && "0".equals(backupBatch.getErrorCode())
				&& "SCANNING".equalsIgnoreCase(backupBatch.getStatus()))
			return "-";

		if ("0".equals(backupBatch.getErrorCode())) {
			comments = "Successfully Completed";
		}
		if ("PRESCAN_COMMAND_EXECUTION".equals(backupBatch.getStatus()))
			comments = "-";

		if ("909".equals(backupBatch.getErrorCode())) {
			if (!officeProduct) {
				comments = "Network disconnected or endpoint was shutdown during the backup";
			} else {
				comments = "Network disconnected during the backup";
			}
		}
		if ("911".equals(backupBatch.getErrorCode())) {
			comments = "User exited the agent manually or the endpoint was shutdown during the backup";
		}
		if ("912".equals(backupBatch.getErrorCode())) {
			comments = "Machine Utilization exceeded during backup";
		}
		if ("1947".equals(backupBatch.getErrorCode())) {
			comments = "Storage limit exceeded";
		}
		if ("2304".equals(backupBatch.getErrorCode())) {
			comments = "Backup temporarily suspended because server is busy.Will be retried later";
		}
		if ("1992".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin paused BackUp manually";
			} else {
				comments = "User paused BackUp manually";
			}

		}

		if ("1981".equals(backupBatch.getErrorCode())) {
			comments = "User storage limit reached.";
		}

		if ("1996".equals(backupBatch.getErrorCode())) {
			comments = "Backup Deferred.";
		}

		if ("1207".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin stopped BackUp manually";
			} else {
				comments = "User stopped BackUp manually";
			}

		}

		if ("1208".equals(backupBatch.getErrorCode())) {

			comments = "Admin paused BackUp manually";

		}

		if ("1209".equals(backupBatch.getErrorCode())) {

			comments = "Admin stopped BackUp manually";

		}
		if ("543".equals(backupBatch.getErrorCode())) {
			comments = "OneDrive target not assigned";
		}
		if ("544".equals(backupBatch.getErrorCode())) {
			comments = "Invalid Mailbox License";
		}
		if ("545".equals(backupBatch.getErrorCode())) {
			comments = "Invalid SharePoint License";
		}
		if ("546".equals(backupBatch.getErrorCode())) {
			comments = "Invalid OneDrive License";
		}
		if ("1211".equals(backupBatch.getErrorCode())) {
			comments = "Pre scan command failed.";
		}
		if ("1210".equals(backupBatch.getErrorCode())) {
			comments = "Pre backup command failed.";
		}

		if ("913".equals(backupBatch.getErrorCode())) {
			comments = "User decoupled the agent";
		}
		if ("1212".equals(backupBatch.getErrorCode())) {
			comments = "Access denied";
		}
		if ("1213".equals(backupBatch.getErrorCode())) {
			comments = "one or more databases are not set to simple recovery";
		}
		if ("1214".equals(backupBatch.getErrorCode())) {
			comments = "access denied while connecting database";
		}

		if ("1310".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped queue manually";
		}

		if ("1311".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped scanning manually";
		}
		if ("1215".equals(backupBatch.getErrorCode())) {
			comments = "No Backup is allowed during this time.Please check your policy.";
		}
		if ("1216".equals(backupBatch.getErrorCode())) {
			comments = "Not connected to the selected Network";
		}

		return comments;
	}

	/**
	 * Splits uploadedFiles "done/total" into backed-up and failed counts. "7/10" gives 7 and 3,
	 * and "12/10" gives 12 and 0 because a negative failure count is raised to 0. Empty text
	 * counts as "0/0". A malformed value is logged and the counts not yet parsed stay 0.
	 */
	private void setNoOfFilesUploadedAndFailed(BackupBatch backupBatch,
			BackupActivityHistoryElement backupActivityHistoryElement) {

		String uploadedFiles = backupBatch.getUploadedFiles();
		int noOfFilesBackedup = 0;
		int actualNoOfFiles = 0;
		int noOfFilesFailed = 0;
		try {
			if (StringUtils.isEmpty(uploadedFiles)) {

				uploadedFiles = "0/0";

			}

			String[] parts = uploadedFiles.split("/");
			actualNoOfFiles = Integer.parseInt(parts[1]);
			noOfFilesBackedup = Integer.parseInt(parts[0]);

			noOfFilesFailed = actualNoOfFiles - noOfFilesBackedup;
			if (noOfFilesFailed < 0)
				noOfFilesFailed = 0;
		} catch (Exception e) {
			logger.trace(" no detail for uploaded files " + e);
			logger.error(" no detail for uploaded files " + e.getMessage());
		}

		backupActivityHistoryElement.setNoOfFilesBackedup(String.valueOf(noOfFilesBackedup));
		backupActivityHistoryElement.setNoOfFilesFailed(String.valueOf(noOfFilesFailed));

		long totalFilesParsed = 0;
		try {
			totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
		} catch (NumberFormatException nfe) {
			totalFilesParsed = 0;
		}

		logger.debug(totalFilesParsed + "......parsed..." + noOfFilesBackedup + "...failed...." + noOfFilesFailed);
		// The element's total is replaced by backed-up plus failed only when the batch total
		// parses to a negative number; an unparsable total counts as 0.
		if (totalFilesParsed < 0) {
			
			backupActivityHistoryElement.setTotalNumberOfFiles(noOfFilesBackedup + noOfFilesFailed);
		}
	 
	}

	/**
	 * Returns either the last successful batch, looked up by user name and device name, or the
	 * last batch of any outcome for the user and device.
	 */
	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device,
			boolean isLastsuccessfulBackup) {

		if (isLastsuccessfulBackup) {
			return backupBatchDao.getLastSuccessfullBackup(cloudId, cloudName, user.getUserName(),
					device.getDeviceName());
		} else {
			return backupBatchDao.getLastBackupOnly(cloudId, cloudName, user, device);
		}

	}

	@Override
	public void updateBackupBatch(int cloudId, String deviceUUID, String userName) {
		backupBatchDao.updateBackupBatch(cloudId, deviceUUID, userName);
		
	}

	@Override
	public void updateBackupBatch(int cloudId, String objectId, String status, String errorCode,
			BackupBatch backupBatch) {
		backupBatchDao.updateBackupBatch(cloudId, objectId, status, errorCode, backupBatch);

	}

	@Override
	public BackupLog getBackupLogForBatchId(int cloudId, String cloudName, BackupBatch backupBatch, String deviceUUID) {

		return backupBatchDao.getBackupLog(cloudId, cloudName, backupBatch,deviceUUID);
	}

	@Override
	public void saveBackupBatch(int cloudId, String cloudName, BackupBatch backupBatch) {

		backupBatchDao.saveBackupBatch(cloudId, cloudName, backupBatch);

	}

	@Override
	public void saveRestoreHistory(int cloudId, String cloudName, RestoreHistory restoreHistory) {

		backupBatchDao.saveRestoreHistory(cloudId, cloudName, restoreHistory);

	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId objectId) {
		return backupBatchDao.getRestoreHistoryById(cloudId, objectId);

	}

	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String backupBatchId) {
		return backupBatchDao.getBackupBatch(cloudId, cloudName, backupBatchId);

	}

	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		backupLogsDao.saveBackupLog(cloudId, cloudName, backupLog);

	}

	@Override
	public List<ActionStatusElement> getAllBackupBatchBetweenTimeStamps(int cloudId, String cloudName, long startTime,
			long endTime, int skipValue, int recordsCount, String sortParam, String sortDirection) {

		List<BackupBatch> backupBatches = backupBatchDao.getAllBackupBatchBtwTimestamps(cloudId, cloudName, startTime,
				endTime, skipValue, recordsCount, sortParam, sortDirection);
		return getBackupActivityHistoryElements(backupBatches);
	}

	@Override
	public long getCountofAllBackupBatchBetweenTimeStamps(int cloudId, String cloudName, long startTime, long endTime) {

		return backupBatchDao.getAllBackupBatchBtwTimestampsCount(cloudId, cloudName, startTime, endTime);
	}

	/**
	 * Converts batches into status rows, skipping SYNC jobs. The reason text comes from
	 * getCommentsForBackupBatch. totalNoOfFiles must be numeric, since it is parsed without a
	 * fallback.
	 */
	private List<ActionStatusElement> getBackupActivityHistoryElements(List<BackupBatch> backupBatchList) {
		List<ActionStatusElement> actionStatusElements = new ArrayList<ActionStatusElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			if ("SYNC".equalsIgnoreCase(backupBatch.getJobType())) {
				continue;
			}
			ActionStatusElement actionStatusElement = new ActionStatusElement();
			actionStatusElement.setDeviceName(backupBatch.getDeviceName());
			actionStatusElement.setUserName(backupBatch.getUserName());
			actionStatusElement.setStartTime(backupBatch.getBatchStartTimestamp());
			actionStatusElement.setEndTime(backupBatch.getBatchEndTimestamp());
			actionStatusElement.setTotalNumberOfFiles(Long.parseLong(backupBatch.getTotalNoOfFiles()));
			actionStatusElement.setStatus(backupBatch.getStatus());
			actionStatusElement.setType(backupBatch.getJobType());

			String comments = getCommentsForBackupBatch(backupBatch);
			String uploadedFiles;
			// An empty uploadedFiles counts as "0/<total>", so the processed count is the part
			// before '/' and is 0 in that case.
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				uploadedFiles = "0" + "/" + backupBatch.getTotalNoOfFiles();
			} else {
				uploadedFiles = backupBatch.getUploadedFiles();
			}

			String[] parts = uploadedFiles.split("/");
			long noOfFilesProcessed = Integer.parseInt(parts[0]);
			actionStatusElement.setNoOfFilesProcessed(noOfFilesProcessed);
			actionStatusElement.setReason(comments);
			actionStatusElement.setBatchId(backupBatch.getId().toString());
			actionStatusElements.add(actionStatusElement);
		}
		// sort by start time and drop null entries from the list
		logger.debug("sorting by start time");
		// Rows are sorted by start time, oldest first.
		Comparator<ActionStatusElement> comparator = Comparator.comparing(ActionStatusElement::getStartTime);
		actionStatusElements = actionStatusElements.stream().filter(Objects::nonNull).sorted(comparator)
				.collect(Collectors.toList());
		
		return actionStatusElements;
	}

	/**
	 * Lists the files queued for re-backup on the device found by UUID; an unknown device gives an
	 * empty list. The entries are returned in the filesNotToAddList slot of the response.
	 */
	@Override
	public BackupListResponseElement getFilesForReBackup(Cloud cloud, String userName, String deviceUUID) {

		List<FileElement> list = new ArrayList<>();

		Device device = deviceDao.getDeviceInfoByUUID(cloud.getCloudId(), cloud.getCloudName(), deviceUUID);
		if (device != null) {
			List<ReBackUpImage> reBkpList = backUpImageDao.getFilesForReBackup(cloud.getCloudId(),
					device.getId().toString());

			for (ReBackUpImage reBkpImage : reBkpList) {
				FileElement fileElement = new FileElement();
				fileElement.setBackupId(reBkpImage.getId().toString());
				fileElement.setFileCompletePath(reBkpImage.getDevicePath());
				fileElement.setFileName(reBkpImage.getFileName());
				fileElement.setFileUserOwner(reBkpImage.getUserName());
				list.add(fileElement);
			}

		}

		BackupListResponseElement backupListResponseElement = new BackupListResponseElement();
		FileListElement fileToUploadListElement = new FileListElement();
		fileToUploadListElement.setFileElementList(list);
		backupListResponseElement.setFilesNotToAddList(fileToUploadListElement);
		return backupListResponseElement;
	}

	@Override
	public void deleteFileInRebackupAndBackup(int cloudId, String cloudName, ObjectId backupId) {
		backUpImageDao.deleteFileInRebackupAndBackup(cloudId, backupId);

	}

	// Collects all folders below the given path; when serverModifiedTime is set, keeps only
	// those last modified on the server at or before that time.
	@Override
	public FileListElement getLatestFolderListRecursive(int cloudId, String cloudName, Device device, String path,
			long serverModifiedTime) {

		// An empty or null path starts the walk from the device's top level ("").
		String folderPath = "";

		if (!StringUtils.isEmpty(path)) {
			folderPath = PathConversionHelper.getServerCompatiblePath(path, false);

		}

		// filled from the parallel streams of the recursion, so the list must be synchronized
		List<BackUpImage> backUpImages = Collections.synchronizedList(new ArrayList<BackUpImage>());
		List<BackUpImage> backUpImageList = new ArrayList<BackUpImage>();
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "20");
		getImmediateFolderChildren(cloudId, cloudName, device, folderPath, backUpImages);
		logger.debug("After getting all folders recursive final size:" + backUpImages.size());
		if (!CollectionUtils.isEmpty(backUpImages)) {
			
			// A positive serverModifiedTime keeps only folders last modified on the server at or
			// before it; zero or a negative value keeps all. An empty result returns a new
			// FileListElement with nothing set.
			if(serverModifiedTime > 0) {
			for (BackUpImage backUpImage : backUpImages) {
				if(backUpImage.getLastServerModifiedTime() <= serverModifiedTime) {
					backUpImageList.add(backUpImage);
				}
			}
			}
			else {
				
				backUpImageList.addAll(backUpImages);
			}
		}

		else {
			logger.debug("There is no file to Restore for DeviceUUID .............. " + device.getDeviceUUID());
		}

		if (!CollectionUtils.isEmpty(backUpImageList)) {
			logger.debug("After getting all folders recursive final size:" + backUpImageList.size());

			return getFileListElement(device, backUpImageList);
		} else {
			logger.debug("...empty....");
			return new FileListElement();
		}

	}

	// Adds the folders directly under folderPath, then descends into each of them in parallel.
	private void getImmediateFolderChildren(int cloudId, String cloudName, Device device, String folderPath,
			List<BackUpImage> backUpImages) {

		logger.debug("inside getting all folders in recursive manner............devicePath:" + folderPath);
		List<BackUpImage> backUpImagesTemp = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device,
				folderPath);
		// The explicit lock keeps this level's folders in one block of the shared list while
		// parallel branches add theirs.
		synchronized (backUpImages) {
			backUpImages.addAll(backUpImagesTemp);
		}

		if (!CollectionUtils.isEmpty(backUpImagesTemp)) {

			// Children of each level run on the common fork-join pool, and each branch recurses
			// until a level returns no folders.
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach(backUpImage -> {

				// A child's path is its parent path, '/', then its name, so "work" under "docs"
				// gives "docs/work". A top-level folder with an empty device path is just its
				// name.
				String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
				if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);

				getImmediateFolderChildren(cloudId, cloudName, device, devicePath, backUpImages);
			});
		}

	}

	/**
	 * Folder walk for mail-type devices. Besides the folders from getLatestFoldersRecursive, it
	 * adds folders from the second query whose status is ADDED and whose name is not already at
	 * this level. Both sets are walked recursively in parallel, and null entries from either query
	 * are dropped.
	 */
	private void getImmediateFolderChildrenForExchange(int cloudId, String cloudName, Device device,
			String folderPath, List<BackUpImage> backUpImages, boolean onlyDeletedCount) {
		logger.debug("inside getting all folders in recursive manner............devicePath:" + folderPath);
		List<BackUpImage> backUpImagesT1 = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device,
				folderPath);
		List<BackUpImage> backUpImagesTemp = backUpImagesT1.stream().filter(Objects::nonNull)
				.collect(Collectors.toList());

		// The caller's list is a synchronized list, so this addAll holds the list's lock while
		// parallel branches also write to it.
		backUpImages.addAll(backUpImagesTemp);

		Set<String> folderSet = new HashSet<>();
		backUpImagesTemp.forEach(image -> {
			folderSet.add(image.getFileName());
		});

		// The second query is made with false as its last flag. When a name appears in both
		// queries, the first query's folder is kept.
		List<BackUpImage> backUpImagesTemp1 = backUpImageDao.getLatestFoldersRecursiveForExchange(cloudId, cloudName,
				device, folderPath, false);
		backUpImagesTemp1 = backUpImagesTemp1.stream().filter(Objects::nonNull).collect(Collectors.toList());
		backUpImagesTemp1.forEach(image -> {
			if (image.getStatus().equalsIgnoreCase("ADDED")) {
				if (folderSet.contains(image.getFileName())) {
					return;
				}
				// The extra folder goes into the shared result and into this level's walk list,
				// and the name set stops a second copy.
				backUpImages.add(image);
				backUpImagesTemp.add(image);
				folderSet.add(image.getFileName());
				logger.debug(image.getStatus() + "..Adding deleted folder:" + image.getFileName());
			}
		});
		if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach((backUpImage) -> {
				String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
				if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);
				getImmediateFolderChildrenForExchange(cloudId, cloudName, device, devicePath, backUpImages,
						onlyDeletedCount);
			});
		}
	}
	
	/**
	 * Same walk as getImmediateFolderChildrenForExchange, recursing into itself and using the same
	 * second folder query.
	 */
	private void getImmediateFolderChildrenForGmail(int cloudId, String cloudName, Device device,
			String folderPath, List<BackUpImage> backUpImages, boolean onlyDeletedCount) {
		logger.debug("inside getting all folders in recursive manner............devicePath:" + folderPath);
		List<BackUpImage> backUpImages1 = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device,
				folderPath);
		List<BackUpImage> backUpImagesTemp = backUpImages1.stream().filter(Objects::nonNull)
				.collect(Collectors.toList());

		backUpImages.addAll(backUpImagesTemp);

		Set<String> folderSet = new HashSet<>();
		backUpImagesTemp.forEach(image -> {
			folderSet.add(image.getFileName());
		});

		List<BackUpImage> backUpImagesTemp1 = backUpImageDao.getLatestFoldersRecursiveForExchange(cloudId, cloudName,
				device, folderPath, false);
		backUpImagesTemp1 = backUpImagesTemp1.stream().filter(Objects::nonNull).collect(Collectors.toList());
		backUpImagesTemp1.forEach(image -> {
			if (image.getStatus().equalsIgnoreCase("ADDED")) {
				if (folderSet.contains(image.getFileName())) {
					return;
				}
				backUpImages.add(image);
				backUpImagesTemp.add(image);
				folderSet.add(image.getFileName());
				logger.debug(image.getStatus() + "..Adding deleted folder:" + image.getFileName());
			}
		});
		if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach((backUpImage) -> {
				String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
				if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);
				getImmediateFolderChildrenForGmail(cloudId, cloudName, device, devicePath, backUpImages,
						onlyDeletedCount);
			});
		}
	}

	@Override
	public DeletedBackupFile getDeletedBkpFileByUserAndDeviceUUID(int cloudId, String userName, String deviceUUID) {
		return backUpImageDao.getDeletedBkpFileByUserAndDeviceUUID(cloudId, userName, deviceUUID);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		return backupPolicyDao.getBackupPolicy(cloudId, cloudName, policyName);
	}

	/**
	 * Stores a failed-files log archive for a device batch and extracts it. Files go under the
	 * mount point at support/failedFileslogs/<deviceUUID>/<batchId>; the stream is written to
	 * failedFileslogs.zip there and unzipped in place. Returns the path of the last extracted
	 * entry, or null when the folder cannot be made or any step fails. The input is closed and the
	 * zip deleted in finally.
	 */
	@Override
	public String storeFailedFilesLogForRequestId(int cloudId, String devideviceUUID, String batchId,
			InputStream input) {

		// A null stream is rejected before any folder or file is touched.
		if (input == null) {
			throw new BaseException("Input Stream is null");
		}
		String filePath = null;
		File fileToDownloadFolderPath = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "//support/failedFileslogs/" + devideviceUUID + "/" + batchId);
		File fileToDownload = new File(
				PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "//support/failedFileslogs/" + devideviceUUID + "/" + batchId + "/failedFileslogs.zip");
		String zipFileLocation = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "//support/failedFileslogs/" + devideviceUUID + "/" + batchId
				+ "/failedFileslogs.zip";
		String extractedFilesLocation = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "//support/failedFileslogs/" + devideviceUUID + "/" + batchId;
		logger.debug("Inside backbone vm send logs.....");
		try {

			// When the batch folder exists or is created, read and execute permissions for group
			// and others are added to the failedFileslogs, device and batch folders.
			if (fileToDownloadFolderPath.exists() || fileToDownloadFolderPath.mkdirs()) {
				if (fileToDownloadFolderPath.getParentFile().getParentFile().exists()) {
					SetPermission(fileToDownloadFolderPath.getParentFile().getParentFile(),
							Paths.get(fileToDownloadFolderPath.getParentFile().getParentFile().getAbsolutePath()));
				}
				if (fileToDownloadFolderPath.getParentFile().exists()) {
					SetPermission(fileToDownloadFolderPath.getParentFile(),
							Paths.get(fileToDownloadFolderPath.getParentFile().getAbsolutePath()));
				}
				if (fileToDownloadFolderPath.exists()) {
					SetPermission(fileToDownloadFolderPath, Paths.get(fileToDownloadFolderPath.getAbsolutePath()));
				}
				// Any older archive for the same batch is removed before a new empty file is
				// created and filled from the stream.
				if (fileToDownload.exists()) {
					logger.debug("file is there so delete the existing file");
					fileToDownload.delete();
				}
				fileToDownload.createNewFile();

				try (FileOutputStream outputStreamOfFile = new FileOutputStream(fileToDownload)) {
					IOUtils.copy(input, outputStreamOfFile);
				}
				// Extraction goes into the same batch folder that holds the archive.
				filePath = unZipIt(zipFileLocation, extractedFilesLocation);

			} else {
				logger.debug("inside return");
			}
		} catch (FileNotFoundException e) {
			logger.debug("FileNotFoundException ", e);
		} catch (IOException e) {
			logger.debug("IOException ", e);
		} catch (Exception e) {
			logger.debug("" + e);
		} finally {
			// The zip is deleted even after a failure, so only the extracted files remain.
			try {
				input.close();
				File file = new File(zipFileLocation);
				logger.debug("Deleting zip file...........");
				file.delete();
			} catch (IOException e) {
				logger.debug("" + e);
			}
		}
		return filePath;
	}

	/**
	 * Adds owner read, write and execute, and group and others read and execute, to the current
	 * permissions, so the result is at least 755 and no existing bit is removed. Attributes are
	 * read as POSIX, so this needs a POSIX file system and throws UnsupportedOperationException
	 * elsewhere. The folder argument is read and the path argument is written; callers pass the
	 * same location for both.
	 */
	private void SetPermission(File folder, Path path) throws IOException {
		
		Set<PosixFilePermission> perms = Files
				.readAttributes(Paths.get(folder.getAbsolutePath()), PosixFileAttributes.class).permissions();
		perms.add(PosixFilePermission.OWNER_WRITE);
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_EXECUTE);
		perms.add(PosixFilePermission.GROUP_READ);
		perms.add(PosixFilePermission.GROUP_EXECUTE);
		perms.add(PosixFilePermission.OTHERS_READ);
		perms.add(PosixFilePermission.OTHERS_EXECUTE);
		Files.setPosixFilePermissions(path, perms);
	
	}

	/**
	 * Extracts every entry of zipFile into outputFolder and returns the absolute path of the last
	 * file written. Returns null when the archive has no entries or any IOException occurs. Each
	 * extracted file gets the permissions from SetPermission.
	 */
	public String unZipIt(String zipFile, String outputFolder) {

		byte[] buffer = new byte[1024];
		File newFile = null;
		try {

			// create output directory is not exists
			File folder = new File(outputFolder);
			if (!folder.exists()) {
				folder.mkdir();
			}

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				newFile = new File(outputFolder + "/" + fileName);
				// Entries whose canonical path leaves the output folder are refused. An entry
				// named "../x" resolves outside and throws, and the catch turns that into a null
				// result.
				String canonicalFolder = folder.getCanonicalPath() + File.separator;
				if (!newFile.getCanonicalPath().startsWith(canonicalFolder)) {
					zis.close();
					throw new IOException("Zip entry is outside of the target folder: " + fileName);
				}
				logger.debug("file unzip : " + newFile.getAbsoluteFile());

				// create all non exists folders
				// else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				ze = zis.getNextEntry();
				SetPermission(newFile,Paths.get(newFile.getAbsolutePath()));
			}

			zis.closeEntry();
			zis.close();

		} catch (IOException ex) {
			logger.trace("" + ex);
			logger.error("Exception :", ex.getMessage());
			return null;
		}
		// Only the last entry's path is returned, so with several entries the earlier ones are not
		// reported.
		if (newFile != null) {

			return newFile.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Posts a log stream to the service's save-logs endpoint, with the device UUID and batch id as
	 * headers and the stream as an XML entity. Errors inside the request are logged, not thrown.
	 */
	private void saveLogFileInBackbone(int cloudId, String devideviceUUID, String batchId, InputStream input) {
		logger.debug(" call  save logs in back bone from azure via rest>>>>>>>>>>>>>>>>>>");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = null;
		try {

			String url = registry.get(cloudId).getPropertyFileValueParacloudUrl() + "/paracloud/save/logs/";

			// When the cloud has HTTP enabled, the https scheme in the configured URL is switched
			// to http.
			if (registry.get(cloudId).isHttpEnabled()) {
				url = url.replace("https://", "http://");
			}

			logger.debug("Paracloud url={} and is Http enabled={}", url, registry.get(cloudId).isHttpEnabled());
			httpPost = new HttpPost(url);
			CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
			// When the cloud validates auth tokens, a token from a cached token generator is added
			// using the API gateway's client id, secret, scope and tenant. Failing to get a token
			// is logged, and the request is sent without it.
			if (cloudProperties.isValidateAuthToken()) {
				AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
				ApiGateWayProperties apiGateWayProperties = eventHubDao.getApiGateWayProperties(cloudId);
				try {
					String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
							apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
							apiGateWayProperties.getTenantId());
					httpPost.setHeader("token", token);
				} catch (Exception e) {
					logger.error("Error generating token", e);
				}
			}
			httpPost.setHeader("devideviceUUID", devideviceUUID);
			httpPost.setHeader("batchId", batchId);
			// The stream is sent as the body as it is read.
			InputStreamEntity entity = new InputStreamEntity(input, ContentType.APPLICATION_XML);
			httpPost.setEntity(entity);
			httpclient.execute(httpPost);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception ........", e.getMessage());
		}
	}


	/**
	 * Lists mail-type children of a folder. With a folder path, OUTLOOK and GMAIL devices use
	 * their own paged queries, and any other device type returns null. Without a path, the paged
	 * base-children query runs. Returns null when nothing is found.
	 */
	@Override
	public List<MailElement> getMailChildren(int cloudId, String cloudName, String folderPath, Device device,
			int skipValue, int recordsCount, boolean restoreDeletedFile, AtomicInteger nextCur,
			AtomicInteger prevCur, boolean ltf, boolean incre, String prevOperation, boolean isSortDisabled ) {

		List<BackUpImage> backUpImages = null;
		logger.debug(device.getDeviceUUID() + "============" + device.getDeviceUUID());
		if (folderPath != null && !"".equals(folderPath)) {
			logger.debug("**************************************************************");
			// The DAO queries receive the nextCur and prevCur counters along with the skip, count
			// and ordering options.
			if (device.getDeviceType().equals("OUTLOOK")) {
				backUpImages = backUpImageDao.getMailChildrenByFolder(cloudId, cloudName, folderPath, device,
						skipValue, recordsCount, restoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);
			}else if(device.getDeviceType().equals(Device.TYPE.GMAIL.getProduct())) {
				backUpImages = backUpImageDao.getMailChildrenByFolderForGmail(cloudId, cloudName, folderPath, device,
						skipValue, recordsCount, restoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);
			}
		} else {
			logger.debug("============inside folde=++++++++++++++++++++++++++");
			backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, device, skipValue, recordsCount,
					restoreDeletedFile,true, isSortDisabled);
		}

		if (backUpImages != null && !backUpImages.isEmpty()) {
			logger.debug(folderPath + "...new backup images from DB calendar : " + backUpImages.size());
			// Folders starting with "Calendar" get the calendar ordering, those starting with "To
			// Do" or "Contacts" are sorted by date, and the rest keep the DAO order.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(folderPath) && folderPath.startsWith("Calendar")) {
				return getCalendarElementsFromBackupImg(backUpImages, restoreDeletedFile);
			} else if (!org.apache.commons.lang3.StringUtils.isEmpty(folderPath) && (folderPath.startsWith("To Do") || folderPath.startsWith("Contacts") )) {
				return getTodoContactsElementsFromBackupImg(backUpImages, restoreDeletedFile);
			} else {
				return getMailElementsFromBackupImg(backUpImages, restoreDeletedFile);
			}
		} else {
			logger.debug("NO FILES FOR PATH ...." + folderPath + " device ID " + device.getDeviceUUID());
			return null;
		}
	}
	
	/**
	 * Sorts to-do and contact entries by sent date, newest first, then by file name for equal
	 * dates. The dates are parsed from the MM/dd/yyyy text that getMailElementsFromBackupImg sets.
	 */
	private List<MailElement> getTodoContactsElementsFromBackupImg(List<BackUpImage> backupImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = getMailElementsFromBackupImg(backupImages, restoreDeletedFile);
		DateTimeFormatter sentDateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		Comparator<String> bySentDate = Comparator.nullsFirst(
		        Comparator.comparing((String date) -> LocalDate.parse(date, sentDateFormat)));
		backupElements.sort((entry1, entry2) -> {
		        // Compare by date (MM/dd/yyyy) in descending order; items without a date come last
		        int dateComparison = bySentDate.compare(entry2.getSentDate(), entry1.getSentDate());
		        if (dateComparison != 0) {
		            return dateComparison;
		        }
		        // If dates are equal, compare by name in ascending order
		        return entry1.getFileName().compareTo(entry2.getFileName());
		    });
		
		return backupElements;
	}

	/**
	 * Converts calendar records like mail entries, adding the complete path and the event start
	 * and end times, then sorts them for display.
	 */
	private List<MailElement> getCalendarElementsFromBackupImg(List<BackUpImage> backUpImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = new ArrayList<>();
		for (BackUpImage b : backUpImages) {
			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			mailElement.setFileCompletePath(b.getDevicePath());
			String body = "";
			try {
				if (!org.apache.commons.lang3.StringUtils.isEmpty(b.getBodyContent())) {
				 body =  b.getBodyContent().substring(0, 10);
				}
				
			}catch(Exception e) {
				logger.error("..unable to get first 10 char...");
			}
			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setEventStartTimeStamp(b.getEventStartTimeStamp());
			mailElement.setEventEndTimeStamp(b.getEventEndTimeStamp());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			if (mailElement.isHasAttachments()) {
			}
			mailElement.setAttachments(listAttached);
			try {
				if (b.getSentDate() != null) {
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");
					if (DateUtils.isSameDay(new Date(), b.getSentDate())) {
						df2 = new SimpleDateFormat("HH:mm");
					}

					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}
			backupElements.add(mailElement);

		}
		 // The comparator orders entries by folder path segment by segment, with the shorter path
		 // first on a shared prefix. Next come numeric names in numeric order, so "2" before "10",
		 // then month abbreviations in calendar order, so "May" before "Aug". After that it
		 // compares sent-date text, later first, and finally file name.
		 List<String> monthOrder = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
		backupElements.sort((entry1, entry2) -> {
        logger.debug(entry2.getFileCompletePath() +"..............."+entry1.getFileCompletePath());
         String[] deviceParts1 = entry1.getFileCompletePath().split("/");
         String[] deviceParts2 = entry2.getFileCompletePath().split("/");
		 for (int i = 0; i < Math.min(deviceParts1.length, deviceParts2.length); i++) {
			int comparison = deviceParts1[i].compareTo(deviceParts2[i]);
			if (comparison != 0) {
				return comparison;
			}
		 }
		  if (deviceParts1.length != deviceParts2.length) {
			return Integer.compare(deviceParts1.length, deviceParts2.length);
		 }
        // Both names must be numeric for this step; a numeric name beside a non-numeric one falls
        // through to the month and date steps.
        if (isNumeric(entry1.getFileName())&&isNumeric(entry2.getFileName())) {
            int year1 = Integer.parseInt(entry1.getFileName());
            int year2 = Integer.parseInt(entry2.getFileName());
            return Integer.compare(year1, year2);
        }
		if (monthOrder.contains(entry1.getFileName())&&monthOrder.contains(entry2.getFileName())) {
            int month1 = monthOrder.indexOf(entry1.getFileName());
            int month2 = monthOrder.indexOf(entry2.getFileName());
            return Integer.compare(month1, month2);
        }
        // Sent dates are compared as text, so the result depends on the format each entry's date
        // was given above.
        int dateComparison = entry2.getSentDate().compareTo(entry1.getSentDate());
        if (dateComparison != 0) {
            return dateComparison;
        }
        return entry1.getFileName().compareTo(entry2.getFileName());
    });
		
		return backupElements;
	}

	/**
	 * Integer.parseInt rejects null, empty and out-of-range text, so only values that fit an int
	 * count as numeric.
	 */
	private static boolean isNumeric(String str) {
    	try {
    		Integer.parseInt(str);
        	return true;
    	} catch (NumberFormatException e) {
    		return false;
    	}
	}
	
	/**
	 * Mail entries for list views: a body preview of the first 10 characters, an empty attachment
	 * list, and the sent date always as MM/dd/yyyy, which the to-do and contact sort parses.
	 */
	private List<MailElement> getMailElementsFromBackupImg(List<BackUpImage> backUpImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = new ArrayList<>();
		for (BackUpImage b : backUpImages) {
			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			String body = "";
			try {
				if (!org.apache.commons.lang3.StringUtils.isEmpty(b.getBodyContent())) {
				 body =  b.getBodyContent().substring(0, 10);
				}
				
			}catch(Exception e) {
				logger.error("..unable to get first 10 char...");
			}
			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			if (mailElement.isHasAttachments()) {
			}
			mailElement.setAttachments(listAttached);
			try {
				if (b.getSentDate() != null) {
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");

					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}
			backupElements.add(mailElement);

		}
		return backupElements;
	}


	/**
	 * Builds the detail view of one mail item, returning null when the record is not found. In
	 * multi-tenant clouds the copied fields and the body come from a MailPreview found by the
	 * record's preview checksum, when there is one. Otherwise they come from the record. Each date
	 * is formatted as dd-MMM-yyyy HH:mm:ss in its own try, so a missing date leaves only that
	 * field unset.
	 */
	@Override
	public MailElement getMailBackUpImageInfo(int cloudId, Device device, ObjectId backupId){
		if(registry.get(cloudId).isMultiTenancy()) {
			BackUpImage backUpImage = backUpImageDao.getMailBackUpImageInfo(cloudId, device, backupId);
			if(backUpImage == null) return null;
			
			MailPreview mailPreview = null;
			// Without a preview checksum, or when no preview matches it, the record's own fields
			// and body are used.
			if(backUpImage!=null&&backUpImage.getMailPreviewMd5()!=null) {
				mailPreview = backUpImageDao.getMailPreviewByMd5(cloudId, backUpImage.getMailPreviewMd5());
			}
			
			MailElement mailElement = new MailElement();
			if(mailPreview==null){
		        BeanUtils.copyProperties(backUpImage, mailElement);
		        mailElement.setBodyContent(backUpImage.getBodyContent());
		    } else {
		        BeanUtils.copyProperties(mailPreview, mailElement);
				try {
					// The preview body is stored compressed and is decoded by decompress. If that
					// fails, a fixed error text is shown instead of the body.
					String decompressedBody = decompress(mailPreview.getBodyContent());
					mailElement.setBodyContent(decompressedBody);
				} catch (IOException e) {
					// Log and set fallback content if decompression fails
					logger.error("Error decompressing body content for mailPreview ID: {}", mailPreview.getId(), e);
					mailElement.setBodyContent("Error decompressing body content");
				}
			}
			logger.debug("{}.....backup and device ... {}", device.getId().toString(), backupId);
			// The id, device UUID and attachment flag always come from the backup record, even
			// when the other fields came from the preview.
			mailElement.setBackupId(backUpImage.getId().toString());
			mailElement.setDeviceUUID(backUpImage.getDeviceUUID());
			mailElement.setHasAttachments(backUpImage.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			// Attachments are copied only when the flag is set and the record's attachment list is
			// not empty.
			if(mailElement.isHasAttachments()){
				List<MailAttachment> attachments = backUpImage.getAttachments();
				if(!CollectionUtils.isEmpty(attachments)){
					for (MailAttachment attachment: attachments){
						MailAttachmentElement attachmentElement = new MailAttachmentElement();
						BeanUtils.copyProperties(attachment,attachmentElement);
						listAttached.add(attachmentElement);
					}
				}
			}
			mailElement.setAttachments(listAttached);
			try {
				// A new formatter is created for each field; SimpleDateFormat is not thread-safe,
				// so each call keeps its own.
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setSentDate(df2.format(backUpImage.getSentDate()));

			} catch (Exception e) {
				logger.error("Error setting SentDate: {}", backUpImage.getSentDate(), e);
			}
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskDueDate(df2.format(backUpImage.getTaskDueDate()));
			} catch (Exception e) {
				logger.error("Error setting TaskDueDate: {}", backUpImage.getTaskDueDate(), e);
			}

			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskReminderTime(df2.format(backUpImage.getTaskReminderTime()));
			} catch (Exception e) {
				logger.error("...trying to getTaskReminderTime..." + String.valueOf(backUpImage.getTaskReminderTime()));
			}
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskStartDate(df2.format(backUpImage.getTaskStartDate()));
			} catch (Exception e) {
				logger.error("...trying to setTaskStartDate .." + String.valueOf(backUpImage.getTaskStartDate()));
			}
			mailElement.setTodoCreatedDateTimestamp(backUpImage.getTodoCreatedDateTimestamp());
			mailElement.setTodoDueDateTimestamp(backUpImage.getTodoDueDateTimestamp());
			mailElement.setTodoStartDateTimestamp(backUpImage.getTodoStartDateTimestamp());
			mailElement.setTodoReminderDateTimestamp(backUpImage.getTodoReminderDateTimestamp());
			try {
				// The birthday is parsed as an ISO date-time with offset and shown as MM-dd-yyyy.
				// A value without an offset fails to parse and is only logged.
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backUpImage.getContactBirthday())) {
					// Parse the contact birthday as an ISO 8601 date

					OffsetDateTime offsetDateTime = OffsetDateTime.parse(backUpImage.getContactBirthday());

					// Define the desired format
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

					// Format the date
					String formattedDate = offsetDateTime.format(formatter);
					mailElement.setContactBirthday(formattedDate);


				}

			}catch (Exception e){
				logger.error("Error setting ContactBirthday: {}", backUpImage.getContactBirthday(), e);
			}
			return mailElement;
		}
		// Path taken when multi-tenancy is off: everything comes from the backup record itself,
		// with the same attachment and date handling.
		BackUpImage backUpImage = backUpImageDao.getMailBackUpImageInfo(cloudId, device, backupId);
		if(backUpImage == null) return null;
		logger.debug(device.getId().toString() + ".....backup and device ... " + backupId);
		MailElement mailElement = new MailElement();
        BeanUtils.copyProperties(backUpImage, mailElement);
		mailElement.setBackupId(backUpImage.getId().toString());
		mailElement.setDeviceUUID(backUpImage.getDeviceUUID());
		mailElement.setHasAttachments(backUpImage.isHasAttachments());
		List<MailAttachmentElement> listAttached = new ArrayList<>();
		if(mailElement.isHasAttachments()){
			List<MailAttachment> attachments = backUpImage.getAttachments();
			if(!CollectionUtils.isEmpty(attachments)){
				for (MailAttachment attachment: attachments){
					MailAttachmentElement attachmentElement = new MailAttachmentElement();
					BeanUtils.copyProperties(attachment,attachmentElement);
					listAttached.add(attachmentElement);
				}
			}
		}
		mailElement.setAttachments(listAttached);
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setSentDate(df2.format(backUpImage.getSentDate()));
		}catch (Exception e) {
			logger.error("...trying to set date..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskDueDate(df2.format(backUpImage.getTaskDueDate()));
		}catch (Exception e) {
			logger.error("...trying to setTaskDueDate..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskReminderTime(df2.format(backUpImage.getTaskReminderTime()));
		}catch (Exception e) {
			logger.error("...trying to getTaskReminderTime..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskStartDate(df2.format(backUpImage.getTaskStartDate()));
		}catch (Exception e) {
			logger.error("...trying to setTaskStartDate .."+String.valueOf(backUpImage.getSentDate()));
		}
		mailElement.setTodoCreatedDateTimestamp(backUpImage.getTodoCreatedDateTimestamp());
		mailElement.setTodoDueDateTimestamp(backUpImage.getTodoDueDateTimestamp());
		mailElement.setTodoStartDateTimestamp(backUpImage.getTodoStartDateTimestamp());
		mailElement.setTodoReminderDateTimestamp(backUpImage.getTodoReminderDateTimestamp());
		try {
			if (!org.apache.commons.lang3.StringUtils.isEmpty(backUpImage.getContactBirthday())) {
				// Parse the contact birthday as an ISO 8601 date

				OffsetDateTime offsetDateTime = OffsetDateTime.parse(backUpImage.getContactBirthday());

				// Define the desired format
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

				// Format the date
				String formattedDate = offsetDateTime.format(formatter);
				mailElement.setContactBirthday(formattedDate);


			}

		}catch (Exception e){
			logger.error("...trying to setcontactbirthday .."+String.valueOf(backUpImage.getSentDate()));
		}
		return mailElement;
	}

	
	
	
	@Override
	public long getTotalMails(int cloudId, String devicePath, Device device) {
		return backUpImageDao.getTotalMails(cloudId, devicePath, device);
	}

	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		return backupBatchDao.getLastRestoreBatch(cloudId, deviceUUID);
	}

	@Override
	public void deleteRestoredFilesCollById(int cloudId, String restoreBatchId) {
		logger.debug("...delete restore files of batch id ....:" + restoreBatchId);
		backupBatchDao.deleteRestoredFilesCollById(cloudId, restoreBatchId);
	}

	@Override
	public void saveRestoreDetailsForDelFolders(int cloudId, ObjectId restoreBatchId, String deviceUUID) {
		backupBatchDao.saveRestoreDetailsForDelFolders(cloudId, restoreBatchId, deviceUUID);
	}

	/**
	 * backupId is parsed as an ObjectId, so a malformed id throws IllegalArgumentException before
	 * the lookup.
	 */
	@Override
	public BackUpImage getBackUpImageForId(int cloudId,String backupId,Device device) {
		return backUpImageDao.getMailBackUpImageInfo(cloudId,device,new  ObjectId(backupId));
	}

	@Override
	public BackUpImage getBackupFileForID(int cloudId, ObjectId bkpId,Device device) {
		return backUpImageDao.getBackupFileForID(cloudId, bkpId,device);
	}

	/**
	 * Searches backup records by text and returns one page. Records whose checksum is in the
	 * sample list, or whose name is in the sample-file list, are left out; both comparisons ignore
	 * case. Returns null for a null or empty search string.
	 */
	@Override
	public BackupListElement getFilesForSearchStr(int cloudId,String cloudName, String searchStr, Device device, int recordsCount,
			int pageNumber) {
		BackupListElement backupListElement = new BackupListElement();
		List<BackupElement> backupElements= new ArrayList<>();
		List<String> rwlist = backupBatchDao.getRWSampleList(cloudId);
		List<String> rwFilesList = backupBatchDao.getRWSampleFilesList(cloudId);
		if(searchStr!=null && !"".equals(searchStr)) {
			List<BackUpImage> backUpImages = backUpImageDao.getFilesForSearchStr(cloudId,cloudName,searchStr,device,recordsCount,pageNumber);
			for(BackUpImage backUpImage : backUpImages) {
				// Both sample lists are loaded once per call, before the search runs.
				if(backUpImage!=null&&backUpImage.getMd5Checksum()!=null) {
                    boolean isFileSame = checkMd5(cloudId, backUpImage.getMd5Checksum(), rwlist);
                    if(isFileSame) {
                        logger.debug("md5 name is same so skip the file...........");
                        continue;
                    }
                }
				if(backUpImage!=null&&backUpImage.getFileName()!=null) {
                    boolean isFileSame = checkMd5(cloudId, backUpImage.getFileName(), rwFilesList);
                    if(isFileSame) {
                        logger.debug("md5/file name is same so skip the file...........");
                        continue;
                    }
                }
				BackupElement backupElement = new BackupElement();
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
				backupElement.setBackupId(backUpImage.getId().toString());
				backupElement.setFileUserOwner(backUpImage.getUserName());
				backupElement.setDeviceUUID(device.getDeviceUUID());
				
				String extension = FilenameUtils.getExtension(backUpImage.getFileName());
				if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
					backupElement.setThumbnailPath("/t/backup"+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath());
				}
				backupElements.add(backupElement);
			}
			backupListElement.setFileElementList(backupElements);
			return backupListElement;
		}
		
		return null;		
	}

	/**
	 * Computes what a restore would cover, returning total size, number of files, and number of
	 * folders that contributed a size. The folder tree is walked first, then each folder found and
	 * the starting folder are counted. Mail-type devices count records into an atomic counter, so
	 * only the file count is filled for them and the size and folder count stay 0. Other devices
	 * list each folder's files and record a size and a count.
	 */
	@Override
	public long[] getLatestRestorableSizeRecursive(int cloudId, String cloudName, Device device, String path,String filesName,String restoreTillTimestamp,boolean restoreDeletedFiles,boolean onlyDeletedFiles) {
		
		String folderPath = "";
		String childPath = "";

		boolean isExchange = false;
		boolean isGmail=false;

		if (!org.apache.commons.lang3.StringUtils.isEmpty(path)) {
			folderPath = PathConversionHelper.getServerCompatiblePath(path, false);

		}
		
		// filesName is used only for GMAIL devices, to locate the starting folder's own record.
		if (!org.apache.commons.lang3.StringUtils.isEmpty(filesName)) {
			childPath = filesName;

		}
		// filled from the parallel streams of the recursion, so the list must be synchronized
		List<BackUpImage> backUpImages = Collections.synchronizedList(new ArrayList<BackUpImage>());

		long totalSize = 0l;

		// filled from a parallel stream, so the lists must be synchronized
		List<Long> sizesList = Collections.synchronizedList(new ArrayList<Long>());
		List<Long> numberOfFilesList = Collections.synchronizedList(new ArrayList<Long>());
		
		Long totalNumberOfFiles = 0l;

		long[] result = new long[3];
		
		AtomicLong totalNumberOfFilesForExchange = new AtomicLong(0);
		

		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "20");

		// The device type is decided by OS type, compared ignoring case with each type's product
		// value.
		if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct()))
			isExchange = true;
		
		if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))
			isGmail = true;

		// OUTLOOK and GMAIL devices both walk the tree with the same folder method, which also
		// adds ADDED folders from its second query.
		if(isExchange || isGmail)
		getImmediateFolderChildrenForExchange(cloudId, cloudName, device, folderPath, backUpImages,restoreDeletedFiles);
		else
		getImmediateFolderChildren(cloudId, cloudName, device, folderPath, backUpImages);
		
		logger.debug(isGmail+"..After getting all folders recursive final bkpimage size:"+backUpImages.size());

		if (!CollectionUtils.isEmpty(backUpImages)) {
			
			// Each folder is counted on a parallel thread, so the counter is atomic and the lists
			// are synchronized.
			backUpImages.parallelStream().forEach(bkpImage -> {
				
				String devicePath = bkpImage.getDevicePath() + "/" + bkpImage.getFileName();
				logger.debug(backUpImages.size()+" backUpImages.parallelStream().forEach(bkpImage ->" + devicePath);

				if (org.apache.commons.lang3.StringUtils.isEmpty(bkpImage.getDevicePath()))
					devicePath = bkpImage.getFileName();

				if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct()) || device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
					
					if(device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))
					{
						// GMAIL folders are counted by their item id rather than by path.
						getCountForGmail(cloudId, cloudName, device, bkpImage.getOdItemId(),
								restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
					}else {
					getCountForExchange(cloudId, cloudName, device, devicePath,
							restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
					}
				} else {
					getBackupfilesInRecursive(cloudId, cloudName, 
							device, devicePath, sizesList,restoreTillTimestamp,
							restoreDeletedFiles,numberOfFilesList);

				}
			});

		}

		logger.debug("There is no file to Restore for DeviceUUID .............. " + device.getDeviceUUID());
		// The starting folder itself is counted after its descendants; OUTLOOK devices count it by
		// path.
		if(isExchange) {
			getCountForExchange(cloudId, cloudName, device, folderPath,
					restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
		}else if(isGmail)
		{
			// For GMAIL, the starting path is cut back to its parent by removing the last
			// occurrence of the child name and the slash before it. "Inbox/Work" with child "Work"
			// gives "Inbox", and a path equal to the child name gives "".
			if(!folderPath.equals(childPath))
			{
				String output=folderPath;
				int index= folderPath.lastIndexOf(childPath);
				
				if(index!=-1)
				{
					if (index > 0 && folderPath.charAt(index - 1) == '/') {
					    index--; // Decrement the index to avoid including the slash in the output.
					}
					 output = folderPath.substring(0, index);
					 folderPath=output;
				}
			}
			else
			{
				folderPath="";
			}
			
			logger.debug(folderPath+" pvn..fileName:"+childPath);
			
			// The record found under that parent is counted by item id; when none is found, the
			// starting folder adds nothing.
			BackUpImage backUpImage=backUpImageDao.getBackupImageForFileName(cloudId, cloudName, folderPath, childPath, device.getDeviceUUID(), device.getDestCollection());
			
			if(backUpImage!=null)
			getCountForGmail(cloudId, cloudName, device, backUpImage.getOdItemId(),
					restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
		}else {
			getBackupfilesInRecursive(cloudId, cloudName, 
					device, folderPath, sizesList,restoreTillTimestamp,
					restoreDeletedFiles,numberOfFilesList);
		}

		logger.debug(totalNumberOfFilesForExchange.get() + " totla no of files.sizeList size@@@@@@@@@@@@@:" + sizesList.size());

		totalSize = sizesList.stream().collect(Collectors.summingLong(Long::longValue));
		totalNumberOfFiles = numberOfFilesList.stream().collect(Collectors.summingLong(Long::longValue));
		
		// For mail-type devices the atomic counter replaces the list-based file count.
		if (isExchange || isGmail) {
			totalNumberOfFiles=totalNumberOfFilesForExchange.get();
		}
		logger.debug(totalNumberOfFiles + ":total no of files...totalRestorable size is:" + totalSize);
		logger.debug(sizesList.size() + " :total no of Folders count");
		// The third value is the number of entries in sizesList: one per folder that returned any
		// record, including folders that hold only subfolders.
		result[0] = totalSize;
		result[1] = totalNumberOfFiles;
		result[2] = sizesList.size();

		return result;

	}
	
	/**
	 * Counts records under a path and adds the result to the shared counter. A non-blank
	 * restoreTillTimestamp is parsed as a number and passed to the DAO; blank means 0. The DAO is
	 * asked with false and with true. The result is the false count when only deleted files are
	 * wanted, the true count when deleted files are included, and otherwise the true count minus
	 * the false count, so 120 and 20 give 100.
	 */
	private void getCountForExchange(int cloudId, String cloudName, Device device, String path,boolean includeDeletedFiles,AtomicLong totalNumberOfFilesForExchange, String restoreTillTimestamp,boolean onlyDeletedFiles) {
		
		long deletedFilesCount=0;
		long totalFiles=0;
		long restoreDataBefore=0;
		if(org.apache.commons.lang3.StringUtils.isNotBlank(restoreTillTimestamp))
		 restoreDataBefore=Long.parseLong(restoreTillTimestamp);

		logger.debug("... restore deleted files:"+onlyDeletedFiles);
		
		// The false-flag query runs only when its count is needed: for only-deleted requests or
		// when deleted files are excluded.
		if(onlyDeletedFiles || !includeDeletedFiles)
		 deletedFilesCount = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName,
				path, device, false,restoreDataBefore);
		logger.debug("... restore count:"+deletedFilesCount);
		
		if(!onlyDeletedFiles)
		totalFiles = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName,
				path, device, true,restoreDataBefore);
		
		logger.debug("... restore totalFiles:"+totalFiles);
		
		if(onlyDeletedFiles)
			totalFiles=deletedFilesCount;
		
		// The subtraction applies only when deleted files are neither the target nor included.
		if(!onlyDeletedFiles && !includeDeletedFiles)
			totalFiles=totalFiles-deletedFilesCount;
		
		
		totalNumberOfFilesForExchange.addAndGet(totalFiles);
		
		logger.debug("... restore totalFiles:"+totalNumberOfFilesForExchange.get());
	}

	/**
	 * Same counting as getCountForExchange, using the GMAIL query with an item id passed in place
	 * of a path.
	 */
	private void getCountForGmail(int cloudId, String cloudName, Device device, String path,boolean includeDeletedFiles,AtomicLong totalNumberOfFilesForExchange, String restoreTillTimestamp,boolean onlyDeletedFiles) {
		
		long deletedFilesCount=0;
		long totalFiles=0;
		long restoreDataBefore=0;
		if(org.apache.commons.lang3.StringUtils.isNotBlank(restoreTillTimestamp))
		 restoreDataBefore=Long.parseLong(restoreTillTimestamp);

		logger.debug("... restore deleted files:"+onlyDeletedFiles);
		
		if(onlyDeletedFiles || !includeDeletedFiles)
		 deletedFilesCount = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForGmail(cloudId, cloudName,
				path, device, false,restoreDataBefore);
		
		logger.debug("... restore count:"+deletedFilesCount);
		if(!onlyDeletedFiles)
		totalFiles = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForGmail(cloudId, cloudName,
				path, device, true,restoreDataBefore);
		
		logger.debug("... restore totalFiles:"+totalFiles);
		if(onlyDeletedFiles)
			totalFiles=deletedFilesCount;
			
		if(!onlyDeletedFiles && !includeDeletedFiles)
			totalFiles=totalFiles-deletedFilesCount;
		
			totalNumberOfFilesForExchange.addAndGet(totalFiles);
		
		logger.debug("... restore totalFiles:"+totalNumberOfFilesForExchange.get());
	}

	
	/**
	 * Queries only the given folder, not its subfolders; the caller supplies every folder. The
	 * sizes of non-folder records are summed and added as one entry, and their count is added to
	 * the other list. Three files of 10, 20 and 30 beside one subfolder add 60 and 3. Calls run on
	 * parallel threads, so both lists come in synchronized.
	 */
	private void getBackupfilesInRecursive(int cloudId, String cloudName, Device device, String devicePath,List<Long> sizeList,String restoreTillTimestamp,boolean includeDeletedFiles,List<Long> totalNumberOfFilesList) {
		
			logger.debug("inside getting all files in recursive manner............devicePath:" + devicePath);
			List<BackUpImage> backUpImagesTemp = backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
					cloudName, devicePath, device, false,restoreTillTimestamp,includeDeletedFiles);

			if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
				// Folder records are excluded from both the size sum and the file count.
				List<Long> sizeListTemp = backUpImagesTemp.parallelStream()
						.filter(bkpimage -> !bkpimage.isFolder())
						.map(bkpimage -> bkpimage.getSize())
						.collect(Collectors.toList());
				
				long totalSize = sizeListTemp.stream().collect(Collectors.summingLong(Long::longValue));

				logger.debug(backUpImagesTemp.size() + " size.." + sizeListTemp.size()
						+ "..totalSize for  a particular folder@@@@@@@@@@@@@:" + totalSize);

				sizeList.add(totalSize);
				
				totalNumberOfFilesList.add(new Long(backUpImagesTemp.parallelStream().filter(bkpImage -> !bkpImage.isFolder()).collect(Collectors.toList()).size()));
				
				logger.debug(totalNumberOfFilesList.size()+" total number of files..sizeList size after a folder added@@@@@@@@@@@@@:" + sizeList.size());

				backUpImagesTemp = null;
			} else {
				logger.debug("backUpImagesTemp is empty...." + sizeList.size());
			}
		
	}

	@Override
	public int getSuccessFullBackupBatchCount(int cloudId, String cloudName, String deviceUUID) {
		return backupBatchDao.getSuccessFullBackupBatchCount(cloudId, cloudName, deviceUUID);
	}

	/**
	 * Parses an MM/dd/yyyy string and returns the last millisecond of that day in the default time
	 * zone, as epoch milliseconds. A parse error is logged, not rethrown, and leaves date null for
	 * setTime.
	 */
	public long getEndOfDay(String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;

		try {
			date = sdf.parse(endDate);
		} catch (ParseException e) {
			logger.trace(" ParseException  :" + e);
			logger.error(" ParseException  :" + e.getMessage());
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23); // Set the hour to 23 (11 PM)
		calendar.set(Calendar.MINUTE, 59); // Set minutes to 59
		calendar.set(Calendar.SECOND, 59); // Set seconds to 59
		calendar.set(Calendar.MILLISECOND, 999); // Set milliseconds to 999

		return calendar.getTime().getTime();
	}

	/**
	 * Same parsing, returning midnight at the start of the day. Paired with getEndOfDay, it gives
	 * an inclusive range covering both whole days.
	 */
	public long getStartOfDay(String startDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;

		try {
			date = sdf.parse(startDate);
		} catch (ParseException e) {
			logger.trace(" ParseException  :" + e);
			logger.error(" ParseException  :" + e.getMessage());
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date); // Set the given date

		calendar.set(Calendar.HOUR_OF_DAY, 0); // Set the hour to 0 (12 AM)
		calendar.set(Calendar.MINUTE, 0); // Set minutes to 0
		calendar.set(Calendar.SECOND, 0); // Set seconds to 0
		calendar.set(Calendar.MILLISECOND, 0); // Set milliseconds to 0

		return calendar.getTime().getTime();
	}
	
	/**
	 * Returns true when the value equals any list entry, ignoring case. An empty or null value
	 * never matches. Callers pass both file names and checksums.
	 */
	private boolean checkMd5(int cloudId, String fileName, List<String> rwlist) {


		logger.debug("..........md5ofChunk........" +fileName);


			boolean isfileNamesame = false;
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(fileName)) {
				for(String md5Entry:rwlist) {
					if (fileName.equalsIgnoreCase(md5Entry)) {
						isfileNamesame = true;
						break;
					}
				}
			}

			return isfileNamesame;
	}
	
	/**
	 * Appends devicePath and a newline to restoreablesize.txt in the mount point's bkpOverview
	 * folder, creating the file if needed. The static lock serializes appends from parallel
	 * threads in this JVM. IO errors go to standard error.
	 */
	private void writeIntoFile(int cloudId, String devicePath) {

		    try {
		    	
		    	synchronized (lock) {
		    		
		        devicePath = devicePath + "\n";
		        String fileName=PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "//bkpOverview/restoreablesize.txt";
		          Files.write(Paths.get(fileName), devicePath.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		    	}
			} catch (IOException e) {
	            System.err.println("Error appending to the file: " + e.getMessage());
			}
		      
		   
	}
	
	  /**
	   * Reverses the storage form of mail preview bodies: Base64 decoding, then gzip
	   * decompression, then UTF-8 decoding. Null or empty input is returned unchanged, and corrupt
	   * gzip data throws IOException to the caller.
	   */
	  public String decompress(String compressedData) throws IOException {
	        if (compressedData == null || compressedData.isEmpty()) {
	            return compressedData;
	        }

	        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException
	        // before any gzip reading.
	        byte[] compressedBytes = Base64.getDecoder().decode(compressedData);
	        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedBytes));
	             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
	            byte[] buffer = new byte[1024];
	            int len;
	            while ((len = gis.read(buffer)) != -1) {
	                baos.write(buffer, 0, len);
	            }
	            return new String(baos.toByteArray(), "UTF-8");
	        }
	    }

	@Override
	public BackUpImage getLabelIdsByFileNameAndDeviceUUID(Device device,String fileName, int cloudId) {
		return  backUpImageDao.getLabelIdsByFileNameAndDeviceUUID(device,fileName, cloudId);
	}
	
	@Override
	public BackUpImage getBackupImageByObjId(Device device,String backupImageObjId, int cloudId) {
		return  backUpImageDao.getBackupImageByObjId(device,backupImageObjId,cloudId);
	}
}
