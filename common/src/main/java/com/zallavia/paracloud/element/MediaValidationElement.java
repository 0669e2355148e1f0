package com.zallavia.paracloud.element;

/** The media files a client means to upload, sent for checking against those already stored. */
public class MediaValidationElement {

	private MediaListElement filesToAddList;

	public MediaListElement getFilesToAddList() {
		return filesToAddList;
	}

	public void setFilesToAddList(MediaListElement filesToAddList) {
		this.filesToAddList = filesToAddList;
	}
}
