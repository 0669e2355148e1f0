/*
 * Keeps one day's sync counters as plain mutable fields, each with a getter and setter. Nothing
 * here computes, merges or checks values, so whoever fills a record decides how the totals add up
 * and keeps them consistent with one another.
 */
package com.zallavia.pcbd.domain;

/**
 * One day's sync totals (overViewDate = local midnight, ms): bytes uploaded and downloaded, files
 * shared and downloaded.
 */
public class DailySyncOverView {

	/**
	 * Each counter is a primitive long that starts at 0. A day with, say, uploads but no downloads
	 * therefore reads totalSizeDownloaded as 0 rather than as missing. A long also cannot be null.
	 */
	private long overViewDate;
	private long totalSizeUploaded;
	private long totalSizeDownloaded;
	private long totalFilesShared;
	private long totalFilesDownloaded;

	public long getOverViewDate() {
		return overViewDate;
	}

	public void setOverViewDate(long overViewDate) {
		this.overViewDate = overViewDate;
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
