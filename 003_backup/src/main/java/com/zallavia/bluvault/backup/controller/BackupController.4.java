package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.delegate.BackupUploadDelegate;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Endpoints that upload, download and list backed-up files and folders.
 */
@Controller
public class BackupController extends BaseController{


	private static Logger logger = LogManager.getLogger(BackupController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private AuthorizationService authorizationService1;
	
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	@Autowired
	private BackupUploadDelegate backupUploadDelegate;
	
	@Autowired
	private BackupService backupService;
	
	@Autowired
	private DeviceManagementService deviceManagementService;


	@RequestMapping(value = "/cloud/{cloudName}/backup/upload", method = RequestMethod.PUT)
	public void uploadBackUpFile(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		BackupElement fileElement = null;
		boolean requestSuccess = false;
		InputStream inputStream = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName = decodeBase64UTFString(userName);
		}
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			closeInputStreamIfExists(request);
			return;
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(
				cloudId, cloudName, token,cl.getCloud());
		logger.debug(" !@!@#!@#!@# backup/upload " );
		if (!checkLicense(code.getStatus(), response)) {
			closeInputStreamIfExists(request);
			return;
		}
		logger.debug(" !@!@#!@#!@# backup/upload checkIfDeviceIsAttached");
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
			return;
		}
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response,
				userName)) {
			return;
		}
		logger.debug(" !@!@#!@#!@# backup/upload checkIfUserIsValid");
		if (!checkIfUserIsValid(user, 0, response)) {
			closeInputStreamIfExists(request);
			return;
		}
		try {
			fileElement = new BackupElement();
			logger.debug(" !@!@#!@#!@# backup/upload uploadBackUpFile");
			String headerEncoding = request.getHeader("header-encoding");
			if(StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding)){
				fileElement.setFileName(decodeBase64UTFString(request.getHeader("file-name")));
				fileElement.setFileCompletePath(decodeBase64UTFString(request.getHeader("file-path")));
			}else{
				fileElement.setFileName(request.getHeader("file-name"));
				fileElement.setFileCompletePath(request.getHeader("file-path"));
			}
			fileElement.setPresent(Boolean.valueOf(request.getHeader("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.getHeader("is-folder")));
			fileElement.setMd5Checksum(request.getHeader("fileMD5"));
			fileElement.setSize(Long.valueOf(request.getHeader("file-size")));
			String fileModifiedTimestamp = request.getHeader("modified");
			fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(request.getHeader("is-base-folder")));
			
			// disk space limit in bytes, with a 1% tolerance
			long cloudSizeAllowedInBytes = (long)(licenseService.getCloudDiskSpaceLimit(cloudName) * 1024L * 1024L * 1.01F);
			
			if (fileElement.isFolder()) {
				// folders carry no content stream
				backupUploadDelegate.uploadFileToBackUp(cloudId, cloudName, null,
						fileElement,cloudSizeAllowedInBytes,code.getDevice());
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
					inputStream = request.getInputStream();
					backupUploadDelegate.uploadFileToBackUp(cloudId, cloudName,
					inputStream, fileElement,cloudSizeAllowedInBytes,code.getDevice());
			}
			response.setStatus(HttpServletResponse.SC_OK);
			requestSuccess = true;
		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException  :" + e);
			logger.error("ResourceFunnelException  :" + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace("IOException " + e);
					logger.error("IOException " + e.getMessage());
				}
			}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("IOException " + e);
				logger.error("IOException " + e.getMessage());
			}

		}
		if (requestSuccess) {
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
					"backed up", user.getUserName(), fileElement.getFileName(),
					code.getDevice().getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());			
		}
	}

	@RequestMapping(value = "/cloud/{cloudName}/backup/download/file", method = RequestMethod.GET)
	public void downloadFile(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		
		InputStream inputStream = null;
		String cloudName = pathCloudName;
		String fileName = request.getHeader("file-name");
		String folderPath = request.getHeader("file-path");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName = decodeBase64UTFString(userName);
		}
		
		String deviceUUID = request.getHeader("deviceUUID");		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		
		if (!checkLicense(cl, response))
			return;
		
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(
				cloudId, cloudName, token,cl.getCloud());
		
		if (!checkLicense(code.getStatus(), response))
			return;
		
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
			return;
		}
		
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response,
				userName))
			return;		
		
		if (!checkIfUserIsValid(user, 0, response))
			return;
		
		Device device = null;
		if(deviceUUID != null) {
			device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if(device == null || (!device.getUserName().equalsIgnoreCase(user.getUserName()))) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}			
		
		try {
			if(device == null) {
				device = code.getDevice();
			}
			DownloadTO downloadTO = null;
				downloadTO = backupService.restoreFile(cloudId,cloudName, fileName, 
					folderPath, device);		
			response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("fileMD5", downloadTO.getMd5());
			inputStream = downloadTO.getInputStream();
			response.setContentType(downloadTO.getMimeType());
			FileCopyUtils.copy(inputStream, response.getOutputStream());
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "downloaded",
					user.getUserName(), fileName, code.getDevice().getDeviceName(), 
					System.currentTimeMillis(), PCActionTypes.FILE_DOWNLOAD.getActionTypeValue());
		} catch (ParacloudBackupException e) {
			logger.trace("ParacloudBackupException " + e);
			logger.error("ParacloudBackupException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
			return;
		}catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
			return;
		} catch (IOException ex) {
			logger.debug("IOException " + ex.getMessage());
			logger.error("IOException " + ex);
			response.setHeader("errorMessage", "IOException ");
			response.setStatus(500);
			return;
		}catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "IOException ");
			response.setStatus(500);
			return;
		} finally {          
            IOUtils.closeQuietly(inputStream);
		}
	}
	
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/backup/download/mobile/delete/file", method = RequestMethod.GET)
	public void deletedDownloadedFileForMobile(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		
		String cloudName = pathCloudName;
		String fileName = request.getHeader("file-name");
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		String token = request.getHeader("token");
		int cloudId = cl.getCloud().getCloudId();		
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName,
				azrToken))
			return;
		
		cloudName = cl.getCloud().getCloudName();
		String deviceUUID = request.getHeader("deviceUUID");
		
		AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName, 
				token);
		User user = authorizationTokens.getUser();
		// only the last path component is used, so the file stays inside the mobile directory
		File deleteFile = new File("/var/www/portal/public/mobile/" + FilenameUtils.getName(fileName));
		if(deleteFile.delete()) {
			response.setStatus(HttpServletResponse.SC_OK);
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, 
					"downloaded successfully from mobile", user.getUserName(), 
					deleteFile.getName(), deviceUUID, System.currentTimeMillis(), 
					PCActionTypes.AGENT_FILE_DELETE.getActionTypeValue());
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}		
		
	}
	
	@RequestMapping(value = "/cloud/{cloudName}/backup/files/all", method = RequestMethod.POST)
	public ModelAndView getAllCurrentVersionFiles(
			@PathVariable("cloudName") String pathCloudName,
			@RequestBody DeviceElement deviceElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = pathCloudName;
		ModelAndView modelAndView = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName = decodeBase64UTFString(userName);
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();

		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,
				cloudName, token,cl.getCloud());
		
		if (!checkLicense(code.getStatus(), response))
			return null;
		
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response,
				userName))
			return null;
		
		if (!checkIfUserIsValid(user, 0, response))
			return null;
		
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName,
				deviceElement.getDeviceUUID());
		
		if (!user.isAdmin() && (device == null || 
				(!device.getUserName().equalsIgnoreCase(user.getUserName())))) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return null;
		}
		
		try {
			
			boolean isExternalStorage = false;
			if(cl.getCloud().getExternalStorageAllowed() == 1){
				isExternalStorage = true;
			}
			
			FileListElement fileListElement = backupService.getLatestFileList(cloudId, cloudName, 
					device, isExternalStorage);

			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			modelAndView.addObject(fileListElement);
		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		}catch(Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}


	@RequestMapping(value = "/cloud/{cloudName}/backup/folder/files/all", method = RequestMethod.POST)
	public ModelAndView getAllCurrentVersionFilesForFolder(
			@PathVariable("cloudName") String pathCloudName,
			@RequestBody FileElement fileElement, HttpServletRequest request,
			HttpServletResponse response) {

		final String cloudName = pathCloudName;
		logger.debug("@@start of folder level restore .......... ");
		ModelAndView modelAndView = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName = decodeBase64UTFString(userName);
		}
		String deviceUUID = request.getHeader("deviceUUID");
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;
		String cloudNameNew = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,
				cloudNameNew, token,cl.getCloud());
		if (!checkLicense(code.getStatus(), response)){
			logger.error(" Device license failed inside backup/folder/files/all -- checkLicense ");
			return null;
		}
		User user = new User();
		if (!performAuthorization(cloudId, cloudNameNew, token, user, response,
				userName))
			return null;
		if (!checkIfUserIsValid(user, 0, response)){
			logger.error(user.isSyncEnabled()+" Device license failed inside backup/folder/files/all -- checkIfUserIsValid "+user.isBackupEnabled());
			return null;
		}
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudNameNew,
				deviceUUID);
		
		if (!user.isAdmin() && (device == null || (!device.getUserName().equals(user.getUserName())))) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return null;
		}
		
		try {
			boolean isExternalStorage = false;
			if(cl.getCloud().getExternalStorageAllowed() == 1){
				isExternalStorage = true;
			}
			logger.debug(" getLatestFileList  &&&&&&&&  "+fileElement.getFileCompletePath());
			FileListElement fileListElement = backupService.getLatestFileList(cloudId, cloudNameNew, 
					device, fileElement.getFileCompletePath(), fileElement.getFileName(), 
					isExternalStorage);
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			modelAndView.addObject(fileListElement);
		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		}catch(Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("@@End of folder level restore .......... ");
		return modelAndView;
	}
	
	@RequestMapping(value = "/cloud/{cloudName}/backup/base/all", method = RequestMethod.GET)
	public ModelAndView getBackupupFolderhistoryForDevice(
			@PathVariable("cloudName") String pathCloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = pathCloudName;
		ModelAndView modelAndView = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName = decodeBase64UTFString(userName);
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		logger.debug("INSIDE getBackupupFolderhistoryForDevice ..... ");
		if (!checkLicense(cl, response)){ 
			logger.debug("INSIDE getBackupupFolderhistoryForDevice check cloud license failed .... ");
			return null;
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,
				cloudName, token,cl.getCloud());
		
		if (!checkLicense(code.getStatus(), response)){
			logger.debug("INSIDE getBackupupFolderhistoryForDevice DeviceStatus code license failed .... ");
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response,
				userName))
			return null;
		if (!checkIfUserIsValid(user, 0, response)){
			logger.debug("INSIDE getBackupupFolderhistoryForDevice User license failed .... ");
			return null;
		}
		String backupId = request.getHeader("backupIdEnabled");
		
		try {
			boolean backupIdEnabled = false;
			if(!StringUtils.isEmpty(backupId)) {
				backupIdEnabled = true;
			}
			
			FileListElement fileListElement = backupService.getBaseFolders(cloudId, cloudName, 
					code.getDevice(), backupIdEnabled);
			
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			modelAndView.addObject(fileListElement);
		} catch (ResourceFunnelException e) {
			logger.trace(" ResourceFunnelException ...  " + e);
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		}catch(Exception ex) {
			logger.trace(" Exception ...  " + ex);
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

}
