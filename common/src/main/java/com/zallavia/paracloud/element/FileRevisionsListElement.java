/*
 * Bundles a file's revisions into one list object so they can be passed and returned together.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The revisions of a file.
 */
public class FileRevisionsListElement {

	/**
	 * Starts as an empty list, so a fresh instance gives an empty list rather than null; the
	 * setter can still store null.
	 */
	private List<FileRevisionElement> fileElementList = new ArrayList<>();

	public List<FileRevisionElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<FileRevisionElement> fileElementList) {
		this.fileElementList = fileElementList;
	}
}
