/*
 * One alert row, naming the user, device and batch involved, the alert type, the counts of
 * affected, new and deleted files, whether the alert is still active and whether the device was
 * quarantined. Times appear twice, as display text and as long timestamps, and the total file
 * count is text while the other counts are longs.
 */
package com.zallavia.paracloud.element;

/** An unusual data activity alert (possible ransomware, mass deletion...) as the activity views show it. */
public class UnusualDataActivityHistoryElement {

	private String id;
	private String alertType;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String osType;
	private String batchId;
	/**
	 * Both are free text that this class neither reads nor checks.
	 */
	private String actionUsingObject;
	private String additionalInfo;
	/**
	 * time is display text and timestamp a long; they are set separately, so nothing here keeps
	 * them in agreement.
	 */
	private String time;
	private long timestamp;
	/**
	 * Reads 0 when no backup start time was set.
	 */
	private long backupStartTimestamp;
	/**
	 * A primitive flag, so an alert that is never set reads as inactive.
	 */
	private boolean active;
	/**
	 * These counts are longs and default to 0, while totalNumberOfFiles is text, so comparing them
	 * needs a parse: 5 infected out of "200" total becomes 5 of 200 only after conversion.
	 */
	private long numberOfFilesInfected;
	private long numberOfNewFiles;
	private long numberOfFilesDeleted;
	private String totalNumberOfFiles;
	/**
	 * A primitive flag that defaults to false.
	 */
	private boolean devicequarantined;
	/**
	 * A bare int whose meanings this class does not define; 0 is also the unset value.
	 */
	private int actiontype;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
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

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getBackupStartTimestamp() {
		return backupStartTimestamp;
	}

	public void setBackupStartTimestamp(long backupStartTimestamp) {
		this.backupStartTimestamp = backupStartTimestamp;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getNumberOfFilesInfected() {
		return numberOfFilesInfected;
	}

	public void setNumberOfFilesInfected(long numberOfFilesInfected) {
		this.numberOfFilesInfected = numberOfFilesInfected;
	}

	public long getNumberOfNewFiles() {
		return numberOfNewFiles;
	}

	public void setNumberOfNewFiles(long numberOfNewFiles) {
		this.numberOfNewFiles = numberOfNewFiles;
	}

	public long getNumberOfFilesDeleted() {
		return numberOfFilesDeleted;
	}

	public void setNumberOfFilesDeleted(long numberOfFilesDeleted) {
		this.numberOfFilesDeleted = numberOfFilesDeleted;
	}

	public String getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(String totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
	}

	/**
	 * The is-prefix makes the bean property devicequarantined, lowercase q, and a copy by property
	 * name must use exactly that spelling.
	 */
	public boolean isDevicequarantined() {
		return devicequarantined;
	}

	public void setDevicequarantined(boolean devicequarantined) {
		this.devicequarantined = devicequarantined;
	}

	public int getActiontype() {
		return actiontype;
	}

	public void setActiontype(int actiontype) {
		this.actiontype = actiontype;
	}
}
