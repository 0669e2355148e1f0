package com.zallavia.pcbd.domain;

/**
 * The state of a restore requested for a device; while suspendBackup is set the device may
 * not start a backup.
 */
public class RestoreEvents {

	private String deviceUUID;
	private String status;
	private boolean suspendBackup;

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

	public boolean isSuspendBackup() {
		return suspendBackup;
	}
}
