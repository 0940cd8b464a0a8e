package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract for a parsed push: its enum type, raw attributes and type string, plus how it becomes a
 * message body and content type for the application.
 */
public interface ElvavoNotification {

    /**
     * Retrieves Elvavo push notification type
     * @return notification type
     */
    ElvavoPushNotificationType getNotificationType();

    /**
     * Retrieves Elvavo push notification attributes
     * @return notification attributes
     */
    Map<String,String> getNotificationAttributes();

    /**
     * Retrieves notification type
     * @return type of the notification
     */
    String getType();

    /**
     * Sets Elvavo specific attribute
     * @param key attribute name
     * @param value attribute value
     */
    void setAttribute(@Nonnull String key, @Nonnull String value);

    /**
     * Generates message body from the data provided.
     * @return message body
     */
    @Nullable
    String genMessageBody();

    /**
     * Retrieves type of message to pass to the application
     * @return message type
     */
    @Nonnull
    IM800Message.MessageContentType getMessageType();
}
