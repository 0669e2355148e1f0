/*
 * Holds one file row of a batch's history as a bean whose getters and setters only read and write
 * fields. Size, status and failure reason are all text, so any number formatting happens before
 * setSize is called. Unset fields read as null.
 */
package com.zallavia.paracloud.element;

/**
 * One file of a backup batch's activity history: name, path, size, status and why it failed.
 */
public class BackupHistoryFileElement {

	private String fileName;
	private String filePath;
	private String size;
	private String status;
	private String failedReason;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFailedReason() {
		return failedReason;
	}

	public void setFailedReason(String failedReason) {
		this.failedReason = failedReason;
	}
}
