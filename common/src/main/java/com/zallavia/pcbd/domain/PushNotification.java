package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A notification for a user: an action code and the path it concerns (kept in
 * actionByUserName), with the time it last happened.
 */
public class PushNotification {

	private ObjectId id;
	private String userName;
	private int action;
	private String actionByUserName;
	private long timestamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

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
}
