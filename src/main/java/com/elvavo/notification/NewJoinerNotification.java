/*
 * Wraps a new-joiner push and turns its embedded elements into a JSON message body. The
 * no-argument constructor creates a fresh notification with the NewJoiner code, and the wrapping
 * constructors take an existing one. Every constructor sets the ObjectMapper that genMessageBody
 * uses to serialize an ElvavoJsonMessage built from the text, image and link elements.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NewJoinerNotification extends DefaultNotificationWrapper {
    private static final String nameKey = "name";

    private ObjectMapper objectMapper;

    public NewJoinerNotification(@Nonnull DefaultElvavoNotification notification) {
        this(notification, ElvavoJson.objectMapperWithNonNull());
    }

    public NewJoinerNotification() {
        super(new DefaultElvavoNotification());
        this.notification.setType(ElvavoPushNotificationType.NewJoiner.getType());
        this.objectMapper = ElvavoJson.objectMapperWithNonNull();
    }

    /**
     * Lets callers in this package supply the mapper. The public wrapping constructor uses
     * ElvavoJson.objectMapperWithNonNull().
     */
    NewJoinerNotification(@Nonnull DefaultElvavoNotification notification,
                                 @Nonnull ObjectMapper objectMapper) {
        super(notification);
        this.objectMapper = objectMapper;
    }

    public String getName() {
        return notification.getAttribute(nameKey, null);
    }

    @Override
    @Nullable
    public String genMessageBody() {
        List<EmbeddedJsonElement> elements = notification.getElements();

        // A missing element list means no body, but an empty list still yields a serialized empty
        // message.
        if (elements == null) {
            return null;
        }

        final ElvavoJsonMessage message = new ElvavoJsonMessage();

        for (EmbeddedJsonElement element : elements) {
            EmbeddedJsonElement.Type type = element.getType();

            // Elements without a type are skipped. A later element of the same type goes to the
            // same setter again, so with two text elements the second is the one last passed to
            // setText.
            if (type == null) {
                continue;
            }

            String value = element.getValue();
            switch (type) {
                case text:
                    message.setText(value);
                    break;
                case image:
                    // For an href image the value is sent as a URL; otherwise the same value is
                    // treated as inline image data.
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

        // A serialization failure is logged and returns null, the same result as a missing element
        // list.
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
