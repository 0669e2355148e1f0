package com.zallavia.pcbd.domain;

/**
 * An action queued for a device's agent (e.g. pull logs, refresh the backup policy): who asked, for
 * which user and device, and its status.
 */
public class EventHub {

	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;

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

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}
}
