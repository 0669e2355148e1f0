package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BackupAttemptElement;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReBackUpImage;
import java.util.ArrayList;
import java.util.List;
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

	// Exchange backup counts as enabled when the customisable details contain its entry
	private static boolean isExchangeBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isExchangeBackupEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			// The match is exact and case-sensitive. An empty list gives false.
			if ("Exchange Backup Enabled".equals(customisableDetails.getName())) {
				isExchangeBackupEnabled = true;
				break;
			}
		}
		return isExchangeBackupEnabled;
	}

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchForDevice(int cloudId, String cloudName,
			String userName, String deviceUUID) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllBackupBatchForDevice(cloudId, cloudName, userName,
				deviceUUID);
		return getBackupBatchElements(cloudId, backupBatchList);
	}

	/**
	 * Unlike getBackupBatchElements, the file total is parsed here without a fallback. An empty or
	 * non-numeric total throws NumberFormatException and aborts the whole list. The end time is
	 * always formatted, even when it is zero.
	 */
	private List<BackupActivityHistoryElement> getBackupBatchElementsForIncompleteBkp(
			List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();
		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			long totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);
			backupHistoryElements.add(backupActivityHistoryElement);
		}
		return backupHistoryElements;
	}

	/**
	 * Builds one history row per batch. Each row needs one attempt query, plus one more for
	 * "Microsoft " device names. The comment is set in stages and later stages override earlier
	 * ones. The order is STARTED, then admin stop codes, then empty success, then Microsoft
	 * scanning or queue, then prescan.
	 */
	private List<BackupActivityHistoryElement> getBackupBatchElements(int cloudId, List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			// The end time is copied only when positive, so an unfinished batch keeps the
			// element's default.
			if (backupBatch.getBatchEndTimestamp() > 0) {
				backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
				backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			}
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			// Long.parseLong throws NumberFormatException for null, empty or non-numeric totals,
			// so all of those show 0 files.
			long totalFilesParsed = 0;
			try {
				totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			} catch (NumberFormatException e) {

			}
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setType(backupBatch.getJobType());
			// One attempt query is made per batch. A non-empty result marks the row as having
			// attempts, whatever the device type.
			List<BackupAttempt> attempts = backupBatchDao.getAllBackupAttemptById(cloudId,
					backupBatch.getId().toString());
			if (!CollectionUtils.isEmpty(attempts)) {
				backupActivityHistoryElement.setAttemptIsThere(true);
			}

			// Device name and status are dereferenced without a null check, so both must be
			// non-null. The trailing space in "Microsoft " is part of the match.
			if (!backupBatch.getDeviceName().contains("Microsoft ")) {
				if (!CollectionUtils.isEmpty(attempts)) {
					// getUploadedSize is outside the try block. A non-numeric attempt size throws
					// NumberFormatException out of this whole method, so no rows are returned.
					getUploadedSize(attempts, backupBatch);
					backupActivityHistoryElement.setAttemptIsThere(true);
					// A COMPLETED batch shows 100 % whatever the file counts say.
					if (backupBatch.getStatus().equalsIgnoreCase("COMPLETED")) {
						backupActivityHistoryElement.setUploadedPercentage("100 %");
					} else {
						try {
							long actualNoOfFiles = 0;
							String uploadedFiles = backupBatch.getUploadedFiles();
							if (StringUtils.isEmpty(uploadedFiles)) {
								uploadedFiles = "0/0";
							}
							long totalNoUploadedFiles = 0;
							// uploadedFiles is read as "done/total", but only the part before the
							// slash is used. The denominator comes from getTotalNoOfFiles, so
							// "30/120" with a total of "120" passes 30 and 120 to
							// getPercentageCompleted. A count beyond int range or a non-numeric
							// part throws and is caught, which leaves the percentage unset.
							String[] parts = uploadedFiles.split("/");
							String part1 = parts[0];

							actualNoOfFiles = Integer.parseInt(part1);
							totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());

							backupActivityHistoryElement.setUploadedPercentage(
									String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles)) + " %");
						} catch (Exception e) {
							e.printStackTrace();
							logger.error(" EXCEPTION..... " + e);
						}
					}

				}

			} else {
				long actualNoOfFiles = 0;
				long totalNoUploadedFiles = 0;

				try {
					logger.debug(".....get percent....");
					String uploadedFiles = backupBatch.getUploadedFiles();
					if (StringUtils.isEmpty(uploadedFiles)) {
						uploadedFiles = "0/0";
					}

					String[] parts = uploadedFiles.split("/");
					String part1 = parts[0];

					actualNoOfFiles = Integer.parseInt(part1);
					totalNoUploadedFiles = 0;
					totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());

					logger.debug(backupBatch.getUploadedFiles() + "...backupbatch update.."
							+ backupBatch.getTotalNoOfFiles());
					logger.debug("...actualNoOfFiles.." + actualNoOfFiles);
					logger.debug("...totaolNoFiles......." + totalNoUploadedFiles);

					// A zero total reports "0 %" without calling getPercentageCompleted.
					if (totalNoUploadedFiles != 0) {
						backupActivityHistoryElement
								.setUploadedPercentage(
										String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles))
												+ " %");
					} else {
						backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");

					}

				} catch (Exception e) {
					logger.error(" EXCEPTION..... " + e);
				}
			}

			String comments = getCommentsForBackupBatch(backupBatch);

			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);
			// A started batch is relabelled, and its failed count is blanked so a partial count is
			// not reported as failures.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.name())) {
				backupActivityHistoryElement.setStatus("Data Uploading");
				backupActivityHistoryElement.setNoOfFilesFailed("");
				comments = "Data Uploading";
			}

			// Paused and aborted batches report zero failed files regardless of the batch counts.
			if (backupBatch.getStatus().equalsIgnoreCase("PAUSED")
					|| backupBatch.getStatus().equalsIgnoreCase("ABORTED")) {
				backupActivityHistoryElement.setNoOfFilesFailed("0");
			}

			logger.debug(backupBatch.getErrorCode() + "..pause..." + backupActivityHistoryElement.getNoOfFilesBackedup()
					+ "....." + backupActivityHistoryElement.getTotalNumberOfFiles());
			// Error codes 1207 and 1209 replace the comment only when the batch has no file total
			// (empty or "0"). A batch with files keeps the comment from getCommentsForBackupBatch.
			if (("1207".equalsIgnoreCase(backupBatch.getErrorCode())
					|| ("1209".equalsIgnoreCase(backupBatch.getErrorCode())))
					&& (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
							|| backupBatch.getTotalNoOfFiles().equals("0"))) {
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
			}

			logger.debug("..comments..." + comments);
			// This matches only the exact text "Successfully Completed" combined with a parsed
			// total of 0.
			if ("Successfully Completed".equals(comments) && backupActivityHistoryElement.getTotalNumberOfFiles() == 0) {
				comments = "Backup successfully completed. No files found.";
			}
			backupActivityHistoryElement.setComments(comments);
			
			if (backupBatch.getDeviceName().contains("Microsoft ")) {
				logger.debug(backupBatch.getId().toString() + "...status...." + backupBatch.getStatus());
				// For "Microsoft " batches, the status of the last attempt takes precedence over
				// the batch status. When no attempt exists, the batch status is used. This costs a
				// second DAO query per such batch.
				BackupAttempt lastBackupAttempt = backupBatchDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
				
				String status = backupBatch.getStatus();
				
				if(lastBackupAttempt != null) {
					status = lastBackupAttempt.getStatus();
				}

				logger.debug(
						backupBatch.getId().toString() + "...status1...." + backupBatch.getStatus() + "....stat...." + status);
				
				if (status.equalsIgnoreCase("SCANNING")
						|| status.equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {

					if (status.equalsIgnoreCase("SCANNING")) {
						status = "scanning";
					} else {
						status = "queue";
					}

					// The comment is reset before the scanning or queue codes are checked. Codes
					// 1310 and 1311 then replace it with an admin stop message.
					backupActivityHistoryElement.setComments("-");
					if ("1310".equals(backupBatch.getErrorCode())) {
						comments = "Admin stopped queue manually";
					}
					if ("1311".equals(backupBatch.getErrorCode())) {
						comments = "Admin stopped scanning manually";
					}

					logger.debug(backupBatch.getId().toString() + "...status2...." + backupBatch.getStatus());
					backupActivityHistoryElement.setComments(comments);
				}
			} else if (!backupBatch.getStatus().equalsIgnoreCase("SCANNING") && backupBatch.getStatus()
					.equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
			}
			// The prescan check runs after all other comment handling, so "-" always wins for that
			// status.
			if (backupBatch.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION")) {
				backupActivityHistoryElement.setComments("-");
			}

			logger.debug("......batch end time....." + backupBatch.getBatchEndTimestamp());
			if (backupBatch.getBatchEndTimestamp() > 0) {
				backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
				backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			}
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			// In-progress statuses always show "-" and 0 as end time, even when the batch holds a
			// timestamp.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
					|| backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
				backupActivityHistoryElement.setEndTimeLong(Long.valueOf(0));
				backupActivityHistoryElement.setEndTime("-");
			}
			backupActivityHistoryElement.setMsBatch(backupBatch.isMsBatch());
			backupActivityHistoryElement.setSignedUrl(backupBatch.getSignedUrl());

			backupHistoryElements.add(backupActivityHistoryElement);
		}

		return backupHistoryElements;
	}

	/**
	 * Same row building as getBackupBatchElements, with these differences: no "Microsoft "
	 * branching, comments from getCommentsForBackupBatch(batch, true), and converted file counts
	 * taken from the batch.
	 */
	private List<BackupActivityHistoryElement> getCPBackupBatchElements(int cloudId, List<BackupBatch> backupBatchList) {
		List<BackupActivityHistoryElement> backupHistoryElements = new ArrayList<BackupActivityHistoryElement>();

		for (BackupBatch backupBatch : backupBatchList) {
			BackupActivityHistoryElement backupActivityHistoryElement = new BackupActivityHistoryElement();
			backupActivityHistoryElement.setDeviceName(backupBatch.getDeviceName());
			backupActivityHistoryElement.setUserName(backupBatch.getUserName());
			backupActivityHistoryElement.setStartTimeLong(backupBatch.getBatchStartTimestamp());
			backupActivityHistoryElement.setEndTimeLong(backupBatch.getBatchEndTimestamp());
			backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchStartTimestamp()));
			backupActivityHistoryElement.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatch.getBatchEndTimestamp()));
			backupActivityHistoryElement.setStatus(backupBatch.getStatus());
			backupActivityHistoryElement.setCpConvFiles(backupBatch.getCpConvFiles());
			// Batches with an empty file total are skipped and never appear in the result. A
			// non-numeric total still gets a row, with a total of 0.
			if (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())) {
				continue;
			}
			long totalFilesParsed = 0;
			try {
				totalFilesParsed = Long.parseLong(backupBatch.getTotalNoOfFiles());
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
			backupActivityHistoryElement.setTotalNumberOfFiles(totalFilesParsed);
			backupActivityHistoryElement.setFullBackup(backupBatch.isFullBackup());
			backupActivityHistoryElement.setType(backupBatch.getJobType());
			List<BackupAttempt> attempts = backupBatchDao.getAllBackupAttemptById(cloudId,
					backupBatch.getId().toString());

			if (!CollectionUtils.isEmpty(attempts)) {
				backupActivityHistoryElement.setAttemptIsThere(true);
			}

			backupActivityHistoryElement.setUploadedSize(backupBatch.getUploadedSize());

			long actualNoOfFiles = 0;
			long totalNoUploadedFiles = 0;

			try {
				String uploadedFiles = backupBatch.getUploadedFiles();
				if (StringUtils.isEmpty(uploadedFiles)) {
					uploadedFiles = "0/0";
				}

				String[] parts = uploadedFiles.split("/");
				String part1 = parts[0];

				actualNoOfFiles = Integer.parseInt(part1);
				totalNoUploadedFiles = Integer.parseInt(backupBatch.getTotalNoOfFiles());
				logger.debug(backupBatch.getId().toString() + "...backupbatch update.."
						+ backupBatch.getTotalNoOfFiles());
				logger.debug(uploadedFiles + "...actualNoOfFiles.." + actualNoOfFiles + "...totalNoFiles......."
						+ totalNoUploadedFiles);
				if (totalNoUploadedFiles != 0) {
					logger.debug(backupActivityHistoryElement.getBatchId() + ".not zero......");
					backupActivityHistoryElement.setUploadedPercentage(
							String.valueOf(getPercentageCompleted(actualNoOfFiles, totalNoUploadedFiles)) + " %");
					logger.debug("##not zero......" + backupActivityHistoryElement.getUploadedPercentage());
				} else {
					logger.debug(".... zero......");
					backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");
					// With a zero total, a COMPLETED batch shows "100 %" and any other status
					// shows "0 %".
					if (totalNoUploadedFiles == 0
							&& backupBatch.getStatus().equalsIgnoreCase("COMPLETED")) {
						backupActivityHistoryElement.setUploadedPercentage(String.valueOf(100) + " %");
					}
					logger.debug(" ##zero......" + backupActivityHistoryElement.getUploadedPercentage());

				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error(backupBatch.getId().toString() + "... EXCEPTION..... " + e);
			}

			String comments = getCommentsForBackupBatch(backupBatch, true);

			setNoOfFilesUploadedAndFailed(backupBatch, backupActivityHistoryElement);

			// A started batch shows "Batch under process" as both status and comment, with the
			// failed count blanked.
			if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.name())) {
				backupActivityHistoryElement.setStatus("Batch under process");
				backupActivityHistoryElement.setNoOfFilesFailed("");
				comments = "Batch under process";
			}

			if (backupBatch.getStatus().equalsIgnoreCase("PAUSED")
					|| backupBatch.getStatus().equalsIgnoreCase("ABORTED")) {
				backupActivityHistoryElement.setNoOfFilesFailed("0");
			}

			if (("1207".equalsIgnoreCase(backupBatch.getErrorCode())
					|| ("1209".equalsIgnoreCase(backupBatch.getErrorCode())))
					&& (StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
							|| backupBatch.getTotalNoOfFiles().equals("0"))) {
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Backup manually";
				}
			}

			if ("Successfully Completed".equals(comments) && backupActivityHistoryElement.getTotalNumberOfFiles() == 0) {
				comments = "Backup successfully completed. No files found.";
			}
			backupActivityHistoryElement.setComments(comments);

			// A scanning batch shows "-" as its comment. This overrides the comment set just
			// above.
			if (backupBatch.getStatus().equalsIgnoreCase("SCANNING")) {
				backupActivityHistoryElement.setComments("-");
				if ("1209".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Scanning manually";
				}
				if ("1207".equalsIgnoreCase(backupBatch.getErrorCode())) {
					comments = "Admin stopped Scanning manually";
				}
			}
			if (backupBatch.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION")) {
				backupActivityHistoryElement.setComments("-");
			}
			backupActivityHistoryElement.setBatchId(backupBatch.getId().toString());
			backupHistoryElements.add(backupActivityHistoryElement);
		}

		return backupHistoryElements;
	}

	@Override
	public List<BackupAttemptElement> getBackupAttemps(int cloudId, String batchId) {
		logger.debug(cloudId + "..batchId..." + batchId);
		List<BackupAttempt> backupBatchList = backupBatchDao.getAllBackupAttemptById(cloudId, batchId);
		// The batch is looked up with an empty second argument. If the batch or its device is
		// missing, officeProduct stays false.
		BackupBatch backupBatch = backupBatchDao.getBackupBatch(cloudId, "", batchId);
		boolean officeProduct = false;
		if (backupBatch != null) {
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", backupBatch.getDeviceUUID());
			if (device != null) {
				officeProduct = checkIfOfficeProduct(device);
			}
		}
		return getBackupAttempsElements(backupBatchList, backupBatch, officeProduct);
	}

	/**
	 * Returns true only for OUTLOOK, ONEDRIVE or SHAREPOINT device types, compared
	 * case-insensitively. The device's OS type must be non-null.
	 */
	private boolean checkIfOfficeProduct(Device device) {
		boolean officeProduct;
		officeProduct = false;
		if (device != null
				&& (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())
						|| device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())
						|| device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())))
			officeProduct = true;
		return officeProduct;
	}

	@Override
	public List<ReBackUpImage> getAllReBkpList(int cloudId, String deviceUUID) {
		return backUpImageDao.getFilesForReBackup(cloudId, deviceUUID);
	}

	@Override
	public void removeReBkpByIds(int cloudId, List<ObjectId> rebkpIds) {
		backUpImageDao.removeReBkpByIds(cloudId, rebkpIds);
	}

	/**
	 * Sums the uploaded sizes of all attempts, skipping empty ones. For example, "100", "" and
	 * "250" give 350, which is then compared against the batch's total size to upload. A
	 * non-numeric size throws NumberFormatException.
	 */
	private String getUploadedSize(List<BackupAttempt> backupBatchList, BackupBatch batch) {
		long totalSizeUploadedFiles = 0;
		String uploadedSize = "0 %";
		for (BackupAttempt backupBatchAttempt : backupBatchList) {
			logger.debug("..attempt......" + backupBatchAttempt.getUploadedSize());
			if (!StringUtils.isEmpty(backupBatchAttempt.getUploadedSize())) {
				totalSizeUploadedFiles += Long.parseLong(backupBatchAttempt.getUploadedSize());
			}
		}
		logger.debug(totalSizeUploadedFiles + "..attempt......" + batch.getTotalSizeToUpload());

		uploadedSize = getPercentageCompleted(totalSizeUploadedFiles, batch.getTotalSizeToUpload()) + " %";

		return uploadedSize;
	}

}
