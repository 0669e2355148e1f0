package com.zallavia.pcbd.domain;

/**
 * The unique key of a backup image: its device, folder path and file name.
 */
public class BackUpImageUQ {

	private Device device;
	private String devicePath;
	private String fileName;

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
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
}
