package com.m800.sdk.chat;

import java.util.Date;

/**
 * The Room definition in M800 chat services.
 */
public interface IM800ChatRoom {

    /**
     * Type of chat room.
     * <p>
     *     {@link #SYSTEM}, {@link #USER}, {@link #GROUP}, {@link #SMS}. {@link #CUSTOM}, {@link #INVALID}.
     * </p>
     */
    enum ChatRoomType {
        /**
         * M800 system chat rooms.
         */
        SYSTEM,
        /**
         * One-to-one chat rooms.
         */
        USER,
        /**
         * Multi-user group chat rooms.
         */
        GROUP,
        /**
         * SMS chat rooms.
         */
        SMS,
        /**
         * Customized chat rooms.
         */
        CUSTOM,
        /**
         * Invalid chat rooms.
         */
        INVALID
    }

    /**
     * Get the ID of the chat room.
     *
     * @return The ID of the chat room.
     */
    public String getRoomID();

    /**
     * Get the last draft message of the chat room.
     *
     * @return The draft message of the chat room.
     */
    public String getDraftMessage();

    /**
     * Get the time of the last updated.
     *
     * @return Date of the last updated.
     */
    public Date getLastUpdateDate();

    /**
     * Get the number of the unread message of the chat room.
     * 
     * @return Count of unread messages
     */
    public int getUnreadCount();

    /**
     * Get creation date of the chat room.
     *
     * @return Creation date of the chat room.
     */
    public Date getCreationDate();

    /**
     * Get the chat room type.
     *
     * @return Chat room type.
     */
    public ChatRoomType getChatRoomType();
}
