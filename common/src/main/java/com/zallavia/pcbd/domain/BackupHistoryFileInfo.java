package com.zallavia.pcbd.domain;

/**
 * One file of a batch's history: path, name, formatted size, status and failure reason.
 */
public class BackupHistoryFileInfo {

	private String fileName;
	private String filePath;
	/** Formatted size, e.g. "1.2 MB". */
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
