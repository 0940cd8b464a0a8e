package com.m800.sdk.chat;

import android.os.Bundle;

import java.util.Date;

/**
 * Interface to represent a single chat message.
 */
public interface IM800ChatMessage {
    /**
     * Types of a message.
     * <ul>
     *     <li>{@link #Text}, a regular text message</li>
     *     <li>{@link #Image}, a message with a image content</li>
     *     <li>{@link #Location}, a message with location infomration</li>
     *     <li>{@link #Json}, a message that contains a JSON data.</li>
     *     <li>{@link #Audio}, a message with a audio content</li>
     *     <li>{@link #Video}, a message with a video content</li>
     *     <li>{@link #Ephemeral}, a ephemeral message, which has a life time.</li>
     *     <li>{@link #File}, a message with a file content</li>
     * </ul>
     */
    enum ContentType {
        /**
         * {@code ContentType} of a regular text message.
         */
        Text,

        /**
         * {@code ContentType} of a message with a image content.
         */
        Image,

        /**
         * {@code ContentType} of a message with location information.
         */
        Location,

        /**
         * {@code ContentType} of a message that contains a JSON data.
         */
        Json,

        /**
         * {@code ContentType} of a message with a audio content.
         */
        Audio,

        /**
         * {@code ContentType} of a message with a video content.
         */
        Video,

        /**
         * {@code ContentType} of a ephemeral message, which has a life time.
         */
        Ephemeral,

        /**
         * Not supported yet.
         */
        Youtube,

        /**
         * Not supported yet.
         */
        Youku,

        /**
         * Not supported yet.
         */
        Itunes,

        /**
         * Not supported yet.
         */
        SMS,

        /**
         * Not supported yet.
         */
        GroupChatJoined,

        /**
         * Not supported yet.
         */
        GroupChatLeft,

        /**
         * Not supported yet.
         */
        GroupChatSubject,

        /**
         * Not supported yet.
         */
        GroupChatRoleAdmin,

        /**
         * Not supported yet.
         */
        GroupChatRoleMember,

        /**
         * Not supported yet.
         */
        GroupChatTheme,

        /**
         * Not supported yet.
         */
        GroupChatImage,

        /**
         * Not supported yet.
         */
        CustomJoined,

        /**
         * Not supported yet.
         */
        CustomTerminated,

        /**
         * Not supported yet.
         */
        Call,


        /**
         * {@code ContentType} of the file message.
         */
        File,

        /**
         * Not supported yet.
         */
        Unsupported
    }

    /**
     * Types of the sending direction of a message.
     * <ul>
     *     <li>{@link #Incoming}, the message is received from others.</li>
     *     <li>{@link #Outgoing}, the message is sent from the user.</li>
     * </ul>
     */
    enum Direction {
        /**
         * The message is received from others.
         */
        Incoming,

        /**
         * The message is sent from the user.
         */
        Outgoing
    }

    /**
     * Types of the status of a message.
     * <ul>
     *     <li>{@link #Invalid}</li>
     *     <li>{@link #IncomingUnread}, the message received but not read by the user.</li>
     *     <li>{@link #IncomingRead}, the message received and read by the user, but not synced with other devices yet.</li>
     *     <li>{@link #IncomingDeleted}, the message is deleted.</li>
     *     <li>{@link #OutgoingProcessing}, the message is processed by the SDK, and not yet sent by the client.</li>
     *     <li>{@link #OutgoingProcessingFailed}, the message failed to be processed by the SDK.</li>
     *     <li>{@link #OutgoingDelivering}, the message is sent to the server.</li>
     *     <li>{@link #OutgoingDeliveryFailed}, the message failed to be sent to the server.</li>
     *     <li>{@link #OutgoingServerReceived}, the message is received by the server, but not received by the recipient.</li>
     *     <li>{@link #OutgoingClientReceived}, the message is received by the recipient.</li>
     *     <li>{@link #OutgoingDeleted}, the message is deleted.</li>
     * </ul>
     */
    enum Status {
        /**
         * Invalid.
         */
        Invalid,

        /**
         * {@code Status} of a message received but not read by the user.
         */
        IncomingUnread,
        /**
         * {@code Status} of a message received and read by the user, but not synced with other devices yet.
         */
        IncomingRead,
        /**
         * {@code Status} of a message being deleted.
         */
        IncomingDeleted,
        /**
         * {@code Status} of a message being processed by the SDK, and not yet sent by the client.
         */
        OutgoingProcessing,
        /**
         * {@code Status} of a message that has failed to be processed by the SDK.
         */
        OutgoingProcessingFailed,
        /**
         * {@code Status} of a message being sent to the server.
         */
        OutgoingDelivering,

        /**
         * Deprecated. {@code Status} of a message being sent to other device managed by the current user.
         */
        @Deprecated
        OutgoingDelivered,

        /**
         * {@code Status} of a message that has failed to be sent to the server.
         */
        OutgoingDeliveryFailed,
        /**
         * {@code Status} of a message received by the server, but not received by the recipient.
         */
        OutgoingServerReceived,
        /**
         * {@code Status} of a message received by the recipient.
         */
        OutgoingClientReceived,
        /**
         * {@code Status} of a message being deleted.
         */
        OutgoingDeleted
    }

    /**
     * The messages are grouped into different rooms, use this API to retrieve the corresponding room ID.
     * @return Room ID of the room where the message belongs to.
     */
    String getRoomID();

    /**
     * Unique ID of a message.
     * @return Unique ID of the message for the message.
     */
    String getMessageID();

    /**
     * Sender for the incoming message, who sends the message, and receiver for the outgoing message,
     * who receives the message.
     * @return JID of the sender.
     */
    String getSenderJID();

    /**
     * Sender for the outgoing message, who receives the message, and receiver for the incoming message,
     * who send the message.
     * @return JID of the receiver.
     */
    String getRecipientJID();

    /**
     * Date when the message is sent for outgoing messages, and received for incoming messages.
     * @return When the message was generated by the sender.
     */
    Date getDate();

    /**
     * Explanation of the possible message path.
     * <ul>
     *     <li>{@link #Incoming}, the message is received from others.</li>
     *     <li>{@link #Outgoing}, the message is sent from the user.</li>
     * </ul>
     * @return Direction of the message.
     */
    Direction getDirection();

    /**
     * Content type defines the type of content enclosed in the message.
     * <ul>
     *     <li>{@link #Text}, a regular text message</li>
     *     <li>{@link #Image}, a message with a image content</li>
     *     <li>{@link #Location}, a message with location infomration</li>
     *     <li>{@link #Json}, a message that contains a JSON data.</li>
     *     <li>{@link #Audio}, a message with a audio content</li>
     *     <li>{@link #Video}, a message with a video content</li>
     *     <li>{@link #Ephemeral}, a ephemeral message, which has a life time.</li>
     *     <li>{@link #File}, a message with a file content</li>
     * </ul>
     */
    ContentType getContentType();


    /**
     * Status of the message.
     *
     * @return An {@link IM800ChatMessage.Status} enum representing the status of the message.
     */
    Status getStatus();

    /**
     * Get the location where the message has been sent.
     *
     * @return A {@link com.m800.sdk.chat.M800MessageLocation} object containing the real-world geographic coordinates.
     */
    M800MessageLocation getLocation();

    /**
     * Type of the chat room, where the message belongs to.
     */
    IM800ChatRoom.ChatRoomType getRoomType();

    /**
     * Query if the message has been marked as displayed. This value can be used to determine if the display notification
     * should be send, even when the message status is {@link IM800ChatMessage.Status#IncomingUnread} or
     * {@link IM800ChatMessage.Status#IncomingRead}
     *
     * @return A {@code boolean} indicates whether the display state has been marked.
     */
    boolean isDisplayed();

    /**
     * Update the internal chat message data, for example, a media message or chat state message can be updated.
     * @param bundle A {@link Bundle} that contains the data to be updated.
     */
    void updateData(Bundle bundle);
}
