/*
 * One row of backup statistics, keyed by user, device and file extension.
 */
package com.zallavia.paracloud.element;

/** Backup statistics of one user, device and file extension: number of files and their total size. */
public class StatisticsElement {

	private String userName;
	private String deviceName;
	private String fileExtension;
	/**
	 * Size and file count are both text, so totals need parsing: rows with "3" and "4" files give
	 * 7 only after conversion, while joining the texts gives "34".
	 */
	private String size;
	private String noOfFiles;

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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(String noOfFiles) {
		this.noOfFiles = noOfFiles;
	}
}
