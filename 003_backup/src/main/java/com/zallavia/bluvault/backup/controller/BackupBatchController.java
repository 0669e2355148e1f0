/*
 * Receives the agent's reports on backup and restore batches and answers its status queries. The
 * main path is saveBackupBatch, which runs in this order: check the license and token, find the
 * device, create, reuse or load a BackupBatch, work out its final status from the reported
 * batchStatus and errorCode, and optionally flag unusual file activity. It then saves the batch
 * through updateBatch, which also keeps the BackupAttempt rows, and afterwards updates restore
 * history, alerts, emails and the device's DeviceBackupOverView. The GET handlers read back the
 * same batches, the overview and the event hub records to report progress, whether a backup may
 * run, and whether a restore is running. Apart from the injected services and the static
 * constants, no state is shared between requests, because each handler builds its own objects.
 */
package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BackupLogElement;
import com.zallavia.paracloud.element.BackupStatusElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose handlers mostly take their input from request headers rather than
 * from a body, and signal outcomes by setting the response status directly: 421 when the token
 * lookup fails, 400 for ownership or policy rejections, 500 when an exception is caught. License
 * checks, base64 decoding, authorizationService and the token helpers come from BaseController.
 */
@Controller
public class BackupBatchController extends BaseController {

	/**
	 * A single static logger is shared by every request that this controller handles.
	 */
	private static Logger logger = LogManager.getLogger(BackupBatchController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private CloudMailService cloudMailService;

	@Autowired
	private AlertHistoryService alertHistoryService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private UserManagementService userManagementService;

	@Autowired
	private EventHubManagementService eventHubManagementService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private CloudSettingsService cloudSettingService;

	@Autowired
	private BlobStorageHelper blobStorageHelper;

	/**
	 * Per-cloud configuration; here it is only used to read the comma-separated list of policy
	 * names that must not back up.
	 */
	@Autowired
	CloudConfigRegistry registry;

	/**
	 * This is both the response header name and the request header name that carries a batch id to
	 * and from the agent.
	 */
	private static final String BATCH_ID = "batchId";
	private static final String BACKUP = "BACKUP";
	private static final String COMPLETED = "COMPLETED";
	/**
	 * HTTP status that getBackupStatusForDevice returns when checkForAnySuccessBkpRecently finds a
	 * success inside the policy's wait window.
	 */
	private static final int FAIRNESS_CODE = 555;
	private static final String STARTED = "STARTED";
	/**
	 * One pattern is shared by getDateInFormat, getDateFromTimeStamp and getTime, so strings that
	 * are written into the overview can be parsed back to milliseconds by getTime.
	 */
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";

	/**
	 * POST endpoint that the agent calls at each change of a backup or restore batch. Every value
	 * arrives as a header, and the body is read only when the failedFilesLog header asks for it.
	 * On success the response carries the saved batch id in the batchId header. Any exception
	 * thrown along the way, including a NumberFormatException from the numeric headers, ends in
	 * status 500.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backupBatch/save", method = RequestMethod.POST)
	public void saveBackupBatch(@PathVariable("cloudName") String pathCloudName, HttpServletRequest request,
			HttpServletResponse response) {

		// The path value is used only for the license lookup and is then replaced by the cloud's
		// own name from the license.
		String cloudName = pathCloudName;

		logger.debug("calling backup Batch ...");
	
		
		try {

			// When checkLicense returns false, this method returns at once and sets no status of
			// its own.
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				return;
			}

			// Becomes true only in the new-entry branch, where batchId is empty, and makes
			// updateBatch write the first BackupAttempt.
			boolean isFirstAttempt = false;
			
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");

			
			if(StringUtils.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}
			
			String batchStatus = request.getHeader("batchStatus");
			String batchId = request.getHeader(BATCH_ID);
			String jobType = request.getHeader("jobType");
			String noOfFiles = request.getHeader("noOfFiles");
			String deviceName = request.getHeader("deviceName");
			String deviceUUID = request.getHeader("deviceUUID");
			String errorCode = request.getHeader("errorCode");
			String restoreByPortal = request.getHeader("restoreByPortal");
			String destFolder = request.getHeader("destFolder");
			logger.debug(".....destFolder....." + destFolder);
			String uploadedFiles = request.getHeader("uploadedFiles");

			String totalNoOfFiles = request.getHeader("totalNoOfFiles");
			String crawlTimestamp = request.getHeader("crawlTimestamp");
			logger.debug(".....totalNoOfFiles....." + totalNoOfFiles);

			String fullBackup = request.getHeader("isFullBackup");

			String restoredDeviceUUID = request.getHeader("restoreDeviceUUID");

			String restoreFolder = request.getHeader("restoreFolder");

			String totalSizeRestore = request.getHeader("totalSizeRestore");
			String actionBy = request.getHeader("actionBy");

			logger.debug(".totalSizeRestore.." + totalSizeRestore);

			// diskSpaceDetails stays null when its header is absent, so a report without it leaves
			// the stored value untouched further down.
			String diskSpaceDetails = null;
			String configuredBackupFolders = null;

			if (request.getHeader("diskSpaceDetails") != null) {
				diskSpaceDetails = request.getHeader("diskSpaceDetails");
			}

			// Each of the three encoding headers switches base64 decoding for one path header:
			// header-encoding for configuredBackupFolder, header-encoding-restore for
			// restoreFolder, and header-encoding-restoredestpath for destFolder.
			String headerEncoding = request.getHeader("header-encoding");

			String headerRestoreEncoding = request.getHeader("header-encoding-restore");
			String headerEncodingForRestoreDest = request.getHeader("header-encoding-restoredestpath");

			if ((!StringUtils.isEmpty(request.getHeader("restoreFolder")))
					&& "base64".equalsIgnoreCase(headerRestoreEncoding)) {
				restoreFolder = decodeBase64UTFString(request.getHeader("restoreFolder"));
			}

			// The size headers default to 0 when they are empty, while a value that is not numeric
			// throws and ends the request with 500.
			String deletedFilesSize = request.getHeader("deletedFilesSize");
			String newFilesSize = request.getHeader("newFilesSize");
			long deletedFiles = 0;
			long encryptedFiles = 0;
			long newFiles = 0;
			long modifiedFiles = 0;
			boolean policyStorageExceeded = false;

			if (StringUtils.isNotEmpty(deletedFilesSize)) {
				deletedFiles = Long.parseLong(deletedFilesSize);
			}
			if (StringUtils.isNotEmpty(newFilesSize)) {
				newFiles = Long.parseLong(newFilesSize);
			}

			if (!StringUtils.isEmpty(request.getHeader("configuredBackupFolder"))) {
				if ("base64".equalsIgnoreCase(headerEncoding)) {
					configuredBackupFolders = decodeBase64UTFString(request.getHeader("configuredBackupFolder"));
				} else {
					configuredBackupFolders = request.getHeader("configuredBackupFolder");
				}

			}
			
			if ((!StringUtils.isEmpty(destFolder))
					&& "base64".equalsIgnoreCase(headerEncodingForRestoreDest)) {
				destFolder = decodeBase64UTFString(destFolder);
			}
			logger.debug(".....destFolder....." + destFolder);

			String failedFilesLogsEnabled = request.getHeader("failedFilesLog");

			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// non-empty value counts as false.
			boolean isFullBackup = false;
			if (!StringUtils.isEmpty(fullBackup)) {
				isFullBackup = Boolean.parseBoolean(fullBackup);
			}
			boolean isLatestAgent = false;
			logger.debug(batchId + "....isLatestAgent..............." + request.getHeader("isLatestAgent")
					+ ".........batchStatus...." + batchStatus);
			if (!StringUtils.isEmpty(request.getHeader("isLatestAgent"))) {
				isLatestAgent = Boolean.parseBoolean(request.getHeader("isLatestAgent"));
			}

			logger.debug("....restoredInDiffPath...." + request.getHeader("restoredInDiffPath"));
			boolean restoredInDiffPath = false;
			if (!StringUtils.isEmpty(request.getHeader("restoredInDiffPath"))) {
				restoredInDiffPath = Boolean.parseBoolean(request.getHeader("restoredInDiffPath"));
			}

			// The token is resolved within this cloud, and a token that is not found ends the
			// request with status 421 before any batch is touched.
			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);

			if (authorizationTokens == null) {
				response.setStatus(421);
				return;
			}

			// A suspended user is refused only when starting or scanning, and every other status
			// is still processed for that user.
			if (authorizationTokens.getUser() != null && authorizationTokens.getUser().isSuspended()
					&& (batchStatus.equalsIgnoreCase(STARTED) || batchStatus.equalsIgnoreCase("SCANNING"))) {
				logger.debug("User is suspended.....");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The device must match this cloud, the token's user id, the given name and the given
			// UUID together.
			Device device = deviceManagementService.getDeviceByNameForUserId(cloudId, cloudName, deviceName,
					authorizationTokens.getUser().getUserId(), deviceUUID);

			logger.debug(" ************ " + batchId);
			User user = authorizationTokens.getUser();

			// A batchId of "-1" on a backup is a short path that only updates the device's earlier
			// batch through updateBackupBatch and echoes -1 back. No new batch or attempt is
			// created in this case.
			if (!StringUtils.isEmpty(batchId) && "-1".equals(batchId) && jobType.equalsIgnoreCase(BACKUP)) {
				backupService.updateBackupBatch(cloudId, device.getDeviceUUID(), user.getUserName());
				response.setStatus(HttpServletResponse.SC_OK);
				response.setHeader(BATCH_ID, batchId);
				logger.debug(" *****Batch id is -1 updated previous started ******* ");
				return;
			}

			InputStream input = null;
			input = request.getInputStream();

			// The failed-files log is read from the body only when the failedFilesLog header holds
			// that same word. The stored log is then uploaded, and its signed URL is kept on the
			// batch. Any failure here is logged and the batch is saved without a URL, and the
			// stream is closed in every case.
			String signedUrl = null;
			if ((!StringUtils.isEmpty(failedFilesLogsEnabled))
					&& "failedFilesLog".equalsIgnoreCase(failedFilesLogsEnabled)) {
				try {
					String filePath = backupService.storeFailedFilesLogForRequestId(cloudId, deviceUUID, batchId,
							input);
					if (StringUtils.isNotEmpty(filePath)) {
						signedUrl = blobStorageHelper.uploadreportsToBlob(cl.getCloud(), filePath,
								ContainerNames.TYPE.FAILEDFILES.getProductType(),
								ContainerNames.TYPE.FAILEDFILES.getProductType(), false, 0L);
					}

				} catch (Exception e) {
					logger.error("Error failed to save logs ..." + e.getMessage());
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							logger.debug("" + e);
						}
					}
				}

			}

			// Fields set on this fresh object only survive in the new-entry branch below. The
			// first branch overwrites them with the previous batch's properties, including its id,
			// and the third branch replaces the object with the stored batch.
			BackupBatch backupBatch = new BackupBatch();

			backupBatch.setUserName(user.getUserName());

			backupBatch.setDeviceName(device.getDeviceName());
			backupBatch.setDeviceUUID(device.getDeviceUUID());

			backupBatch.setJobType(jobType);
			// noOfFiles must be present and numeric for every report that gets this far.
			backupBatch.setNoOfFiles(Long.parseLong(noOfFiles));
			backupBatch.setSignedUrl(signedUrl);

			// The full-backup flag is taken only for these start and completion statuses, and
			// progress reports keep whatever value the batch already has.
			if (batchStatus.equalsIgnoreCase(STARTED) || batchStatus.equalsIgnoreCase("SCANNING")
					|| batchStatus.equals(COMPLETED) || batchStatus.equals("STARTED/COMPLETED")) {
				backupBatch.setFullBackup(isFullBackup);
			}

			// check previous batch status
			BackupBatch previousBackupBatch = backupService.getLastBackupOnly(cloudId, cloudName, user, device, false);
			// Set only when an interrupted batch is reused below, and tells updateBatch to add a
			// fresh attempt row instead of updating the last one.
			boolean addNewAttempt = false;

			// Reuse case: a combined STARTED/COMPLETED backup report that carries no batchId and
			// has error code 543, arriving after the last batch ended INTERRUPTED, or ABORTED with
			// 543. The previous batch, including its id, is copied in so that the same record is
			// saved again. If the previous batch was INTERRUPTED, batchStatus becomes INTERRUPTED
			// and the error-code chain below keeps it that way. If it was ABORTED, batchStatus
			// stays STARTED/COMPLETED, and the 543 check below then yields ABORTED.
			if ("STARTED/COMPLETED".equalsIgnoreCase(batchStatus) && jobType.equalsIgnoreCase(BACKUP)
					&& StringUtils.isEmpty(batchId) && previousBackupBatch != null && (previousBackupBatch
							.getStatus().equalsIgnoreCase("INTERRUPTED")
							|| (previousBackupBatch.getStatus().equalsIgnoreCase("ABORTED")
									&& previousBackupBatch.getErrorCode().equalsIgnoreCase("543")))
					&& errorCode.equalsIgnoreCase("543")) {
				logger.debug(".........target not assigned set status.......");

				BeanUtils.copyProperties(previousBackupBatch, backupBatch);
				if (previousBackupBatch.getStatus().equalsIgnoreCase("INTERRUPTED")) {
					logger.debug(".........target not assigned set status INTERRUPTED.......");
					backupBatch.setStatus("INTERRUPTED");
					batchStatus = "INTERRUPTED";
				}
				backupBatch.setErrorCode(errorCode);
				addNewAttempt = true;

			} else if (StringUtils.isEmpty(batchId)) {
				logger.debug(".........inside new entry.......");
				isFirstAttempt = true;
				backupBatch.setUserName(user.getUserName());
				backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
				backupBatch.setTotalNoOfFiles(totalNoOfFiles);

				backupBatch.setUploadedFiles("0/" + totalNoOfFiles);
			} else {
				logger.debug("......... inside else.......");
				// An existing batch is loaded by id and rejected with 400 when its stored device
				// UUID or user name differ, ignoring case, from the caller's. When either stored
				// value is blank, this check is skipped.
				backupBatch = backupService.getBackupBatch(cloudId, cloudName, batchId);
				if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getDeviceUUID())
						&& StringUtils.isNotEmpty(backupBatch.getUserName())
						&& (!backupBatch.getDeviceUUID().equalsIgnoreCase(device.getDeviceUUID())
								|| !backupBatch.getUserName().equalsIgnoreCase(user.getUserName()))) {
					logger.debug("BACKUP BATCH belongs to different user and device .... ");
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				backupBatch.setSignedUrl(signedUrl);
			}

			

			logger.debug(".....totalSizeToUpload......" + request.getHeader("totalSizeToUpload"));
			logger.debug(".....totalSizeToUpload batch......" + backupBatch.getTotalSizeToUpload());

			// The header value is taken only while the batch still holds 0, so the first size
			// reported for a batch sticks for all later reports.
			if (StringUtils.isNotEmpty(request.getHeader("totalSizeToUpload"))
					&& backupBatch.getTotalSizeToUpload() == 0) {
				long totalSizeToUpload = Long.parseLong(request.getHeader("totalSizeToUpload"));
				backupBatch.setTotalSizeToUpload(totalSizeToUpload);
			}

			// The reported status is applied first, and the error-code rules further down may
			// still overwrite it.
			backupBatch.setStatus(batchStatus);

			// A new SCANNING report while the last batch is still SCANNING or STARTED marks that
			// last batch ABORTED with error code 1207 through updateBackupBatch.
			if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getStatus())
					&& backupBatch.getStatus().equalsIgnoreCase("SCANNING") && previousBackupBatch != null
					&& (previousBackupBatch.getStatus().equalsIgnoreCase("SCANNING")
							|| previousBackupBatch.getStatus().equalsIgnoreCase(STARTED))) {

				backupService.updateBackupBatch(cloudId, previousBackupBatch.getId().toString(),
						"ABORTED", "1207", previousBackupBatch);

			}

			// Scanning restarts the counters, taking the total from the header, for example
			// "0/250".
			if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getStatus())
					&& backupBatch.getStatus().equalsIgnoreCase("SCANNING")) {

				backupBatch.setTotalNoOfFiles(totalNoOfFiles);
				backupBatch.setUploadedFiles("0/" + totalNoOfFiles);
			}

			// The end timestamp moves forward on every report, so for a running batch it holds the
			// time of the latest report.
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());

			// For every status except SCANNING, a stored total of 0 is replaced by the header
			// total. The uploaded string is then rebuilt as the count before the slash in the
			// header, a slash, and the stored total. For example, an uploadedFiles header of
			// "40/100" with a stored total of 100 gives "40/100", and an empty header gives
			// "0/100".
			if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getStatus())
					&& !backupBatch.getStatus().equalsIgnoreCase("SCANNING")) {

				logger.debug("....backupBatch.getTotalNoOfFiles()....." + backupBatch.getTotalNoOfFiles());

				if (!StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
						&& Long.parseLong(backupBatch.getTotalNoOfFiles()) == 0) {
					backupBatch.setTotalNoOfFiles(totalNoOfFiles);
				}

				backupBatch.setUploadedFiles(
						getActualUploadedFiles(uploadedFiles) + "/" + backupBatch.getTotalNoOfFiles());

			}

			// Final status. A combined STARTED/COMPLETED backup first clears event hub actions,
			// then becomes ABORTED for 543 and COMPLETED otherwise. Any other report is decided by
			// its error code: 1992 or 1208 gives PAUSED, 911 gives EXITED, and 543 gives
			// INTERRUPTED. Other codes keep the reported status, so for example "STARTED" with
			// "1208" is saved as PAUSED.
			if ("STARTED/COMPLETED".equalsIgnoreCase(batchStatus) && jobType.equalsIgnoreCase(BACKUP)) {
				eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, cloudName,
						backupBatch.getDeviceUUID(), "STARTED/COMPLETED", backupBatch, errorCode);
				if (errorCode.equalsIgnoreCase("543")) {
					logger.debug(".........target not assigned set status to aborted.......");
					backupBatch.setStatus("ABORTED");
				} else {
					backupBatch.setStatus(COMPLETED);
				}
			} else if (errorCode.equalsIgnoreCase("1992") || errorCode.equalsIgnoreCase("1208")) {
				backupBatch.setStatus("PAUSED");

			} else if (errorCode.equalsIgnoreCase("911")) {
				backupBatch.setStatus("EXITED");
			} else if (errorCode.equalsIgnoreCase("543")) {
				backupBatch.setStatus("INTERRUPTED");
			}

			logger.debug("...errorCode...." + errorCode);
			logger.debug(user.getUserName() + "...errorCode username...." + device.getUserName());

			// The stored code is changed after the status has been chosen, so the codes changed
			// below affect only the saved code, the attempt rows, the overview reason and the
			// event hub call. They never change the status.
			backupBatch.setErrorCode(errorCode);

			// When the reporting user is not the device's owner (compared ignoring case), code
			// 1992 is stored as 1208 and code 1207 is stored as 1209.
			if ("1992".equalsIgnoreCase(errorCode) && !user.getUserName().equalsIgnoreCase(device.getUserName())) {
				errorCode = "1208";
				backupBatch.setErrorCode(errorCode);
			}

			// change for co-owner
			if ("1207".equalsIgnoreCase(errorCode) && !user.getUserName().equalsIgnoreCase(device.getUserName())) {
				errorCode = "1209";
				backupBatch.setErrorCode(errorCode);
			}

			// The crawl timestamp is overwritten on every report, even when the header is absent.
			backupBatch.setCrawlTimestamp(crawlTimestamp);
			// Disk space details and configured folders only replace the stored values when the
			// agent sent them.
			if (!StringUtils.isEmpty(diskSpaceDetails)) {

				backupBatch.setDiskSpaceDetails(diskSpaceDetails);

			}
			if (!StringUtils.isEmpty(configuredBackupFolders)) {

				backupBatch.setConfiguredBackupFolder(configuredBackupFolders);
			}

			logger.debug("jobType......" + jobType + "......uploadedFiles.." + uploadedFiles);

			// For restore progress, the raw uploadedFiles header replaces the "count/total" string
			// that was built above. When isLatestAgent is false, a COMPLETED report gets code 200,
			// and a FAILED report is stored as COMPLETED with code 200.
			if ("RESTORE".equalsIgnoreCase(jobType)
					&& !"STARTED/COMPLETED".equalsIgnoreCase(batchStatus)) {
				backupBatch.setUploadedFiles(uploadedFiles);

				if (!isLatestAgent && !StringUtils.isEmpty(batchStatus)) {
					if (batchStatus.equalsIgnoreCase(COMPLETED)) {
						backupBatch.setErrorCode("200");
					} else if (batchStatus.equalsIgnoreCase("FAILED")) {
						backupBatch.setErrorCode("200");
						backupBatch.setStatus(COMPLETED);
					}
				}

			}

			// changing status from completed to failed, then insert new one
			if ("STARTED/COMPLETED".equalsIgnoreCase(batchStatus) && jobType.equalsIgnoreCase("RESTORE")) {
				logger.debug("........status changing to.....");
				batchStatus = "FAILED";
				backupBatch.setStatus("FAILED");
				backupBatch.setId(null);
				restoreByPortal = "FAILED";
				backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
			}

			logger.debug(backupBatch.getStatus() + "...delbatchfolder... " + batchId + "...."
					+ String.valueOf(backupBatch.getId()));

                        // The encrypted size comes from the batch itself, whereas the new and
                        // deleted sizes come from the headers, which default to 0.
                        encryptedFiles= backupBatch.getEncryptedFilesSize();
			backupBatch.setEncryptedFilesSize(encryptedFiles);
			backupBatch.setNewFilesSize(newFiles);
			backupBatch.setDeletedFilesSize(deletedFiles);
			logger.debug("encryptedFiles..........."+ encryptedFiles);
			logger.debug("encryptedFiles..........."+ encryptedFiles);
			logger.debug("deletedFiles..........."+ deletedFiles);

			// Unusual-activity checks need the cloud to list a customisable detail named "RW
			// License Allowed".
			Boolean isrwLicenseEnabled = this.isLicenseEnabled(cl.getCloud(), "RW License Allowed");

			logger.debug("isrwLicenseEnabled....." + isrwLicenseEnabled);
			BackupPolicy backupPolicy = null;
			if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
				backupPolicy = backupService.getBackupPolicy(cloudId, cloudName, user.getPolicyName());
			}

			// This counts the device's successful batches, keyed by the deviceUUID header; more
			// than 15 are needed before any detection runs.
			int count = backupService.getSuccessFullBackupBatchCount(cloudId, cloudName, deviceUUID);

			// Detection runs only for a COMPLETED batch, with the license enabled and with a user
			// policy that has RW detection switched on.
			if (count > 15 && COMPLETED.equalsIgnoreCase(backupBatch.getStatus().toString()) && isrwLicenseEnabled
					&& backupPolicy != null && backupPolicy.isRwDetectionEnabled()) {
				long noOfFilesBackedup = 0;

				if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getTotalNoOfFiles())) {
					noOfFilesBackedup = Long.parseLong(backupBatch.getTotalNoOfFiles());
				}
				long ransomwareDetectionFilesCount = cloudSettingService.getCloudPropertyElement(cloudId)
						.getRansomwareDetectionFilesCount();
				logger.debug(ransomwareDetectionFilesCount + "noOfFilesBackedup........" + noOfFilesBackedup
						+ "...increamental backup count........" + count);
				// The checks run when either the backed-up file total or the deleted size reaches
				// the cloud's configured file count. Modified files are worked out as the total
				// minus the new files; for example, 1000 total and 200 new gives 800 modified.
				if (count > 15 && (noOfFilesBackedup >= ransomwareDetectionFilesCount
						|| deletedFiles >= ransomwareDetectionFilesCount)) {
					 modifiedFiles = noOfFilesBackedup- newFiles;
					 logger.debug("...........modifiedFiles....."+ modifiedFiles);
					

					int ransomwareDetectionPercentage = cloudSettingService.getCloudPropertyElement(cloudId)
							.getRansomwareDetectionPercentage();
					try {
						// threshold is the configured percentage of the backed up files
						if (noOfFilesBackedup != 0) {
							noOfFilesBackedup = (ransomwareDetectionPercentage * noOfFilesBackedup) / 100;
						}
					} catch (Exception e) {
						logger.trace("Exception  :" + e);
						logger.error("Exception  :" + e.getMessage());
					}

					// The device is reloaded by UUID and saved whether or not anything was
					// flagged. This code only ever sets the unusual-activity flag and never clears
					// it.
					Device deviceInfo = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);
					long currentTime = System.currentTimeMillis();

					boolean deletedFilesDetected = false; 
					boolean encryptedFilesDetected = false;
					boolean newFilesDetected = false;
					boolean modifiedFilesDetected = false;
					if (deletedFiles >=1 && deletedFiles >= noOfFilesBackedup ) {
						deviceInfo.setUnusualActivity(true);
						deletedFilesDetected = true;
					}
					if (newFiles >= 1 && newFiles >= noOfFilesBackedup ) {
						deviceInfo.setUnusualActivity(true);
						newFilesDetected = true;
					}
					if (encryptedFiles >= 1 && encryptedFiles >= noOfFilesBackedup) {
						deviceInfo.setUnusualActivity(true);
						encryptedFilesDetected = true;
					}
					if(modifiedFiles >= 1 && modifiedFiles >= noOfFilesBackedup) {
						deviceInfo.setUnusualActivity(true);
						modifiedFilesDetected = true;
					}
					 deviceManagementService.updateDevice(cloudId, deviceInfo);

				// The label stays "other" unless all four measures are flagged, in which case it
				// becomes "Possible Ransomware". The same detection is then recorded twice, once
				// through each of the two audit-history calls.
				if(encryptedFilesDetected || deletedFilesDetected || newFilesDetected || modifiedFilesDetected) {
						
						String ransomwarepossible = "other";
						if(encryptedFilesDetected && deletedFilesDetected && newFilesDetected && modifiedFilesDetected) {
							ransomwarepossible = "Possible Ransomware";
						}
						if(newFilesDetected || encryptedFilesDetected || deletedFilesDetected || modifiedFilesDetected) { 
							auditHistoryService.saveUnusualStatisticToDatabase(cloudId, cloudName, ransomwarepossible,
								encryptedFiles, user.getUserName(), deviceInfo.getDeviceName(), "Endpoint", currentTime,
								PCActionTypes.UNUSUAL_ACTIVITY.getActionTypeValue(), backupBatch.getTotalNoOfFiles(),
								backupBatch.getBatchStartTimestamp(), deviceInfo.getDeviceUUID(), deviceInfo.getOsType(),true, batchId,encryptedFilesDetected, deletedFilesDetected, newFilesDetected, deletedFiles, newFiles,modifiedFilesDetected,modifiedFiles); 
						} 
						
						if(newFilesDetected || encryptedFilesDetected || deletedFilesDetected || modifiedFilesDetected) { 
							auditHistoryService.saveStatisticToDatabaseForUDA(cloudId, cloudName, ransomwarepossible,
								encryptedFiles, user.getUserName(), deviceInfo.getDeviceName(), "Endpoint", currentTime,
								PCActionTypes.UNUSUAL_ACTIVITY.getActionTypeValue(), backupBatch.getTotalNoOfFiles(),
								backupBatch.getBatchStartTimestamp(), deviceInfo.getDeviceUUID(), deviceInfo.getOsType(),true, batchId,encryptedFilesDetected, deletedFilesDetected, newFilesDetected, deletedFiles, newFiles,modifiedFiles); 
						} 
					
					}
					
				}
			}

			// Saves the batch and its attempt rows. This runs before any code below reads
			// backupBatch.getId(), including the restore history, the deletion of restored files
			// and the batchId response header.
			updateBatch(cloudName, cloudId, backupBatch, isFirstAttempt, addNewAttempt, policyStorageExceeded);

			logger.debug(backupBatch.getStatus() + "...delbatchfolder... " + batchId + "...."
					+ backupBatch.getId().toString());

			// For a restore that is past STARTED, folder-deletion details are recorded against the
			// restored device UUID from the header, or against the reporting device when that
			// header is empty. Failures are only logged, so the restore history is still saved.
			if ("RESTORE".equalsIgnoreCase(jobType)) {

				logger.debug(backupBatch.getStatus() + "...delbatchfolder... " + batchId + "...."
						+ backupBatch.getId().toString());
				if (!STARTED.equalsIgnoreCase(backupBatch.getStatus().toString())) {

					try {

						String deviceUUIDVal = restoredDeviceUUID;

						if (StringUtils.isEmpty(deviceUUIDVal)) {
							deviceUUIDVal = device.getDeviceUUID();
						}

						logger.debug(restoredDeviceUUID + "..before saving deletefolders for batch...." + deviceUUIDVal);

						backupService.saveRestoreDetailsForDelFolders(cloudId, backupBatch.getId(), deviceUUIDVal);
					} catch (Exception e) {

						logger.error(".... error trying to save restore del folders ..." + e.getMessage());

					}
				}

				DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
						restoredDeviceUUID);

				saveRestoreHistory(cloudName, cloudId, restoredDeviceUUID, restoreFolder, backupBatch, deviceElement,
						totalSizeRestore, destFolder, restoredInDiffPath, actionBy);
			}

			// Event hub actions are cleared using the final status and the error code, which may
			// have been changed above.
			eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, cloudName,
					backupBatch.getDeviceUUID(), backupBatch.getStatus(), backupBatch, errorCode);

			logger.debug("[backupBatch][" + backupBatch.getUserName() + "]"
					+ "[" + backupBatch.getDeviceUUID() + "]" + "[" + String.valueOf(backupBatch.getId()) + "]" + "["
					+ backupBatch.getStatus() + "]" + "[" + backupBatch.getBatchStartTimestamp() + "]" + "["
					+ backupBatch.getBatchEndTimestamp() + "]");

			// This branch tests the reported batchStatus, not the derived status, so a STARTED
			// report still raises an alert even when an error code turned it into PAUSED. A
			// restore start also writes the restore history, emails the restore-initiated notice
			// and deletes the batch's restored-files collection.
			if (STARTED.equalsIgnoreCase(batchStatus)) {

				AlertHistory alertHistory = new AlertHistory();
				alertHistory.setUser(user);
				alertHistory.setDevice(device);
				alertHistory.setJobType(jobType);
				alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
				alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
				if (jobType.equalsIgnoreCase(BACKUP)) {
					alertHistory.setAction("Backup Initiated on "
							+ DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()) + " by " + user.getUserName());
				} else if (jobType.equalsIgnoreCase("RESTORE")) {
					alertHistory.setAction("Restore Initiated on "
							+ DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()) + " by " + user.getUserName());

					NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
					notifierEmailBodyElement.setDeviceName(device.getDeviceName());
					notifierEmailBodyElement.setRestoreFolder(restoreFolder);
					notifierEmailBodyElement.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());

					DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
							restoredDeviceUUID);

					saveRestoreHistory(cloudName, cloudId, restoredDeviceUUID, restoreFolder, backupBatch,
							deviceElement, totalSizeRestore, destFolder, restoredInDiffPath, actionBy);
					// Send email once restore is initiated
					sendEmailNotifierForRestore(cl.getCloud(), cloudName, user, backupBatch.getUserName(),
							notifierEmailBodyElement, deviceElement, "restore-initiated", actionBy);

					backupService.deleteRestoredFilesCollById(cloudId, backupBatch.getId().toString());
				}

				alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
			}

			// For any restore report other than a start, the target device falls back from the
			// header, to the restore history saved for this batch, to the reporting device. The
			// restore's progress record is then removed.
			if ("RESTORE".equalsIgnoreCase(jobType) && !STARTED.equalsIgnoreCase(batchStatus)
					&& !"STARTED/COMPLETED".equalsIgnoreCase(batchStatus)) {
				try {
					String deviceUUIDVal = restoredDeviceUUID;

					if (StringUtils.isEmpty(deviceUUIDVal)) {

						RestoreHistory restoreHistory = backupService.getRestoreHistoryById(cloudId,
								backupBatch.getId());

						if (restoreHistory != null) {
							logger.debug(".... restore uuuid not found so calling histor.. ..."
									+ restoreHistory.getDeviceUUID());

							deviceUUIDVal = restoreHistory.getDeviceUUID();
						} else {
							logger.debug(
									".... restore uuuid not found no restore histor.. ..." + device.getDeviceUUID());
							deviceUUIDVal = device.getDeviceUUID();
						}

					}

					logger.debug(restoredDeviceUUID + "..before saving deletefolders for batch...." + deviceUUIDVal);
					backupService.saveRestoreDetailsForDelFolders(cloudId, backupBatch.getId(), deviceUUIDVal);
				} catch (Exception e) {
					logger.error(".... exception......" + e.getMessage());
				}

				DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
						restoredDeviceUUID);

				saveRestoreHistory(cloudName, cloudId, restoredDeviceUUID, restoreFolder, backupBatch, deviceElement,
						totalSizeRestore, destFolder, restoredInDiffPath, actionBy);

				eventHubManagementService.removeRestoreProgressbyBatchID(cloudId, batchId);

			}

			// A completed restore increments the successful-restore count in the overview for the
			// deviceUUID header, records history, and sends the restore-completed email.
			if ("RESTORE".equalsIgnoreCase(jobType)
					&& COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {
				logger.debug(device.getUserName() + " @#@#  Restore aCompleted ........." + device.getDeviceName());
				DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,
						deviceUUID);

				// Send email after restore done
				long noOfSuccessfulRestores = overView.getNoOfSuccessfulRestores();

				overView.setNoOfSuccessfulRestores(noOfSuccessfulRestores + 1);

				deviceManagementService.updateDeviceBackupOverView(cloudId, overView);
				eventHubManagementService.removeRestoreProgressbyBatchID(cloudId, batchId);

				DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName,
						restoredDeviceUUID);

				saveRestoreHistory(cloudName, cloudId, restoredDeviceUUID, restoreFolder, backupBatch, deviceElement,
						totalSizeRestore, destFolder, restoredInDiffPath, actionBy);

				NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
				notifierEmailBodyElement.setDeviceName(device.getDeviceName());
				notifierEmailBodyElement.setRestoreFolder(restoreFolder);

				// totalSizeRestore is in bytes, and dividing by 1024 gives the kilobytes that
				// formatFileSizeIncludeKB expects. For example, 5242880 bytes becomes 5120 KB,
				// which prints as "5.00 MB".
				if (StringUtils.isNotEmpty(totalSizeRestore)) {
					notifierEmailBodyElement.setRestoreSize(formatFileSizeIncludeKB((Long.parseLong(totalSizeRestore) / 1024)));
				} else {
					notifierEmailBodyElement.setRestoreSize("0.00 KB");
				}

				
				notifierEmailBodyElement.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
				notifierEmailBodyElement.setBatchEndTimestamp(backupBatch.getBatchEndTimestamp());

				// For restores this is the raw uploadedFiles header value that was kept above, and
				// it is passed to the email unchanged.
				if(StringUtils.isNotEmpty(backupBatch.getUploadedFiles())) {
					notifierEmailBodyElement.setNoOfFilesBackedUp(String.valueOf(backupBatch.getUploadedFiles()));
				}else {
					notifierEmailBodyElement.setNoOfFilesBackedUp("0");
				}

				notifierEmailBodyElement.setRestoreStatus(backupBatch.getStatus());

				sendEmailNotifierForRestore(cl.getCloud(), cloudName, user, backupBatch.getUserName(),
						notifierEmailBodyElement, deviceElement, "restore-completed", actionBy);

			}

			// Runs for every job type and uses restoreByPortal, which may have been forced to
			// FAILED above.
			updateRestoreEventStatus(cloudId, restoreByPortal, device, backupBatch);

			// Backup reports keep the device's overview. When no overview exists, one is created
			// from the device and none of the fields below are set on this call.
			if (BACKUP.equalsIgnoreCase(jobType)) {
				DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,
						deviceUUID);
				if (overView == null) {
					logger.debug(" No device backup ....");
					deviceManagementService.saveDeviceBackupOverView(cloudId, device);
				} else {
					logger.debug(" update device backup ....");
					if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
						String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
						overView.setFirstBkpStartTime(firstBkpStartTime);
					}

					// A report without a batchId starts a new batch, so the currently-running
					// counters go back to zero.
					if (StringUtils.isEmpty(batchId)) {
						overView.setCurrentlyRunningBkpNoOfFiles(0);
						overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
					}

					String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
					overView.setLastBkpStartTime(lastBkpStartTime);

					// When the batch has no end time yet, the last end time falls back to now.
					if (backupBatch.getBatchEndTimestamp() > 0) {
						overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
					} else {
						overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
					}

					overView.setLastBkpStatus(backupBatch.getStatus());

					overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
					logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
							+ backupBatch.getUploadedFiles());
					// The remaining count is the total minus the number before the slash; for
					// example, "40/100" leaves "60".
					overView.setNoOfFilesRemaining(
							getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(), backupBatch.getUploadedFiles()));

					if (backupBatch.getTotalSizeToUpload() != 0) {
						// The overview keeps the size to upload in kilobytes, while the batch
						// keeps it in bytes.
						overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload() / 1024);
					}

					logger.debug("Backup/Restore Status*" + backupBatch.getStatus() + "**");

					if (COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {

						// The first-backup email depends on lastSuccessfulBkp being empty, and
						// that field is set just after, so each overview triggers the email once.
						// The size shown in the email is the uploaded byte count formatted by
						// formatFileSize.
						if (StringUtils.isEmpty(overView.getLastSuccessfulBkp())) {
							NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
							notifierEmailBodyElement.setDeviceName(deviceName);
							notifierEmailBodyElement.setNoOfFilesBackedUp(backupBatch.getTotalNoOfFiles());
							if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
								notifierEmailBodyElement.setTotalBackupSize(
										formatFileSize(Long.parseLong(backupBatch.getUploadedSize())));
							} else {
								notifierEmailBodyElement.setTotalBackupSize("0");
							}
							sendEmail(cl.getCloud(), "first-backup-completed", user.getUserName(),
									user.getUserName(), user.getEmailId(), notifierEmailBodyElement,
									overView.getDeviceUUID());
							
						}

						String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
						overView.setLastSuccessfulBkp(lastSuccessfulBkp);

						overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
						overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());

						logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
						long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
						overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);

						// The first end time comes from the service when it can find one, and
						// otherwise from this batch's end time. The first-backup size and file
						// count are recorded at the same moment, with the size in kilobytes.
						if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
							logger.debug(" ..firstbkp empty....");
							Long firstBkpEndTime = deviceManagementService.getFirstBackupEndDate(cloudId,
									device.getUserName(), device.getDeviceUUID());
							logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
							if (firstBkpEndTime != null) {
								String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
								overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
							} else {
								overView.setFirstBkpEndTime(lastSuccessfulBkp);
							}

							if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
								overView.setFirstFullBkpTotalSizeOfFiles(
										Long.parseLong(backupBatch.getUploadedSize()) / 1024);
							} else {
								overView.setFirstFullBkpTotalSizeOfFiles(0);
							}
							overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
						}

						if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
							overView.setLastSucessfulBkpTotalSizeOfFiles(
									Long.parseLong(backupBatch.getUploadedSize()) / 1024);
						} else {
							overView.setLastSucessfulBkpTotalSizeOfFiles(0);
						}
						overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));

						overView.setCurrentlyRunningBkpNoOfFiles(0);
						overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);

					}
					// The reason holds the stored error code, including any change made for
					// non-owners, and an ABORTED batch also clears the running counters.
					overView.setReason(backupBatch.getErrorCode());

					if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
						overView.setCurrentlyRunningBkpNoOfFiles(0);
						overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
					}
					deviceManagementService.updateDeviceBackupOverView(cloudId, overView);

				}
			}

			// Success always echoes the saved batch id, which the agent sends back as batchId on
			// its later reports.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader(BATCH_ID, backupBatch.getId().toString());

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Error failed to save backupBatch ..." + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");

	}

	/**
	 * Copies a portal restore's state to the device's restore events. STARTED is matched
	 * case-sensitively, while COMPLETED and FAILED ignore case. FAILED also re-saves the batch as
	 * FAILED, passing an empty cloud name. Any other value, including an empty one, does nothing.
	 */
	private void updateRestoreEventStatus(int cloudId, String restoreByPortal, Device device, BackupBatch batch) {
		if (!StringUtils.isEmpty(restoreByPortal)) {
			logger.debug("....restoreByPortal..." + restoreByPortal);
			if (restoreByPortal.equals(STARTED)) {
				eventHubManagementService.updateRestoreEventsStatus(cloudId, device.getDeviceUUID(),
						STARTED);
			} else if (COMPLETED.equalsIgnoreCase(restoreByPortal)) {
				eventHubManagementService.updateRestoreEventsStatus(cloudId, device.getDeviceUUID(),
						COMPLETED);
			} else if ("FAILED".equalsIgnoreCase(restoreByPortal)) {
				batch.setStatus("FAILED");
				logger.debug("......&&&&&$$$$$$$$$$$$......" + batch.getStatus());
				backupService.saveBackupBatch(cloudId, "", batch);
				eventHubManagementService.updateRestoreEventsStatus(cloudId, device.getDeviceUUID(),
						"FAILED");

			}
		}

	}

	/**
	 * Takes a size in kilobytes and picks the largest unit whose value is strictly above 1, with
	 * two decimals. For example, 1536 gives "1.50 MB", 1024 gives "1024.00 KB" because 1.0 is not
	 * above 1, and 0 gives "0.00 KB".
	 */
	public static String formatFileSizeIncludeKB(long size) {
		double k = size;
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024;
		double t = size / 1024.0 / 1024 / 1024;

		DecimalFormat dec = new DecimalFormat("0.00");

	    String hrSize;

	    if (t > 1) {
	        hrSize = dec.format(t).concat(" TB");
	    } else if (g > 1) {
	        hrSize = dec.format(g).concat(" GB");
	    } else if (m > 1) {
	        hrSize = dec.format(m).concat(" MB");
	    } else {
	        hrSize = dec.format(k).concat(" KB");
	    }

	    return hrSize;
	}

	/**
	 * Multiplies by 1024 and rounds to two decimals by formatting and parsing the result again;
	 * for example, 3 gives 3072.0.
	 */
	public static double getGBSizeinMb(long size) {
		double m = size * 1024.0;

	    DecimalFormat dec = new DecimalFormat("0.00");

	    return Double.parseDouble(dec.format(m));
	}

	/**
	 * Saves the restore history for a batch. When a history already exists for the batch id, only
	 * the restored size, the destination folder and the different-path flag are refreshed, which
	 * is what happens on the second and later calls in one request. Otherwise a new history is
	 * built from the batch's properties. Errors are logged and never passed on to the caller.
	 */
	private void saveRestoreHistory(String cloudName, int cloudId, String restoredDeviceUUID, String restoreFolder,
			BackupBatch backupBatch, DeviceElement deviceElement, String totalSizeRestore, String destFolder,
			boolean restoredInDiffPath, String actionBy) {

		RestoreHistory restoreHistoy = new RestoreHistory();
		try {
			if (backupBatch.getId() != null) {
				RestoreHistory history = backupService.getRestoreHistoryById(cloudId, backupBatch.getId());
				if (history == null) {
					logger.debug("...totalSizeRestore...." + totalSizeRestore);
					// In commons-beanutils the destination argument comes first, which is the
					// reverse of the Spring BeanUtils call used elsewhere in this controller.
					org.apache.commons.beanutils.BeanUtils.copyProperties(restoreHistoy, backupBatch);
					if (!StringUtils.isEmpty(restoreFolder)) {
						restoreHistoy.setRestoreFolder(restoreFolder);
					}
					updateRestoreHistoryValues(backupBatch, deviceElement, totalSizeRestore, destFolder,
							restoredInDiffPath, restoreHistoy, actionBy);
					backupService.saveRestoreHistory(cloudId, cloudName, restoreHistoy);
				} else {

					logger.debug("......restore history already exists :" + String.valueOf(backupBatch.getId()) + "...."
							+ backupBatch.getStatus());
					history.setRestoredSize(totalSizeRestore);
					history.setDestFolder(destFolder);
					history.setRestoredInDiffPath(restoredInDiffPath);
					backupService.saveRestoreHistory(cloudId, cloudName, history);
				}

			} else {
				org.apache.commons.beanutils.BeanUtils.copyProperties(restoreHistoy, backupBatch);
				updateRestoreHistoryValues(backupBatch, deviceElement, totalSizeRestore, destFolder, restoredInDiffPath,
						restoreHistoy, actionBy);
				backupService.saveRestoreHistory(cloudId, cloudName, restoreHistoy);
			}

		} catch (Exception e) {
			logger.trace("Error failed to saveRestoreHistory..." + e);

			logger.error("Error failed to saveRestoreHistory ..." + e.getMessage());
		}
	}

	/**
	 * Fills a history for two devices. The owner, name and UUID describe the restored device in
	 * deviceElement, while the restore-by fields describe the device that reported the batch. The
	 * restorer's name is actionBy when it is given, and otherwise the batch's user.
	 */
	private void updateRestoreHistoryValues(BackupBatch backupBatch, DeviceElement deviceElement,
			String totalSizeRestore, String destFolder, boolean restoredInDiffPath, RestoreHistory restoreHistoy,
			String actionBy) {
		if (StringUtils.isNotEmpty(actionBy)) {
			restoreHistoy.setRestoreByUserName(actionBy);
		} else {
			restoreHistoy.setRestoreByUserName(backupBatch.getUserName());
		}
		restoreHistoy.setUserName(deviceElement.getUserName());
		restoreHistoy.setDeviceName(deviceElement.getDeviceName());
		restoreHistoy.setDeviceUUID(deviceElement.getDeviceUUID());
		restoreHistoy.setRestoreByDeviceName(backupBatch.getDeviceName());
		restoreHistoy.setRestoreByDeviceUUID(backupBatch.getDeviceUUID());
		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}

	/**
	 * Returns the number before the first slash, so "40/100" gives 40, "40" gives 40, and an empty
	 * value gives 0. Text that is not numeric throws NumberFormatException.
	 */
	long getActualUploadedFiles(String uploadedFiles) {

		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}

		String[] parts = uploadedFiles.split("/");
		return Long.parseLong(parts[0]);
	}

	/**
	 * Sends a restore email about the restored device's owner (actionOn). The address is the
	 * reporting user's, except when actionBy is empty and the device owner is someone else; in
	 * that case the owner's address is looked up and used. The name shown in the email is actionBy
	 * when given, and otherwise restoreBy. For example, with actionBy empty, reporting user alice
	 * and owner bob, the mail goes to bob's address naming restoreBy. Only BaseException is caught
	 * here.
	 */
	private void sendEmailNotifierForRestore(Cloud cloud, String cloudName, User user1, String restoreBy,
			NotifierEmailBodyElement notifierEmailBodyElement, DeviceElement deviceElement, String action,
			String actionBy) {
		try {
			int cloudId = cloud.getCloudId();
			String emailId = user1.getEmailId();
			String actionOn = deviceElement.getUserName();
			String actionByUsername = user1.getUserName();
			notifierEmailBodyElement.setRestoreDeviceName(deviceElement.getDeviceName());
			notifierEmailBodyElement.setNotifyAllAdmins(true);
			notifierEmailBodyElement.setCloudId(cloudId);
			notifierEmailBodyElement.setCloudName(cloudName);

			if (StringUtils.isNotEmpty(actionBy)) {
				actionByUsername = actionBy;
			} else if (!deviceElement.getUserName().equalsIgnoreCase(actionByUsername)) {

				UserElement user = userManagementService.getUserInfo(cloudId, cloudName, deviceElement.getUserName());
				emailId = user.getEmailId();
			}

			if (StringUtils.isEmpty(actionBy)) {
				actionByUsername = restoreBy;
			}

			notifierEmailBodyElement.setUserName(actionByUsername);

			sendEmail(cloud, action, actionOn, actionByUsername, emailId, notifierEmailBodyElement,
					deviceElement.getDeviceUUID());

		} catch (BaseException e) {
			logger.error("Base Exception.." + e.getMessage());
			logger.error("Base Exception.." + e);
		}

	}

	/**
	 * GET endpoint that tells the agent how to resume, through an "xmlview" model holding a
	 * BackupStatusElement. Checks run in order and stop at the first failure: license, token
	 * (421), no-backup policy (400), device (421), recent success (555), quarantine (510), and
	 * batch ownership (400).
	 */
	@RequestMapping(value = "cloud/{cloudName}/get/backupstatus", method = RequestMethod.GET)
	public ModelAndView getBackupStatusForDevice(@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		logger.debug("calling get backup Status ...");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		try {
			String deviceName = request.getHeader("deviceName");
			String deviceUUID = request.getHeader("deviceUUID");
			String lastsuccessfulBackup = request.getHeader("isLastSuccessfullBackup");

			boolean isLastsuccessfulBackup = false;
			if (StringUtils.isNotEmpty(lastsuccessfulBackup) && lastsuccessfulBackup.equalsIgnoreCase("true")) {
				isLastsuccessfulBackup = true;
			}

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if(StringUtils.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}

			AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName,
					token);

			if (authorizationTokens == null) {
				response.setStatus(421);
				return null;
			}

			User user = authorizationTokens.getUser();
			// Names are split on commas and compared exactly, so any whitespace around a comma
			// becomes part of a name.
			List<String> noBackupPolicyNames = Arrays
					.asList(registry.get(cloudId).getNoBackupPolicyName().split(","));
			if (noBackupPolicyNames.contains(user.getPolicyName())) {
				logger.debug("policy belong to a no backup one so send bad request");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			Device device = deviceManagementService.getDeviceByNameForUserId(cloudId, cloudName, deviceName,
					user.getUserId(), deviceUUID);
			if (device == null) {
				response.setStatus(421);
				logger.debug(" Device is Empty so return ..... ");
				return null;
			}

			logger.debug(" ************ " + deviceName);

			// Blocks a new backup while the last success is still inside the policy's wait window.
			boolean hadAnySuccessBkpRecently = checkForAnySuccessBkpRecently(cloudId, pathCloudName, device, user);

			if (hadAnySuccessBkpRecently) {
				response.setStatus(FAIRNESS_CODE);
				logger.debug("...Fairness algo check .. Backup already completed... ");
				return null;
			}

			if (device.isQuarantineDevice()) {
				response.setStatus(510);
				logger.debug(" Device is QUARANTINED so return ..... ");
				return null;
			}

			// Returns the last batch, or the last successful one when the isLastSuccessfullBackup
			// header is "true" in any letter case.
			BackupBatch backupBatch = backupService.getLastBackupOnly(cloudId, cloudName, user, device,
					isLastsuccessfulBackup);

			if (backupBatch != null) {
				if ((StringUtils.isEmpty(backupBatch.getDeviceUUID())
						|| StringUtils.isEmpty(backupBatch.getUserName()))) {

				} else {
					if (!backupBatch.getDeviceUUID().equalsIgnoreCase(deviceUUID)
							|| !backupBatch.getUserName().equalsIgnoreCase(user.getUserName())) {
						logger.debug("BACKUP BATCH belongs to different user and device .... ");
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return null;
					}
				}
			}

			DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,
					deviceUUID);

			List<ObjectId> rebkpIds = new ArrayList<>();

			BackupStatusElement backupStatusElement = new BackupStatusElement();

			BackupLogElement backupLogElement = new BackupLogElement();

			if (overView != null && overView.getFirstBkpStartTime() != null) {
				backupStatusElement.setFirstBackupStartTime(overView.getFirstBkpStartTime());
			}

			if (backupBatch != null) {

				backupStatusElement.setStatus(backupBatch.getStatus());

				backupStatusElement.setCrawlTimestamp(backupBatch.getCrawlTimestamp());

				backupStatusElement.setFullBackup(backupBatch.isFullBackup());

				backupStatusElement.setErrorCode(backupBatch.getErrorCode());
				response.setHeader(BATCH_ID, backupBatch.getId().toString());
				if (StringUtils.isNotEmpty("" + backupBatch.getTotalSizeToUpload())) {
					backupStatusElement.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());
				}

				BackupLog backupLog = backupService.getBackupLogForBatchId(cloudId, cloudName, backupBatch, deviceUUID);

				List<ReBackUpImage> allReBkpList = new ArrayList<>();
				logger.debug("Backup batch is not null>>>so get previous backup log");
				// Queued rebackup entries are only offered after a batch has ended COMPLETED or
				// ABORTED, and their ids are kept so that they can be removed once the response is
				// built.
				if (backupBatch != null && (backupBatch.getStatus().equalsIgnoreCase(COMPLETED)
						|| backupBatch.getStatus().equalsIgnoreCase("ABORTED"))) {
					allReBkpList = backupService.getAllReBkpList(cloudId, device.getId().toString());

					if (!CollectionUtils.isEmpty(allReBkpList)) {

						rebkpIds = allReBkpList.stream().map(line -> line.getId()).collect(Collectors.toList());
					}
				}

				if (backupLog != null) {
					logger.debug("Backup log is not null");
					backupLogElement.setId(backupLog.getId().toString());
					backupLogElement.setRestartId(backupLog.getRestartId());

					List<FileElement> backupElementList = new ArrayList<FileElement>();

					// Each failed file from the batch's log becomes a file element for retry. Its
					// size is set only when it is present, and its upload timestamp is sent as the
					// last-modified time.
					for (BackupFile failedFile : backupLog.getFailedFiles()) {

						FileElement backupElement = new FileElement();
						if (failedFile.getSize() != null) {
							backupElement.setSize(failedFile.getSize().toString());
						}
						backupElement.setFileCompletePath(failedFile.getFilePath());
						backupElement.setFileName(failedFile.getFileName());
						backupElement.setLastModifiedTimestamp(failedFile.getUploadedTimestamp());
						backupElement.setMd5checksum(failedFile.getMd5());
						backupElement.setFolder(false);// we don't retry folders right now
						backupElementList.add(backupElement);
					}

					if (backupBatch != null && (backupBatch.getStatus().equalsIgnoreCase(COMPLETED)
							|| backupBatch.getStatus().equalsIgnoreCase("ABORTED"))) {

						// Rebackup entries are appended after the failed files, each with the MD5
						// of its stored backup image when that image is found.
						for (ReBackUpImage reBkp : allReBkpList) {
							logger.debug(".........rebackup.......new changes......" + reBkp.getFileName());

							FileElement backupElement = new FileElement();
							backupElement.setFileCompletePath(reBkp.getDevicePath());
							backupElement.setFileName(reBkp.getFileName());

							BackUpImage backUpImage = backupService.getBackupFileForID(cloudId, reBkp.getId(), device);
							if (backUpImage != null) {
								backupElement.setMd5checksum(backUpImage.getMd5Checksum());
							}
							backupElement.setFolder(false);

							backupElementList.add(backupElement);
						}
					}

					backupLogElement.setFailedFiles(backupElementList);

					backupStatusElement.setBackupLogElement(backupLogElement);

				} else if (!CollectionUtils.isEmpty(allReBkpList) && backupBatch != null
						&& (backupBatch.getStatus().equalsIgnoreCase(COMPLETED)
								|| backupBatch.getStatus().equalsIgnoreCase("ABORTED"))) {

					backupLogElement.setId(backupBatch.getId().toString());

					List<FileElement> backupElementList = new ArrayList<FileElement>();

					for (ReBackUpImage reBkp : allReBkpList) {

						logger.debug(".........rebackup............." + reBkp.getFileName());

						FileElement backupElement = new FileElement();
						backupElement.setFileCompletePath(reBkp.getDevicePath());
						backupElement.setFileName(reBkp.getFileName());

						BackUpImage backUpImage = backupService.getBackupFileForID(cloudId, reBkp.getId(), device);
						if (backUpImage != null) {
							backupElement.setMd5checksum(backUpImage.getMd5Checksum());
						}
						backupElement.setFolder(false);// we don't retry folders right now
						backupElementList.add(backupElement);
					}

					backupLogElement.setFailedFiles(backupElementList);

					backupStatusElement.setBackupLogElement(backupLogElement);
				}

			}

			modelAndView.addObject(backupStatusElement);

			// After the response object is built, the rebackup entries that were listed are
			// removed by id; with no entries the list passed is empty.
			if (backupBatch != null && (backupBatch.getStatus().equalsIgnoreCase(COMPLETED)
					|| backupBatch.getStatus().equalsIgnoreCase("ABORTED"))) {
				backupService.removeReBkpByIds(cloudId, rebkpIds);

			}

		} catch (Exception e) {
			logger.trace("Error failed to get backup status ..." + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to get backup status ...", e);
			return modelAndView;
		}
		logger.debug("Beofre decrememnting crawl limit");

		return modelAndView;

	}

	/**
	 * Maps a notifier body onto EmailProps and sends it to a single recipient, the actionOn user
	 * at emailId. The file count feeds both the backups-done and the files-restored fields. The
	 * restore status is lowercased, or left empty. Start and end times are formatted and followed
	 * by the server's GMT offset, in the form "(GMT+0100)". A send failure is only logged.
	 */
	private void sendEmail(Cloud cloud, String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement, String deviceUUID) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setCloudName(cloud.getCloudName());
		email.setAction(action);
		email.setActionBy(actionBy);
		email.setActionOn(actionOn);
		email.setDeviceUUID(deviceUUID);
		email.setDeviceName(bodyElement.getDeviceName());
		email.setBodyData(bodyElement.getRestoreDeviceName());
		email.setFileName(bodyElement.getRestoreFolder());
		email.setBackupsDone(bodyElement.getNoOfFilesBackedUp());
		email.setTotalStorageUtilized(bodyElement.getTotalBackupSize());
		email.setToAdmins(bodyElement.isNotifyAllAdmins());
		email.setUserName(bodyElement.getUserName());
		email.setNoOfFilesRestored(bodyElement.getNoOfFilesBackedUp());
		email.setRestoreSize(bodyElement.getRestoreSize());

		if (StringUtils.isNotEmpty(bodyElement.getRestoreStatus())) {
			email.setRestoreStatus(bodyElement.getRestoreStatus().toLowerCase());
		} else {
			email.setRestoreStatus("");
		}

		String bkpStartTime = getDateFromTimeStamp(bodyElement.getBatchStartTimestamp());
		String bkpEndTime = getDateFromTimeStamp(bodyElement.getBatchEndTimestamp());
		logger.error("bkpEndTime...." + bkpStartTime);
		logger.error("action...." + action + "......actionBy......." + actionBy);
		logger.error("status...." + bodyElement.getRestoreStatus());
		if (bkpStartTime != null) {
			email.setBatchStartTime(bkpStartTime.toString() + "(GMT" + gettimeZoneInUTC() + ")");
		} else {
			email.setBatchStartTime("");
		}

		if (bkpEndTime != null) {
			email.setBatchEndTime(bkpEndTime.toString() + "(GMT" + gettimeZoneInUTC() + ")");
		} else {
			email.setBatchEndTime("");
		}

		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(actionOn);
		emailRecipent.setEmail(emailId);
		emailRecipents.add(emailRecipent);

		try {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(cloud, email);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

	}

	/**
	 * The returned offset follows the JVM's default zone, because the SimpleDateFormat uses that
	 * zone and a Date carries no zone of its own. It therefore matches the times that
	 * getDateFromTimeStamp formats.
	 */
	private String gettimeZoneInUTC() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = calendar.getTime();
		logger.debug("currentLocalTime" + currentLocalTime);
		DateFormat date = new SimpleDateFormat("Z");
		String localTime = date.format(currentLocalTime);
		logger.debug("GMT" + localTime);
		return localTime;

	}

	/**
	 * Formats in the JVM's default zone and returns null only when formatting throws. A timestamp
	 * of 0 still formats, as the epoch.
	 */
	private String getDateFromTimeStamp(long timestamp) {
		String bkpEndTime = null;
		try {
			logger.debug("bodyElement.getBatchStartTimestamp()" + timestamp);
			Date date = new Date(timestamp);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
			bkpEndTime = simpleDateFormat.format(date);

		} catch (Exception e1) {
			logger.error("error....", e1);
			e1.printStackTrace();
		}
		return bkpEndTime;
	}

	/**
	 * The timestamp is unboxed, so a null argument throws.
	 */
	private String getDateInFormat(Long deviceCreatedDate) {

		SimpleDateFormat df2 = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
		Date dateD = new Date(deviceCreatedDate.longValue());
		return df2.format(dateD);
	}

	/**
	 * Formats a byte count using units in steps of 1024, where the unit index is the whole part of
	 * log base 1024 of the size. For example, 1536 gives index 1, so 1.5 "KB"; zero or negative
	 * sizes give "0".
	 */
	private static String formatFileSize(long size) {
		if (size <= 0) {
			return "0";
		}

		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };

		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Returns total minus uploaded from a "uploaded/total" string as text; for example, "40/100"
	 * gives "60". An empty value is treated as "0/total", so it returns the total. Any parse or
	 * index error returns "0".
	 */
	private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatchTemp) {
		String uploadedFilesBatch = uploadedFilesBatchTemp;
		Integer noOfFilesRemaining = 0;

		logger.debug(" Files *************dfsdfs********* " + uploadedFilesBatch);
		if (StringUtils.isEmpty(uploadedFilesBatch)) {
			uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
		}

		String[] parts = uploadedFilesBatch.split("/");
		try {
			Integer actualNoOfFiles = Integer.parseInt(parts[1]);
			Integer noOfFilesBackedup = Integer.parseInt(parts[0]);
			noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		return noOfFilesRemaining.toString();

	}

	/**
	 * Carries the email fields from the handlers to sendEmail. noOfFilesBackedUp is used for
	 * restores as well, and restoreSize holds already-formatted text, not a number.
	 */
	class NotifierEmailBodyElement {

		private int cloudId;

		private String cloudName;

		private String userName;

		private String deviceName;

		private String restoreDeviceName;

		private String restoreFolder;

		private String noOfFilesBackedUp;

		private String totalBackupSize;

		private boolean notifyAllAdmins;

		private long batchStartTimestamp;

		private long batchEndTimestamp;

		private String restoreSize;

		private String restoreStatus;

		public long getBatchEndTimestamp() {
			return batchEndTimestamp;
		}

		public void setBatchEndTimestamp(long batchEndTimestamp) {
			this.batchEndTimestamp = batchEndTimestamp;
		}

		public String getRestoreSize() {
			return restoreSize;
		}

		public void setRestoreSize(String restoreSize) {
			this.restoreSize = restoreSize;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRestoreDeviceName() {
			return restoreDeviceName;
		}

		public void setRestoreDeviceName(String restoreDeviceName) {
			this.restoreDeviceName = restoreDeviceName;
		}

		public String getRestoreFolder() {
			return restoreFolder;
		}

		public void setRestoreFolder(String restoreFolder) {
			this.restoreFolder = restoreFolder;
		}

		public String getTotalBackupSize() {
			return totalBackupSize;
		}

		public void setTotalBackupSize(String totalBackupSize) {
			this.totalBackupSize = totalBackupSize;
		}

		public String getNoOfFilesBackedUp() {
			return noOfFilesBackedUp;
		}

		public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
			this.noOfFilesBackedUp = noOfFilesBackedUp;
		}

		public boolean isNotifyAllAdmins() {
			return notifyAllAdmins;
		}

		public void setNotifyAllAdmins(boolean notifyAllAdmins) {
			this.notifyAllAdmins = notifyAllAdmins;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCloudId() {
			return cloudId;
		}

		public void setCloudId(int cloudId) {
			this.cloudId = cloudId;
		}

		public String getCloudName() {
			return cloudName;
		}

		public void setCloudName(String cloudName) {
			this.cloudName = cloudName;
		}

		public long getBatchStartTimestamp() {
			return batchStartTimestamp;
		}

		public void setBatchStartTimestamp(long batchStartTimestamp) {
			this.batchStartTimestamp = batchStartTimestamp;
		}

		public String getRestoreStatus() {
			return restoreStatus;
		}

		public void setRestoreStatus(String restoreStatus) {
			this.restoreStatus = restoreStatus;
		}

	}

	/**
	 * @description: Method used to update the device overview reports
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/updateReport", method = RequestMethod.POST)
	public void updateReport(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("calling backup Batch ...");
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			return;
		}

		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");

		// Unlike the batch endpoints, these reports authenticate through getAuthToken, which also
		// receives the azuretToken header, and the user name is passed without base64 decoding.
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}
		// Recomputes overview reports for every device in the cloud, not only the caller's.
		deviceManagementService.updateOverviewReport(cloudId);

	}

	/**
	 * Same guard as updateReport, then recomputes the first-backup end times across the whole
	 * cloud.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/updateFirstEndReport", method = RequestMethod.POST)
	public void updateFirstBkpEndTimeOverviewReport(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		logger.debug("calling updateFirstBkpEndTimeOverviewReport ...");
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
		deviceManagementService.updateFirstBkpEndTimeOverviewReport(cloudId);

	}

	/**
	 * Same guard as updateReport, then rebuilds the overview reports for all devices in the cloud.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/updateAllDeviceOverviewReport", method = RequestMethod.POST)
	public void updateAllDeviceOverviewReport(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		logger.debug("calling updateAllDeviceOverviewReport ...");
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
		deviceManagementService.updateAllDeviceOverviewReport(cloudId);

	}

	/**
	 * True when the last success is fewer whole days ago than the policy's
	 * daysToWaitForNextBackup. The last successful end time is used when positive; otherwise the
	 * stored first end time string is parsed. Days are truncated, so a success 2.9 days ago counts
	 * as 2, and with a wait of "3" this returns true. Without a policy or a wait value, the wait
	 * is 0 and this returns false.
	 */
	private boolean checkForAnySuccessBkpRecently(int cloudId, String cloudName, Device device, User user) {
		boolean hadAnySuccessBkpRecently = false;
		String deviceUUID = device.getDeviceUUID();
		DeviceBackupOverView overView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		int DaysToWaitForNextBackup = 0;

		if (overView != null) {
			long lastSuccessTime = overView.getLastSuccessfulBackupEndTime();
			long successTimeToCompare;
			if (lastSuccessTime > 0) {
				successTimeToCompare = lastSuccessTime;
			} else {
				long firstSuccessTime = getTime(overView.getFirstBkpEndTime());
				successTimeToCompare = firstSuccessTime;
			}

			if (successTimeToCompare > 0) {
				long noOfDaysSinceLastBackup = TimeUnit.DAYS.convert(System.currentTimeMillis() - successTimeToCompare,
						TimeUnit.MILLISECONDS);
				if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
					BackupPolicy backupPolicy = backupService.getBackupPolicy(cloudId, cloudName, user.getPolicyName());
					if (backupPolicy != null && !StringUtils.isEmpty(backupPolicy.getDaysToWaitForNextBackup())) {
						DaysToWaitForNextBackup = Integer.parseInt(backupPolicy.getDaysToWaitForNextBackup());
					}
				}
				if (noOfDaysSinceLastBackup < DaysToWaitForNextBackup) {
					logger.error(user.getUserName() + "...Device already had a successful backup before "
							+ noOfDaysSinceLastBackup + " days......" + deviceUUID);
					hadAnySuccessBkpRecently = true;
				}
			}
		}
		return hadAnySuccessBkpRecently;
	}

	/**
	 * Parses a string written with the shared pattern back to milliseconds. An empty string, or a
	 * string that does not parse, gives 0, which the caller treats as no success recorded.
	 */
	private static long getTime(String strdate) {
		if (StringUtils.isEmpty(strdate)) {
			return 0;
		}
		long milliseconds = 0;
		SimpleDateFormat f = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
		Date d;
		try {
			d = f.parse(strdate);
			milliseconds = d.getTime();
		} catch (ParseException e) {

			logger.trace("parse exception..." + e);

			logger.error(" exception val.." + e.getMessage());
		}
		return milliseconds;
	}

	/**
	 * GET endpoint returning a "jsonview" with a running flag, plus the isFullBkpRunning,
	 * isPrevBkpPaused and isAllowBackup headers. Running means the last status is STARTED or
	 * SCANNING on a device that is not blocked, and paused means PAUSED on a device that is not
	 * blocked. Only BaseException is caught; on a license failure the status is explicitly 400.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/isBkpRunning/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView checkDeviceBkpIsRunning(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {

		logger.debug("calling checkDeviceBkpIsRunning... ");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if(StringUtils.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}

			boolean isBackupRunning = false;
			boolean isPrevBkpPaused = false;
			EventHub eventHub;
			DeviceBackupOverView backupOverView = deviceManagementService
					.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);

			if (backupOverView != null) {
				String lastBkpStatus = backupOverView.getLastBkpStatus();
				isBackupRunning = (StringUtils.isNotEmpty(lastBkpStatus) && !backupOverView.isDeviceBolcked()
						&& (STARTED.equalsIgnoreCase(lastBkpStatus)
								|| "SCANNING".equalsIgnoreCase(lastBkpStatus)));
				isPrevBkpPaused = (StringUtils.isNotEmpty(lastBkpStatus) && !backupOverView.isDeviceBolcked()
						&& "PAUSED".equalsIgnoreCase(lastBkpStatus));
				logger.debug("....lastbkp status ... " + isPrevBkpPaused + "...." + lastBkpStatus);

				eventHub = new EventHub();

				eventHub.setActionToUserName(backupOverView.getUserName());
				eventHub.setActionToDeviceUUID(backupOverView.getDeviceUUID());

				List<String> actionsFromDb = eventHubManagementService.getActionsByUserNameAndAction(cloudId,
						cloudName, eventHub);

				// A pending PAUSE_BACKUP action takes precedence over STOP_BACKUP, and either one
				// clears the running flag and is echoed as "action".
				if (!CollectionUtils.isEmpty(actionsFromDb)) {
					if (actionsFromDb.contains("PAUSE_BACKUP")) {
						logger.debug("Already its paused backup....");
						isBackupRunning = false;
						modelAndView.addObject("action", "PAUSE_BACKUP");
					} else if (actionsFromDb.contains("STOP_BACKUP")) {
						logger.debug("Already its stoped backup....");
						modelAndView.addObject("action", "STOP_BACKUP");
						isBackupRunning = false;
					}
				}

				modelAndView.addObject("status", lastBkpStatus);
			} else {

				logger.debug("Device bkpOverview is empty for deviceUUID :" + deviceUUID);
			}

			boolean isFullBkpRunning = false;
			logger.debug("... value for bkp type.... "
					+ (backupOverView != null ? backupOverView.getDeviceType() : null));
			// For OneDrive and Outlook devices, a CREATED FULL_BACKUP action makes the backup
			// count as running. This is applied after the pause and stop checks, so it overrides
			// them.
			if (backupOverView != null && (Device.TYPE.ONEDRIVE.name().equalsIgnoreCase(backupOverView.getDeviceType())
					|| Device.TYPE.OUTLOOK.name().equalsIgnoreCase(backupOverView.getDeviceType()))) {

				eventHub = new EventHub();
				eventHub.setActionBy(backupOverView.getUserName());
				eventHub.setActionStatus(CPHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
				eventHub.setActionToUserName(backupOverView.getUserName());
				eventHub.setActionToDeviceUUID(backupOverView.getDeviceUUID());
				List<String> actionsFromDb = eventHubManagementService.getActionsByUserNameAndAction(cloudId,
						cloudName, eventHub);
				logger.debug("... value for bkp.... " + actionsFromDb);
				if (!CollectionUtils.isEmpty(actionsFromDb)) {
					for (String action : actionsFromDb) {
						if (action.equalsIgnoreCase("FULL_BACKUP")) {
							isFullBkpRunning = true;
							break;
						}
					}
				}
			}

			boolean isBkpDeferred = false;
			// A last status of INTERRUPTED with reason 1996 forbids a backup, as does a restore
			// event that asks for backups to be suspended.
			if (backupOverView != null && "INTERRUPTED".equals(backupOverView.getLastBkpStatus())
					&& "1996".equals(backupOverView.getReason())) {
				isBkpDeferred = true;
			}

			logger.debug(isBackupRunning + "... final values ... " + isFullBkpRunning);

			if (isFullBkpRunning) {
				isBackupRunning = true;
			}

			modelAndView.addObject(isBackupRunning);

			response.addHeader("isFullBkpRunning", Boolean.valueOf(isFullBkpRunning).toString());

			RestoreEvents restoreEventByUUID = eventHubManagementService.getRestoreEventByUUID(cloudId, deviceUUID);

			boolean isAllowBackup = true;

			if (restoreEventByUUID != null && restoreEventByUUID.isSuspendBackup()) {
				isAllowBackup = false;
			}

			if (isBkpDeferred) {
				isAllowBackup = false;
			}

			response.addHeader("isPrevBkpPaused", Boolean.valueOf(isPrevBkpPaused).toString());
			response.addHeader("isAllowBackup", Boolean.valueOf(isAllowBackup).toString());
			logger.debug(".....isallow backup.... " + isAllowBackup);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("Exception while loading device backup status" + e.getMessage());
			logger.error("Exception while loading device backup status" + e);
		}
		logger.debug("end of checkDeviceBkpIsRunning... ");
		return modelAndView;

	}

	/**
	 * GET endpoint returning whether a restore is running. Devices whose type is null or BACKUP
	 * are checked for an event hub BackupBatch; every other device, including one that is not
	 * found, is checked for a MailBackupBatch. The flag is true when a record exists and is
	 * returned both in the model and in the isRestoreRunning header.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/isRestoreRunning/{deviceUUID}/", method = RequestMethod.GET)
	public ModelAndView checkMailRestoreIsRunning(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling checkMailRestoreIsRunning... ");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if(StringUtils.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}

			boolean isRestoreRunning = false;

			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);
			if (device != null && (device.getDeviceType() == null
					|| device.getDeviceType().equalsIgnoreCase(BACKUP))) {

				BackupBatch backupBatch = eventHubManagementService.getBackupBatch(cl.getCloud().getCloudId(), deviceUUID);
				if (backupBatch != null) {
					isRestoreRunning = true;
				}

			} else {
				MailBackupBatch mailBackupBatch = eventHubManagementService.getMailBackupBatch(cl.getCloud().getCloudId(), deviceUUID);
				if(mailBackupBatch!=null) {
					isRestoreRunning = true;
				}
				}

			logger.debug(isRestoreRunning + "...  is Restore running values ... " + deviceUUID);

			modelAndView.addObject(isRestoreRunning);

			response.addHeader("isRestoreRunning", Boolean.valueOf(isRestoreRunning).toString());
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("Exception while loading device backup status" + e.getMessage());
			logger.error("Exception while loading device backup status" + e);
		}
		logger.debug("end of checkMailRestoreIsRunning... ");
		return modelAndView;

	}

	/**
	 * Stores the failed files log sent by the agent for a batch.
	 * 
	 * @param request
	 * @param httpResponse
	 * @return
	 */
	@Deprecated
	@RequestMapping(value = "/save/logs/", method = RequestMethod.POST)
	public ModelAndView saveLogFileInDB(HttpServletRequest request, HttpServletResponse httpResponse) {
		logger.debug("#######Inside save logs in back bone @@@@@....  ");

		InputStream input = null;
		String deviceUUID = null;
		String batchId = null;
		try {

			// The stream is opened before the license and token checks, so the finally block
			// closes it on every path, including the early return.
			input = request.getInputStream();
			deviceUUID = request.getHeader("devideviceUUID");
			batchId = request.getHeader("batchId");
			String cloudName = request.getHeader("cloudName");
			Cloud cloud = licenseService.getCloudDetails(cloudName);

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return null;
			}

			backupService.storeFailedFilesLogForRequestId(cloud.getCloudId(), deviceUUID, batchId, input);

		} catch (Exception e) {
			logger.debug("Exception occured ", e);
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.debug("IOException occured ", e);
				}
			}

		}
		httpResponse.setStatus(HttpServletResponse.SC_OK);

		closeInputStreamIfExists(request);
		return null;

	}

	/**
	 * Closes the request's input stream when there is one; an IOException is only logged at debug
	 * level.
	 */
	@Override
	protected void closeInputStreamIfExists(HttpServletRequest request) {
		try {
			if (request.getInputStream() != null) {
				request.getInputStream().close();
			}
		} catch (IOException e) {
			logger.debug("", e);
		}

	}

	/**
	 * Method used to update the backup batch and backup attempt
	 * 
	 * @param cloudName
	 * @param cloudId
	 * @param backupBatch
	 * @param isFirstAttempt
	 * @param addNewAttempt
	 */
	private void updateBatch(String cloudName, int cloudId, BackupBatch backupBatch, boolean isFirstAttempt,
			boolean addNewAttempt, boolean policyStorageExceeded) {

		logger.debug("status={}", backupBatch.getStatus());
		logger.debug("error code={}", backupBatch.getErrorCode());

		// The batch is saved before any attempt logic, whatever the job type. Attempt rows are
		// kept only when jobType is exactly "BACKUP", and attempt errors are logged without
		// undoing the batch save.
		backupService.saveBackupBatch(cloudId, cloudName, backupBatch);

		try {
			if (backupBatch != null && backupBatch.getJobType().equals(BACKUP)) {

				// if first backup
				logger.debug(".........status........" + backupBatch.getStatus());
				if (isFirstAttempt) {
					saveFirstAttempt(cloudName, cloudId, backupBatch);
				} else if (backupBatch.getStatus().equals("INTERRUPTED")
						|| backupBatch.getStatus().equals("ABORTED")) {
					// A reused interrupted batch (error code 543 with addNewAttempt) gets a new
					// attempt row: a copy of the last attempt with a new id, current timestamps
					// and zero counts. Any other INTERRUPTED or ABORTED batch updates the last
					// attempt's status, code and end time.
					if (backupBatch.getErrorCode().equalsIgnoreCase("543") && addNewAttempt) {
						// add new row based on target not found
						BackupAttempt attempt = backupService.getLastBackupAttemptById(cloudId,
								backupBatch.getId().toString());
						BackupAttempt newBkpAttempt = new BackupAttempt();
						BeanUtils.copyProperties(attempt, newBkpAttempt);
						newBkpAttempt.setStatus(backupBatch.getStatus());
						newBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
						newBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						newBkpAttempt.setErrorCode(backupBatch.getErrorCode());
						newBkpAttempt.setUploadedSize("0");
						newBkpAttempt.setTotalNoOfFiles(0L);
						newBkpAttempt.setId(null);
						// When policyStorageExceeded is true, every attempt saved in this method
						// carries code 1947 in place of the batch's code.
						if (policyStorageExceeded) {
							newBkpAttempt.setErrorCode("1947");
						}
						backupService.saveBackupAttempt(cloudId, cloudName, newBkpAttempt);

					} else {
						BackupAttempt bkpAttempt = backupService.getLastBackupAttemptById(cloudId,
								backupBatch.getId().toString());
						if (bkpAttempt != null) {
							bkpAttempt.setErrorCode(backupBatch.getErrorCode());
							logger.debug(bkpAttempt.getStatus() + "Size...attempt1....." + bkpAttempt.getUploadedSize());
							logger.debug("Size...batch1....." + backupBatch.getUploadedSize());
							bkpAttempt.setStatus(backupBatch.getStatus());
							if (policyStorageExceeded) {
								bkpAttempt.setErrorCode("1947");
							}
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							backupService.saveBackupAttempt(cloudId, cloudName, bkpAttempt);
						}
					}

				} else if (!backupBatch.getStatus().equals(STARTED)) {
					BackupAttempt bkpAttempt = backupService.getLastBackupAttemptById(cloudId,
							backupBatch.getId().toString());

					if (bkpAttempt != null) {
						bkpAttempt.setErrorCode(backupBatch.getErrorCode());
						logger.debug(bkpAttempt.getStatus() + "Size...attempt1....." + bkpAttempt.getUploadedSize());
						logger.debug("Size...batch1....." + backupBatch.getUploadedSize());
						bkpAttempt.setStatus(backupBatch.getStatus());
						if (policyStorageExceeded) {
							bkpAttempt.setErrorCode("1947");
						}
						bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						backupService.saveBackupAttempt(cloudId, cloudName, bkpAttempt);
					}

				} else {

					// A STARTED report on an existing batch first closes a last attempt that is
					// still STARTED, marking it INTERRUPTED with code 909, and then opens a new
					// attempt copied from the batch. When no earlier attempt exists, no new one is
					// opened.
					BackupAttempt attempt = backupService.getLastBackupAttemptById(cloudId,
							backupBatch.getId().toString());
					if (attempt != null && attempt.getStatus().equals(BackupBatch.STATUS.STARTED.name())) {
						logger.debug("..new attempt came but last attempt is in started state so change the intruupted..");
						attempt.setBatchEndTimestamp(backupBatch.getBatchEndTimestamp());
						attempt.setStatus(BackupBatch.STATUS.INTERRUPTED.name().toUpperCase());
						attempt.setErrorCode("909");
						if (policyStorageExceeded) {
							attempt.setErrorCode("1947");
						}
						backupService.saveBackupAttempt(cloudId, cloudName, attempt);
					}

					// Start a new attempt that carries over the already uploaded files
					if (attempt != null) {
						BackupAttempt lastBkpAttempt = new BackupAttempt();
						BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
						lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
						lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
						lastBkpAttempt.setNoOfFiles(0L);
						lastBkpAttempt.setTotalNoOfFiles(0L);
						lastBkpAttempt.setUploadedSize("0");
						lastBkpAttempt.setBatchId(backupBatch.getId().toString());
						lastBkpAttempt.setId(null);
						lastBkpAttempt.setErrorCode(backupBatch.getErrorCode());
						String currentUploadedFilesStatus = "";
						int uploadedFiles = 0;
						// The count comes from the batch's uploadedFiles, carried over by the
						// copy, plus zero. The denominator is the attempt's own total, which was
						// set to 0 just above, so "40/100" on the batch becomes "40/0". Text that
						// does not parse leaves the status empty.
						if (StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {
							currentUploadedFilesStatus = uploadedFiles + "/"
									+ lastBkpAttempt.getTotalNoOfFiles();
						} else {
							String[] parts = lastBkpAttempt.getUploadedFiles().split("/");
							try {
								Integer prevBkpFiles = Integer.parseInt(parts[0]);
								int updatedUploadedFiles = 0;
								if (prevBkpFiles != null) {
									updatedUploadedFiles = uploadedFiles + prevBkpFiles;
								}
								currentUploadedFilesStatus = updatedUploadedFiles + "/"
										+ lastBkpAttempt.getTotalNoOfFiles();

							} catch (Exception e) {
								logger.trace("Exception  :" + e);
								logger.error("Exception  :" + e.getMessage());
							}
						}
						logger.debug(".......currentUploadedFilesStatus.new....." + currentUploadedFilesStatus);
						lastBkpAttempt.setUploadedFiles(currentUploadedFilesStatus);
						if (policyStorageExceeded) {
							lastBkpAttempt.setErrorCode("1947");
						}
						backupService.saveBackupAttempt(cloudId, cloudName, lastBkpAttempt);
					}

				}

			}
		} catch (Exception e) {
			logger.trace("Error failed to save BackupAttempt ..." + e.getMessage(), e);

			logger.error("Error failed to save BackupAttempt ..." + e);
		}
	}

	/**
	 * Method used to save the first attempt
	 * 
	 * @param cloudName
	 * @param cloudId
	 * @param backupBatch
	 */
	private void saveFirstAttempt(String cloudName, int cloudId, BackupBatch backupBatch) {
		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setBatchId(backupBatch.getId().toString());
		attempt.setId(null);
		attempt.setErrorCode("0");

		if (backupBatch.getErrorCode().equalsIgnoreCase("543") || backupBatch.getErrorCode().equalsIgnoreCase("1212")) {
			attempt.setErrorCode(backupBatch.getErrorCode());
		}
		backupService.saveBackupAttempt(cloudId, cloudName, attempt);
	}

	/**
	 * Null entries are removed from the list returned by the cloud's getter before the scan. A
	 * detail whose name matches, ignoring case, enables the license.
	 */
	private boolean isLicenseEnabled(Cloud cl, String licenseName) {

		boolean isLicenseScanEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));

		if (!(CollectionUtils.isEmpty(list))) {

			for (CloudCustomisableDetails cloudPluginDetails : list) {

				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& licenseName.equalsIgnoreCase(cloudPluginDetails.getName())) {

					isLicenseScanEnabled = true;
					break;
				}

			}
		}

		logger.debug("licenseName " + licenseName + isLicenseScanEnabled);

		return isLicenseScanEnabled;
	}

	/**
	 * Retired endpoint; always answers with status 410.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/backupbatch/", method = RequestMethod.GET)
	public ResponseEntity<BackupBatch> getBackupBatch(HttpServletRequest request, HttpServletResponse response) {

		logger.debug("Entering CloudSettingsController.pingCloud");

		// Answers with status 410 and no body on every call.
		response.setStatus(410);
		return null;
	}

	/**
	 * Method Used to get restore status
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/get/restorestatus", method = RequestMethod.GET)
	public void getRestoreStatusForDevice(@PathVariable("cloudName") String pathCloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = pathCloudName;

		logger.debug("calling get restore Status ...");

		try {
			String deviceUUID = request.getHeader("deviceUUID");
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if(StringUtils.isNotEmpty(userName)) {
				userName=decodeBase64UTFString(userName);
			}

			AuthorizationTokens authorizationTokens = authorizationService
					.getTokenDetailsForToken(cl.getCloud().getCloudId(), cloudName, token);

			if (authorizationTokens == null) {
				response.setStatus(421);
				return;
			}

			User user = authorizationTokens.getUser();
			// Looks up the device's last restore batch by the deviceUUID header and applies the
			// same ownership check as the backup status endpoint. A restoreStatus header is added
			// only when a batch exists; the status is 200 either way.
			BackupBatch backupBatch = backupService.getLastRestoreBatch(cl.getCloud().getCloudId(), deviceUUID);

			if (backupBatch != null) {
				if ((StringUtils.isEmpty(backupBatch.getDeviceUUID())
						|| StringUtils.isEmpty(backupBatch.getUserName()))) {

				} else {
					if (!backupBatch.getDeviceUUID().equalsIgnoreCase(deviceUUID)
							|| !backupBatch.getUserName().equalsIgnoreCase(user.getUserName())) {
						logger.debug("BACKUP BATCH belongs to different user and device .... ");
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
			}

			if (backupBatch != null) {
				response.setHeader("restoreStatus", backupBatch.getStatus());
			}

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to get restore status ...", e);
			return;
		}
	}
}
