package com.zallavia.pcbd.domain;

/**
 * A filter naming the file extensions (comma separated) that uploads may include.
 */
public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
