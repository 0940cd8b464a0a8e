/*
 * Turns exceptions from network requests into error codes and messages that concrete subclasses
 * report. handleException tests the exception's type against a fixed chain and calls one of the
 * two abstract report methods. Its boolean result tells the caller whether the exception was
 * consumed.
 */
package com.m800.verification.internal.util;

import com.m800.verification.R;
import com.m800.verification.internal.exception.ConnectionTimeoutException;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.NotFoundException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class ErrorHandler {
    /**
     * Reports a code together with a string resource ID; the subclass resolves the text.
     */
    public abstract void reportErrorCode(int errorCode, int errorMessageResId);

    /**
     * Reports a code with ready-made text, used here only for general I/O failures.
     */
    public abstract void reportErrorMessage(int errorCode, String errorMessage);

    /**
     * @return true if the exception is handled
     */
    public boolean handleException(Exception e) {
        boolean processed = true;

        // Order matters: SocketTimeoutException extends InterruptedIOException, which extends
        // IOException, so it must be checked before both. ConnectException extends IOException too.
        if (e instanceof SocketTimeoutException) {
            // A socket timeout maps to code 156 with the generic connection message.
            reportErrorCode(156, R.string.connection_error);
        } else if (e instanceof ConnectionTimeoutException) {
            reportErrorCode(301,
                    R.string.connection_error);
        } else if (e instanceof InterruptedIOException) {
            // An InterruptedIOException that is not a socket timeout is left for the caller, which
            // receives false.
            processed = false;
        } else if (e instanceof ConnectException) {
            // Code 101 with the no-network message covers a connection being refused or
            // unreachable.
            reportErrorCode(101, R.string.no_network);
        } else if (e instanceof IOException) {
            // Other I/O failures pass the exception's own message, which may be null, under code
            // 300.
            reportErrorMessage(300, e.getMessage());
        } else if (e instanceof NotFoundException) {
            reportErrorCode(404, R.string.connection_error);
        } else if (e instanceof HttpRequestException) {
            reportErrorCode(150,
                    R.string.connection_error);
        } else {
            // Any type not listed here is unhandled, and the caller must deal with it.
            processed = false;
        }

        return processed;
    }
}
