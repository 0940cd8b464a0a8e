/*
 * Wraps a cause as a VersionMgrException so callers can catch that type alone.
 */
package com.data.ellanix.tng.consumer.exception;

public class VersionMgrException extends BaseException {
    public VersionMgrException(Throwable cause) {
        super(cause);
    }
}
