/*
 * Lists a file and its chunk names as a bean whose accessors only read and write fields.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A file uploaded in chunks: its path, checksum and the names of its chunks.
 */
public class ChunkFileElement {

	private String fileName;
	private String fileCompletePath;
	private String md5checksum;
	private String deviceUUID;
	/**
	 * Holds chunk names as plain strings in the order callers add them. It starts empty, and
	 * getFileChunks returns this same list, so adding to the result changes the element.
	 */
	private List<String> fileChunks = new ArrayList<>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}
}
