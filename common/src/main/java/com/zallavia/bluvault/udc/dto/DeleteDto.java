package com.zallavia.bluvault.udc.dto;

/**
 * A request to delete a backed-up file or folder of a user's device: which item (backup id, and the
 * backup id of its parent folder), whose (cloud, user, device) and the database host that holds it.
 * The delete (DataAgingService) finds the item by its own backup id in the cloud's one database, so
 * the parent folder's id and the host are taken from the caller but not read.
 */
public class DeleteDto {

	/** Whether the item to delete is a folder or a file. */
	public enum TYPE {
		FOLDER, FILE
	}

	private TYPE type;
	private String backUpId;
	private String folderBackupId;
	private String host;
	private String deviceUUID;
	private String userName;
	private String cloudName;

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getBackUpId() {
		return backUpId;
	}

	public void setBackUpId(String backUpId) {
		this.backUpId = backUpId;
	}

	public void setFolderBackupId(String folderBackupId) {
		this.folderBackupId = folderBackupId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
