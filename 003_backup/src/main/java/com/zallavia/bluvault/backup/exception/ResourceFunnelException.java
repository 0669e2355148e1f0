package com.zallavia.bluvault.backup.exception;

import com.zallavia.helper.exceptions.BaseException;

/**
 * Exception carrying an error message and a response code.
 */
public class ResourceFunnelException extends BaseException {
	/**
	 * Same serialVersionUID as ParacloudBackupException. The message and code are kept here as
	 * well as in BaseException.
	 */
	private static final long serialVersionUID = 7017377854387630388L;
	private String errorMessage;
	private int responseCode;

	/**
	 * Constructor with message which will be specification of the
	 * exception and the response code
	 */
	public ResourceFunnelException(String errMsg, int responseCode) {
		super(errMsg, responseCode);
		this.errorMessage = errMsg;
		this.responseCode = responseCode;
	}

	/**
	 * @return the errMsg
	 */
	public String getErrMsg() {
		return errorMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String toString() {
		// The text starts with "ServiceException" whatever the actual class.
		return new StringBuffer().append("ServiceException [errMsg=")
				.append(errorMessage).append(", responseCode=")
				.append(responseCode).append("]").toString();
	}
}
