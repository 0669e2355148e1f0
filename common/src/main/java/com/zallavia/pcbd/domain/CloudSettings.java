package com.zallavia.pcbd.domain;

/**
 * Per-cloud settings.
 */
public class CloudSettings {

	/**
	 * When (ms) the cloud's deduplication scheme last changed, or 0: a file saved after it uses the
	 * chunks created after it, an older file those created before it.
	 */
	private long dedupStartTime;

	public long getDedupStartTime() {
		return dedupStartTime;
	}
}
