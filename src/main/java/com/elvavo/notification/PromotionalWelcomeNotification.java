/*
 * Wraps or creates a promotional welcome push and renders its embedded text, image and link
 * elements as a JSON message body, the same way NewJoinerNotification does but without a name
 * reader.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PromotionalWelcomeNotification extends DefaultNotificationWrapper {
    private ObjectMapper objectMapper;

    public PromotionalWelcomeNotification(@Nonnull DefaultElvavoNotification notification) {
        this(notification, ElvavoJson.objectMapperWithNonNull());
    }

    public PromotionalWelcomeNotification() {
        super(new DefaultElvavoNotification());
        this.notification.setType(ElvavoPushNotificationType.PromotionalWelcome.getType());
        this.objectMapper = ElvavoJson.objectMapperWithNonNull();
    }

    /**
     * Package-private so that callers in this package can inject a mapper; the public wrapping
     * constructor uses ElvavoJson.objectMapperWithNonNull().
     */
    PromotionalWelcomeNotification(@Nonnull DefaultElvavoNotification notification,
                                          @Nonnull ObjectMapper objectMapper) {
        super(notification);
        this.objectMapper = objectMapper;
    }

    @Override
    @Nullable
    public String genMessageBody() {
        List<EmbeddedJsonElement> elements = notification.getElements();

        // A null element list gives a null body, while an empty list still serializes an empty
        // ElvavoJsonMessage.
        if (elements == null) {
            return null;
        }

        final ElvavoJsonMessage message = new ElvavoJsonMessage();

        for (EmbeddedJsonElement element : elements) {
            EmbeddedJsonElement.Type type = element.getType();

            // Untyped elements are ignored. Repeated types reach the same setter again, so the
            // last text, image or link element is the last one applied.
            if (type == null) {
                continue;
            }

            String value = element.getValue();
            switch (type) {
                case text:
                    message.setText(value);
                    break;
                case image:
                    // isHref decides whether the same value is sent as a URL or as inline data.
                    if (element.isHref()) {
                        message.setImageUrl(value);
                    } else {
                        message.setImageData(value);
                    }
                    break;
                case link:
                    message.setLink(value);
                    break;
            }
        }

        try {
            return objectMapper.writeValueAsString(message);
        } catch (Exception e) {
            Log.e("Failed to write value!", e);
            return null;
        }
    }

    @Override
    @Nonnull
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.json;
    }
}
