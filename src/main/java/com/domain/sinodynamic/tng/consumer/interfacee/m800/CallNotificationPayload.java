package com.domain.sinodynamic.tng.consumer.interfacee.m800;

/**
 * A notification about a call.
 */
public interface CallNotificationPayload extends IBaseNotificationPayload {
    enum CallNotificationType {
        INCOMING_CALL,
        MISSING_CALL
    }

    String getCallID();

    String getCallFrom();

    CallNotificationType getCallNotificationType();
}
