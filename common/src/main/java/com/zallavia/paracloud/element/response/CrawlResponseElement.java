/*
 * Carries the four file lists of a sync crawl answer as plain get/set pairs, with no logic between
 * them.
 */
package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.FileListElement;

/** The answer to a sync crawl: files to delete, to download, not to upload, and to rename on the client. */
public class CrawlResponseElement {

	/**
	 * Each list starts as an empty FileListElement, so a getter returns a non-null list unless a
	 * setter was given null. A getter hands back the held object itself, not a copy, so adding to
	 * it changes this response.
	 */
	private FileListElement deletedFileList = new FileListElement();
	private FileListElement downloadFileList = new FileListElement();
	private FileListElement filesNotToAddList = new FileListElement();
	private FileListElement renameList = new FileListElement();

	public FileListElement getDeletedFileList() {
		return deletedFileList;
	}

	public void setDeletedFileList(FileListElement deletedFileList) {
		this.deletedFileList = deletedFileList;
	}

	public FileListElement getDownloadFileList() {
		return downloadFileList;
	}

	public void setDownloadFileList(FileListElement downloadFileList) {
		this.downloadFileList = downloadFileList;
	}

	public FileListElement getFilesNotToAddList() {
		return filesNotToAddList;
	}

	public void setFilesNotToAddList(FileListElement filesNotToAddList) {
		this.filesNotToAddList = filesNotToAddList;
	}

	public FileListElement getRenameList() {
		return renameList;
	}

	public void setRenameList(FileListElement renameList) {
		this.renameList = renameList;
	}
}
