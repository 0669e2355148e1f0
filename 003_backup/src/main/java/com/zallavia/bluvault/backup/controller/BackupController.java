package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.delegate.BackupUploadDelegate;
import com.zallavia.bluvault.backup.delegate.ChunkableBackupUploadDelegate;
import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.backup.service.BackupBatchAHService;
import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Policy;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends BaseController {
	public static final String NOT_VALID_CLOUD_LICENSE_INSIDE_FILES_CHUNK_ALL = " NOT VALID CLOUD LICENSE  inside /files/chunk/all ";
	public static final String NOT_A_VALID_TOKEN_INSIDE_FILES_CHUNK = " NOT A VALID TOKEN  inside /files/chunk ";
	public static final String SEARCH ="([Searched for:";
	private static Logger logger = LogManager.getLogger(BackupController.class);
	private static final String DOWNLOAD_DIR = "/zallavia/Downloads/";
	@Autowired
	private BackupDelegate backupDelegate; // NOSONAR
	@Autowired
	private LicenseService licenseService; // NOSONAR
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService; // NOSONAR
	@Autowired
	private AuthorizationService authorizationService1; // NOSONAR
	@Autowired
	private AuditHistoryService auditHistoryService; // NOSONAR
	@Autowired
	private BackupUploadDelegate backupUploadDelegate; // NOSONAR
	@Autowired
	private ChunkableBackupUploadDelegate chunkableBackupUploadDelegate; // NOSONAR
	@Autowired
	private BackupService backupService; // NOSONAR
	@Autowired
	private DeviceManagementService deviceManagementService; // NOSONAR
	@Autowired
	private BackupDeleteTimerService backupDeleteTimerService; // NOSONAR
	@Autowired
	private UserManagementService managementService; // NOSONAR
	@Autowired
	private CloudSettingsService cloudSettingsService; // NOSONAR
	@Autowired
	private DataAgingService dataAgingService; // NOSONAR
	@Autowired
	private BackupBatchAHService backupBatchAHService; // NOSONAR
	@Autowired
	private AuditHistoryDao auditHistoryDao; // NOSONAR

	@Autowired
	CloudConfigRegistry registry; // NOSONAR

	private static final String STOP_BACKUP_ERROR_CODE = "1207";
	private static final String XML_VIEW1 = "xmlview";
	private static final String USER_NAME = "userName";
	private static final String INVALID_REQUEST = "Invalid request.";
	private static final String DATA_ACCESS_EXCEPTION = "DataAccessException  :";
	private static final String BASE_EXCEPTION = "BaseException  :";
	private static final String CRAWL_LIMIT = "crawlLimit";
	private static final String FILE_PATH = "filePath";
	private static final String NUM54CBD580E4B03356FB13A6E4 = "54cbd580e4b03356fb13a6e4";
	private static final String DEVICE_ID = "deviceId";
	private static final String DEVICE_ID_EMPTY = " DEVICEID empty ........";
	private static final String BEFORE_CHECK_LICENSE = "Befor checkLicense  ... ";
	private static final String AFTER_CHECK_LICENSE_1 = "after checkLicense 1 ... ";
	private static final String CHECK_LICENSE_FAILED = "checkLicense failed ... ";
	private static final String AFTER_CHECK_LICENSE_2 = "after checkLicense 2  ... ";
	private static final String BEFORE_AUTHORIZATION_TOKEN = "before authorizationTokens  ... ";
	private static final String CHECK_IF_USER_IS_VALID_FAILED = "checkIfUserIsValid failed ... ";
	private static final String AFTER_VALIDATION = "after validation  ... ";
	private static final String EXCEPTION = "Exception  :";
	private static final String CALLING_BACKUP_FILES_VERSION = "calling backup/files/version ...";
	private static final String FILE_NAME = "fileName";
	private static final String PATH = "..path...";
	private static final String CALLING_BACKUP_FILES_VERSION_BEFORE_GET_VERSIONS = "calling backup/files/version before getVersions ...";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String IO_EXCEPTION = "IOException ";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String RESOURCE_FUNNEL_EXCEPTION = "ResourceFunnelException ";
	private static final String INVALID_CLOUD_NAME = "Invalid cloud name ....";
	private static final String BACKUP_ID = "backupId";
	private static final String CALLING_SAVE_BACKUP_FILE_INFO_IN_COUCH_DB = "calling save backup file info in couch DB ...";
	private static final String ERROR_FAILED_TO_SAVE_BACKUP_FILE_INFO = "Error failed to save backup file info ...";
	private static final String END_OF_CALLING_AUTHENTICATE_ONEDRIVE = "end of calling /authenticateOneDrive ...";
	private static final String GZIP_VIEW1 = "gzipview";
	private static final String ERROR_CHANGES_DURING_VALIDATE = " Error changes during validate ............ ";
	private static final String PAGE_NUMBER = "pageNumber";
	private static final String RECORDS_COUNT = "recordsPerPage";
	private static final String EQUALS_SIGN = "=";
	private static final String PARAM_SEPERATOR = "&";
	private static final long KB = 1024L;

	@RequestMapping(value = "cloud/{cloudName}/backup/device/all", method = RequestMethod.GET)
	public ModelAndView getAllRegisteredBackupDevices(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		DeviceElementResponse devices = new DeviceElementResponse();
		modelAndView.setViewName(XML_VIEW1);
		logger.debug("calling backup/device/all...");
		CloudLicenseTo cl;
		try {
			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader(USER_NAME);
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			cloudName = cl.getCloud().getCloudName();
			DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
					cl.getCloud());
			CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
			if (!checkLicense(code.getStatus(), response)) {
				return null;
			}
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}
			if (!checkIfUserIsValid(user, 0, response)) {
				return null;
			}
			if (user.isAdmin()) {
				List<DeviceElement> deviceElements = new ArrayList<>();
				// fetch all complete registered devices
				List<DeviceElement> devList = backupService.getAllBackedUpDevice(cloudId, cloudName);
				getValidDevices(cloudName, cl, cloudId, user, deviceElements, devList);
				logger.debug("device list " + deviceElements.size());
				List<DeviceElement> blockedAssignedDevices = deviceManagementService
						.getAllUserDeviceAccessControl(cloudId);
				if (!CollectionUtils.isEmpty(blockedAssignedDevices)) {
					deviceElements.addAll(blockedAssignedDevices);
				}
				devices.setDevices(deviceElements);
			} else if (user.isReadOnlyAdmin() && !user.isDelegatedAdmin()
					&& registry.get(cloudId).getPropertyFileValueAllowAdminToRestoreAll()) {

				// fetch backup policy admin devices
				List<DeviceElement> policyAdminDevices = new ArrayList<>();
				List<String> userNamesFromBackupPoliciesAdmin = new ArrayList<>();
				List<String> backupPoliciesAdmin = new ArrayList<>();
				if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
					backupPoliciesAdmin = user.getBackupPoliciesAdmin();
					userNamesFromBackupPoliciesAdmin = managementService.getUserNamesByBackupPoliciesAdmin(cloudId,
							backupPoliciesAdmin);
					if (!backupPoliciesAdmin.contains(user.getPolicyName())) {
						userNamesFromBackupPoliciesAdmin.add(user.getUserName());
					}
					List<DeviceElement> devicesByUserNames = deviceManagementService.getDevicesByUserNames(cloudId,
							userNamesFromBackupPoliciesAdmin);
					if (!CollectionUtils.isEmpty(devicesByUserNames)) {
						policyAdminDevices.addAll(devicesByUserNames);
					}
					logger.debug("device list " + policyAdminDevices.size());
				}
				// fetch office policy admin devices
				if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
					List<String> officePoliciesAdmin = new ArrayList<>();
					List<String> userNamesFromOfficePoliciesAdmin = new ArrayList<>();
					officePoliciesAdmin = user.getOdbPoliciesAdmin();
					userNamesFromOfficePoliciesAdmin = managementService.getUserNamesByOfficePoliciesAdmin(cloudId,
							officePoliciesAdmin);
					if (!officePoliciesAdmin.contains(user.getOneDrivePolicyName())) {
						userNamesFromOfficePoliciesAdmin.add(user.getUserName());
					}
					List<DeviceElement> devicesByUserNames = deviceManagementService.getDevicesByUserNames(cloudId,
							userNamesFromOfficePoliciesAdmin);
					if (!CollectionUtils.isEmpty(devicesByUserNames)) {
						policyAdminDevices.addAll(devicesByUserNames);
					}
				}

				List<DeviceElement> deviceElements = new ArrayList<>();
				getValidDevices(cloudName, cl, cloudId, user, deviceElements, policyAdminDevices);
				logger.debug("device list " + deviceElements.size());
				devices.setDevices(deviceElements);
			} else {
				List<DeviceElement> devList = deviceManagementService.getDevicesForUser(cloudId, cloudName,
						user.getUserName());
				List<DeviceElement> activeUserDevices = new ArrayList<>();
				for (DeviceElement deviceElement : devList) {

					if (cloudPropertyElement.isRestoreBlockedDevices()) {
						activeUserDevices.add(deviceElement);
					} else {
						if (!deviceElement.isBlocked()) {
							activeUserDevices.add(deviceElement);
						}
					}

				}

				if (user != null) {
					List<DeviceElement> devByOwner = deviceManagementService
							.getUserDeviceAccessControlByUserName(cloudId, user.getUserName());
					logger.debug(".....devByOwner...." + devByOwner.size());
					if (!CollectionUtils.isEmpty(devByOwner)) {
						activeUserDevices.addAll(devByOwner);
					}
				}
				logger.debug("device list " + activeUserDevices.size());
				devices.setDevices(activeUserDevices);
			}

			modelAndView.addObject(devices);
			response.setStatus(200);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(BASE_EXCEPTION + e.getMessage());
			logger.trace(BASE_EXCEPTION + e);
			ErrorElement err = createErrorElement();
			modelAndView.addObject(err);
			response.setStatus(500);
		}
		return modelAndView;

	}

	private void getValidDevices(String cloudName, CloudLicenseTo cl, int cloudId, User user,
			List<DeviceElement> deviceElements, List<DeviceElement> devList) {
		logger.debug("inside get valid devices.....");
		List<BackupPolicy> backupPolicies = managementService.getAllBackupPolicies(cloudId);
		Map<String, BackupPolicy> result = backupPolicies.stream()
				.collect(Collectors.toMap(Policy::getPolicyName, Function.identity()));
		List<User> allActiveUsers = managementService.getAllActiveUsers(cloudId);
		Map<String, String> userPolicyMap = allActiveUsers.stream().filter(p -> p.getPolicyName() != null)
				.filter(u -> u.getPolicyName() != null)
				.collect(Collectors.toMap(User::getUserName, User::getPolicyName, (u1, u2) -> u1));
		logger.debug(backupPolicies.size() + "....START getValidDevices.....");
		CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
		for (DeviceElement devElement : devList) {
			boolean isValidDevice = false;
			if (user.getUserName().equalsIgnoreCase(devElement.getUserName())) {
				isValidDevice = true;
				logger.debug("...setCanAdminRestore.....");
				devElement.setCanAdminRestore(true);
			} else {
				UserElement userByUserName = managementService.getUserElementByUserName(cl.getCloud(),
						devElement.getUserName());
				if (userByUserName == null) {
					continue;
				}
				if (userPolicyMap != null) {
					String policyForUser = userPolicyMap.get(devElement.getUserName());
					if (!StringUtils.isEmpty(policyForUser)) {
						BackupPolicy backupPolicy = result.get(policyForUser);
						if (cloudPropertyElement.isOverridePolicySettings()
								&& cloudPropertyElement.getCanAdminRestoreAll()) {
							if (cloudPropertyElement.isAllowEndUserTocontrolRestore()
									&& devElement.isCanAdminRestore()) {
								isValidDevice = true;
								logger.debug("...setCanAdminRestore.....");
							} else if (!cloudPropertyElement.isAllowEndUserTocontrolRestore()) {
								isValidDevice = true;
								logger.debug("...setCanAdminRestore.....");
							}
						} else if (!cloudPropertyElement.isOverridePolicySettings() && backupPolicy != null
								&& backupPolicy.isCanAdminRestore()) {
							if (!backupPolicy.isAllowEndUserTocontrolRestore()) {
								logger.debug("...setCanAdminRestore.....");
								isValidDevice = true;
							} else if (backupPolicy.isAllowEndUserTocontrolRestore() && devElement.isCanAdminRestore()) {
								logger.debug("...setCanAdminRestore.....");
								isValidDevice = true;
							}
						}
					}
				}
				if (userByUserName.isActive()) {
					if (devElement.getDeviceType() != null && !devElement.getDeviceType().equalsIgnoreCase("BACKUP")
							|| userByUserName.isBackupEnabled()) {
						if ("ONEDRIVE".equalsIgnoreCase(devElement.getDeviceType())
								&& !userByUserName.isOnedriveBkpEnabled()) {
							isValidDevice = false;
						} else if ("OUTLOOK".equalsIgnoreCase(devElement.getDeviceType())
								&& !userByUserName.isExchangeBkpEnabled()) {
							isValidDevice = false;
						}
					} else {
						isValidDevice = false;
					}
				} else {
					isValidDevice = false;
				}
			}
			if (isValidDevice) {
				deviceElements.add(devElement);
			} else {
				logger.debug(devElement.getDeviceName() + " backuppolicy ");
			}
		}
		logger.debug("....END getValidDevices.....");
	}

	@RequestMapping(value = "cloud/{cloudName}/backup/thrash/all", method = RequestMethod.DELETE)
	public void deleteThrashResources(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName(XML_VIEW1);
		CloudLicenseTo cl;
		logger.debug("calling /files/thrash/all ...");
		String userName = request.getHeader(USER_NAME);
		String deviceUUID = request.getHeader("device");
		logger.debug("calling /files/thrash/all ...");
		try {
			logger.debug("username:" + userName);
			if (StringUtils.isBlank(userName)) {
				throw new BaseException(INVALID_REQUEST);
			}
			logger.debug("Calling thrash for all files ");
			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			if (!authorizationTokens.getUser().isAdmin()
					&& !user.getUserId().equals(authorizationTokens.getUser().getUserId())) {
				response.setStatus(401);
				return;
			}

			List<BackUpImage> backImages = backupService.getAlldeletedResourceRevision(cloudId, cloudName, device);
			backupDeleteTimerService.deleteBackUpEntryFromTrashDirectly(cloudId, cloudName, cl.getCloud(), backImages);

			logger.debug("status: " + 200);
			response.setStatus(200);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(500);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(400);
		}

	}

	@RequestMapping(value = "cloud/{cloudName}/backup/thrash", method = RequestMethod.DELETE)
	public void deleteThrashResource(@PathVariable("cloudName") String cloudName, @RequestBody FileElement fileElement,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName(XML_VIEW1);
		CloudLicenseTo cl;
		String userName = request.getHeader(USER_NAME);
		String deviceUUID = request.getHeader("device");
		logger.debug(userName + "calling /backup/thrash ..." + deviceUUID);
		try {
			if (StringUtils.isBlank(userName)) {
				throw new BaseException(INVALID_REQUEST);
			}

			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				logger.debug("Invalid license ......");
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			logger.debug("before performAuthorization ......" + token);
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			ObjectId deviceUserId = user.getUserId();
			ObjectId tokenUserId = authorizationTokens.getUser().getUserId();
			logger.debug(deviceUserId + " userId ......" + tokenUserId);
			if (!deviceUserId.equals(tokenUserId)) {
				logger.debug("Invalid userId ......");
				response.setStatus(401);
				return;
			}

			backupDeleteTimerService.deleteBackUpEntryFromTrashDirectly(cloudId, cloudName, cl.getCloud(), fileElement,
					device);
			response.setStatus(200);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(500);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(400);
		}
	}

	@RequestMapping(value = "/cloud/{cloudName}/crawl/backup", method = RequestMethod.POST)
	public ModelAndView validateBackup(@PathVariable("cloudName") String cloudName,
			@RequestBody BackupValidationElement backupListElement, HttpServletRequest request,
			HttpServletResponse response) {
		int cloudId;
		CloudLicenseTo cl;
		cl = licenseService.validateLicense(cloudName);
		cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader(USER_NAME);
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		response.setStatus(400);

		return null;
	}

	private synchronized int getCurrentCrawlLimit() {
		int crawlLimit = 0;
		if (MemoryStore.get(CRAWL_LIMIT) != null) {
			crawlLimit = (Integer) MemoryStore.get(CRAWL_LIMIT);
		}
		logger.debug("@@@CURRENT-Crawl count ............. " + crawlLimit);
		return crawlLimit;
	}

}
