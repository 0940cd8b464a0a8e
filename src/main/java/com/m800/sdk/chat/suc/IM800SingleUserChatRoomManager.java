package com.m800.sdk.chat.suc;

import android.support.annotation.NonNull;

import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

/**
 * Manager of single user chat rooms.
 */
public interface IM800SingleUserChatRoomManager {

    /**
     * Callback for creation of a single user chat room.
     */
    interface CreateSingleUserChatRoomCallback {
        /**
         * The creation has been done.
         * @param chatRoomId The created chat room ID
         * @param jid The chat participant JID
         */
        void complete(final String chatRoomId, String jid);

        /**
         * An error occurs when a single user chat room was being created.
         * @param m800JID JID of chat partner
         * @param errorMsg Error message
         */
        void error(final String m800JID, M800ChatRoomError errorCode, String errorMsg);
    }

    /**
     * Register a listener for receiving all single user chat room events.
     * @param listener The receiver
     */
    void addChatRoomListener(IM800SingleUserChatRoomListener listener);

    /**
     * Remove the possibly registered listener.
     * @param listener The receiver
     */
    void removeChatRoomListener(IM800SingleUserChatRoomListener listener);

    /**
     * Register a listener for receiving specific single user chat room events.
     * @param chatRoomId Chat room ID
     * @param listener The receiver
     */
    void addChatRoomListener(String chatRoomId, IM800SingleUserChatRoomListener listener);

    /**
     * Remove all previously registered listeners.
     */
    void clearChatRoomListeners();

    /**
     * Get all single user chat rooms.
     * @return A list of all existing single user chat rooms.
     */
    @NonNull List<IM800SingleUserChatRoom> getChatRooms();

    /**
     * Get a chat room by ID.
     * @param chatRoomId chat room ID
     * @return The chat room with the given ID.
     */
    IM800SingleUserChatRoom getChatRoomById(String chatRoomId);

    /**
     * Get a chat room by the chat participant JID.
     * @param m800JID The JID of the chat participant.
     * @return The chat room with the given participant JID.
     */
    IM800SingleUserChatRoom getChatRoomByJID(String m800JID);

    /**
     * Delete a chat room (including messages belonging to it).
     * @param chatRoomId Chat room ID
     * @return {@code true} if the room was found and deleted.
     */
    boolean deleteRoom(String chatRoomId);

    /**
     * Get participants of a given chat room.
     * @param chatRoomId Chat room ID.
     * @return A list of chat room participants.
     */
    @NonNull List<IM800SingleUserChatRoomParticipant> getParticipants(String chatRoomId);

    /**
     * Create a chat room with the given JID.
     * @param m800JID The JID of the chat room participant
     * @param callback Callback receiver of the operation
     */
    void createChatRoom(String m800JID, CreateSingleUserChatRoomCallback callback);
}
