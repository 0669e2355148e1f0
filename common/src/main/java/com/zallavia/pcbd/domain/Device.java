/*
 * Describes one backed-up device together with its owner, its backup summary and its control
 * flags. A cloud-service device's kind is one of the TYPE constants. The setters store what they
 * are given: the User and the DeviceBackupOverView are kept by reference, so changes made through
 * any holder of the same object are seen here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A backed-up device of a user: a computer with an agent or a cloud-service account (see TYPE). Its
 * images are kept in the collection named by destCollection.
 */
public class Device {

	/** The cloud-service kinds of device. */
	public enum TYPE {
		/**
		 * To match a device's stored type text against these, compare it with getProduct().
		 * TYPE.valueOf on text that is not one of the five constant names throws
		 * IllegalArgumentException.
		 */
		GMAIL, GOOGLEDRIVE, OUTLOOK, ONEDRIVE, SHAREPOINT;

		/** The text a device of this kind holds as its device type and OS type: the constant's name. */
		public String getProduct() {
			// Because this returns name(), the text is the constant itself. For example,
			// ONEDRIVE.getProduct() gives "ONEDRIVE", and renaming a constant changes the text it
			// produces.
			return name();
		}
	}

	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	/**
	 * userName and user are separate fields, and neither setter updates the other. Code that sets
	 * one must set the other itself if the two should agree.
	 */
	private String userName;
	private User user;
	private String osType;
	private String osVersion;
	private String deviceType;
	private String destCollection;
	/** Folder for the device's uploads in progress. */
	private String deviceTempPath;
	/**
	 * Null until set, and shared by reference with whoever passed it in.
	 */
	private DeviceBackupOverView deviceBackupOverView;
	/**
	 * All five flags start false. A new Device is therefore unblocked, not decoupled, not
	 * quarantined, without admin restore and without unusual activity until a setter says
	 * otherwise.
	 */
	private boolean blocked;
	private boolean decoupled;
	private boolean quarantineDevice;
	private boolean canAdminRestore;
	private boolean unusualActivity;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public DeviceBackupOverView getDeviceBackupOverView() {
		return deviceBackupOverView;
	}

	public void setDeviceBackupOverView(DeviceBackupOverView deviceBackupOverView) {
		this.deviceBackupOverView = deviceBackupOverView;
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

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}

	public boolean isUnusualActivity() {
		return unusualActivity;
	}

	public void setUnusualActivity(boolean unusualActivity) {
		this.unusualActivity = unusualActivity;
	}
}
