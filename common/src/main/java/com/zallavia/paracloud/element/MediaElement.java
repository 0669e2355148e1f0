/*
 * Describes one media file by name, paths, extension, type, checksum, size and owners, with flags
 * and timestamps alongside. Sizes and the shared time are text while the modification time is a
 * long, so code that compares or sorts them must convert first. A side that does not know a field
 * leaves it at null, false or 0.
 */
package com.zallavia.paracloud.element;

/** A media file (photo, video...) as a client announces it for upload or the server describes it. */
public class MediaElement {

	private String fileName;
	private String fileCompletePath;
	/**
	 * Set independently of fileCompletePath; nothing here keeps the two paths consistent.
	 */
	private String fileSystemPath;
	private String extension;
	private String mediaType;
	/**
	 * Checksum text with no format enforced here; compare it with the same case and encoding used
	 * wherever it was produced.
	 */
	private String md5checksum;
	/**
	 * Size is text, not a number, so parse it before comparing: as text, "10" sorts before "9".
	 */
	private String size;
	private String metaData;
	private String thumbnailPath;
	/**
	 * Primitive flags, so an element never given these values reads false for both.
	 */
	private boolean folder;
	private boolean exists;
	/**
	 * Modification time is a long, 0 when unset, while sharedTimeStamp below is text; the two need
	 * different handling.
	 */
	private long lastModifiedTimestamp;
	private String sharedTimeStamp;
	/**
	 * Opaque text that nothing in this class reads or checks.
	 */
	private String clientData;
	private String fileUserOwner;
	private String fileDeviceOwner;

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

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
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

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	/**
	 * The is-prefix makes the bean property exists.
	 */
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

	public String getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(String sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public String getClientData() {
		return clientData;
	}

	public void setClientData(String clientData) {
		this.clientData = clientData;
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
}
