package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.delegate.BackupUploadDelegate;
import com.zallavia.bluvault.backup.delegate.ChunkableBackupUploadDelegate;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.backup.service.BackupBatchAHService;
import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.dto.DeleteDto;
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
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupHistoryFileElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.BluKryptBackupFileElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.FoldersListElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.element.MailListElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.element.response.ResponseMetadataElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.paracloud.element.ChunkFileElement;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.Policy;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Endpoints that upload, download and list backed-up files and folders.
 *
 * Endpoints for restorable size and zip limits of a device backup, and for listing and deleting
 * files in a user's download folder.
 */
@Controller
public class BackupController extends com.zallavia.bluvault.udc.controller.BaseController {
	public static final String NOT_VALID_CLOUD_LICENSE_INSIDE_FILES_CHUNK_ALL = " NOT VALID CLOUD LICENSE  inside /files/chunk/all ";
	public static final String NOT_A_VALID_TOKEN_INSIDE_FILES_CHUNK = " NOT A VALID TOKEN  inside /files/chunk ";
	public static final String SEARCH ="([Searched for:";
	private static Logger logger = LogManager.getLogger(BackupController.class);
	/**
	 * Root of the per-user download folders. downloadFiles appends the lowercased user name to it
	 * with no separator of its own, so the folder only lands inside this directory when the
	 * configured value ends with a separator.
	 */
	@Value("${zallavia.downloads.dir}")
	private String DOWNLOAD_DIR;
	/**
	 * Directory that the mobile delete endpoint removes files from. The bare file name is appended
	 * straight to it, so the configured value needs its own trailing separator.
	 */
	@Value("${zallavia.mobile.downloads.dir}")
	private String mobileDownloadsDir;
	/**
	 * Handles crawl validation of a client's file list, folder listings by parent, and the saving
	 * of backup statistics.
	 */
	@Autowired
	private BackupDelegate backupDelegate; // NOSONAR
	@Autowired
	private LicenseService licenseService; // NOSONAR
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService; // NOSONAR
	/**
	 * Turns a token into its AuthorizationTokens record. Handlers use the user on that record for
	 * ownership and validity checks after performAuthorization has passed.
	 */
	@Autowired
	private AuthorizationService authorizationService1; // NOSONAR
	@Autowired
	private AuditHistoryService auditHistoryService; // NOSONAR
	/**
	 * Takes single-request uploads from uploadBackUpFile. The chunk endpoints use
	 * chunkableBackupUploadDelegate instead, first to store each chunk and then to merge them into
	 * one backup.
	 */
	@Autowired
	private BackupUploadDelegate backupUploadDelegate; // NOSONAR
	@Autowired
	private ChunkableBackupUploadDelegate chunkableBackupUploadDelegate; // NOSONAR
	@Autowired
	private BackupService backupService; // NOSONAR
	@Autowired
	private DeviceManagementService deviceManagementService; // NOSONAR
	/**
	 * Performs the direct trash deletions and the database-side deletion of backup files that the
	 * delete endpoints request.
	 */
	@Autowired
	private BackupDeleteTimerService backupDeleteTimerService; // NOSONAR
	@Autowired
	private UserManagementService managementService; // NOSONAR
	@Autowired
	private CloudSettingsService cloudSettingsService; // NOSONAR
	@Autowired
	private DataAgingService dataAgingService; // NOSONAR
	/**
	 * Saves the per-batch file history that saveBackupBatch receives, and loads it back for
	 * loadBackupBatch.
	 */
	@Autowired
	private BackupBatchAHService backupBatchAHService; // NOSONAR
	/**
	 * Used only by saveAuditHistory, which writes audit records straight to the DAO rather than
	 * through auditHistoryService.
	 */
	@Autowired
	private AuditHistoryDao auditHistoryDao; // NOSONAR

	/**
	 * Per-cloud configuration looked up by cloud id. Handlers read page sizes, multi-tenancy,
	 * token validation and admin restore settings from it.
	 */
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

	/**
	 * Lists the devices whose backups the caller may browse, and the set depends on the caller's
	 * role. A full admin sees the backed-up devices that pass getValidDevices plus devices granted
	 * through access control. A read-only admin who is not delegated, on a cloud whose registry
	 * allows admins to restore all, sees the devices of users in the policies they administer. Any
	 * other user sees their own devices plus those assigned to them. A failed check returns null,
	 * and any exception gives a 500 with an error element.
	 */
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
			// The userName header arrives Base64 encoded. It is decoded only when non-empty, so a
			// missing header reaches performAuthorization as null.
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			// From here on the id and name stored on the license's cloud are used; the path text
			// only served to find the license.
			cloudName = cl.getCloud().getCloudName();
			// The device bound to the token is checked for backup use. Its status goes through the
			// same checkLicense test as the license, so a rejected device ends the request here.
			DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
					cl.getCloud());
			// Cloud-wide settings. Only the plain-user branch below reads them, to decide whether
			// blocked devices stay in the list.
			CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
			if (!checkLicense(code.getStatus(), response)) {
				return null;
			}
			User user = new User();
			// performAuthorization receives an empty User. The role checks below read isAdmin,
			// isReadOnlyAdmin and the policy lists from it, so they depend on this call having
			// filled it in.
			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}
			// checkIfUserIsValid gets 0 here, as in the other handlers of this controller; a false
			// result ends the request with null.
			if (!checkIfUserIsValid(user, 0, response)) {
				return null;
			}
			// Full admins start from all backed-up devices of the cloud, and getValidDevices keeps
			// only those the admin may restore from.
			if (user.isAdmin()) {
				List<DeviceElement> deviceElements = new ArrayList<>();
				// fetch all complete registered devices
				List<DeviceElement> devList = backupService.getAllBackedUpDevice(cloudId, cloudName);
				getValidDevices(cloudName, cl, cloudId, user, deviceElements, devList);
				logger.debug("device list " + deviceElements.size());
				// Access-control devices are appended after filtering. They reach the reply even
				// when getValidDevices would reject them, and nothing here removes a device that
				// appears in both lists.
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
				// Read-only admin branch. Devices are gathered from the users of the backup
				// policies and the office policies this admin administers, then filtered by
				// getValidDevices like the full-admin list.
				List<String> userNamesFromBackupPoliciesAdmin = new ArrayList<>();
				List<String> backupPoliciesAdmin = new ArrayList<>();
				// When the admin's own backup policy is not one they administer, their own name is
				// added so their devices still appear. For example, an admin of policies P1 and P2
				// who belongs to P3 gets their name added to the users of P1 and P2.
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
					// Office policies follow the same rule, using the name from
					// getOneDrivePolicyName. Devices of users found through both kinds of policy
					// are appended twice before filtering.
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
				// Plain users get their own devices. Blocked ones are dropped unless the cloud
				// setting restoreBlockedDevices keeps them.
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
					// Devices granted to this user through access control are appended whatever
					// their blocked state.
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
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(BASE_EXCEPTION + e.getMessage());
			logger.trace(BASE_EXCEPTION + e);
			ErrorElement err = createErrorElement();
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;

	}

	/**
	 * Appends to deviceElements each device in devList that the admin in user may restore from.
	 * Devices the admin owns are accepted and flagged canAdminRestore. Any other device needs an
	 * owner that still exists and a restore permission, from the cloud-wide override settings or
	 * from the owner's backup policy. The owner must then be active, with the backup kind that
	 * matches the device type enabled. A device that fails any step is left out, and the only
	 * change made to input elements is that flag on owned devices.
	 */
	private void getValidDevices(String cloudName, CloudLicenseTo cl, int cloudId, User user,
			List<DeviceElement> deviceElements, List<DeviceElement> devList) {
		logger.debug("inside get valid devices.....");
		// Collectors.toMap throws IllegalStateException if two policies share a name, and the
		// caller's catch turns that into a 500.
		List<BackupPolicy> backupPolicies = managementService.getAllBackupPolicies(cloudId);
		Map<String, BackupPolicy> result = backupPolicies.stream()
				.collect(Collectors.toMap(Policy::getPolicyName, Function.identity()));
		List<User> allActiveUsers = managementService.getAllActiveUsers(cloudId);
		// Maps each active user that has a policy to that policy's name. When a user name occurs
		// twice, the merge function keeps the first policy.
		Map<String, String> userPolicyMap = allActiveUsers.stream().filter(p -> p.getPolicyName() != null)
				.filter(u -> u.getPolicyName() != null)
				.collect(Collectors.toMap(User::getUserName, User::getPolicyName, (u1, u2) -> u1));
		logger.debug(backupPolicies.size() + "....START getValidDevices.....");
		CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
		for (DeviceElement devElement : devList) {
			boolean isValidDevice = false;
			// Ownership is compared ignoring case, and an owned device skips all the permission
			// and status checks below.
			if (user.getUserName().equalsIgnoreCase(devElement.getUserName())) {
				isValidDevice = true;
				logger.debug("...setCanAdminRestore.....");
				devElement.setCanAdminRestore(true);
			} else {
				// A device whose owner can no longer be found is skipped at once.
				UserElement userByUserName = managementService.getUserElementByUserName(cl.getCloud(),
						devElement.getUserName());
				if (userByUserName == null) {
					continue;
				}
				if (userPolicyMap != null) {
					String policyForUser = userPolicyMap.get(devElement.getUserName());
					if (!StringUtils.isEmpty(policyForUser)) {
						BackupPolicy backupPolicy = result.get(policyForUser);
						// With the cloud override on and admin restore allowed for all, the
						// cloud's end-user control flag decides. Without end-user control the
						// device passes; with it, the device's own canAdminRestore flag must be
						// set. For example, end-user control on and a device flag of false leaves
						// the device out.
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
							// Without the override, the owner's policy must allow admin restore,
							// and the same end-user control rule applies with the policy's flags.
							// A user with no policy name, or one missing from the map, gets no
							// permission here.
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
				// The remaining checks can only clear the flag. An inactive owner removes the
				// device whatever the permission checks decided.
				if (userByUserName.isActive()) {
					// The condition groups as (type present and not BACKUP) or backup enabled. A
					// BACKUP device, or one with no type, therefore needs the owner's backup
					// enabled, while other types go on to the per-type checks.
					if (devElement.getDeviceType() != null && !devElement.getDeviceType().equalsIgnoreCase("BACKUP")
							|| userByUserName.isBackupEnabled()) {
						// ONEDRIVE devices also need isOnedriveBkpEnabled and OUTLOOK devices need
						// isExchangeBkpEnabled on the owner. Other types keep the result of the
						// permission checks.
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
			// Rejected devices are only logged, so the caller's list receives the accepted devices
			// in devList order.
			if (isValidDevice) {
				deviceElements.add(devElement);
			} else {
				logger.debug(devElement.getDeviceName() + " backuppolicy ");
			}
		}
		logger.debug("....END getValidDevices.....");
	}

	/**
	 * Removes the deleted-resource revisions of the device named in the device header, after
	 * license, token and ownership checks. The userName header is used as sent, without Base64
	 * decoding. Only DataAccessException (500) and BaseException (400) are caught; other
	 * exceptions propagate out of the method.
	 */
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
			// A blank userName header is turned into a BaseException so that it reaches the 400
			// branch below.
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
			// Admin tokens pass. Any other token must belong to the user that performAuthorization
			// resolved, otherwise the reply is 401.
			if (!authorizationTokens.getUser().isAdmin()
					&& !user.getUserId().equals(authorizationTokens.getUser().getUserId())) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// All deleted revisions of the device are fetched first, then passed together to the
			// direct trash deletion.
			List<BackUpImage> backImages = backupService.getAlldeletedResourceRevision(cloudId, cloudName, device);
			backupDeleteTimerService.deleteBackUpEntryFromTrashDirectly(cloudId, cloudName, cl.getCloud(), backImages);

			logger.debug("status: " + 200);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

	}

	/**
	 * Deletes one trash entry, described by the FileElement body, for the device in the device
	 * header. Unlike the bulk endpoint, admin tokens get no exception here: the token's user id
	 * must equal the id of the user resolved by performAuthorization, or the reply is 401.
	 */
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
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			backupDeleteTimerService.deleteBackUpEntryFromTrashDirectly(cloudId, cloudName, cl.getCloud(), fileElement,
					device);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Compares the client's file list in the body with what is stored for the device and returns
	 * the outcome in the gzipview view. The raw userName header and the azuretToken header go to
	 * getAuthToken. Nothing is caught here, so service errors propagate to the framework.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/backup", method = RequestMethod.POST)
	public ModelAndView validateBackup(@PathVariable("cloudName") String cloudName,
			@RequestBody BackupValidationElement backupListElement, HttpServletRequest request,
			HttpServletResponse response) {
		int cloudId;
		CloudLicenseTo cl;
		cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader(USER_NAME);
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}
		// The device comes from the token, so the UUID given to the delegate is the one bound to
		// that token, not a header value.
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token, cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}
		// Boolean.parseBoolean treats a missing complete-backup header as false; only "true", in
		// any letter case, turns it on.
		ModelAndView modelAndView = new ModelAndView("gzipview");
		modelAndView.addObject(backupDelegate.validateBackUpFiles(cloudId, cloudName, code.getDevice().getDeviceUUID(),
				backupListElement, Boolean.parseBoolean(request.getHeader("complete-backup")), code.getDevice()));
		response.setStatus(HttpServletResponse.SC_OK);

		return modelAndView;
	}

	/**
	 * Returns the crawl counter from MemoryStore, or 0 when no value is stored yet. Like the
	 * increment and decrement methods it is synchronized on this controller, so a read cannot slip
	 * between their read, delete and add steps.
	 */
	private synchronized int getCurrentCrawlLimit() {
		int crawlLimit = 0;
		if (MemoryStore.get(CRAWL_LIMIT) != null) {
			crawlLimit = (Integer) MemoryStore.get(CRAWL_LIMIT);
		}
		logger.debug("@@@CURRENT-Crawl count ............. " + crawlLimit);
		return crawlLimit;
	}


	/**
	 * This method is used to get the folder names in the current directory
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/name", method = RequestMethod.GET)
	public ModelAndView getChildrenForFolder(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Returns only the names of the subfolders under the filePath header for the device in the
		// deviceId header. The path header is passed on as sent, without Base64 decoding. When
		// getBackupElements returns null, this method returns null and keeps whatever status the
		// checks left.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.trace("calling /files/child ...");
		String devicePath = request.getHeader("filePath");
		try {
		List<BackupElement> backupElements = getBackupElements(cloudName, request, response, devicePath);
		if (backupElements == null) {
			return null;
		}
		// Create the backup names list
		List<String> fileNamesList = new ArrayList<>();
		// Files are skipped, so a folder that holds only files yields an empty name list with 200.
		for (BackupElement backupElement : backupElements) {
			if (!backupElement.isFolder()) {
				continue;
			}
			fileNamesList.add(backupElement.getFileName());
		}
		FoldersListElement strList = new FoldersListElement();
		strList.setFolderNames(fileNamesList);
		modelAndView.addObject(strList);
		response.setStatus(HttpServletResponse.SC_OK);
		return modelAndView;
		}catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return null;
	}

	/**
	 * This method is used by the getChildren api to get the backup list
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @param devicePath
	 * @return
	 */
	private List<BackupElement> getBackupElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath) {
		// Shared listing helper. It checks the deviceId header, the license, the token and the
		// token's user, then asks backupService.getChildren for the entries under devicePath. It
		// returns null when a check fails; a missing deviceId header sets 400 here.
		List<BackupElement> backupElements = null;
		if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
			// empty hence send 400
			logger.debug(" DEVICEID empty ........");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		logger.debug("deviceId" + request.getHeader("deviceId"));
		// new ObjectId throws IllegalArgumentException for a value that is not a valid ObjectId
		// hex string, and this helper does not catch it.
		ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		boolean isrestoreDeletedFile = false;
		
		
		logger.debug("Befor checkLicense  ... "+cloudName);
		cl = licenseService.validateLicense(cloudName);
		logger.debug("after checkLicense 1 ... ");
		if (!checkLicense(cl, response)) {
			logger.debug("checkLicense failed ... ");
			return null;
		}
		
		logger.debug("after checkLicense 2  ... ");
		// get isrestoreDeletedFile
		String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
		// Boolean.valueOf gives true only for "true" in any letter case; any other non-empty value
		// leaves the flag false.
		if (!StringUtils.isEmpty(restoreDeletedFileStr))
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
		logger.debug("...isrestoreDeletedFile..."+  isrestoreDeletedFile);

		cloudName = cl.getCloud().getCloudName();
		cloudId = cl.getCloud().getCloudId();
		token = request.getHeader("token");
		userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		// This overload of performAuthorization takes no User, so the user is fetched afterwards
		// from the token record for checkIfUserIsValid.
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug("performAuthorization failed ... ");
			return null;
		}
		logger.debug("before authorizationTokens  ... ");
		AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
				token);

		if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
			logger.debug("checkIfUserIsValid failed ... ");
			return null;
		}
		logger.debug("after validation  ... ");
		backupElements = backupService.getChildren(cloudId, cloudName, devicePath, deviceId,isrestoreDeletedFile);

		return backupElements;
	}

	/**
	 * This method is used by the getChildren api to get the backup list
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @param isrestoreDeletedFile
	 *            (flag is used to indicate whether to get the
	 *            deleted/removed/modified files/folders or to get all filefolders/mails)
	 * @return
	 */
	private List<MailElement> getMailBackupElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, int skipValue, int recordsCount, Device device,
			boolean isrestoreDeletedFile, AtomicInteger nextCur, AtomicInteger prevCur, boolean ltf, boolean incre,
			String prevOperation, boolean isSortDisabled) {
		// Mail counterpart of getBackupElements, without the deviceId check because the caller has
		// already resolved the Device. nextCur and prevCur are handed to
		// backupService.getMailChildren as objects, and the caller reads them back afterwards to
		// build its paging links.
		List<MailElement> mailElements = null;
		 
		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		
		logger.debug("Befor checkLicense  ... "+cloudName);
		cl = licenseService.validateLicense(cloudName);
		logger.debug("after checkLicense 1 ... ");
		if (!checkLicense(cl, response)) {
			logger.debug("checkLicense failed ... ");
			return null;
		}
		
		logger.debug("after checkLicense 2  ... ");
		cloudName = cl.getCloud().getCloudName();
		cloudId = cl.getCloud().getCloudId();
		token = request.getHeader("token");
		userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug("performAuthorization failed ... ");
			return null;
		}
		logger.debug("before authorizationTokens  ... ");
		AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
				token);

		if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
			logger.debug("checkIfUserIsValid failed ... ");
			return null;
		}
		logger.debug("after validation  ... ");
		
		
		mailElements = backupService.getMailChildren(cloudId, cloudName, devicePath, device, skipValue, recordsCount,
				isrestoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);

		return mailElements;
	}

	/**
	 * Adds one to the crawl counter, for example 2 becomes 3. The value is removed and stored
	 * again. The read happens through getCurrentCrawlLimit under the same lock, so within this
	 * instance two crawls cannot read the same starting value.
	 */
	private synchronized void incrementCrawlLimit() {
		int crawlLimit = getCurrentCrawlLimit();
		crawlLimit = crawlLimit + 1;
		MemoryStore.delete("crawlLimit");
		MemoryStore.add("crawlLimit", Integer.valueOf(crawlLimit));
		logger.debug("@@@INCREMENT Crawl count ............. " + crawlLimit);
	}
	/**
	 * Subtracts one but never goes below zero: 1 becomes 0, and 0 is stored again as 0.
	 */
	private synchronized void decrementCrawlLimit() {
		int crawlLimit = getCurrentCrawlLimit();
		if (crawlLimit > 0) {
			crawlLimit = crawlLimit - 1;
		}
		MemoryStore.delete("crawlLimit");
		MemoryStore.add("crawlLimit", Integer.valueOf(crawlLimit));
		logger.debug("@@@DECREMENT Crawl count ............. " + crawlLimit);
	}

	/**
	 * This method is used to get the names of files in the current directory
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/child", method = RequestMethod.GET)
	public ModelAndView getFileNamesOfFolder(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		// Lists the entries under a folder for the portal. The filePath header is Base64 decoded
		// when present, and getAuthToken checks the token together with azuretToken.
		// getBackupElements then repeats the license and token checks before listing. Any
		// exception, an unparsable deviceId included, gives 400.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /backup/files/child ...");
		String devicePath = request.getHeader("filePath");
		if(StringUtils.isNotEmpty(devicePath))
		 devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		try {
			CloudLicenseTo cl = null;
			String token;
			String userName;
			String azrToken;
			int cloudId;
			cl = licenseService.validateLicense(cloudName);
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			azrToken=request.getHeader("azuretToken");

			if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
				return null;
			}
			List<BackupElement> backupElements = getBackupElements(cloudName, request, response, devicePath);
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return null;
	}

	/**
	 * Pages through the backed-up mail in one folder of a mail device. The position comes in the
	 * nextPage parameter and in two cursors that the service may move. The first, last, prev and
	 * next flags pick the operation, and ltf picks the direction of the cursors. The reply is a
	 * toJSON object with the mails and the pagination metadata, and each call writes an "Accessed
	 * folder" audit record. Any exception gives toJSON(400).
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/mail/msgs/child", method = RequestMethod.GET)
	public @ResponseBody Object getMailMsgsOfFolder(@PathVariable("cloudName") String cloudName,
			@RequestParam(value = "nextPage", required = false) Integer nextPage,
			@RequestParam(value = "first", required = false) boolean first,
			@RequestParam(value = "last", required = false) boolean last,
			@RequestParam(value = "prev", required = false) boolean prev,
			@RequestParam(value = "next", required = false) boolean next,
			@RequestParam(value = "ltf", required = false) boolean ltf,
			@RequestParam(value = "recordsPerPage", required = false) Integer recordsCountInteger,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		int pageNumber = 0;

		logger.debug(ltf + "....calling /backup/mail/msgs/child ..." + request.getHeader("filePath"));
		// filePath is decoded only when present. A missing header stays null until it is replaced
		// by "root" before the audit record.
		String devicePath = request.getHeader("filePath");
		if(StringUtils.isNotEmpty(devicePath))
		 devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		int recordsCount = 0;
		int skipValue;
		Device device;
		try {
			CloudLicenseTo cl = null;
			String token;
			String userName;
			String azrToken;
			int cloudId;
			cl = licenseService.validateLicense(cloudName);
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			azrToken=request.getHeader("azuretToken");

			// Here the token check runs before checkLicense, and getMailBackupElements repeats
			// both checks later.
			if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
				return null;
			}
			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)) {
				logger.debug("checkLicense failed ... ");
				return null;
			}

			// get isrestoreDeletedFile
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
			// loggedInUserName names the portal user for the audit entry and is Base64 decoded
			// when present.
			String loggedInUserName = request.getHeader("loggedInUserName");
			if(StringUtils.isNotEmpty(loggedInUserName))
				loggedInUserName = decodeBase64UTFString(loggedInUserName);
			if (!StringUtils.isEmpty(restoreDeletedFileStr))
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
			if (recordsCountInteger != null) {
				recordsCount = recordsCountInteger.intValue();
				recordsCount = 50;
			}
			// get isSortDisabled
			boolean isSortDisabled = false;
			String sortDisabledStr = request.getHeader("sortDisabled");
			logger.debug(request.getParameter("sortDisabled")+"......sortdisabled....."+request.getHeader("sortDisabled"));
			if (!StringUtils.isEmpty(sortDisabledStr))
				isSortDisabled = Boolean.valueOf(sortDisabledStr);

			// The page size passed to the service comes from the cloud's report display setting in
			// the registry.
			recordsCount=registry.get(cl.getCloud().getCloudId()).getReportDisplayRecords();
			int pageFileNumber=0;
			// pageFileNumber is parsed as an int and echoed back in a response header. A
			// non-numeric value throws NumberFormatException and ends in the 400 reply.
			if(request.getHeader("pageFileNumber")!=null)
				pageFileNumber = Integer.parseInt(request.getHeader("pageFileNumber"));

			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				// empty hence send 400
				logger.debug(" DEVICEID empty ........");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			logger.debug("deviceId" + request.getHeader("deviceId"));
			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			// The Device comes from the deviceId header; its osType later chooses the audit text.
			device = backupService.getDeviceById(cl.getCloud().getCloudId(), deviceId);

			// nextPage is unboxed here, so a request without it throws NullPointerException and
			// gets toJSON(400).
			skipValue = nextPage;
			// incre becomes false only when moving back (prev) from a positive position in ltf
			// mode. For example, nextPage 40 with prev and ltf gives false, while the same request
			// without ltf keeps true.
			boolean incre = true;
			
			if(nextPage > 0 && prev) {
				if(ltf)
					incre = false;
			}
			
			logger.debug(ltf + "...nextskipvalue....." + skipValue);
			logger.debug(ltf + "...incre...prev...." + prev+"...."+incre);
			// The flags are tested in the order first, last, prev, next, and none set means
			// "first".
			String prevOperation = getCurrentOperation(first,last,prev,next);
			logger.debug(
					ltf + "@@@$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" + first +"@@@"+prev+"@@@"+next+"@@@"+last);
			logger.debug(ltf+"$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"+ skipValue+"...."+nextPage+"....");
			// Both cursors start at nextPage. getMailChildren may move them, and their final
			// values feed the next and previous links of the metadata.
			AtomicInteger nextCur = new AtomicInteger();
			nextCur.set(nextPage);
			
			AtomicInteger prevCur = new AtomicInteger();
			prevCur.set(nextPage);
			
			List<MailElement> mailElements = getMailBackupElements(cloudName, request, response, devicePath, skipValue,
					recordsCount, device, isrestoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);

			// A null or empty result is replaced by an empty list, so the reply and the size log
			// work on an empty page.
			if (CollectionUtils.isEmpty(mailElements)) {
				mailElements = new ArrayList<MailElement>();
			}
			MailListElement mailElementList = new MailListElement();
			mailElementList.setMailElementList(mailElements);
			modelAndView.addObject(mailElementList);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("pageFileNumber", ""+pageFileNumber);
			request.getParameterMap();
			logger.debug(mailElements.size() + "after getting mails ..." + device.getDeviceUUID() + "..." + devicePath);

			logger.debug(nextCur.get() + "......valusss.......order..." + ltf + "..." + prevCur.get());

			// Outside ltf mode the two cursors are swapped before the metadata is built. The next
			// link then uses the value the service left in prevCur, and the previous link the
			// value in nextCur.
			if(ltf == false) {
				int preval = prevCur.get();
				int nextva = nextCur.get();
				nextCur.set(preval);
				prevCur.set(nextva);
				
			}
			logger.debug(response.getHeader("myPageVal") + "%%%###" + response.getHeader("myPageVal1")
					+ "...end-of calling /backup/mail/msgs/child ...");
			
			String fileName;
			// An empty path means the root folder, so the audit text names "root".
			if(StringUtils.isEmpty(devicePath)) {
				devicePath = "root";
			}
			// For GMAIL and GOOGLEDRIVE devices the path goes to getBackupImageByObjId, and the
			// audit names the found image's file name, falling back to "root". Other devices get
			// the path itself in the audit text.
			if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
					|| device.getOsType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())) {
				fileName = "root";
				if(StringUtils.isNotEmpty(devicePath)) {
				BackUpImage backUpImage = backupService.getBackupImageByObjId(device,devicePath,cl.getCloud().getCloudId());
				if(backUpImage != null && StringUtils.isNotEmpty(backUpImage.getFileName()))
					fileName = backUpImage.getFileName();
				}

				auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
						"Accessed folder", loggedInUserName,
						new StringBuilder().append(fileName).append(" of asset name: ").append(device.getDeviceName()).toString(), 
						"Portal", System.currentTimeMillis(),
						PCActionTypes.FILE_BACKUP.getActionTypeValue());
			}
			else
			auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
					"Accessed folder", loggedInUserName,
					new StringBuilder().append(devicePath).append(" of asset name: ").append(device.getDeviceName()).toString(), 
					"Portal", System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());
		
			// pageNumber stays 0 in this method, so the position in the metadata comes from the
			// cursors.
			return toJSON(200,getPaginationMetadataElement(recordsCount, pageNumber, request.getRequestURI(), nextCur, prevCur, ltf, prevOperation), mailElementList);

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return toJSON(400);
	}

	/**
	 * Picks the paging operation from the request flags; defaults to "first".
	 * 
	 * @return
	 */
	private String getCurrentOperation(boolean isFirst, boolean isLast, boolean isPrev, boolean isNext) {
		// Precedence follows the order of the tests. With both first and last set the result is
		// "first"; with only prev and next set it is "prev".
		String prevOperation ="";
		if(isFirst) {
			prevOperation = "first";
		} else if(isLast) {
			prevOperation = "last";
		} else if(isPrev) {
			prevOperation = "prev";
		} else if(isNext) {
			prevOperation = "next";
		} else {
			prevOperation = "first";
		}
		return prevOperation;
	}

	/**
	 * Returns the details of one backed-up mail item, chosen by the deviceId and backupId headers,
	 * in the jsonview view. Both headers are required. Each is trimmed and parsed as an ObjectId,
	 * and a value that does not parse ends in the catch with 400.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/mail/msg/", method = RequestMethod.GET)
	public ModelAndView getMessageInfo(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		logger.debug(request.getHeader("backupId") + ".. start of cloud/{cloudName}/backup/mail/msg/..."
				+ request.getHeader("deviceId"));

		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		logger.debug("-----------------trace 1={}", request.getHeader("backupId"));


		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		ObjectId backupId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))
					|| StringUtils.isEmpty(request.getHeader("backupId"))) {
				logger.error("...deviceid or backupId is not sent....");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			String deviceIdString = request.getHeader("deviceId").toString().trim();
			String backupIdString = request.getHeader("backupId").toString().trim();
			logger.debug("-----------------trace string 1={}", deviceIdString);
			logger.debug("-----------------trace string 1={}", backupIdString);
			backupId = new ObjectId(backupIdString);
			deviceId = new ObjectId(deviceIdString);

			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);

			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
				return null;
			}
			Device device = backupService.getDeviceById(cloudId, deviceId);
			MailElement mailElement = backupService.getMailBackUpImageInfo(cloudId, device, backupId);
			// An unknown item gives 204 and the empty view, not null.
			if (mailElement == null) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else {

				modelAndView.addObject(mailElement);
				response.setStatus(HttpServletResponse.SC_OK);

				logger.debug("...end cloud/{cloudName}/backup/mail/msg/ ...." + mailElement.getTaskSubject() + "...."
						+ mailElement.getTaskDueDate());
				logger.debug("...end of calling cloud/{cloudName}/backup/mail/msg/ ...." + mailElement.getBackupId()
						+ "...." + mailElement.getUserName());
			}

			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return null;
	}

	/**
	 * Returns the backed up versions of a file. The filePath and fileName
	 * headers are base64 encoded and are decoded here.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/version", method = RequestMethod.GET)
	public ModelAndView getVersions(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// cloudName is a local copy, so the stored name can replace it while the parameter keeps
		// the path value.
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling backup/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		if (StringUtils.isNotEmpty(devicePath)) {
		devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		}
		if (StringUtils.isNotEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getHeader("fileName"));
		}	
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			// getAuthToken gets the raw userName header and the azuretToken header. There is no
			// checkIfUserIsValid step in this handler.
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}

			logger.debug("calling backup/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);

			Device device = backupService.getDeviceById(cloudId, deviceId);
			
			logger.debug("calling backup/files/version before getVersions ...");
			// The last argument is an empty string, where the agent endpoints pass the
			// pointIntimeRestoreTimeStamp header.
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,"");
			logger.debug("calling backup/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	/**
	 * Returns the backed up versions of a file for the agent. The filePath and
	 * fileName headers are decoded only when header-encoding is base64; the
	 * pointIntimeRestoreTimeStamp header is passed on when present.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/backup/agent/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForAgent( 
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling backup/agent/files/version ...");
		
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		
		// The content type is set to text/html with UTF-8 before any check, so error replies carry
		// it too.
		response.setContentType("text/html; charset=UTF-8");
		String headerEncoding = request.getHeader("header-encoding");
		
		// Decoding applies only when header-encoding is "base64" in any letter case; otherwise the
		// path and name headers are used as sent.
		if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(devicePath)) {
			devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		   logger.debug(devicePath+".................");
		}
		
		// A missing or empty timestamp header is passed on as "", the same value the portal
		// endpoint passes.
		String serverModifiedTime="";
		if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
			serverModifiedTime=request.getHeader("pointIntimeRestoreTimeStamp");
		}
		
		logger.debug(".....serverModifiedTime...."+serverModifiedTime);
		
		if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getHeader("fileName"));
			logger.debug(fileName+".................");
		}
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			
			logger.debug("calling backup/agent/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,serverModifiedTime);
			logger.debug("calling backup/agent/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/agent/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	/**
	 * Returns the backed up versions of a file for the agent on the URL
	 * without a version number. The filePath and fileName headers are used
	 * as sent.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/agent/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForAgentforUPL( 
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Same flow as getVersionsForAgent, but without header decoding or the content type
		// change; like it, this returns xmlview, while getVersions returns jsonview.
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling backup/agent/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			String serverModifiedTime="";
			if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
				serverModifiedTime=request.getHeader("pointIntimeRestoreTimeStamp");
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			logger.debug("calling backup/agent/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,serverModifiedTime);
			logger.debug("calling backup/agent/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/agent/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}	

	/**
	 * Returns the backed up versions of a file for the portal. The filePath
	 * and fileName headers are used as sent. This end point is deprecated.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/backup/portal/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForPortal(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Same lookup as getVersions without Base64 decoding. Every exception, BaseException
		// included, gives 500.
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling backup/portal/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			logger.debug("DEVICE ::::::::::: " + request.getHeader("deviceId"));
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			logger.debug("calling backup/portal/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,"");
			logger.debug("calling backup/portal/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/portal/files/version after getVersions ...");
			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	


	

	/**
	 * Returns the stored record of one backed-up file, named by the fileName and filePath headers,
	 * for the device in deviceId. Only DataAccessException (500) and BaseException (400) are
	 * caught.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/info", method = RequestMethod.GET)
	public ModelAndView getBackUpFileInfo(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.trace("calling backup/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			// A blank name or path gives 400 before the license lookup, and the values are used as
			// sent, without Base64 decoding.
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(devicePath)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName from the header
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if(!performAuthorization(cloudId, cloudName, token, response, userName))
			{
				return null;
			}
			
			// The user checked for validity is the one on the token record, not one taken from the
			// userName header.
			AuthorizationTokens authorizationTokens=authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
			if(!checkIfUserIsValid(authorizationTokens.getUser(),0,response))
			{
					return null;
			}

			Device device = backupService.getDeviceById(cloudId, deviceId);
			BackupElement backupElement = backupService.getBackUpImageInfo(
					cloudId, cloudName, fileName, devicePath, device);
			
			modelAndView.addObject(backupElement);

			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		}
		catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} 
	}
	
	/**
	 * Registers a base folder for backup on the device bound to the token.
	 * backupService.checkIfBaseFolderExists decides between an existing folder (conflict, answered
	 * with 200) and a newly added one (201). The returned element goes into the view in both
	 * cases.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/addfolder", method = RequestMethod.POST)
	public ModelAndView addFolderToBackup(@PathVariable("cloudName") String pathCloudName,
			@RequestBody BackupElement backupElement,
			HttpServletRequest request, HttpServletResponse response) {
		
		String cloudName = pathCloudName;
		logger.debug("calling /backup/addfolder ...");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		
		String token = request.getHeader("token");
		
		//get userName from the header
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				logger.error(
						"INVALID CloudLicense CODE ...."
								+ cl.getCloudLicenseStatus());
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			User user=new User();
			if(!performAuthorization(cloudId, cloudName, token, user, response, userName))
			{
				return null;
			}

			// Device validation comes after the token check here. The device used is the one bound
			// to the token, not anything in the body.
			DeviceStatusTo code = deviceAndUserSecurityService
					.validateDeviceForBackup(cloudId, cloudName, token, cl.getCloud());
			if (!checkLicense(code.getStatus(), response)) {
				logger.error(
						"INVALID DEVICE CODE ...." + code.getStatus());
				return null;
			}
			if(!checkIfUserIsValid(user,0,response))
			{
				logger.error(
						"INVALID USER CODE ...." + code.getStatus());
					return null;
			}
			// The request body only describes the folder; the service decides whether it already
			// exists for that device.
			BackupRequestTO backupRequestTO=backupService.checkIfBaseFolderExists(cloudId,cloudName,code.getDevice(),backupElement);
			if(backupRequestTO.isConflict()) {
				response.setStatus(HttpServletResponse.SC_OK);
				modelAndView.addObject(backupRequestTO.getBackupElement());
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_CREATED);
				modelAndView.addObject(backupRequestTO.getBackupElement());
			}
		}
		catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// The BaseException message goes back in the errorMessage header, with a 500.
			response.setHeader("errorMessage", baseException.getMessage());
			return null;
		}catch (Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// A general exception also sets 500 and the message header, but execution falls
			// through and returns the view instead of null.
			response.setHeader("errorMessage", exception.getMessage());
			}
		return modelAndView;
	}
	
	/**
	 * Lists the top-level backups of the device bound to the token. This handler uses
	 * validateDevice, not validateDeviceForBackup. A BaseException gives 500 with its message in
	 * errorMessage.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/roots", method = RequestMethod.GET)
	public ModelAndView getRootBackups(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;
		logger.trace("calling /backup/roots ...");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String token = request.getHeader("token");
		
		//get userName from the header
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			

			// The device id for the listing comes from this status object, so no device header is
			// read.
			DeviceStatusTo code = deviceAndUserSecurityService
					.validateDevice(cloudId, cloudName, token, cl.getCloud());
			if (!checkLicense(code.getStatus(), response)) {
				return null;
			}
			
			User user=new User();
			if(!performAuthorization(cloudId, cloudName, token, user, response, userName))
			{
				return null;
			}
			
			if(!checkIfUserIsValid(user,0,response))
				return null;

			// a null folder lists the root backups of the device
			BackupListElement backupElementList = backupDelegate
					.getChildrenByFolder(cloudId, cloudName, null, code
							.getDevice().getId());
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView.addObject(backupElementList);
			return modelAndView;
		} catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("errorMessage", baseException.getMessage());
			return null;
		}
	}


	/**
	 * Stores one file or folder sent in a PUT body, with its metadata in headers.
	 * validateLicenseAndStorageRestrictions replaces validateLicense, so storage rules apply
	 * before the body is read. After the checks the request stream goes to backupUploadDelegate.
	 * The response stream is flushed and closed in finally, and a "backed up" audit record is
	 * written only when the upload succeeded.
	 */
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
		// The storage limit in bytes is computed further down from getCloudDiskSpaceLimit, while
		// this call adds the license's own storage rules.
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			// On these rejections closeInputStreamIfExists runs before returning, so the unread
			// body is closed.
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
		// checkIfDeviceIsAttached receives the cloud id and name from the license record.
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
			// With header-encoding "base64" in any letter case, file-name and file-path are Base64
			// decoded; otherwise they are used as sent.
			String headerEncoding = request.getHeader("header-encoding");
			if(StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding)){
				fileElement.setFileName(decodeBase64UTFString(request.getHeader("file-name")));
				fileElement.setFileCompletePath(decodeBase64UTFString(request.getHeader("file-path")));
			}else{
				fileElement.setFileName(request.getHeader("file-name"));
				fileElement.setFileCompletePath(request.getHeader("file-path"));
			}
			// Boolean.valueOf makes a missing is-exists, is-folder or is-base-folder header false.
			fileElement.setPresent(Boolean.valueOf(request.getHeader("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.getHeader("is-folder")));
			fileElement.setMd5Checksum(request.getHeader("fileMD5"));
			// file-size and modified go through Long.valueOf, so a missing or non-numeric value
			// throws NumberFormatException and lands in the generic catch with 500 and the
			// message.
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
					// The stream is kept in a local variable so that finally can close it on every
					// path.
					inputStream = request.getInputStream();
					backupUploadDelegate.uploadFileToBackUp(cloudId, cloudName,
					inputStream, fileElement,cloudSizeAllowedInBytes,code.getDevice());
			}
			response.setStatus(HttpServletResponse.SC_OK);
			requestSuccess = true;
		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException  :" + e);
			logger.error("ResourceFunnelException  :" + e.getMessage());
			// ResourceFunnelException carries its own status code and message, and both are copied
			// to the response.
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
				// The output is flushed and closed after the status is set, so the client has its
				// answer before the audit record below is saved.
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("IOException " + e);
				logger.error("IOException " + e.getMessage());
			}

		}
		// The audit record names the file from the headers and the device bound to the token.
		if (requestSuccess) {
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
					"backed up", user.getUserName(), fileElement.getFileName(),
					code.getDevice().getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());			
		}
	}

	/**
	 * Streams the current version of one backed-up file. The file is named by the file-name and
	 * file-path headers. The device is the one in the deviceUUID header when that header is
	 * present and the device belongs to the caller; otherwise it is the device bound to the token.
	 * Size and checksum go out as headers before the content, and a "downloaded" audit record
	 * follows the copy.
	 */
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
		// A deviceUUID that names no device, or a device of another user (compared ignoring case),
		// gets 401.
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
				// restoreFile returns the stream, size, checksum and mime type together. Its own
				// exceptions carry a status code and message, which the catches below copy to the
				// response.
				downloadTO = backupService.restoreFile(cloudId,cloudName, fileName, 
					folderPath, device);		
			// Headers and status are set before copying because once body bytes are written the
			// response may be committed and later header changes lost.
			response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("fileMD5", downloadTO.getMd5());
			inputStream = downloadTO.getInputStream();
			response.setContentType(downloadTO.getMimeType());
			// FileCopyUtils.copy closes both the file stream and the response stream when it
			// finishes.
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "IOException ");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {          
            // closeQuietly ignores a null or already closed stream, so it does no harm after a
            // successful copy.
            IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Deletes one file from the mobile download directory once getAuthToken accepts the token. A
	 * false result from File.delete, for a missing file or one that cannot be removed, gives 400.
	 * Success gives 200 and an audit record with the deviceUUID header as the asset.
	 */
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
		// The token record supplies the user for the audit entry; the userName header only goes to
		// getAuthToken.
		User user = authorizationTokens.getUser();
		// only the last path component is used, so the file stays inside the mobile directory
		File deleteFile = new File(mobileDownloadsDir + FilenameUtils.getName(fileName));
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
	
	/**
	 * Returns the latest version list of all files on the device named by the body's deviceUUID.
	 * Admins may ask for any device. Other users must own it, compared ignoring case, or get 401.
	 */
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
			// Only the value 1 of getExternalStorageAllowed turns on external storage.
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


	/**
	 * Same as getAllCurrentVersionFiles, but limited to the folder given by the body's path and
	 * name, with the device taken from the deviceUUID header. The ownership comparison here uses
	 * equals, so it is case-sensitive.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/backup/folder/files/all", method = RequestMethod.POST)
	public ModelAndView getAllCurrentVersionFilesForFolder(
			@PathVariable("cloudName") String pathCloudName,
			@RequestBody FileElement fileElement, HttpServletRequest request,
			HttpServletResponse response) {

		// The path name stays in cloudName, and the stored name goes into cloudNameNew, which all
		// later calls use.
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
	
	/**
	 * Returns the base folders of the device bound to the token, in the xmlview view.
	 */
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
			// Any non-empty backupIdEnabled header turns the flag on, so "false" counts as enabled
			// too; only a missing or empty header leaves it off.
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
		// Lists the backed-up folders of the device named in the path. The license check, device
		// check and getAuthToken all run before the device lookup, and an unknown deviceUUID gives
		// 400.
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

		// validateDevice receives the path cloud name here, before the stored name replaces it.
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return modelAndView;
	}

	/**
	 * Chunk upload endpoint. After the license and token checks it stores the
	 * body as one chunk (parameters as for /files/chunk/all) and closes the
	 * response stream.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = { "/cloud/{cloudName}/files/chunk" }, method = RequestMethod.POST)
	public void uploadChunkFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		// Unlike most handlers, this one reads the token, userName and file metadata from request
		// parameters rather than headers.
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

		// Authorization here is the token check alone; this handler has no device validation and
		// no checkIfUserIsValid step.
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug(" NOT A VALID TOKEN  inside /files/chunk ");
			return;
		}

		try {

			InputStream inputStream = request.getInputStream();
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			chunkFileElement.setFileName(request.getParameter("file-name"));
			chunkFileElement.setFileCompletePath(request.getParameter("file-path"));
			chunkFileElement.setMd5checksum(request.getParameter("fileMD5"));
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, request.getParameter("deviceUUID"));
			// The limit is scaled by 1024 twice and by 1.01F. A limit of 100 becomes roughly
			// 105,906,176, one percent above 104,857,600.
			long cloudSizeAllowedInBytes = (long)(licenseService.getCloudDiskSpaceLimit(cloudName) * 1024L * 1024L * 1.01F);
			// The file-size parameter goes to the delegate as a byte count. Long.valueOf throws
			// NumberFormatException when it is missing, which gives 500.
			chunkableBackupUploadDelegate.uploadChunkableFileToBackUp(cloudId, cloudName, inputStream, chunkFileElement,
					Long.valueOf(request.getParameter("file-size")), cloudSizeAllowedInBytes, device);
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (ResourceFunnelException e) {
			logger.trace("ResourceFunnelException " + e);
			logger.error("ResourceFunnelException " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// The output stream is flushed and closed on every path that passes the checks, the
			// error paths included.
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

		// The checks sit inside the same try as the merge, so any exception ends in 500 with its
		// message.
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
		// An unknown deviceUUID leaves device null, and the log line below then throws; the catch
		// turns that into a 500.
		Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
		
		logger.debug(device.getDeviceUUID()+"MERGE1 ..........  "+deviceUUID);
		BackupElement fileElement = new BackupElement();
		// Parameter metadata fills the BackupElement, and the size is converted to kilobytes
		// there.
		setBackupElementFromRequest(request, fileElement);

	
			chunkableBackupUploadDelegate.mergeAllChunksAndUploadFileToBackUp(cloudId, cloudName, fileElement, device);
			response.setStatus(HttpServletResponse.SC_OK);

			// The audit record is written only after the merge has returned, with the device taken
			// from the parameter.
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "backed up", user.getUserName(),
					fileElement.getFileName(), device.getDeviceName(), System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());
		
		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Copies chunk upload metadata from request parameters into fileElement. The single-request
	 * upload stores file-size as sent, while this stores kilobytes rounded up.
	 */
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
		// Examples: 0 bytes give 0, 1 byte gives 1, 1024 give 1, and 1025 give 2.
		long filesizeInKB = (long) Math.ceil(size / 1024.0);
		fileElement.setSize(filesizeInKB);

		String fileModifiedTimestamp = request.getParameter("modified");
		// modified must be a number; Long.valueOf throws NumberFormatException when it is missing.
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

		// Deletes a backup for the user named in the path, with the ids from the backupId and
		// dedupedBkId parameters. Authorization is getAuthToken with that path user.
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
			// The isFileDeleted header reports the outcome: true with 200 on success, false with
			// 500 and the message on failure.
			response.setHeader("isFileDeleted", Boolean.FALSE.toString());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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

		// Tells the client whether a file of the given size would hit the user's storage limit, in
		// the isUserStorageLimitReached header. The token comes from a request parameter and
		// azuretToken from a header.
		String token = request.getParameter("token");
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);

		Cloud cloud = cl.getCloud();
		cloudName = cloud.getCloudName();
		int cloudId = cloud.getCloudId();

		// The device status is not tested. The device is only used to fetch its backup overview,
		// and a null status or device passes a null overview to the limit check.
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token, cloud);

		try {
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
			// Bytes become kilobytes rounded up, then megabytes with two decimals. For example,
			// 5,000,000 bytes give 4883 KB and 4.77 MB.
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

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// On any error the header reports false with 500.
			response.setHeader("isUserStorageLimitReached", String.valueOf(false));

		}
	}

	/**
	 * Converts kilobytes to megabytes with two decimals. DecimalFormat rounds half-even by
	 * default, so 1034 KB (1.009765625) gives 1.01 and 0 gives 0.0.
	 */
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

		// Reports only the backup id of one file, in the backupId header: empty when no backup
		// exists, with 200 either way. The device must belong to the token's user, compared
		// ignoring case, or the reply is 401.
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


			// The path is converted by PathConversionHelper, with a flag that is true only for an
			// osType of exactly "Android".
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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
		// A missing or malformed backupId header makes new ObjectId throw inside the try, which
		// gives 500.
		String backupId = request.getHeader("backupId");
		try {
			backupService.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId));
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception ex) {
			logger.trace("Exception  :" + ex);
			logger.error("Exception  :" + ex.getMessage());
			response.setHeader("errorMessage", "Exception  :");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Looks up whether the user already has a backup with the checksum in the md5checksum header,
	 * and returns its id in dedupifiedBackupId, empty when there is none. The full chain of
	 * license, device, token and user checks runs first.
	 */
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Saves crawl statistics from the body for the device bound to the token, after the full check
	 * chain.
	 */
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
		// firstCrawl is true only for a non-empty header that parses as "true".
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Records in MemoryStore the file a device is currently backing up, under a key built from the
	 * path cloud name as sent.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/update/currentBkp/file/", method = RequestMethod.POST)
	public void updateCurrentBackupFile(@PathVariable("cloudName") String cName, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return;
		}

		try {
			String deviceUUID = request.getHeader("deviceUUID");
			String currentFile = request.getHeader("currentFile");
			// The key joins cloud and device with an underscore, so cloud "c1" and device "d9"
			// give "c1_d9".
			String key = cloudName + "_" + deviceUUID;

			// The old value is removed first and a new one is stored only when currentFile is
			// non-empty, so an empty header clears the entry.
			MemoryStore.delete(key);
			if (!StringUtils.isEmpty(currentFile)) {
				logger.debug("Current file *******  ...." + currentFile);
				MemoryStore.add(key, currentFile);
			}

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Answers 410 Gone without reading the value that updateCurrentBackupFile stores.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/load/currentBkp/file/", method = RequestMethod.GET)
	public void getCurrentBackupFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		response.setStatus(HttpServletResponse.SC_GONE);
	}

	/**
	 * Stores the activity history of one backup batch from the body. The userName header is used
	 * as sent, not Base64 decoded, and the path cloud name is passed on rather than the stored
	 * one.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/save/files/ah/", method = RequestMethod.POST)
	public void saveBackupBatch(@RequestBody BackupBatchElement backupBatchElement,
			@PathVariable("cloudName") String cName, HttpServletRequest request, HttpServletResponse response) {

		String cloudName = cName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return;
		}

		try {
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			int cloudId = cl.getCloud().getCloudId();

			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return;
			}

			backupBatchAHService.saveBackupActivityHistory(cloudId, cloudName, userName, backupBatchElement);

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the file entries of the batch in the batchId header as JSON. Like saveBackupBatch,
	 * it passes the raw userName header and the path cloud name to the service.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/bsportal/load/backup/ah/", method = RequestMethod.GET)
	public ModelAndView loadBackupBatch(@PathVariable("cloudName") String cName, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = cName;
		logger.debug("inside   loadBackupBatch /bsportal/load/backup/ah/ " );
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return null;
		}

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token, response,
				userName)) {
			return null;
		}

		try {

			String batchId = request.getHeader("batchId");
			logger.debug(batchId + "   loadBackupBatch /bsportal/load/backup/ah/ " + userName);

			List<BackupHistoryFileElement> list = backupBatchAHService.loadAllFilesForBatch(cl.getCloud().getCloudId(),
					batchId, cloudName, userName);

			modelAndView.addObject(list);

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace(" Error during load of files for activity history .... " + e);
			logger.error(" Error during load of files for activity history .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	/**
	 * Updates the storage place of one backup, given in the backup-id and storage-place headers.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/update/backup/table", method = RequestMethod.POST)
	public void updateUploadStatusBackupTable(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /update/backup/table ...");
		logger.debug("calling /update/backup/table ...");
		try {
			logger.debug("cloudName:" + cloudName);
			if (StringUtils.isBlank(cloudName)) {
				throw new BaseException("Invalid request.");
			}
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			
			int cloudId = cl.getCloud().getCloudId();

			// The token is checked only when the cloud's registry entry asks for token validation;
			// otherwise no authorization step runs.
			if (registry.get(cloudId).isValidateAuthToken()) {
				String token = request.getHeader("token");
				if (!validToken(token, cloudId, response)) {
					return;
				}
			}
			
			cloudName = cl.getCloud().getCloudName();			
			
			String backupId = request.getHeader("backup-id");
			String storagePlace = request.getHeader("storage-place");
			
			logger.debug("Backup ID from header:" + backupId + "storag place:"+ storagePlace);

			// A missing or malformed backup-id makes new ObjectId throw IllegalArgumentException,
			// which neither catch handles.
			backupService.updateODBstatusOfFile(cloudId, cloudName, new ObjectId(backupId), storagePlace);

			logger.debug("status: 200 For Update azure file status");
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  " + e);
			logger.error("DataAccessException  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} catch (BaseException e) {
			logger.trace("BaseException  " + e);
			logger.error("BaseException  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Stores the chunk layout of one backup for the user named in the path. Bean properties are
	 * copied first, then each chunk element is copied into a new ChunkFile, and the id is set last
	 * from the backupId string.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/backupfile/user/{userName}/", method = RequestMethod.PUT)
	public void saveBackupFileInfo(@PathVariable("cloudName") String cName, @PathVariable("userName") String userName,
			@RequestBody BluKryptBackupFileElement bluKryptBackupFileElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = cName;
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			BackupFile backupFile = new BackupFile();
			BeanUtils.copyProperties(bluKryptBackupFileElement, backupFile);
			for (ChunkFileInfoElement chunkFileInfo : bluKryptBackupFileElement.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				BeanUtils.copyProperties(chunkFileInfo, chunkFile);
				backupFile.getChunkFiles().add(chunkFile);
			}
			// backupId must be a valid ObjectId hex string; otherwise the generic catch answers
			// 500.
			backupFile.setId(new ObjectId(bluKryptBackupFileElement.getBackupId()));

			backupService.saveBackupFileInfo(cloudId, cloudName, userName, backupFile);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace("Exception  " + e);
			logger.error("Exception  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	/**
	 * Returns the stored chunk layout of the backup file named by the backup-file-id header. The
	 * entity is 200 in every case that returns one, with an element that stays empty when no file
	 * was found or a BaseException occurred.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/get/backupfile/", method = RequestMethod.GET)
	public ResponseEntity<BluKryptBackupFileElement> getExternalBackupFile(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		logger.debug("calling BluKryptBackupFileElement get backup file info in couch DB ...");
		BackupFile backupFile = null;
		BluKryptBackupFileElement element = new BluKryptBackupFileElement();
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}
			String id = request.getHeader("backup-file-id");

			backupFile = backupService.getBackupFile(cloudId, cloudName, userName, id);
			List<ChunkFileInfoElement> chunkList = new ArrayList<>();
			if (backupFile != null) {
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					ChunkFileInfoElement file = new ChunkFileInfoElement();
					BeanUtils.copyProperties(chunkFile, file);
					chunkList.add(file);
				}
				BeanUtils.copyProperties(backupFile, element);
				element.setBackupId(backupFile.getId().toString());
				// removing the existing chunkfiles list and resetting list
				element.getChunkFiles().clear();
				element.getChunkFiles().addAll(chunkList);
			} else {
				logger.debug("BACKUP FILE NOT AVAILABLE ......." + id);
			}

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to get backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /get External BackupFile Info ...");
		return new ResponseEntity<BluKryptBackupFileElement>(element, HttpStatus.OK);
	}

	/**
	 * Stores the PGInfoElement body in the table named by the tableName header once getAuthToken
	 * accepts the token. Only BaseException is caught.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/pginfo/", method = RequestMethod.PUT)
	public void saveBackupPgInfo(@PathVariable("cloudName") String cloudName, @RequestBody PGInfoElement pgInfoElement,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			String tableName = request.getHeader("tableName");
			
			backupService.savePGInfo(cloudId,tableName, pgInfoElement);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	/**
	 * Handled exactly like saveBackupPgInfo, on its own URL and with the same savePGInfo call.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/external/pginfo/", method = RequestMethod.PUT)
	public void saveExternalBackupPgInfo(@PathVariable("cloudName") String cloudName,
			@RequestBody PGInfoElement pgInfoElement, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			String tableName = request.getHeader("tableName");
			
			backupService.savePGInfo(cloudId,tableName, pgInfoElement);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.trace("Error failed to save backup file info ..." + e);
			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	
	/**
	 * Lists the entries under the filePath header for an agent, with restoreDeletedFile fixed to
	 * true. The path header is used as sent. The token is checked here and again inside
	 * getBackupElementsForAgent, which also checks the deviceId header and the token's user.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/child/agent", method = RequestMethod.GET, produces = "text/xml; charset=utf-8")
	public ModelAndView getFileNamesOfFolderForAgent(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling /backup/files/child/agent ...");
		String devicePath = request.getHeader("filePath");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}

			List<BackupElement> backupElements = getBackupElementsForAgent(cloudName, request, response, devicePath, true);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);

			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

	}
	
	/**
	 * Versioned agent listing. Deleted entries are included by default, the restoreDeletedFile
	 * header can turn that off, and the filePath header may be Base64 encoded.
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/backup/files/child/agent", method = RequestMethod.GET, produces = "text/xml; charset=utf-8")
	public ModelAndView getFileNamesOfFolderForAgenttoUPL(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling /backup/files/child/agent ...");
		boolean isrestoreDeletedFile = true;
		String devicePath = request.getHeader("filePath");
		// Boolean.valueOf turns any non-empty value other than "true" into false, so "yes"
		// switches the deleted entries off.
		String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
		if(!StringUtils.isEmpty(restoreDeletedFileStr)){
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
		}
		
		logger.debug("...isrestoreDeletedFile..." + isrestoreDeletedFile);
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}
			// the file path header may be sent base64-encoded
			String headerEncoding = request.getHeader("header-encoding");
			if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding)
					&& StringUtils.isNotEmpty(devicePath)) {
				devicePath = decodeBase64UTFString(request.getHeader("filePath"));
			}
			logger.debug("...headerEncoding...."+headerEncoding +"....devicepath...."+devicePath);
			
			List<BackupElement> backupElements = getBackupElementsForAgent(cloudName, request, response, devicePath, isrestoreDeletedFile);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);

			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

	}
	

	/**
	 * Checks the client's file list against the stored backups of the device bound to the token
	 * and returns a BackupListResponseElement in gzipview. A device with no recorded successful
	 * backup gets an empty response without a call to the delegate.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/backup/validate", method = RequestMethod.POST)
	public ModelAndView validateBackupDedup(@PathVariable("cloudName") String cloudName,
			@RequestBody BackupValidationElement backupListElement, HttpServletRequest request, HttpServletResponse response) {
		/**
		 * Counts the requests currently inside crawl; every exit path decrements the count again
		 */
		logger.debug("CrawlController /crawl/backup/validate  .... "+getCurrentCrawlLimit()); 
		this.incrementCrawlLimit();
		
		// Take the token and userName from the servlet request
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		// Boolean.parseBoolean makes a missing complete-backup header false.
		boolean completeBackUpcheckForFirstTimeCrawl = Boolean.parseBoolean(request.getHeader("complete-backup"));

		ModelAndView modelAndView = null;
		// Call the License service with the comapny name
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		// Check if the license is valid
		if (!checkLicense(cl, response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after checkLicense .........."+getCurrentCrawlLimit());
			return null;
		}

		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		// validate the device if the license is valid
		logger.debug(" Before  validateDeviceForBackup  ........... ");
															
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
				cl.getCloud());
		logger.debug(" after  validateDeviceForBackup  ........... ");

		if (!checkLicense(code.getStatus(), response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after validateDeviceForBackup .........."+getCurrentCrawlLimit());
			return null;
		}
		User user = new User();

		// if the device is valid perform user Authorization
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			this.decrementCrawlLimit();
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return null;
		}

		Device device = code.getDevice();

		if (!checkIfUserIsValid(user, 0, response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after checkIfUserIsValid .........."+getCurrentCrawlLimit());
			return null;
		}
		try {
			DeviceBackupOverView deviceBackupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			// A null overview and an empty lastSuccessfulBkp both mean no successful backup yet.
			// This reply returns from inside the try, so the counter is lowered there rather than
			// after it.
			if(deviceBackupOverView == null || StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
				logger.debug("###INITIATE new device backup..........returning empty for device ....."+device.getDeviceUUID());
				BackupListResponseElement serverResponse = new BackupListResponseElement();
				response.setStatus(HttpServletResponse.SC_OK);
				modelAndView = new ModelAndView();
				modelAndView.setViewName("gzipview");
				modelAndView.addObject(serverResponse);
				this.decrementCrawlLimit();
				logger.debug("###ENDOFINITIATE new device backup..........returning empty");
				return modelAndView;
			} else {
				logger.debug(" Before  validateBackUpFiles  ........... "); 													
				BackupListResponseElement serverResponse = backupDelegate.validateBackUpFilesNew(cloudId,
						cloudName, device.getDeviceUUID(), backupListElement, completeBackUpcheckForFirstTimeCrawl,device);
				logger.debug(" After  validateBackUpFiles  ........... "); 
				response.setStatus(HttpServletResponse.SC_OK);
				modelAndView = new ModelAndView();
				modelAndView.setViewName("gzipview");
				modelAndView.addObject(serverResponse);
			}

		} catch (ResourceFunnelException e) {
			// Errors leave modelAndView null. The status and errorMessage header carry the
			// failure, and the counter is still lowered after the try.
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
			logger.trace( " Error changes during validate ............ " + e);
			logger.error(" Error changes during validate ............ " + e.getMessage());

		}catch(Exception e) {
			response.setHeader("errorMessage", e.toString());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" Error changes during validate ............ " + e);
			logger.error(" Error changes during validate ............ " + e.getMessage());
		}
		this.decrementCrawlLimit();
		logger.debug("End of /crawl/backup/validate >>>>>>>>>>>>>>>>:"+getCurrentCrawlLimit());
		return modelAndView;

	}
	
	/**
	 * Agent listing helper. It checks the deviceId header, the license and the token's user, then
	 * asks getChildrenForAgent for the entries under devicePath. Unlike getBackupElements, it
	 * resolves the Device object by id, reads the point-in-time timestamp and the external storage
	 * flag, and does not call performAuthorization; both callers run it first.
	 */
	private List<BackupElement> getBackupElementsForAgent(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, boolean restoreDeletedFile) {
		if (!StringUtils.isEmpty(request.getHeader("deviceId"))) {
			logger.debug("deviceId" + request.getHeader("deviceId"));

			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			logger.debug("Befor checkLicense  ... " + cloudName);
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)){
				logger.debug("checkLicense failed ... ");
				return null;
			}
			logger.debug("after checkLicense 2  ... ");
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			// A missing timestamp is passed on as an empty string.
			String serverModifiedTime = "";
			if (!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
				serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");
			}

			boolean isExternalStorage = false;
			if (cl.getCloud().getExternalStorageAllowed() == 1)
				isExternalStorage = true;

			logger.debug("before authorizationTokens  ... ");
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)){
				logger.debug("checkIfUserIsValid failed ... ");
				return null;
			}
			logger.debug("after validation  ... ");

			Device device = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, deviceId);

			return backupService.getChildrenForAgent(cloudId, cloudName, devicePath, device, isExternalStorage,
					serverModifiedTime, restoreDeletedFile);
		} else {
			logger.debug(" DEVICEID empty ........");
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}
	}

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/testmp", method = RequestMethod.POST)
	public void testMultipart(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug(" test mp1 ...");
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
			return;
		}
		
		logger.debug(" ................ " + request.getParameter("token"));

		MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

		logger.debug(" %%%%%%%%%%%%%%%%%%% " + multipartHttpServletRequest);

		InputStream inputStream = null;

		for (Map.Entry<String, MultipartFile> entry : multipartHttpServletRequest.getFileMap().entrySet()) {
			logger.debug(" !!!!!............. " + entry.getKey());

			MultipartFile multipartFile = entry.getValue();

			File tempUploadFile = new File(entry.getKey());

			try (FileOutputStream outStream = new FileOutputStream(tempUploadFile)) {
				inputStream = multipartFile.getInputStream();

				byte[] buffer = new byte[1024 * 4];
				int bytesRead;
				MessageDigest digest = MessageDigest.getInstance("MD5");

				tempUploadFile.createNewFile();
				bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
					digest.update(buffer, 0, bytesRead);
				}
			} catch (Exception e) {
				logger.trace("Exception  :" + e);
				logger.error("Exception  :" + e.getMessage());
			} finally {
				IOUtils.closeQuietly(inputStream);
			}

		}
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/restore", method = RequestMethod.GET)
	public void restoreFiles(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
			return;
		}
		
		BackupBatchElement backupBatchElement = new BackupBatchElement();
		backupBatchElement.setBatchId("122");

		List<File> files = new ArrayList<File>();
		files.add(new File("/home/demo-user/123.sh"));

		try {
			ServletOutputStream out = response.getOutputStream();

			for (File file : files) {
				if (!file.exists())
					continue;

				BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));

				out.println();
				logger.debug("Sending file " + file.getName());

				int data;
				while ((data = fileInput.read()) != -1) {
					out.write(data);
				}

				fileInput.close();
				out.flush();
				logger.debug("Finished file " + file.getName());
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.trace("Exception   " + e);
		}
	}

	/**
	 * Returns the backup record of one file together with its chunk list. A blank fileName or
	 * filePath gives 400, a device not owned by the token's user 401, and a missing backup 404
	 * with an empty backupId header. When no BackupFile exists for a found record, the element
	 * goes back without chunks and this method sets no status.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/chunk/", method = RequestMethod.GET)
	public ModelAndView getBackUpFileChunkElement(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("calling get files/chunk/ ...");

		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		try {
			String deviceUUID = request.getHeader("deviceUUID");
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(devicePath)) {
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				return null;
			}

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}
			// get the current user
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			User user = authorizationTokens.getUser();

			if (!checkIfUserIsValid(user, 0, response))
				return null;

			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);

			if (device == null || !device.getUserName().equalsIgnoreCase(user.getUserName())) {
				response.setStatus(HttpStatus.UNAUTHORIZED.value());
				return null;
			}
			// Path conversion is on only for an osType of exactly "Android", as in
			// getBackUpFileInfoElement.
			boolean isAndroid = device.getOsType().equals("Android");
			devicePath = PathConversionHelper.getServerCompatiblePath(devicePath, isAndroid);

			BackupElement backupElement = backupService.getBackUpImageInfo(cloudId, cloudName, fileName, devicePath,
					device);
			if (backupElement == null) {
				response.setHeader("backupId", "");
				response.setStatus(HttpStatus.NOT_FOUND.value());
				return null;
			}

			logger.debug("Inside get backup element  is not null&&&&&&" + backupElement.getBackupId());
			// Chunks are looked up by the record id under the token user's name.
			BackupFile backupFile = backupService.getBackupFile(cloudId, cloudName, user.getUserName(),
					backupElement.getId());

			if (backupFile != null) {
				logger.debug("Inside get backup file is not null&&&&&&");

				response.setStatus(HttpStatus.OK.value());
				// copy the chunk details into the response elements
				List<ChunkFileInfoElement> chunkFiles = new ArrayList<ChunkFileInfoElement>();
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					ChunkFileInfoElement chunkFileInfo = new ChunkFileInfoElement();
					BeanUtils.copyProperties(chunkFile, chunkFileInfo);
					chunkFiles.add(chunkFileInfo);
				}
				backupElement.setChunkFiles(chunkFiles);
			}

			response.setHeader("backupId", backupElement.getId());
			modelAndView.addObject(backupElement);

		} catch (Exception e) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" Error trying to get the file information ... " + e);
			logger.error(" Error trying to get the file information ..... " + e.getMessage());
		}
		// On error the empty view is still returned, with the 500 status.
		return modelAndView;
	}
	
	/**
	 * Marshals a BackupBatchElement to an XML string with JAXB. A new JAXBContext is built on each
	 * call. A JAXBException is logged at trace level and the result is null; the declared
	 * IOException comes from closing the StringWriter.
	 */
	public static String createXmlForBackupStatElement(BackupBatchElement backupBatchElement) throws IOException {
		String outputXml = null;
		try (StringWriter stringwriter = new StringWriter()){ 		
			JAXBContext context = JAXBContext.newInstance(BackupBatchElement.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.marshal(backupBatchElement, stringwriter);
		
			outputXml = stringwriter.toString();
		} catch(JAXBException e) {
			logger.trace( "Exception",e);
		}
		return outputXml;
	}

	/**
	 * Returns the chunk entries of the backup in the backupId header as JSON, for the raw userName
	 * header. On error the view holds an ErrorElement with the message, and the status is 500.
	 */
	@RequestMapping(value = "cloud/{cloudName}/get/chunks/", method = RequestMethod.GET)
	public ModelAndView getchunks(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}

			String backupId = request.getHeader("backupId");

			List<ChunkFile> chunkElements = backupService.getChunkFileNamesForId(cloudId, cloudName, userName, backupId);

			modelAndView.addObject(chunkElements);
			response.setStatus(HttpStatus.OK.value());

		} catch (Exception e) {
			ErrorElement err = createErrorElement(null,e.getMessage());
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

		return modelAndView;
	}

	/**
	 * A non-empty containerName header switches to the container listing. Otherwise the regular
	 * getBackupElements helper runs with the filePath header as sent.
	 */
	@RequestMapping(value = "cloud/{cloudName}/serverbackup/files/child", method = RequestMethod.GET)
	public ModelAndView getFileNamesOfFolderForServerBackup(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling serverbackup/files/child");
		
		// Take the device path from the servlet request
		String devicePath = request.getHeader("filePath");
		// Fixed device id passed to the container lookup
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");

		String containerName = request.getHeader("containerName");
		logger.debug("calling serverbackup/files/child > containerName " + containerName);
		
		try {
			List<BackupElement> backupElements;

			if (!StringUtils.isEmpty(containerName))
				backupElements = this.getBackupContainerElements(cloudName, request, response, devicePath, deviceId,
						containerName);
			else
				backupElements = this.getBackupElements(cloudName, request, response, devicePath);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);

			modelAndView.addObject(backupListElement);

			response.setStatus(HttpStatus.OK.value());
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}

		return modelAndView;
	}

	/**
	 * Container listing helper with the same deviceId, license, token and user checks as
	 * getBackupElements. The device id given to the service is the one parsed from the deviceId
	 * header.
	 */
	private List<BackupElement> getBackupContainerElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, ObjectId deviceIdArg, String containerName) {
		if (!StringUtils.isEmpty(request.getHeader("deviceId"))) {
			logger.debug("deviceId" + request.getHeader("deviceId"));

			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			logger.debug("Befor checkLicense  ... " + cloudName);
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)){
				logger.debug("checkLicense failed ... ");
				return null;
			}
			logger.debug("after checkLicense 2  ... ");
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudName, token, response, userName)){
				logger.debug("performAuthorization failed ... ");
				return null;
			}

			logger.debug("before authorizationTokens  ... ");
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)){
				logger.debug("checkIfUserIsValid failed ... ");
				return null;
			}

			logger.debug("after validation  ... ");
			return backupService.getChildrenForContainer(cloudId, cloudName, deviceId, containerName);
		} else {
			logger.debug(" DEVICEID empty ........");
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}
	}

	@RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {
		updateRestartId(request, httpResponse);
	}

	/**
	 * Versioned route. It checks the token with getAuthToken before handing over to
	 * updateRestartId.
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/update/restartid", method = RequestMethod.POST)
	public void updateRestartIDNew(HttpServletRequest request, @PathVariable("cloudName") String cloudName, HttpServletResponse httpResponse) {
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,httpResponse,userName,azrToken)) {
			return;
		}
		
		updateRestartId(request, httpResponse);
	}
	
	
	/**
	 * Writes a restart id into the backup log entry whose id is the backupBatchId header. A
	 * missing or malformed backupBatchId throws IllegalArgumentException from ObjectId, and a bad
	 * restartId throws NumberFormatException; neither is caught here. updateBackupLog receives the
	 * cloud id 1 and the cloudName header.
	 */
	private void updateRestartId(HttpServletRequest request, HttpServletResponse httpResponse) {
		String restartId = request.getHeader("restartId");
		String batchId = request.getHeader("backupBatchId");
		String cloudName = request.getHeader("cloudName");
		String deviceUUID = request.getHeader("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");

		backupService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
		
		httpResponse.setStatus(HttpStatus.OK.value());
	}

	/**
	 * Returns in gzipview the files that the device in the deviceUUID header should send again.
	 * The crawl counter goes up at the start and down once on each way out: inside the two early
	 * returns, or after the try for both success and errors.
	 */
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
			// getAuthToken runs before checkLicense here.
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				decrementCrawlLimit();
				return null;
			}
			if (!checkLicense(cl, response)) {
				logger.error("... invalid license...");
				decrementCrawlLimit();
				return null;
			}
			BackupListResponseElement serverResponse = backupService.getFilesForReBackup(cl.getCloud(), userName, deviceUUID);
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);

			logger.debug("end of calling /rebackup/files ...");

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			// A failure still returns an empty response element, so the gzip view has an object to
			// write, with 500.
			BackupListResponseElement serverResponse = new BackupListResponseElement();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);
		}
		decrementCrawlLimit();
		return modelAndView;
	}

	/**
	 * Deletes backups from both the backup image and the rebackup lists for the comma-separated
	 * ids in the body's backupId field.
	 */
	@RequestMapping(value = "cloud/{cloudName}/rebackup/files/delete", method = RequestMethod.POST)
	public void deleteResendBackupFiles(HttpServletRequest request, HttpServletResponse httpResponse,
			@RequestBody BackupElement bkpElement, @PathVariable("cloudName") String cloudName) {
		logger.debug(".........cloud/{cloudName}/rebackup/files/delete....");
		String backupIdListString = bkpElement.getBackupId();
		logger.debug("...." + backupIdListString);
		// 400 is set before any check, so each early return, an empty id list included, leaves 400
		// unless a check sets another code; only a full run ends with 200.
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

		// split drops trailing empty strings, so "a,b," gives two ids. An empty middle entry as in
		// "a,,b", or spaces around an id, makes new ObjectId throw; ids already handled stay
		// deleted and later ones are not reached.
		List<String> backupIdList = new ArrayList<String>(Arrays.asList(backupIdListString.split(",")));
		for (String backupId : backupIdList) {
			backupService.deleteFileInRebackupAndBackup(cloudId, cloudName, new ObjectId(backupId));
			logger.debug("After deleting file from backup image and rebackup image....");
		}

		httpResponse.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Returns the folders below the body's path, recursively, on the device in deviceUUID,
	 * optionally as of a point in time.
	 */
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
		// The timestamp header is parsed as a long outside the try, so a non-numeric value throws
		// NumberFormatException out of the handler. Without the header, 0 is passed.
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
			response.setStatus(HttpServletResponse.SC_OK);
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("@@End of get all folders for given path .......... ");
		return modelAndView;
	}
	
	/**
	 * Deletes a backed-up file or folder chosen by headers. The path and name headers are Base64
	 * decoded, and a legal hold on the device's user blocks the delete with status 447. On a
	 * multi-tenant cloud, GMAIL, GOOGLEDRIVE, OUTLOOK, ONEDRIVE and SHAREPOINT devices go through
	 * dataAgingService with an audit entry. Other devices go to backupDeleteTimerService, with a
	 * search flag from the content-index setting of the user's policy. This method sets no success
	 * status, and errors are only logged.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/backup/files/delete", method = RequestMethod.DELETE)
	public void deleteBackupFiles(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			FileElement fileElement, HttpServletResponse response) {
		logger.debug("......start of versions/{versionNumber}/clouds/{cloudName}/backup/files/delete .... ");
		// The path cloud name is used throughout; it is not replaced by the stored name.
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

		// A missing folder header means a file.
		boolean isFolder = false;
		if(!StringUtils.isEmpty(folderHeader)) {
			isFolder = Boolean.valueOf(folderHeader);
		}
		fileElement.setFileCompletePath(fileCompletePathHeader);
		fileElement.setFileName(fileNameHeader);
		fileElement.setFolder(isFolder);
		fileElement.setBackupId(backupId);

		// Decoding runs after the headers have been copied into fileElement, so the decoded values
		// replace them.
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

			// An unknown UUID leaves device null, and the next dereference throws into the catch,
			// which only logs.
			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudNameForLicense, deviceUUID);
			
			Cloud cloud = cl.getCloud();
			
			boolean isSearchEnabled = false;
			boolean userUnderLegalHold = false, googleWorkSpaceUserLeagalHold=false;
			
			// For device types outside the five named ones, the hold is checked by user name. For
			// those five it is checked by user name and device type.
			if(!device.getDeviceType().equals(Device.TYPE.GMAIL.getProduct()) && !device.getDeviceType().equals(Device.TYPE.GOOGLEDRIVE.getProduct()) && !device.getDeviceType().equals(Device.TYPE.OUTLOOK.getProduct()) && !device.getDeviceType().equals(Device.TYPE.ONEDRIVE.getProduct()) && !device.getDeviceType().equals(Device.TYPE.SHAREPOINT.getProduct())) {
				userUnderLegalHold = managementService.isUserUnderLegalHoldForUserName(cloudId, device.getUserName());
			}
			else {
				googleWorkSpaceUserLeagalHold = managementService.isUserUnderLegalHoldForUserNameAndDevice(cloudId, device.getUserName(), device.getDeviceType());
			}
			
			if(userUnderLegalHold || googleWorkSpaceUserLeagalHold) { 
				// 447 is a custom status that this method uses only to refuse a delete under legal
				// hold.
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
				// Only file deletes carry the parent folder id, taken from the parentFolderId
				// header.
				if(!isFolder) {
					deleteDto.setFolderBackupId(parentFolderId);
				}

				dataAgingService.deleteDetailsFromUserAndDevice(cloudId, deleteDto);
				/* audit history */
				String filePath = fileElement.getFileCompletePath();
				String fileName = fileElement.getFileName();
				// When the path equals the name, the name is blanked so that saveAuditHistory
				// prints it once. For example, path "Inbox" and name "Inbox" give "Inbox for asset
				// name : ...".
				if (filePath!=null && filePath.equals(fileName)) {
					fileName = "";
				}
				logger.info("----------Setting audit Gmail/Gdrive delete Folder/File");
				// The action type 13 is passed as a literal. saveAuditHistory writes nothing when
				// the userName header is empty.
				saveAuditHistory(userName, "Deleted " + (isFolder ? "Folder" : "File"), 13, filePath,
						fileName, device.getDeviceName(), cloudId);
				return ;
			}

			// check for content indexing
			if (cloud.getContentSearchEnabled() == 1) {
				// OUTLOOK and ONEDRIVE are matched here against the enum names ignoring case, and
				// use the policy from getOneDrivePolicyName. Other types use the user's backup
				// policy.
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
            	// The item's stored path and name replace the header values when the image is
            	// found. A malformed id that raises IllegalArgumentException is logged, and the
            	// delete continues with the header values.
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
			
			// Errors are logged at debug level only, and the response keeps its default status.
			logger.debug("Exception  :" + e);
			logger.debug("errorMessage" + e.getMessage());
		}
		logger.debug("......end of versions/{versionNumber}/clouds/{cloudName}/backup/files/delete .... ");

	}

	/**
	 * Builds an AuditHistory and saves it through auditHistoryDao, keyed by cloud id and asset
	 * name. Nothing is written when the user name is empty.
	 */
	private void saveAuditHistory(String userName, String action, int actionType, String filePath, String fileName,
			String assetName, int cloudId) {
		if (!StringUtils.isEmpty(userName)) {
			AuditHistory auditHistory = new AuditHistory();
			auditHistory.setAction(action);
			auditHistory.setActionByUserName(userName);
			// The object text depends on which parts exist. An empty path, or one starting with
			// "null", gives "a.txt for asset name : Laptop". A path without a name gives "/docs
			// for asset name : Laptop", and both give "/docs/a.txt for asset name : Laptop".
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
	/**
	 * Searches one device's backed-up files for the Base64 searchString header and returns a page
	 * of results with metadata through toJSON. The device comes from the deviceName and userName
	 * headers or, when deviceName is missing, from getSPDeviceForUserName for that user. An audit
	 * record describes the search before the service call. Missing inputs or an unknown device
	 * give toJSON(400), a quarantined device toJSON(510), and any exception toJSON(1203).
	 */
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

			// pageNumber is 1-based in the request and 0-based for the service. Page 3 becomes 2,
			// and a missing value gives 0.
			int recordsCount = 0;
			int pageNumber = 0;
			if (recordsCountInteger != null) {
				recordsCount = recordsCountInteger;
			}
			if (pageNumberInteger != null) {
				pageNumber = pageNumberInteger - 1;
			}
			// The page size comes from the cloud's report display setting in the registry.
			recordsCount = registry.get(cloudId).getReportDisplayRecords();

			String encodedSearchString = request.getHeader("searchString");
			deviceName = request.getHeader("deviceName");
			// userName is the raw header again, separate from the decoded userNameHeader used for
			// authorization. It is decoded below along with the other inputs.
			userName = request.getHeader("userName");

			if (StringUtils.isEmpty(deviceName) && !StringUtils.isEmpty(userName)) {
				String userNameDecoded = decodeBase64UTFString(userName);
				User user = managementService.getUserDetails(cloudId, "", userNameDecoded);
				if (user != null) {
					Device device = deviceManagementService.getSPDeviceForUserName(cloudId, userNameDecoded);
					if (device != null) {
						// The found device name is Base64 encoded so that it passes through the
						// same decoding step as a deviceName header.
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
			// Names ending in CPHelperConstant.MICROSOFT_SHAREPOINT_DEVICE are audited as a site
			// name, others as a user name.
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
			// totalRecordsCount is the size of the returned page. getMetadataElement receives it
			// together with the page number turned back to 1-based.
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

	
	/**
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/device/calculate/restorablesize", method = RequestMethod.GET)
	public void calculateRestorableSizeForADevice(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Computes the restorable size and file count of a path on the device in deviceUUID and
		// returns them only as headers. Only DataAccessException (500) and BaseException (400) are
		// caught.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/backup/device/{deviceName}/calculate/restorablesize ...");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			CloudLicenseTo cl = null;
			logger.debug("Calling calculate/restorablesize ");

			// The license is checked before the remaining headers are read. When checkLicense
			// fails it has already set the response, so the method returns without doing more.
			cl = licenseService.validateLicense(cloudName);

			// checks for license errors
			if (!(checkLicense(cl, response))) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			// The name from the license record replaces the path value, so later lookups use the
			// stored cloud name.
			cloudName = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String path = request.getHeader("folder-path");

			String fileName = request.getHeader("file-name");
			String restoreDeletedFilesStr = request.getHeader("restore-deleted-files");
			// The timestamp goes to the service as the raw header string, null when absent.
			String restoreTillTimeStamp = request.getHeader("restore-till-timestamp");
			boolean restoreDeletedFiles = false;
			boolean onlyDeletedFiles = false;
			logger.debug(restoreTillTimeStamp + "restore timestamp...restore deleted files...Calling calculate/restorablesize "
					+ restoreDeletedFilesStr);
			// "include" or "true" adds deleted files, "only" limits the result to deleted files,
			// and any other value leaves both off.
			if (StringUtils.isNotEmpty(restoreDeletedFilesStr)) {
				if (restoreDeletedFilesStr.equals("include") || restoreDeletedFilesStr.equals("true"))
					restoreDeletedFiles = true;
				if (restoreDeletedFilesStr.equals("only"))
					onlyDeletedFiles = true;
			}
			logger.debug(onlyDeletedFiles+"...."+restoreDeletedFiles +"&&&....path..."+path);
			
			if (StringUtils.isNotEmpty(path)) {
				// These headers arrive Base64 encoded and are decoded only when non-empty. HTML
				// entities are then unescaped, which leaves null as null.
				path = decodeBase64UTFString(path);
			}
			path=StringEscapeUtils.unescapeHtml3(path);
			
			logger.debug(fileName +"&&&....path1..."+path);
			if (StringUtils.isNotEmpty(fileName)) {
				fileName = decodeBase64UTFString(fileName);
			}
			fileName=StringEscapeUtils.unescapeHtml3(fileName);
			logger.debug(fileName +"&&&....path2..."+path);
			User user = new User();
			if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
				return;
			}

			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			// Only result[0], the size in kilobytes, and result[1], the file count, are read here.
			long[] result = backupService.getLatestRestorableSizeRecursive(cloudId, cloudName, device, path, fileName,
					restoreTillTimeStamp, restoreDeletedFiles, onlyDeletedFiles);
			logger.debug("totalRestorableSize:" + result[0]);
			logger.debug("totalNumber of files:" + result[1]);
			// Three headers are sent: a readable size in TB, GB or MB, the file count, and the raw
			// size as a number.
			response.setHeader("total-restorable-size", formatFileSize(result[0]));
			response.setHeader("total-number-of-files", String.valueOf(result[1]));
			response.setHeader("total-restorable-size-long", String.valueOf(result[0]));

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

	}

	/**
	 * size is in KB, matching the MB*1024 scaling used for the zip limit. Each unit needs strictly
	 * more than 1, so 2097152 gives "2.00 GB" but exactly 1024 gives "1024.00 MB". Zero or
	 * negative sizes print as "0.00 MB".
	 */
	private String formatFileSize(long size) {

		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize = null;
		// Other examples: 1610612736 KB gives t = 1.5 and "1.50 TB", and 1536 gives "1.50 MB".
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else {
			if (m <= 0) {
				m = 0;
			}
			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

	/**
	 * Lists the files in the caller's download folder with name, size and last modified time, in
	 * the xmlview view.
	 */
	@RequestMapping(value = "cloud/{cloudName}/download/files", method = RequestMethod.GET)
	public ModelAndView downloadFiles(@PathVariable(value = "cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/download/files ...");
		CloudLicenseTo cl = null;
		cl = licenseService.validateLicense(cloudName);
		if (!(checkLicense(cl, response))) {
			return null;
		}

		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		User user = new User();
		// The directory below is built from user.getUserName(), so this call must leave the user
		// populated.
		if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
			return null;
		}
		List<BackupElement> backupElements = new ArrayList<BackupElement>();

		try {
			// Each user's files sit in a folder named by the lowercased user name. Only its direct
			// entries are listed, directories included.
			File downloadDir = new File(DOWNLOAD_DIR + user.getUserName().toLowerCase()+"/");
			// A missing folder is not an error: the reply is an empty list with 200.
			if (downloadDir.exists()) {
				File[] files = downloadDir.listFiles();
				// listFiles returns null when the path is not a readable directory, which also
				// yields an empty list.
				if (files != null) {
					for (File file : files) {
						String name = file.getName();
						logger.debug("...files in download dir..."+name);
						BackupElement backupElement = new BackupElement();
						backupElement.setFileName(name);
						// File.length is in bytes and lastModified in milliseconds since the
						// epoch. For directory entries the length value is unspecified.
						backupElement.setSize(file.length());
						backupElement.setLastServerModifiedTime(file.lastModified());
						backupElements.add(backupElement);
					}
				}
			}
			else
			{
				logger.debug("....no dir exists....");
			}
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end  cloud/{cloudName}/download/files ...");
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		logger.debug("end calling cloud/{cloudName}/download/files ...");
		return null;
	}

	@Deprecated
	@RequestMapping(value = "/cloud/", method = RequestMethod.GET)
	public ResponseEntity<Cloud> getCloud(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering CloudSettingsController.pingCloud");
		try {
			// Always reads cloud id 1 rather than resolving a name from the path.
			Cloud cl = licenseService.getCloudByCloudId(1);
			String cloudName = cl.getCloudName();
			int cloudId = cl.getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken  = request.getHeader("azuretToken");
			if (!(getAuthToken(cloudName, cloudId, token, response, userName, azrToken))) {
				return null;
			}
			ResponseEntity<Cloud> entity = new ResponseEntity<Cloud>(cl, HttpStatus.OK);
			return entity;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return new ResponseEntity<Cloud>(HttpStatus.NO_CONTENT);
	}

	@Deprecated
	@RequestMapping(value = "/device/", method = RequestMethod.GET)
	public ResponseEntity<Device> getDevice(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering CloudSettingsController.pingCloud");
		
		// This endpoint answers 410 Gone to every request.
		response.setStatus(HttpServletResponse.SC_GONE);	
		         
		return null;
	}

	/**
	 * Deletes the named files from the caller's download folder. The reply maps each given name to
	 * "deleted", "not found" or an error text, with 200 even when some deletes fail.
	 */
	@RequestMapping(value = "cloud/{cloudName}/delete/download/files/", method = RequestMethod.POST)
	public ResponseEntity<Map<String, String>> deleteFiles(@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> filenames, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("start  cloud/{cloudName}/delete/download/files/ ...");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			// A license failure ends with 403 and an authorization failure with 401, each without
			// a body.
			return ResponseEntity.status(403).build();
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return ResponseEntity.status(401).build();
		}
		// A HashMap does not keep the request order, so the reply's key order may differ from the
		// order of the names sent.
		Map<String, String> results = new HashMap<>();

		for (String filename : filenames) {
			String filePathObj = DOWNLOAD_DIR + filename;
			logger.debug("....selected-file....."+filename);
			// The path is DOWNLOAD_DIR, "/", the user name in its stored case, "/" and then the
			// name as a further element. downloadFiles lowercases the user name instead.
			Path filePath = Paths.get(DOWNLOAD_DIR + "/" + user.getUserName()+"/", filename);
			// refuse names that point outside the user's download folder
			Path userDir = Paths.get(DOWNLOAD_DIR + user.getUserName()).normalize();
			// Path.startsWith compares whole name elements after normalize has resolved "..". So
			// "../other/x" falls outside and is reported as "not found", and a sibling folder
			// whose name merely begins with the user name does not count as inside.
			if (!filePath.normalize().startsWith(userDir)) {
				results.put(filename, "not found");
				continue;
			}
			try {
				// deleteIfExists returns false for a missing file and throws for a non-empty
				// directory, which ends up in the error entry below.
				boolean deleted = Files.deleteIfExists(filePath);
				if (deleted) {
					String fullPath = new File(filePathObj).getAbsolutePath();
					String prefix = DOWNLOAD_DIR;
					String relativePath = fullPath.replaceFirst("^" + prefix, "");
					// An audit record is written only when a file was actually removed.
					auditHistoryService.saveStatisticToDatabase(cloudId, "", "deleted file:",user.getUserName(),
							filename + " from downloads", "Portal",System.currentTimeMillis(),PCActionTypes.CLOUD_DELETE.getActionTypeValue());
				}
				// Results are keyed by filename, so a name sent twice keeps only its last outcome,
				// normally "not found" after the first deletion.
				results.put(filename, deleted ? "deleted" : "not found");
			} catch (Exception ex) {
				// The failure is recorded as "error: " plus the exception message, and the loop
				// goes on to the next name.
				results.put(filename, "error: " + ex.getMessage());
			}
		}
		logger.debug("end  cloud/{cloudName}/delete/download/files/ ...");
		return ResponseEntity.ok(results);
	}

	
	/**
	 * checkZipDownloadIsPossible () method will be used to validate, if the selected
	 * files and folders are within the limits allowed for a zip download
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/device/validate/zipDownload", method = RequestMethod.GET)
	public void checkZipDownloadIsPossible(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Decides whether the selection given by folder-path and file-name fits the cloud's zip
		// download limits. Headers are decoded as in calculateRestorableSizeForADevice, and the
		// sizes come from the same service call. A pass returns the same three headers with 200,
		// and any exceeded limit gives 413 without them. Unlike that method, any exception is
		// caught here, giving 500.
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/backup/device/validate/zipDownload ...");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			CloudLicenseTo cl = null;
			logger.debug("Calling validate/zipDownload  ");

			cl = licenseService.validateLicense(cloudName);

			// checks for license errors
			if (!(checkLicense(cl, response))) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String path = request.getHeader("folder-path");

			String fileName = request.getHeader("file-name");
			String restoreDeletedFilesStr = request.getHeader("restore-deleted-files");
			String restoreTillTimeStamp = request.getHeader("restore-till-timestamp");
			boolean restoreDeletedFiles = false;
			boolean onlyDeletedFiles = false;
			logger.debug(restoreTillTimeStamp + "restore timestamp...restore deleted files...Calling validate/zipDownload e "
					+ restoreDeletedFilesStr);
			if (StringUtils.isNotEmpty(restoreDeletedFilesStr)) {
				if (restoreDeletedFilesStr.equals("include") || restoreDeletedFilesStr.equals("true"))
					restoreDeletedFiles = true;
				if (restoreDeletedFilesStr.equals("only"))
					onlyDeletedFiles = true;
			}
			logger.debug(onlyDeletedFiles+"...."+restoreDeletedFiles +"&&&....path..."+path);
			
			if (StringUtils.isNotEmpty(path)) {
				path = decodeBase64UTFString(path);
			}
			path=StringEscapeUtils.unescapeHtml3(path);
			
			logger.debug(fileName +"&&&....path1..."+path);
			if (StringUtils.isNotEmpty(fileName)) {
				fileName = decodeBase64UTFString(fileName);
			}
			fileName=StringEscapeUtils.unescapeHtml3(fileName);
			logger.debug(fileName +"&&&....path2..."+path);
			User user = new User();
			if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
				return;
			}
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			// result[0] is the size in KB, result[1] the file count and result[2] the folder
			// count.
			long[] result = backupService.getLatestRestorableSizeRecursive(cloudId, cloudName, device, path, fileName,
					restoreTillTimeStamp, restoreDeletedFiles, onlyDeletedFiles);

			
			// The limits are read after the size computation, from the cloud's property record.
			CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
			// The limit is stored in MB while result[0] is in KB, so it is scaled by 1024 first; a
			// 500 MB limit becomes 512000.
			long sizeAllowedForZipDownload = cloudPropertyElement.getSizeAllowedForZipDownloadInMB()*1024L;
			long totalRestorableSize=result[0];

			long totalNumberOfFiles=result[1];
			long totalNumberOfFolders=result[2];
			
			// Any one of the three counts over its limit rejects the download with 413. A value
			// exactly equal to its limit still passes.
			if (totalRestorableSize > sizeAllowedForZipDownload
					|| totalNumberOfFiles > cloudPropertyElement.getNoOfFilesAllowedForZipDownload()
					|| totalNumberOfFolders > cloudPropertyElement.getNoOfFoldersAllowedForZipDownload()  )	{
				
				logger.debug(
						"Folder download is failed due to limit reached...");
				response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			}
					
					else {
					logger.debug("totalRestorableSize:" + result[0]);
					logger.debug("totalNumber of files:" + result[1]);
					response.setHeader("total-restorable-size", formatFileSize(result[0]));
					response.setHeader("total-number-of-files", String.valueOf(result[1]));
					response.setHeader("total-restorable-size-long", String.valueOf(result[0]));

					response.setStatus(HttpServletResponse.SC_OK);
				}
			
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
