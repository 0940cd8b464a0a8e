/*
 * Wraps a receipt push: it has no message body, uses the normal content type, and takes its stanza
 * id from "orig_id" rather than the "id" key that IMNotification reads.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReceiptNotification extends IMNotification {
    private final static String origIdKey = "orig_id";

    public ReceiptNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    @Override
    public String getStanzaId() {
        return notification.getAttribute(origIdKey, null);
    }

    @Override
    @Nullable
    public String genMessageBody() {
        return null;
    }

    @Nonnull
    @Override
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.normal;
    }
}
