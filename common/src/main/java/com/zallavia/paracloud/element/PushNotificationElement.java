/*
 * Carries one notification: an action code, who acted, when it happened and the text to show.
 */
package com.zallavia.paracloud.element;

/** A notification for a user, with the message shown for its action. */
public class PushNotificationElement {

	/**
	 * A bare int whose meanings this class does not define; 0 is also what an unset action reads.
	 */
	private int action;
	private String actionByUserName;
	/**
	 * A long that reads 0 when never set.
	 */
	private long timestamp;
	private String displayMsg;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDisplayMsg() {
		return displayMsg;
	}

	public void setDisplayMsg(String displayMsg) {
		this.displayMsg = displayMsg;
	}
}
