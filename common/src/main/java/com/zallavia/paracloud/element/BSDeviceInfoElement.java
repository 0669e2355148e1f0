package com.zallavia.paracloud.element;

/**
 * Information on one device for the sync portal, with the storage medium the cloud backs up to.
 */
public class BSDeviceInfoElement {

	private String storageMedia;

	public String getStorageMedia() {
		return storageMedia;
	}

	public void setStorageMedia(String storageMedia) {
		this.storageMedia = storageMedia;
	}
}
