package com.domain.sinodynamic.tng.consumer.interfacee.m800;

import com.domain.sinodynamic.tng.consumer.model.NotificationMessageListener;
import com.domain.sinodynamic.tng.consumer.servant.Servant;

/**
 * Hands notifications to the listening screen, or to the system tray.
 */
public interface NotificationMessageChannel extends Servant {
    NotificationMessageChannel registerMessageListener(NotificationMessageListener listener);

    NotificationMessageChannel unregisterMessageListener(NotificationMessageListener listener);

    boolean sendNotificationToAppropriateComponent(IBaseNotificationPayload payload);

    boolean sendNotificationToSystem(IBaseNotificationPayload payload);
}
