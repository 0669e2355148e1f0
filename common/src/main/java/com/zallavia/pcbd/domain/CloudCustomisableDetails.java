package com.zallavia.pcbd.domain;

/**
 * A feature licensed to a cloud, named by its licence text (e.g. "ODB Enabled").
 */
public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
