/*
 * Group room operations on top of IM800Room. Methods returning int give the status of sending the
 * request; the server's answer, where there is one, arrives through the optional ElvavoIQCallback.
 * The last three methods refresh and read stored group details.
 */
package com.elvavo.chat.muc;

import com.elvavo.chat.room.IM800Room;
import com.elvavo.connect.object.ElvavoIQCallback;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

interface IM800MUC extends IM800Room {
    int changeGroupTheme(@Nonnull String themeId);

    int changeGroupIcon(@Nonnull String encodedBitmap);

    int changeGroupName(@Nonnull String groupName);

    int changePersonalProperties(@Nonnull Map<String, String> properties, @Nullable ElvavoIQCallback callback);

    int promoteMemberToAdmin(@Nonnull String jid, @Nullable ElvavoIQCallback callback);

    int demoteAdminToMember(@Nonnull String jid, @Nullable ElvavoIQCallback callback);

    int inviteMembers(@Nonnull String[] jids, @Nullable ElvavoIQCallback callback);

    int kickMembers(@Nonnull String[] jids, @Nullable ElvavoIQCallback callback);

    int leaveRoom(@Nullable ElvavoIQCallback callback);

    void updateGroupInformation();

    long getGroupVersion();

    String getRoomName();
}
