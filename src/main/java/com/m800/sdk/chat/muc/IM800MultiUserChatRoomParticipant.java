package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

import java.util.Date;

/**
 * A member of a group chat room.
 */
public interface IM800MultiUserChatRoomParticipant extends IM800ChatRoomParticipant {
    enum Role {
        Creator, Admin, Member
    }

    String getJID();

    boolean isActive();

    Date getJoinDate();

    Role getRole();
}
