package com.zallavia.pcsd.domain;

import com.zallavia.pcbd.domain.Policy;

/**
 * The sync policy assigned to users: versions kept, storage allowed per user (GB, -1 for no
 * limit), dedup scope, content indexing and antivirus scanning.
 */
public class SyncPolicy extends Policy {

	private String dedup;
	private int maxVersions;
	private int userSizeAllowed;
	private boolean contentIndexEnabled;
	private boolean enableAVScan;

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public boolean isEnableAVScan() {
		return enableAVScan;
	}

	public void setEnableAVScan(boolean enableAVScan) {
		this.enableAVScan = enableAVScan;
	}
}
