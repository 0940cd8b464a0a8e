package com.ellanix.tng.base.customexception;

/**
 * Common parent of the base layer's own checked exceptions.
 */
public class BaseAppException extends Exception {
    public BaseAppException() {
        super();
    }

    public BaseAppException(String detailMessage) {
        super(detailMessage);
    }

    public BaseAppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseAppException(Throwable throwable) {
        super(throwable);
    }
}
