package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A user's sync storage use (in KB). Kept in the User record and saved on its own.
 */
public class UserSyncOverView {

	private ObjectId id;
	private double storageUtilized;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public double getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(double storageUtilized) {
		this.storageUtilized = storageUtilized;
	}
}
