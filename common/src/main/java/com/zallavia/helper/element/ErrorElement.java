package com.zallavia.helper.element;

import org.springframework.stereotype.Component;

/** The error body the controllers answer with: a message and a response code. */
@Component
public class ErrorElement {

	private String message;
	private String responseCode;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
}
