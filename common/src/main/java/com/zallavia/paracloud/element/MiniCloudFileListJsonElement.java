/*
 * Splits a listing into three typed lists rather than one list with kind flags.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/** A sync folder listing for mobile clients, split into files, folders and mini clouds. */
public class MiniCloudFileListJsonElement {

	/**
	 * All three lists are null until set, so an unset list reads null rather than empty and each
	 * one needs its own check.
	 */
	private List<FileJsonElement> files;
	/**
	 * Folders and mini clouds both carry only an id and a file name.
	 */
	private List<FolderInfoJsonElement> folders;
	private List<MiniCloudJsonElement> miniclouds;

	public List<FileJsonElement> getFiles() {
		return files;
	}

	public void setFiles(List<FileJsonElement> files) {
		this.files = files;
	}

	public List<FolderInfoJsonElement> getFolders() {
		return folders;
	}

	public void setFolders(List<FolderInfoJsonElement> folders) {
		this.folders = folders;
	}

	public List<MiniCloudJsonElement> getMiniclouds() {
		return miniclouds;
	}

	public void setMiniclouds(List<MiniCloudJsonElement> miniclouds) {
		this.miniclouds = miniclouds;
	}
}
