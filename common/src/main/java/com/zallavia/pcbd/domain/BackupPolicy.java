/*
 * Extends Policy with backup settings held as a mutable bean. daysToWaitForNextBackup has a getter
 * but no setter. endpointUiPreferences is reached only through its getter, which returns the list
 * itself, so callers change the preferences by editing that list.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup policy assigned to users: deduplication scope, how long deleted files are kept, legal hold,
 * restore rights and the endpoint's visible settings.
 */
public class BackupPolicy extends Policy {

	/** Deduplication scope, e.g. "USER". */
	private String dedup;
	/**
	 * Kept as text, so a caller that needs a number of days must parse it first.
	 */
	private String daysToWaitForNextBackup;
	/** Days deleted files are kept; 0 or -1 keeps them. */
	private long noOfDaysToKeepDeletedFiles;
	private boolean legalHoldEnabled;
	/** Ransomware detection. */
	private boolean rwDetectionEnabled;
	private boolean canAdminRestore;
	private boolean allowEndUserTocontrolRestore;
	private boolean contentIndexEnabled;
	/**
	 * Starts empty, and this class never assigns it again.
	 */
	private List<String> endpointUiPreferences = new ArrayList<>();

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public String getDaysToWaitForNextBackup() {
		return daysToWaitForNextBackup;
	}

	/**
	 * An unset policy reads 0, which by the field's rule keeps deleted files rather than removing
	 * them.
	 */
	public long getNoOfDaysToKeepDeletedFiles() {
		return noOfDaysToKeepDeletedFiles;
	}

	public void setNoOfDaysToKeepDeletedFiles(long noOfDaysToKeepDeletedFiles) {
		this.noOfDaysToKeepDeletedFiles = noOfDaysToKeepDeletedFiles;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isRwDetectionEnabled() {
		return rwDetectionEnabled;
	}

	public void setRwDetectionEnabled(boolean rwDetectionEnabled) {
		this.rwDetectionEnabled = rwDetectionEnabled;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}

	public boolean isAllowEndUserTocontrolRestore() {
		return allowEndUserTocontrolRestore;
	}

	public void setAllowEndUserTocontrolRestore(boolean allowEndUserTocontrolRestore) {
		this.allowEndUserTocontrolRestore = allowEndUserTocontrolRestore;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	/**
	 * Returns the live list, so an added entry changes the policy's preferences.
	 */
	public List<String> getEndpointUiPreferences() {
		return endpointUiPreferences;
	}
}
