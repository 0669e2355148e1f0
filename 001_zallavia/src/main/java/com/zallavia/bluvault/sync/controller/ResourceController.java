/*
 * Serves the cloud file endpoints: folder listings, file validation, uploads and folder creation,
 * deletes, trash and revision clean-up, restores, renames, copies, moves, and a few mobile and
 * gateway hooks. Most handlers run the same chain. First the license is checked, then the token is
 * authorized, then ownership is chosen: a path whose second segment names a mini cloud is handled
 * with an empty user name and a MiniCloud instead of a User. ResourceSyncService, DeleteDelegate
 * and DeleteTimerService do the work. Successful changes are then written to the audit history
 * and, for several operations, to the search index. Outcomes travel mainly as HTTP status codes
 * and headers, with xmlview or jsonview models for listings and lookups.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sync.exception.FileConflictException;
import com.zallavia.bluvault.sync.exception.FileOperationException;
import com.zallavia.bluvault.sync.service.DeleteDelegate;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileJsonElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.FileRevisionsListElement;
import com.zallavia.paracloud.element.FolderInfoJsonElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.element.MiniCloudFileListElement;
import com.zallavia.paracloud.element.MiniCloudFileListJsonElement;
import com.zallavia.paracloud.element.MiniCloudJsonElement;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.paracloud.element.response.CloudBasicElement;
import com.zallavia.paracloud.to.StatusDetailTO;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;
import com.zallavia.psc.service.DirectoryStatisticsService;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.rf.service.DeleteTimerService;
import com.zallavia.rf.service.DownloadService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Extends BaseController. checkLicense, performAuthorization, getAuthToken,
 * validateMiniCloudByName, checkIfDeviceIsAttached, addSearchIndexToTable, createErrorElement,
 * closeInputStreamIfExists and authorizationService are not declared in this class, so they are
 * inherited. Handlers report results by setting the status on the servlet response; the void
 * handlers build a local ModelAndView that they never return.
 */
@Controller
public class ResourceController extends BaseController {

	private static Logger logger = LogManager.getLogger(ResourceController.class);

	/**
	 * Performs the record lookups and file operations for nearly every handler. The controller
	 * only validates input, picks a User or MiniCloud owner and maps the result to a status.
	 */
	@Autowired
	private ResourceSyncService resourceService;

	/**
	 * Used only by getRootFileDirectoryDetails, to build the cloud's root-level summary.
	 */
	@Autowired
	private DirectoryStatisticsService directoryService;

	/**
	 * Resolves the cloud and its license from the name in the URL. The Cloud in the result
	 * supplies the id and the stored name used afterwards. Handlers call one of two variants:
	 * validateLicense or validateLicenseAndStorageRestrictions.
	 */
	@Autowired
	private LicenseService licenseService;

	/**
	 * Used only by deleteFileFromTrash, to remove a single trash entry permanently.
	 */
	@Autowired
	private DeleteTimerService deleteTimerService;

	/**
	 * Supplies mini cloud lists and lookups by name. isPathInsideMC calls it on every invocation,
	 * so a handler that tests several paths queries it several times.
	 */
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	/**
	 * Runs the bulk operations: revision pruning, emptying the trash and restore-all. Each reports
	 * through a StatusDetailTO. Handlers map status 1 to 200 and show basicInfo in a user header
	 * when they answer 425.
	 */
	@Autowired
	private DeleteDelegate deleteDelegate;

	/**
	 * Records each successful change. The ForMC variants also take a mini cloud name, which the
	 * personal-path variants do not.
	 */
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	/**
	 * Loads User records and sync policies. Search-index upkeep on deletes, copies and moves is
	 * switched on only when the cloud flag is 1 and the user's policy has content indexing
	 * enabled.
	 */
	@Autowired
	private UserManagementService managementService;

	@Autowired
	private CloudMailService cloudMailService;

	/**
	 * Opens the stored content of a file for downloadMobileFile.
	 */
	@Autowired
	private DownloadService downloadService;

	/**
	 * Directory where downloadMobileFile writes a server-side copy of the requested file, named by
	 * the file name alone.
	 */
	@Value("${zallavia.mobile.downloads.dir}")
	private String mobileDownloadsDir;
	
	/**
	 * Per-cloud configuration keyed by cloud id. It is used to find the default upload directory
	 * that holds temporary upload files.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Holds a host name only. downloadFile builds an HTTPS URL from it with a fixed path.
	 */
	@Value("${privacygateway.host}")
	private String privacyGatewayHost;
	

	/**
	 * Log and error texts shared by the handlers. INVALID_REQUEST and INVALID_FILE_NAME also
	 * become BaseException messages, and RECORD_EXISTS_ERROR is logged next to the 411 answers.
	 */
	private static final String EXCEPTION = "Exception";
	private static final String INVALID_FILE_NAME = "Invalid file name.";
	private static final String RELATIVE_PATH = " and the relative path: ";
	private static final String IS_MOBILE = "isMobile";
	private static final String RECORD_EXISTS_ERROR = "ERRROR RECORD Already exist ... ";
	private static final String INVALID_REQUEST = "Invalid request.";
	private static final String DATA_ACCESS_EXCEPTION = "DataAccessException";
	private static final String BASE_EXCEPTION = "BaseException";
	private static final String SELECTED_PATHS = "selectedPaths";
	private static final String PATH = "PATH is: ";
	private static final String BAD_PATH = "BAD PATH ";
	private static final String NULL_FILE_NAME = "FILE NAME IS NULL";
	private static final String CALLING_DELETE = "@@@@@@  Calling delete for fileName: ";
	private static final String STATUS_200 = "status: 200";
	private static final String EXCEPTION_DELETING_OLD_REVISIONS = "Exception while deleting older revision resource ";
	private static final String EXCEPTION_DELETING_ALL_OLD_REVISIONS = "Exception while deleting all older revision resource ";
	private static final String TOTAL_FILES = " TOTAL no of files .... ";
	private static final String INSIDE_SINGLE_FILE_COPY = " inside single file copy .. ";
	private static final String STATUS_NOT_FOUND = "status : not not found";
	private static final String EXCEPTION_WHILE_RESTORING = "Exception while restoring resource ";
	private static final String CALLING_THRASH_API = "calling /files/thrash/all ...";
	private static final String NUMBER_FORMAT_EXCEPTION = "NumberFormatException";
	private static final String FILES_NOT_MOVED_TO_BLUKRYPT = " There are files which are not moved to BluKrypt.....";
	private static final String EXCEPTION_WHILE_COPY = "Exception while copying resource file ";
	private static final String EXCEPTION_WHILE_CUT_PASTE = "Exception while cut paste ";
	private static final String UTF_8 = "UTF-8";
	private static final String EXCEPTION_UPDATING_REVISION_COMMENTS = "Exception while updating revision comments ";
	private static final String MOBILE_HEADER_LOG = "@@@Mobile header flag  ... ";

	/**
	 * Header read for the audit device name when a request is flagged as mobile; otherwise audit
	 * entries record Portal.
	 */
	private static final String DEVICE_NAME = "deviceName";

	/**
	 * Lists one folder's entries for the caller. The contentType header selects jsonview when it
	 * has any value and xmlview when it is absent. Other headers are path (Base64),
	 * showDeletedFiles, skipValue, token and userName. On any failure the method returns null with
	 * a status set, so a view is rendered only on success.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/child", method = RequestMethod.GET)
	public ModelAndView getChildrenForFolder(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		MiniCloudFileListElement fileListElement = new MiniCloudFileListElement();
		String cloudNameTemp = cloudName;
		String contentType = request.getHeader("contentType");
		// Boolean.parseBoolean yields true only for "true" in any case, so a missing header keeps
		// deleted entries hidden.
		boolean showDeletedFiles = Boolean.parseBoolean(request.getHeader("showDeletedFiles"));

		if (StringUtils.isEmpty(contentType)) {
			logger.debug("@@@ calling getChildrenForFolder XML_VIEW /files/child ..." + contentType);
			modelAndView.setViewName("xmlview");
		} else {
			logger.debug("@@@ calling getChildrenForFolder JSON_VIEW /files/child ..." + contentType);
			modelAndView.setViewName("jsonview");
		}

		String folderPath = request.getHeader("path");
		// The path header arrives Base64-encoded. An empty header is not decoded and stays as it
		// came.
		if (!StringUtils.isEmpty(folderPath)) {
			folderPath = decodeBase64UTFString(folderPath);
			logger.debug("@@@ after decoding ..." + folderPath);
		}
		// Only one trailing slash is removed. This lets the root-name comparison below match the
		// root name with a slash after it, and hands getChildren the path without it.
		if (!StringUtils.isEmpty(folderPath) && folderPath.endsWith("/")) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}
		logger.debug("@@@ calling getChildrenForFolder /files/child trim ..." + folderPath);
		try {
			// The URL name is used for the license lookup only. From here on, the stored cloud
			// name from the license result is used for authorization and the service calls.
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);

			if (!checkLicense(cl, response)) {
				logger.debug("@@@ calling getChildrenForFolder checkLicense /files/child ...");
				return null;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if(StringUtils.isNotEmpty(userName)) {
				// The userName header is Base64 here. Only a non-empty value is decoded, so an
				// absent header stays null when it reaches performAuthorization.
				userName = decodeBase64UTFString(userName);
			}
			
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				logger.error("@@@ calling getChildrenForFolder performAuthorization /files/child ...");
				return null;
			}

			// The token record supplies the acting user. Its name and id, not the header value,
			// drive the mini cloud checks and the listing.
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			List<MiniCloudElement> cloudRestrictedElementList = null;
			List<MiniCloudElement> cloudUserElementList = null;

			// split drops trailing empty strings, so only a path made entirely of slashes yields
			// zero segments and a 400. For example, Root/Docs yields [Root, Docs], and an empty
			// path yields one empty segment.
			String[] params = folderPath.split("/");
			if (params.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				logger.error("@@@ calling getChildrenForFolder params.length /files/child ...");
				return null;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser().getUserName(),
					params)) {
				logger.error("@@@ calling getChildrenForFolder validateMiniCloudByName /files/child ...");
				return null;
			}

			// Mini cloud lists are fetched only at the fixed root folder name, matched ignoring
			// case. removeAll, which matches by MiniCloudElement.equals, leaves the mini clouds
			// the user does not belong to. For example, all {A, B, C} minus the user's {B} gives
			// {A, C}. Both lists go to getChildren; for any other folder both stay null.
			if (folderPath.equalsIgnoreCase("ZallaVia")) {
				cloudRestrictedElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, cloudNameTemp)
						.getMiniClouds();
				cloudUserElementList = miniCloudAccessControlService
						.getAllMiniCloudsForUser(cloudId, cloudNameTemp, authorizationTokens.getUser().getUserId())
						.getMiniClouds();
				cloudRestrictedElementList.removeAll(cloudUserElementList);
			}

			// getIntHeader returns -1 when the header is absent. For non-numeric text it throws
			// NumberFormatException, which the catch below turns into 500.
			int skipValue = request.getIntHeader("skipValue");
			logger.debug(authorizationTokens.getUser().getUserName() + " SKIP VALUE .................. " + skipValue);
			List<MiniCloudFileElement> fileList = resourceService.getChildren(cloudId, cloudNameTemp, folderPath,
					skipValue, cloudRestrictedElementList, cloudUserElementList,
					authorizationTokens.getUser().getUserName(), authorizationTokens.getUser().getUserId(),
					showDeletedFiles);

			// Orders entries by isMinicloud, then isFolder, then lower-cased name.
			// CompareToBuilder puts false before true, so plain files come first, then folders,
			// then mini clouds. For example, [mini cloud A, folder b, file C] becomes [file C,
			// folder b, mini cloud A].
			Collections.sort(fileList, new Comparator<MiniCloudFileElement>() {
				@Override
				public int compare(MiniCloudFileElement m1, MiniCloudFileElement m2) {
					return new CompareToBuilder().append(m1.isMinicloud(), m2.isMinicloud())
							.append(m1.isFolder(), m2.isFolder())
							.append(m1.getFileName().toLowerCase(), m2.getFileName().toLowerCase()).toComparison();
				}
			});

			fileListElement.setFileElementList(fileList);
			modelAndView.addObject(fileListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("@@@ end of calling getChildrenForFolder sorting added /files/child ..." + fileList.size());
			return modelAndView;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	/**
	 * Checks only the license and the token, then answers 200 with no body. DataAccessException
	 * gives 500 and BaseException gives 400. Any other exception is logged without setting a
	 * status.
	 */
	@RequestMapping(value = "cloud/{cloudName}/validatetoken", method = RequestMethod.GET)
	public void validateToken(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudNameTemp = cloudName;
		try {
			logger.debug("@@@@ Inside VALIDATE TOKEN ...." + cloudNameTemp);
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);

			if (!checkLicense(cl, response)) {
				logger.error("@@ VALIDATE TOKEN checkLicense failed for cloud ...." + cloudNameTemp);
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				logger.error("@@ VALIDATE TOKEN performAuthorization failed for cloud ...." + cloudNameTemp);
				return;
			}

			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("@@@@ End of VALIDATE TOKEN ...." + cloudNameTemp);

		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while validating token " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while validating token " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error("@@@@ VALIDATE TOKEN checkLicense failed for cloud ...." + cloudNameTemp);
		}
	}

	/**
	 * Looks up the current revision of one file and returns it in the view, or answers 404.
	 * Without a productType header, the file is found by fileRevisionId when present, otherwise by
	 * the name and folder taken from the path header. With productType set, the backupID header
	 * alone selects it.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/validate", method = RequestMethod.GET)
	public ModelAndView validateResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		String contentType = request.getHeader("contentType");
		String productType = request.getHeader("productType");

		logger.debug("@@..Product Type::>" + productType);
		String cloudNameTemp = cloudName;
		if (StringUtils.isEmpty(contentType)) {
			modelAndView.setViewName("xmlview");
		} else {
			modelAndView.setViewName("jsonview");
		}
		logger.debug("calling /files/validate ...");
		// Unlike most handlers in this class, this one uses the path header raw, without Base64
		// decoding.
		final String path = request.getHeader("path");
		String fileRevisionId = request.getHeader("fileRevisionId");
		logger.debug("fileRevisionId............." + fileRevisionId);

		try {
			String relativePath = "";
			String fileName = "";
			// The path is optional. When it is empty, fileName and relativePath stay empty strings
			// and the lookup below runs with them. The isBlank test after isEmpty catches
			// whitespace-only paths.
			if (!StringUtils.isEmpty(path)) {
				if (StringUtils.isBlank(path)) {
					throw new BaseException("Invalid file path.");
				}

				// The last segment is the file name, and everything before the slash that precedes
				// it is the folder. For example, Root/Docs/a.txt gives fileName a.txt and
				// relativePath Root/Docs. A single segment such as a.txt is rejected because it
				// has no folder.
				String[] params = path.split("/");
				if (params.length <= 1) {
					throw new BaseException(INVALID_FILE_NAME);
				}

				fileName = params[params.length - 1];
				if (StringUtils.isBlank(fileName)) {
					throw new BaseException(INVALID_FILE_NAME);
				}

				relativePath = path.substring(0, path.length() - (fileName.length() + 1));
			}
			logger.debug("Calling validate for fileName : " + fileName + RELATIVE_PATH + relativePath);

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName1)) {
				return null;
			}
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			// Set only after authorization, so performAuthorization above received the URL name
			// rather than the stored one.
			cloudNameTemp = cl.getCloud().getCloudName();

			MiniCloud miniCloud = null;
			User user = null;

			// A file inside a mini cloud is owned by the MiniCloud and passed with user null;
			// otherwise the token's User is the owner. isPathInsideMC tests the folder and
			// getMCName the full path. Both read the second segment, so they agree whenever the
			// folder has one.
			if (isPathInsideMC(cloudId, relativePath)) {
				String mcName = getMCName(path);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				user = authorizationTokens.getUser();
			}

			if (StringUtils.isEmpty(productType)) {
				logger.debug("............");
				String userName = authorizationTokens.getUser().getUserName();
				FileRevisionElement file = null;
				// The user name is blanked for mini cloud files to match the owner choice above.
				// An empty relativePath never counts as inside a mini cloud, because getMCName
				// returns an empty string for it.
				if(!(StringUtils.isEmpty(relativePath))) {
					boolean isPathInsideMC = isPathInsideMC(cloudId, relativePath);
					if (isPathInsideMC) {
						userName = "";
					}
				}
				// When fileRevisionId is present, it takes priority over the lookup by name and
				// folder.
				if (!StringUtils.isEmpty(fileRevisionId)) {
					logger.debug("...fileRevisionId....." + fileRevisionId);
					file = resourceService.validateResourceFileByRevId(cloudId, userName, fileRevisionId, user,
							miniCloud);
				} else {
					file = resourceService.validateResourceFile(cloudId, userName, cloudNameTemp, fileName,
							relativePath, user, miniCloud);
				}
				logger.debug(fileName + " file inside validate without escaping ..... " + file);
				// A result with no name or no complete path counts as not found. fileRevisionId is
				// filled from revisionId so the view receives the id as text.
				if (file != null && StringUtils.isNotBlank(file.getFileName())
						&& StringUtils.isNotBlank(file.getFileCompletePath())) {
					file.setFileRevisionId(file.getRevisionId().toString());
					logger.debug(file.getFileRevisionId() + "file is not null" + file.getRevisionId().toString());
					modelAndView.addObject(file);
					response.setStatus(HttpServletResponse.SC_OK);

					return modelAndView;
				} else {
					logger.debug("file is null it seems");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);

					return null;
				}
			} else {
				// In this branch the backupID header alone identifies the file; the user and mini
				// cloud resolved above are not passed.
				String backupID = request.getHeader("backupID");

				FileRevisionElement file = resourceService.validateResourceFile(cloudId, cloudNameTemp, backupID);

				if (file == null || !StringUtils.isNotBlank(file.getFileName())
						|| !StringUtils.isNotBlank(file.getFileCompletePath())) {
					logger.debug("file is null it seems");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);

					return null;
				}

				logger.debug(file.getBackupId() + "file is not null");
				modelAndView.addObject(file);
				response.setStatus(HttpServletResponse.SC_OK);

				return modelAndView;
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while validating Resource " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while validating Resource " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

	}

	/**
	 * Entry point for sync clients to upload a file or create a folder. The body describes the
	 * entry. The headers give userName (used as sent, not decoded), token, azuretToken,
	 * isCreateFolder and isMobile. Authorization runs twice: getAuthToken here, and
	 * performAuthorization again inside fileUpload.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/upload", method = RequestMethod.POST)
	public void uploadResource(@PathVariable("cloudName") String cloudName, @RequestBody FileElement fileElement,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		ModelAndView modelAndView = new ModelAndView();
		String contentType = request.getHeader("contentType");
		String cloudNameTemp = cloudName;

		if (StringUtils.isEmpty(contentType)) {
			logger.debug("@@@ calling getChildrenForFolder XML_VIEW cloud/{cloudName}/myclouds ..." + contentType);
			modelAndView.setViewName("xmlview");
		} else {
			logger.debug("@@@ calling getChildrenForFolder JSON_VIEW cloud/{cloudName}/myclouds" + contentType);
			modelAndView.setViewName("jsonview");
		}
		logger.debug("@@@ INSIDE uploadResource calling /files/upload ...");
		String userName = request.getHeader("userName");
		boolean isCreateFolder = isCreateFolder(request);
		logger.debug("@@@@@@@@ calling /files/upload upload file before check License  ...  " + cloudNameTemp);

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);

		if (!checkLicense(cl, response)) {
			logger.debug("@@@@@@@@ calling /files/upload upload file License failed ...  " + cloudNameTemp);
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String azureToken = request.getHeader("azuretToken");
		// getAuthToken receives the URL cloud name and both tokens. When it returns false, the
		// handler stops before any lookup.
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}

		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(fileElement.getFileName() + MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);

		User user = null;
		MiniCloud miniCloud = null;

		// For folder creation, the target must not already exist. The check uses the folder's own
		// name and parent path from the body. Inside a mini cloud it searches with an empty user
		// name and the MiniCloud; otherwise it uses the User loaded by the header name. An
		// existing record answers 411 and nothing is created.
		if (isCreateFolder) {
			String escapedFileName = fileElement.getFileName();
			String escapedRelativePath = fileElement.getFileCompletePath();

			boolean isPathInsideMC = isPathInsideMC(cloudId, fileElement.getFileCompletePath());
			String userNameToCheckFolderExists = userName;
			if (isPathInsideMC) {
				userNameToCheckFolderExists = "";
				String mcName = getMCName(fileElement.getFileCompletePath());
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				user = managementService.getUserDetails(cloudId, cloudName, userName);
			}

			logger.debug("userNameToCheckFolderExists:" + userNameToCheckFolderExists);
			BackUpImage backUpImage = resourceService.getExistingSyncBackUpImageForFolder(cloudId,
					userNameToCheckFolderExists, cloudNameTemp, escapedFileName, escapedRelativePath, user,
					miniCloud);

			logger.debug("BackUpImage:" + backUpImage);
			if (backUpImage != null) {
				logger.debug(fileElement.getFileName() + RECORD_EXISTS_ERROR + fileElement.getFileCompletePath());
				response.setStatus(411);
				return;
			}
		}
		// user and miniCloud are resolved only for folder creation; plain file uploads pass both
		// as null.
		fileUpload(cloudNameTemp, fileElement, response, userName, isCreateFolder, isMobile, token, request, user,
				miniCloud);
	}

	/**
	 * Portal-side upload with no getAuthToken step; authorization happens inside fileUpload. A
	 * mobile folder creation requires the whole name to match [A-Za-z0-9 ]+, so My Docs passes and
	 * my_docs gets 406. An existing consolidated image with that name and path gives 411.
	 */
	@RequestMapping(value = "cloud/{cloudName}/portal/files/upload", method = RequestMethod.POST)
	public void uploadPortalResource(@PathVariable("cloudName") String cloudName, @RequestBody FileElement fileElement,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("@@@ INSIDE uploadResource calling /portal/files/upload ...");
		String userName = request.getHeader("userName");
		String cloudNameTemp = cloudName;
		boolean isCreateFolder = isCreateFolder(request);
		logger.debug("@@@@@@@@ calling /files/upload upload file before check License  ...  " + cloudNameTemp);

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);

		if (!checkLicense(cl, response)) {
			logger.debug("@@@@@@@@ calling /files/upload upload file License failed ...  " + cloudNameTemp);
			return;
		}

		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(fileElement.getFileName() + MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);

		if (isCreateFolder && isMobile) {
			Pattern namePattern = Pattern.compile("[A-Za-z0-9 ]+");
			Matcher matcher = namePattern.matcher(fileElement.getFileName());

			if (!matcher.matches()) {
				response.setStatus(406);

				return;
			}

			// This existence check uses getExistingConsolidatedImage, not the sync-folder lookup
			// that uploadResource uses.
			ConsolidatedImage consolidatedImage = resourceService.getExistingConsolidatedImage(cloudId, userName,
					cloudNameTemp, fileElement.getFileName(), fileElement.getFileCompletePath());

			if (consolidatedImage != null) {
				logger.debug(fileElement.getFileName() + RECORD_EXISTS_ERROR + fileElement.getFileCompletePath());
				response.setStatus(411);

				return;
			}
		}

		InputStream inputStream = request.getInputStream();
		logger.debug(" input stream  ..... " + inputStream);

		String token = request.getHeader("token");

		// Both owner arguments are null, so fileUpload works from the user name alone.
		fileUpload(cloudNameTemp, fileElement, response, userName, isCreateFolder, isMobile, token, request, null, null);
	}

	/**
	 * Shared upload path for uploadResource, uploadPortalResource and uploadFileForMobile. The
	 * steps run in order: field check, license with storage limits, device attachment, token
	 * authorization, mini cloud access, uploadResourceFile, then audit. Status mapping:
	 * DataAccessException gives 500, FileConflictException its own status, BaseException 400, and
	 * anything else 500.
	 */
	private void fileUpload(String cloudName, FileElement fileElement, HttpServletResponse response, String userName,
			boolean isCreateFolder, boolean isMobile, String token, HttpServletRequest request, User user,
			MiniCloud miniCloud) {
		try {
			// File name, complete path and user name are all required. A blank one becomes a
			// BaseException and therefore a 400.
			if (StringUtils.isBlank(fileElement.getFileName()) || StringUtils.isBlank(fileElement.getFileCompletePath())
					|| StringUtils.isBlank(userName)) {
				throw new BaseException(INVALID_REQUEST);
			}

			logger.debug("Calling upload for fileName: " + fileElement.getFileName() + RELATIVE_PATH
					+ fileElement.getFileCompletePath());

			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);

			// When the license or storage check fails, the temporary file named after the upload
			// in the cloud's default upload directory is removed. This happens only when
			// isPlainFileName accepts the name, so the file deleted is one directly in that
			// directory.
			if (!checkLicense(cl, response)) {

				File f = new File(registry.get(cl.getCloud().getCloudId()).getPropertyFileValueDefaultUploadPath(cloudName) + fileElement.getFileName());
				if (isPlainFileName(fileElement.getFileName()) && f.exists()) {
					f.delete();
				}
				return;
			}
			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return;
			}

			// mcName stays empty for personal paths and is used only for the audit entry.
			String mcName = "";
			boolean isPathInsideMiniCoud = isPathInsideMC(cloudId, fileElement.getFileCompletePath());

			if (isPathInsideMiniCoud) {
				mcName = getMCName(fileElement.getFileCompletePath());
			}

			// Zero segments, which only a path made entirely of slashes produces, gives 400.
			String[] params = fileElement.getFileCompletePath().split("/");
			if (params.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

				return;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudName, userName, params)) {
				return;
			}

			List<SearchIndex> searchIndexs;

			// Any exception from uploadResourceFile is logged and rethrown as a plain
			// BaseException with the same message. The BaseException handler below then answers it
			// with 400.
			try {
				searchIndexs = resourceService.uploadResourceFile(cloudId, cloudName, cl.getCloud(), fileElement,
						userName, false, user, miniCloud, isPathInsideMiniCoud);
			} catch (Exception e) {
				logger.trace(EXCEPTION + e);
				logger.error(EXCEPTION + e.getMessage());
				throw new BaseException(e.getMessage());
			}

			// Any non-null index list counts as success, including an empty one.
			if (searchIndexs != null) {
				response.setStatus(HttpServletResponse.SC_OK);
				String action = "uploaded";
				int actionType = PCActionTypes.FILE_UPLOAD.getActionTypeValue();

				// Folder creation is audited with FOLDER_CREATE as "created a Folder in" followed
				// by the parent path. For example, creating Reports under Root/Docs records
				// "created a Folder in Root/Docs". Files are audited as "uploaded" with
				// FILE_UPLOAD.
				if (isCreateFolder) {
					action = "created a Folder".concat(" in ").concat(fileElement.getFileCompletePath());
					actionType = PCActionTypes.FOLDER_CREATE.getActionTypeValue();
				}
				String deviceName = "Portal";
				if (isMobile) {
					deviceName = request.getHeader(DEVICE_NAME);
				}
				auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudName, action, userName,
						fileElement.getFileName(), deviceName, System.currentTimeMillis(),
						fileElement.getFileCompletePath(), actionType, mcName);
			} else {
				// A null result gives 500 and writes no audit entry.
				logger.debug(" ............... searchIndexs null ............... ");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (DataAccessException e) {
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileConflictException e) {
			logger.trace("FileConflictException :" + e);
			logger.error("FileConflictException :" + e.getMessage());
			response.setStatus(e.getErrorStatus());
		} catch (BaseException e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Answers 410 and does nothing else.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/files/delete", method = RequestMethod.DELETE)
	public void deleteResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		response.setStatus(410);
	}
	
	/**
	 * Answers 410 and does nothing else, like deleteResource but on the mobile POST route.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/mobile/files/delete", method = RequestMethod.POST)
	public void deleteResourceForMobiles(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		response.setStatus(410);

	}

	/**
	 * Deletes several entries listed in one selectedPaths header: Base64 text of paths joined by a
	 * pipe, for example Root/a.txt|Root/Docs/b.txt. Each path goes straight to deleteFilesInCloud,
	 * which sets the status on the shared response. The status left by the last path is what
	 * remains, unless the response was committed earlier.
	 */
	@RequestMapping(value = "cloud/{cloudName}/selected/files/delete", method = RequestMethod.DELETE)
	public void deleteSelectedResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String selectedPaths = request.getHeader(SELECTED_PATHS);
		selectedPaths = decodeBase64UTFString(selectedPaths);
		logger.debug("after decoding pathss..." + selectedPaths);
		// The pipe is escaped because split takes a regular expression; a bare pipe would split
		// between every character.
		List<String> pathsList = new ArrayList<>(Arrays.asList(selectedPaths.split("\\|")));
		int i = 0;
		for (String path : pathsList) {
			logger.debug(" !@!#@!#!@#!@#!@   " + path);
			i++;
			String mobileHeader = request.getHeader(IS_MOBILE);
			logger.debug(" Mobile header flag  ... " + mobileHeader);
			boolean isMobile = Boolean.parseBoolean(mobileHeader);
			deleteFilesInCloud(cloudName, path, request, response, isMobile);

		}
		logger.debug(" Total no of files to delete " + i);

	}

	/**
	 * Same header format as deleteSelectedResource, but sent by POST. Backslashes are stripped
	 * from each path, so Root\/a.txt becomes Root/a.txt. Deletes are audited as Portal because
	 * isMobile is passed as false.
	 */
	@RequestMapping(value = "cloud/{cloudName}/mobile/selected/files/delete", method = RequestMethod.POST)
	public void deleteSelectedResourceForMobile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {


		String selectedPaths = request.getHeader(SELECTED_PATHS);
		selectedPaths = decodeBase64UTFString(selectedPaths);
		logger.debug("after decoding pathss..." + selectedPaths);
		List<String> pathsList = new ArrayList<>(Arrays.asList(selectedPaths.split("\\|")));
		int i = 0;
		for (String path : pathsList) {
			logger.debug(" !@!#@!#!@#!@#!@  " + path);
			i++;

			path = path.replace("\\", "");
			deleteFilesInCloud(cloudName, path, request, response, false);

		}
		logger.debug(" Total no of files to delete " + i);
	}

	/**
	 * Deletes one entry through deleteResourceFile. The path is split into file name and folder,
	 * and the record must exist. On success the search index is updated, shares of the removed
	 * files are withdrawn and a FILE_DELETE audit entry is written. The userName header is used as
	 * sent, without Base64 decoding.
	 */
	private void deleteFilesInCloud(String cloudName, String path, HttpServletRequest request,
			HttpServletResponse response, boolean isMobile) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /files/delete ...");
		String userName = request.getHeader("userName");
		ShareAndSearchDLTO shareAndSearchDLTO = null;
		String cloudNameTemp = cloudName;
		logger.debug("calling /files/delete ..." + path);
		try {
			// A blank path or user name gives 400 through BaseException.
			if (StringUtils.isBlank(path) || StringUtils.isBlank(userName)) {
				logger.debug(PATH + path + " username: " + userName);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}
			// For example, Root/Team/x.doc gives fileName x.doc and relativePath Root/Team.
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			logger.debug(CALLING_DELETE + fileName + RELATIVE_PATH + relativePath);

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				logger.debug("@@@@@@  performAuthorization checkLicense failed during delete  ");
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				logger.debug(" @@@@@@ performAuthorization failed during delete  ");
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(), params)) {
				logger.debug(" @@@@@@ validateMiniCloudByName failed during delete  ");
				return;
			}
			
			String userNameVal = authorizationTokens.getUser().getUserName();
			// Ownership is decided from the folder part. Inside a mini cloud the lookups use an
			// empty user name and the MiniCloud; otherwise they use the token's User.
			boolean isPathInsideMC = isPathInsideMC(cloudId, relativePath);

			User user = null;
			MiniCloud miniCloud = null;
			if (isPathInsideMC) {
				userNameVal = "";
				String mcName = getMCName(relativePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				user = authorizationTokens.getUser();
			}
			// A missing record answers 403. 404 is reserved for a null result from the delete
			// itself.
			BackUpImage backUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userNameVal, cloudNameTemp,
					fileName, relativePath, user, miniCloud);
			if (backUpImage == null) {
				logger.debug(fileName + "@@@@@@  RECORD does not exist ... " + relativePath);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			Cloud cloud = cl.getCloud();
			// Search indexing is maintained only when the cloud flag equals 1 and the user's sync
			// policy exists with content indexing on; if either is missing it stays off.
			boolean isSearchEnabled = false;
			if (cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloudId,
						authorizationTokens.getUser().getSyncPolicyName());
				if (syncPolicy != null && syncPolicy.isContentIndexEnabled()) {
					isSearchEnabled = true;
				}
			}
			// Any failure inside deleteResourceFile is rethrown as a BaseException and answered
			// with 400.
			try {
				shareAndSearchDLTO = resourceService.deleteResourceFile(cloudId, cloudNameTemp, fileName, relativePath,
						userName, isPathInsideMC, isSearchEnabled, user, miniCloud, backUpImage.isFolder());
			} catch (Exception e) {
				logger.trace("Exception :" + e);
				logger.error("Exception :" + e.getMessage());
				logger.debug(" @@@@@@ validateMiniCloudByName failed during delete  " + e);
				throw new BaseException(e.getMessage());
			}
			String deviceName = "Portal";

			if (isMobile) {
				deviceName = request.getHeader(DEVICE_NAME);
			}
			// The result carries index changes and the shared files to withdraw; both are applied
			// before the audit. The audit records the full path. The mini cloud name from
			// getMCName is kept only for mini cloud paths and blanked for personal ones.
			if (shareAndSearchDLTO != null) {
				addSearchIndexToTable(cl.getCloud(), shareAndSearchDLTO.getSearchIndexs());
				resourceService.unShareFileList(cloudNameTemp, shareAndSearchDLTO.getSharedFileNames(),
						shareAndSearchDLTO.getSharedDevicePaths());
				String mcNameFromPath = getMCName(path);
				logger.debug("......ispath..." + isPathInsideMC + "...." + path);
				if (!isPathInsideMC) {
					mcNameFromPath = "";
				}
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "deleted", userName, path,
						deviceName, System.currentTimeMillis(), PCActionTypes.FILE_DELETE.getActionTypeValue(),
						isPathInsideMC, mcNameFromPath);
				logger.debug(STATUS_200);
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				logger.error(" @@@@@@ Record not found  failed during delete  ");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while deleting file in cloud " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while deleting file in cloud " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.debug(" @@@@@@ Record not found  failed during delete  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Admin-only pruning of older revisions through the delegate. A new empty User goes to
	 * performAuthorization, and the user name later sent to the delegate is read from that same
	 * object, so it holds whatever that call stored there. Here the device check runs after
	 * authorization.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/files/revisions/delete/older", method = RequestMethod.DELETE)
	public void deleteOlderRevisionsResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		try {
			User user = new User();
			String cloudNameTemp = cloudName;

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
				return;
			}

			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);

			// Callers who are not admins get 401 even with a valid token.
			if (!authorizationTokens.getUser().isAdmin()) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			StatusDetailTO status = deleteDelegate.deleteAllOlderThrashResourcesAccordingToVersion(cl,
					user.getUserName());
			// Status 1 maps to 200. Any other value gives 425, with the delegate's basicInfo text
			// in the user header.
			if (status.getStatus() == 1) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(425);
				response.setHeader("user", status.getBasicInfo());
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_DELETING_OLD_REVISIONS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException | IOException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_DELETING_OLD_REVISIONS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Same flow as deleteOlderRevisionsResource, but calls
	 * deleteAllOlderThrashResourceExceptCurrent, and the device-attachment check runs before token
	 * authorization.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/revisions/delete/all", method = RequestMethod.DELETE)
	public void deleteAllOlderRevisionsResource(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		try {
			String cloudNameTemp = cloudName;

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			User user = new User();
			if (!checkLicense(cl, response)) {
				return;
			}

			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
				return;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			if (!authorizationTokens.getUser().isAdmin()) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			StatusDetailTO status = deleteDelegate.deleteAllOlderThrashResourceExceptCurrent(cl, user.getUserName());
			if (status.getStatus() == 1) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(425);
				response.setHeader("user", status.getBasicInfo());
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_DELETING_ALL_OLD_REVISIONS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException | IOException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_DELETING_ALL_OLD_REVISIONS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// latest version
	@RequestMapping(value = "cloud/{cloudName}/files/restore", method = RequestMethod.POST)
	public void restoreLatestResource(@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> selectedPaths, HttpServletRequest request, HttpServletResponse response) {

		logger.debug("Selected paths>>>>>>>>>>>" + selectedPaths);
		List<FileElement> fileElements = new ArrayList<FileElement>();
		int i = 0;

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}
		Cloud cloud = cl.getCloud();
		int cloudId = cloud.getCloudId();

		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}

		// Each path is decoded and parsed with the same last-segment rule used by the delete
		// handlers.
		for (String path : selectedPaths) {
			path = decodeBase64UTFString(path);
			i++;
			if (StringUtils.isBlank(path)) {
				logger.debug(PATH + path);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			logger.debug(CALLING_DELETE + fileName + RELATIVE_PATH + relativePath);
			// The token is resolved again for every path; the User it yields owns the personal
			// entries.
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);
			String fileUserName = authorizationTokens.getUser().getUserName();
			User fileUser = authorizationTokens.getUser();
			MiniCloud miniCloud = null;

			// A path counts as a mini cloud path when it has at least three segments and the
			// second names an existing mini cloud, compared ignoring case. For example,
			// Root/Team/x.doc checks Team, while Root/x.doc has two segments and is always
			// personal. On a match, the mini cloud is fetched by its stored name and the owner
			// user is dropped.
			if (params.length > 2 && !StringUtils.isEmpty(params[1])) {
				List<MiniCloudElement> cloudRestrictedElementList = miniCloudAccessControlService
						.getAllMiniClouds(cloudId, cloudName).getMiniClouds();

				for (MiniCloudElement element : cloudRestrictedElementList) {
					if (element.getMiniCloudName().equalsIgnoreCase(params[1])) {
						miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId,
								element.getMiniCloudName());
						fileUserName = "";
						fileUser = null;
						break;
					}
				}
			}

			// Only entries returned by validateResourceFileForRestore are queued; null results are
			// dropped without any status.
			FileRevisionElement file = resourceService.validateResourceFileForRestore(cloudId, fileUserName, cloudName,
					fileName, relativePath, fileUser, miniCloud);
			if (file != null) {
				logger.debug("File path : " + file.getFileCompletePath() + " file name : " + file.getFileName());
				fileElements.add(file);
			}
		}

		logger.debug(TOTAL_FILES + i);
		for (FileElement fileElement : fileElements) {
			logger.debug("Going to restore file : " + fileElement.getFileName());
			restoreFile(cloudName, fileElement, request, response);
		}
	}

	/**
	 * Restores one entry whose name and folder come from the looked-up element. The path is
	 * rebuilt, parsed again, and the license with storage limits and the token are checked once
	 * more before restoreLastResources. Statuses: 200 for a non-null result, 404 for null, 409 for
	 * BaseException, 500 for DataAccessException and 400 for anything else.
	 */
	private void restoreFile(String cloudName, FileElement fileElement, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;
		// For example, folder Root/Docs and name a.txt give Root/Docs/a.txt. The parse below
		// recovers the same two parts.
		final String path = fileElement.getFileCompletePath() + "/" + fileElement.getFileName();
		String userName = request.getHeader("userName");
		logger.debug(" @@@@@ calling /files/restore ..." + path);
		try {
			if (StringUtils.isBlank(path) || StringUtils.isBlank(userName)) {
				logger.debug(" @@@@@ PATH is: " + path + " username: " + userName);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(" @@@@@BAD PATH ");
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(" @@@@@ FILE NAME IS NULL");
				throw new BaseException(INVALID_FILE_NAME);
			}
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			logger.debug("@@@@@ Calling restore for fileName: " + fileName + RELATIVE_PATH + relativePath);

			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				logger.debug("@@@@@ INVALID LICENSE During restore ");
				return;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				logger.debug("@@@@@ INVALID LICENSE performAuthorization restore ");
				return;
			}
			// The User is reloaded by the header name. It is passed as the file owner only for
			// personal paths.
			User user = managementService.getUserDetails(cloudId, cloudName, userName);

			cloudNameTemp = cl.getCloud().getCloudName();
			String fileUserName = userName;
			User fileUser = user;
			MiniCloud miniCloud = null;

			// Same three-segment mini cloud rule as in restoreLatestResource.
			if (params.length > 2 && !StringUtils.isEmpty(params[1])) {
				List<MiniCloudElement> cloudRestrictedElementList = miniCloudAccessControlService
						.getAllMiniClouds(cloudId, cloudName).getMiniClouds();

				for (MiniCloudElement element : cloudRestrictedElementList) {
					if (element.getMiniCloudName().equalsIgnoreCase(params[1])) {
						miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId,
								element.getMiniCloudName());
						fileUser = null;
						fileUserName = "";
						break;
					}
				}
			}

			logger.debug("@@@@@ BEFORE CALLING restore last resource  validateMiniCloudByName restore ");
			// The service receives both the header user name and the owner name (blank for mini
			// clouds), the matching User or MiniCloud, and the folder flag from the lookup.
			List<SearchIndex> searchIndexs = resourceService.restoreLastResources(cloudId, cloudNameTemp,
					cl.getCloud(), relativePath, fileName, userName, fileUserName, fileUser, miniCloud,
					fileElement.isFolder());
			if (searchIndexs != null) {
				addSearchIndexToTable(cl.getCloud(), searchIndexs);
				// mcName stays null for personal paths; the ForMC audit variant is used in both
				// cases.
				String mcName = null;
				if (miniCloud != null) {
					mcName = miniCloud.getMiniCloudName();
				}
				auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudNameTemp, "restored", userName, path,
						"Portal", System.currentTimeMillis(), PCActionTypes.FILE_RESTORE.getActionTypeValue(), mcName);
				logger.debug(STATUS_200);
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				logger.debug(STATUS_NOT_FOUND);
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (DataAccessException e) {
			logger.error(" DataAccessException .. " + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.error(" BaseException .. " + e);
			response.setStatus(409);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error(" EXception .. " + e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Restores the specific revision described by the body. Only the body's complete path is
	 * checked for mini cloud access, and the service receives the element together with the header
	 * user name. Success writes a FILE_RESTORE audit entry with the file name.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/restore/revision", method = RequestMethod.POST)
	public void restoreResource(@PathVariable("cloudName") String cloudName,
			@RequestBody FileRevisionElement fileRevisionElement, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/restore  ...");
		String userName = request.getHeader("userName");
		try {

			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudNameTemp = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				return;
			}
			// Zero segments, which only a path made entirely of slashes produces, gives 400.
			String[] params = fileRevisionElement.getFileCompletePath().split("/");
			if (params.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(), params)) {
				return;
			}

			List<SearchIndex> searchIndexs = resourceService.restoreResoruces(cloudId, cloudNameTemp, cl.getCloud(),
					fileRevisionElement, userName);
			if (searchIndexs != null) {
				addSearchIndexToTable(cl.getCloud(), searchIndexs);
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "restored", userName,
						fileRevisionElement.getFileName(), "Portal", System.currentTimeMillis(),
						PCActionTypes.FILE_RESTORE.getActionTypeValue());
				logger.debug(STATUS_200);
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				logger.debug(STATUS_NOT_FOUND);
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_RESTORING + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_RESTORING + e.getMessage());
			response.setStatus(409);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_RESTORING + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Restores every deleted entry of the cloud through the delegate. The user name header must
	 * not be blank, and the license with storage limits and the token are checked first.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/restore/all", method = RequestMethod.POST)
	public void restoreAllResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/restore/all ...");
		String userName = request.getHeader("userName");
		boolean restoreSuccess = true;

		try {
			if (StringUtils.isBlank(userName)) {
				throw new BaseException("Invalid request user name empty .");
			}

			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				logger.error(
						"@@@@@@@@@@@@@@@@@@@@@  failed in validateLicenseAndStorageRestrictions  for restore all files ");
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			cloudNameTemp = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				logger.error("@@@@@@@@@@@@@@@@@@@@@  Calling restore performAuthorization all files ");
				return;
			}

			// 500 is passed as the delegate's limit argument. The count of deleted entries is
			// taken once, before the restore starts, and passed along with it.
			int limit = 500;
			Long allDeletedRecourcesCount = resourceService.getCountOfAlldeletedResourceFiles(cloudId, cloudNameTemp);

			logger.debug(allDeletedRecourcesCount
					+ "@@@@@@@@@@@@@@@@@@@@@  Calling restore allDeletedRecourcesCount for all files "
					+ allDeletedRecourcesCount);
			StatusDetailTO status = deleteDelegate.restoreAllResources(userName, restoreSuccess, cl, cloudId,
					cloudNameTemp, limit, allDeletedRecourcesCount);

			logger.debug(userName + "@@@@@@@@@@@@@@@@@@@@@  Calling restore for all files " + status.getStatus());
			// 200 needs status 1 and a non-zero count. For example, status 1 with count 12 gives
			// an audit entry and 200, while status 1 with count 0 gives 404. Status 2 gives 425
			// with the delegate's info in the user header; any other status gives 404.
			if (status.getStatus() == 1 && allDeletedRecourcesCount != 0) {
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "restored", userName, "all files",
						"Portal", System.currentTimeMillis(), PCActionTypes.FILE_RESTORE.getActionTypeValue());
				logger.debug(STATUS_200);
				response.setStatus(HttpServletResponse.SC_OK);
			} else if (status.getStatus() == 2) {
				response.setStatus(425);
				response.setHeader("user", status.getBasicInfo());
			} else {
				logger.debug(STATUS_NOT_FOUND);
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (BaseException e) {
			logger.trace("BaseException" + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			logger.error(" BaseException  " + e);
			response.setStatus(409);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error(" Exception  " + e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Empties the caller's trash through the delegate. It requires a non-blank userName header, a
	 * valid license, an attached device and a valid token. Search indexing follows the cloud flag
	 * and the user's sync policy, as in the other deletes. Status 1 gives 200; anything else gives
	 * 425 with the delegate's info in the user header.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/thrash", method = RequestMethod.DELETE)
	public void deleteThrashResources(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug(CALLING_THRASH_API);
		String cloudNameTemp = cloudName;
		String userName = request.getHeader("userName");
		logger.debug(CALLING_THRASH_API);
		try {
			logger.debug("username:" + userName);
			if (StringUtils.isBlank(userName)) {
				throw new BaseException(INVALID_REQUEST);
			}

			logger.debug("Calling thrash for all files ");

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();

			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);

			Cloud cloud = cl.getCloud();
			boolean isSearchEnabled = false;
			if (cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloudId,
						authorizationTokens.getUser().getSyncPolicyName());
				if (syncPolicy != null && syncPolicy.isContentIndexEnabled()) {
					isSearchEnabled = true;
				}
			}

			// The delegate receives the header user name and the license result, and it decides
			// which entries to remove.
			StatusDetailTO status = deleteDelegate.deleteThrashResources(userName, cl, cloudId, isSearchEnabled);
			if (status.getStatus() == 1) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(425);
				response.setHeader("user", status.getBasicInfo());
			}

			logger.debug(STATUS_200);

		} catch (DataAccessException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
	}
	
	
	
	/**
	 * Permanently removes selected trash entries. The selectedPaths header holds Base64 text of
	 * pipe-joined paths. Each path is parsed and matched with validateResourceFileForDelete, and
	 * only matches are passed to deleteFileFromTrash. A malformed path throws BaseException out of
	 * the handler before any removal.
	 */
	@RequestMapping(value = "cloud/{cloudName}/file/delete/permanent", method = RequestMethod.DELETE)
	public void deleteThrashResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String selectedPaths = request.getHeader(SELECTED_PATHS);
		selectedPaths = decodeBase64UTFString(selectedPaths);
		List<FileElement> fileElements = new ArrayList<FileElement>();
		List<String> pathsList = new ArrayList<>(Arrays.asList(selectedPaths.split("\\|")));

		int i = 0;

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}
		Cloud cloud = cl.getCloud();
		int cloudId = cloud.getCloudId();

		// Validation for every path finishes before the first removal, so a later bad path stops
		// the whole request.
		for (String path : pathsList) {

			i++;
			if (StringUtils.isBlank(path)) {
				logger.debug(PATH + path);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			logger.debug(CALLING_DELETE + fileName + RELATIVE_PATH + relativePath);
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			// The token is resolved here without a prior performAuthorization call; the per-entry
			// helper runs performAuthorization before it deletes.
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);
			User user = null;
			MiniCloud miniCloud = null;
			String userNameVal = authorizationTokens.getUser().getUserName();
			boolean isPathInsideMC = isPathInsideMC(cloudId, relativePath);
			if (isPathInsideMC) {
				String mcName = getMCName(relativePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
				userNameVal = "";
			} else {
				// Personal entries are looked up with the User reloaded by the token's user name.
				user = managementService.getUserDetails(cloudId, cloudName, authorizationTokens.getUser().getUserName());
			}

			FileRevisionElement file = resourceService.validateResourceFileForDelete(cloudId, userNameVal, cloudName,
					fileName, relativePath, user, miniCloud);
			if (file != null) {
				fileElements.add(file);
			}
		}

		logger.debug(TOTAL_FILES + fileElements.size());
		for (FileElement fileElement : fileElements) {
			logger.debug(INSIDE_SINGLE_FILE_COPY + fileElement.getFileName());
			deleteFileFromTrash(cloudName, fileElement, request, response);
		}

	}
	
	/**
	 * Removes one trash entry for good. The parent folder's modified time is then set to now, and
	 * a FILE_DELETE_PERMANENT audit entry records folder/name. Only DataAccessException (500) and
	 * BaseException (400) are caught.
	 */
	private void deleteFileFromTrash(String cloudName, FileElement fileElement2, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		String cloudNameTemp = cloudName;
		final String path = fileElement2.getFileCompletePath() + "/" + fileElement2.getFileName();
		String userName = request.getHeader("userName");

		logger.debug(CALLING_THRASH_API);
		try {
			logger.debug("username:" + userName);
			if (StringUtils.isBlank(userName)) {
				throw new BaseException(INVALID_REQUEST);
			}
			logger.debug("Calling thrash for all files ");
			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}
			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();

			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			
			
			// user, the token's User, drives the access check. userVal passes it on to the delete
			// only for personal paths.
			User user = authorizationTokens.getUser();
			MiniCloud miniCloud = null;

			String userNameVal = authorizationTokens.getUser().getUserName();
			User userVal = null;
			String mcName = "";

			boolean isPathInsideMC = isPathInsideMC(cloudId, relativePath);
			if (isPathInsideMC) {
				mcName = getMCName(relativePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
				userNameVal = "";
			} else {
				userVal = user;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, user, params)) {
				return;
			}

			Cloud cloud = cl.getCloud();
			boolean isSearchEnabled = false;
			if (cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloudId,
						authorizationTokens.getUser().getSyncPolicyName());
				if (syncPolicy != null && syncPolicy.isContentIndexEnabled()) {
					isSearchEnabled = true;
				}
			}
			// The delete receives a fresh element holding the parsed name and folder, plus the
			// folder flag from the lookup.
			FileElement fileElement = new FileElement();
			fileElement.setFileName(fileName);
			fileElement.setFileCompletePath(relativePath);
			fileElement.setFolder(fileElement2.isFolder());
			logger.debug(fileName + "#$@#$@#$@#$@# " + relativePath);
			deleteTimerService.deleteFileEntryFromTrashDirectly(cloudId, userNameVal, cloudNameTemp, cl.getCloud(),
					isSearchEnabled, fileElement, userVal, miniCloud);
			// Stamps the parent folder (relativePath) with the current time. Mini cloud folders
			// get a null user name and user with the MiniCloud; personal ones get the header name
			// and the token's User.
			if(isPathInsideMC) {
				resourceService.updateModifiedTimeStamp(cloudId, null, cloudName, relativePath, System.currentTimeMillis(),  null, miniCloud);
			}else {
				resourceService.updateModifiedTimeStamp(cloudId, userName, cloudName, relativePath, System.currentTimeMillis(),  user, miniCloud);
			}
			

			logger.debug(STATUS_200);

			String deviceName = "Portal";

			auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "deleted permanently", userName,
					relativePath + "/" + fileName, deviceName, System.currentTimeMillis(),
					PCActionTypes.FILE_DELETE_PERMANENT.getActionTypeValue(), isPathInsideMC, mcName);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while deleting file from trash " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while deleting file from trash " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Returns the revision list of one file. The filePath header (the folder) and the fileName
	 * header are Base64 and are always decoded. The list comes from getRevisions with the cloud's
	 * versioning flag, plus the MiniCloud when the folder lies in one.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/revisions", method = RequestMethod.GET)
	public ModelAndView getVersions(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		
		devicePath = decodeBase64UTFString(devicePath);
		fileName = decodeBase64UTFString(fileName);
		// Any user data in this empty User comes from performAuthorization. Its name is what
		// validateMiniCloudByName checks below, and the object is passed to getRevisions.
		User user = new User();
		MiniCloud miniCloud = null;
		FileRevisionsListElement fileRevisionsListElement = new FileRevisionsListElement();

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
				return null;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			User userObj = authorizationTokens.getUser();

			String[] params = devicePath.split("/");
			if (params.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, user.getUserName(), params)) {
				return null;
			}
			// The folder path is tested directly, because devicePath holds no file name.
			boolean isPathInsideMC = isPathInsideMC(cloudId, devicePath);
			if (isPathInsideMC) {
				String mcName = getMCName(devicePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			}
			List<FileRevisionElement> elements = resourceService.getRevisions(cloudId, userObj.getUserName(),
					cloudNameTemp, fileName, devicePath, cl.getCloud().getVersioningEnabled(), isPathInsideMC, user,
					miniCloud);

			fileRevisionsListElement.setFileElementList(elements);
			modelAndView.addObject(fileRevisionsListElement);

			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while getting versions " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while getting versions " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
	}

	/**
	 * Lists deleted entries page by page. The pageNumber and rows headers stay 0 when missing or
	 * non-numeric, because Integer.parseInt throws NumberFormatException in both cases. The
	 * license and token checks sit outside the try, so their exceptions are not mapped to a status
	 * here. The view is returned even after an error.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/delete", method = RequestMethod.GET)
	public ModelAndView getdeletedResources(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		final FileListElement fileListElement = new FileListElement();
		logger.debug("calling get /files/delete ...");
		String device = request.getHeader("deviceName");

		int pagNum = 0;
		int rowsPerPage = 0;

		try {
			String pagNumber = request.getHeader("pageNumber");
			pagNum = Integer.parseInt(pagNumber);
		} catch (NumberFormatException e) {
			logger.trace(NUMBER_FORMAT_EXCEPTION + e);
			logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
		}

		try {
			String rows = request.getHeader("rows");
			rowsPerPage = Integer.parseInt(rows);
		} catch (NumberFormatException e) {
			logger.trace(NUMBER_FORMAT_EXCEPTION + e);
			logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
			return null;
		}

		try {
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			User userObj = authorizationTokens.getUser();
			String user = userObj.getUserName();
			// The list element is also passed to the service, together with the user name, the
			// deviceName header and the User.
			List<FileElement> fileList = resourceService.getDeletedResourceFiles(cloudId, cloudNameTemp, pagNum,
					rowsPerPage, user, device, fileListElement, userObj);

			fileListElement.setFileElementList(fileList);
			modelAndView.addObject(fileListElement);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while getting deleted resources " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while getting deleted resources " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

		return modelAndView;
	}

	/**
	 * Renames one entry. The path and newFileName headers are Base64, and parsing errors throw
	 * BaseException before the try, so they get no status from this method. Checks in order: the
	 * record must exist (else 403), a folder must pass the areSyncFilesInBlukrypt check (else
	 * 445), and the same folder must not hold the new name (else 411). Success updates the index,
	 * withdraws shares and answers 200; a null result gives 500.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/rename", method = RequestMethod.POST)
	public void renameResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/rename ...");
		String path = request.getHeader("path");
		path = decodeBase64UTFString(path);
		String newFileName = request.getHeader("newFileName");
		newFileName = decodeBase64UTFString(newFileName);
		if (StringUtils.isBlank(path) || StringUtils.isBlank(newFileName)) {
			logger.debug("PATH IS NULL");
			throw new BaseException("Invalid file path.");
		}

		String[] params = path.split("/");
		if (params.length <= 1) {
			logger.debug(BAD_PATH);
			throw new BaseException(INVALID_FILE_NAME);
		}

		String fileName = params[params.length - 1];
		if (StringUtils.isBlank(fileName)) {
			logger.debug(NULL_FILE_NAME);
			throw new BaseException(INVALID_FILE_NAME);
		}
		String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

		logger.debug("Calling delete for fileName: " + fileName + RELATIVE_PATH + relativePath + " : " + newFileName);
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName1)) {
				return;
			}
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(), params)) {
				return;
			}
			String userName = authorizationTokens.getUser().getUserName();
			User user = null;
			MiniCloud miniCloud = null;
			String userNameVal = userName;
			boolean isPathInsideMC = isPathInsideMC(cloudId, relativePath);
			if (isPathInsideMC) {
				String mcName = getMCName(relativePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
				userNameVal = "";
			} else {
				user = managementService.getUserDetails(cloudId, cloudName, userName);
			}
			BackUpImage backUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userNameVal, cloudNameTemp,
					fileName, relativePath, user, miniCloud);

			if (backUpImage == null) {
				logger.debug(fileName + " RECORD does not exist ... " + path);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			boolean areFilesInBlukrypt = false;
			// Only folders are checked; for files the flag stays false.
			if (backUpImage.isFolder() || (backUpImage.isFolder() && isPathInsideMC)) {
				String pathVal = relativePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
				areFilesInBlukrypt = resourceService.areSyncFilesInBlukrypt(cloudId, cloudName, userNameVal,
						backUpImage.getDevicePath(), backUpImage.getFileName(), user, miniCloud);
			}
			if (areFilesInBlukrypt) {
				logger.error(FILES_NOT_MOVED_TO_BLUKRYPT);
				response.setStatus(445);
				return;
			}
			String mobileHeader = request.getHeader(IS_MOBILE);
			logger.debug(isPathInsideMC + " Mobile header flag  ... " + mobileHeader);
			boolean isMobile = Boolean.parseBoolean(mobileHeader);
			String deviceName = "Portal";
			if (isMobile) {
				deviceName = request.getHeader(DEVICE_NAME);
			}
			// Looks for an entry with the new name in the same parent folder.
			BackUpImage existingBackUpImage = resourceService.getExistingSyncBackUpImageForFolder(cloudId, userName,
					cloudNameTemp, newFileName, relativePath, user, miniCloud);
			if (existingBackUpImage != null) {
				logger.debug(newFileName + RECORD_EXISTS_ERROR + relativePath);
				response.setStatus(411);
				return;
			}
			ShareAndSearchDLTO shareAndSearchDLTO = resourceService.renameResourceFile(cloudId, cloudNameTemp,
					cl.getCloud(), relativePath, fileName, newFileName, userName, deviceName, isPathInsideMC,
					backUpImage.isFolder());

			if (shareAndSearchDLTO != null) {
				addSearchIndexToTable(cl.getCloud(), shareAndSearchDLTO.getSearchIndexs());
				resourceService.unShareFileList(cloudNameTemp, shareAndSearchDLTO.getSharedFileNames(),
						shareAndSearchDLTO.getSharedDevicePaths());
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (DataAccessException e) {
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileOperationException e) {
			logger.trace("FileOperationException" + e);
			logger.error("FileOperationException" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	public void moveResource() {
	}

	/**
	 * Single-entry copy route. The license result is used without checkLicense, and
	 * copyResourceFile does the work, with the destination taken from the destinationPath header.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/files/copy", method = RequestMethod.POST)
	public void copyResource(@PathVariable("cloudName") String cloudName, @RequestBody FileElement fileElement,
			HttpServletRequest request, HttpServletResponse response) {
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}

		logger.debug(INSIDE_SINGLE_FILE_COPY);
		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);
		copyResourceFile(cloudName, fileElement, request, response, isMobile);
	}

	/**
	 * Copies several entries to the folder named in the Base64 destinationPath header. Each Base64
	 * body path is parsed, its ownership decided, and the entry found with
	 * validateResourceFileForCopy; missing entries are skipped. If a selected folder fails the
	 * areSyncFilesInBlukrypt check, the loop stops and the request answers 445 with nothing
	 * copied. Otherwise copyResourceFile runs for each entry on the shared response.
	 */
	@RequestMapping(value = "cloud/{cloudName}/selected/files/copy", method = RequestMethod.POST)
	public void copySelectedResource(@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> selectedPaths, HttpServletRequest request, HttpServletResponse response) {

		logger.debug(" inside multiple  file copy .. ");
		List<FileElement> fileElements = new ArrayList<FileElement>();
		int i = 0;

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}

		Cloud cloud = cl.getCloud();
		int cloudId = cloud.getCloudId();
		boolean isFilesInBlukrypt = false;
		for (String path : selectedPaths) {
			path = decodeBase64UTFString(path);
			logger.debug("Decoded path : " + path);
			if (StringUtils.isBlank(path)) {
				logger.debug(PATH + path);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));
			logger.debug("@@@@@@  Calling selected/files/copy: " + fileName + RELATIVE_PATH + relativePath);
			String userName = authorizationTokens.getUser().getUserName();
			User user = null;
			MiniCloud miniCloud = null;
			logger.debug("@@@@@@  ispathinsidemc........" + path);
			// Ownership here is tested on the full path, so selecting a mini cloud's own top
			// folder, such as Root/Team, also counts as inside it.
			boolean isPathInsideMC = isPathInsideMC(cloudId, path);
			if (isPathInsideMC) {
				userName = "";
				String mcName = getMCName(path);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				user = managementService.getUserDetails(cloudId, cloudName, userName);
			}
			logger.debug("@@@@@@ after ispathinsidemc........" + userName);
			FileRevisionElement file = resourceService.validateResourceFileForCopy(cloudId, userName, cloudName,
					fileName, relativePath, user, miniCloud);
			// Entries not found are skipped before the counter, so i counts only entries queued
			// for copying.
			if (file == null) {
				continue;
			}
			String pathVal = relativePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			logger.debug(
					"@@@@@@  Calling validateResourceFileForCopy  " + file.isFolder() + " with path and file name : "
							+ pathVal);
			// Only a folder can set the flag. Once it is true the loop stops, so later paths are
			// never looked up.
			if (file.isFolder() || (file.isFolder() && isPathInsideMC)) {
				isFilesInBlukrypt = resourceService.areSyncFilesInBlukrypt(cloudId, cloudName, userName,
						file.getFileCompletePath(), file.getFileName(), user, miniCloud);
			}
			if (isFilesInBlukrypt) {
				break;
			}
			fileElements.add(file);
			i++;
		}

		if (isFilesInBlukrypt) {
			logger.error(FILES_NOT_MOVED_TO_BLUKRYPT);
			response.setStatus(445);
			return;
		}
		logger.debug(TOTAL_FILES + i);
		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);

		for (FileElement fileElement : fileElements) {
			if (fileElement == null) {
				continue;
			}
			logger.debug(INSIDE_SINGLE_FILE_COPY + fileElement.getFileName());
			copyResourceFile(cloudName, fileElement, request, response, isMobile);
		}
	}

	/**
	 * Copies one entry to the folder in the destinationPath header (Base64). Order: source path
	 * and name present, license with storage limits, token, mini cloud access for the source and
	 * destination segments, device attachment, ownership of each side, source record exists (403),
	 * destination folder exists (403), no same-named entry at the destination (411). Then it
	 * copies and writes an audit entry. BaseException answers with its own error status.
	 */
	private void copyResourceFile(String cloudName, FileElement fileElement, HttpServletRequest request,
			HttpServletResponse response, boolean isMobile) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling copyResourceFile ...");
		String destinationPath = request.getHeader("destinationPath");

		destinationPath = decodeBase64UTFString(destinationPath);

		try {
			String sourcePath = fileElement.getFileCompletePath();
			String sourceFileName = fileElement.getFileName();

			// An empty source path or name returns without changing the status.
			if (sourcePath.length() <= 0 || sourceFileName.length() <= 0) {
				return;
			}

			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			userName1 = null;
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName1)) {
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);

			String[] sourceParams = sourcePath.split("/");
			String[] destinationParams = destinationPath.split("/");
			if (sourceParams.length < 1 || destinationParams.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(),
					sourceParams)) {
				return;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(),
					destinationParams)) {
				return;
			}

			if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
				return;
			}

			User user = authorizationTokens.getUser();
			User sourceUser = null;
			User destinationUser = null;
			logger.debug(sourcePath + " ...... before checking  ........... " + sourceFileName);
			String userName = user.getUserName();
			MiniCloud sourceMiniCloud = null;
			MiniCloud destinationMiniCloud = null;

			// Source and destination ownership are decided separately, so a copy may go from a
			// personal folder into a mini cloud or the other way.
			boolean isSourcePathInsideMC = isPathInsideMC(cloudId, sourcePath);
			String mcName = "";
			if (isSourcePathInsideMC) {
				userName = "";
				mcName = getMCName(sourcePath);
				sourceMiniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				sourceUser = user;
			}

			boolean isDestPathInsideMC = isPathInsideMC(cloudId, destinationPath);
			logger.debug("...destpath...." + isDestPathInsideMC);
			// A destination mini cloud that does not allow uploads gives 405. mcName is
			// overwritten here, so the audit names the destination mini cloud when there is one
			// and the source mini cloud otherwise.
			if (isDestPathInsideMC) {
				mcName = getMCName(destinationPath);
				if (!StringUtils.isEmpty(mcName)) {
					destinationMiniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
					if (destinationMiniCloud != null && !destinationMiniCloud.isAllowUpload()) {
						response.setStatus(405);
						logger.error(mcName + "..minicloud upload limit reached...");
						return;
					}
				}
			} else {
				destinationUser = user;
			}

			logger.debug(isSourcePathInsideMC + " ...... Path and user  ........... " + userName);
			BackUpImage image = resourceService.getExistingSyncBackUpImage(cloudId, userName, cloudNameTemp,
					fileElement.getFileName(), fileElement.getFileCompletePath(), sourceUser, sourceMiniCloud);
			if (image == null) {
				logger.debug(fileElement.getFileName() + " RECORD does not copy exist ... " + destinationPath);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// checkValidSyncFileOrNot treats the destination as a folder. A single-segment path
			// must exist or be the root name; a longer one is split into parent and name and
			// looked up.
			image = checkValidSyncFileOrNot(destinationPath, cloudId, cloudNameTemp, userName, destinationUser,
					destinationMiniCloud);
			if (image == null) {
				logger.debug(sourceFileName + " RECORD destination does not exist ... " + destinationPath);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// For a mini cloud destination, the clash check uses userName, which is blank only
			// when the source was also in a mini cloud. For a personal destination it uses the
			// token user's name.
			BackUpImage existingSyncBackUpImage;
			if (destinationMiniCloud != null) {
				existingSyncBackUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userName, cloudName,
						fileElement.getFileName(), destinationPath, destinationUser, destinationMiniCloud);
			} else {
				existingSyncBackUpImage = resourceService.getExistingSyncBackUpImage(cloudId, user.getUserName(),
						cloudName, fileElement.getFileName(), destinationPath, destinationUser, destinationMiniCloud);
			}

			if (existingSyncBackUpImage == null) {
				boolean isSearchEnabled = false;
				Cloud cloud = cl.getCloud();
				if (cloud != null && cloud.getContentSearchEnabled() == 1) {
					SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloudId,
							authorizationTokens.getUser().getSyncPolicyName());
					if (syncPolicy != null && syncPolicy.isContentIndexEnabled()) {
						isSearchEnabled = true;
					}
				}
				// The service receives both owners, both mini clouds, the source mini cloud flag
				// and the search flag; a null result gives 500.
				List<SearchIndex> searchIndexs = resourceService.copyResourceFile(cloudId, cloudNameTemp,
						cl.getCloud(), fileElement, destinationPath,
						authorizationTokens.getUser().getUserName(), isSourcePathInsideMC, sourceUser, destinationUser,
						sourceMiniCloud, destinationMiniCloud, isSearchEnabled);
				if (searchIndexs != null) {
					addSearchIndexToTable(cl.getCloud(), searchIndexs);
					userName = authorizationTokens.getUser().getUserName();
					String action = "copied";
					String additionalInfo = " from " + sourcePath + " to " + destinationPath;
					String ip = request.getHeader("ip");
					String osType = request.getHeader("osType");
					String browser = request.getHeader("browser");
					logger.debug(" ip ostype, browser .................. " + ip + ".. " + osType + "...." + browser);

					// When any of ip, osType or browser is present, all three values are appended
					// to the audit text after the from/to part.
					if (!StringUtils.isEmpty(ip) || !StringUtils.isEmpty(osType) || !StringUtils.isEmpty(browser)) {

						additionalInfo = additionalInfo + " from the ip address " + ip + " using the domain Name "
								+ browser + " and the OS Type was " + osType;
					}
					String deviceName = "Portal";
					if (isMobile) {
						deviceName = request.getHeader(DEVICE_NAME);
					}

					// The mini cloud audit variant is used whenever mcName is non-empty. Both
					// variants record the source name and source path.
					if (!StringUtils.isEmpty(mcName)) {
						auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudNameTemp, action, userName,
								sourceFileName, deviceName, System.currentTimeMillis(), sourcePath, additionalInfo,
								PCActionTypes.FILE_COPY.getActionTypeValue(), mcName);
					} else {
						auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, action, userName,
								sourceFileName, deviceName, System.currentTimeMillis(), sourcePath, additionalInfo,
								PCActionTypes.FILE_COPY.getActionTypeValue());
					}
					response.setStatus(HttpServletResponse.SC_OK);
				} else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} else {
				logger.debug(fileElement.getFileName() + RECORD_EXISTS_ERROR + destinationPath);
				response.setStatus(411);
			}
		} catch (DataAccessException | FileOperationException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_COPY + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_COPY + e.getMessage());
			response.setStatus(e.getErrorStatus());
		}
	}

	/**
	 * Single-entry move route. It always passes false as the source mini cloud flag, so
	 * cutPasteResourceFile treats the source as a personal path.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/files/cut", method = RequestMethod.POST)
	public void cutPasteResource(@PathVariable("cloudName") String cloudName, @RequestBody FileElement fileElement,
			HttpServletRequest request, HttpServletResponse response) {

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		
		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}
		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);
		cutPasteResourceFile(cloudName, fileElement, request, response, false, isMobile);
	}

	/**
	 * Moves several entries to the folder in the destinationPath header, with the same lookup loop
	 * and 445 rule as copySelectedResource. Here lookups use validateResourceFile with ownership
	 * decided from the folder part, and i counts every path, found or not.
	 */
	@RequestMapping(value = "cloud/{cloudName}/selected/files/cut", method = RequestMethod.POST)
	public void cutPasteSelectedResource(@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> selectedPaths, HttpServletRequest request, HttpServletResponse response) {

		logger.debug(" inside multiple file cut .. ");
		List<FileElement> fileElements = new ArrayList<FileElement>();
		int i = 0;

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}

		Cloud cloud = cl.getCloud();
		int cloudId = cloud.getCloudId();
		boolean isPathInsideMC = false;
		boolean isFilesInBlukrypt = false;
		for (String path : selectedPaths) {
			path = decodeBase64UTFString(path);
			logger.debug("Decoded path : " + path);
			i++;

			if (StringUtils.isBlank(path)) {
				logger.debug(PATH + path);
				throw new BaseException(INVALID_REQUEST);
			}

			String[] params = path.split("/");
			if (params.length <= 1) {
				logger.debug(BAD_PATH);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String fileName = params[params.length - 1];
			if (StringUtils.isBlank(fileName)) {
				logger.debug(NULL_FILE_NAME);
				throw new BaseException(INVALID_FILE_NAME);
			}

			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);
			String relativePath = path.substring(0, path.length() - (fileName.length() + 1));

			logger.debug(CALLING_DELETE + fileName + RELATIVE_PATH + relativePath);
			isPathInsideMC = isPathInsideMC(cloudId, relativePath);
			String userName = authorizationTokens.getUser().getUserName();
			MiniCloud miniCloud = null;
			User user = null;
			if (isPathInsideMC) {
				userName = "";
				String mcName = getMCName(relativePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				user = authorizationTokens.getUser();
			}

			FileRevisionElement file = resourceService.validateResourceFile(cloudId, userName, cloudName, fileName,
					relativePath, user, miniCloud);
			if (file == null) {
				continue;
			}

			if (file.isFolder() || (file.isFolder() && isPathInsideMC)) {
				String pathVal = relativePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
				isFilesInBlukrypt = resourceService.areSyncFilesInBlukrypt(cloudId, cloudName, userName,
						file.getFileCompletePath(), file.getFileName(), user, miniCloud);
			}

			if (isFilesInBlukrypt) {
				break;
			}

			fileElements.add(file);
		}

		logger.debug(TOTAL_FILES + i);

		if (isFilesInBlukrypt) {
			logger.error(FILES_NOT_MOVED_TO_BLUKRYPT);
			response.setStatus(445);
			return;
		}

		String mobileHeader = request.getHeader(IS_MOBILE);
		logger.debug(MOBILE_HEADER_LOG + mobileHeader);
		boolean isMobile = Boolean.parseBoolean(mobileHeader);
		for (FileElement fileElement : fileElements) {
			logger.debug(" cutpaste  .... " + i);
			// The mini cloud flag is recomputed from each entry's own folder. The loop variable
			// holds only the value from the last path examined.
			cutPasteResourceFile(cloudName, fileElement, request, response,
					isPathInsideMC(cloudId, fileElement.getFileCompletePath()), isMobile);
		}
	}

	/**
	 * Moves one entry. Source ownership comes from the isPathInsideMC argument rather than from
	 * the path, there is no device-attachment check, and a destination equal to the entry's own
	 * path is refused with 403. Success withdraws the shares of moved files and writes a
	 * FILE_CUT_PASTE audit entry.
	 */
	private void cutPasteResourceFile(String cloudName, FileElement fileElement, HttpServletRequest request,
			HttpServletResponse response, boolean isPathInsideMC, boolean isMobile) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/cut ...");

		ShareAndSearchDLTO shareAndSearchDLTO = null;
		String destinationPath = request.getHeader("destinationPath");

		destinationPath = decodeBase64UTFString(destinationPath);

		try {
			String sourcePath = fileElement.getFileCompletePath();
			String sourceFileName = fileElement.getFileName();

			logger.debug(sourcePath + " filepath and filename ........ " + sourceFileName);
			if (sourcePath.length() <= 0 || sourceFileName.length() <= 0) {
				return;
			}
			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			userName1 = null;
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName1)) {
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			String[] sourceParams = fileElement.getFileCompletePath().split("/");
			String[] destinationParams = destinationPath.split("/");

			if (sourceParams.length < 1 || destinationParams.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(),
					sourceParams)) {
				return;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, authorizationTokens.getUser(),
					destinationParams)) {
				return;
			}
			User sourceUser = null;
			User destinationUser = null;
			MiniCloud sourceMiniCloud = null;
			MiniCloud destinationMiniCloud = null;
			String userName = authorizationTokens.getUser().getUserName();
			String userNameVal = userName;
			if (isPathInsideMC) {
				userNameVal = "";
				String mcName = getMCName(sourcePath);
				sourceMiniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				sourceUser = authorizationTokens.getUser();
			}

			boolean isDestPathInsideMC = isPathInsideMC(cloudId, destinationPath);
			logger.debug("...destpath...." + isDestPathInsideMC);
			String mcName = "";

			// mcName starts as the source mini cloud and is replaced by the destination's when the
			// destination lies in one, as in copyResourceFile.
			if (isPathInsideMC) {
				mcName = getMCName(fileElement.getFileCompletePath());
			}
			if (isDestPathInsideMC) {
				mcName = getMCName(destinationPath);
				if (!StringUtils.isEmpty(mcName)) {
					destinationMiniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
					if (destinationMiniCloud != null && !destinationMiniCloud.isAllowUpload()) {
						response.setStatus(405);
						logger.error(mcName + "..minicloud upload limit reached...");
						return;
					}
				}

			} else {
				destinationUser = authorizationTokens.getUser();
			}

			BackUpImage backUpImage = checkValidSyncFileOrNot(destinationPath, cloudId, cloudNameTemp, userName,
					destinationUser, destinationMiniCloud);
			// For example, moving Old from Root/Docs to Root/Docs/Old is refused.
			boolean isNotValidPath = isDestinationAndSourcePathSame(destinationPath, fileElement);
			if (backUpImage == null || isNotValidPath) {
				logger.debug(fileElement.getFileName() + " RECORD does not cutPasteResource exist ... "
						+ destinationPath + " .... image..." + backUpImage);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// For a mini cloud destination, the owner name is userNameVal, which is blank only for
			// a mini cloud source; otherwise it is the token user's name.
			BackUpImage existingSyncBackUpImage;
			if (destinationMiniCloud != null) {
				existingSyncBackUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userNameVal, cloudNameTemp,
						fileElement.getFileName(), destinationPath, destinationUser, destinationMiniCloud);
			} else {
				existingSyncBackUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userName, cloudNameTemp,
						fileElement.getFileName(), destinationPath, destinationUser, destinationMiniCloud);
			}

			if (existingSyncBackUpImage == null) {
				boolean isSearchEnabled = false;
				Cloud cloud = cl.getCloud();
				if (cloud != null && cloud.getContentSearchEnabled() == 1) {
					SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloudId,
							authorizationTokens.getUser().getSyncPolicyName());
					if (syncPolicy != null && syncPolicy.isContentIndexEnabled()) {
						isSearchEnabled = true;
					}
				}
				shareAndSearchDLTO = resourceService.moveResourceFile(cloudId, cloudNameTemp, cl.getCloud(),
						fileElement, destinationPath,
						userName, isPathInsideMC, sourceUser, destinationUser, sourceMiniCloud, destinationMiniCloud,
						isSearchEnabled);

				if (shareAndSearchDLTO != null) {
					resourceService.unShareFileList(cloudNameTemp, shareAndSearchDLTO.getSharedFileNames(),
							shareAndSearchDLTO.getSharedDevicePaths());

					String action = "cut/paste";
					String additionalInfo = " from " + sourcePath + " to " + destinationPath;
					String ip = request.getHeader("ip");
					String osType = request.getHeader("osType");
					String browser = request.getHeader("browser");
					logger.debug(" ip ostype, browser .................. " + ip + ".. " + osType + "...." + browser);

					if (!StringUtils.isEmpty(ip) || !StringUtils.isEmpty(osType) || !StringUtils.isEmpty(browser)) {

						additionalInfo = additionalInfo + " from the ip address " + ip + " using the domain Name "
								+ browser + " and the OS Type was " + osType;
					}
					
					String deviceName = "Portal";
					
					if(isMobile) {
						
						deviceName = request.getHeader(DEVICE_NAME);
					}
					
					// The mini cloud audit records the source name and path; the personal one
					// records the entry name and the destination path.
					if (!StringUtils.isEmpty(mcName)) {
						auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudNameTemp, action, userName,
								sourceFileName, deviceName, System.currentTimeMillis(), sourcePath, additionalInfo,
								PCActionTypes.FILE_CUT_PASTE.getActionTypeValue(), mcName);
					} else {
						auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, action, userName,
								fileElement.getFileName(), deviceName, System.currentTimeMillis(), destinationPath,
								additionalInfo, PCActionTypes.FILE_CUT_PASTE.getActionTypeValue());
					}

					response.setStatus(HttpServletResponse.SC_OK);
				} else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} else {
				logger.debug(fileElement.getFileName() + RECORD_EXISTS_ERROR + destinationPath);
				response.setStatus(411);
			}
		} catch (DataAccessException | FileOperationException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_CUT_PASTE + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_CUT_PASTE + e.getMessage());
			response.setStatus(e.getErrorStatus());
		}

	}

	/**
	 * True only when the destination equals folder/name of the entry exactly, letter case
	 * included. An empty or null destination gives false.
	 */
	private boolean isDestinationAndSourcePathSame(String destinationPath, FileElement fileElement) {
		if (!StringUtils.isEmpty(destinationPath)) {
			String sourcePath = fileElement.getFileCompletePath() + "/" + fileElement.getFileName();
			logger.debug(sourcePath + "  CUT PASTE SOURCE AND DESTINATION " + destinationPath);
			if (destinationPath.equals(sourcePath)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the root directory summary built by directoryService. The license element is marked
	 * share-within-org when any customisable detail is named Share within Organization, ignoring
	 * case. On errors an ErrorElement is added (with the error code for BaseException), and the
	 * view is still returned.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/root", method = RequestMethod.GET)
	public ModelAndView getRootFileDirectoryDetails(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/root ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}

			Cloud cloud = cl.getCloud();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			logger.debug("calling /files/root  token ..." + token);
			if (!performAuthorization(cloud.getCloudId(), cloud.getCloudName(), token, response, userName)) {
				return null;
			}

			cloudNameTemp = cl.getCloud().getCloudName();

			String params = request.getParameter("cloudParams");
			if(params == null || params.isEmpty())
				params = "home";
			// cloudParams is a comma list that defaults to home when absent or empty. For example,
			// home,shared gives [home, shared].
			String[] getParams=params.split(",");
			CloudBasicElement cloudInfo = directoryService.getCloudParentDirectoryDetails(cloud.getCloudId(),
					cloudNameTemp, cloud, getParams);
			List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
			for (CloudCustomisableDetails customisableDetails : list) {
				if ("Share within Organization".equalsIgnoreCase(customisableDetails.getName())) {
					cloudInfo.getLiscenseElement().setShareWithinOrgEnabled(true);
				}

			}
			logger.error("cloudInfo ............ " + cloudInfo.getSpaceUsed());
			modelAndView.addObject(cloudInfo);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while getting root file directory details " + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);

			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting root file directory details " + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	/**
	 * Asks the service whether an operation on a file or folder stays within the given limits; the
	 * answer is 200 if allowed and 406 if not. fileType must be folder or file, in any case, or
	 * the answer is 400. Missing path or fileType also gives 400.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/operation/validate", method = RequestMethod.GET)
	public void validateFilesRequest(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		String cloudNameTemp = cloudName;
		modelAndView.setViewName("xmlview");
		logger.debug("/files/operation/validate ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}

			Cloud cloud = cl.getCloud();

			cloudNameTemp = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloud.getCloudId(), cloudNameTemp, token, response, userName)) {
				return;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloud.getCloudId(),
					cloudNameTemp, token);

			String path = request.getHeader("path");
			String type = request.getHeader("fileType");

			if (StringUtils.isBlank(path) || StringUtils.isBlank(type)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			boolean isfolder;
			if ("folder".equalsIgnoreCase(type)) {
				isfolder = true;
			} else if ("file".equalsIgnoreCase(type)) {
				isfolder = false;
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String sizeLimit = request.getHeader("sizeLimit");
			String filesLimit = request.getHeader("filesLimit");

			// Limits default differently. A missing filesLimit becomes 0, while a missing
			// sizeLimit fails to parse and stays -1. Non-numeric text leaves either at -1. For
			// example, sizeLimit absent and filesLimit 5 give (-1, 5).
			if (StringUtils.isEmpty(filesLimit)) {
				filesLimit = "0";
			}

			int sizeAllowed = -1;
			int filesAllowed = -1;

			try {
				sizeAllowed = Integer.parseInt(sizeLimit);
			} catch (NumberFormatException e) {
				logger.trace(NUMBER_FORMAT_EXCEPTION + e);
				logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
			}

			try {
				filesAllowed = Integer.parseInt(filesLimit);
			} catch (NumberFormatException e) {
				logger.trace(NUMBER_FORMAT_EXCEPTION + e);
				logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
			}

			// The user name comes from the token record, not the header.
			boolean allowed = resourceService.getvalidateFilesRequests(cloud.getCloudId(),
					authorizationTokens.getUser().getUserName(), cloudNameTemp, sizeAllowed, filesAllowed, path,
					isfolder);
			if (allowed) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
			}
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while validating file request " + e.getMessage());

			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while validating file request " + e.getMessage());

			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Mobile listing, always returned as jsonview. Unlike getChildrenForFolder, the path header is
	 * used raw with no trailing-slash trim, and deleted entries are never shown. The mini cloud
	 * check uses the name in the User passed to performAuthorization. Entries are grouped into
	 * mini clouds, folders and files by createMiniCloudElementList.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/child/mobile", method = RequestMethod.GET)
	public ModelAndView getChildrenForFolderForMobile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		String cloudNameTemp = cloudName;
		logger.trace("calling /files/child ...");
		User user = new User();
		String folderPath = request.getHeader("path");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
				return null;
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
					cloudNameTemp, token);
			List<MiniCloudElement> cloudRestrictedElementList = null;
			List<MiniCloudElement> cloudUserElementList = null;

			String[] params = folderPath.split("/");
			if (params.length < 1) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			if (!validateMiniCloudByName(response, cloudId, cloudNameTemp, user.getUserName(), params)) {
				return null;
			}

			// Same root-only computation of restricted and member mini clouds as in
			// getChildrenForFolder.
			if (folderPath.equalsIgnoreCase("ZallaVia")) {
				cloudRestrictedElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, cloudNameTemp)
						.getMiniClouds();
				cloudUserElementList = miniCloudAccessControlService
						.getAllMiniCloudsForUser(cloudId, cloudNameTemp, authorizationTokens.getUser().getUserId())
						.getMiniClouds();
				cloudRestrictedElementList.removeAll(cloudUserElementList);
			}

			int skipValue = request.getIntHeader("skipValue");
			logger.debug(" SKIP VALUE .................. " + skipValue);
			List<MiniCloudFileElement> fileList = resourceService.getChildren(cloudId, cloudNameTemp, folderPath,
					skipValue, cloudRestrictedElementList, cloudUserElementList,
					authorizationTokens.getUser().getUserName(), authorizationTokens.getUser().getUserId(), false);
			MiniCloudFileListJsonElement miniCloudFileListElement = createMiniCloudElementList(fileList);

			modelAndView.addObject(miniCloudFileListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while getting children for folder for mobile " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while getting children for folder for mobile " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
	}

	/**
	 * Splits listing entries into three groups, each sorted by lower-cased name. Ids are numbered
	 * per group in input order before sorting, so after sorting they need not ascend. For example,
	 * files b.txt then A.txt get File-1 and File-2 and come out as A.txt (File-2), b.txt (File-1).
	 */
	private MiniCloudFileListJsonElement createMiniCloudElementList(List<MiniCloudFileElement> fileList) {
		List<MiniCloudJsonElement> miniCloudElements = new ArrayList<MiniCloudJsonElement>();
		List<FileJsonElement> fileElements = new ArrayList<FileJsonElement>();
		List<FolderInfoJsonElement> folderElements = new ArrayList<FolderInfoJsonElement>();
		int miniCloudSize = 0;
		int fileSize = 0;
		int folderSize = 0;
		for (MiniCloudFileElement miniCloudFileElement : fileList) {
			// A mini cloud entry goes only to the mini cloud group whatever its folder flag,
			// because continue skips the checks below.
			if (miniCloudFileElement.isMinicloud()) {
				miniCloudSize++;
				MiniCloudJsonElement cloudElement = new MiniCloudJsonElement();
				cloudElement.setId("MC-" + miniCloudSize);
				cloudElement.setFileName(miniCloudFileElement.getFileName());
				miniCloudElements.add(cloudElement);
				continue;
			} else if (!miniCloudFileElement.isFolder() && !miniCloudFileElement.isMinicloud()) {
				fileSize++;
				FileJsonElement fileElement = new FileJsonElement();
				fileElement.setId("File-" + fileSize);
				fileElement.setFileName(miniCloudFileElement.getFileName());
				fileElement.setUserName(miniCloudFileElement.getFileUserOwner());
				// File times are formatted as dd-MMM-yyyy HH:mm a using the JVM's default time
				// zone and locale.
				Date date = new Date(miniCloudFileElement.getLastModifiedTimestamp());
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm a");
				String lastModifiedDate = dateFormat.format(date);
				fileElement.setLastModifiedTimestamp(lastModifiedDate);
				fileElements.add(fileElement);
			}
			if (miniCloudFileElement.isFolder()) {
				folderSize++;
				FolderInfoJsonElement folderInfoElement = new FolderInfoJsonElement();
				folderInfoElement.setId("Folder-" + folderSize);
				folderInfoElement.setFileName(miniCloudFileElement.getFileName());
				folderElements.add(folderInfoElement);
			}
		}
		MiniCloudFileListJsonElement miniCloudFileListJsonElement = new MiniCloudFileListJsonElement();
		Collections.sort(fileElements, new Comparator<FileJsonElement>() {
			@Override
			public int compare(FileJsonElement m1, FileJsonElement m2) {
				return new CompareToBuilder().append(m1.getFileName().toLowerCase(), m2.getFileName().toLowerCase())
						.toComparison();
			}
		});
		miniCloudFileListJsonElement.setFiles(fileElements);
		Collections.sort(folderElements, new Comparator<FolderInfoJsonElement>() {
			@Override
			public int compare(FolderInfoJsonElement m1, FolderInfoJsonElement m2) {
				return new CompareToBuilder().append(m1.getFileName().toLowerCase(), m2.getFileName().toLowerCase())
						.toComparison();
			}
		});
		miniCloudFileListJsonElement.setFolders(folderElements);
		Collections.sort(miniCloudElements, new Comparator<MiniCloudJsonElement>() {
			@Override
			public int compare(MiniCloudJsonElement m1, MiniCloudJsonElement m2) {
				return new CompareToBuilder().append(m1.getFileName().toLowerCase(), m2.getFileName().toLowerCase())
						.toComparison();
			}
		});
		miniCloudFileListJsonElement.setMiniclouds(miniCloudElements);
		return miniCloudFileListJsonElement;
	}

	/**
	 * Multipart upload. The MD5 of the part is computed as lowercase hex, the part is written to
	 * the cloud's default upload directory, and a FileElement built from URL-decoded form fields
	 * goes to fileUpload as a mobile upload with no User or MiniCloud. userName here is a form
	 * parameter, not a header.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/files/mobile/upload", method = RequestMethod.POST)
	public void uploadFileForMobile(@PathVariable("cloudName") String cloudName,
			@RequestParam("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response)
			throws IllegalStateException, IOException {

		logger.debug("@@@@@@@@ calling /files/child ... upload file ");
		String deviceUUID = request.getParameter("deviceID");
		String devicePath = request.getParameter("uploadPath");
		String userName = request.getParameter("userName");

		InputStream input = file.getInputStream();
		String md5 = new String(Hex.encodeHex(DigestUtils.md5(input)));
		Cloud cloud = licenseService.getCloudDetails(cloudName);
		int cloudId = cloud.getCloudId();
		String token = request.getHeader("token");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}

		String path = registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(cloudName);
		String destinationPath = writeFileToTempUploadlocation(file, path);
		FileElement fileElement = new FileElement();
		// The name, upload path, checksum and owner are URL-decoded. The file is marked as
		// existing before it is handed on.
		fileElement.setFileName(URLDecoder.decode(file.getOriginalFilename(), UTF_8));
		fileElement.setFileCompletePath(URLDecoder.decode(devicePath, UTF_8));
		fileElement.setMd5checksum(URLDecoder.decode(md5, UTF_8));
		fileElement.setFileDeviceOwner(URLDecoder.decode(userName, UTF_8));
		fileElement.setExists(true);

		boolean isCreateFolder = isCreateFolder(request);

		fileUpload(cloudName, fileElement, response, userName, isCreateFolder, true, token, request, null, null);
		logger.debug(destinationPath + "  @@@@@@@@ end /files/child ... upload file " + deviceUUID);

	}

	/**
	 * Saves the part as path/decoded-name and returns that path. The name is URL-decoded before
	 * the plain-name test, so an encoded separator is still caught. For example, a%2Fb.txt decodes
	 * to a/b.txt and is refused with IOException. Missing directories are created first.
	 */
	private String writeFileToTempUploadlocation(MultipartFile file, String path) throws IOException {
		String originalFileName = URLDecoder.decode(file.getOriginalFilename(), UTF_8);
		if (!isPlainFileName(originalFileName)) {
			throw new IOException(INVALID_FILE_NAME);
		}
		String destinationPath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + originalFileName; 
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();

		File fileToUpload = new File(destinationPath);
		if (!fileToUpload.exists()) {
			fileToUpload.createNewFile();
		}
		file.transferTo(fileToUpload);
		return destinationPath;

	}

	/**
	 * True for a non-empty name that is neither . nor .. and contains no slash or backslash.
	 * report.pdf passes; .. and a\b fail; null fails at isNotEmpty.
	 */
	private static boolean isPlainFileName(String name) {
		return StringUtils.isNotEmpty(name) && !".".equals(name) && !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0;
	}

	/**
	 * Reads the isCreateFolder header. Absent or empty means false, and parseBoolean accepts only
	 * true, in any case.
	 */
	private boolean isCreateFolder(HttpServletRequest request) {
		String createFolderStr = request.getHeader("isCreateFolder");
		boolean isCreateFolder = false;
		if (!StringUtils.isEmpty(createFolderStr)) {
			isCreateFolder = Boolean.parseBoolean(createFolderStr);
		}
		return isCreateFolder;
	}

	/**
	 * Checks that a destination folder exists among consolidated images. A single-segment path
	 * counts when a record exists or it equals the root name, and an empty ConsolidatedImage is
	 * returned as a marker. Longer paths are split at the last slash, so Root/Docs/Sub gives Sub
	 * and Root/Docs, and the record found (or null) is returned. A null path gives null.
	 */
	@SuppressWarnings("unused")
	private ConsolidatedImage checkValidFileOrNot(String path, int cloudId, String cloudName, String userName) {
		String userNameVal = userName;
		if (path != null) {
			String[] params = path.split("/");
			if (params.length == 1) {
				String finalPath = path;
				boolean isPathInsideMC = isPathInsideMC(cloudId, finalPath);
				if (isPathInsideMC) {
					userNameVal = "";
				}
				boolean isRecordExists = resourceService.isDestinationPathExists(cloudId, userNameVal, cloudName,
						finalPath);
				if (isRecordExists || "ZallaVia".equalsIgnoreCase(finalPath)) {
					return new ConsolidatedImage();
				} else {
					logger.debug("  !!!!!!!!!!!!!!!!!!!!!!! ...root folder null.." + finalPath);
					return null;
				}
			}
			
			File f = new File(path);
			String finalFileName = f.getPath().substring(path.lastIndexOf('/') + 1, f.getPath().length());
			String finalPath =f.getPath().substring(0, f.getPath().lastIndexOf('/'));
			boolean isPathInsideMC = isPathInsideMC(cloudId, path);
			if (isPathInsideMC) {
				userNameVal = "";
			}
			logger.debug(" checkvalidfileornot ....." + path);
			ConsolidatedImage consolidatedImage = resourceService.getExistingConsolidatedImage(cloudId, userNameVal,
					cloudName, finalFileName, finalPath);
			return consolidatedImage;
		}
		return null;
	}

	/**
	 * Sync-record version of checkValidFileOrNot, used by copy and move to confirm the destination
	 * folder. It follows the same single-segment and split rules, but its lookups also take the
	 * User or MiniCloud owner. Callers only test the result for null, so the marker BackUpImage
	 * carries no data.
	 */
	private BackUpImage checkValidSyncFileOrNot(String path, int cloudId, String cloudName, String userName, User user,
			MiniCloud miniCloud) {
		String userNameVal = userName;
		if (path != null) {
			String[] params = path.split("/");
			// A root-level folder has no parent to split off, so only its existence is tested; the
			// fixed root name is accepted without a record.
			if (params.length == 1) {
				String finalPath = path;
				boolean isPathInsideMC = isPathInsideMC(cloudId, finalPath);
				if (isPathInsideMC) {
					userNameVal = "";
				}
				boolean isRecordExists = resourceService.isSyncDestinationPathExists(cloudId, userNameVal, cloudName,
						finalPath, user, miniCloud);
				if (isRecordExists || "ZallaVia".equalsIgnoreCase(finalPath)) {
					return new BackUpImage();
				} else {
					logger.debug("  !!!!!!!!!!!!!!!!!!!!!!! ...root folder null.." + finalPath);
					return null;
				}
			}
			
			File f = new File(path);
			String finalFileName = f.getPath().substring(path.lastIndexOf('/') + 1, f.getPath().length());
			String finalPath =f.getPath().substring(0, f.getPath().lastIndexOf('/'));
			boolean isPathInsideMC = isPathInsideMC(cloudId, path);
			if (isPathInsideMC) {
				userNameVal = "";
			}
			logger.debug(" checkvalidfileornot ....." + path);
			BackUpImage backUpImage = resourceService.getExistingSyncBackUpImage(cloudId, userNameVal, cloudName,
					finalFileName, finalPath, user, miniCloud);
			return backUpImage;
		}
		return null;
	}

	/**
	 * Forwards the download headers to the gateway host with an HTTPS GET, reads a
	 * SharedFileImageElement from the answer and hands it to shareDownloadFile. The method is
	 * synchronized, and a Spring controller is a single bean by default, so these requests run one
	 * at a time. The 200 set after shareDownloadFile is the final status unless the response was
	 * already committed; any exception gives 500.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	@RequestMapping(value = "/download/externalfile/", method = RequestMethod.GET)
	public synchronized void downloadFile(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("  INSIDE DOWNLOAD FILE  STARTED ....");

		String fileName = request.getHeader("file-name");
		String folderPath = request.getHeader("file-path");

		String deviceUUID = request.getHeader("deviceUUID");
		String cloudName = request.getHeader("cloudName");
		String userName = request.getHeader("userName");
		String backupId = request.getHeader("backupId");

		logger.debug(fileName + "  DOWNLOAD FILE folderPath Completed ...." + folderPath);
		logger.debug(userName + "  DOWNLOAD FILE " + deviceUUID + " Completed ...." + backupId);

		try {

			// The cloud name comes from a header, not the URL, and the license result is used
			// without checkLicense.
			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			String azrToken = request.getHeader("azuretToken");

			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			RestTemplate restTemplate = new RestTemplate();
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();

			// Both a JSON and an XML converter are registered so the gateway's answer can be read
			// in either form.
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			messageConverters.add(new MarshallingHttpMessageConverter());

			restTemplate.setMessageConverters(messageConverters);

			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("file-name", fileName);
			headers.add("file-path", folderPath);
			headers.add("deviceUUID", deviceUUID);
			headers.add("cloudName", cloudName);
			headers.add("backupId", backupId);

			HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

			String azureGatewayPath = privacyGatewayHost;
			String url = "https://" + azureGatewayPath + "/PrivacyGateway/ping1";

			ResponseEntity<SharedFileImageElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
					SharedFileImageElement.class);
			SharedFileImageElement sharedFileImageElement = result.getBody();
			logger.debug("RESPONSE VALUE >>>>>>>>>>>>>>>>>>>>>>>>>>>>  " + sharedFileImageElement);

			shareDownloadFile(cloudName, sharedFileImageElement, response);
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error(" Trying to Download ..... ");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}

	}

	/**
	 * Answers 200 when miniCloudName names a mini cloud of the cloud, otherwise 400; errors give
	 * 404. The isValidMiniCloud header is set on every path that reaches the end, including the
	 * error path. A failed license or token check returns before the header is set.
	 */
	@RequestMapping(value = "cloud/{cloudName}/validate/minicloud/{miniCloudName}/", method = RequestMethod.GET)
	public void validateMiniCloud(@PathVariable("cloudName") String cloudName,
			@PathVariable("miniCloudName") String miniCloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;
		logger.debug("/files/validate/minicloudName ...");
		Boolean isValidMiniCloud = false;
		try {
			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}

			Cloud cloud = cl.getCloud();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloud.getCloudId(), cloudNameTemp, token, response, userName)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();

			if (!StringUtils.isEmpty(miniCloudName)) {
				isValidMiniCloud = miniCloudAccessControlService.isMiniCloud(cloud.getCloudId(), cloudNameTemp,
						miniCloudName);
			}
			if (isValidMiniCloud) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ERROR trying to validate minicloud ..... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}

		response.setHeader("isValidMiniCloud", isValidMiniCloud.toString());

	}

	/**
	 * Sets 200 before the license and token checks, so 200 remains unless a later step replaces
	 * it.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/externalfiles/delete/", method = RequestMethod.DELETE)
	public void deleteExternalFileResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_OK);

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudName);
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}
	}

	/**
	 * Once the license check passes, answers 500 and logs that the file is not shared.
	 * DataAccessException gives 500 and BaseException 400; other exceptions set no status.
	 */
	public void shareDownloadFile(String cloudName, SharedFileImageElement sharedFileImageElement,
			HttpServletResponse response) {

		logger.debug("INSIDE shareDownloadFile ..");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(" File is not shared ...");
			return;

		} catch (DataAccessException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(" Data Access Exception  ..." + e.getMessage());

		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace("" + e);
			logger.error(" Bad Request Exception  ..." + e.getMessage());

		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error(" exception Request Exception  ..." + e);
		}

	}

	/**
	 * Sets the comment on one revision. The Base64 filePath header decides ownership: a mini cloud
	 * path passes the MiniCloud, otherwise the token's User is passed. revisionId is required (400
	 * without it), while comment may be absent. A blank filePath gives 409 through the
	 * BaseException handler.
	 */
	@RequestMapping(value = "cloud/{cloudName}/files/update/revision/comment", method = RequestMethod.POST)
	public void updateRevisionComment(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /files/revision/comment  ...");

		try {
			CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				return;
			}

			String encodedFilePath = request.getHeader("filePath");
			String filePath = decodeBase64UTFString(encodedFilePath);

			if (StringUtils.isBlank(filePath)) {
				logger.debug(PATH + filePath);
				throw new BaseException(INVALID_REQUEST);
			}

			User user = null;
			MiniCloud miniCloud = null;
			if (isPathInsideMC(cloudId, filePath)) {
				String mcName = getMCName(filePath);
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			} else {
				AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId,
						cloudNameTemp, token);
				user = authorizationTokens.getUser();
			}

			String revisionId = request.getHeader("revisionId");
			String comment = request.getHeader("comment");
			if (revisionId == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The revision is chosen by id alone; the path serves only to pick the owner passed to
			// the service.
			resourceService.updateRevisionComment(cloudId, cloudNameTemp, revisionId, comment, user, miniCloud);
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_UPDATING_REVISION_COMMENTS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_UPDATING_REVISION_COMMENTS + e.getMessage());
			response.setStatus(409);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_UPDATING_REVISION_COMMENTS + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Copies a stored file into the mobile downloads directory on the server. The token is checked
	 * by a direct lookup (401 when unknown) instead of performAuthorization. The file name must be
	 * plain (else 400) so the copy lands directly in that directory, and the record must exist for
	 * the token user (else 403). Success leaves the status unchanged and writes an audit entry
	 * with the deviceUUID header as the device.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/backup/download/mobile/file", method = RequestMethod.GET)
	public void downloadMobileFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudNameTemp = cloudName;
		String fileName = request.getHeader("file-name");
		String folderPath = request.getHeader("file-path");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		String deviceUUID = request.getHeader("deviceUUID");
		boolean requestSuccess = false;

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}

		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudNameTemp,
				token);
		if (authorizationTokens == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		if (!isPlainFileName(fileName)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		User user = authorizationTokens.getUser();
		ConsolidatedImage consolidatedImage = resourceService.getExistingConsolidatedImage(cloudId,
				user.getUserName(), cloudNameTemp, fileName, folderPath);
		if (consolidatedImage == null) {
			logger.debug(fileName + " RECORD does not exist ... " + folderPath);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// try-with-resources closes the service stream even if the copy fails; after a full read,
		// copy also closes both streams itself.
		try (BufferedInputStream inputStream = downloadService.downloadFile(cloudId, user.getUserName(), cloudNameTemp,
				folderPath, fileName)) {
			String mobileDownloadDir = mobileDownloadsDir;
			String downloadFilePath = mobileDownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			File downloadFile = new File(downloadFilePath);
			logger.debug(" FILE DOWNLOAD PATH ... " + downloadFilePath);
			// Parent directories and the file are created on first use. An existing file is
			// truncated and overwritten by FileOutputStream.
			if (!downloadFile.exists()) {
				downloadFile.getParentFile().mkdirs();
				downloadFile.createNewFile();
			}
			OutputStream os = new FileOutputStream(downloadFile);
			copy(inputStream, os);

			requestSuccess = true;

		} catch (ResourceFunnelException e) {
			logger.trace("" + e);
			logger.error("Exception while downloading mobile file " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (IOException ex) {
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("IOException" + ex);
			logger.error("IOException" + ex.getMessage());
		}

		if (requestSuccess) {
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "download started in mobile",
					user.getUserName(), fileName, deviceUUID, System.currentTimeMillis());
		}
	}

	/**
	 * Records a sync entry for a file uploaded through the portal flow, taking all file data from
	 * form parameters. file-name and file-path are Base64; is-exists and is-folder are parsed with
	 * Boolean.valueOf, so a missing value means false. The token is a form parameter, while
	 * userName for getAuthToken comes from the header; the userName parameter then replaces it for
	 * the entry and the audit.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/sync/portal/blukrypt/upload", method = RequestMethod.POST)
	public void insertEntryFromBlukrypt(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("INSIDE ResourceController sync1/upload ");
		String renamedConflictedOriginalFileName = null;
		String cloudNameTemp = cloudName;
		boolean requestSuccess = false;
		InputStream inputStream = null;
		FileElement fileElement = new FileElement();
		String token = request.getParameter("token");
		int miniCloudId = 0;

		// On a license failure, closeInputStreamIfExists is called on the request before
		// returning.
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			closeInputStreamIfExists(request);
			return;
		}
		Cloud cloud = cl.getCloud();
		cloudNameTemp = cloud.getCloudName();
		int cloudId = cloud.getCloudId();

		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}

		String filePath = "";
		String fileName = "";
		String fileMetadata = "";
		boolean isFileInfected = false;

		try {
			logger.debug(token + "!!!!! ..... " + request.getParameter("file-name"));
			fileElement.setFileName(decodeBase64UTFString(request.getParameter("file-name")));
			logger.debug(token + "getFileName..... " + fileElement.getFileName());
			fileElement.setMetaData(request.getParameter("meta-data"));
			fileElement.setFileCompletePath(decodeBase64UTFString(request.getParameter("file-path")));
			fileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
			fileElement.setMd5checksum(request.getParameter("fileMD5"));
			fileElement.setSize(request.getParameter("file-size"));
			final String gatewayName = request.getParameter("gatewayName");
			fileElement.setGatewayName(gatewayName);
			String osType = "Android";
			final String deviceUUID = request.getParameter("deviceUUID");
			userName = request.getParameter("userName");
			
			boolean isPathInsideMC = isPathInsideMC(cloudId, fileElement.getFileCompletePath());
			String isFileInfected1 = request.getParameter("isFileInfected");
			// isFileInfected stays false unless the parameter is present; Boolean.valueOf gives
			// true only for true in any case.
			if(!(StringUtils.isEmpty(isFileInfected1))) {
				isFileInfected = Boolean.valueOf(isFileInfected1);
			}
			logger.debug("..............isFileInfected.............." + isFileInfected);
			// The returned revision id goes back to the caller in the syncRevisionId header,
			// together with the mini cloud flag, before the audit is written.
			final String revisionId = resourceService.insertSyncEntryForFileUsingPortal(cloudId, cloudNameTemp, cloud,
					fileElement, userName, isPathInsideMC, deviceUUID, isFileInfected);
			
			logger.debug(gatewayName + " REVISION IDs ............... " + revisionId);

			response.setHeader("syncRevisionId", revisionId);
			response.setHeader("isFileUnderMiniCloud", Boolean.toString(isPathInsideMC));			
			response.setStatus(HttpServletResponse.SC_OK);
			String action = "uploaded";			
			String deviceName = "";
			// A deviceUUID of Portal is recorded as Portal; any other value is resolved to that
			// device's name for the audit.
			if("Portal".equals(deviceUUID)) {
				deviceName  = "Portal";
			} else {
				deviceName = resourceService.getDeviceNameByUUID(cloudId, cloudNameTemp, deviceUUID);
			}
			String mcName = "";
			if (isPathInsideMC) {
				mcName = getMCName(fileElement.getFileCompletePath());
			}
			logger.debug(mcName + "..... mcname and deviceName ............... " + deviceName);
			if (!StringUtils.isEmpty(mcName)) {
				auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudNameTemp, action, userName,
						fileElement.getFileName(), deviceName, System.currentTimeMillis(),fileElement.getFileCompletePath(), 
						PCActionTypes.FILE_UPLOAD.getActionTypeValue(), mcName);
			} else {				
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, action, userName,
						fileElement.getFileName(), deviceName, System.currentTimeMillis(), fileElement.getFileCompletePath(),
						PCActionTypes.FILE_UPLOAD.getActionTypeValue());
			}
			requestSuccess = true;
			
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.debug("IOException ", e);
			}
		}
	}

	/**
	 * Writes a FILE_UPLOAD_FAILED audit entry for a sync file that failed to upload. The recorded
	 * action is the fixed text Failed to upload, and the additional info is the fixed
	 * infected-file text. User, file, device and path come from form parameters. Failures give 500
	 * with the message in an errorMessage header.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/sync/portal/upload/audit", method = RequestMethod.POST)
	public void insertEntryForAUditFromBlukrypt(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("INSIDE ResourceController /sync/portal/upload/audit");
		String cloudNameTemp = cloudName;


		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			logger.debug("INside lice");
			return;
		}
		Cloud cloud = cl.getCloud();
		cloudNameTemp = cloud.getCloudName();
		int cloudId = cloud.getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azureToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azureToken)) {
			return;
		}
		try {
			logger.debug("INside try");
		String action = request.getParameter("action");
		action = "Failed to upload";		
		 userName = request.getParameter("userName");		 
		String fileName = request.getParameter("fileName");
		 String deviceName = request.getParameter("deviceName");
		 String filePath = request.getParameter("filePath");		 
		 // Backslashes become slashes, so Docs\a.txt is recorded as Docs/a.txt.
		 filePath = filePath.replace("\\", "/");		   		 
		 
		  String	 additionalInfo = " Infected file detected ";
				
		  auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId, cloudNameTemp, action,
						userName, fileName, deviceName, System.currentTimeMillis(), filePath, PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue(),
						additionalInfo);
		  logger.debug("INside try"+action+userName+fileName+filePath+deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("INside lice", e);
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Decodes Base64 text and reads the bytes as UTF-8. The input comes back unchanged only when
	 * the UTF-8 charset name is rejected; other decoding problems are not caught here.
	 */
	@Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), UTF_8);
			logger.debug("UnsupportedEncodingException");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Copies a stream through a 1024-byte buffer until read returns -1, then closes both streams.
	 * For example, a 2500-byte source read in full chunks is written as 1024, 1024 and 452 bytes.
	 */
	private void copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[1024];
		int i = 0;
		while ((i = is.read(b)) != -1) {
			os.write(b, 0, i);
		}
		is.close();
		os.close();
	}

	/**
	 * Records where a synced revision's content is stored. The syncRevisionId and storage-place
	 * headers are passed to the service, and the answer is 200 on success. syncRevisionId must be
	 * a 24-digit hex ObjectId string; otherwise the constructor throws IllegalArgumentException.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/update/sync/table", method = RequestMethod.POST)
	public void updateUploadStatusBackupTable(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;

		logger.debug("calling /update/sync/table ...");
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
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

			cloudNameTemp = cl.getCloud().getCloudName();

			String syncRevisionId = request.getHeader("syncRevisionId");
			String storagePlace = request.getHeader("storage-place");
			logger.debug("Sync revision ID from header:" + syncRevisionId + "storag place:" + storagePlace);
			resourceService.updateExternalStorageStatusOfFile(cloudId, cloudNameTemp, new ObjectId(syncRevisionId),
					storagePlace);

			logger.debug("status: 200 For Update external storage file status");
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while updating upload status backup table " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while updating upload status backup table " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * True when the second path segment names one of the cloud's mini clouds, ignoring case; for
	 * example, Root/team/a.txt matches a mini cloud named Team. An empty segment returns false
	 * without querying the service. Otherwise every call fetches the full mini cloud list by cloud
	 * id.
	 */
	private boolean isPathInsideMC(int cloudId, String path) {
		String mcNameFromPath = getMCName(path);
		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		List<MiniCloudElement> cloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, "")
				.getMiniClouds();
		boolean isPathInsideMC = false;
		for (MiniCloudElement miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}

	/**
	 * Returns the second slash-separated segment, or an empty string when there is none.
	 * Root/Team/x gives Team. /Team also gives Team, because the leading empty segment counts as
	 * the first. Root and Root/ give an empty string, because split drops trailing empty strings.
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if (list != null && list.length < 2) {
			return "";
		} else {
			return list[1];
		}
	}
	
	/**
	 * Returns the id and gateway name of the latest revision for the consId header as response
	 * headers. Both are empty strings when no revision exists, and the status is still 200.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/synRevisionId/", method = RequestMethod.GET)
	public void getSyncRevisionId(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
		String cloudNameTemp = cloudName;
		try {
			logger.debug("@@@@ Inside getSyncRevisionId ...." + cloudNameTemp);
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);

			if (!checkLicense(cl, response)) {
				logger.error("@@ VALIDATE TOKEN checkLicense failed for cloud ...." + cloudNameTemp);
				return;
			}

			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}
			
			String consId = request.getHeader("consId");
			
			String revisionId = "";
			String gatewayName = "";
			// Revisions are looked up by cloud id and consId only; the token user does not narrow
			// the search.
			FileRevision revision = resourceService.getLatestRevisionForConsId(cloudId, consId);
			if (null != revision) {
				revisionId = revision.getId().toString();
				gatewayName = revision.getGatewayName();
			}
			response.setHeader("revisionId", revisionId);
			response.setHeader("gatewayName", gatewayName);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug(consId + "@@@@ End ofgetSyncRevisionId ...." + revisionId);

		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error("Exception while getting sync revision id " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while getting sync revision id " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			logger.error("@@@@ getSyncRevisionId failed for cloud ...." + cloudNameTemp);

		}

	}

}
