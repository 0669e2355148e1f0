/*
 * Holds the totals as plain longs. The setters replace a value, so adding to a total means reading
 * it, summing and setting it back.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * Running totals of a cloud's sync traffic (sizes in KB).
 */
public class SyncOverView {

	private ObjectId id;
	/**
	 * DirectoryStatisticsService reports this value as a cloud's home space used, and "0" when the
	 * cloud has no overview yet.
	 */
	private long totalSizeUploaded;
	private long totalSizeDownloaded;
	/**
	 * The file counts are separate from the size totals, so changing one leaves the others as they
	 * were.
	 */
	private long totalFilesShared;
	private long totalFilesDownloaded;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(long totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public long getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(long totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}

	public long getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(long totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(long totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}
}
