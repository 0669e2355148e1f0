package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * One revision of a synced file or folder: its consolidated image (path, name, presence) and the
 * state of this version (status ADDED/DELETED/RESTORED..., checksum, size in KB, stored path).
 */
public class FileRevision {

	private ObjectId id;
	private ConsolidatedImage consolidatedImage;
	private String userName;
	/** Registration id (UUID) of the device the revision came from. */
	private String regID;
	private String status;
	private boolean folder;
	private long lastModifiedTime;
	/** Path of the stored content, derived from the md5. */
	private String fSPath;
	private String md5;
	private String metaData;
	private double size;
	private String comment;
	private String gatewayName;
	/** Where the content is stored ("ES" for external storage). */
	private String storagePlace;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public void setConsolidatedImage(ConsolidatedImage consolidatedImage) {
		this.consolidatedImage = consolidatedImage;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRegID() {
		return regID;
	}

	public void setRegID(String regID) {
		this.regID = regID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	/**
	 * Revisions are the same record when their ids match (lists of revisions read at different
	 * times are compared this way, e.g. with removeAll). A revision without an id equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FileRevision)) {
			return false;
		}
		return id != null && id.equals(((FileRevision) obj).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}
}
