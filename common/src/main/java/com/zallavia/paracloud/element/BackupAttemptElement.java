/*
 * Holds one row of a batch's attempt history as a plain mutable bean with a no-argument
 * constructor and a getter and setter per field, so a serializer or mapper can fill and read it by
 * property name. No method checks or derives anything: unset String fields read as null and
 * numeric ones as 0. Times and counts are kept twice, as numbers and as text, and the class keeps
 * no link between the two forms.
 */
package com.zallavia.paracloud.element;

/**
 * One attempt of a backup batch as a row of the attempt history: times, progress and comments.
 */
public class BackupAttemptElement {

	private String batchId;
	private String deviceName;
	private String userName;
	/**
	 * Numeric start and end times default to 0 until set. Nothing here fills them from the text
	 * fields below, or the text fields from them.
	 */
	private long startTimeLong;
	private long endTimeLong;
	private String startTime;
	private String endTime;
	private String status;
	/**
	 * File counts appear both as numbers (noOfFiles, totalNoUploadedFiles) and as text
	 * (totalNoOfFiles, uploadedFiles). Each setter writes only its own field, so a caller that
	 * changes one form must set the other itself.
	 */
	private int noOfFiles;
	private String totalNoOfFiles;
	private long totalNoUploadedFiles;
	private String uploadedFiles;
	private String uploadedPercentage;
	private String uploadedSize;
	private String comments;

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

	public int getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(int noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getTotalNoUploadedFiles() {
		return totalNoUploadedFiles;
	}

	public void setTotalNoUploadedFiles(long totalNoUploadedFiles) {
		this.totalNoUploadedFiles = totalNoUploadedFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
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

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
