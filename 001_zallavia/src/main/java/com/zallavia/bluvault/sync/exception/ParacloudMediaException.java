/*
 * Keeps its message and response code in its own fields as well as handing them to BaseException,
 * so callers read them through getErrMsg and getResponseCode.
 */
package com.zallavia.bluvault.sync.exception;

import com.zallavia.helper.exceptions.BaseException;

public class ParacloudMediaException extends BaseException{

    private static final long serialVersionUID = 7017377854387630388L;
    private String errorMessage;
    private int responseCode;
    
    public ParacloudMediaException(String errMsg, int responseCode) {  
        super(errMsg, responseCode);
        this.errorMessage = errMsg;
        this.responseCode = responseCode;
    } 
    
    public String getErrMsg() {
        return errorMessage;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    
    @Override
    public String toString() {
      // Builds the text from the fields held here; for example "not found" with 404 gives
      // ServiceException [errMsg=not found, responseCode=404].
      return new StringBuffer("ServiceException [errMsg=")
        .append(errorMessage)
        .append(", responseCode=")
        .append(responseCode)
        .append("]")
        .toString();
    }
}
