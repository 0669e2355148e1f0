package com.zallavia.paracloud.element;

/**
 * One recipient of a mail: user name and mail address.
 */
public class EmailRecipent {

	private String userName;
	private String email;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
