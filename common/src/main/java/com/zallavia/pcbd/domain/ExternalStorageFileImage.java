package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A backed-up file kept in external storage: where it sits on the device and the URL
 * (fileSource) a restore downloads it from.
 */
public class ExternalStorageFileImage {

	private ObjectId deviceId;
	/** Folder path of the file on the device. */
	private String devicePath;
	private String fileName;
	/** URL the file is downloaded from. */
	private String fileSource;
	/** Id of the backup record the file belongs to (the DAO lists these as Long). */
	private Long backupId;

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSource() {
		return fileSource;
	}

	public Long getBackupId() {
		return backupId;
	}

	public void setBackupId(Long backupId) {
		this.backupId = backupId;
	}
}
