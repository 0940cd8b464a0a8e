package com.m800.sdk.chat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.common.M800PacketError;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnegative;

/**
 * Manager to handle operations related to chat messages,
 * for example, send/receive messages, and some media operations (e.g. send file, image).
 */
public interface IM800ChatMessageManager {
    /**
     * Type of messages that can be retrieved.
     * <ul>
     *     <li>{@link #All}</li>
     *     <li>{@link #Chat}</li>
     *     <li>{@link #Call}</li>
     * </ul>
     */
    enum MessageRetrievalType {
        /**
         * {@code MessageRetrievalType} All
         */
        All,

        /**
         * {@code MessageRetrievalType} Chat
         */
        Chat,

        /**
         * {@code MessageRetrievalType} Call
         */
        Call
    }

    /**
     * Listener to listen for messages send/remove events.
     */
    interface Listener {
        /**
         * Triggered when a new incoming message is received.
         *
         * @param message The chat message just received.
         * @param isSyncMessage Indicate if the message is delivered via Silent Synchronization. An incoming message
         *                can be delivered by an automatic silent synchronization when user login on any given device.
         *                Under this case, there is no need to alert user of these kind of messages as user is already
         *                aware of previous messages. This boolean will be set to {@code true} for messages coming
         *                in via sync, which is {@code false} for the other case.
         */
        void onNewIncomingChatMessage(IM800ChatMessage message, boolean isSyncMessage);

        /**
         * Triggered when a new outgoing message is added to the chat history.
         *
         * @param message The chat message just sent.
         */
        void onNewOutgoingChatMessage(IM800ChatMessage message);

        /**
         * Triggered when certain messages are removed from chat history.
         *
         * @param messageIDs An array of {@code String} containing one or more message IDs,
         *                   indicating which messages are being removed from the chat history.
         */
        void onMessagesRemoved(String[] messageIDs);

        /**
         * Triggered when all messages are removed in the chat room.
         */
        void onAllMessagesRemoved(String roomID);

        /**
         * Triggered when chat message data is changed.
         *
         * @param messageID messageID of the chat message to be updated
         * @param data A Bundle contains the key value pairs of the changed chat message data.
         */
        void onChatMessageDataChanged(String messageID, Bundle data);
    }

    /**
     * Type of the chat states.
     * {@link #Composing}, {@link #StopComposing}.
     */
    enum ChatState {
        /**
         * {@code ChatState} for user who is composing a message.
         */
        Composing,
        /**
         * {@code ChatState} for user who is stopping composing a message.
         */
        StopComposing
    }

    /**
     * Listener to listen for chat state events.
     */
    interface ChatStateListener {
        /**
         * Triggered when the chat state changes on either recipient or sender side.
         *
         * @param roomID The room ID where the chat state belongs to.
         * @param jid The jid of the participant whose chat state changed.
         * @param state The chat state of the user.
         */
        void onChatStateChanged(String roomID, String jid, ChatState state);
    }

    /**
     * Callback to handle messages that are retrieved from database.
     */
    interface RetrieveMessageCallback {
        /**
         * Will be triggered when the retrieved messages is available.
         *
         * @param messages List of messages retrieved directly from the database.
         * @param error {@code null} when the messages are retrieved successfully,
         *                          {@link M800PacketError} when the messages retrieval is failed.
         */
        void onMessageRetrieved(@NonNull List<IM800ChatMessage> messages, @Nullable M800PacketError error);
    }

    /**
     * Add a listener for receiving message events for all chat rooms. Listener can be removed by calling
     * {@link #removeChatMessageListener(Listener)}.
     *
     * @param listener Listener which will receive message events.
     */
    void addChatMessageListener(final Listener listener);

    /**
     * Removes a listener previously added with {@link #addChatMessageListener(Listener)}.
     *
     * @param listener A listener which will receive message events.
     */
    void removeChatMessageListener(final Listener listener);

    /**
     * Clear all registered chat message listeners.
     */
    void clearChatMessageListeners();

    /**
     * Add a listener for receiving message events for the provided chat room. Listener can be removed by calling
     * {@link #removeChatMessageListener(Listener)}.
     *
     * @param roomID Chat room ID where the listener applies to.
     * @param listener Listener which will receive message events.
     */
    void addChatMessageListener(final String roomID, final Listener listener);

    /**
     * Add a listener for receiving chat state events for the provided chat room. Listener can be removed by calling
     * {@link #removeChatStateListener(ChatStateListener)}.
     *
     * @param roomID Chat room ID where the listener applies to.
     * @param listener Listener which will receive message events.
     */
    void addChatStateListener(@NonNull String roomID, @NonNull ChatStateListener listener);

    /**
     * Removes a listener previously added with {@link #addChatStateListener(String, ChatStateListener)}.
     *
     * @param listener A listener which will receive message events.
     */
    void removeChatStateListener(@NonNull ChatStateListener listener);

    /**
     * Clear all registered chat state listeners.
     */
    void clearChatStateListeners();

    /**
     * Get the chat states of the participants of a chat room, keyed by jid.
     *
     * @param roomID roomid of which jids you want to get chat state.
     */
    Map<String, ChatState> getParticipantsChatStateMap(String roomID);

    /**
     * Retrieve the chat state of a user.
     *
     * @param roomID Chat room ID where the user is in.
     * @param jid XMPP ID of the user to be retrieved.
     * @return Chat state of the given user of a room.
     */
    ChatState getChatState(@NonNull String roomID, @NonNull String jid);

    /**
     * Send or stop sending chat state to other participant(s) in the chat room.
     *
     * @param roomID Chat room ID
     * @param state Chat state to be sent out
     * @return {@link M800ChatRoomError#NO_ERROR} If send packet successfully.
     */
    M800ChatRoomError sendChatState(@NonNull String roomID, ChatState state);

    /**
     * Resend a chat message.
     *
     * @param messageID ID of the message to be resent
     * @return {@link M800ChatRoomError#NO_ERROR} if successful, or one of the error codes otherwise.
     */
    M800ChatRoomError resendChatMessage(@NonNull String messageID);

    /**
     * Forward the message to the given roomID.
     *
     * @param messageID messageID to be forwarded
     * @param roomID roomID to which you want to forward
     * @return {@link M800ChatRoomError#NO_ERROR} if successful, or one of the error codes otherwise.
     */
    M800ChatRoomError forwardChatMessage(String messageID, String roomID);

    /**
     * Retrieve message from database by providing the message ID.
     */
    IM800ChatMessage getChatMessage(@NonNull String messageID);

    /**
     * Retrieve message from database by providing room ID.
     *
     * @param roomID The chat room ID where the message you want to retrieve belongs to.
     * @param type {@link MessageRetrievalType#All}, {@link MessageRetrievalType#Chat},
     *             {@link MessageRetrievalType#Call}
     * @param limit Number of the messages required from the start (first message) of the given time.
     * @param ascending Return order. {@code true} for a ascending order, {@code false} for a descending order.
     * @param callback {@link RetrieveMessageCallback} Callback providing a list of messages retrieved directly from the database.
     */
    void getChatMessages(@Nullable String roomID, @Nonnegative int limit, @NonNull MessageRetrievalType type,
                         boolean ascending, @NonNull RetrieveMessageCallback callback);

    /**
     * Retrieve message from database by providing room ID.
     *
     * @param roomID The chat room ID where the message you want to retrieve belongs to.
     * @param limit Number of the messages required from the start (first message) of the given time.
     * @param ascending Return order. {@code true} for a ascending order, {@code false} for a descending order.
     */
    List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, boolean ascending);

    /**
     * Retrieve message from database by providing room ID.
     *
     * @param roomID The chat room ID where the message you want to retrieve belongs to.
     * @param limit Number of the messages required from the start (first message) of the given time.
     * @param messageID markid to start retrieving for a certain number of messages
     * @param ascending Return order. {@code true} for a ascending order, {@code false} for a descending order.
     */
    List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, @NonNull String messageID,
                                           boolean ascending);

    /**
     * Retrieve message from database by providing room ID.
     *
     * @param roomID The chat room ID where the message you want to retrieve belongs to.
     * @param limit Number of the messages required from the start (first message) of the given time.
     * @param date {@link Date} to start retrieving for a certain number of messages
     * @param ascending Return order. {@code true} for a ascending order, {@code false} for a descending order.
     */
    List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, @NonNull Date date,
                                           boolean ascending);

    /**
     * Retrieve the latest message from the provided chat room.
     */
    IM800ChatMessage getLastChatMessage(@NonNull String roomID);

    /**
     * Retrieve the latest non-system message from the provided chat room.
     */
    IM800ChatMessage getLastNonSystemChatMessage(@NonNull String roomID);

    /**
     * Get the count of all messages in the given chat room.
     */
    int getChatMessagesCount(@NonNull String roomID);

    /**
     * Get the number of unread messages of all chat rooms.
     */
    int getUnreadChatMessagesCount();

    /**
     * Get the number of unread messages of a given chat room.
     *
     * @deprecated Please use {@link IM800ChatRoom#getUnreadCount()} to get the unread count.
     */
    @Deprecated
    int getUnreadChatMessagesCount(@NonNull String roomID);

    /**
     * Get the number of unread chat rooms. The unread chat rooms are chat rooms with at least one unread message.
     */
    int getUnreadChatRoomsCount();

    /**
     * Set current chat room id, set unread count to 0 when new messages come.
     * Set null as parameter when user leaves chat room.
     */
    void setCurrentChatRoomID(@Nullable String roomID);

    /**
     * Delete a single message.
     */
    int removeMessage(@NonNull String messageID);

    /**
     * Delete multiple messages.
     */
    int removeMessages(@NonNull String[] messageID);

    /**
     * Delete messages by providing the chat room ID and the message retrieval type.
     *
     * @param roomID The chat room ID where the message you want to delete belongs to.
     * @param type {@link MessageRetrievalType#All}, {@link MessageRetrievalType#Chat},
     *             {@link MessageRetrievalType#Call}
     * @return Count of the messages being deleted.
     */
    int removeMessages(@Nullable String roomID, @Nullable MessageRetrievalType type);

    /**
     * Mark all chat messages in the given chat room as read. Use this method when user clicks on the given chat room.
     *
     * @return Count of the messages being marked as read.
     */
    int markAllChatMessagesAsRead(@NonNull String roomID);

    /**
     * Mark a chat message as read, when the message is displayed.
     *
     * @param messageID The message ID to be marked as read.
     * @return Count of the messages being marked as read.
     */
    int markChatMessageAsRead(@NonNull String messageID);

    /**
     * Deletes all chat messages in the given chat room, except for the system ones.
     */
    void removeAllNonSystemChatMessages(@NonNull String roomID);

    /**
     * Delete all messages in a given chat room.
     */
    void deleteAllMessagesInRoom(@NonNull String roomID);

    /**
     * Assign a listener for file transfer progress events.
     *
     * <p>
     * The listener can be detached by passing {@code null} to {@code listener}.
     * </p>
     *
     * @param message A message containing an attachment that needs to be transferred
     * @param listener a listener for attachment transfer progress events
     * @return {@code true} if the listener is attached successfully, {@code false} otherwise.
     */
    boolean setMediaFileTransferListener(@NonNull final IM800ChatMessage message, @Nullable final IM800FileTransferListener listener);

    /**
     * Get the uncompressed image data as a byte array for an ephemeral image message.
     *
     * @param messageID id of the incoming ephemeral message
     * @return uncompressed image byte array
     */
    byte[] getEphemeralImageBitmapArray(@NonNull String messageID);

    /**
     * Set the time to live for the given ephemeral image message.
     *
     * @param messageID id of the incoming ephemeral image message
     * @param ttl time to live
     * @return {@code true} if the ttl is set successfully.
     */
    boolean setEphemeralMessageTTL(@NonNull String messageID, @Nonnegative int ttl);

    /**
     * Remove the image of the ephemeral image message.
     *
     * @param messageID id of the ephemeral image message
     * @return {@code true} if the data is removed successfully.
     */
    boolean removeEphemeralMessageImage(String messageID);

    /**
     * Send a plain text message to given room
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param body The message body to be sent
     * @param location The location to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} If send packet successfully.
     */
    M800ChatRoomError sendTextMessage(
            @NonNull String roomID,
            @NonNull String body,
            M800MessageLocation location);

    /**
     * Send a map location message to a given location.
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} If send packet successfully.
     */
    M800ChatRoomError sendMapLocationMessage(@NonNull String roomID, M800MessageLocation location);

    /**
     * Send a message content.
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param messageContent Object to represent message content
     * @return {@link M800ChatRoomError#NO_ERROR} If send packet successfully.
     */
    M800ChatRoomError sendMessage(@NonNull String roomID, @NonNull M800MessageContent messageContent);

    /**
     * Send an image given in a {@link M800Source} object
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param source {@link M800Source} object to represent an image
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} if the message was sent successfully,
     * one of the other {@link M800ChatRoomError} errors otherwise.
     */
    M800ChatRoomError sendImage(@NonNull String roomID, @NonNull M800Source source, @Nullable M800MessageLocation location);


    /**
     * Send an audio given in a {@link M800Source} object
     *
     * @param roomID - The recipient jid to be sent to (either user or group)
     * @param audioSource {@link M800Source} object to represent an audio
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} if the message was sent successfully,
     * one of the other {@link M800ChatRoomError} errors otherwise.
     */
    M800ChatRoomError sendAudio(@NonNull String roomID, @NonNull M800Source audioSource, @Nullable M800MessageLocation location);

    /**
     * Send an ephemeral image given in a {@link M800Source} object
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param source {@link M800Source} object to represent an image
     * @param ttl time to live of the message
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} if the message was sent successfully,
     * one of the other {@link M800ChatRoomError} errors otherwise.
     */
    M800ChatRoomError sendEphemeral(@NonNull String roomID, @NonNull M800Source source, @Nonnegative int ttl,
                                    @Nullable M800MessageLocation location);


    /**
     * Send a video given in a {@link M800Source} object
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param videoSource {@link M800Source} object to represent a video
     * @param thumbnailSource {@link M800Source} object to represent a thumbnail image of the video
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} if the message was sent successfully,
     * one of the other {@link M800ChatRoomError} errors otherwise.
     */
    M800ChatRoomError sendVideo(@NonNull String roomID,
                                @NonNull M800Source videoSource,
                                @Nullable M800Source thumbnailSource,
                                @Nullable M800MessageLocation location);

    /**
     * Send a file given in a {@link M800Source} object
     *
     * @param roomID The recipient jid to be sent to (either user or group)
     * @param fileSource {@link M800Source} object to represent a file
     * @param thumbnailSource {@link M800Source} object to represent a thumbnail image of the file
     * @param location Location information to be sent
     * @return {@link M800ChatRoomError#NO_ERROR} if the message was sent successfully,
     * one of the other {@link M800ChatRoomError} errors otherwise.
     */
    M800ChatRoomError sendFile(@NonNull String roomID,
                               @NonNull M800Source fileSource,
                               @Nullable M800Source thumbnailSource,
                               @Nullable M800MessageLocation location);

    /**
     * Resend the displayed receipts.
     */
    void resendDisplayedReceipts();
}
