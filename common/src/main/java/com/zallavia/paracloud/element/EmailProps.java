/*
 * Gathers everything one outgoing mail needs into a mutable bean: the action that picks the
 * template, who acted and on what, the values shown in the body, and whom to send it to. Every
 * field except toAdmins and the recipient list is text, so counts, sizes and times arrive already
 * formatted and are never parsed here. Nothing here checks which fields an action needs, and unset
 * text reads as null.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send: the action (mail template), its recipients and the values the template shows.
 */
public class EmailProps {

	private String cloudName;
	/**
	 * Action, actionBy and actionOn are independent strings; no method validates the action name
	 * or ties it to the others.
	 */
	private String action;
	private String actionBy;
	private String actionOn;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String mcName;
	private String bodyData;
	private String fileName;
	/**
	 * Backup and restore figures are all strings, so a caller must turn numbers into display text
	 * before setting them.
	 */
	private String backupsDone;
	private String totalStorageUtilized;
	private String noOfFilesRestored;
	private String restoreSize;
	private String restoreStatus;
	private String batchStartTime;
	private String batchEndTime;
	/**
	 * False unless set. It sits beside the recipient list, and nothing in this class decides how
	 * the two are combined.
	 */
	private boolean toAdmins;
	private List<EmailRecipent> recipents = new ArrayList<>();

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBackupsDone() {
		return backupsDone;
	}

	public void setBackupsDone(String backupsDone) {
		this.backupsDone = backupsDone;
	}

	public String getTotalStorageUtilized() {
		return totalStorageUtilized;
	}

	public void setTotalStorageUtilized(String totalStorageUtilized) {
		this.totalStorageUtilized = totalStorageUtilized;
	}

	public String getNoOfFilesRestored() {
		return noOfFilesRestored;
	}

	public void setNoOfFilesRestored(String noOfFilesRestored) {
		this.noOfFilesRestored = noOfFilesRestored;
	}

	public String getRestoreSize() {
		return restoreSize;
	}

	public void setRestoreSize(String restoreSize) {
		this.restoreSize = restoreSize;
	}

	public String getRestoreStatus() {
		return restoreStatus;
	}

	public void setRestoreStatus(String restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	public String getBatchStartTime() {
		return batchStartTime;
	}

	public void setBatchStartTime(String batchStartTime) {
		this.batchStartTime = batchStartTime;
	}

	public String getBatchEndTime() {
		return batchEndTime;
	}

	public void setBatchEndTime(String batchEndTime) {
		this.batchEndTime = batchEndTime;
	}

	public boolean isToAdmins() {
		return toAdmins;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	/**
	 * Returns the live list, so callers can add recipients to it directly. It starts empty, but
	 * setRecipents may replace it with another list or with null.
	 */
	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}
}
