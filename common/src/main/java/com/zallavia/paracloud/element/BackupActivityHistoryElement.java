/*
 * Carries one backup batch for a device's history as a mutable bean. Each time is kept twice, as
 * milliseconds and as text, and most counts are text; all are set independently, and the bean
 * converts, checks or derives nothing.
 */
package com.zallavia.paracloud.element;

/**
 * One backup batch as a row of a device's backup activity history: times, progress, file counts
 * and comments.
 */
public class BackupActivityHistoryElement {

	private String batchId;
	private String deviceName;
	private String userName;
	/**
	 * The long and text forms of a time are separate fields; a caller that sets only one leaves
	 * the other at 0 or null.
	 */
	private long startTimeLong;
	private long endTimeLong;
	private String startTime;
	private String endTime;
	/**
	 * Free text; CPHelperConstant.BACKUP_STATUS names, such as ABORTED, are values meant for it,
	 * but any string is accepted.
	 */
	private String status;
	private String type;
	/**
	 * The three flags default to false; their bean property names are fullBackup, msBatch and
	 * attemptIsThere, taken from the is-getters.
	 */
	private boolean fullBackup;
	private boolean msBatch;
	private boolean attemptIsThere;
	/**
	 * Only the total is numeric; the backed-up, failed, percentage and size values are strings, so
	 * the bean cannot check that backed-up plus failed stays within the total.
	 */
	private long totalNumberOfFiles;
	private String noOfFilesBackedup;
	private String noOfFilesFailed;
	/**
	 * Held as text, so its form, such as decimals or a percent sign, is whatever the caller sets.
	 */
	private String uploadedPercentage;
	private String uploadedSize;
	private String cpConvFiles;
	private String comments;
	/**
	 * Passed through as given; the bean neither builds nor checks this link.
	 */
	private String signedUrl;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getStartTimeLong() {
		return startTimeLong;
	}

	public void setStartTimeLong(long startTimeLong) {
		this.startTimeLong = startTimeLong;
	}

	public long getEndTimeLong() {
		return endTimeLong;
	}

	public void setEndTimeLong(long endTimeLong) {
		this.endTimeLong = endTimeLong;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public boolean isAttemptIsThere() {
		return attemptIsThere;
	}

	public void setAttemptIsThere(boolean attemptIsThere) {
		this.attemptIsThere = attemptIsThere;
	}

	public long getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(long totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
	}

	public String getNoOfFilesBackedup() {
		return noOfFilesBackedup;
	}

	public void setNoOfFilesBackedup(String noOfFilesBackedup) {
		this.noOfFilesBackedup = noOfFilesBackedup;
	}

	public String getNoOfFilesFailed() {
		return noOfFilesFailed;
	}

	public void setNoOfFilesFailed(String noOfFilesFailed) {
		this.noOfFilesFailed = noOfFilesFailed;
	}

	public String getUploadedPercentage() {
		return uploadedPercentage;
	}

	public void setUploadedPercentage(String uploadedPercentage) {
		this.uploadedPercentage = uploadedPercentage;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public String getCpConvFiles() {
		return cpConvFiles;
	}

	public void setCpConvFiles(String cpConvFiles) {
		this.cpConvFiles = cpConvFiles;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getSignedUrl() {
		return signedUrl;
	}

	public void setSignedUrl(String signedUrl) {
		this.signedUrl = signedUrl;
	}
}
