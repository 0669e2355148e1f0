package com.zallavia.pcbd.domain;

/**
 * A share activity posted by a client (copied from SharedFileAHElement); the server stamps the
 * time it was received.
 */
public class ShareStatistic {

	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
