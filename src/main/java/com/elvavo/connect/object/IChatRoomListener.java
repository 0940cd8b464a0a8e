/*
 * Callbacks for chat room changes, each keyed by room id. They cover last update time and unread
 * count, members joining or leaving, role changes, a room being created or removed, the current
 * user leaving, and changes to group name, image, theme or custom attributes.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

public interface IChatRoomListener  {
    void onLastUpdateTimeChanged(String roomId, ElvavoChatType chatType, Date time);

    void onUnreadCountChanged(String roomId, ElvavoChatType chatType, int unreadCount);

    void onMemberJoined(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

    void onMemberLeft(String roomId, ElvavoChatType chatType, DBChatParticipant participant);

    void onChatRoomRemoved(String roomId, ElvavoChatType chatType);

    void onCurrentUserLeft(String roomId);

    void onRoleChanged(String roomId, DBChatParticipant participant);

    void groupNameChanged(String roomId, String newGroupName);

    void groupImageChanged(String roomId);

    void groupThemeChanged(String roomId, String newTheme);

    void onCustomAttributeChanged(String roomId, String key, String value);

    void onChatRoomCreated(String roomId, ElvavoChatType chatType);
}
