package com.zallavia.helper.exceptions;

/**
 * Unchecked base of the product's exceptions: a message and the status (response code) the
 * callers answer with.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final int errorStatus;

	public BaseException(String message) {
		this(message, 400);
	}

	public BaseException(String message, int errorStatus) {
		super(message);
		this.errorStatus = errorStatus;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	/** The status as the text the error elements carry. */
	public String getErrorCode() {
		return String.valueOf(errorStatus);
	}
}
