package com.zallavia.bluvault.backup.service.impl;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.paracloud.element.ActionStatusElement;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupLogsDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class BackupServiceImpl implements BackupService {

	private BackUpImageDao backUpImageDao;

	private BackupBatchDao backupBatchDao;

	Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	private DeviceDao deviceDao;

	private BackupLogsDao backupLogsDao;

	/**
	 * Returns "" for STARTED batches before anything else is read. Otherwise the device name must
	 * be non-null, because it is searched for "Microsoft Exchange" or "Microsoft OneDrive" to pick
	 * the office wording.
	 */
	private String getCommentsForBackupBatch(BackupBatch backupBatch) {
		String comments = "";

		if ("STARTED".equalsIgnoreCase(backupBatch.getStatus())) {
			return comments;
		}

		boolean officeProduct = false;
		if (backupBatch.getDeviceName().contains("Microsoft Exchange")
				|| backupBatch.getDeviceName().contains("Microsoft OneDrive")) {
			officeProduct = true;
		}
		// A non-office batch with error code "0" that is still SCANNING shows "-" rather than
		// "Successfully Completed".
		if (!officeProduct && "0".equals(backupBatch.getErrorCode())
				&& "SCANNING".equalsIgnoreCase(backupBatch.getStatus()))
			return "-";

		if ("0".equals(backupBatch.getErrorCode())) {
			comments = "Successfully Completed";
		}
		// This runs after the "0" check, so a PRESCAN_COMMAND_EXECUTION batch with code "0" shows
		// "-". Any error code matched below still replaces it.
		if ("PRESCAN_COMMAND_EXECUTION".equals(backupBatch.getStatus()))
			comments = "-";

		// Each check is a separate if on a single code value, so at most one of them matches.
		// Codes not listed leave the text from the steps above, which is "" unless "0" or the
		// prescan status applied.
		if ("909".equals(backupBatch.getErrorCode())) {
			if (!officeProduct) {
				comments = "Network disconnected or endpoint was shutdown during the backup";
			} else {
				comments = "Network disconnected during the backup";
			}
		}
		if ("911".equals(backupBatch.getErrorCode())) {
			comments = "User exited the agent manually or the endpoint was shutdown during the backup";
		}
		if ("912".equals(backupBatch.getErrorCode())) {
			comments = "Machine Utilization exceeded during backup";
		}
		if ("1947".equals(backupBatch.getErrorCode())) {
			comments = "Storage limit exceeded";
		}
		if ("2304".equals(backupBatch.getErrorCode())) {
			comments = "Backup temporarily suspended because server is busy.Will be retried later";
		}
		if ("1992".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin paused BackUp manually";
			} else {
				comments = "User paused BackUp manually";
			}

		}

		if ("1981".equals(backupBatch.getErrorCode())) {
			comments = "User storage limit reached.";
		}

		if ("1996".equals(backupBatch.getErrorCode())) {
			comments = "Backup Deferred.";
		}
		if ("1207".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin stopped BackUp manually";
			} else {
				comments = "User stopped BackUp manually";
			}

		}

		if ("1208".equals(backupBatch.getErrorCode())) {

			comments = "Admin paused BackUp manually";

		}

		if ("1209".equals(backupBatch.getErrorCode())) {

			comments = "Admin stopped BackUp manually";

		}

		if ("1311".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped scanning manually";
		}

		if ("1310".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped queue manually";
		}
		if ("543".equals(backupBatch.getErrorCode())) {
			comments = "OneDrive target not assigned";
		}

		if ("544".equals(backupBatch.getErrorCode())) {
			comments = "Invalid Mailbox License";
		}

		if ("546".equals(backupBatch.getErrorCode())) {
			comments = "Invalid OneDrive License";
		}
		if ("545".equals(backupBatch.getErrorCode())) {
			comments = "Invalid SharePoint License";
		}
		if ("1211".equals(backupBatch.getErrorCode())) {
			comments = "Pre scan command failed.";
		}

		if ("1210".equals(backupBatch.getErrorCode())) {
			comments = "Pre backup command failed.";
		}

		if ("913".equals(backupBatch.getErrorCode())) {
			comments = "User decoupled the agent";
		}
		if ("1212".equals(backupBatch.getErrorCode())) {
			comments = "Access denied";
		}
		if ("1213".equals(backupBatch.getErrorCode())) {
			comments = "one or more databases are not set to simple recovery";
		}
		if ("1214".equals(backupBatch.getErrorCode())) {
			comments = "access denied while connecting database";
		}
		if ("1215".equals(backupBatch.getErrorCode())) {
			comments = "No Backup is allowed during this time.Please check your policy.";
		}

		if ("1216".equals(backupBatch.getErrorCode())) {
			comments = "Not connected to the selected Network";
		}

		return comments;
	}

	/**
	 * Same mapping as the single-argument version, but the caller decides officeProduct instead of
	 * it being derived from the device name. Each code gives the same text in both methods.
	 */
	private String getCommentsForBackupBatch(BackupBatch backupBatch, boolean officeProduct) {
		String comments = "";

		if ("STARTED".equalsIgnoreCase(backupBatch.getStatus())) {
			
			return comments;
		}
		
			
		if (!officeProduct && "0".equals(backupBatch.getErrorCode())
				&& "SCANNING".equalsIgnoreCase(backupBatch.getStatus()))
			return "-";

		if ("0".equals(backupBatch.getErrorCode())) {
			comments = "Successfully Completed";
		}
		if ("PRESCAN_COMMAND_EXECUTION".equals(backupBatch.getStatus()))
			comments = "-";

		if ("909".equals(backupBatch.getErrorCode())) {
			if (!officeProduct) {
				comments = "Network disconnected or endpoint was shutdown during the backup";
			} else {
				comments = "Network disconnected during the backup";
			}
		}
		if ("911".equals(backupBatch.getErrorCode())) {
			comments = "User exited the agent manually or the endpoint was shutdown during the backup";
		}
		if ("912".equals(backupBatch.getErrorCode())) {
			comments = "Machine Utilization exceeded during backup";
		}
		if ("1947".equals(backupBatch.getErrorCode())) {
			comments = "Storage limit exceeded";
		}
		if ("2304".equals(backupBatch.getErrorCode())) {
			comments = "Backup temporarily suspended because server is busy.Will be retried later";
		}
		if ("1992".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin paused BackUp manually";
			} else {
				comments = "User paused BackUp manually";
			}

		}

		if ("1981".equals(backupBatch.getErrorCode())) {
			comments = "User storage limit reached.";
		}

		if ("1996".equals(backupBatch.getErrorCode())) {
			comments = "Backup Deferred.";
		}

		if ("1207".equals(backupBatch.getErrorCode())) {

			if (officeProduct) {
				comments = "Admin stopped BackUp manually";
			} else {
				comments = "User stopped BackUp manually";
			}

		}

		if ("1208".equals(backupBatch.getErrorCode())) {

			comments = "Admin paused BackUp manually";

		}

		if ("1209".equals(backupBatch.getErrorCode())) {

			comments = "Admin stopped BackUp manually";

		}
		if ("543".equals(backupBatch.getErrorCode())) {
			comments = "OneDrive target not assigned";
		}
		if ("544".equals(backupBatch.getErrorCode())) {
			comments = "Invalid Mailbox License";
		}
		if ("545".equals(backupBatch.getErrorCode())) {
			comments = "Invalid SharePoint License";
		}
		if ("546".equals(backupBatch.getErrorCode())) {
			comments = "Invalid OneDrive License";
		}
		if ("1211".equals(backupBatch.getErrorCode())) {
			comments = "Pre scan command failed.";
		}
		if ("1210".equals(backupBatch.getErrorCode())) {
			comments = "Pre backup command failed.";
		}

		if ("913".equals(backupBatch.getErrorCode())) {
			comments = "User decoupled the agent";
		}
		if ("1212".equals(backupBatch.getErrorCode())) {
			comments = "Access denied";
		}
		if ("1213".equals(backupBatch.getErrorCode())) {
			comments = "one or more databases are not set to simple recovery";
		}
		if ("1214".equals(backupBatch.getErrorCode())) {
			comments = "access denied while connecting database";
		}

		if ("1310".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped queue manually";
		}

		if ("1311".equals(backupBatch.getErrorCode())) {
			comments = "Admin stopped scanning manually";
		}
		if ("1215".equals(backupBatch.getErrorCode())) {
			comments = "No Backup is allowed during this time.Please check your policy.";
		}
		if ("1216".equals(backupBatch.getErrorCode())) {
			comments = "Not connected to the selected Network";
		}

		return comments;
	}

	/**
	 * uploadedFiles has the form "backedUp/total". For example, "7/10" gives 7 backed up and 3
	 * failed. "12/10" clamps failed to 0. An empty value is treated as "0/0".
	 */
	private void setNoOfFilesUploadedAndFailed(BackupBatch backupBatch,
			BackupActivityHistoryElement backupActivityHistoryElement) {

		String uploadedFiles = backupBatch.getUploadedFiles();
		int noOfFilesBackedup = 0;
		int actualNoOfFiles = 0;
		int noOfFilesFailed = 0;
		try {
			if (StringUtils.isEmpty(uploadedFiles)) {

				uploadedFiles = "0/0";

			}

			String[] parts = uploadedFiles.split("/");
			// The total (parts[1]) is parsed before parts[0]. Input without a slash, such as "5",
			// throws here. The exception is logged, and both counts stay 0.
			actualNoOfFiles = Integer.parseInt(parts[1]);
			noOfFilesBackedup = Integer.parseInt(parts[0]);

			noOfFilesFailed = actualNoOfFiles - noOfFilesBackedup;
			if (noOfFilesFailed < 0)
				noOfFilesFailed = 0;
		} catch (Exception e) {
			logger.trace(" no detail for uploaded files " + e);
			logger.error(" no detail for uploaded files " + e.getMessage());
		}

		backupActivityHistoryElement.setNoOfFilesBackedup(String.valueOf(noOfFilesBackedup));
		backupActivityHistoryElement.setNoOfFilesFailed(String.valueOf(noOfFilesFailed));

		long totalFilesParsed = 0;
		try {
			totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
		} catch (NumberFormatException nfe) {
			totalFilesParsed = 0;
		}

		logger.debug(totalFilesParsed + "......parsed..." + noOfFilesBackedup + "...failed...." + noOfFilesFailed);
		// The element's total is overwritten with backed up plus failed only when the stored total
		// parses to a negative number. An unparsable total becomes 0, which leaves the element's
		// total unchanged.
		if (totalFilesParsed < 0) {
			
			backupActivityHistoryElement.setTotalNumberOfFiles(noOfFilesBackedup + noOfFilesFailed);
		}
	 
	}

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device,
			boolean isLastsuccessfulBackup) {

		if (isLastsuccessfulBackup) {
			return backupBatchDao.getLastSuccessfullBackup(cloudId, cloudName, user.getUserName(),
					device.getDeviceName());
		} else {
			return backupBatchDao.getLastBackupOnly(cloudId, cloudName, user, device);
		}

	}

	@Override
	public void updateBackupBatch(int cloudId, String userName, String deviceUUID) {
		backupBatchDao.updateBackupBatch(cloudId, deviceUUID, userName);
		
	}

	@Override
	public void updateBackupBatch(int cloudId, String objectId, String status, String errorCode,
			BackupBatch backupBatch) {
		backupBatchDao.updateBackupBatch(cloudId, objectId, status, errorCode, backupBatch);

	}

	@Override
	public BackupLog getBackupLogForBatchId(int cloudId, String cloudName, BackupBatch backupBatch, String deviceUUID) {

		return backupBatchDao.getBackupLog(cloudId, cloudName, backupBatch,deviceUUID);
	}

	@Override
	public void saveBackupBatch(int cloudId, String cloudName, BackupBatch backupBatch) {

		backupBatchDao.saveBackupBatch(cloudId, cloudName, backupBatch);

	}

	@Override
	public void saveRestoreHistory(int cloudId, String cloudName, RestoreHistory restoreHistory) {

		backupBatchDao.saveRestoreHistory(cloudId, cloudName, restoreHistory);

	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId objectId) {
		return backupBatchDao.getRestoreHistoryById(cloudId, objectId);

	}

	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String backupBatchId) {
		return backupBatchDao.getBackupBatch(cloudId, cloudName, backupBatchId);

	}

	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		backupLogsDao.saveBackupLog(cloudId, cloudName, backupLog);

	}

	/**
	 * Skip and count are applied by the DAO before SYNC jobs are dropped, so a page can hold fewer
	 * than recordsCount entries. The returned list is re-sorted by start time ascending, whatever
	 * sortParam and sortDirection were.
	 */
	@Override
	public List<ActionStatusElement> getAllBackupBatchBetweenTimeStamps(int cloudId, String cloudName, long startTime,
			long endTime, int skipValue, int recordsCount, String sortParam, String sortDirection) {

		List<BackupBatch> backupBatches = backupBatchDao.getAllBackupBatchBtwTimestamps(cloudId, cloudName, startTime,
				endTime, skipValue, recordsCount, sortParam, sortDirection);
		return getBackupActivityHistoryElements(backupBatches);
	}

	@Override
	public long getCountofAllBackupBatchBetweenTimeStamps(int cloudId, String cloudName, long startTime, long endTime) {

		return backupBatchDao.getAllBackupBatchBtwTimestampsCount(cloudId, cloudName, startTime, endTime);
	}

	/**
	 * SYNC jobs are left out. totalNoOfFiles must be numeric, because Long.parseLong throws
	 * NumberFormatException otherwise.
	 */
	private List<ActionStatusElement> getBackupActivityHistoryElements(List<BackupBatch> backupBatchList) {
		List<ActionStatusElement> actionStatusElements = new ArrayList<ActionStatusElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			if ("SYNC".equalsIgnoreCase(backupBatch.getJobType())) {
				continue;
			}
			ActionStatusElement actionStatusElement = new ActionStatusElement();
			actionStatusElement.setDeviceName(backupBatch.getDeviceName());
			actionStatusElement.setUserName(backupBatch.getUserName());
			actionStatusElement.setStartTime(backupBatch.getBatchStartTimestamp());
			actionStatusElement.setEndTime(backupBatch.getBatchEndTimestamp());
			actionStatusElement.setTotalNumberOfFiles(Long.parseLong(backupBatch.getTotalNoOfFiles()));
			actionStatusElement.setStatus(backupBatch.getStatus());
			actionStatusElement.setType(backupBatch.getJobType());

			String comments = getCommentsForBackupBatch(backupBatch);
			String uploadedFiles;
			// With no uploaded count, the value becomes "0/total", so the processed count reads 0.
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				uploadedFiles = "0" + "/" + backupBatch.getTotalNoOfFiles();
			} else {
				uploadedFiles = backupBatch.getUploadedFiles();
			}

			String[] parts = uploadedFiles.split("/");
			// Only the part before the slash is used, as the number of files processed.
			long noOfFilesProcessed = Integer.parseInt(parts[0]);
			actionStatusElement.setNoOfFilesProcessed(noOfFilesProcessed);
			actionStatusElement.setReason(comments);
			actionStatusElement.setBatchId(backupBatch.getId().toString());
			actionStatusElements.add(actionStatusElement);
		}
		// sort by start time and drop null entries from the list
		logger.debug("sorting by start time");
		// Comparator.comparing throws NullPointerException if any element has a null start time.
		Comparator<ActionStatusElement> comparator = Comparator.comparing(ActionStatusElement::getStartTime);
		actionStatusElements = actionStatusElements.stream().filter(Objects::nonNull).sorted(comparator)
				.collect(Collectors.toList());
		
		return actionStatusElements;
	}

	/**
	 * An unknown device UUID gives a response with an empty list instead of null. The re-backup
	 * files are returned in the filesNotToAddList slot.
	 */
	@Override
	public BackupListResponseElement getFilesForReBackup(Cloud cloud, String userName, String deviceUUID) {

		List<FileElement> list = new ArrayList<>();

		Device device = deviceDao.getDeviceInfoByUUID(cloud.getCloudId(), cloud.getCloudName(), deviceUUID);
		if (device != null) {
			List<ReBackUpImage> reBkpList = backUpImageDao.getFilesForReBackup(cloud.getCloudId(),
					device.getId().toString());

			for (ReBackUpImage reBkpImage : reBkpList) {
				FileElement fileElement = new FileElement();
				fileElement.setBackupId(reBkpImage.getId().toString());
				fileElement.setFileCompletePath(reBkpImage.getDevicePath());
				fileElement.setFileName(reBkpImage.getFileName());
				fileElement.setFileUserOwner(reBkpImage.getUserName());
				list.add(fileElement);
			}

		}

		BackupListResponseElement backupListResponseElement = new BackupListResponseElement();
		FileListElement fileToUploadListElement = new FileListElement();
		fileToUploadListElement.setFileElementList(list);
		backupListResponseElement.setFilesNotToAddList(fileToUploadListElement);
		return backupListResponseElement;
	}

	@Override
	public void deleteFileInRebackupAndBackup(int cloudId, String cloudName, ObjectId backupId) {
		backUpImageDao.deleteFileInRebackupAndBackup(cloudId, backupId);

	}

	// Collects all folders below the given path; when serverModifiedTime is set, keeps only
	// those last modified on the server at or before that time.
	@Override
	public FileListElement getLatestFolderListRecursive(int cloudId, String cloudName, Device device, String path,
			long serverModifiedTime) {

		String folderPath = "";

		// A null or empty path starts the walk with an empty folder path. Other paths are
		// converted with getServerCompatiblePath before they are queried.
		if (!StringUtils.isEmpty(path)) {
			folderPath = PathConversionHelper.getServerCompatiblePath(path, false);

		}

		List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> backUpImageList = new ArrayList<BackUpImage>();
		// Sets the parallelism of the common ForkJoinPool used by the parallel streams in
		// getImmediateFolderChildren. The JDK reads this property only when the common pool is
		// first created.
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "20");
		getImmediateFolderChildren(cloudId, cloudName, device, folderPath, backUpImages);
		logger.debug("After getting all folders recursive final size:" + backUpImages.size());
		if (!CollectionUtils.isEmpty(backUpImages)) {
			
			// A serverModifiedTime of zero or less applies no time filter and keeps every folder
			// found.
			if(serverModifiedTime > 0) {
			for (BackUpImage backUpImage : backUpImages) {
				// The bound is inclusive: a folder modified exactly at serverModifiedTime is kept.
				if(backUpImage.getLastServerModifiedTime() <= serverModifiedTime) {
					backUpImageList.add(backUpImage);
				}
			}
			}
			else {
				
				backUpImageList.addAll(backUpImages);
			}
		}

		else {
			// device must be non-null here as well, since its UUID is logged.
			logger.debug("There is no file to Restore for DeviceUUID .............. " + device.getDeviceUUID());
		}

		if (!CollectionUtils.isEmpty(backUpImageList)) {
			logger.debug("After getting all folders recursive final size:" + backUpImageList.size());

			return getFileListElement(device, backUpImageList);
		} else {
			logger.debug("...empty....");
			return new FileListElement();
		}

	}

	// Adds the folders directly under folderPath, then descends into each of them in parallel.
	private void getImmediateFolderChildren(int cloudId, String cloudName, Device device, String folderPath,
			List<BackUpImage> backUpImages) {

		logger.debug("inside getting all folders in recursive manner............devicePath:" + folderPath);
		List<BackUpImage> backUpImagesTemp = backUpImageDao.getLatestFoldersRecursive(cloudId, cloudName, device,
				folderPath);
		// Recursive calls run on parallel-stream worker threads and all append to the same
		// ArrayList, which is not thread-safe. Every add must stay inside this lock.
		synchronized (backUpImages) {
			backUpImages.addAll(backUpImagesTemp);
		}

		if (!CollectionUtils.isEmpty(backUpImagesTemp)) {

			// Each child is descended in parallel, and each nested call starts its own parallel
			// stream. Recursion stops when the DAO returns no folders for a path.
			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			stream.forEach(backUpImage -> {

				// The child path is built as parent path + "/" + name. For example, devicePath
				// "docs" and fileName "a" give "docs/a". Entries with an empty devicePath use the
				// bare name, so top-level folders get no leading slash.
				String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
				logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
				if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
					devicePath = backUpImage.getFileName();
				}
				logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);

				getImmediateFolderChildren(cloudId, cloudName, device, devicePath, backUpImages);
			});
		}

	}


}
