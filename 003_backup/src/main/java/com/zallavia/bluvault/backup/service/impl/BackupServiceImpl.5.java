package com.zallavia.bluvault.backup.service.impl;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.BackupAttemptElement;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

public class BackupServiceImpl implements BackupService {
	private BackupBatchDao backupBatchDao;


	Logger logger = LogManager.getLogger(BackupServiceImpl.class);





	/**
	 * Builds one display row per attempt of the given batch and returns them newest start time
	 * first. Sizes and file counts are running totals over the attempts in list order, so each row
	 * shows cumulative progress up to that attempt.
	 */
	private List<BackupAttemptElement> getBackupAttempsElements(List<BackupAttempt> backupBatchList,BackupBatch backupBatch,boolean officeProdut) {
		List<BackupAttemptElement> backupHistoryElements = new ArrayList<>();

		try {
			long totalNoUploadedFiles = 0;
			long totalSizeUploadedFiles = 0;
			// Exchange, OneDrive and SharePoint batches are recognised only by these substrings in
			// the batch's device name.
			boolean officeProduct = false;
			if( backupBatch.getDeviceName().contains("Microsoft Exchange") || backupBatch.getDeviceName().contains("Microsoft OneDrive") || backupBatch.getDeviceName().contains("Microsoft SharePoint") )
			{
				officeProduct = true;
			}
			for (BackupAttempt backupBatchAttempt : backupBatchList) {
				BackupAttemptElement backupActivityHistoryElement = new BackupAttemptElement();
				backupActivityHistoryElement.setDeviceName(backupBatchAttempt.getDeviceName());
				backupActivityHistoryElement.setUserName(backupBatchAttempt.getUserName());
				backupActivityHistoryElement.setStartTimeLong(backupBatchAttempt.getBatchStartTimestamp());
				backupActivityHistoryElement.setStartTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchStartTimestamp()));
				logger.debug(backupBatchAttempt.getId() + "......attempt..." + backupBatchAttempt.getUploadedSize());
				logger.debug("......totalSizeUploadedFiles. befores." + totalSizeUploadedFiles);
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupBatchAttempt.getUploadedSize())) {

					// For office and Gmail batches each attempt's size is taken on its own, not
					// summed. Other devices sum across attempts. For example, sizes "100" then
					// "50" give 100 and 150 here, but 100 and 50 for office or Gmail.
					if(!officeProduct && (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getDeviceType()) || !backupBatch.getDeviceType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))) {						
						totalSizeUploadedFiles += Long.parseLong(backupBatchAttempt.getUploadedSize());
					}else {
						totalSizeUploadedFiles = Long.parseLong(backupBatchAttempt.getUploadedSize());

					}
					
				}

				logger.debug("......totalSizeUploadedFiles. after...." + totalSizeUploadedFiles);
				if (totalSizeUploadedFiles != 0) {
					// The total is divided by 1024 before formatting, so 2048 is passed as 2.
					backupActivityHistoryElement.setUploadedSize(formatFileSize(totalSizeUploadedFiles / 1024));
				} else {

					logger.debug("size..0MB");
					backupActivityHistoryElement.setUploadedSize("0.00 MB");
				}

				// The attempt is copied into a BackupBatch so the batch comment lookup can be
				// reused for a single attempt.
				BackupBatch backupBatch2 = new BackupBatch();
				BeanUtils.copyProperties(backupBatchAttempt, backupBatch2);
				logger.debug(backupBatch2.getStatus() + "......attempt..." + backupBatch2.getErrorCode());

				// a completed attempt carrying error code 1212 is shown as stopped
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupBatch2.getErrorCode())
						&& backupBatch2.getErrorCode().equalsIgnoreCase("1212")
						&& backupBatch2.getStatus().equalsIgnoreCase("COMPLETED")) {
					backupBatch2.setStatus("STOPPED");
					// The original attempt's status is changed too, so every later status check on
					// this row sees STOPPED.
					backupBatchAttempt.setStatus("STOPPED");
				}

				backupBatch2.setDeviceName(backupBatch.getDeviceName());
				String comments = getCommentsForBackupBatch(backupBatch2);
			
				// This branch covers devices whose name lacks "Microsoft " and that are not Gmail.
				// Progress compares the running file total against the parent batch's overall
				// count.
				if(!backupBatch.getDeviceName().contains("Microsoft ")&& ( org.apache.commons.lang3.StringUtils.isEmpty( backupBatch.getDeviceType()) || !backupBatch.getDeviceType().equalsIgnoreCase( Device.TYPE.GMAIL.getProduct()))) {
					try {
					
						String uploadedFiles = backupBatch.getUploadedFiles();
						
						if(org.apache.commons.lang3.StringUtils.isEmpty( uploadedFiles)) {
							
							// An empty count becomes "0/0" so that parsing gives zeros instead of
							// failing.
							uploadedFiles ="0/0";
						}
						String[] parts = uploadedFiles.split("/");
						// Only the part after the slash, the batch's overall total, is used here.
						// For example, with "0/200" and attempts of 50 and 30 files, the rows show
						// 25 % and 40 %.
						int actualNoOfFiles = Integer.parseInt(parts[1]);
					
						
						totalNoUploadedFiles = totalNoUploadedFiles + backupBatchAttempt.getTotalNoOfFiles();
						long noOfFilesRemaing = actualNoOfFiles - totalNoUploadedFiles;
						logger.debug(comments + "...noOfFilesRemaing.." + noOfFilesRemaing);
						logger.debug("...actualNoOfFiles.." + actualNoOfFiles);
						logger.debug("...totaolNoFiles......." + totalNoUploadedFiles);
						logger.debug("...backupBatchAttempt.getUploadedSize().." +backupBatchAttempt.getUploadedSize());
						logger.debug("...backupBatchAttempt.backupBatchAttempt().lates." +backupBatchAttempt.getTotalSizeToUpload());
						backupActivityHistoryElement.setTotalNoOfFiles("" + totalNoUploadedFiles);
						if(totalNoUploadedFiles !=0 && actualNoOfFiles!=0) {
							backupActivityHistoryElement.setUploadedPercentage(
									String.valueOf(getPercentageCompleted(totalNoUploadedFiles, actualNoOfFiles)) + " %");
						}else
						{
							// When either file count is zero, progress falls back to uploaded
							// bytes over the attempt's size to upload.
							logger.debug(totalSizeUploadedFiles +"...backupBatchAttempt.backupBatchAttempt().lates." +backupBatchAttempt.getTotalSizeToUpload());
							backupActivityHistoryElement.setUploadedPercentage(String.valueOf(getPercentageCompleted(totalSizeUploadedFiles, backupBatchAttempt.getTotalSizeToUpload())) + " %");
						}
					} catch (Exception e) {
						logger.trace(" EXCEPTION..... " + e);
					}
				}else {
					logger.debug("new attemptobjc.....");
					try {
					
						String uploadedFiles = backupBatchAttempt.getUploadedFiles();
						
						if(org.apache.commons.lang3.StringUtils.isEmpty( uploadedFiles)) {
							
							uploadedFiles ="0/0";
						}
						String[] parts = uploadedFiles.split("/");
						// The attempt's own "uploaded/total" pair is used here. For example,
						// "30/120" gives 30 files and 25 %.
						int actualNoOfFiles = Integer.parseInt(parts[0]);
						int totalFilesTobackup = Integer.parseInt(parts[1]);
						
						totalNoUploadedFiles = totalNoUploadedFiles + backupBatchAttempt.getTotalNoOfFiles();
						long totalFiles = 0;
						try {
							totalFiles =  Integer.parseInt(backupBatch.getTotalNoOfFiles());
						}
						catch(Exception e) {
							
						}
						
				
					logger.debug(backupBatch.getUploadedFiles()+"...backupbatch update.." +backupBatch.getTotalNoOfFiles());
						backupActivityHistoryElement.setTotalNoOfFiles("" + actualNoOfFiles);
						backupActivityHistoryElement.setUploadedFiles("" + actualNoOfFiles);
						backupActivityHistoryElement.setNoOfFiles(actualNoOfFiles);
						logger.debug(backupBatchAttempt.getUploadedFiles()+"...actualNoOfFiles.." + actualNoOfFiles);
						logger.debug("...totaolNoFiles val......." + totalFiles);
						logger.debug("...backupBatchAttempt.getTotalNoOfFiles() val......." + backupBatchAttempt.getTotalNoOfFiles());
							if(backupBatchAttempt.getTotalNoOfFiles()==0 && totalFilesTobackup==0) {
								backupActivityHistoryElement.setUploadedPercentage(String.valueOf(0) + " %");	
							}else {
							backupActivityHistoryElement.setUploadedPercentage(String.valueOf(getPercentageCompleted(actualNoOfFiles, totalFilesTobackup)) + " %");
							}
					} catch (Exception e) {
						e.printStackTrace();
						logger.trace(" EXCEPTION..... " + e);
					}
				}
				logger.debug("........." + backupBatchAttempt.getStatus());
				// A null percentage becomes an empty string so the contains check below cannot hit
				// null.
				if(org.apache.commons.lang3.StringUtils.isEmpty(backupActivityHistoryElement.getUploadedPercentage())) {
					backupActivityHistoryElement.setUploadedPercentage("");
				}
				logger.debug("........." + backupActivityHistoryElement.getUploadedPercentage());
				// COMPLETED always shows 100 %. Any other status whose percentage contains "100"
				// shows "-" instead.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("COMPLETED")) {
					backupActivityHistoryElement.setUploadedPercentage("100 %");
				}
				if (!backupBatchAttempt.getStatus().equalsIgnoreCase("COMPLETED") && backupActivityHistoryElement.getUploadedPercentage().contains("100")) {
					backupActivityHistoryElement.setUploadedPercentage("-");
				}

				if ((backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString()))) {

				} else {
					// If the attempt's own comment reads as a success but its status is a
					// failure-like state, the parent batch's comment is used instead.
					if (comments.equals("Successfully Completed")) {
						if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.FAILED.name())
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("ABORTED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("EXITED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("STOPPED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("INTERRUPTED")
								|| backupBatchAttempt.getStatus().equalsIgnoreCase("FAILED")) {
							comments = getCommentsForBackupBatch(backupBatch);
						}
					}

				}
				// A scan that has not ended has no comment yet.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						&& backupBatchAttempt.getBatchEndTimestamp() <= 0) {
					comments = "-";
				}
				logger.debug("***********comments************" + comments);

				backupActivityHistoryElement.setComments(comments);
				if (backupBatchAttempt.getStatus().equalsIgnoreCase("STARTED")) {
					backupActivityHistoryElement.setStatus("Data Uploading");
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setEndTime("-");
				} else if (backupBatchAttempt.getStatus().equalsIgnoreCase("SCANNING")
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
					if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())) {
						backupActivityHistoryElement.setStatus(BackupBatch.STATUS.QUEUED.toString());
					} else {
						backupActivityHistoryElement.setStatus("SCANNING");
					}
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setStartTimeLong(backupBatchAttempt.getBatchStartTimestamp());
					backupActivityHistoryElement.setEndTime("-");
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					// This text, along with the comment set at 220, is replaced again at 292.
					backupActivityHistoryElement.setComments("Completed");
					backupActivityHistoryElement.setUploadedSize("-");

				} else if( backupBatchAttempt.getStatus().equalsIgnoreCase("PRESCAN_COMMAND_EXECUTION"))
				{
					backupActivityHistoryElement.setStatus("PRESCAN_COMMAND_EXECUTION");
					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement.setStartTimeLong(0);
					backupActivityHistoryElement.setEndTime("-");
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setComments("-");
					backupActivityHistoryElement.setUploadedSize("-");
				}
				else if( comments.equals("OneDrive target not assigned")){
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setStatus(CPHelperConstant.BACKUP_STATUS.ABORTED.toString());
					backupActivityHistoryElement.setEndTime( DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				 else {
					backupActivityHistoryElement.setStatus(backupBatchAttempt.getStatus());
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
				}

				// Any comment containing "paused" overrides whatever status was chosen above.
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backupActivityHistoryElement.getComments())
						&& backupActivityHistoryElement.getComments().contains("paused")) {
					backupActivityHistoryElement.setStatus("PAUSED");
				}

				// These checks use case-sensitive equals, unlike the checks above. The attempt's
				// error code opens the block, but the message depends on the parent batch's error
				// code. A comment set here takes effect only at 292.
				if (backupBatchAttempt.getStatus().equals("SCANNING")) {
					if (("1207".equals(backupBatchAttempt.getErrorCode()) 
							|| "1209".equals(backupBatchAttempt.getErrorCode())
							|| "1311".equals(backupBatchAttempt.getErrorCode()))
							&& (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
									|| backupBatch.getTotalNoOfFiles().equals("0"))) {
						
						if ("1209".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						if ("1207".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						if ("1311".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped scanning manually";
						}
						backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
						backupActivityHistoryElement
								.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					}

				} else if (backupBatchAttempt.getStatus().equals("QUEUED")) {
					if (("1207".equals(backupBatchAttempt.getErrorCode()) 
							|| "1209".equals(backupBatchAttempt.getErrorCode())
							|| "1310".equals(backupBatchAttempt.getErrorCode()))
							&& (org.apache.commons.lang3.StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())
									|| backupBatch.getTotalNoOfFiles().equals("0"))) {
						if ("1310".equals(backupBatch.getErrorCode())) {
							comments = "Admin stopped queue manually";
						}
						backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
						backupActivityHistoryElement
								.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					}

				}
				logger.debug(backupActivityHistoryElement.getUploadedPercentage() + "..attempt comments..." + comments);
				// Error codes 1310 and 1311 always carry the attempt's end time, whatever the
				// status.
				if ("1310".equals(backupBatchAttempt.getErrorCode())
						|| "1311".equals(backupBatchAttempt.getErrorCode())) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				logger.debug(backupBatch.getErrorCode() + "..attempt stop..." + backupActivityHistoryElement.getEndTimeLong());
				logger.debug(backupActivityHistoryElement.getStatus()+"...status and files...."+backupActivityHistoryElement.getNoOfFiles()+"...."+backupActivityHistoryElement.getTotalNoUploadedFiles()+"..."+backupActivityHistoryElement.getTotalNoOfFiles());
				logger.debug(comments + "..attempt stop..." + backupActivityHistoryElement.getEndTimeLong());
				if(!officeProduct)
				{
					if (backupBatch.getStatus().equals("SCANNING") && backupBatch.getStatus().equalsIgnoreCase(backupBatchAttempt.getStatus()))							
							{

						backupActivityHistoryElement.setComments("-");
					}
				}
				// From here the row's comment is whatever is in comments. Only the later overrides
				// at 301, 323 and 330 change it.
				backupActivityHistoryElement.setComments(comments);
				
				// An end time is shown only when a positive timestamp exists. The in-progress
				// check below can still clear it.
				if(backupBatchAttempt.getBatchEndTimestamp() >0) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
				}
				logger.debug(backupBatchAttempt.getBatchId().toString()+ "...attempt error code...."+ backupBatchAttempt.getErrorCode());
				if(backupBatchAttempt.getStatus().equals("QUEUED") && backupBatchAttempt.getErrorCode().equalsIgnoreCase("0")) {
					backupActivityHistoryElement.setComments("-");
				}
				
				backupActivityHistoryElement.setBatchId(backupBatchAttempt.getBatchId().toString());
				// In-progress states never show an end time, even if a timestamp was recorded.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString()) || backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())
						|| backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString()) || backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())
						) {

					backupActivityHistoryElement.setEndTimeLong(0);
					backupActivityHistoryElement
							.setEndTime("-");
				} else {
					if(backupBatchAttempt.getBatchEndTimestamp() >0) {
					backupActivityHistoryElement.setEndTimeLong(backupBatchAttempt.getBatchEndTimestamp());
					backupActivityHistoryElement
							.setEndTime(DateUtil.getDateInddMMMyyyy(backupBatchAttempt.getBatchEndTimestamp()));
					
					}
				}
				if (backupBatch.getStatus().equals(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())
						&& backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
					
					backupActivityHistoryElement.setComments("-");
				}
				logger.debug(backupBatchAttempt.getStatus() + "..attempt comments..." + comments);
				// Waiting attempts hide every progress column, whatever was computed above.
				if (backupBatchAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString())) {
				
					backupActivityHistoryElement.setTotalNoOfFiles("-");
					backupActivityHistoryElement.setUploadedPercentage("-");
					backupActivityHistoryElement.setComments("-");
					backupActivityHistoryElement.setUploadedSize("-");

				}
				logger.debug("....batch status...." + backupActivityHistoryElement.getStatus());
				backupHistoryElements.add(backupActivityHistoryElement);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(" EXCEPTION..... " + e);

		}
		Comparator<BackupAttemptElement> comparator = Comparator.comparing(BackupAttemptElement::getStartTimeLong).reversed();

		backupHistoryElements = backupHistoryElements.stream()
				.filter(Objects::nonNull)
				.sorted(comparator)
				.collect(Collectors.toList());
		return backupHistoryElements;
	}

	/**
	 * This returns an integer percentage, truncated toward zero: 1 of 3 gives 33. A zero total
	 * gives 0 rather than dividing by zero.
	 */
	private long getPercentageCompleted(long totalNoOfFilesBackedUpSoFar, long overAllFilesToBackup) {
		long percentage = 0;
		if (overAllFilesToBackup != 0) {
			percentage = (totalNoOfFilesBackedUpSoFar * 100) / overAllFilesToBackup;
		}
		return percentage;
	}

	@Override
	public void saveBackupAttempt(int cloudId, String cloudName, BackupAttempt attempt) {
		backupBatchDao.saveBackupAttempt(cloudId, cloudName, attempt);
	}

	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		return backupBatchDao.getLastBackupAttemptById(cloudId,batchId);
	}

	
	
}
