package com.m800.sdk.chat.suc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

/**
 * The other user of a one-to-one chat room.
 */
public interface IM800SingleUserChatRoomParticipant extends IM800ChatRoomParticipant {
    String getJID();
}
