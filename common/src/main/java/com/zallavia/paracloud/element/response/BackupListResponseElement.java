package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.FileListElement;

/** The answer to a backup validation: the files the client need not upload. */
public class BackupListResponseElement {

	private FileListElement filesNotToAddList;

	public FileListElement getFilesNotToAddList() {
		return filesNotToAddList;
	}

	public void setFilesNotToAddList(FileListElement filesNotToAddList) {
		this.filesNotToAddList = filesNotToAddList;
	}
}
