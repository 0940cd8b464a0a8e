/*
 * Unchecked app exception extending BaseAppRuntimeException; each of its four constructors passes
 * its message and cause straight to the superclass unchanged.
 */
package com.ellanix.tng.base.customexception;

public class ViewNavigationNotHandledexception extends BaseAppRuntimeException {
    public ViewNavigationNotHandledexception() {
        super();
    }

    public ViewNavigationNotHandledexception(String detailMessage) {
        super(detailMessage);
    }

    public ViewNavigationNotHandledexception(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ViewNavigationNotHandledexception(Throwable throwable) {
        super(throwable);
    }
}
