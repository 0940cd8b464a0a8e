package com.domain.sinodynamic.tng.consumer.interfacee.m800;

/**
 * A notification shown to the user.
 */
public interface NotificationPayload extends IBaseNotificationPayload {
    String getTitle();

    String getPush();

    String getApp();

    long getPayloadCreatedTime();
}
