package com.data.ellanix.tng.consumer.exception;

/**
 * Checked base of the data layer's exceptions (APIException, FingerprintException,
 * VersionMgrException).
 */
public class BaseException extends Exception {
    public BaseException(Throwable cause) {
        super(cause);
    }

    public BaseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
