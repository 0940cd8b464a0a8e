package com.domain.sinodynamic.tng.consumer.interfacee.m800;

/**
 * A push or in-app notification: its JSON payload plus meta tags added on the way.
 */
public interface IBaseNotificationPayload {
    String getJsonPayload();

    String getMetaTag(String key);

    IBaseNotificationPayload addMetaTag(String key, String value);
}
