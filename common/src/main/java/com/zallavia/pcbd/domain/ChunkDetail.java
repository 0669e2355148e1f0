package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Version;

/**
 * A stored chunk shared by files (found by md5, per user when deduplication is per user): how many
 * file chunks refer to it, when it was created (ms) and its stored name. Saves are versioned, so
 * a concurrent update fails with OptimisticLockingFailureException.
 */
public class ChunkDetail {

	private ObjectId id;
	private String md5;
	private String userName;
	private String encodedName;
	private int refCount;
	private long chunkCreatedTime;
	/** Raised by every save; a save of an older copy fails. */
	@Version
	private Long version;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public long getChunkCreatedTime() {
		return chunkCreatedTime;
	}
}
