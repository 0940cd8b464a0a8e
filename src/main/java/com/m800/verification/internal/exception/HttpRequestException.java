/*
 * Checked exception for a failed HTTP exchange, built with a message, a cause, both or neither;
 * HttpRequestManagerImpl throws it with the status and error body for statuses other than 200, 202
 * and 404.
 */
package com.m800.verification.internal.exception;

/**
 * Exception that rise during communication with service.
 */
public class HttpRequestException extends Exception {
    private static final long serialVersionUID = -3852225576472874831L;

    public HttpRequestException() {
        super();
    }

    public HttpRequestException(String detailMessage) {
        super(detailMessage);
    }

    public HttpRequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpRequestException(Throwable throwable) {
        super(throwable);
    }
}
