package com.zallavia.pcbd.domain;

/**
 * A login event posted by a client (JSON body); the server stamps the time it was received.
 */
public class LoginStatistic {

	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
