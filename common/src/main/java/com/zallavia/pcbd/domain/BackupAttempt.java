package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * One attempt of a backup batch (a batch restarted after a pause or an interruption gets a new
 * attempt): its status, error code, times (ms) and the files and bytes it uploaded.
 */
public class BackupAttempt {

	private ObjectId id;
	/** Id of the batch the attempt belongs to. */
	private String batchId;
	private String userName;
	private String deviceName;
	private String status;
	private String errorCode;
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	private long totalNoOfFiles;
	private long noOfFiles;
	/** "uploaded/total", e.g. "12/40". */
	private String uploadedFiles;
	/** Bytes uploaded, as text. */
	private String uploadedSize;
	/** Bytes to upload. */
	private long totalSizeToUpload;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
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

	public long getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(long totalNoOfFiles) {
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
}
