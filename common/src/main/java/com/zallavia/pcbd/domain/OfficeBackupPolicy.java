/*
 * Adds office-specific retention, dedup, legal-hold and indexing settings to what Policy already
 * holds. Every value is stored exactly as given; nothing here interprets the day counts or checks
 * their range.
 */
package com.zallavia.pcbd.domain;

/**
 * A backup policy for office products (OneDrive, Outlook, SharePoint). Day counts of 0 or -1
 * mean "keep forever".
 */
public class OfficeBackupPolicy extends Policy {

	/** Product type of the policy, matched against the users' policy assignments. */
	private String policyType;
	/**
	 * dedup is text rather than a boolean, so its accepted values are whatever the writer stores.
	 */
	private String dedup;
	/**
	 * Day counts are ints that default to 0. A policy whose purge counts are never set therefore
	 * keeps deleted files and mails forever.
	 */
	private int purgeDeletedFilesOlderThan;
	private int purgeDeletedMailsOlderThan;
	private int deletedMailsOlderThan;
	/**
	 * Both flags start false, so a new policy has legal hold and content indexing switched off
	 * until they are set.
	 */
	private boolean legalHoldEnabled;
	private boolean contentIndexEnabled;

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getPurgeDeletedFilesOlderThan() {
		return purgeDeletedFilesOlderThan;
	}

	public void setPurgeDeletedFilesOlderThan(int purgeDeletedFilesOlderThan) {
		this.purgeDeletedFilesOlderThan = purgeDeletedFilesOlderThan;
	}

	public int getPurgeDeletedMailsOlderThan() {
		return purgeDeletedMailsOlderThan;
	}

	public int getDeletedMailsOlderThan() {
		return deletedMailsOlderThan;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}
}
