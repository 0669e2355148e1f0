/*
 * Three independent boolean switches cover general backup and two further backup sources, each
 * false until set. The active flag is separate again, so nothing here stops backup being enabled
 * for an inactive user.
 */
package com.zallavia.paracloud.element;

/** What the backup and mini-cloud views need of a user: mail address, state, enabled backups and mini clouds. */
public class UserElement {

	private String emailId;
	private boolean active;
	private boolean backupEnabled;
	/**
	 * Per-source backup switches, set separately from backupEnabled, each false by default.
	 */
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;
	/**
	 * Null until set, unlike the inner list of MiniCloudElementList, which starts empty, so check
	 * this reference before reading its mini clouds.
	 */
	private MiniCloudElementList miniCloudElementList;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public MiniCloudElementList getMiniCloudElementList() {
		return miniCloudElementList;
	}

	public void setMiniCloudElementList(MiniCloudElementList miniCloudElementList) {
		this.miniCloudElementList = miniCloudElementList;
	}
}
