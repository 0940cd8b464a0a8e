package com.domain.sinodynamic.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;

/**
 * This has a single abstract method, so a lambda can implement it.
 */
public interface NotificationMessageListener {
    /**
     * Called with a received notification payload.
     *
     * @param payload
     *            the object carrying received message and extra information.
     */
    public boolean onMessage(IBaseNotificationPayload payload);
}
