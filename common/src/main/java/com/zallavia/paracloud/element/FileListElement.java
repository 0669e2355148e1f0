package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of files, with their count and, for a backup crawl, the checksums already stored with
 * their backup ids.
 */
public class FileListElement {

	private List<FileElement> fileElementList = new ArrayList<>();
	private String totalNoofFiles;
	private List<KeyValueElement> md5AndDedupedIdList = new ArrayList<>();

	public List<FileElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<FileElement> fileElementList) {
		this.fileElementList = fileElementList;
	}

	public String getTotalNoofFiles() {
		return totalNoofFiles;
	}

	public void setTotalNoofFiles(String totalNoofFiles) {
		this.totalNoofFiles = totalNoofFiles;
	}

	public List<KeyValueElement> getMd5AndDedupedIdList() {
		return md5AndDedupedIdList;
	}

	public void setMd5AndDedupedIdList(List<KeyValueElement> md5AndDedupedIdList) {
		this.md5AndDedupedIdList = md5AndDedupedIdList;
	}
}
