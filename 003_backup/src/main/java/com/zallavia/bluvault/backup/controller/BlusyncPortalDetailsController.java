/*
 * Serves JSON data for a backup portal: a user's devices with storage use, details of one device,
 * a device's backup activity history with file-count headers, and a deprecated list of backup
 * action statuses over a time range. The first four handlers run in the same order. They validate
 * the cloud license from the path name, swap in the licensed cloud's own name and id, read the
 * token and userName headers, authorize, and then call the services. Each puts one result object
 * on a "jsonview" model. Failures are reported only through the HTTP status with a null return,
 * and any exception becomes a 500. Storage figures are turned into text by formatFileSize.
 */
package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.ActionStatusElement;
import com.zallavia.paracloud.element.BSDeviceDetailsElement;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BluSyncPortalBackupElement;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose license, authorization and user checks (checkLicense,
 * performAuthorization, checkIfUserIsValid) come from the base controller; whenever one of them
 * returns false, the handler returns null at once, and only the handlers that set a status
 * themselves add one.
 */
@Controller
public class BlusyncPortalDetailsController extends com.zallavia.bluvault.udc.controller.BaseController {
	private static Logger logger = LogManager
			.getLogger(BlusyncPortalDetailsController.class);
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private AuthorizationService authorizationService1;
	
	@Autowired
	private BackupService backupService;
	@Autowired
	private DeviceManagementService deviceManagementService;
	@Autowired
	private UserManagementService userManagementService;
	@Autowired
	private BackupPolicyDao backupPolicyDao;
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	/**
	 * Prefix shared by the log lines in every catch block.
	 */
	private static final String EXCEPTION= "Exception  :";
	
	/**
	 * Lists the devices of the user bound to the token, not the user in the userName header, with
	 * each device's storage text and the user's total storage.
	 */
	@RequestMapping(value = "cloud/{cloudName}/bsportal/backup/info", method = RequestMethod.GET)
	public ModelAndView getUserDevicesInfo(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response){
		String cloudName=pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling bsportal/backup/info ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			// From here on the licensed cloud's name is used instead of the raw path value, so
			// services see the stored spelling.
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)){
				// decoding userName for UTF-8 characters support
				userName = decodeBase64UTFString(userName);
			}
			// The header user name takes part in authorization only; the data below comes from the
			// user attached to the token.
			if (!performAuthorization(cloudId, cloudName, token, response,userName))
				return null;
			AuthorizationTokens authorizationTokens = authorizationService1
					.getTokenDetailsForToken(cloudId, cloudName, token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response))
				return null;
			
			User user = authorizationTokens.getUser();
			List<Device> devices = deviceManagementService.getAllDevicesForUser(cloudId, cloudName, user.getUserName());
			BluSyncPortalBackupElement bluSyncPortalBackupElement = new BluSyncPortalBackupElement();
			bluSyncPortalBackupElement.setUserName(user.getUserName());
			bluSyncPortalBackupElement.setEmailId(user.getEmailId());
			bluSyncPortalBackupElement.setDevices(new ArrayList<BSDeviceDetailsElement>());		
			long storageUsedForUser=0;
			// set device details for user
			for(Device device : devices){
				// Null entries are skipped so that one gap in the service result does not abort
				// the whole list.
				if(device==null)
					continue;
				BSDeviceDetailsElement bsDeviceDetailsElement = new BSDeviceDetailsElement();
				bsDeviceDetailsElement.setDeviceName(device.getDeviceName());
				bsDeviceDetailsElement.setDeviceUUID(device.getDeviceUUID());
				bsDeviceDetailsElement.setDeviceType(device.getOsType());
				// if windows is operating system then setting it true else false
				if(device.getOsType().toLowerCase().contains("window")){
					bsDeviceDetailsElement.setWindowsDevice(true);
				} else {
					bsDeviceDetailsElement.setWindowsDevice(false);
				}
				bluSyncPortalBackupElement.getDevices().add(bsDeviceDetailsElement);
				// A device with no overview keeps no storage text rather than showing "0.00 MB".
				DeviceBackupOverView backupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
				if(backupOverView!=null){
					storageUsedForUser+=backupOverView.getStorageUtilized();
					bsDeviceDetailsElement.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
				}
			}
			// The user total shown is this service figure in its own right, not a sum of the
			// per-device values.
			long storageUsedByUser =backupService.getStorageUsedByUser(cloudId, user.getUserName());
			bluSyncPortalBackupElement.setStorageUsed(formatFileSize(storageUsedByUser));
			modelAndView.addObject(bluSyncPortalBackupElement);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
		return null;
	}
	
	
	/**
	 * Like getUserDevicesInfo, but for the user named in the decoded userName header, and it
	 * includes blocked devices along with OS version, block, decouple, quarantine, admin-restore
	 * and unusual-activity flags.
	 */
	@RequestMapping(value = "cloud/{cloudName}/bsportal/backup/devices/info", method = RequestMethod.GET)
	public ModelAndView getUserDevicesInfoByUserName(
			@PathVariable("cloudName") String pathCloudName,HttpServletRequest request,
			HttpServletResponse response){
		String cloudName=pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling bsportal/backup/devices/info ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			logger.debug("calling bsportal/backup/devices/info 1...");
			// Starts empty and is read later for its policy name and admin flag, so the
			// performAuthorization overload that receives it must fill it in.
			User currentUser = new User();
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)){
				// decoding userName for UTF-8 characters support
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token,currentUser, response,userName)){
				// Unlike the other handlers, this one sets 401 itself on a failed authorization.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return null;
			}
			
			logger.debug("calling bsportal/backup/devices/info 2...");
			
			// The device list is keyed on the header user name; if that header is missing, the
			// null or empty value is passed straight to the service.
			List<Device> devices = deviceManagementService.getAllBlockedAndUnblockedDeviceForUser(cloudId, cloudName, userName);
			BluSyncPortalBackupElement bluSyncPortalBackupElement = new BluSyncPortalBackupElement();
			bluSyncPortalBackupElement.setUserName(userName);
			bluSyncPortalBackupElement.setDevices(new ArrayList<BSDeviceDetailsElement>());		
			long storageUsedForUser=0;
			// set device details for user
			for(Device device : devices){
				if(device==null)
					continue;
				BSDeviceDetailsElement bsDeviceDetailsElement = new BSDeviceDetailsElement();
				bsDeviceDetailsElement.setDeviceName(device.getDeviceName());
				bsDeviceDetailsElement.setDeviceUUID(device.getDeviceUUID());
				bsDeviceDetailsElement.setDeviceType(device.getOsType());
				bsDeviceDetailsElement.setOsVersion(device.getOsVersion());
				bsDeviceDetailsElement.setBlocked(device.isBlocked());
				bsDeviceDetailsElement.setDecoupled(device.isDecoupled());
				bsDeviceDetailsElement.setQuarantineDevice(device.isQuarantineDevice());
				// The device is flagged when the audit service counts at least one unusual
				// activity for its name and owner; with a count of 0 the flag keeps its default.
				// The three boolean arguments are passed unchanged.
				long UADcount =auditHistoryService.getUnusualActivityCount(cloudId, cloudName, device.getDeviceName(), device.getUserName(),true,false,true);
				if(UADcount >0){
					bsDeviceDetailsElement.setUnusualActivity(true);
				}
				logger.debug("..#####.."+ device.isCanAdminRestore());
				bsDeviceDetailsElement.setCanAdminRestore(device.isCanAdminRestore());
				// if windows is operating system then setting it true else false
				if(device.getOsType().toLowerCase().contains("window")){
					bsDeviceDetailsElement.setWindowsDevice(true);	
				} else {
					bsDeviceDetailsElement.setWindowsDevice(false);	
				}
				bluSyncPortalBackupElement.getDevices().add(bsDeviceDetailsElement);
				DeviceBackupOverView backupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, device.getDeviceUUID());
				if(backupOverView!=null){
					storageUsedForUser+=backupOverView.getStorageUtilized();
					bsDeviceDetailsElement.setStorageUsedByDevice(formatFileSize(backupOverView.getStorageUtilized()));
				}
			}
			logger.debug("calling bsportal/backup/devices/info 3...");		
			// The policy is looked up by the name found on the authorized user, not by the header
			// user.
			BackupPolicy backupPolicy = userManagementService.getBackupPolicy(
					cloudId, currentUser.getPolicyName());
			logger.debug("calling bsportal/backup/devices/info 4...");
			long storageUsedByUser =backupService.getStorageUsedByUser(cloudId, userName);
			logger.debug("calling bsportal/backup/devices/info 5 ...");			
			bluSyncPortalBackupElement.setStorageUsed(formatFileSize(storageUsedByUser));
			bluSyncPortalBackupElement.setStorageUsed(formatFileSize(storageUsedByUser));
			// The header is sent only when a policy exists, its endpoint UI preferences are
			// non-empty and lack "BACKUP_SETTINGS", and the user is not an admin. For example,
			// preferences of ["RESTORE"] for a non-admin send "false", while an empty list sends
			// no header.
			if (backupPolicy != null && !backupPolicy.getEndpointUiPreferences().isEmpty() && !backupPolicy.getEndpointUiPreferences().contains("BACKUP_SETTINGS")
					&& !currentUser.isAdmin()) {															
				response.setHeader("policyconfiguration", "false");		
			}
			logger.debug("calling bsportal/backup/devices/info6 ...");
			modelAndView.addObject(bluSyncPortalBackupElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of calling bsportal/backup/devices/info ...");
			return modelAndView;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}
	
	/**
	 * Treats size as kilobytes: one division by 1024 is labelled MB. For example, 1536 gives "1.50
	 * MB" and 2097152 gives "2.00 GB". Zero gives "0.00 MB". DecimalFormat uses the default
	 * locale's symbols, so the decimal separator can be a comma.
	 */
	public static String formatFileSize(long size) {
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize;

		// The tests are strict, so exactly 1048576 gives g = 1, fails g > 1 and prints "1024.00
		// MB"; a unit is used only once the value passes 1.
		if (t > 1)
		  hrSize = dec.format(t).concat(" TB");
		else if (g > 1)
		  hrSize = dec.format(g).concat(" GB");
		else
		  hrSize = dec.format(m).concat(" MB");

		return hrSize;
	}

	
	/**
	 * Returns the service's details for the device named in the deviceUUID header. The
	 * storage-media label is then replaced to match the cloud's customisable settings and its
	 * first credential.
	 */
	@RequestMapping(value = "cloud/{cloudName}/bsportal/device/info", method = RequestMethod.GET)
	public ModelAndView getDeviceInfo(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response){
		String cloudName=pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling bsportal/device/info ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)){
				// decoding userName for UTF-8 characters support
				userName = decodeBase64UTFString(userName);
			}
			// Only the first credential is checked; with no credentials an empty CloudCredentials
			// is used, whose cloud name fails the local-storage test further down.
			List<CloudCredentials> CloudCredentialsList= cl.getCloud().getCloudCredentials();
			CloudCredentials cloudCredentials=new CloudCredentials();
			if(!CollectionUtils.isEmpty(CloudCredentialsList))
			cloudCredentials =CloudCredentialsList.get(0);
			if (!performAuthorization(cloudId, cloudName, token, response,userName))
				return null;
			AuthorizationTokens authorizationTokens = authorizationService1
					.getTokenDetailsForToken(cloudId, cloudName, token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response))
				return null;
			
			String deviceUUID = request.getHeader("deviceUUID");
			User user = authorizationTokens.getUser();
			
			// Set when any customisable detail is named "Service Account Enabled". It is passed to
			// the service so that it can resolve the device that way; a null details list throws
			// here and ends in a 500.
			boolean isServiceAcct = false;
			
			List<CloudCustomisableDetails> cloudCustomisableDetailsList=cl.getCloud().getCloudCustomisableDetails();
			

			for(CloudCustomisableDetails customisableDetails:cloudCustomisableDetailsList) {
				if("Service Account Enabled".equals(customisableDetails.getName())){
					isServiceAcct = true;
					}
			        
			}
			
			BSDeviceInfoElement bsDeviceInfoElement = deviceManagementService
										.getDeviceInfoForUserAndDeviceUUID(cloudId, cloudName, user.getUserName(), 
												deviceUUID,isServiceAcct);
			
			// Each matching entry overwrites the label, so when several are present the last in
			// list order wins; if none match, the service's value stays.
			for(CloudCustomisableDetails customisableDetails:cloudCustomisableDetailsList)
			{ 
				if ("ODB Enabled".equals(customisableDetails.getName())) {
					bsDeviceInfoElement.setStorageMedia("OneDrive for business");
				} else if ("AzureBlob Enabled".equals(customisableDetails.getName())) {
					bsDeviceInfoElement.setStorageMedia("Azure Blob");
				} else if ("Google Drive Enabled".equals(customisableDetails.getName())||"GD Service Account Enabled".equals(customisableDetails.getName())) {
					bsDeviceInfoElement.setStorageMedia("Google Drive");
				}


			
			}
			// Local storage is tested last, so it overrides any label set by the loop above.
			if (cloudCredentials != null && "localStorage".equalsIgnoreCase(cloudCredentials.getCloudName())) {
				bsDeviceInfoElement.setStorageMedia("Local Storage");
			}
			
				
			
			modelAndView.addObject(bsDeviceInfoElement);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
		return null;
	}
	
	
	
	/**
	 * Returns the backup batch history for the device in the deviceUUID header, plus
	 * totalNoOfFiles and noOfFilesToBeUploaded headers. This handler does not decode the userName
	 * header before using it.
	 */
	@RequestMapping(value = "cloud/{cloudName}/bsportal/device/ah/", method = RequestMethod.GET)
	public ModelAndView getDeviceBackupActivityHistory(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response){
		String cloudName=pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling bsportal/device/ah ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (!performAuthorization(cloudId, cloudName, token, response,userName))
				return null;
			AuthorizationTokens authorizationTokens = authorizationService1
					.getTokenDetailsForToken(cloudId, cloudName, token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response))
				return null;
			logger.debug(" username ................"+userName);
			
			String deviceUUID = request.getHeader("deviceUUID");
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			// An unknown device UUID is reported as 500, not 404.
			if(device==null){
				logger.error("...no device found for uuid ... "+deviceUUID);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}
			User user = authorizationTokens.getUser();
			// A non-empty header user name picks whose history is read; if no such user exists,
			// the token's user is used instead.
			if(!StringUtils.isEmpty(userName)){
				user = userManagementService.getUserDetails(cloudId, cloudName, userName);
				if( user == null){
					logger.error(" user is null...."+userName);
					user = authorizationTokens.getUser();
				}
			}
			List<BackupActivityHistoryElement> list = backupService
					.getAllBackupBatchForDevice(cloudId, cloudName, user.getUserName(), device.getDeviceUUID());
			// Headers must be set before the view writes the body, so the summary is computed
			// here, ahead of returning the model.
			setSummaryValues(cloudName, response, cloudId, user, device);
			modelAndView.addObject(list);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
		return null;
	}

	/**
	 * Derives header counts from the latest batch the service returns (called with false),
	 * expecting uploadedFiles in "backedUp/total" form. With no batch, both headers are "0".
	 */
	private void setSummaryValues(String cloudName,
			HttpServletResponse response, int cloudId, User user, Device device) {
		boolean isLastSuccessfullBackup = false;
		BackupBatch backupBatch = backupService.getLastBackupOnly(cloudId, cloudName, user, device, isLastSuccessfullBackup);
		Integer totalNoOfFiles = 0;
		Integer noOfFilesRemaining = 0;
		if(backupBatch!=null){
			if(!StringUtils.isEmpty(backupBatch.getTotalNoOfFiles()))
				totalNoOfFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());
			String uploadedFiles=backupBatch.getUploadedFiles();
			// if no files are uploaded then set uploadedFiles to 0/0
			if(StringUtils.isEmpty(uploadedFiles)){
				uploadedFiles="0/0";
			}
			// For example, "40/100" leaves 60 remaining, while "120/100" goes negative and is
			// clamped to 0. A value with no slash, such as "40", fails on parts[1]; the catch
			// below then leaves the remaining count at 0.
			String[] parts=uploadedFiles.split("/");
			try {
				Integer actualNoOfFiles=Integer.parseInt(parts[1]);
				Integer noOfFilesBackedup=Integer.parseInt(parts[0]);
				noOfFilesRemaining=actualNoOfFiles-noOfFilesBackedup;
				if(noOfFilesRemaining<0){
					noOfFilesRemaining=0;
				}
				logger.debug("noOfFilesRemaining.."+noOfFilesRemaining);
			}catch (Exception e) {
				logger.trace(EXCEPTION + e);
				logger.error(" no detail for uploaded files "+e.getMessage());
			}			
		}
		// The headers are always set, even when parsing failed, so the client sees "0" rather than
		// a missing header.
		response.setHeader("totalNoOfFiles",totalNoOfFiles.toString());
		response.setHeader("noOfFilesToBeUploaded",noOfFilesRemaining.toString());
	}
	
	/**
	 * Deprecated listing of backup action statuses between startTime and endTime. It checks the
	 * license only, with no token or user authorization. Sorting is always passed as empty
	 * strings.
	 */
	@Deprecated
	@RequestMapping(value = "/versions/{versionNumber}/clouds/{cloudName}/bsportal/actionstatus", method = RequestMethod.GET)
	public @ResponseBody List<ActionStatusElement> getDailyBkpOverviewList(@PathVariable("versionNumber")  String versionNumber, 
			@PathVariable("cloudName") String pathCloudName,
			@RequestParam(value="pageNumber", required=false) Integer pageNumberParam,
			@RequestParam(value="recordsPerPage", required=false) Integer recordsCountParam,
			@RequestParam("startTime") long startDate, @RequestParam("endTime")long endDate,
			HttpServletRequest request, HttpServletResponse response) {

		JSONArray jsonArray = new JSONArray();
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		String cloudName = pathCloudName;
		String sortParam = "";
		String sortDirection = "";
		int skipValue = 0;
		int recordsCount = 0;
		long startTime = startDate;
		long endTime = endDate;
		int pageNumber = 0;
		logger.debug("calling load cloud/{cloudName}/bsportal/actionstatus... ");
		try {
			if (pageNumberParam != null) {
				pageNumber = pageNumberParam;
				// The skip value is the page number minus one, so page 3 sends 2 and page 1 sends
				// 0. With no page parameter both stay 0.
				skipValue = pageNumber - 1;
			}
			if (recordsCountParam != null) {
				// With no recordsPerPage the service receives 0 as the count.
				recordsCount = recordsCountParam;
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				// Here a failed license check is turned into 400, replacing whatever status
				// checkLicense set.
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
return null;
}
			int cloudId = cl.getCloud().getCloudId();
			List<ActionStatusElement> actionStatusElementElementList = new ArrayList<>();
			// Any failure in the service calls becomes 500 with a null body, including a
			// BaseException, since this inner catch takes every Exception.
			try {

				actionStatusElementElementList = backupService
						.getAllBackupBatchBetweenTimeStamps(cloudId, cloudName, startTime, endTime, skipValue,
								recordsCount, sortParam, sortDirection);
				backupService.getCountofAllBackupBatchBetweenTimeStamps(cloudId, cloudName, startTime, endTime);
			} catch (Exception e) {
				logger.trace("Error failed to load cloud/{cloudName}/bsportal/actionstatus ..." + e);
				logger.error("Error failed to load cloud/{cloudName}/bsportal/actionstatus ..." + e.getMessage());
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}
			response.setStatus(HttpServletResponse.SC_OK);
			jsonArray.put(actionStatusElementElementList);
			logger.debug("jsonArray" + jsonArray.length());
			// The list is written straight to the body through @ResponseBody; the model and view
			// created above are not returned.
			return actionStatusElementElementList;
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			logger.error("Base Exception :" + e.getMessage());
			logger.trace("", e);
			return null;
		}
	}


}
