/*
 * Records one access of a shared file by cloud, user, device path and file name, each a plain
 * value with no checks.
 */
package com.zallavia.pcbd.domain;

/**
 * One access (download or view) of a shared file.
 */
public class SharedFileImageHistory {

	private String cloudName;
	private String userName;
	private String devicePath;
	private String fileName;
	private String accessType;
	private long accessTimeStamp;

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

	/**
	 * The access type and time can only be set here, not read; the time is a long whose unit this
	 * class does not fix.
	 */
	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	public void setAccessTimeStamp(long accessTimeStamp) {
		this.accessTimeStamp = accessTimeStamp;
	}
}
