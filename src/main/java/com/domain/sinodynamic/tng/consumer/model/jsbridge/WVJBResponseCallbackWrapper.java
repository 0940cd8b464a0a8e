package com.domain.sinodynamic.tng.consumer.model.jsbridge;

/**
 * Single-method interface, so callers can pass a lambda or method reference.
 */
public interface WVJBResponseCallbackWrapper {
    /**
     * Callback method wrapper for WVJBResponseCallback
     * @param responseData Response data
     */
    void callback(Object responseData);
}
