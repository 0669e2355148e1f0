package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A search index entry to remove: the deleted file or folder (id = its record's id), with its
 * cloud, user and path, or its device for a removed device.
 */
public class DeletedSearchIndex {

	private ObjectId id;
	private int cloudId;
	private String cloudName;
	private String userName;
	private String devicePath;
	private ObjectId deviceId;
	private String deviceUUID;
	/** True for a synced (not backed-up) file. */
	private boolean sync;
	/** True when a whole folder (or device) goes. */
	private boolean folderDelete;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public void setFolderDelete(boolean folderDelete) {
		this.folderDelete = folderDelete;
	}
}
