/*
 * Describes one device for a listing as a mutable bean of independent fields; nothing is computed
 * from the others, so callers must set each flag themselves.
 */
package com.zallavia.paracloud.element;

/**
 * One device of a user as listed on the sync portal: type, state flags and the storage it uses.
 */
public class BSDeviceDetailsElement {

	private String deviceName;
	private String deviceUUID;
	private String deviceType;
	private String osVersion;
	/**
	 * Set separately from deviceType and osVersion and not derived from either, so the values can
	 * disagree.
	 */
	private boolean windowsDevice;
	/**
	 * Held as text rather than a byte count, so it is passed on as given and cannot be compared or
	 * summed here.
	 */
	private String storageUsedByDevice;
	/**
	 * The state flags are false until set, which is the same value a device gets when its state
	 * was never looked up.
	 */
	private boolean blocked;
	private boolean decoupled;
	private boolean quarantineDevice;
	private boolean unusualActivity;
	/**
	 * The getter isCanAdminRestore gives the bean property canAdminRestore, keeping the JSON key
	 * equal to the field name.
	 */
	private boolean canAdminRestore;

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

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public boolean isWindowsDevice() {
		return windowsDevice;
	}

	public void setWindowsDevice(boolean windowsDevice) {
		this.windowsDevice = windowsDevice;
	}

	public String getStorageUsedByDevice() {
		return storageUsedByDevice;
	}

	public void setStorageUsedByDevice(String storageUsedByDevice) {
		this.storageUsedByDevice = storageUsedByDevice;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	public boolean isQuarantineDevice() {
		return quarantineDevice;
	}

	public void setQuarantineDevice(boolean quarantineDevice) {
		this.quarantineDevice = quarantineDevice;
	}

	public boolean isUnusualActivity() {
		return unusualActivity;
	}

	public void setUnusualActivity(boolean unusualActivity) {
		this.unusualActivity = unusualActivity;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}
}
