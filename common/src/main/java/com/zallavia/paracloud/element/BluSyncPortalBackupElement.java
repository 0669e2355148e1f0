/*
 * Groups a user's portal details with their devices, as a bean with plain accessors.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's devices and the storage they use, as shown on the sync portal.
 */
public class BluSyncPortalBackupElement {

	private String userName;
	private String emailId;
	/**
	 * Storage used is text, so any unit or formatting is chosen by whoever sets it.
	 */
	private String storageUsed;
	/**
	 * Starts as an empty list. The getter hands out this same list, and the setter may replace it
	 * with null.
	 */
	private List<BSDeviceDetailsElement> devices = new ArrayList<>();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getStorageUsed() {
		return storageUsed;
	}

	public void setStorageUsed(String storageUsed) {
		this.storageUsed = storageUsed;
	}

	public List<BSDeviceDetailsElement> getDevices() {
		return devices;
	}

	public void setDevices(List<BSDeviceDetailsElement> devices) {
		this.devices = devices;
	}
}
