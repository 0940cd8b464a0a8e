package com.elvavo.notification;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base for typed views over one DefaultElvavoNotification. Attribute writes through the wrapper
 * land in the wrapped notification's map, so both see the same values.
 */
abstract class DefaultNotificationWrapper implements ElvavoNotification {

	DefaultElvavoNotification notification;

	DefaultNotificationWrapper(@Nonnull DefaultElvavoNotification notification) {
		this.notification = notification;
	}

	@Override
	public ElvavoPushNotificationType getNotificationType() {
		return notification.getNotificationType();
	}

	@Override
	public String getType() {
		return notification.getType();
	}

	@Override
	public Map<String, String> getNotificationAttributes() {
		return notification.getNotificationAttributes();
	}

	@Override
	public void setAttribute(@Nonnull String name, @Nonnull String value) {
		notification.setAttribute(name, value);
	}

}
