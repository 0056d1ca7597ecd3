/*
 * Base for API exceptions, each tagged with the ExceptionType of the API area that failed.
 */
package com.selrotix.model.exceptions;

public abstract class ApiException extends Exception {
    private static final long serialVersionUID = -4623055432361289578L;
    protected ExceptionType exceptionType;

    public ExceptionType getExceptionType() {
        return exceptionType;
    }

    protected ApiException(ExceptionType exceptionType) {
        super();
        this.exceptionType = exceptionType;
    }

    /**
     * getExceptionType returns null for exceptions built this way.
     */
    @Deprecated
    protected ApiException(String msg) {
        super(msg);
    }
}
