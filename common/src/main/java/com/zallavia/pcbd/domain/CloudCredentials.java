package com.zallavia.pcbd.domain;

/**
 * A storage target configured for a cloud, named by its kind (e.g. "localStorage").
 */
public class CloudCredentials {

	private String cloudName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
