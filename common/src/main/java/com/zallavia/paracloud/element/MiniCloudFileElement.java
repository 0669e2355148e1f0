/*
 * One entry of a listing, where two flags tell folders and mini clouds apart from plain files, and
 * text fields carry checksum, size, storage place, owner, revision and gateway. A single bean
 * covers every kind of entry, so any field an entry is not given stays at null, false or 0.
 */
package com.zallavia.paracloud.element;

/** An entry (file, folder or mini cloud) of a sync folder listing. */
public class MiniCloudFileElement {

	private String fileName;
	private String fileCompletePath;
	/**
	 * folder and minicloud are separate flags; a plain file has both false, which is also their
	 * default.
	 */
	private boolean folder;
	private boolean minicloud;
	private boolean exists;
	private String md5checksum;
	/**
	 * Size is text, as in MediaElement, so parse it before comparing or summing.
	 */
	private String size;
	private String storagePlace;
	private String fileUserOwner;
	/**
	 * These two names match FileRevisionElement's properties, so a copy by property name carries
	 * the revision id and storage path across.
	 */
	private String fileRevisionId;
	private String fSPath;
	private String gatewayName;
	private String thumbnailPath;
	/**
	 * A long that reads 0 when never set.
	 */
	private long lastModifiedTimestamp;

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

	/**
	 * The is-prefix makes the bean property minicloud.
	 */
	public boolean isMinicloud() {
		return minicloud;
	}

	public void setMinicloud(boolean minicloud) {
		this.minicloud = minicloud;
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

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getFileUserOwner() {
		return fileUserOwner;
	}

	public void setFileUserOwner(String fileUserOwner) {
		this.fileUserOwner = fileUserOwner;
	}

	public String getFileRevisionId() {
		return fileRevisionId;
	}

	public void setFileRevisionId(String fileRevisionId) {
		this.fileRevisionId = fileRevisionId;
	}

	/**
	 * The lowercase f after get and set matches FileRevisionElement's spelling; rename both
	 * classes together or a copy by property name loses this value.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}
}
