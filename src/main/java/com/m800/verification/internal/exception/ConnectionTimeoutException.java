package com.m800.verification.internal.exception;

import java.io.IOException;

/**
 * The connection to the verification server timed out.
 */
public class ConnectionTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    public ConnectionTimeoutException(Throwable cause) {
        super(cause);
    }
}
