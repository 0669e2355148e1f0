package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A backed-up file marked to be backed up again by its device; its id is the id of the
 * BackUpImage it stands for.
 */
public class ReBackUpImage {

	private ObjectId id;
	/** Id (as text) of the device that has to back the file up again. */
	private String deviceId;
	private String devicePath;
	private String fileName;
	private String userName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
