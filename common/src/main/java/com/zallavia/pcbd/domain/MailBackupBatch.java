package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A running backup or restore batch of a mail device, looked up by device UUID.
 */
public class MailBackupBatch {

	private ObjectId id;
	private String deviceUUID;
	private String status;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
