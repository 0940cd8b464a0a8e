/*
 * Wraps a cause, optionally with a message, as a FingerprintException so callers can catch that
 * one type.
 */
package com.data.ellanix.tng.consumer.exception;

public class FingerprintException extends BaseException {
    public FingerprintException(Throwable cause) {
        super(cause);
    }

    public FingerprintException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
