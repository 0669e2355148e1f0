/*
 * Defines an exception that hands its message and response code to BaseException and also keeps
 * its own copies, which its getters and toString report.
 */
package com.zallavia.pmm.exception;

import com.zallavia.helper.exceptions.BaseException;

/**
 * Carries a failure reason and a response code.
 */

public class ParacloudMediaException extends BaseException {

  /**
   * A fixed serial version keeps serialized instances compatible while the class shape stays the
   * same.
   */
  private static final long serialVersionUID = 7017377854387630388L;

  private String errorMessage;

  private int responseCode;

  public ParacloudMediaException(String errMsg, int responseCode) {
    super(errMsg, responseCode);
    this.errorMessage = errMsg;
    this.responseCode = responseCode;
  }

  /**
   * @return the errorMessage
   */
  public String getErrMsg() {
    return errorMessage;
  }

  /**
   * @return the responseCode
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Builds the text as ServiceException [errMsg=..., responseCode=...] from the fields stored in
    // this class.
    return new StringBuffer().append("ServiceException [errMsg=").append(errorMessage)
        .append(", responseCode=").append(responseCode).append("]").toString();
  }
}
