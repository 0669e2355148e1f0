package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A file uploaded through sync, handed to the sync file store with its checksum and flags.
 */
public class FileInfo {

	private ObjectId id;
	private String md5;
	private boolean compressed;
	private boolean sync;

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

	public boolean isCompressed() {
		return compressed;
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
}
