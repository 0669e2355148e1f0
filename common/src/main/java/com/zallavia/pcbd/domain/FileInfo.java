/*
 * Carries an uploaded file's identity, owner, checksum, size and chunk list to the sync file
 * store. The fields are set one by one without checks. The chunk list is stored and returned as
 * the same object, so later edits to the caller's list show through here.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A file uploaded through sync, handed to the sync file store with its checksum and flags.
 */
public class FileInfo {

	private ObjectId id;
	private String md5;
	private boolean compressed;
	private boolean sync;
	private String fileName;
	private String filePath;
	private String userName;
	/**
	 * Defaults to 0 when never set, which cannot be told apart from an empty file.
	 */
	private long size;
	/**
	 * Null until setChunks is called, so readers must handle a file that has no chunk list.
	 */
	private List<String> chunks;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<String> getChunks() {
		return chunks;
	}

	public void setChunks(List<String> chunks) {
		this.chunks = chunks;
	}
}
