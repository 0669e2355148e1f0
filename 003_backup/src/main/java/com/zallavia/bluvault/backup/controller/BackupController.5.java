package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.delegate.ChunkableBackupUploadDelegate;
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
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends BaseController{

	private static Logger logger;

	@Autowired
	private BackupDelegate backupDelegate;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private AuthorizationService authorizationService1;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private ChunkableBackupUploadDelegate chunkableBackupUploadDelegate;

	@Autowired
	private BackupService backupService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	static {
		logger = LogManager.getLogger(BackupController.class);
	}

	/**
	 * This method returns the backed up folders for the device.
	 * 
	 * @param cloudName
	 * @param deviceUUID
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/cloud/{cloudName}/backup/device/{deviceUUID}/", method = RequestMethod.GET)
	public ModelAndView getBackupFoldersForDevice(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = null;
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");

		if (StringUtils.isNotEmpty(userName)) {
			userName = (decodeBase64UTFString(userName));
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return null;
		}

		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cl.getCloud().getCloudId(), cloudName, token,
				cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			logger.debug("Invalid token ....");
			return null;
		}

		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
		if (device == null) {
			logger.debug("Invalid deviceUUId :" + deviceUUID);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		try {
			FileListElement fileListElement = backupService.getBackedUpFolders(cloudId, cloudName, device);
			response.setStatus(HttpServletResponse.SC_OK);

			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			modelAndView.addObject(fileListElement);

		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());

		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(500);
		}

		return modelAndView;
	}

	/**
	 * Chunk upload endpoint. It only validates the license and token, answers
	 * with status 500 and closes the response stream.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = { "/cloud/{cloudName}/files/chunk" }, method = RequestMethod.POST)
	public void uploadChunkFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("Inside files/chunk ...." + request);
		
		/*
		 * Extract metadata from the request
		 */

		String token = request.getParameter("token");

		String userName = request.getParameter("userName");

		if (StringUtils.isNotEmpty(userName)) {
			userName = (decodeBase64UTFString(userName));
		}

		/*
		 * Perform cloud and token level authorization
		 */
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk ");
			return;
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();

		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug(" NOT A VALID TOKEN  inside /files/chunk ");
			return;
		}

		try {

			InputStream inputStream = null;
			response.setStatus(500);

		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(500);
		} finally {
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("IOException outputstream inside /files/chunk " + e);
				logger.error("IOException outputstream inside /files/chunk " + e.getMessage());
			}
		}
	}

	/**
	 * This method merges the chunks of a file and uploads it to the backup,
	 * then records the backup in the audit history.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = { "/cloud/{cloudName}/files/chunk/all" }, method = RequestMethod.POST)
	public void uploadChunkAllFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response)
	{

		try
		{
		logger.debug(" Inside /files/chunk/all ..... ");
		/*
		 * Extract metadata from the request
		 */
		String token = request.getParameter("token");
		String userName = request.getParameter("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = (decodeBase64UTFString(userName));
		}

		/*
		 * Perform cloud and token level authorization
		 */
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return;
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		User user = new User();

		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return;
		}	
		
		String deviceUUID = request.getParameter("deviceUUID");
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
		
		logger.debug(device.getDeviceUUID()+"MERGE1 ..........  "+deviceUUID);
		BackupElement fileElement = new BackupElement();
		setBackupElementFromRequest(request, fileElement);

	
			chunkableBackupUploadDelegate.mergeAllChunksAndUploadFileToBackUp(cloudId, cloudName, fileElement, device);
			response.setStatus(HttpServletResponse.SC_OK);

			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "backed up", user.getUserName(),
					fileElement.getFileName(), device.getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());
		
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(500);
		}
	}

	private void setBackupElementFromRequest(HttpServletRequest request, BackupElement fileElement) {
		/*
		 * Populate the FileBackupElement from the Request object
		 */
		String fileName = request.getParameter("file-name");
		fileElement.setFileName(fileName);
		fileElement.setFileCompletePath(request.getParameter("file-path"));
		fileElement.setPresent(Boolean.valueOf(request.getParameter("is-exists")));
		fileElement.setMd5Checksum(request.getParameter("fileMD5"));

		/*
		 * Get the size in KB from the file size passed in Bytes
		 */
		Long size = Long.valueOf(request.getParameter("file-size"));
		long filesizeInKB = (long) Math.ceil(size / 1024.0);
		fileElement.setSize(filesizeInKB);

		String fileModifiedTimestamp = request.getParameter("modified");
		fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
		fileElement.setBaseBackup(Boolean.valueOf(request.getParameter("is-base-folder")));

	}

	/**
	 * This will delete the file in cloud
	 * 
	 * @param cloudName
	 * @param userName
	 * @param request
	 * @param response
	 */
	@Deprecated
	@RequestMapping(value = { "/cloud/{cloudName}/externalbackup/{userName}/delete/" }, method = RequestMethod.POST)
	public void deleteExternalBackUpFile(@PathVariable("cloudName") String cloudName,
			@PathVariable("userName") String userName, HttpServletRequest request, HttpServletResponse response) {

		logger.debug("@@@@@@@@@@@@@@INSIDE delete external BackUpFile ...............");

		String backupId = request.getParameter("backupId");
		String dedupedBkId = request.getParameter("dedupedBkId");

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		Cloud cloud = cl.getCloud();
		int cloudId = cloud.getCloudId();
		String token = request.getHeader("token");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}

		try {

			backupService.deleteBackupFiles(cloudId, cloudName, userName, backupId, dedupedBkId);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("isFileDeleted", Boolean.TRUE.toString());
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("isFileDeleted", Boolean.FALSE.toString());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(500);
		}
	}

	/**
	 * This method checks if the user has exhausted his file storage limit.
	 * 
	 * @param cloudName
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/userStorage/limitReached/{userName}/", method = RequestMethod.POST)
	public void checkUserStorageLimitReached(@PathVariable("cloudName") String cloudName,
			@PathVariable("userName") String userName, HttpServletRequest request, HttpServletResponse response) {

		String token = request.getParameter("token");
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);

		Cloud cloud = cl.getCloud();
		cloudName = cloud.getCloudName();
		int cloudId = cloud.getCloudId();

		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token, cloud);

		try {
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
			long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
			double fileSizeInMb = getSizeinMb(filesizeInKB);

			DeviceBackupOverView deviceBackupOverView = null;
			if (code != null) {
				Device device = code.getDevice();
				if (device != null) {
					deviceBackupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,
							device.getDeviceUUID());
				}
			}
			logger.debug(fileSizeInMb + "@@@@@@####  checkUserStorageLimitReached  ...............");
			boolean isUserStorageLimitReached = licenseService.isUserStorageLimitReached(cloudId, fileSizeInMb,
					userName, deviceBackupOverView);

			logger.debug(
					"@@@@@@@@@@@@@@  checkUserStorageLimitReached completed ..............." + isUserStorageLimitReached);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("isUserStorageLimitReached", String.valueOf(isUserStorageLimitReached));

		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());

			response.setStatus(500);
			response.setHeader("isUserStorageLimitReached", String.valueOf(false));

		}
	}

	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * This will retrieve a backup image info if it exists
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/element", method = RequestMethod.GET)
	public void getBackUpFileInfoElement(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.trace("calling backup/files/version ...");
		 String devicePath = request.getHeader("filePath");
			
		String fileName =   request.getHeader("fileName");
		try {
			String deviceUUID =   request.getHeader("deviceUUID");

			
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(devicePath)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = (decodeBase64UTFString(userName));
			}

			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return;
			}

			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			User user = authorizationTokens.getUser();
			if (!checkIfUserIsValid(user, 0, response)) {
				return;
			}

			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if(device == null || !device.getUserName().equalsIgnoreCase(user.getUserName()) ) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}


			boolean type = device.getOsType().equals("Android");
			devicePath = PathConversionHelper.getServerCompatiblePath(devicePath, type);

			BackupElement backupElement = backupService.getBackUpImageInfo(cloudId, cloudName, fileName, devicePath,
					device);

			if (backupElement == null)
				response.setHeader("backupId", "");
			else
				response.setHeader("backupId", backupElement.getId());

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			response.setStatus(500);
			logger.error(" Error trying to get the file information ..... " + e.getMessage());

		}
	}

	// Deletes the backup with the backup id given in the request header
	@RequestMapping(value = "/cloud/{cloudName}/revert/backup/", method = RequestMethod.POST)
	public void revertBackupForPrivacyGateway(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = (decodeBase64UTFString(userName));
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return;
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			return;
		}
		String backupId = request.getHeader("backupId");
		try {
			backupService.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId));
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(500);
		}
	}

	@RequestMapping(value = "cloud/{cloudName}/file/check/dedup/", method = RequestMethod.GET)
	public void checkDedupification(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /checkDedupification...");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = (decodeBase64UTFString(userName));
			}
			String md5checksum = request.getHeader("md5checksum");

			cloudName = cl.getCloud().getCloudName();

			DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
					cl.getCloud());

			if (!checkLicense(code.getStatus(), response)) {
				return;
			}
			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
				return;
			}

			if (!checkIfUserIsValid(user, 0, response)) {
				return;
			}

			ObjectId backupId = backupService.getBackupIDForDedupifiedFile(cloudId, cloudName, user.getUserName(),
					md5checksum);
			if (backupId == null)
				response.setHeader("dedupifiedBackupId", "");
			else
				response.setHeader("dedupifiedBackupId", backupId.toString());

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			logger.debug("Exception inside checkDedupification   .... " + e);
			response.setStatus(500);
		}

	}

	@RequestMapping(value = "/cloud/{cloudName}/save/statistics/", method = RequestMethod.POST)
	public void saveStatisticsCollector(@PathVariable("cloudName") String cloudName,
			@RequestBody BackupValidationElement backupListElement, HttpServletRequest request,
			HttpServletResponse response) {

		
		logger.debug("BackupController . saveStatisticsCollector");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = (decodeBase64UTFString(userName));
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		
		String firstCrawlReq = request.getHeader("firstCrawl");
		boolean firstCrawl = StringUtils.isEmpty(firstCrawlReq)?false:Boolean.parseBoolean(firstCrawlReq);
		logger.debug(firstCrawl+" first crawl ..... "+firstCrawlReq);
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
				cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return;
		}
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return;
		}

		if (!checkIfUserIsValid(user, 0, response)) {
			return;
		}
		
		
		try {
			backupDelegate.saveStatisticsForBackup(cloudId, cloudName, backupListElement, code.getDevice(), firstCrawl);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setHeader("errorMessage", e.toString());
			response.setStatus(500);
		}

	}

	

}
