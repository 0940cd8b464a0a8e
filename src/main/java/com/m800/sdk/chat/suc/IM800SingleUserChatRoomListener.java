package com.m800.sdk.chat.suc;

import java.util.Date;

/**
 * Receiver for single user chat room events.
 */
public interface IM800SingleUserChatRoomListener {
    /**
     * Notification for creation of a SingleUserChatRoom.
     * @param chatRoomId The created chat room ID.
     */
    void onChatRoomCreated(String chatRoomId);

    /**
     * Notification for a chat room has been removed.
     * @param chatRoomId The removed chat room ID.
     */
    void onChatRoomRemoved(String chatRoomId);

    /**
     * Notification for chat room update, when unread count has been changed.
     * @param chatRoomId Chat room ID.
     * @param unreadCount total unread count
     */
    void onUnreadCountChanged(String chatRoomId, int unreadCount);

    /**
     * Notification for chat room update, where latest message date has been changed.
     * @param chatRoomId Chat room ID.
     * @param lastUpdateTime date of latest message.
     */
    void onLastUpdateTimeChanged(String chatRoomId, Date lastUpdateTime);
}
