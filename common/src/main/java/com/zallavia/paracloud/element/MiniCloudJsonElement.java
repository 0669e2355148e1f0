package com.zallavia.paracloud.element;

/** A mini cloud in a mobile folder listing: its listing id and name. */
public class MiniCloudJsonElement {

	private String id;
	private String fileName;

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
}
