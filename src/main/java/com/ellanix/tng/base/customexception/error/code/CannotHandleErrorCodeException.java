/*
 * Subclass of BaseErrorCodeHandleException that adds no state; its four constructors only forward
 * message and cause, so it differs from its parent by type alone.
 */
package com.ellanix.tng.base.customexception.error.code;

public class CannotHandleErrorCodeException extends BaseErrorCodeHandleException {
    public CannotHandleErrorCodeException() {
        super();
    }

    public CannotHandleErrorCodeException(String detailMessage) {
        super(detailMessage);
    }

    public CannotHandleErrorCodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CannotHandleErrorCodeException(Throwable throwable) {
        super(throwable);
    }
}
