package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of backed up files and folders.
 */
public class BackupListElement {

	private List<BackupElement> fileElementList = new ArrayList<>();

	public List<BackupElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<BackupElement> fileElementList) {
		this.fileElementList = fileElementList;
	}
}
