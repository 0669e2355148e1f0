/*
 * Describes one media-library entry. It keeps the client-side path and modification time next to
 * the server-side storage path, server time and thumbnail path. Fields are independent and
 * unchecked, and the originating Device is held by reference rather than copied.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A media file (photo, video, ...) of the media library, with its place in the media store,
 * its thumbnail and the device it came from.
 */
public class MediaImage {

	private ObjectId id;
	private String fileName;
	/**
	 * clientFilePath is the file's location on the device. fileSystemPath is its location in the
	 * media store. Each has its own setter, so moving one does not update the other.
	 */
	private String clientFilePath;
	private String fileSystemPath;
	private String extension;
	private String md5Checksum;
	private String mediaType;
	private String metaData;
	private String thumbNailPath;
	private String userName;
	private String clientData;
	/**
	 * Starts false, so an entry counts as a file unless it is marked as a folder.
	 */
	private boolean folder;
	/** Size in KB. */
	private double size;
	/**
	 * Client and server modification times are separate longs that both start at 0. A 0 means the
	 * time was never set.
	 */
	private long lastClientModifiedTime;
	private long lastServerModifiedTime;
	private Device device;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getClientFilePath() {
		return clientFilePath;
	}

	public void setClientFilePath(String clientFilePath) {
		this.clientFilePath = clientFilePath;
	}

	public String getFileSystemPath() {
		return fileSystemPath;
	}

	public void setFileSystemPath(String fileSystemPath) {
		this.fileSystemPath = fileSystemPath;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getThumbNailPath() {
		return thumbNailPath;
	}

	public void setThumbNailPath(String thumbNailPath) {
		this.thumbNailPath = thumbNailPath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getClientData() {
		return clientData;
	}

	public void setClientData(String clientData) {
		this.clientData = clientData;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	/**
	 * Size is a double in KB, so fractions survive. For example, 1536 bytes is 1.5.
	 */
	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	/**
	 * Returns the same Device object that was set, or null if none was set.
	 */
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
