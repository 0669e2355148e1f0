/*
 * Holds one row of a portal file listing as a bean whose accessors only read and write fields.
 */
package com.zallavia.paracloud.element;

/**
 * A file of a mini cloud listing in the portal's JSON form.
 */
public class FileJsonElement {

	private String id;
	private String fileName;
	private String userName;
	/**
	 * The time is text here, unlike the long timestamps of FileElement, so any conversion happens
	 * before the setter is called.
	 */
	private String lastModifiedTimestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}
}
