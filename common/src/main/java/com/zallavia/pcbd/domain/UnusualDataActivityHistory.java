/*
 * One alert record as plain fields: the user and device, the batch and backup start it belongs to,
 * a count and a detection flag for each kind of change, and whether it is still active. Nothing
 * here derives a flag from a count or closes the alert; every value is set from outside.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * An unusual data activity (possible ransomware) detected during a device backup; active until
 * resolved from the portal.
 */
public class UnusualDataActivityHistory {

	private ObjectId id;
	/**
	 * Free text, with no set of allowed alert types enforced here.
	 */
	private String alertType;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String osType;
	/**
	 * The batch id is kept as text, not as an ObjectId like id.
	 */
	private String batchId;
	private String actionUsingObject;
	/**
	 * An int code with no fixed set of values in this class.
	 */
	private int actiontype;
	/**
	 * There are two separate times, timestamp and backupStartTimestamp. Nothing here orders them
	 * or fills one from the other, so either reads 0 until set.
	 */
	private long timestamp;
	private long backupStartTimestamp;
	/**
	 * Primitive, so a new record reads as inactive until setActive(true) is called.
	 */
	private boolean active;
	/**
	 * Unlike the other counts this total is text, so comparing it with them, for example 120 files
	 * against 30 deleted, needs it parsed first.
	 */
	private String totalNumberOfFiles;
	private long numberOfFilesInfected;
	private long numberOfFilesDeleted;
	private long numberOfNewFiles;
	private long numberOfFilesmodified;
	/**
	 * Each flag is independent of the counts. A record with numberOfFilesDeleted 5 and
	 * deletedFilesDetected false is allowed here, and possibleRansomeware is not derived from the
	 * other four flags, so whoever fills a record in must keep them in step.
	 */
	private boolean possibleRansomeware;
	private boolean encryptedFilesDetected;
	private boolean deletedFilesDetected;
	private boolean newFilesDetected;
	private boolean modifiedFilesDetected;
	/**
	 * Free text with no format enforced here.
	 */
	private String additionalInfo;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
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

	public int getActiontype() {
		return actiontype;
	}

	public void setActiontype(int actiontype) {
		this.actiontype = actiontype;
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

	public String getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(String totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
	}

	public long getNumberOfFilesInfected() {
		return numberOfFilesInfected;
	}

	public void setNumberOfFilesInfected(long numberOfFilesInfected) {
		this.numberOfFilesInfected = numberOfFilesInfected;
	}

	public long getNumberOfFilesDeleted() {
		return numberOfFilesDeleted;
	}

	public void setNumberOfFilesDeleted(long numberOfFilesDeleted) {
		this.numberOfFilesDeleted = numberOfFilesDeleted;
	}

	public long getNumberOfNewFiles() {
		return numberOfNewFiles;
	}

	public void setNumberOfNewFiles(long numberOfNewFiles) {
		this.numberOfNewFiles = numberOfNewFiles;
	}

	public long getNumberOfFilesmodified() {
		return numberOfFilesmodified;
	}

	public void setNumberOfFilesmodified(long numberOfFilesmodified) {
		this.numberOfFilesmodified = numberOfFilesmodified;
	}

	public boolean isPossibleRansomeware() {
		return possibleRansomeware;
	}

	public void setPossibleRansomeware(boolean possibleRansomeware) {
		this.possibleRansomeware = possibleRansomeware;
	}

	public boolean isEncryptedFilesDetected() {
		return encryptedFilesDetected;
	}

	public void setEncryptedFilesDetected(boolean encryptedFilesDetected) {
		this.encryptedFilesDetected = encryptedFilesDetected;
	}

	public boolean isDeletedFilesDetected() {
		return deletedFilesDetected;
	}

	public void setDeletedFilesDetected(boolean deletedFilesDetected) {
		this.deletedFilesDetected = deletedFilesDetected;
	}

	public boolean isNewFilesDetected() {
		return newFilesDetected;
	}

	public void setNewFilesDetected(boolean newFilesDetected) {
		this.newFilesDetected = newFilesDetected;
	}

	public boolean isModifiedFilesDetected() {
		return modifiedFilesDetected;
	}

	public void setModifiedFilesDetected(boolean modifiedFilesDetected) {
		this.modifiedFilesDetected = modifiedFilesDetected;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
