package com.zallavia.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

/**
 * A user of a cloud: sign-in name and e-mail, roles, the backup, office and sync policies assigned
 * to them, and their sync storage use.
 */
public class User {

	/** The record id. */
	@Id
	private ObjectId userId;
	private String userName;
	private String emailId;
	private boolean admin;
	private boolean readOnlyAdmin;
	private boolean delegatedAdmin;
	private boolean active;
	private boolean suspended;
	private boolean backupEnabled;
	private boolean syncEnabled;
	/** Name of the backup policy assigned to the user. */
	private String policyName;
	/** Name of the office (OneDrive) backup policy assigned to the user. */
	private String oneDrivePolicyName;
	/** Name of the office (Exchange) backup policy assigned to the user. */
	private String exchangePolicyName;
	private String syncPolicyName;
	/** Backup policies whose users a read-only admin may see. */
	private List<String> backupPoliciesAdmin;
	/** Office backup policies whose users a read-only admin may see. */
	private List<String> odbPoliciesAdmin;
	/** Collection holding the user's synced file records. */
	private String syncDestinationCollection;
	/** Sync storage use; kept in this record and also saved on its own by UserSyncOverViewDao. */
	private UserSyncOverView userSyncOverView;

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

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

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public boolean isDelegatedAdmin() {
		return delegatedAdmin;
	}

	public void setDelegatedAdmin(boolean delegatedAdmin) {
		this.delegatedAdmin = delegatedAdmin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public List<String> getOdbPoliciesAdmin() {
		return odbPoliciesAdmin;
	}

	public void setOdbPoliciesAdmin(List<String> odbPoliciesAdmin) {
		this.odbPoliciesAdmin = odbPoliciesAdmin;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}

	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}
}
