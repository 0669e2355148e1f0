/*
 * Carries one file or folder between client and server as a bean with plain accessors and no
 * logic. Size is text while the two timestamps are longs, so an unset size reads as null but unset
 * times read as 0.
 */
package com.zallavia.paracloud.element;

/**
 * A synced or backed up file or folder as clients send and read it (size in bytes as text).
 */
public class FileElement {

	private String fileName;
	private String fileCompletePath;
	private boolean folder;
	/**
	 * Because the field is named exists, its getter is isExists, and bean tools derive the
	 * property name exists from it.
	 */
	private boolean exists;
	private String md5checksum;
	private String size;
	/**
	 * Last modified and crawl times are separate longs; nothing here orders them or fills one from
	 * the other.
	 */
	private long lastModifiedTimestamp;
	private long crawlTimestamp;
	/**
	 * Free text; the class neither parses nor checks its format.
	 */
	private String metaData;
	private String gatewayName;
	/**
	 * User owner and device owner are separate strings, and either may be null without the other.
	 */
	private String fileUserOwner;
	private String fileDeviceOwner;
	private String thumbnailPath;
	/**
	 * Kept as text and null until set; nothing here links it to md5checksum or the path.
	 */
	private String backupId;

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

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public long getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(long crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getFileUserOwner() {
		return fileUserOwner;
	}

	public void setFileUserOwner(String fileUserOwner) {
		this.fileUserOwner = fileUserOwner;
	}

	public String getFileDeviceOwner() {
		return fileDeviceOwner;
	}

	public void setFileDeviceOwner(String fileDeviceOwner) {
		this.fileDeviceOwner = fileDeviceOwner;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}
}
