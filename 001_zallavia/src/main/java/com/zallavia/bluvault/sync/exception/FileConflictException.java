/*
 * Signals a file conflict during sync, handing its message and integer error status unchanged to
 * BaseException.
 */
package com.zallavia.bluvault.sync.exception;

import com.zallavia.helper.exceptions.BaseException;

public class FileConflictException  extends BaseException {
    private static final long serialVersionUID = -5707327136019643429L;

    public FileConflictException(String msg, int errorStatus) {
        super(msg, errorStatus);
    }  
    
}
