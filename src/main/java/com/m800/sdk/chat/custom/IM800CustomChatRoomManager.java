package com.m800.sdk.chat.custom;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Manager to handle custom chat rooms.
 */
public interface IM800CustomChatRoomManager {
    /**
     * Get a list of custom chat rooms currently belongs to the current user.
     *
     * @return List of custom chat rooms.
     */
    @NonNull
    List<IM800CustomChatRoom> getChatRooms();

    /**
     * Get a list of participants for a given chat room.
     *
     * @param roomID Chat room id
     * @return List of custom chat room participants.
     */
    @NonNull
    List<IM800CustomChatRoomParticipant> getParticipants(String roomID);

    /**
     * Get the chat room of which the room ID is equal to roomID
     * @param roomID Chat room id
     * @return A IM800CustomChatRoom which the room ID is equal to roomID, or null if not found
     */
    IM800CustomChatRoom getChatRoomById(String roomID);

    /**
     * Listen to every chat rooms.
     *
     * @param listener A chat room listener which will receive events.
     */
    void addChatRoomListener(IM800CustomChatRoomListener listener);

    /**
     * Listen to certain chat rooms by providing the chat room ID.
     *
     * @param roomID Chat room ID.
     * @param listener A chat room listener which will receive events.
     */
    void addChatRoomListener(String roomID, IM800CustomChatRoomListener listener);

    /**
     * Remove chat room listener.
     *
     * @param listener A chat room listener which will receive events.
     */
    void removeChatRoomListener(IM800CustomChatRoomListener listener);

    /**
     * Create a new custom chat room with some pre-set team id.
     *
     * @return The created chat room object. Returns null if failed
     */
    IM800CustomChatRoom createChatRoom(String teamID);

    /**
     * Delete the custom chat room using the room ID.
     *
     * @return the boolean value of delete successfully or not
     */
    boolean deleteRoom(String roomID);
}
