/*
 * Passes a batch's state to the agent as a bean with plain getters and setters and no logic.
 */
package com.zallavia.paracloud.element;

/**
 * The state of a device's last backup batch as the agent asks for it, with the backup log of
 * files to send again.
 */
public class BackupStatusElement {

	private String status;
	private String errorCode;
	/**
	 * Crawl time and first backup start time are held as text, unlike the numeric size below; this
	 * class does not parse or check them.
	 */
	private String crawlTimestamp;
	private String firstBackupStartTime;
	private boolean fullBackup;
	/**
	 * Defaults to 0 when never set, and nothing here ties it to the files in the backup log.
	 */
	private long totalSizeToUpload;
	private BackupLogElement backupLogElement;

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

	public String getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(String crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public String getFirstBackupStartTime() {
		return firstBackupStartTime;
	}

	public void setFirstBackupStartTime(String firstBackupStartTime) {
		this.firstBackupStartTime = firstBackupStartTime;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	/**
	 * Null until set. The nested log carries its own list of files to send again, which this class
	 * never reads.
	 */
	public BackupLogElement getBackupLogElement() {
		return backupLogElement;
	}

	public void setBackupLogElement(BackupLogElement backupLogElement) {
		this.backupLogElement = backupLogElement;
	}
}
