package com.m800.sdk.chat.muc;

import android.support.annotation.NonNull;

import com.m800.sdk.chat.M800ChatRoomError;
import com.elvavo.chat.outgoing.M800Source;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the interface for multi-user chat room operation and status observer.
 * The chat room created via {@link IM800MultiUserChatRoomManager} is called group chat, chat group, group room, etc.
 */
public interface IM800MultiUserChatRoomManager
{
    /**
     * Registered per room ID and kept separate from IM800MultiUserChatRoomListener, which has no
     * method for notification status changes. The two-argument remove takes a room ID; the
     * one-argument remove takes only the listener.
     */
    interface OnRoomNotificationStatusChangedListener {
        /**
         * Indicate that the state of push notification configuration of the specific chat room has been changed.
         *
         * @param roomId The chat room ID
         * @param roomNotificationStatus The updated status of push notification configuration
         */
        void onRoomNotificationStatusChanged(String roomId, M800RoomNotificationStatus roomNotificationStatus);
    }

    /**
     * Registered per room ID. According to setSmartNotificationEnabled, the setting is only
     * available while the room's notification status is ON.
     */
    interface OnSmartNotificationChangedListener {
        /**
         * Indicates that the state of "Smart Notification" feature for the specific chat room configuration has been changed.
         *
         * @param roomId The chat room ID
         * @param isEnabled The updated "Smart Notification" state
         */
        void onSmartNotificationChanged(String roomId, boolean isEnabled);
    }

    /**
     * Result of createChatRoom. The error method carries no room ID, so a failed request is
     * identified by the owner and the requested members, named panelists there.
     */
    interface CreateMultiUserChatRoomCallback
    {
        /**
         * members is an array of member identifiers, matching the JID array that createChatRoom
         * takes.
         */
        void complete(String roomId, String owner, String[] members);

        void error(String owner, String[] panelists, M800ChatRoomError errorType, String errorDetails);
    }

    interface ChangeChatRoomNameCallback
    {
        void complete(String roomId, String newName);

        void error(String roomId, String newName, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Unlike the name and theme callbacks, neither method echoes the new icon. A caller that needs
     * the M800Source after the result must keep it itself.
     */
    interface ChangeChatRoomIconCallback
    {
        void complete(String roomId);

        void error(String roomId, M800ChatRoomError errorType, String errorDetails);
    }

    interface ChangeChatRoomThemeIdCallback
    {
        void complete(String roomId, String newThemeId);

        void error(String roomId, String newThemeId, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Both methods report a JID array, matching the members argument of inviteMembers.
     */
    interface InviteMembersCallback
    {
        void complete(String roomId, String[] newMembers);

        void error(String roomId, String[] newMembers, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Both methods report the single member the request was about, matching the memberId argument
     * of kickMember.
     */
    interface KickMemberCallback
    {
        void complete(String roomId, String kickedMember);

        void error(String roomId, String kickedMember, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Both methods report the single member the request was about, matching the memberId argument
     * of promoteMember.
     */
    interface PromoteMemberCallback
    {
        void complete(String roomId, String promotedMember);

        void error(String roomId, String promotedMember, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Both methods report the single member the request was about, matching the memberId argument
     * of demoteAdministrator.
     */
    interface DemoteAdministratorCallback
    {
        void complete(String roomId, String demotedMember);

        void error(String roomId, String demotedMember, M800ChatRoomError errorType, String errorDetails);
    }

    interface LeaveRoomCallback
    {
        void complete(String roomId);

        void error(String roomId, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * complete echoes the status that was set, but error does not. A caller that wants to retry
     * must keep the requested status itself.
     */
    interface SetRoomNotificationStatusCallback
    {
        void complete(String roomId, M800RoomNotificationStatus roomNotificationStatus);

        void error(String roomId, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * complete echoes the resulting state, but error omits the requested boolean, so the caller
     * must remember it.
     */
    interface SetSmartNotificationCallback
    {
        void complete(String roomId, boolean isEnabled);

        void error(String roomId, M800ChatRoomError errorType, String errorDetails);
    }

    /**
     * Result of buildChatRoomIconCacheFile. It reports results for all requested rooms in one call
     * rather than one call per room.
     */
    interface BuildChatRoomIconCacheFileCallback
    {
        /**
         * roomIds and filePaths are parallel arrays: filePaths[i] belongs to roomIds[i], and a
         * null or empty entry marks a failure. For example, roomIds {a, b} with filePaths {p, ""}
         * means only room a succeeded.
         */
        void onResult(String[] roomIds, String[] filePaths);
    }

    /**
     * Add a chat room event listener, detail please refer to {@link IM800MultiUserChatRoomListener}.
     *
     * @param listener The listener to add
     */
    void addChatRoomListener(IM800MultiUserChatRoomListener listener);

    /**
     * Add a chat room event listener, detail please refer to {@link IM800MultiUserChatRoomListener}.
     *
     * @param roomId The room Id to filter interested events
     * @param listener The listener to add
     */
    void addChatRoomListener(String roomId, IM800MultiUserChatRoomListener listener);

    /**
     * Remove a chat room event listener, detail please refer to {@link IM800MultiUserChatRoomListener}.
     *
     * @param listener The listener to be removed
     */
    void removeChatRoomListener(IM800MultiUserChatRoomListener listener);

    /**
     * Clear all the chat room event listeners, detail please refer to {@link IM800MultiUserChatRoomListener}.
     */
    void clearChatRoomListeners();

    /**
     * Add a room notification status changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnRoomNotificationStatusChangedListener}.
     *
     * @param roomId The room Id to filter interested events
     * @param listener The listener
     */
    void addOnRoomNotificationStatusChangedListener (@NonNull String roomId, @NonNull OnRoomNotificationStatusChangedListener listener);

    /**
     * Remove a room notification status changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnRoomNotificationStatusChangedListener}.
     *
     * @param roomId The room Id to filter interested events
     * @param listener The listener to be removed
     */
    void removeRoomNotificationStatusChangedListener (@NonNull String roomId, OnRoomNotificationStatusChangedListener listener);

    /**
     * Remove a room notification status changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnRoomNotificationStatusChangedListener}.
     *
     * @param listener The listener to be removed
     */
    void removeRoomNotificationStatusChangedListener (OnRoomNotificationStatusChangedListener listener);

    /**
     * Add a "Smart Notification" state changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnSmartNotificationChangedListener}.
     *
     * @param roomId The room Id to filter interested events
     * @param listener The listener
     */
    void addSmartNotificationStateChangedListener (@NonNull String roomId, @NonNull OnSmartNotificationChangedListener listener);

    /**
     * Remove a "Smart Notification" state changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnSmartNotificationChangedListener}.
     *
     * @param roomId The room Id to filter interested events
     * @param listener The listener to be removed
     */
    void removeSmartNotificationStateChangedListener (@NonNull String roomId, OnSmartNotificationChangedListener listener);

    /**
     * Remove a "Smart Notification" state changed listener, detail please refer to {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.OnSmartNotificationChangedListener}.
     *
     * @param listener The listener to be removed
     */
    void removeSmartNotificationStateChangedListener (OnSmartNotificationChangedListener listener);

    /**
     * Build the cache files for the icons of chat rooms.
     *
     * @param roomIds  The Id list of the chat room to be processed
     * @param callback The callback of the results of building the cache files for those chat rooms in the list,
     *                 the sequence of the processed room Id list and path list makes one-by-one identical,
     *                 empty or null of the path indicates the process of this room fail.
     */
    void buildChatRoomIconCacheFile(String[] roomIds, BuildChatRoomIconCacheFileCallback callback);

    /**
     * Get the max number of participants in one chat room.
     *
     * @return The max number of participants in one chat room
     */
    int getMaxParticipantNum();

    /**
     * Create a new chat room.
     *
     * @param roomName  The name of the new chat room
     * @param members   JID list of the new members in the new chat room
     * @param listener The callback to process the result of the requesting for creating the chat room
     */
    void createChatRoom(@Nonnull String roomName, @Nonnull String[] members, @Nullable CreateMultiUserChatRoomCallback listener);

    /**
     * Change the name of the specific chat room.
     *
     * @param roomId   The chat room ID
     * @param roomName The updated chat room name
     * @param listener The callback to process the result of changing the chat room name
     */
    void changeChatRoomName(@Nonnull String roomId, @Nonnull String roomName, @Nullable ChangeChatRoomNameCallback listener);

    /**
     * Change the icon of the specific chat room.
     *
     * @param roomId   The chat room ID
     * @param iconPath The icon path of the updated chat room
     * @param listener The callback to process the result of changing the icon of the chat room
     */
    void changeChatRoomIcon(@Nonnull String roomId, @Nonnull M800Source iconPath, @Nullable ChangeChatRoomIconCallback listener);

    /**
     * Change the theme of the specific chat room.
     *
     * @param roomId   The chat room ID
     * @param themeID  The ID of the newly-selected theme of the chat room
     * @param listener The callback to process the result of changing the theme of the chat room
     */
    void changeChatRoomThemeId(@Nonnull String roomId, @Nonnull String themeID, @Nullable ChangeChatRoomThemeIdCallback listener);

    /**
     * Invite new members to join the specific chat room.
     *
     * @param roomId   The chat room ID
     * @param members  JID list of the new members
     * @param listener The callback to process the result of inviting new members to join the chat room
     */
    void inviteMembers(@Nonnull String roomId, @Nonnull String[] members, @Nullable InviteMembersCallback listener);

    /**
     * Kick member out of a room
     *
     * @param roomId   The chat room ID
     * @param memberId The member ID to kick out
     * @param listener The callback to process the result of kicking member
     */
    void kickMember(@Nonnull String roomId, @Nonnull String memberId, @Nullable KickMemberCallback listener);

    /**
     * Promote a normal participant to administrator.
     *
     * @param roomId   The chat room ID
     * @param memberId The member ID to promote to administrator
     * @param listener The callback to process the result of promoting new administrator
     */
    void promoteMember(@Nonnull String roomId, @Nonnull String memberId, @Nullable PromoteMemberCallback listener);

    /**
     * Demote an administrator to normal participant.
     *
     * @param roomId   The chat room ID
     * @param memberId The member ID to demote to normal participant
     * @param listener The callback to process the result of demoting administrator
     */
    void demoteAdministrator(@Nonnull String roomId, @Nonnull String memberId, @Nullable DemoteAdministratorCallback listener);

    /**
     * Leave the specific chat room.
     *
     * @param roomId   The chat room ID
     * @param listener The callback to process the result of leaving the chat room
     */
    void leaveRoom(@Nonnull String roomId, @Nullable LeaveRoomCallback listener);

    /**
     * Query the chat room with the specific chat room Id.
     *
     * @param roomId The chat room ID
     * @return The chat room with the Id
     */
    IM800MultiUserChatRoom getChatRoomById(@Nonnull String roomId);

    /**
     * Query for the list of the chat rooms currently your client is the member.
     *
     * @return list of chat rooms
     */
    List<IM800MultiUserChatRoom> getChatRooms();

    /**
     * Query the participants of the specific chat room.
     *
     * @param roomId The chat room ID
     * @return List of chat room participants
     */
    List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId);

    /**
     * Query the creator of a specific chat room.
     *
     * @param roomId The chat room ID
     * @return The creator of the chat room
     */
    IM800MultiUserChatRoomParticipant getCreator(String roomId);

    /**
     * Query a specific participant of a specific chat room.
     *
     * @param roomId      The chat room ID
     * @param participant The participant to query
     * @return The specific participant of the specific chat room
     */
    IM800MultiUserChatRoomParticipant findParticipant(@Nonnull String roomId, @Nonnull String participant);

    /**
     * Set the specific chat room's push notification configuration.
     *
     * @param roomId   The chat room ID
     * @param status The push notification configuration to set
     * @param callback The callback to process the result of setting the push notification configuration of the specific chat room
     */
    void setRoomNotificationStatus(@Nonnull String roomId, M800RoomNotificationStatus status, SetRoomNotificationStatusCallback callback);

    /**
     * Set "Smart Notification" state for the specific chat room. (This item is only available when the chat room's notification status is ON)
     *
     * @param roomId The chat room ID
     * @param enabled The state of "Smart Notification" to set
     * @param callback The callback to process the result of setting the "Smart Notification" state of the specific chat room
     */
    void setSmartNotificationEnabled(@Nonnull String roomId, boolean enabled, @Nullable SetSmartNotificationCallback callback);
    /**
     * Check if "mute mode" is enabled for the specific chat room.
     *
     * @param roomId   The chat room ID
     * @return {@code true} if "mute mode" is enabled, else {@code false}
     */
    boolean isMuteModeEnabled(@Nonnull String roomId);

    /**
     * Check if the current chat room has configured its own chat room icon.
     *
     * @param roomId The chat room Id
     * @return True if there is a custom chat room icon
     */
    boolean hasCustomChatRoomIcon(@Nonnull String roomId);

    /**
     * Delete the chat room and the whole information of the chat room.
     *
     * @param roomId The chat room ID
     * @return True if the method call is successful
     */
    boolean deleteRoom(@NonNull String roomId);

    /**
     * Get the file of custom chat room icon of the specific chat room.
     *
     * @param roomId     The chat room ID
     * @param isThumbNail If true to get the thumbnail file of chat room icon,
     *                    else the regular file of chat room icon
     * @return The file of custom chat room icon of the specific chat room
     */
    File getCustomChatRoomIconCacheFile(@Nonnull String roomId, boolean isThumbNail);

    /**
     * Check if "Smart Notification" is enabled for the chat room.
     *
     * @param roomId The chat room ID
     * @return {@code true} if "Smart Notification" is enabled for the chat room, {@code false} else
     */
    boolean isSmartNotificationEnabled(@Nonnull String roomId);
}
