package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoom;

import java.io.File;

/**
 * Provides the interface for multi-user chat room.
 */
public interface IM800MultiUserChatRoom extends IM800ChatRoom
{
    /**
     * Get the chat room name.
     *
     * @return The chat room name
     */
    String getRoomName();

    /**
     * Get the file object for the chat room icon.
     *
     * @return The file object of the chat room icon
     */
    File getRoomIcon();

    /**
     * Get the file object for the thumbnail of chat room icon.
     *
     * @return The file object of the thumbnail of chat room icon
     */
    File getRoomIconThumbnail();

    /**
     * Check if the current chat room has configured its own chat room icon.
     *
     * @return True if there is a custom chat room icon
     */
    boolean hasRoomIcon();

    /**
     * Get the ID of the chat room theme.
     *
     * @return The ID of the chat room theme
     */
    String getThemeID();

    /**
     * Get JID of the owner of the current chat room.
     *
     * @return JID of the owner of the current chat room
     */
    String getOwnerJID();

    /**
     * Get the read-only status of the room.
     *
     * @return True if the current room in read-only status
     */
    boolean isReadOnly();

    /**
     * Get the corresponding {@link M800RoomNotificationStatus} of the room.
     *
     * @return Corresponding {@link M800RoomNotificationStatus} of the room
     */
    M800RoomNotificationStatus getRoomNotificationStatus();

    /**
     * Check if "Smart Notification" is enabled for the room.
     *
     * @return {@code true} if "Smart Notification" is enabled for the room, {@code false} else
     */
    boolean isSmartNotificationEnabled();

    /**
     * Check if auto send location feature is enabled for this chat room.
     *
     * @return {@code true} if auto send location feature is enabled, {@code false} else
     */
    boolean shouldAutoSendLocation();

}
