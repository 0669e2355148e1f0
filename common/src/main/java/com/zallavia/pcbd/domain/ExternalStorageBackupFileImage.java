package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * Marks a backup image whose file sits in external storage and still has to be removed there
 * (written by the delete timer for each such image it deletes).
 */
public class ExternalStorageBackupFileImage {

	private ObjectId backUpImageId;
	private String userName;

	public void setBackUpImageId(ObjectId backUpImageId) {
		this.backUpImageId = backUpImageId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
