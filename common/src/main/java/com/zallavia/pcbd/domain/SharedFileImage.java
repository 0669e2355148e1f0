/*
 * Holds the share's link keys, owner path and password hash as plain values; this class only
 * stores them and does no lookup or check.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A file shared by link: the link keys, an optional password hash and the shared file.
 */
public class SharedFileImage {

	/**
	 * Record id, null until assigned.
	 */
	private ObjectId id;
	private String cloudName;
	private String userName;
	private String devicePath;
	private String fileName;
	/**
	 * The four key fields are independent strings; nothing here generates them or keeps them
	 * distinct from one another.
	 */
	private String key12;
	private String key14;
	private String key18;
	private String key20;
	/**
	 * Stored exactly as given, because the setter does no hashing, so callers must pass a value
	 * that is already hashed.
	 */
	private String passwordHash;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getKey12() {
		return key12;
	}

	public void setKey12(String key12) {
		this.key12 = key12;
	}

	public String getKey14() {
		return key14;
	}

	public void setKey14(String key14) {
		this.key14 = key14;
	}

	public String getKey18() {
		return key18;
	}

	public void setKey18(String key18) {
		this.key18 = key18;
	}

	public String getKey20() {
		return key20;
	}

	public void setKey20(String key20) {
		this.key20 = key20;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}
}
