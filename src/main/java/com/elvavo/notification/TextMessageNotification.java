/*
 * Wraps a chat text push whose body is read from "message", with "msg" passed as the second key.
 * That body serves directly as the generated message body, with the normal content type.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TextMessageNotification extends IMNotification {
    private final static String messageKey = "message";
    private final static String msgKey = "msg";

    public TextMessageNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public String getBody() {
        return notification.getAttribute(messageKey, msgKey);
    }

    @Override
    @Nullable
    public String genMessageBody() {
        // Passes through whatever getBody returns, including null.
        return getBody();
    }

    @Override
    @Nonnull
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.normal;
    }
}
