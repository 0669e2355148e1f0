/*
 * Describes one registered device as a bean whose getters and setters only read and write fields.
 */
package com.zallavia.paracloud.element;

/**
 * A registered device as listed to clients: name, owner, type and restore flags.
 */
public class DeviceElement {

	/**
	 * Three identifiers are kept side by side (deviceId, deviceName, deviceUUID). The class never
	 * checks that they match or that they are set.
	 */
	private String deviceId;
	private String deviceName;
	private String deviceUUID;
	private String deviceType;
	private String userName;
	/**
	 * Both flags default to false, so an element built without calling their setters reads as not
	 * blocked and not restorable by an admin.
	 */
	private boolean blocked;
	private boolean canAdminRestore;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}
}
