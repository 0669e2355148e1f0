/*
 * Holds one batch row as a mutable bean: each field has a plain getter and setter, and nothing is
 * checked, derived or defaulted beyond Java's zero and null.
 */
package com.zallavia.paracloud.element;

/**
 * One backup batch as a row of the daily action status list (start and end times in
 * milliseconds, files processed and the reason text).
 */
public class ActionStatusElement {

	private String batchId;
	private String deviceName;
	private String userName;
	/**
	 * Primitive times read 0 until set, so an unset start or end time is 0, not a missing value.
	 */
	private long startTime;
	private long endTime;
	private long totalNumberOfFiles;
	/**
	 * Set independently of totalNumberOfFiles; the bean does not compare the two counts.
	 */
	private long noOfFilesProcessed;
	/**
	 * Status, type and reason are free text; no enum or allowed set of values is enforced here.
	 */
	private String status;
	private String type;
	private String reason;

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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(long totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
	}

	public long getNoOfFilesProcessed() {
		return noOfFilesProcessed;
	}

	public void setNoOfFilesProcessed(long noOfFilesProcessed) {
		this.noOfFilesProcessed = noOfFilesProcessed;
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

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
