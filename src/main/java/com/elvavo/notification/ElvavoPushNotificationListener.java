package com.elvavo.notification;

/**
 * Receives system notifications (push or server messages) once ElvavoNotificationHandler has typed
 * them. Returns true when the notification was handled.
 */
public interface ElvavoPushNotificationListener {
    boolean processSystemNotification(ElvavoNotification notification);
}
