/*
 * Unchecked exception extending BaseAppRuntimeException; it takes nothing, a message, or a message
 * with cause, but has no cause-only form.
 */
package com.ellanix.tng.base.customexception;

public class MethodRecalledException extends BaseAppRuntimeException {
    public MethodRecalledException() {
        super();
    }

    public MethodRecalledException(String detailMessage) {
        super(detailMessage);
    }

    public MethodRecalledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
