package com.zallavia.paracloud.element;

/**
 * The files a device crawl found: those to add and those deleted since the last crawl.
 */
public class BackupValidationElement {

	private FileListElement filesToAddList;
	private FileListElement filesToDeleteList;

	public FileListElement getFilesToAddList() {
		return filesToAddList;
	}

	public void setFilesToAddList(FileListElement filesToAddList) {
		this.filesToAddList = filesToAddList;
	}

	public FileListElement getFilesToDeleteList() {
		return filesToDeleteList;
	}

	public void setFilesToDeleteList(FileListElement filesToDeleteList) {
		this.filesToDeleteList = filesToDeleteList;
	}
}
