package com.domain.sinodynamic.tng.consumer.interfacee.m800;

/**
 * A notification that leads into a page of the app.
 */
public interface InAppNotificationPayload extends NotificationPayload {
    String getTemplateId();

    String getRedirect();

    String getExtraData();

    String getCallbackStr();
}
