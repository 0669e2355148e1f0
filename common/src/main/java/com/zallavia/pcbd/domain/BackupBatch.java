/*
 * Holds one batch's record as a mutable bean. Every field has a getter and a setter that return
 * and store the value as given, with no checks and no derived values. Counts and sizes come in
 * mixed types: totalNoOfFiles, uploadedFiles and uploadedSize are text, while noOfFiles and
 * totalSizeToUpload are longs, so any arithmetic across them must parse the text first. Status is
 * also text, so the nested enum names only some of the values a record can hold.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * One backup or restore run of a device (jobType "BACKUP" or "RESTORE"): its status (see STATUS),
 * error code, times (ms), files and bytes to upload and uploaded, and what the agent reported.
 */
public class BackupBatch {

	/** The batch states the code names (others, e.g. "COMPLETED", are stored as plain text). */
	public enum STATUS {
		/**
		 * Because status is a String, a constant is stored or compared through name(), e.g.
		 * STATUS.QUEUED.name() gives "QUEUED". STATUS.valueOf on a stored value with no constant,
		 * such as "COMPLETED", throws IllegalArgumentException.
		 */
		STARTED, SCANNING, QUEUED, WAITING_FOR_BACKUP, INTERRUPTED, FAILED
	}

	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String deviceType;
	/**
	 * Text with no check here, so any value other than "BACKUP" or "RESTORE" is stored as given.
	 */
	private String jobType;
	private String status;
	private String errorCode;
	/**
	 * A primitive long, so an unset start or end time reads 0, not null. A run's length is end
	 * minus start once both are set, e.g. 1000 and 61000 give 60000 ms.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	/** Number of files to back up, as text. */
	private String totalNoOfFiles;
	/**
	 * Numeric, unlike the text totalNoOfFiles. Relating the two needs Long.parseLong on the text,
	 * which throws NumberFormatException on null or non-numeric input.
	 */
	private long noOfFiles;
	/** "uploaded/total", e.g. "12/40". */
	private String uploadedFiles;
	/** Bytes uploaded, as text. */
	private String uploadedSize;
	/** Bytes to upload. */
	private long totalSizeToUpload;
	/**
	 * These three are separate totals; none is computed here from the others or from
	 * totalSizeToUpload.
	 */
	private long encryptedFilesSize;
	private long newFilesSize;
	private long deletedFilesSize;
	private boolean fullBackup;
	/** True for a batch of a Microsoft 365 service. */
	private boolean msBatch;
	/**
	 * Text, unlike the long start and end times, so it must be parsed before being compared with
	 * them.
	 */
	private String crawlTimestamp;
	private String diskSpaceDetails;
	private String configuredBackupFolder;
	/** Link to the batch's failed files log. */
	private String signedUrl;
	private String cpConvFiles;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	/**
	 * Accepts any text, null or non-numeric included.
	 */
	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	/**
	 * Stored as given; nothing here keeps this "uploaded/total" text in step with noOfFiles or
	 * totalNoOfFiles.
	 */
	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getEncryptedFilesSize() {
		return encryptedFilesSize;
	}

	public void setEncryptedFilesSize(long encryptedFilesSize) {
		this.encryptedFilesSize = encryptedFilesSize;
	}

	public long getNewFilesSize() {
		return newFilesSize;
	}

	public void setNewFilesSize(long newFilesSize) {
		this.newFilesSize = newFilesSize;
	}

	public long getDeletedFilesSize() {
		return deletedFilesSize;
	}

	public void setDeletedFilesSize(long deletedFilesSize) {
		this.deletedFilesSize = deletedFilesSize;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isMsBatch() {
		return msBatch;
	}

	public void setMsBatch(boolean msBatch) {
		this.msBatch = msBatch;
	}

	public String getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(String crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public String getDiskSpaceDetails() {
		return diskSpaceDetails;
	}

	public void setDiskSpaceDetails(String diskSpaceDetails) {
		this.diskSpaceDetails = diskSpaceDetails;
	}

	public String getConfiguredBackupFolder() {
		return configuredBackupFolder;
	}

	public void setConfiguredBackupFolder(String configuredBackupFolder) {
		this.configuredBackupFolder = configuredBackupFolder;
	}

	public String getSignedUrl() {
		return signedUrl;
	}

	public void setSignedUrl(String signedUrl) {
		this.signedUrl = signedUrl;
	}

	public String getCpConvFiles() {
		return cpConvFiles;
	}

	public void setCpConvFiles(String cpConvFiles) {
		this.cpConvFiles = cpConvFiles;
	}
}
