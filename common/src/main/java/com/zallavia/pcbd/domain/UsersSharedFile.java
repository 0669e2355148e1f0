package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A file shared with a user.
 */
public class UsersSharedFile {

	private ObjectId id;
	/** The user the file is shared with. */
	private String userName;
	/** Record id of the shared file (its consolidated image). */
	private ObjectId sharedFileId;
	/** Id of the SharedFileImage the share came from. */
	private ObjectId sharedFileImageId;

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

	public ObjectId getSharedFileId() {
		return sharedFileId;
	}

	public void setSharedFileId(ObjectId sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	public ObjectId getSharedFileImageId() {
		return sharedFileImageId;
	}

	public void setSharedFileImageId(ObjectId sharedFileImageId) {
		this.sharedFileImageId = sharedFileImageId;
	}
}
