package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.httpclient.util.HttpClientUtil;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.paracloud.element.StatisticsElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.ExternalStorageFileImageDao;
import com.zallavia.pcbd.dao.PGInfoDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackUpImageUQ;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;

import jakarta.annotation.Resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BackupServiceImpl implements BackupService {

	private BackUpImageDao backUpImageDao;

	private ExternalStorageFileImageDao externalStorageFileImageDao;

	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	@Autowired
	CloudConfigRegistry registry;
	
	@Resource
	private PGInfoDao pgInfoDao;
	
	private DeviceDao deviceDao;	

	private File getDecryptedFile(int cloudId, String cloudName,Device device,File file, BufferedInputStream inputStream) {
		String path = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)
				+ device.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		File decryptedDir = new File(path + "decrypted");
		if (!decryptedDir.exists()) {
			decryptedDir.mkdir();
		}
		return new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName());
	}

	private BufferedInputStream getInputStreamFromExternalStorage(String accessToken,
			BufferedInputStream inputStream, ExternalStorageFileImage externalStorageFileImage) {

		BufferedInputStream inputStream1 = inputStream;
		try {

			// A null token throws inside the try, so it surfaces as the same 507
			// ParacloudBackupException as any other open failure.
			if (!accessToken.isEmpty()) {
				// A non-empty token means the source is fetched with an authenticated GET carrying
				// a Bearer header. An empty token opens the URL directly with a 1024-byte buffer.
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
			// Any IOException from connecting, executing or reading the entity is logged, and the
			// method returns null instead of throwing.
			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			get = new HttpGet(source);
			get.addHeader("Authorization", "Bearer " + accessToken);
			response = httpclient.execute(get);

			HttpEntity entity = response.getEntity();
			httpclient.close();
			return entity.getContent();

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
		// Null-safe. A failure to close is only logged, so it never replaces the result or
		// exception of the caller.
		if (result != null) {
			try {
				result.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	@Override
	public DownloadTO restoreFile(int cloudId , String cloudName,String fileName, String folderPath1, Device device) {
		String folderPath = folderPath1;
		BufferedInputStream inputStream =null;
		// convert folderpath (DB/client side path) into server side path
		folderPath = PathConversionHelper.getServerCompatiblePath(folderPath, false);
		
		//Fetching backupImage from backupImage object
		boolean readPreference = false;
		// The secondary read preference comes from the per-cloud config and is only passed through
		// to the DAO lookup.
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
			// The file is restorable only when the blob exists on disk and the image is still
			// marked present. Any other case gives the same 507 error as a missing image.
			if (file.exists() && isFilePresent) {
				String mimeType = new MimetypesFileTypeMap().getContentType(file);
				long fileSize = file.length();
				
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
	

	@Override
	public void saveBatchEntry(int cloudId,String cloudName,List<BackUpImage> backUpImages,String deviceDest) {

		// Logs the configured write delay and the batch size, then saves the whole batch in a
		// single DAO call.
		logger.debug(" Delay time  added ......... " + registry.get(cloudId).getPGWriteDelayTime()
				+ " for number of files ... " + backUpImages.size());

		backUpImageDao.saveBackupImageInBatch(cloudId,backUpImages,deviceDest);

	}

	@Override
	public void createParentFolders(int cloudId , String cloudName,List<BackupElement> fileElementList, Device device) {

		for (BackupElement fileElement : fileElementList) {
			BackUpImage oldBckupImage;
			// Elements without a complete path need a separate lookup keyed only by name and
			// device.
			if(fileElement.getFileCompletePath()==null){
				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName, fileElement.getFileName(), device.getDeviceUUID());
			}else{
				boolean readPreference = false;
				if(registry.get(cloudId).isReadPreferenceFromSecondary()){

					readPreference = true;
				}		
				oldBckupImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileElement.getFileName(), fileElement.getFileCompletePath(), device.getDeviceUUID(), readPreference);
			}
			// A new ADDED image is written only when none exists or the old one is no longer
			// present. Present entries are left untouched, so calling this twice does not
			// duplicate folders.
			if (oldBckupImage == null || !(oldBckupImage.isPresent())) {
				BackUpImage backUpImage = new BackUpImage();
				ObjectConversionHelper.convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device,
						false, PathGenerator.getFsPath(fileElement.getMd5Checksum()), CPHelperConstant.REVISION_STATUS.ADDED.toString());
				backUpImageDao.saveImageToBackUpDao(cloudId, cloudName,backUpImage, device);

			}
		}

	}

	@Override
	public BackupRequestTO checkIfBaseFolderExists(int cloudId , String cloudName,Device device, BackupElement fileElement) {

		
		// we will be receiving the value of file complete path in client side format
		// and we need to convert it to server side before we do the processing
		fileElement.setFileCompletePath(
				PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), false));

		// Get the backupimage for the received file complete path and name
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileElement.getFileName(), fileElement.getFileCompletePath(),
				device.getDeviceUUID());

		// The boolean in BackupRequestTO is true only when the folder was already a present base
		// folder. It is false when this call marked or created it. The second conversion argument
		// is true for any OS type whose lower-cased name does not contain "win".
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
		// Null means the nearest ancestor is already present, or the path has no parent.
		if (fileElementList != null) {
			createParentFolders(cloudId, cloudName,fileElementList, device);
		}

		// then create and save a new base folder entry for the received folder
		backUpImage = new BackUpImage();
		BackUpImageUQ backUpImageUQ = new BackUpImageUQ();
		backUpImageUQ.setDevice(device);
		String devicePath = fileElement.getFileCompletePath();
		// The folder is stored without a trailing slash, for example "docs/" is saved as "docs".
		if (devicePath.endsWith("/")) {
			devicePath = devicePath.substring(0, devicePath.lastIndexOf('/'));
		}

		backUpImageUQ.setDevicePath(devicePath);
		backUpImageUQ.setFileName(fileElement.getFileName());

		// A new base folder entry is always a present folder with ADDED status, and its server
		// modified time is taken from the current clock.
		backUpImage.setBaseBackup(true);
		backUpImage.setFolder(true);
		backUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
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

		// Recurses upward one level per call and stops at the first ancestor already present. The
		// list is ordered deepest first, and createParentFolders saves it in that order. For
		// example, "a/b/c" yields c (path "a/b"), then b (path "a"), then a (null path), unless
		// one of them already exists.
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		String parentFilePath = parentFilePath1;
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();
		if (parentFilePath == null)
			return null;

		int lastIndex = parentFilePath.lastIndexOf('/');
		// A null or empty path has no parent to create.
		if ((lastIndex == -1) && ("".equals(parentFilePath)))
			return null;

		String fileName = null;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath;
		} else
			fileName = parentFilePath.substring(lastIndex + 1);
		String filePath = null;
		// With no '/' left, the name is the whole path and filePath stays null, which ends the
		// recursion on the next call.
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}

		// The lookup uses the raw parent path. An empty path becomes "ROOT" only afterwards, for
		// the stored element. For "/a" the lookup uses path "", while the element gets path
		// "ROOT".
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device.getDeviceUUID());
		if ((backUpImage != null) && (backUpImage.isPresent()))
			return null;
		fileElement.setFileName(fileName);
		fileElement.setFolder(true);

		if ((filePath != null) && (filePath.isEmpty()))
			filePath = "ROOT";
		fileElement.setFileCompletePath(filePath);
		// Folders carry the literal string "null" as checksum and size 0.
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0L);
		elements.add(fileElement);
		List<BackupElement> elements2 = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device.getDeviceUUID());
		if (elements2 != null)
			elements.addAll(elements2);

		return elements;
	}

	@Override
	public FileListElement getLatestFileList(int cloudId , String cloudName,Device device, boolean isExternalStorage) {
		// The DAO expects the external-storage flag as 0 or 1, not as a boolean.
		int externalStorage =  0;
		if(isExternalStorage){
			externalStorage = 1;
		}
		List<BackUpImage> backUpImages = backUpImageDao.getLatestFiles(cloudId, cloudName,device.getId(), externalStorage);
		
		return getFileListElement(device, backUpImages);
	}
	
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

	@Override
	public List<DeviceElement> getAllBackedUpDevice(int cloudId , String cloudName) {
		List<Device> devices = deviceDao.getAllDevices(cloudId);
		List<DeviceElement> deviceElements = new ArrayList<DeviceElement>();
		logger.debug(" ^^************");
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			// copyProperties fills the matching fields. The id is then set explicitly as a string
			// because the device holds an ObjectId.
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
	 * Uses the same path split as getParentfolders, but only looks up the direct parent. It
	 * returns null when the path is null or empty, or when no parent image exists.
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
			fileName = parentFilePath;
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
	
	@Override
	public List<BackUpImage> getAllFilesForExternalStorageUpload(int cloudId , String cloudName, ObjectId deviceId) {
		List<Long> backupIdList = externalStorageFileImageDao.getBackupIdForExternalStorageFileImages(cloudId, cloudName, deviceId);
		return backUpImageDao.getAllFilesForExternalStorageUpload(cloudId, cloudName, deviceId, backupIdList);
	}

	@Override
	public FileListElement getLatestFileList(int cloudId , String cloudName, Device device, String path, String fileName, boolean isExternalStorage) {
		// Client-side paths must be converted to server form before querying, just as in
		// restoreFile.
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

	@Override
	public List<StatisticsElement> getStatistics(int cloudId , String cloudName,String userName, String deviceName) {
		List<Object[]> objects = backUpImageDao.getStatisticsForBackup(cloudId, cloudName, userName, deviceName);
		List<StatisticsElement> list = new ArrayList<>();
		for(Object[] object : objects){
			StatisticsElement statisticsElement = new StatisticsElement();
			// Row layout from the DAO is 0 user, 1 extension, 2 size as Long, 3 device, 4 file
			// count as Integer. Other types throw ClassCastException, and a null size throws on
			// unboxing into formatFileSize.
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
	 * Each unit divides the previous one by 1024, and a unit is chosen only when strictly above 1.
	 * For example, 2,097,152 gives "2.00 GB", while exactly 1,048,576 gives "1024.00 MB". Values
	 * at or below 1024 still print in MB, for example 512 gives "0.50 MB".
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
}
