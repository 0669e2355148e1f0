/*
 * Signals a failed file operation during sync, passing its message and integer error status
 * straight to BaseException.
 */
package com.zallavia.bluvault.sync.exception;

import com.zallavia.helper.exceptions.BaseException;

public class FileOperationException extends  BaseException {

    private static final long serialVersionUID = -5041692620210419027L;

    public FileOperationException(String msg, int errorStatus) {
        super(msg, errorStatus);
    }
}
