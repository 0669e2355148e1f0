/*
 * Carries a set of folder names as one list object.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of folders.
 */
public class FoldersListElement {

	/**
	 * Empty until replaced; the getter returns this same list, so adding to it changes the
	 * element.
	 */
	private List<String> folderNames = new ArrayList<>();

	public List<String> getFolderNames() {
		return folderNames;
	}

	public void setFolderNames(List<String> folderNames) {
		this.folderNames = folderNames;
	}
}
