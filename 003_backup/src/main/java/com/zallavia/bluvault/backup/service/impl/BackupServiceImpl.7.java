package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.httpclient.util.HttpClientUtil;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import jakarta.annotation.Resource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class BackupServiceImpl implements BackupService {

	private BackUpImageDao backUpImageDao;

	Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	@Autowired
	CloudConfigRegistry registry;

	@Autowired
	private CloudDao cloudDao;

	@Resource
	private EventHubDao eventHubDao;


	private void getImmediateFolderChildrenForExchange(int cloudId, String cloudName, Device device,
			String folderPath, List<BackUpImage> backUpImages, boolean onlyDeletedCount) {
		logger.debug("inside getting all folders in recursive manner............devicePath:" + folderPath);
		List<BackUpImage> backUpImagesT1 = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device,
				folderPath);
		List<BackUpImage> backUpImagesTemp = backUpImagesT1.stream().filter(Objects::nonNull)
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
				getImmediateFolderChildrenForExchange(cloudId, cloudName, device, devicePath, backUpImages,
						onlyDeletedCount);
			});
		}
	}
	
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

	private BackupPolicyDao backupPolicyDao;

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		return backupPolicyDao.getBackupPolicy(cloudId, cloudName, policyName);
	}

	@Override
	public String storeFailedFilesLogForRequestId(int cloudId, String devideviceUUID, String batchId,
			InputStream input) {

		if (input == null) {
			throw new BaseException("Input Stream is null");
		}
		String filePath = null;
		File fileToDownloadFolderPath = new File("/zallavia//support/failedFileslogs/" + devideviceUUID + "/" + batchId);
		File fileToDownload = new File(
				"/zallavia//support/failedFileslogs/" + devideviceUUID + "/" + batchId + "/failedFileslogs.zip");
		String zipFileLocation = "/zallavia//support/failedFileslogs/" + devideviceUUID + "/" + batchId
				+ "/failedFileslogs.zip";
		String extractedFilesLocation = "/zallavia//support/failedFileslogs/" + devideviceUUID + "/" + batchId;
		logger.debug("Inside backbone vm send logs.....");
		try {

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
				if (fileToDownload.exists()) {
					logger.debug("file is there so delete the existing file");
					fileToDownload.delete();
				}
				fileToDownload.createNewFile();

				try (FileOutputStream outputStreamOfFile = new FileOutputStream(fileToDownload)) {
					IOUtils.copy(input, outputStreamOfFile);
				}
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
		if (newFile != null) {

			return newFile.getAbsolutePath();
		} else {
			return null;
		}
	}

	private void saveLogFileInBackbone(int cloudId, String devideviceUUID, String batchId, InputStream input) {
		logger.debug(" call  save logs in back bone from azure via rest>>>>>>>>>>>>>>>>>>");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = null;
		try {

			String url = registry.get(cloudId).getPropertyFileValueParacloudUrl() + "/paracloud/save/logs/";

			if (registry.get(cloudId).isHttpEnabled()) {
				url = url.replace("https://", "http://");
			}

			logger.debug("Paracloud url={} and is Http enabled={}", url, registry.get(cloudId).isHttpEnabled());
			httpPost = new HttpPost(url);
			CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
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
			InputStreamEntity entity = new InputStreamEntity(input, ContentType.APPLICATION_XML);
			httpPost.setEntity(entity);
			httpclient.execute(httpPost);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception ........", e.getMessage());
		}
	}


	@Override
	public List<MailElement> getMailChildren(int cloudId, String cloudName, String folderPath, Device device,
			int skipValue, int recordsCount, boolean restoreDeletedFile, AtomicInteger nextCur,
			AtomicInteger prevCur, boolean ltf, boolean incre, String prevOperation, boolean isSortDisabled ) {

		List<BackUpImage> backUpImages = null;
		logger.debug(device.getDeviceUUID() + "============" + device.getDeviceUUID());
		if (folderPath != null && !"".equals(folderPath)) {
			logger.debug("**************************************************************");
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
	
	private List<MailElement> getTodoContactsElementsFromBackupImg(List<BackUpImage> backupImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = getMailElementsFromBackupImg(backupImages, restoreDeletedFile);
		backupElements.sort((entry1, entry2) -> {
		        // Compare by date in descending order
		        int dateComparison = entry2.getSentDate().compareTo(entry1.getSentDate());
		        if (dateComparison != 0) {
		            return dateComparison;
		        }
		        // If dates are equal, compare by name in ascending order
		        return entry1.getFileName().compareTo(entry2.getFileName());
		    });
		
		return backupElements;
	}

}
