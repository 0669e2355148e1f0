package com.zallavia.paracloud.element;

import java.util.Objects;

/** A mini cloud (a shared top-level folder of the sync store): id, name, owner, creation time and the collection its files sync to. */
public class MiniCloudElement {

	private String id;
	private String miniCloudName;
	private String owner;
	private long creationTimeStamp;
	private String syncDestinationCollection;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public long getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(long creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}

	/** Two mini clouds are the same when their names are: the access checks look a mini cloud up by name alone. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MiniCloudElement)) {
			return false;
		}
		return Objects.equals(miniCloudName, ((MiniCloudElement) obj).miniCloudName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(miniCloudName);
	}
}
