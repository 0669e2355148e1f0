package com.zallavia.paracloud.element;

/**
 * A folder of a mini cloud listing in the portal's JSON form.
 */
public class FolderInfoJsonElement {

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
