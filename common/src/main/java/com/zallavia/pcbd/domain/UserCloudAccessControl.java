package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * Gives a user access to a mini cloud.
 */
public class UserCloudAccessControl {

	private ObjectId id;
	/** Id of the user (User.getUserId()). */
	private ObjectId userFK;
	/** Id of the mini cloud. */
	private ObjectId miniCloudFK;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getUserFK() {
		return userFK;
	}

	public void setUserFK(ObjectId userFK) {
		this.userFK = userFK;
	}

	public ObjectId getMiniCloudFK() {
		return miniCloudFK;
	}

	public void setMiniCloudFK(ObjectId miniCloudFK) {
		this.miniCloudFK = miniCloudFK;
	}
}
