package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * A removed user as it was (a copy of its User record), with when it was removed (ms, as text) and
 * the UUIDs of its devices.
 */
public class DeletedUser extends User {

	private String lastModifiedTimestamp;
	private List<String> deviceUUIDs;

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public List<String> getDeviceUUIDs() {
		return deviceUUIDs;
	}

	public void setDeviceUUIDs(List<String> deviceUUIDs) {
		this.deviceUUIDs = deviceUUIDs;
	}
}
