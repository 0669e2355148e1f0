package com.zallavia.pcbd.domain;

/**
 * Backup statistics of one file extension on a device: the number of files and their size in KB.
 */
public class BackUpImageStatistics {

	private String userName;
	private String deviceName;
	private String fileExtension;
	private String noOfFiles;
	/** Size in KB. */
	private long size;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(String noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
