/*
 * Describes a file stored as chunks for transfer to and from the client, as a bean whose accessors
 * only read and write fields. The chunk list starts empty and is handed out as is, so callers
 * share it and can change it.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A file stored in chunks (backup file) as the client sends and reads it; its properties match
 * the stored backup file.
 */
public class BluKryptBackupFileElement {

	private String backupId;
	private String fileName;
	private String filePath;
	private String md5;
	/**
	 * Boxed Long rather than long, so an unset size reads as null and unboxing it into a long
	 * throws NullPointerException. The uploadedTimestamp field below is primitive and reads as 0
	 * instead.
	 */
	private Long size;
	private String userName;
	/**
	 * Kept next to backupId as a separate field; nothing here relates the two.
	 */
	private String dedupBackupId;
	private long uploadedTimestamp;
	private List<ChunkFileInfoElement> chunkFiles = new ArrayList<>();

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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public List<ChunkFileInfoElement> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFileInfoElement> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
