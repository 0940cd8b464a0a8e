package com.m800.sdk.chat.custom;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoomListener;

/**
 * Listener of the custom chat room.
 */

public interface IM800CustomChatRoomListener extends IM800SingleUserChatRoomListener {
    /**
     * Listen to the event which the attribute of the chat room being changed.
     *
     * @param roomID Room ID that is changed
     * @param name Attribute name of the chat room
     * @param value Attribute value of the chat room
     */
    void onAttributeChanged(String roomID, String name, String value);


    /**
     * Listen to the event which a member joining the chat room.
     *
     * @param roomID Id of the room that has a new member joined
     * @param participant {@link IM800CustomChatRoomParticipant} Object of the participant who has just joined
     * @param jid JID
     */
    void onMemberJoined(String roomID, IM800CustomChatRoomParticipant participant, String jid);

    /**
     * Listen to the event which a member leaves the chat room.
     *
     * @param roomID Id of the room that has a member left
     * @param participant {@link IM800CustomChatRoomParticipant} Object of the participant who has just left
     */
    void onMemberLeft(String roomID, IM800CustomChatRoomParticipant participant);
}
