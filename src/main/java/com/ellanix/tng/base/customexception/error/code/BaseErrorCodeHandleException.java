/*
 * Checked base type for error-code handling failures; catching it also catches subclasses such as
 * CannotHandleErrorCodeException. Its constructors only forward to BaseAppException.
 */
package com.ellanix.tng.base.customexception.error.code;

import com.ellanix.tng.base.customexception.BaseAppException;

public class BaseErrorCodeHandleException extends BaseAppException {
    public BaseErrorCodeHandleException() {
        super();
    }

    public BaseErrorCodeHandleException(String detailMessage) {
        super(detailMessage);
    }

    public BaseErrorCodeHandleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseErrorCodeHandleException(Throwable throwable) {
        super(throwable);
    }
}
