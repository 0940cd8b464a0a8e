package com.m800.sdk.chat.sc;

import com.m800.sdk.chat.IM800ChatRoom;

/**
 * Access to the system chat room and its events.
 */
public interface IM800SystemChatRoomManager {
    void addChatRoomListener(IM800SystemChatRoomListener listener);

    void removeChatRoomListener(IM800SystemChatRoomListener listener);

    void clearChatRoomListeners();

    IM800ChatRoom getSystemChatRoom();

    String getSystemChatRoomID();
}
