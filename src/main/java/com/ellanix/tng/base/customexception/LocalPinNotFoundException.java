/*
 * Checked app exception for a missing local PIN, with the four usual constructors forwarding a
 * message, a cause, or both to BaseAppException.
 */
package com.ellanix.tng.base.customexception;

public class LocalPinNotFoundException extends BaseAppException {
    public LocalPinNotFoundException() {
        super();
    }

    public LocalPinNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public LocalPinNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LocalPinNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
