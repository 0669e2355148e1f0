/*
 * Holds one file entry of a sync upload request as a mutable bean whose getters return what the
 * setters stored, unchecked.
 */
package com.zallavia.bluvault.sync.element;

/** A file a sync client reports for upload, as read from the request parameters. */
public class SyncFileElement {

	private String fileName;
	private String fileCompletePath;
	private String metaData;
	private String md5checksum;
	/**
	 * Kept as text, unlike lastModifiedTimestamp, so it may be null, empty or non-numeric; nothing
	 * here parses it.
	 */
	private String size;
	/**
	 * This and exists default to false when never set, so an unset entry reads as a plain file
	 * that does not exist.
	 */
	private boolean folder;
	private boolean exists;
	/**
	 * Reads 0 when never set; this class fixes no unit for it.
	 */
	private long lastModifiedTimestamp;
	private String userName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
