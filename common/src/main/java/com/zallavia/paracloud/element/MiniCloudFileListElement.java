/*
 * Wraps the entries of one listing as a list.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/** The entries of a sync folder listing. */
public class MiniCloudFileListElement {

	/**
	 * Null until set, unlike the lists that start empty, so check for null before iterating.
	 */
	private List<MiniCloudFileElement> fileElementList;

	public List<MiniCloudFileElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<MiniCloudFileElement> fileElementList) {
		this.fileElementList = fileElementList;
	}
}
