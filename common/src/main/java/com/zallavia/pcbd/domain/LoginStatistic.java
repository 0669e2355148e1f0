package com.zallavia.pcbd.domain;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A login event posted by a client (JSON body), whose posted values it keeps by name as they
 * came; the server stamps the time it was received.
 */
public class LoginStatistic {

	private long timestamp;
	private Map<String, Object> properties = new LinkedHashMap<>();

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
