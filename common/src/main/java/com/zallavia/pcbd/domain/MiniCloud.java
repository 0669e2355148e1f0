package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A mini cloud: a shared top-level folder with an owner, to which users are given access.
 */
public class MiniCloud {

	private ObjectId id;
	private String miniCloudName;
	/** User name of the owner. */
	private String owner;
	private boolean allowUpload;
	/** When the mini cloud was created (epoch milliseconds). */
	private long creationTimeStamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public void setAllowUpload(boolean allowUpload) {
		this.allowUpload = allowUpload;
	}

	public long getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(long creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}
}
