package com.domain.sinodynamic.tng.consumer.interfacee.m800;

import com.domain.sinodynamic.tng.consumer.servant.Servant;

/**
 * Keeps the notification that started the app (triggered) and the last one received (reference).
 */
public interface NotificationPayloadStore extends Servant {
    IBaseNotificationPayload getNotificationPayloadForReference();

    NotificationPayloadStore setNotificationPayloadForReference(IBaseNotificationPayload payload);

    IBaseNotificationPayload getNotificationPayloadTriggered();

    NotificationPayloadStore setNotificationPayloadTriggered(IBaseNotificationPayload payload);

    NotificationPayloadStore removeAllPayloadTriggered();

    NotificationPayloadStore removeAllPayloadForReference();
}
