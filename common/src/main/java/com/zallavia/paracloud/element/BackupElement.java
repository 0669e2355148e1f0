/*
 * Carries one backed up file or folder between layers as a mutable bean: each getter returns its
 * field and each setter replaces it, with no checks. Unset Strings read as null, size and the two
 * modified times read as 0, and the boolean flags read as false. A freshly built instance
 * therefore reads as a non-folder that is not present. The chunk list starts empty rather than
 * null, but setChunkFiles can replace it with any list, null included.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * One backed up file or folder of a device: path, checksum, size in KB, times, owners and, for
 * chunked files, its chunks.
 */
public class BackupElement {

	/**
	 * Two separate identifiers, id and backupId, are kept here; the class never compares them or
	 * derives one from the other.
	 */
	private String id;
	private String backupId;
	private String fileName;
	private String fileCompletePath;
	private boolean folder;
	private boolean present;
	private String md5Checksum;
	private long size;
	/**
	 * Server and client modification times are kept apart and both default to 0, so a 0 here can
	 * mean either never set or a time actually stored as zero.
	 */
	private long lastServerModifiedTime;
	private long lastClientModifiedTime;
	private String status;
	private String fSPath;
	private String thumbnailPath;
	private String fileUserOwner;
	private String fileDeviceOwner;
	private String deviceUUID;
	private String gatewayName;
	private boolean baseBackup;
	private boolean externalStorage;
	private List<ChunkFileInfoElement> chunkFiles = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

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

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The accessors are named getfSPath and setfSPath, so anything that looks this property up by
	 * name must use that exact spelling.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this element. After
	 * setChunkFiles(null) it returns null.
	 */
	public List<ChunkFileInfoElement> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFileInfoElement> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
