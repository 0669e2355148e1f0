package com.zallavia.pcbd.domain;

/**
 * A one-time access key issued to a user (by e-mail id or user name) for downloading files;
 * it is valid for a short time after modifiedTime.
 */
public class OTPValidation {

	private String uniqueId;
	private String token;
	private long modifiedTime;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
}
