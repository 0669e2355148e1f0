package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends BaseController {

	private static Logger logger = LogManager.getLogger(BackupController.class);

	@RequestMapping(value = "cloud/{cloudName}/rebackup/files", method = RequestMethod.GET)
	public ModelAndView getFilesForReBackup(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /rebackup/files ...");
		String token;
		String userName = request.getHeader("userName");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			incrementCrawlLimit();
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			int cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				decrementCrawlLimit();
				return null;
			}
			if (!checkLicense(cl, response)) {
				logger.error("... invalid license...");
				decrementCrawlLimit();
				return null;
			}
			BackupListResponseElement serverResponse = new BackupListResponseElement();
			response.setStatus(200);
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);

			logger.debug("end of calling /rebackup/files ...");

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			BackupListResponseElement serverResponse = new BackupListResponseElement();
			response.setStatus(500);
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);
		}
		decrementCrawlLimit();
		return modelAndView;
	}

	@RequestMapping(value = "cloud/{cloudName}/rebackup/files/delete", method = RequestMethod.POST)
	public void deleteResendBackupFiles(HttpServletRequest request, HttpServletResponse httpResponse,
			@RequestBody BackupElement bkpElement, @PathVariable("cloudName") String cloudName) {
		logger.debug(".........cloud/{cloudName}/rebackup/files/delete....");
		String backupIdListString = bkpElement.getBackupId();
		logger.debug("...." + backupIdListString);
		httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, httpResponse)) {
			return;
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudName, token, httpResponse, userName)) {
			return;
		}

		if (StringUtils.isEmpty(backupIdListString)) {
			return;
		}

		List<String> backupIdList = new ArrayList<String>(Arrays.asList(backupIdListString.split(",")));
		for (String backupId : backupIdList) {
			backupService.deleteFileInRebackupAndBackup(cloudId, cloudName, new ObjectId(backupId));
			logger.debug("After deleting file from backup image and rebackup image....");
		}

		httpResponse.setStatus(HttpServletResponse.SC_OK);
	}

	@RequestMapping(value = "/cloud/{cloudName}/backup/folder/all", method = RequestMethod.POST)
	public ModelAndView getAllFoldersForGivenPath(@PathVariable("cloudName") String pathCloudName,
			@RequestBody FileElement fileElement, HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		
		logger.debug("@@start of get all folders for given path .......... ");
		ModelAndView modelAndView = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		String deviceUUID = request.getHeader("deviceUUID");
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return null;
		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudName, token, cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			logger.error(" Device license failed inside backup/folder/all -- checkLicense ");
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return null;
		}

		if (!checkIfUserIsValid(user, 0, response)) {
			logger.error(user.isSyncEnabled()
					+ " Device license failed inside backup/folder/all -- checkIfUserIsValid "
					+ user.isBackupEnabled());
			return null;
		}
		String serverModifiedTime = "";
		long modifiedTimeStamp = 0L;
		if (!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
			serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");
			modifiedTimeStamp = Long.parseLong(serverModifiedTime);
		}
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);

		try {
			logger.debug(request.getHeader("pointIntimeRestoreTimeStamp") + " getLatestFileList  &&&&&&&&  "
					+ fileElement.getFileCompletePath());
			FileListElement fileListElement = backupService.getLatestFolderListRecursive(cloudId, cloudName, device,
					fileElement.getFileCompletePath(), modifiedTimeStamp);
			response.setStatus(200);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			response.setContentType("text/html; charset=UTF-8");
			modelAndView.addObject(fileListElement);
		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :", ex);
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(500);
		}
		logger.debug("@@End of get all folders for given path .......... ");
		return modelAndView;
	}
	
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/backup/files/delete", method = RequestMethod.DELETE)
	public void deleteBackupFiles(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			FileElement fileElement, HttpServletResponse response) {
		logger.debug("......start of versions/{versionNumber}/clouds/{cloudName}/backup/files/delete .... ");
		String cloudNameForLicense = cloudName; // cloud name for license
		String token = request.getHeader("token"); // Auth token
		String userName = request.getHeader("userName"); // User name
		String deviceUUID = request.getHeader("device"); // Device UUID
		String fileCompletePathHeader = request.getHeader("fileCompletePath"); // complete path
		String fileNameHeader = request.getHeader("fileName"); // File name
		String folderHeader = request.getHeader("folder");	// Is folder
		String host = CloudConfigConstant.propertyValueDBZallaVia;	// Host		
		String backupId = request.getHeader("backupid");	// backupId
		String parentFolderId = request.getHeader("parentFolderId");

		boolean isFolder = false;
		if(!StringUtils.isEmpty(folderHeader)) {
			isFolder = Boolean.valueOf(folderHeader);
		}
		fileElement.setFileCompletePath(fileCompletePathHeader);
		fileElement.setFileName(fileNameHeader);
		fileElement.setFolder(isFolder);
		fileElement.setBackupId(backupId);

		if(!StringUtils.isEmpty(fileElement.getFileCompletePath())) {
			String fileCompletePath = decodeBase64UTFString(fileElement.getFileCompletePath());
			fileElement.setFileCompletePath(fileCompletePath);
		}
		if(!StringUtils.isEmpty(fileElement.getFileName())) {
			String fileName = decodeBase64UTFString(fileElement.getFileName());
			fileElement.setFileName(fileName);
		}
		
		logger.debug("...trying to deleted ... "+fileElement.getBackupId());

		try {
			logger.debug("fileElement detailsisFolder:" + fileElement.isFolder() + "...FileName:"
					+ fileElement.getFileName() + "...File complete path:" + fileElement.getFileCompletePath());
			logger.debug("Cloud name" + cloudNameForLicense);

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameForLicense);
			if (!checkLicense(cl, response)) {
				logger.debug("Invalid license ......");
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			User user = new User();
			if (!performAuthorization(cloudId, cloudNameForLicense, token, user, response, userName)) {
				logger.debug("invalid cloud name");
				return;
			}

			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudNameForLicense, deviceUUID);
			
			Cloud cloud = cl.getCloud();
			
			boolean isSearchEnabled = false;
			boolean userUnderLegalHold = false, googleWorkSpaceUserLeagalHold=false;
			
			if(!device.getDeviceType().equals(Device.TYPE.GMAIL.getProduct()) && !device.getDeviceType().equals(Device.TYPE.GOOGLEDRIVE.getProduct()) && !device.getDeviceType().equals(Device.TYPE.OUTLOOK.getProduct()) && !device.getDeviceType().equals(Device.TYPE.ONEDRIVE.getProduct()) && !device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct())) {
				userUnderLegalHold = managementService.isUserUnderLegalHoldForUserName(cloudId, device.getUserName());
			}
			else {
				googleWorkSpaceUserLeagalHold = managementService.isUserUnderLegalHoldForUserNameAndDevice(cloudId, device.getUserName(), device.getDeviceType());
			}
			
			if(userUnderLegalHold || googleWorkSpaceUserLeagalHold) { 
				response.setStatus(447);			
				return; 
			}
			 
			logger.debug("Device Type-->" + device.getDeviceType());
			// code for Gmail /GDrive/Exchange/onedrive/SharePoint delete backup file.
			if (registry.get(cloudId).isMultiTenancy()
					&& (device.getDeviceType().equals(Device.TYPE.GMAIL.getProduct())
							|| device.getDeviceType().equals(Device.TYPE.GOOGLEDRIVE.getProduct())
							|| device.getDeviceType().equals(Device.TYPE.OUTLOOK.getProduct())
							|| device.getDeviceType().equals(Device.TYPE.ONEDRIVE.getProduct())
							|| device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct()))) {
				logger.debug("Gmail/Gdrive/Exchange/onedrive/SharePoint delete called");
				DeleteDto deleteDto = new DeleteDto();
				if(isFolder) {
					deleteDto.setType(DeleteDto.TYPE.FOLDER);
				} else {
					deleteDto.setType(DeleteDto.TYPE.FILE);
				}
				deleteDto.setBackUpId(backupId);
				deleteDto.setHost(host);
				deleteDto.setDeviceUUID(deviceUUID);
				deleteDto.setUserName(userName);
				deleteDto.setCloudName(cloudName);
				if(!isFolder) {
					deleteDto.setFolderBackupId(parentFolderId);
				}

				dataAgingService.deleteDetailsFromUserAndDevice(cloudId, deleteDto);
				/* audit history */
				String filePath = fileElement.getFileCompletePath();
				String fileName = fileElement.getFileName();
				if (filePath!=null && filePath.equals(fileName)) {
					fileName = "";
				}
				logger.info("----------Setting audit Gmail/Gdrive delete Folder/File");
				saveAuditHistory(userName, "Deleted " + (isFolder ? "Folder" : "File"), 13, filePath,
						fileName, device.getDeviceName(), cloudId);
				return ;
			}

			// check for content indexing
			if (cloud.getContentSearchEnabled() == 1) {
				if(!StringUtils.isEmpty(device.getDeviceType()) && (device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()) || device.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name()))){
					 OfficeBackupPolicy backupPolicy = managementService.getOfficeBackupPolicy(cloudId,
								user.getOneDrivePolicyName());
					if (backupPolicy != null && backupPolicy.isContentIndexEnabled()) {
						isSearchEnabled = true;
					}
				}
				else {
					BackupPolicy backupPolicy = managementService.getBackupPolicy(cloudId, user.getPolicyName());
					if (backupPolicy != null && backupPolicy.isContentIndexEnabled()) {
						isSearchEnabled = true;
					}
				}		
			}
			// Outlook items are resolved to their stored path and name through the backup id
            if(!StringUtils.isEmpty(device.getDeviceType()) && device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()) && !StringUtils.isEmpty(fileElement.getBackupId())) {
            	try {
            		BackUpImage backUpImage = backupService.getBackUpImageForId(cloudId, fileElement.getBackupId(), device);
            		if(backUpImage != null) {
                		fileElement.setFileCompletePath(backUpImage.getDevicePath());
                		fileElement.setFileName(backUpImage.getFileName());
                	}
            	}catch(IllegalArgumentException argumentException) {
            		logger.error("...invalid objectid...."+fileElement.getBackupId());
            	}
            }
			backupDeleteTimerService.deleteBackupFilesFromDB(cloudId, cloudNameForLicense, deviceUUID, userName,
					fileElement, device, isSearchEnabled);
		} catch (Exception e) {
			
			logger.debug("Exception  :" + e);
			logger.debug("errorMessage" + e.getMessage());
		}
		logger.debug("......end of versions/{versionNumber}/clouds/{cloudName}/backup/files/delete .... ");

	}

	private void saveAuditHistory(String userName, String action, int actionType, String filePath, String fileName,
			String assetName, int cloudId) {
		if (!StringUtils.isEmpty(userName)) {
			AuditHistory auditHistory = new AuditHistory();
			auditHistory.setAction(action);
			auditHistory.setActionByUserName(userName);
			if (StringUtils.isEmpty(filePath) || filePath.startsWith("null")) {
				auditHistory.setActionOnObject(fileName + " for asset name : " + assetName);
			} else {
				if (StringUtils.isEmpty(fileName)) {
					auditHistory.setActionOnObject(filePath + " for asset name : " + assetName);
				}

				else {
					auditHistory.setActionOnObject(filePath + "/" + fileName + " for asset name : " + assetName);
				}
			}

			auditHistory.setActionType(actionType);
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setTimestamp(System.currentTimeMillis());
			logger.debug("Audit Action Type: " + auditHistory.getActionType());
			auditHistoryDao.saveAudit(cloudId, assetName, auditHistory);
		}
	}
	@RequestMapping(value = "cloud/{cloudName}/search/backup/file", method = RequestMethod.GET)
	@ResponseBody
	public Object searchDevices(@PathVariable("cloudName") String pathCloudName,
			@RequestParam(value = "pageNumber", required = false) Integer pageNumberInteger,
			@RequestParam(value = "recordsPerPage", required = false) Integer recordsCountInteger,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		String deviceName = null;
		String userName = null;
		BackupListElement fileListElement = new BackupListElement();

		logger.debug("calling cloud/{cloudName}/search/backup/file");
		String searchString = null;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userNameHeader = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userNameHeader)) {
				userNameHeader = decodeBase64UTFString(userNameHeader);
			}
			User currentUser = new User();

			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userNameHeader)) {
				return null;
			}
			String userNameVal = currentUser.getUserName();

			int recordsCount = 0;
			int pageNumber = 0;
			if (recordsCountInteger != null) {
				recordsCount = recordsCountInteger;
			}
			if (pageNumberInteger != null) {
				pageNumber = pageNumberInteger - 1;
			}
			recordsCount = registry.get(cloudId).getReportDisplayRecords();

			String encodedSearchString = request.getHeader("searchString");
			deviceName = request.getHeader("deviceName");
			userName = request.getHeader("userName");

			if (StringUtils.isEmpty(deviceName) && !StringUtils.isEmpty(userName)) {
				String userNameDecoded = decodeBase64UTFString(userName);
				User user = managementService.getUserDetails(cloudId, "", userNameDecoded);
				if (user != null) {
					Device device = deviceManagementService.getSPDeviceForUserName(cloudId, userNameDecoded);
					if (device != null) {
						deviceName = encodeBase64UTFString(device.getDeviceName());
					}
				}

			}
			if (!StringUtils.isEmpty(encodedSearchString) && !StringUtils.isEmpty(deviceName)
					&& !StringUtils.isEmpty(userName)) {
				searchString = decodeBase64UTFString(encodedSearchString);
				deviceName = decodeBase64UTFString(deviceName);
				userName = decodeBase64UTFString(userName);
			} else {
				logger.error("received empty inputs..");
				return toJSON(HttpServletResponse.SC_BAD_REQUEST);
			}
			logger.debug(searchString + "....." + deviceName + "..." + userName
					+ ".....pageNumberInteger skip and record count1 .." + pageNumberInteger + ".." + recordsCount);
			Device device = deviceManagementService.getDeviceByName(cloudId, deviceName, userName);
			if (device == null) {
				logger.error("device is null......");
				return toJSON(HttpServletResponse.SC_BAD_REQUEST);
			}
			if (device != null && device.isQuarantineDevice()) {
				logger.error("device is QuarantineDevice......");
				return toJSON(510);
			}
			if (deviceName.endsWith(CPHelperConstant.MICROSOFT_SHAREPOINT_DEVICE)) {
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
						"([Searched for:''" + searchString + "'' ]", userNameVal,
						" Site name''" + userName + "''[ with Asset name: ''" + deviceName + "'' ])",
						"Portal", System.currentTimeMillis());
			} else {
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
						"([Searched for:''" + searchString + "'' ]", userNameVal,
						" User name''" + userName + "''[ with Asset name: ''" + deviceName + "'' ])",
						"Portal", System.currentTimeMillis());
			}
			fileListElement = backupService.getFilesForSearchStr(cloudId, cloudName, searchString, device, recordsCount,
					pageNumber);

			Map<String, String[]> paramSet = request.getParameterMap();
			int totalRecordsCount = fileListElement.getFileElementList().size();

			return toJSON(HttpServletResponse.SC_OK,
					getMetadataElement(recordsCount, pageNumber + 1, totalRecordsCount, request.getRequestURI(),
							paramSet),
					fileListElement);

		} catch (Exception e) {
			logger.error("Exception searching files..", e);
			return toJSON(1203);
		}
	}

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private BackupDeleteTimerService backupDeleteTimerService;

	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private DataAgingService dataAgingService;
	
	@Autowired
	private AuditHistoryDao auditHistoryDao;

	@Autowired
	CloudConfigRegistry registry;

}
