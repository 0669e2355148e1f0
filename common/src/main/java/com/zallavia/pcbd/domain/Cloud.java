/*
 * Holds a cloud's id, name, 1/0 switches and its storage and licence lists as a bean. Of the
 * switches, only versioningEnabled has a setter. Both lists start empty and are handed out live by
 * their getters.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A tenant (cloud) and its switches: the numeric switches are 1 when on, 0 when off.
 */
public class Cloud {

	private int cloudId;
	private String cloudName;
	/**
	 * An int, not a boolean, so a check compares with 1, e.g. getContentSearchEnabled() == 1.
	 */
	private int contentSearchEnabled;
	private int versioningEnabled;
	private int externalStorageAllowed;
	private List<CloudCredentials> cloudCredentials = new ArrayList<>();
	/** The features licensed to the cloud. */
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public int getExternalStorageAllowed() {
		return externalStorageAllowed;
	}

	/**
	 * Live list: adding to it changes this cloud's storage targets.
	 */
	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}
}
