package com.m800.sdk.chat.suc;

import com.m800.sdk.chat.IM800ChatRoom;

/**
 * A one-to-one chat room, adding the owner ID and the location auto-send flag.
 */
public interface IM800SingleUserChatRoom extends IM800ChatRoom {
    String getOwnerID();
    /**
     * If M800SDK should automatically send location message after a chat room is opened, then this method returns true.
     *
     * @return true if an auto send location is set; false otherwise.
     */
    boolean shouldAutoSendLocation();
}
