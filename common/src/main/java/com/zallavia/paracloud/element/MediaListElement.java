/*
 * Pairs a list of media files with a file count.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/** A list of media files and how many there are. */
public class MediaListElement {

	private List<MediaElement> mediaFileElementList;
	/**
	 * Set separately from the list, so it is not recomputed when the list changes; being text, it
	 * must be parsed before use as a number.
	 */
	private String totalNoofFiles;

	public List<MediaElement> getMediaFileElementList() {
		return mediaFileElementList;
	}

	public void setMediaFileElementList(List<MediaElement> mediaFileElementList) {
		this.mediaFileElementList = mediaFileElementList;
	}

	public String getTotalNoofFiles() {
		return totalNoofFiles;
	}

	public void setTotalNoofFiles(String totalNoofFiles) {
		this.totalNoofFiles = totalNoofFiles;
	}
}
