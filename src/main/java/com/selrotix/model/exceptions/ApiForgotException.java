/*
 * Exception for the forgot step, built only from a message.
 */
package com.selrotix.model.exceptions;

public class ApiForgotException extends ApiException {
    protected static final Integer EXCEPTION_CODE = 100;

    protected ApiForgotException(String msg) {
        super(msg);
    }
}
