package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.MediaListElement;

/** The answer to a media validation: the media files the client need not upload. */
public class MediaListResponseElement {

	private MediaListElement filesNotToAddList;

	public MediaListElement getFilesNotToAddList() {
		return filesNotToAddList;
	}

	public void setFilesNotToAddList(MediaListElement filesNotToAddList) {
		this.filesNotToAddList = filesNotToAddList;
	}
}
