package com.m800.sdk.chat.sms;

import android.support.annotation.NonNull;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

/**
 * Manager of SMS chat rooms.
 */
public interface IM800SMSChatRoomManager {
    /**
     * Callback for chat room creation.
     */
    interface CreateSMSChatRoomCallback {
        /**
         * When the SMS chat room is created.
         * @param xmppJid The XMPP JID of the SMS participant.
         */
        void complete(final String chatRoomId, String xmppJid);

        /**
         * When an error occurs.
         * @param message Error message.
         */
        void error(final String number, M800ChatRoomError errorCode, String message);
    }

    /**
     * Register a listener for receiving all SMS chat room events.
     * @param listener The receiver
     */
    void addChatRoomListener(IM800SMSChatRoomListener listener);

    /**
     * Remove the possibly registered listener.
     * @param listener The receiver
     */
    void removeChatRoomListener(IM800SMSChatRoomListener listener);

    /**
     * Register a listener for receiving specific SMS chat room events.
     * @param listener The receiver
     */
    void addChatRoomListener(String chatRoomId, IM800SMSChatRoomListener listener);

    /**
     * Remove previously registered listeners.
     */
    void clearChatRoomListeners();

    /**
     * Get all existing SMS chat rooms.
     * @return A list of all existing SMS chat rooms.
     */
    @NonNull List<IM800ChatRoom> getChatRooms();

    /**
     * Get a chat room by its ID.
     * @param chatRoomId Chat room ID.
     * @return A chat room having the given ID.
     */
    IM800ChatRoom getChatRoomById(String chatRoomId);

    /**
     * Get a chat room by the phone number of its participant.
     * @param XMPPJid The phone number of the chat room participant.
     * @return The chat room of the given participant.
     */
    IM800ChatRoom getChatRoomByPhoneNumber(String XMPPJid);

    /**
     * Get participants of a given chat room.
     * @param chatRoomId Chat room ID.
     * @return A list of chat room participants.
     */
    @NonNull List<IM800SMSChatRoomParticipant> getParticipants(String chatRoomId);

    /**
     * Create chat room with the given phone number.
     * @param phoneNumber Phone number to create the chat room for.
     * @param callback Callback receiver of the operation
     */
    void createChatRoom(String phoneNumber, CreateSMSChatRoomCallback callback);

    /**
     * Delete a chat room (including messages belonging to it).
     * @param chatRoomId Chat room ID
     * @return {@code true} if the room was found and deleted.
     */
    boolean deleteRoom(String chatRoomId);
}
