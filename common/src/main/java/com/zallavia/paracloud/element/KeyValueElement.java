package com.zallavia.paracloud.element;

/** A key and its value: the backup validation answer pairs an MD5 checksum with the id of the stored file that has it. */
public class KeyValueElement {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
