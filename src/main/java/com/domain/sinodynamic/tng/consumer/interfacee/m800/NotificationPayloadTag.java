package com.domain.sinodynamic.tng.consumer.interfacee.m800;

/**
 * Values of notification meta tags.
 */
public interface NotificationPayloadTag {
    String VALUE_TRUE = "true";
}
