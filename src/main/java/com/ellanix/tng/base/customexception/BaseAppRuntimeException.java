package com.ellanix.tng.base.customexception;

/**
 * Common parent of the base layer's own unchecked exceptions.
 */
public class BaseAppRuntimeException extends RuntimeException {
    public BaseAppRuntimeException() {
        super();
    }

    public BaseAppRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public BaseAppRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseAppRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
