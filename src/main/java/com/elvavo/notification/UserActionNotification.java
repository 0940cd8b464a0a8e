/*
 * Wraps a user-action push and reads its device id, version and "ts" timestamp attributes; it has
 * no message body and uses the push content type. GroupPersonalPropertiesNotification extends it
 * with a group id.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserActionNotification extends DefaultNotificationWrapper {
    private static final String deviceIdKey = "device_id";
    private static final String versionKey = "version";
    private static final String timestampKey = "ts";

    public UserActionNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public String getDeviceId() {
        return notification.getAttribute(deviceIdKey, null);
    }

    public String getVersion() {
        return notification.getAttribute(versionKey, null);
    }

    /**
     * This is the same "ts" key that IMNotification reads for its timestamp.
     */
    public String getTimestamp() {
        return notification.getAttribute(timestampKey, null);
    }

    @Override
    @Nullable
    public String genMessageBody() {
        return null;
    }

    @Override
    @Nonnull
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }
}
