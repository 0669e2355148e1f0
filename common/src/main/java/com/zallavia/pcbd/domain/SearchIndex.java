/*
 * One index entry as plain fields with getters and setters. Nothing here validates, derives or
 * links them, so whoever fills an entry in must keep its cloud, user and content path consistent.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * An entry of the content search index for one synced file or folder.
 */
public class SearchIndex {

	/**
	 * Both the numeric cloud id and the cloud name are kept, and setting one does not update the
	 * other.
	 */
	private int cloudId;
	private String cloudName;
	/**
	 * Id of the consolidated image the entry points to; it stays null until set.
	 */
	private ObjectId consolidatedImageId;
	/**
	 * Primitive flags default to false, so a new entry reads as absent, not a folder and outside a
	 * mini cloud until they are set.
	 */
	private boolean present;
	/** Folder path of the file. */
	private String abstractFolderUrl;
	private String fileName;
	private boolean folder;
	/**
	 * Size and last-modified time are text, so ordering or summing them needs parsing; this class
	 * fixes no unit or format for them.
	 */
	private String size;
	private String lastModifiedTime;
	/** Path of the stored content. */
	private String fsPath;
	private String userName;
	private boolean miniCloud;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}
}
