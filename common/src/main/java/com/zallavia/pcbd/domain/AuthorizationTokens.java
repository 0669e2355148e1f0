package com.zallavia.pcbd.domain;

/**
 * A sign-in token and the user it was issued to; an agent's token also names its device.
 */
public class AuthorizationTokens {

	private String token;
	private User user;
	private String deviceUUID;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
