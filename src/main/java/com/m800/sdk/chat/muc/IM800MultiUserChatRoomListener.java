package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoomListener;

/**
 * Extends the single-user listener, so implementations must also handle all single-user events.
 * The methods here add group-only events. Every event carries the room ID, so one listener can
 * serve several rooms.
 */
public interface IM800MultiUserChatRoomListener extends IM800SingleUserChatRoomListener
{
    /**
     * Indicate that current user has left the specific chat room.
     *
     * @param roomId The chat room ID
     */
    void onCurrentUserLeft(String roomId);

    /**
     * Indicate that the group image has been updated.
     *
     * @param roomId The chat room ID
     */
    void onGroupImageChanged(String roomId);

    /**
     * Indicate that the group name has been updated.
     *
     * @param roomId  The chat room ID
     * @param newName The updated group name
     */
    void onGroupNameChanged(String roomId, String newName);

    /**
     * Indicate that the group theme has been updated.
     *
     * @param roomId   The chat room ID
     * @param newThemeID The updated chat group theme ID
     */
    void onGroupThemeChanged(String roomId, String newThemeID);

    /**
     * Indicate that a new participant has joined the specific chat room.
     *
     * @param roomId      The chat room ID
     * @param participant New participant
     */
    void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * Indicate that an old participant has left the specific chat room.
     *
     * @param roomId      The chat room ID
     * @param participant Old participant
     */
    void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * Indicate that the role of specific participant has been changed.
     *
     * @param roomId        The chat room ID
     * @param newParticipant After-changed chat room participant
     */
    void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant newParticipant);
}
