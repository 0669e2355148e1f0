/*
 * Accepts a sync or portal upload whose content already sits in this cloud's blob storage, and
 * records it as a sync file revision. The one POST handler runs its gates in a fixed order:
 * license, token authorization, Base64 decoding of user, name and path, the per-user storage
 * limit, mini cloud upload permission, forbidden name characters, and an optional ClamAV scan of
 * the blob read back from its signed URL. Each failing gate returns null instead of a view, mostly
 * after setting a non-200 status. A passing upload goes to insertEntryForSyncUsingHeaderVals,
 * which builds the BackUpImage record, revives or creates parent folder records, trims old
 * versions through handleVersioning and removeSyncBackUpImage, and refreshes ancestor folder
 * timestamps. The handler then saves a FileInfo keyed by the record id, updates the cloud-wide
 * overview and writes an audit entry.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.element.BluKryptElement;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant1;
import com.zallavia.paracloud.element.ChunkFileElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SyncUploadController extends BaseController {

	/* Loggers */
	private static Logger logger = LogManager.getLogger(SyncUploadController.class);

	/**
	 * Suffix of the error log written when isSyncUserStorageLimitReached refuses an upload.
	 */
	private static final String USER_STORAGE_LIMIT_REACHED = " --- User Storage limit reached --- ";

	/**
	 * Name of a cloud customisable detail. A cloud has AV scanning switched on when any of its
	 * details carries this name, compared without case.
	 */
	private static final String AV_SCAN_ENABLED = "AV Scan Enabled";

	@Resource
	private LicenseService licenseService;

	@Resource
	private UserDao userDao;

	/**
	 * Per-cloud configuration, read for the default exclusion extensions in checkForExtensions and
	 * passed to the ClamAV infection check.
	 */
	@Autowired
	private CloudConfigRegistry registry;

	@Autowired
	private ResourceSyncService resourceService;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;

	@Autowired
	private SyncFileDao syncFileDao;
	
	@Autowired
	private CloudSettingsService cloudSettingService;

	@Autowired
	private  AuthorizationService authorizationServices;
	
	/**
	 * Checks that signed URLs belong to the cloud's storage, and deletes the blobs of infected
	 * uploads and trimmed versions.
	 */
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	
	/**
	 * Records successful uploads with the mini cloud name, and failed ones with the reason.
	 */
	@Autowired
	AuditHistoryService auditHistoryService;
	
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/**
	 * The JSON body carries the Base64-encoded name and path, the signed blob URL in fileTmpPath,
	 * the size, and the device and blob item ids. Headers carry the token, the Base64 user name
	 * and the mini cloud flags. Every early exit returns null, so no view is rendered. An
	 * exception anywhere in the try is logged and answered with 500, and the model built so far is
	 * still returned.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/new/upload/file/", method = RequestMethod.POST)
	public ModelAndView uploadPortalFileLatest(@PathVariable("cloudName") String cloudName,
			@RequestBody BluKryptElement bluKryptElement, HttpServletRequest request,
			HttpServletResponse httpResponse) {

		logger.debug("Inside new portal/sync file upload --- Is folder? ---  " + request.getHeader("is-folder"));

		// Filled from the first part of the insert result and sent back in the syncRevisionId
		// header.
		String syncBackUpImageId = "";
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		InputStream inputStream1 = null;
		// Read from the isCmdLineExecution header. When true, audits name the source as command
		// line plus the client address instead of PORTAL.
		Boolean isCmdLineExecution = false;
		User user = null;
		MiniCloud miniCloud = null;
		String encodedFileName = null;
		String encodedFilePath = null;
		String remoteAddre = null;
		try {

			logger.debug("--- BluKrypt Element --- " + bluKryptElement.toString());

			String signedUrl = bluKryptElement.getFileTmpPath();
			logger.debug("Portal upload get modified time --- " + bluKryptElement.getModified()
					+ " --- Inside portal/sync file upload path --- " + signedUrl);
			 logger.debug("isCmdLineExecution={}",isCmdLineExecution);
		     remoteAddre = request.getRemoteAddr();
			logger.debug("ip address={}", remoteAddre);
			isCmdLineExecution = Boolean.parseBoolean(request.getHeader("isCmdLineExecution"));
			logger.debug("Inside portal/sync after reading stream");

			// License validation comes first because every later lookup takes its cloud id from
			// it. A failed check answers 404.
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, httpResponse)) {
				httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}

			// authtoken
			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			int cloudId = cl.getCloud().getCloudId();

			// The userName header arrives Base64 encoded and is decoded before
			// performAuthorization, so the token is checked against the plain name. Only a
			// non-empty header replaces the name sent in the body.
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			authorizationServices.getTokenDetailsForToken(cloudId, cloudName, token).getUser();
			if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token, httpResponse, userName)) {
				return null;
			}
			if (StringUtils.isNotEmpty(userName)) {
				bluKryptElement.setUserName(userName);
			}

			Cloud cloud = cl.getCloud();

			if (cloud != null) {
				// The cloud's versioning setting is copied onto the element as text, replacing
				// whatever the client sent.
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
				cloudId = cloud.getCloudId();
			}

			// The raw encoded values are kept because insertEntryForSyncUsingHeaderVals receives
			// them alongside the decoded element.
			encodedFileName = bluKryptElement.getFileName();
			encodedFilePath = bluKryptElement.getFileCompletePath();
			
			// Loaded before the scan step, which compares the file size with the largest size
			// allowed for scanning.
			CloudPropertyElement cloudProperty=cloudSettingService.getCloudPropertyElement(cloudId);

			if (StringUtils.isNotEmpty(encodedFileName)) {
				logger.debug("Encoded file name --- " + encodedFileName);
				bluKryptElement.setFileName(decodeBase64UTFString(encodedFileName));
				logger.debug("Decoded file name --- " + bluKryptElement.getFileName());
			}

			if (StringUtils.isNotEmpty(encodedFilePath)) {
				logger.debug("Encoded complete file path --- " + encodedFilePath);
				bluKryptElement.setFileCompletePath(decodeBase64UTFString(encodedFilePath));
				logger.debug("Decoded complete file path --- " + bluKryptElement.getFileCompletePath());
			}

			logger.debug(bluKryptElement.getUserName() + "11111111111111111111111111111111");

			// filePath is the decoded complete path with one trailing slash dropped, so
			// /Work/Docs/ becomes /Work/Docs. fileCompletePath keeps the slash until
			// insertEntryForSyncUsingHeaderVals strips it.
			bluKryptElement.setFilePath(bluKryptElement.getFileCompletePath());

			logger.debug("BluKrypt Element file path before conditional check --- " + bluKryptElement.getFilePath());

			if (!StringUtils.isEmpty(bluKryptElement.getFilePath())) {
				if (bluKryptElement.getFilePath().endsWith("/")) {
					bluKryptElement.setFilePath(bluKryptElement.getFilePath().substring(0,
							bluKryptElement.getFilePath().length() - 1));
				}
			}

			logger.debug("BluKrypt Element file path after modification --- " + bluKryptElement.getFilePath());

			// The checksum is the MD5 of the decoded file name, not of the content. It becomes the
			// chunk name, the single chunk list entry and the record's md5, so two uploads with
			// the same name get the same value.
			String checkSum = MD5Generator.generateMD5OfString(bluKryptElement.getFileName());

			// Each value comes from the request parameter when that is non-empty, otherwise from
			// the header.
			String deviceUUID = getValue(request, "deviceUUID");
			String osType = getValue(request, "osType");
			logger.debug("--- Device UUID from header --- " + deviceUUID);

			// Both values must be present to override the body. Otherwise the OS type is forced to
			// Windows, and the device id becomes command line only for command-line runs; other
			// runs keep the body's value.
			if (deviceUUID != null && osType != null) {
				bluKryptElement.setDeviceUUID(deviceUUID);
				bluKryptElement.setOsType(osType);
			}

			else {
				if (isCmdLineExecution) {
					bluKryptElement.setDeviceUUID("command line");
				}
				bluKryptElement.setOsType("Windows");
			}

			logger.debug("--- Device UUID new --- " + bluKryptElement.getDeviceUUID());

			/* Storage Check */
			logger.debug("--- Before check for machine storage --- Gateway name --- "
					+ bluKryptElement.getGatewayName());
			
			// The size is rounded up to whole KB, then given in MB to two decimals; 1,572,864
			// bytes gives 1.5 MB. The same MB value feeds both the storage limit and the scan size
			// limit.
			double fileSizeInMb = getSizeinMb(bluKryptElement.getFileSize());
			logger.debug("--- File Size in MB --- " + fileSizeInMb);
			boolean isUserStorageLimitReached = resourceService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb,
					bluKryptElement.getUserName(), cloudName);

			// An upload over the user's sync storage limit is refused here with status 449, before
			// anything is read from blob storage or written to the database.
			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error("--- UserName --- " + bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return null;
			}
			/* End Storage Check */
			// Mini Cloud Upload
			boolean fileUnderMC = false;
			logger.debug(request.getHeader("mcName") + "...fileUnderMC...." + request.getHeader("fileUnderMC"));
			// fileUnderMC stays false unless the header parses as true. When it is true, user
			// stays null, so the insert's lookups run without a user and the per-user storage
			// update is skipped. When it is false, the uploader's User is loaded by name.
			if (request.getHeader("fileUnderMC") != null) {
				fileUnderMC = Boolean.parseBoolean(request.getHeader("fileUnderMC"));
			}
			if (fileUnderMC) {
			// A mini cloud that exists but disallows upload gets status 405 and a failed-upload
			// audit. A missing mcName header, or a mini cloud not found, lets the upload continue
			// with miniCloud null.
			if(request.getHeader("mcName")!=null) {
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, request.getHeader("mcName"));
				if (miniCloud != null && !miniCloud.isAllowUpload()) { // minicloud upload limits
					httpResponse.setStatus(405);
					logger.error(bluKryptElement.getUserName() + "..minicloud upload limit reached...");
					auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId, cloudName, "Failed to upload",
							bluKryptElement.getUserName(), bluKryptElement.getFileName(), isCmdLineExecution ? "command line(" + remoteAddre + ")" : "PORTAL",
							System.currentTimeMillis(), bluKryptElement.getFileCompletePath(), PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue(), " minicloud upload limit reached ");
					return null;
				}
			}
			} else {
				user = userDao.getUserByName(cloudId, bluKryptElement.getUserName());
			}
			
			// Special characters in the file name
			boolean isSpecialCharsInFileName = false;
			// Names holding any of / * " : < > are refused with status 406. The check runs on the
			// decoded name, and a null name throws here and ends as 500.
			for (char c : "/*\":<>".toCharArray()) {
				Character c1 = c;
				if (bluKryptElement.getFileName().contains(c1.toString())) {
					isSpecialCharsInFileName = true;
					break;
				}
			}

			if (isSpecialCharsInFileName) {
				logger.debug("--- File name contains special characters ---");
				httpResponse.setStatus(406);
				return null;
			}
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			// This list later receives the checksum and is passed to getFileInfo as the file's
			// only chunk entry.
			List<String> list = new ArrayList<String>();
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

			String fsPath = getFsPath(checkSum);
			bluKryptElement.setCloudName(cloudName);
			boolean isSearchEnabled = false;
			// The user's sync policy decides, together with the cloud setting, whether the AV scan
			// runs.
			SyncPolicy syncPolicy = resourceService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
			if (cloud != null) {
				if (cloud.getContentSearchEnabled() == 1) {

				}
			}
			String indexPath = null;
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudId, cloudName) + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ fsPath;
			}

			boolean isFileInfected = false;
			boolean ifFileInfected = false;
			//Double maxSizeAllowedForscanInMB the file more then this volume scan is not done
			if (fileSizeInMb <= cloudProperty.getMaxSizeAllowedForscanInMB()) {
				// the file is read back only from this cloud's blob storage, where upload/url put it
				if (!blobStorageHelper.isBlobUrlOfCloud(cloud, signedUrl)) {
					httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}
				// The blob is streamed back only after its URL is confirmed to belong to this
				// cloud's storage. Files larger than the scan limit are never read back at all.
				inputStream1=getStreamfromSASUrl(signedUrl);

				// Scanning needs both the policy flag and an AV Scan Enabled cloud detail. If
				// ClamAV is not reachable, the upload fails with 500 rather than going through
				// unscanned. The whole blob is read into memory for the check.
				if (syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)) {
					//Virus scan is enable for the file 
					if (!CheckClamAV.isclamAVAvaiable()) {
						//Clam avscan is not running 
						logger.debug("CheckClamAV s not running...");
						httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return null;
					}
					ifFileInfected = CheckClamAV.isFileInfected(cloudId, getBytesFromInputStream(inputStream1),
							registry);
				}
			}
			// An infected file gets status 451. Its blob is removed at
			// deviceUUID/batchId/odItemId, the same key the insert stores as fSPath, a
			// failed-upload audit is written, and no record is created.
			if (ifFileInfected) { // if infected
				logger.error("Infected file detected, Blocking upload...");
				httpResponse.setStatus(451);
				String filePath = bluKryptElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + bluKryptElement.getBatchId()
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + bluKryptElement.getOdItemId();
				logger.info("File is infected removing form blob...");
				blobStorageHelper.removeFromBlob(cloud, filePath, cloudName,
						ContainerNames.TYPE.SYNCUPLOAD.getProductType());
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, request.getHeader("mcName"));
				String action = "Failed to upload";
				String additionalInfo = " Infected file detected ";
				if (isCmdLineExecution) {
				auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId,cloudName, action,
						bluKryptElement.getUserName(), bluKryptElement.getFileName(), ("command line"+"(" + remoteAddre +")"),
						System.currentTimeMillis(),bluKryptElement.getFilePath(), PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue(), additionalInfo);
				}else {
				auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId,cloudName, action,
						bluKryptElement.getUserName(), bluKryptElement.getFileName(), "PORTAL",
						System.currentTimeMillis(),bluKryptElement.getFilePath(), PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue(), additionalInfo);
				}
				return null;
			}
			logger.debug("..............isFileInfected.............." + isFileInfected);
			// Status is set to 200 before the insert; later branches overwrite it with 448 or 500.
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			logger.debug(checkSum + "  Before insertEntryForSync portal ..." + bluKryptElement.getFilePath());

			// Returns the new record id and the mini cloud flag joined by a hyphen, as in
			// id-false. Splitting on the hyphen puts the id first and the flag second.
			String insertResult = insertEntryForSyncUsingHeaderVals(request, cloud, checkSum, bluKryptElement,
					encodedFileName, encodedFilePath, isFileInfected, user, miniCloud);

			String[] vals = insertResult.split("-");
			syncBackUpImageId = vals[0];
			boolean isPathInsideMCVal = Boolean.parseBoolean(vals[1]);

			// The name checksum is the one chunk listed in the FileInfo.
			list.add(checkSum);

			if (syncBackUpImageId != null) {
				logger.debug("--- Sync BackUpImage Id --- " + syncBackUpImageId);
				// A DEDUPED_FILE result answers 448 with the element and saves no FileInfo.
				if ("DEDUPED_FILE".equalsIgnoreCase(syncBackUpImageId)) {
					modelAndView.addObject(bluKryptElement);
					httpResponse.setStatus(448);
				} else {
					logger.debug("--- Before save sync BackUpImage Id --- " + syncBackUpImageId);

					// The FileInfo takes the record id as its own id, which ties it to the
					// BackUpImage just saved.
					FileInfo fileInfo = getFileInfo(bluKryptElement, syncBackUpImageId, list);
					fileInfo.setMd5(checkSum);
					fileInfo.setCompressed(false);
					fileInfo.setSync(true);
					logger.debug("--- File Info Id --- " + fileInfo.getId());

					boolean uploadSuccess = resourceService.saveFileInfoForSync(cloudName,
							bluKryptElement.getGatewayName(), fileInfo);

					// When the FileInfo save fails, the record written by the insert is removed
					// again and the request ends with 500.
					if (!uploadSuccess) { // save failure
						logger.debug("--- Upload was not successful ---");
						resourceService.removeSyncBackUpImage(cloudId, syncBackUpImageId);
						logger.error("UNABLE_TO_GET_BACKUPID_FROM_EBMS");
						httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					} else {
						logger.debug("--- Inside else ---");
						// Size in whole KB, rounded up, so 1500 bytes gives 2. It is added to the
						// cloud-wide sync overview, apart from the per-user total already raised
						// during the insert.
						long fileSizeInKB = (long) Math.ceil((bluKryptElement.getFileSize() / 1024.0));
						// update sync overview detail
						resourceService.saveSyncOverview(cloudId, fileSizeInKB, 0, 0, 0);
						modelAndView.addObject(bluKryptElement);
						httpResponse.setStatus(HttpServletResponse.SC_OK);
						// The success audit names the mini cloud when one was resolved from the
						// mcName header, and null otherwise.
						auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudName, "uploaded", bluKryptElement.getUserName(), bluKryptElement.getFileName(),
								isCmdLineExecution ? "command line(" + remoteAddre + ")" : "PORTAL", System.currentTimeMillis(), bluKryptElement.getFilePath(),
								PCActionTypes.FILE_UPLOAD.getActionTypeValue(), miniCloud != null ? miniCloud.getMiniCloudName() : null);

					}
				}
				// The revision id header is set alike for the deduped, saved and save-failed
				// outcomes.
				httpResponse.setHeader("syncRevisionId", syncBackUpImageId);
			} else {
				logger.error("UNABLE_TO_GET_BACKUPID_FROM_EBMS");
				httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			closeInputStreamIfExists(request);
			logger.debug(" End of close stream ..........................");
		} catch (Exception e) {
			// Any exception ends here as 500. This covers a null body field, an id that
			// getFileInfo cannot parse, or a failed blob connection.
			logger.debug("--- Exception Stack Trace : ", e);
			e.printStackTrace();
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error("ERROR_WHILE_WRITE_CHUNK_FILES" + e.getMessage());
		} finally {
			// The blob stream is closed here on every exit path, including the early returns after
			// the scan.
			if (inputStream1 != null) {
				try {
					inputStream1.close();
				} catch (IOException e) {
					logger.trace(" exception .. " + e);
					logger.error(".. error trying to close stream ..." + e.getMessage());
				}
			}
		}
		logger.debug("END_OF_SAVE_TO_ONE_DRIVE");
		return modelAndView;

	}

	/**
	 * Opens a GET on the signed URL with 5-second connect and read timeouts. It returns the body
	 * stream only on HTTP 200; any other code gives null and the response body is not read.
	 */
	private InputStream getStreamfromSASUrl(String signedUrl) throws MalformedURLException, IOException, ProtocolException {
		InputStream inputStream1 = null;
		URL url = new URL(signedUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);

		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			inputStream1 = connection.getInputStream();

		}
		return inputStream1;
	}

	/**
	 * Builds a day-month-year folder, then the path separator, then the current epoch milliseconds
	 * followed directly by the md5 with no separator between them.
	 */
	public static String getFsPath(String md5) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		String fileName = md5;
		return baseFolder + fileName;
	}

	/**
	 * A non-empty request parameter wins over the header of the same name. With neither present,
	 * the result is the header value, which may be null.
	 */
	private static String getValue(HttpServletRequest request, String paramValue) {
		if (!StringUtils.isEmpty(request.getParameter(paramValue))) {
			return request.getParameter(paramValue);
		} else {
			return request.getHeader(paramValue);
		}
	}

	/**
	 * Rounds up to whole KB, divides by 1024 and keeps two decimals. The root locale keeps the
	 * decimal mark a dot, so parseDouble can read the text back. For example 1 byte becomes 1 KB,
	 * then about 0.00098 MB, then 0.0.
	 */
	private double getSizeinMb(long size) {
		long filesizeInKB = (long) Math.ceil(((double) size / 1024));
		double m = filesizeInKB / 1024.0;
		logger.debug("$$$$$$Size----$$$$$" + m);
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Rounds a byte count up to whole KB: 0 gives 0, 1 gives 1, and 1025 gives 2.
	 */
	private long getSizeInKb(long size) {
		long filesizeInKB = (long) Math.ceil(((double) size / 1024));

		return filesizeInKB;
	}



	/**
	 * cloudId is ignored; for cloud demo the result is /zallavia/demo/f/.
	 */
	public  String getPropertyFileValueZallaviaFolderBasePath(int cloudId, String cloudName) {
		return "/zallavia/"+cloudName + "/" + "f" + "/";
	}

	/**
	 * Null entries are first removed from the cloud's detail list in place. The scan counts as
	 * enabled once any entry's name equals AV Scan Enabled, ignoring case.
	 */
	private boolean isClamAVScanEnabled(Cloud cl) {

		boolean isClamAVScanEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));

		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null) {
					if (!StringUtils.isEmpty(cloudPluginDetails.getName())) {
						if (AV_SCAN_ENABLED.equalsIgnoreCase(cloudPluginDetails.getName())) {
							isClamAVScanEnabled = true;
							break;
						}
					}
				}
			}
		}

		logger.debug("is ClamAV Scan Enabled...." + isClamAVScanEnabled);
		return isClamAVScanEnabled;
	}

	/**
	 * Decides whether a file's extension passes the filters. An empty filter list allows
	 * everything; otherwise an extension on the cloud's default exclusion list is refused.
	 * filterType sends every filter's comma-separated extensions to one set, exclusion or
	 * inclusion. Then an inclusion entry of all allows everything, a non-empty exclusion set
	 * allows anything not in it, and otherwise the extension must be in the inclusion set. For
	 * example, Report.PDF with exclusion filter exe,bat gives pdf, which is not excluded, so the
	 * result is true.
	 */
	private boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilters, String filterType,
			int cloudId) {
		logger.debug("..... check for ext&^&^&...." + fileName);
		boolean allow = false;
		if (CollectionUtils.isEmpty(inclusionFilters))
			return true;

		HashSet<String> filterExclusionExtensions = new HashSet<String>();
		HashSet<String> filterInclusionExtensions = new HashSet<String>();
		HashSet<String> defaultFilterExclusionExtensions = new HashSet<String>();
		if (!StringUtils.isEmpty(registry.get(cloudId).getSearchExclusionExtName())) {
			String[] extensions = registry.get(cloudId).getSearchExclusionExtName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				logger.debug("....default exclusion ..." + ext);
				defaultFilterExclusionExtensions.add(ext);
			}

		}

		for (InclusionFilter inclusionFilter : inclusionFilters) {
			if (null == inclusionFilter)
				continue;
			if (filterType.equalsIgnoreCase("exclusion")) {
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					logger.debug("....filterExclusionExtensions  ..." + ext);
					filterExclusionExtensions.add(ext);
				}
			} else {
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					logger.debug("....filterInclusionExtensions  ..." + ext);
					filterInclusionExtensions.add(ext);
				}
			}

		}

		if (defaultFilterExclusionExtensions.size() > 0) {
			if (defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
				logger.error("... ext added in default exclusion list...");
				return false;
			}
		}

		boolean allowAllextensions = filterInclusionExtensions.contains("all");

		if (allowAllextensions) {
			logger.debug("... allowAllextensions...");
			return true;
		}

		// The comparisons use the lower-cased text after the last dot, so a name without a dot
		// yields an empty extension.
		if (filterExclusionExtensions.size() > 0
				&& !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			allow = true;
			logger.debug("... filterExclusionExtensions true...");
		} else if (filterInclusionExtensions.size() > 0
				&& filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			logger.debug("... filterInclusionExtensions true...");
			allow = true;
		}

		return allow;
	}

	/**
	 * Reads the stream to its end in 4 KB steps and returns all the bytes. It does not close the
	 * stream; the controller's finally block does.
	 */
	public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, bytesRead);
		}
		return buffer.toByteArray();
	}

	/**
	 * Builds and saves the BackUpImage for the upload and returns its id joined with the mini
	 * cloud flag. When a record already exists at the same folder and name, the status becomes
	 * MODIFIED if that record is still present, deleted ancestor folders are revived and versions
	 * are trimmed. Missing ancestor folder records are created before the file record is saved,
	 * and ancestor timestamps are refreshed last. The per-user KB total rises for every upload
	 * with a known user, whether the file is new or replaces one.
	 */
	private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request, Cloud cloud, String md5,
			BluKryptElement bluKryptElement, String encodedFileName, String encodedFilePath, boolean isFileInfected,
			User user, MiniCloud miniCloud) {

		BackUpImage backUpImageNew = new BackUpImage();
		long currentTime = System.currentTimeMillis();
		String syncRevisionId = null;
		String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

		// Paths whose second slash segment names a mini cloud are looked up, and have folders
		// created, with an empty user name.
		boolean isPathInsideMC = isPathInsideMC(cloud.getCloudId(), bluKryptElement.getFileCompletePath());

		String userNameVal = bluKryptElement.getUserName();
		if (isPathInsideMC) {
			userNameVal = "";
		}

		String deviceUUID = request.getParameter("deviceUUID");
		if ("Portal".equals(deviceUUID)) {
			deviceUUID = "0000000000";

		}

		// Only one trailing slash is removed, so /Work/Docs/ becomes /Work/Docs. The stripped path
		// is written back to the element, so later lookups and the controller see it.
		String parentFilePathTemp = bluKryptElement.getFileCompletePath();
		String devicePath = parentFilePathTemp;
		if (parentFilePathTemp.endsWith("/")) {
			int lastIndex = parentFilePathTemp.lastIndexOf('/');
			devicePath = parentFilePathTemp.substring(0, lastIndex);
		}

		bluKryptElement.setFileCompletePath(devicePath);

		logger.debug(isPathInsideMC + "--- Complete path and filename --- " + bluKryptElement.getFileCompletePath()
				+ " --- " + bluKryptElement.getFileName());

		backUpImageNew.setFileName(bluKryptElement.getFileName());
		backUpImageNew.setDevicePath(devicePath);
		backUpImageNew.setPresent(true);
		backUpImageNew.setSizeInBytes(bluKryptElement.getFileSize());
		backUpImageNew.setSize(getSizeInKb(bluKryptElement.getFileSize()));
		backUpImageNew.setCrawlStartTimestamp(currentTime);
		backUpImageNew.setLastServerModifiedTime(currentTime);
		backUpImageNew.setMd5Checksum(md5);
		// The folder flag comes from the is-folder request parameter; when that is absent,
		// parseBoolean gives false.
		backUpImageNew.setFolder(Boolean.parseBoolean(request.getParameter("is-folder")));
		logger.debug("--- Backup Image New Device UUID --- " + deviceUUID);
		backUpImageNew.setDeviceUUID(bluKryptElement.getDeviceUUID());
		backUpImageNew.setFileInfected(isFileInfected);
		backUpImageNew.setGatewayName(bluKryptElement.getGatewayName());
		backUpImageNew.setSync(true);
		// The blob key device/batch/item is stored so that removeSyncBackUpImage can later delete
		// this version's blob.
		backUpImageNew.setfSPath(bluKryptElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + bluKryptElement.getBatchId()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + bluKryptElement.getOdItemId());

		backUpImageNew.setOdItemId(bluKryptElement.getOdItemId());
		backUpImageNew.setStoragePlace("CLOUD");

		// An existing record with the same device path and name means this upload replaces a file.
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal,
				cloud.getCloudName(), bluKryptElement.getFileCompletePath(), bluKryptElement.getFileName(), user,
				miniCloud);

		double storageUtilized = 0.0;
		if (null != backUpImage) { // update/delete/restore case

			// A present record makes this upload a MODIFIED revision. A deleted record keeps the
			// ADDED status, but folders and versions are still handled below.
			if (backUpImage.isPresent()) { // update case
				if (!backUpImage.getMd5Checksum().equalsIgnoreCase(backUpImageNew.getMd5Checksum())) {
				}
				status = CPHelperConstant.REVISION_STATUS.MODIFIED.toString();
				logger.debug("--- BackUpFile already exists and is present, setting status to MODIFIED ---");
			}
			/* Restore for Folder - Latest */
			try {
				new File(bluKryptElement.getFileCompletePath());
				BackUpImage folderImage = null;
				// Walks the path prefixes, pairing segments as the folder-creation loop below
				// does, and revives any folder record that exists but is marked not present.
				// Failures are logged and swallowed, so the upload goes on.
				String[] paths = bluKryptElement.getFileCompletePath()
						.split((File.separator.equals("\\")) ? "\\\\" : "/");
				String currentPath = "";
				for (String path : paths) {
					if (StringUtils.isEmpty(currentPath)) {
						currentPath = path;
					} else {
						folderImage = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(
								cloud.getCloudId(), userNameVal, cloud.getCloudName(), currentPath, path, user,
								miniCloud);

						if (folderImage != null && !folderImage.isPresent()) {
							logger.debug("--- Folder exists but is deleted --- " + folderImage.isPresent());
							syncBackUpImageDAO.updateDeletedFolder(cloud.getCloudId(), folderImage.getId(), user,
									miniCloud);
						}
						currentPath = currentPath + "/" + path;
					}
					logger.debug("--- Current path --- " + currentPath);
				}
			} catch (Exception e) {
				logger.error("--- Exception while trying to restore deleted folders --- " + e.getMessage());
			}
			/* End Restore for Folder */
			backUpImageNew.setStatus(status);
			// Versioning runs before the new record is saved. It uses the real user name for the
			// policy lookup but userNameVal for the version query.
			handleVersioning(cloud, backUpImageNew, bluKryptElement.getUserName(), userNameVal, user, miniCloud);
		} else { // new file case
			backUpImageNew.setStatus(status);
		}

		logger.debug("--- Updating storage for sync user --- " + user);
		long fileSizeInKB = (long) Math.ceil((bluKryptElement.getFileSize() / 1024.0));
		// storageUtilized is kept in KB, so a 2049-byte file adds 3. A user without an overview
		// gets a new one that starts at this file's size. Mini cloud uploads carry no user and
		// skip this step.
		if (user != null) {
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			logger.debug("--- Updating storage for sync user --- " + userSyncOverView);
			if (userSyncOverView != null) {
				storageUtilized = userSyncOverView.getStorageUtilized();
				storageUtilized = storageUtilized + fileSizeInKB;
			} else {
				userSyncOverView = new UserSyncOverView();
				storageUtilized = fileSizeInKB;
			}
			userSyncOverView.setStorageUtilized(storageUtilized);
			userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView);
		}
		// The record always gets the uploader's name, even when lookups used an empty name for a
		// mini cloud path.
		backUpImageNew.setUserName(bluKryptElement.getUserName());

		// create folder structure
		File fileObj = new File(bluKryptElement.getFileCompletePath());
		// If a record already exists for the file's immediate folder, the creation loop below is
		// skipped entirely.
		BackUpImage folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(
				cloud.getCloudId(), userNameVal, cloud.getCloudName(), fileObj.getParent(), fileObj.getName(), user,
				miniCloud);

		logger.debug("--- Parent and file name --- " + fileObj.getParent() + " --- " + fileObj.getName());

		if (null == folderPath) {
			// Pairs each folder with the path before it, with no leading slash. For Work/Docs/Q1,
			// currentPath starts as Work, then Docs is checked under Work and Q1 under Work/Docs.
			// The first segment is never looked up itself, and an empty leading segment from a
			// leading slash is passed over the same way. On a host whose file separator is a
			// backslash, the path is split on backslashes instead.
			String[] paths = bluKryptElement.getFileCompletePath().split((File.separator.equals("\\")) ? "\\\\" : "/");
			String currentPath = "";
			for (String path : paths) {
				if (StringUtils.isEmpty(currentPath)) {
					currentPath = path;
				} else {
					folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(
							cloud.getCloudId(), userNameVal, cloud.getCloudName(), currentPath, path, user, miniCloud);

					if (null == folderPath) {
						BackUpImage folderImage = new BackUpImage();
						// A missing folder copies the file record's properties, then takes its own
						// folder flag, path, name and ADDED status. It is saved before the file.
						BeanUtils.copyProperties(backUpImageNew, folderImage);
						folderImage.setFolder(true);
						folderImage.setDevicePath(currentPath);
						folderImage.setFileName(path);
						folderImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
						
						syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), folderImage, user, miniCloud);
					}
					currentPath = currentPath + "/" + path;
				}
				logger.debug("--- Current path --- " + currentPath);
			}
		}

		// The file record is saved after its folders; then ancestor folder timestamps are set to
		// this upload's time.
		syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), backUpImageNew, user, miniCloud);

		updateModifiedTimeStamp(cloud.getCloudId(), bluKryptElement.getUserName(), cloud.getCloudName(),
				bluKryptElement.getFileCompletePath(), currentTime, user, miniCloud, isPathInsideMC);

		// getId must be set by the save above, or toString throws and the controller answers 500.
		return backUpImageNew.getId().toString() + "-" + isPathInsideMC;
	}

	/**
	 * True only when the second slash segment of the path matches one of this cloud's mini cloud
	 * names, ignoring case. Every mini cloud is loaded for the check.
	 */
	private boolean isPathInsideMC(int cloudId, String path) {
		String mcNameFromPath = getMCName(path);
		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}

		List<MiniCloud> cloudElementList = syncFileDao.getAllMiniClouds(cloudId);
		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}

	/**
	 * Returns the second segment after splitting on slash. /Team/docs gives Team, because the
	 * first segment is empty. A path with no slash, an empty path or null gives an empty string.
	 */
	private static String getMCName(String path) {
		String mcName = "";
		try {
			String[] list = path.split("/");
			if (list != null && list.length == 1) {
				return "";
			}
			mcName = list[1];
		} catch (Exception e) {

		}
		return mcName;
	}

	/**
	 * Walks from the folder path upward, setting the last server modified time on each ancestor
	 * folder record. For /Work/Docs it checks Docs under /Work, then Work under the empty path,
	 * then stops. It stops early at the first record that is missing, not a folder, or not
	 * present. For mini cloud paths, the user and user name are cleared so lookups and saves run
	 * without them.
	 */
	private void updateModifiedTimeStamp(int cloudId, String userName, String cloudName, String tempPath, long time,
			User user, MiniCloud miniCloud, boolean isPathInsideMC) {
		String[] params = null;
		String fPath;
		String fName;
		BackUpImage iFile;

		String path = tempPath;

		if (isPathInsideMC) {
			userName = null;
			user = null;
		}

		while (!path.isEmpty() && path != "") {
			params = path.split("/");

			if (params.length <= 1) {
				break;
			}
			fName = params[params.length - 1];
			fPath = path.substring(0, path.length() - (fName.length() + 1));

			if (isPathInsideMC) {
				iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, null, cloudName, fPath, fName,
						null, miniCloud);
			} else {
				iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName, fPath, fName,
						user, miniCloud);
			}

			if (iFile != null && iFile.isFolder() && iFile.isPresent()) {
				iFile.setLastServerModifiedTime(time);
				syncBackUpImageDAO.saveToBackUpImageDB(cloudId, iFile, user, miniCloud);
				path = fPath;
			} else {
				break;
			}
		}
	}

	/**
	 * Deletes the oldest versions once the user's policy limit is reached, working oldest first.
	 * While the count is at or above the limit, each version that is not busy is removed, but only
	 * versions that are neither DELETED nor RESTORED lower the count and the user's KB total. Once
	 * the count drops below the limit, leading DELETED or RESTORED versions are still removed, and
	 * the first other version stops the loop. For a limit of 3 and a count of 3, the oldest live
	 * version goes and the count becomes 2.
	 */
	private void handleVersioning(Cloud cloud, BackUpImage backUpImage, String userName, String userNameVal, User user,
			MiniCloud miniCloud) {

		logger.debug("--- Inside handle versioning for sync backup image ---");

		// if versioning is disabled just return, no need to handle
		if (cloud.getVersioningEnabled() == 0)
			return;

		int maxVersionsAllowed = 0;
		// The limit comes from the sync policy named on the user. With no user, no policy name or
		// no policy, it stays 0 and the method returns below.
		User userByName = userDao.getUserByName(cloud.getCloudId(), userName);
		if (userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {

			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloud.getCloudId(),
					userByName.getSyncPolicyName());
			if (syncPolicy != null) {
				maxVersionsAllowed = syncPolicy.getMaxVersions();
			}
		}

		// if max versions allowed is 0 or -1 then it means infinite versions
		// are allowed for this file
		if (maxVersionsAllowed == 0 || maxVersionsAllowed == -1)
			return;

		long versionCount = syncBackUpImageDAO.getCountOfVersionsForFile(cloud.getCloudId(), backUpImage, user,
				miniCloud);

		// no need to delete versions, if max versions allowed limit is not reached
		if (versionCount < maxVersionsAllowed)
			return;

		List<BackUpImage> backUpImagesList = syncBackUpImageDAO.getVersions(cloud.getCloudId(), cloud.getCloudName(),
				userNameVal, backUpImage.getFileName(), backUpImage.getDevicePath(), user, miniCloud);

		// versions need to be sorted in ascending order of last Server Modified time, as
		// older versions need to be deleted
		List<BackUpImage> backUpImagesSorted = backUpImagesList.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());
		for (BackUpImage sortedBackUpImage : backUpImagesSorted) {

			logger.debug("BackUpImage : " + sortedBackUpImage.getId() + " status : " + sortedBackUpImage.getStatus()
					+ " current number of versions : " + versionCount);

			if ((maxVersionsAllowed > versionCount) && (maxVersionsAllowed != (0))) {

				if (sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
						|| sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
					if (!sortedBackUpImage.isBusy()) {
						removeSyncBackUpImage(sortedBackUpImage, cloud, user, miniCloud);
					}
					continue;
				} else {
					break;
				}
			}
			// Busy versions are never deleted and never lower the count.
			if (sortedBackUpImage.isBusy()) {
				logger.debug("BackUpImage is busy, will not delete : " + sortedBackUpImage.getId());
				continue;
			}

			// Removing a live version frees its size in KB from the user's total. DELETED or
			// RESTORED versions are removed without touching the count or the storage total.
			if (!sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")
					&& !sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
				removeSyncBackUpImage(sortedBackUpImage, cloud, user, miniCloud);
				versionCount--;

				// update user storage after removing the version
				if (user != null) {
					UserSyncOverView userSyncOverView = user.getUserSyncOverView();
					if (userSyncOverView != null) {
						double storageUtilized = userSyncOverView.getStorageUtilized();
						storageUtilized = storageUtilized - sortedBackUpImage.getSize();
						userSyncOverView.setStorageUtilized(storageUtilized);
						userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView);
					}
				}
			} else {
				removeSyncBackUpImage(sortedBackUpImage, cloud, user, miniCloud);
			}

		}
	}

	/**
	 * Deletes a version's record, then its blob; a blob failure or a missing fSPath is only
	 * logged. For versions that are neither DELETED nor RESTORED, each chunk's reference count is
	 * lowered by one. The chunk detail is looked up first by the exact user name, then ignoring
	 * case.
	 */
	private void removeSyncBackUpImage(BackUpImage backUpImage, Cloud cloud, User user, MiniCloud miniCloud) {
		syncBackUpImageDAO.deleteBackUpImageRevision(cloud.getCloudId(), backUpImage, user, miniCloud);
		try {
		    String fsPath = backUpImage.getfSPath();

		    if (fsPath != null && !fsPath.isEmpty()) {
		        blobStorageHelper.removeFromBlob(cloud, fsPath, cloud.getCloudName(),
		                ContainerNames.TYPE.SYNCUPLOAD.getProductType());
		        logger.info("Blob deleted successfully for version fSPath: {}", fsPath);
		    } else {
		        logger.warn("fSPath is null or empty for BackUpImage ID: {}", backUpImage.getId());
		    }
		} catch (Exception e) {
		    logger.error("Failed to delete blob for version fSPath: {}", backUpImage.getfSPath(), e);
		}
		if (!(backUpImage.getStatus().equalsIgnoreCase("DELETED")
				|| backUpImage.getStatus().equalsIgnoreCase("RESTORED"))) {
			List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
			for (ChunkFile chunkFile : chunkFiles) {
				String dedupVal = getDedupValue(cloud.getCloudId(), backUpImage.getUserName());
				ChunkDetail chunkDetail = null;
				chunkDetail = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloud.getCloudId(), backUpImage.getUserName(), dedupVal, chunkFile.getMd5(),
						backUpImage.getLastServerModifiedTime(), chunkDetail, false);
				if(chunkDetail==null) {
					logger.debug("................chunk detail is empty for userName "+backUpImage.getUserName()+" so search with userName case insesitive...........");
					chunkDetail=getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloud.getCloudId(), backUpImage.getUserName(), dedupVal, chunkFile.getMd5(),
							backUpImage.getLastServerModifiedTime(), chunkDetail, true);
				}
				if(chunkDetail != null) {
					try {
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
					externalStorageBackupFileDao.saveChunkDetail(cloud.getCloudId(), chunkDetail);
					logger.debug("--- Chunk details updated successfully ---");
					} catch (OptimisticLockingFailureException e) {
							// On an optimistic lock conflict, the detail is re-read by md5 and
							// user and decremented again. The loop ends after the first retry that
							// saves, or once maxRetries retries have failed, and either way it
							// logs the original exception.
							int count = 0;
							int maxRetries = PCHelperConstant1.getMaxRetryForChunkUpdate();
							while (true) {
								try {
									logger.debug("--- Retry chunk detail update --- " + chunkFile.getMd5()
											+ " --- Retry count ---" + count);
									ChunkDetail chunkDetailRetry = externalStorageBackupFileDao.getChunkDetailForMd5AndUserName(
											cloud.getCloudId(), chunkDetail.getMd5(), chunkDetail.getUserName(), false);
									chunkDetailRetry.setRefCount(chunkDetailRetry.getRefCount() - 1);
									externalStorageBackupFileDao.saveChunkDetail(cloud.getCloudId(), chunkDetailRetry);
								} catch (Exception ex) {
									logger.error("--- Exception during retry chunk details update --- " + ex.getMessage());
									logger.trace("--- Exception stack trace --- ", ex);
									count++;
									if (count != maxRetries) {
										continue;
									}
								}
								logger.error("--- Exception while handling version for Image --- "
										+ e.getMessage());
								logger.trace("--- Exception stack trace --- ", e);
								break;
							}
						}
				}
			}
		}
	}

	/**
	 * Picks the chunk detail that matches an image, using the cloud's dedup start time. An image
	 * modified after that time takes the first detail created after it; any other image takes the
	 * first detail created before it. A chunk created exactly at the start time is never chosen.
	 * With no settings, or a start time of 0, the first listed detail is used, and an empty list
	 * returns the passed-in chunkDetail unchanged. For a start of 1000 and an image time of 1500,
	 * the first detail created after 1000 is returned.
	 */
	public  ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(int cloudId, String userName, String dedupVal,String md5,
			long serverModifiedTime, ChunkDetail chunkDetail, boolean caseInsensitiveCheck) {
			List<ChunkDetail> chunkDetailList= externalStorageBackupFileDao.getChunkDetailListForMd5(cloudId, md5, dedupVal, userName,false,caseInsensitiveCheck);
			logger.debug("chunkDetail list:" + chunkDetailList);
			if(org.apache.commons.collections.CollectionUtils.isNotEmpty(chunkDetailList)) {
				CloudSettings cloudSettings=externalStorageBackupFileDao.getCloudSettings(cloudId);
				if (cloudSettings != null && (cloudSettings.getDedupStartTime() != 0)) {
					logger.debug(cloudSettings.getDedupStartTime()+"cloudSettings.getDedupStartTime()+ :backupImage.getLastServerModifiedTime() :"
							+ serverModifiedTime);
					if (serverModifiedTime > cloudSettings.getDedupStartTime()) {
						// check for dedup start time and get the latest chunk
						chunkDetail = chunkDetailList.stream().filter(chunkDetail1 -> chunkDetail1.getChunkCreatedTime() > cloudSettings.getDedupStartTime()).findFirst().orElse(null);
									
					} else {
						//  chk for start time get older version
						chunkDetail = chunkDetailList.stream().filter(chunkDetail1 -> chunkDetail1.getChunkCreatedTime() < cloudSettings.getDedupStartTime()).findFirst().orElse(null);
					}
				} else {
					chunkDetail=chunkDetailList.get(0);
				}
			}
			return chunkDetail;
	}		
	/**
	 * Returns the dedup value of the user's sync policy, or null when the user or the policy is
	 * missing.
	 */
	private String getDedupValue(int cloudId, String userName) {
		String dedupVal = null;

		User user = userDao.getUserInfoByName(cloudId, userName);

		if (user != null) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, user.getSyncPolicyName());
			if (syncPolicy != null) {
				dedupVal = syncPolicy.getDedup();
			}
		}
		logger.debug(" dedup value .... " + dedupVal);
		return dedupVal;
	}

	/**
	 * The file information record of an uploaded sync file: the sync record's id, the file's name,
	 * path, owner and size, and its chunk list.
	 */
	private FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupImageId, List<String> chunks) {
		FileInfo fileInfo = new FileInfo();
		// ObjectId accepts only a 24-character hex string, so any other id throws here and the
		// controller answers 500.
		fileInfo.setId(new org.bson.types.ObjectId(backupImageId));
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.setSize(bluKryptElement.getFileSize());
		fileInfo.setChunks(chunks);
		return fileInfo;
	}
}
