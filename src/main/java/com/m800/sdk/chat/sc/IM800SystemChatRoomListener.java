package com.m800.sdk.chat.sc;

import java.util.Date;

/**
 * Receiver for system chat room events. Every callback carries the chat room ID. Unlike the single
 * user listener, there is no notification for a removed room.
 */
public interface IM800SystemChatRoomListener {
    /**
     * Notification indicating system chat room has been created.
     * @param chatRoomId Chat room ID of created system chat room.
     */
    void onChatRoomCreated(String chatRoomId);

    /**
     * Notification indicating count of unread messages has been changed.
     * @param chatRoomId system chat room ID.
     * @param newUnreadCount number of unread messages.
     */
    void onUnreadCountChanged(String chatRoomId, int newUnreadCount);

    /**
     * Notification indicating date of latest message has been changed.
     * @param chatRoomId system chat room ID.
     * @param latestMessageDate date of latest message.
     */
    void onLastUpdateTimeChanged(String chatRoomId, Date latestMessageDate);
}
