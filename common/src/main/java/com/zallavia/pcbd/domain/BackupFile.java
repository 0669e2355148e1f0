/*
 * Carries a chunked file's record as a mutable bean whose getters and setters store and return
 * values as given. The chunk list starts empty rather than null, but setChunkFiles can replace it
 * with any list, null included.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * A file stored in chunks (an external-storage backup or a synced upload): its chunk list and md5,
 * and, for a copy that reuses another file's chunks, that file's id (dedupBackupId).
 */
public class BackupFile {

	private ObjectId id;
	private String userName;
	private String fileName;
	private String filePath;
	private String md5;
	/**
	 * Boxed, so it can be null; unboxing a null size into a long throws NullPointerException.
	 */
	private Long size;
	/**
	 * A primitive, so it reads 0 until set.
	 */
	private long uploadedTimestamp;
	private String dedupBackupId;
	private List<ChunkFile> chunkFiles = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	/**
	 * Returns the live list, so a caller's add or remove changes this file's chunks.
	 */
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
