package com.zallavia.pcbd.domain;

import java.util.Map;

/**
 * A share activity posted by a client (copied from SharedFileAHElement, whose posted values it
 * keeps as they came); the server stamps the time it was received.
 */
public class ShareStatistic {

	private long timestamp;
	private Map<String, Object> properties;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
