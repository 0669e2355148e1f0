/*
 * Gathers what is needed to find a shared file again: the cloud and mini cloud it sits in, its
 * device path and name, and its path in storage. It also keeps a thumbnail path, the share time
 * and a password hash.
 */
package com.zallavia.paracloud.element;

/** A shared file: where it lies, its thumbnail, when it was shared and the hash of its share password. */
public class SharedFileImageElement {

	private String cloudName;
	private String miniCloudName;
	private String devicePath;
	private String fileName;
	/**
	 * Kept apart from devicePath; the two paths are set separately and nothing here relates them.
	 */
	private String fileSysPath;
	private String thumbnailPath;
	/**
	 * Unlike MediaElement, whose sharedTimeStamp is text, this share time is a long and reads 0
	 * when unset, so convert when copying between the two.
	 */
	private long sharedTimeStamp;
	/**
	 * Only a hash is held, so this element never carries the share password itself.
	 */
	private String passwordHash;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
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

	public String getFileSysPath() {
		return fileSysPath;
	}

	public void setFileSysPath(String fileSysPath) {
		this.fileSysPath = fileSysPath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public long getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(long sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}
}
