/*
 * Runs one group chat room on top of the shared chat-room base. Group edits go out over the room's
 * channel and return its status code, or NOT_CONNECTED_SERVER when there is no channel. Theme,
 * icon and name edits travel as outgoing chat messages. Personal properties, roles, invites, kicks
 * and leaving use IQ requests, whose callbacks can update local state before the caller's callback
 * runs. Incoming messages are handled on a background thread: SyncGroupTask applies them to the
 * room, each is saved as the room's last message, and a server re-sync is asked for when the
 * message shows the local copy is out of date. The group icon is kept as base64 text, and the
 * token records which decoded image files match it.
 */
package com.elvavo.chat.muc;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.GroupChangePropertiesRequest;
import com.elvavo.chat.packet.GroupChangeRoleRequest;
import com.elvavo.chat.packet.GroupInviteRequest;
import com.elvavo.chat.packet.GroupKickRequest;
import com.elvavo.chat.packet.LeaveGroupRequest;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.packet.element.GroupChangeRoles;
import com.elvavo.chat.packet.element.GroupInvite;
import com.elvavo.chat.packet.element.GroupKick;
import com.elvavo.chat.packet.element.GroupLeave;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupProperty;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.MD5;
import com.elvavo.utils.ElvavoScheduler;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoMUC extends ElvavoChatRoom implements IM800MUC {

    private static final String TAG = ElvavoMUC.class.getSimpleName();
    private static final String IMAGE_PLACEHOLDER = "[image]";
    /**
     * Applies each incoming message to this room; its applyMessage result decides whether
     * handleMessage asks the server for fresh group info.
     */
    private SyncGroupTask syncGroupTask = new SyncGroupTask();

    public ElvavoMUC(DBChatRoom roomData, IElvavoConnect elvavoConnect) {
        super(roomData, elvavoConnect);
    }

    public ElvavoMUC(@Nonnull DBChatRoom roomData, @Nullable IElvavoConnect elvavoConnect, @Nonnull ChatRoomModule module) {
        super(roomData, elvavoConnect, module);
    }

    @Override
    public void onPrepareInsertMessage(ElvavoMessage message) {
        // Every message inserted into a group room is marked as read by the recipient, so no
        // per-recipient read state is tracked here.
        message.setRecipientRead(true);
    }

    @Override
    public int changeGroupTheme(@Nonnull String themeId) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            // Theme changes are sent as an ordinary outgoing message carrying a GroupProperties
            // extension, not as an IQ, so no callback exists and only the send status comes back.
            ElvavoMessage message = createOutgoingMessage(true);

            GroupProperties groupProperty = new GroupProperties();
            groupProperty.addProperty(new GroupProperty(ElvavoChatRoomProperty.theme.getPropertyName(), themeId));
            message.addExtension(groupProperty);

            statusCode = channel.sendElvavoMessage(message);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change group properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int changeGroupIcon(@Nonnull String encodedBitmap) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            ElvavoMessage message = createOutgoingMessage(true);

            GroupProperties groupProperty = new GroupProperties();
            // The property value is only the placeholder text; the encoded image goes in the
            // property body.
            GroupProperty property = new GroupProperty(ElvavoChatRoomProperty.groupImage.getPropertyName(), IMAGE_PLACEHOLDER);
            property.setBody(encodedBitmap);
            groupProperty.addProperty(property);
            message.addExtension(groupProperty);

            statusCode = channel.sendElvavoMessage(message);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change group properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int changeGroupName(@Nonnull String groupName) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            ElvavoMessage message = createOutgoingMessage(true);
            // A name change carries no property extension; the new name travels as the message
            // subject.
            message.setSubject(groupName);

            statusCode = channel.sendElvavoMessage(message);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change group properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int changePersonalProperties(@Nonnull Map<String, String> properties, @Nullable final ElvavoIQCallback callback) {
        final GroupProperties groupProperties = new GroupProperties();
        // Unlike the message-based changes, this request names the group explicitly because it is
        // sent as a standalone IQ.
        groupProperties.setGroupId(getRoomId());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            GroupProperty groupProperty = new GroupProperty(entry.getKey(), entry.getValue());
            // The "user" scope marks each entry as a personal setting for this user, not a change
            // for the whole group.
            groupProperty.setScope("user");
            groupProperties.addProperty(groupProperty);
        }

        int statusCode;
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            statusCode = channel.sendIQ(new GroupChangePropertiesRequest(groupProperties), new ElvavoIQCallback() {
                @Override
                public void complete(String requestId, ElvavoIQ responseStanza) {
                    //Apply personal properties locally right away
                    applyGroupProperties(groupProperties.getProperties().values());

                    if (callback != null) {
                        callback.complete(requestId, responseStanza);
                    }
                }

                @Override
                public void error(ElvavoIQ requestStanza) {
                    if (callback != null) {
                        callback.error(requestStanza);
                    }
                }
            });
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int promoteMemberToAdmin(@Nonnull String jid, @Nullable ElvavoIQCallback callback) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            // The request carries one member with the Admin role, so a single call changes one
            // member only.
            GroupChangeRoles groupChangeRoles = new GroupChangeRoles(getRoomId());
            ChatMember chatMember = new ChatMember();
            chatMember.setJid(jid);
            chatMember.setRole(ElvavoChatMemberRole.Admin);
            groupChangeRoles.addMember(chatMember);
            GroupChangeRoleRequest requestStatus = new GroupChangeRoleRequest(groupChangeRoles);

            statusCode = channel.sendIQ(requestStatus, callback);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int demoteAdminToMember(@Nonnull String jid, @Nullable ElvavoIQCallback callback) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            // Same request shape as promotion, but with the Member role.
            GroupChangeRoles groupChangeRoles = new GroupChangeRoles(getRoomId());
            ChatMember chatMember = new ChatMember();
            chatMember.setJid(jid);
            chatMember.setRole(ElvavoChatMemberRole.Member);
            groupChangeRoles.addMember(chatMember);
            GroupChangeRoleRequest requestStatus = new GroupChangeRoleRequest(groupChangeRoles);

            statusCode = channel.sendIQ(requestStatus, callback);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int inviteMembers(@Nonnull String[] jids, @Nullable ElvavoIQCallback callback) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            GroupInvite groupInvite = new GroupInvite(getRoomId());
            // Each JID becomes its own member entry; an empty array still sends an invite with no
            // members.
            for (String jid : jids) {
                ChatMember chatMember = new ChatMember();
                chatMember.setJid(jid);
                groupInvite.addMember(chatMember);
            }

            GroupInviteRequest inviteRequest = new GroupInviteRequest(groupInvite);
            statusCode = channel.sendIQ(inviteRequest, callback);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int kickMembers(@Nonnull String[] jids, @Nullable ElvavoIQCallback callback) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            GroupKick groupKick = new GroupKick(getRoomId());
            // Each JID becomes its own member entry in one kick request, so all are kicked by a
            // single IQ.
            for (String jid : jids) {
                ChatMember chatMember = new ChatMember();
                chatMember.setJid(jid);
                groupKick.addMember(chatMember);
            }

            GroupKickRequest kickRequest = new GroupKickRequest(groupKick);
            statusCode = channel.sendIQ(kickRequest, callback);
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public int leaveRoom(@Nullable final ElvavoIQCallback callback) {
        int statusCode;

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            GroupLeave groupLeave = new GroupLeave(getRoomId());

            statusCode = channel.sendIQ(new LeaveGroupRequest(groupLeave), new ElvavoIQCallback() {
                @Override
                public void complete(String requestId, ElvavoIQ responseStanza) {
                    // After the server confirms, the room is made read-only and every stored
                    // participant is marked inactive. saveChanges persists this before the
                    // caller's callback runs, so the callback sees the saved state.
                    setGroupReadOnly(true);

                    for (DBChatParticipant participant : getChatRoomHelper().getDBChatParticipants(getRoomId(), getContext())) {
                        participant.setActive(false);
                    }

                    saveChanges();

                    if (callback != null) {
                        callback.complete(requestId, responseStanza);
                    }
                }

                @Override
                public void error(ElvavoIQ requestStanza) {
                    if (callback != null) {
                        callback.error(requestStanza);
                    }
                }
            });
        } else {
            Log.e(TAG, "elvavoChannel is null! Cannot change personal properties!");
            statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return statusCode;
    }

    @Override
    public void updateGroupInformation() {
        IElvavoConnect elvavoConnect = getElvavoConnect();

        if (elvavoConnect != null) {
            // Only starts the sync through the connection; with no connection nothing happens and
            // no error is reported.
            elvavoConnect.syncGroupChatRoomInfo(this.getRoomId());
        }
    }

    @Override
    public long getGroupVersion() {
        return getData().getVersion();
    }

    @Override
    public String getRoomName() {
        return getData().getRoomName();
    }

    @Override
    public String getRecipientId() {
        // Group messages are addressed to the system multicast JID from the chat room helper, not
        // to the room id.
        return getChatRoomHelper().getSystemMulticastJid();
    }

    @Override
    public void insertElvavoMessage(@Nonnull final ElvavoMessage message, @Nullable InsertMessageCallback callback, @NonNull ElvavoScheduler scheduler) {
        // Insertion never runs on the caller's thread; the callback, if any, runs on the
        // background thread once the message is handled.
        scheduler.submitToBackgroundThread(new ProcessMessageTask(message, callback));
    }

    protected void handleMessage(@Nonnull ElvavoMessage message) {
        Log.d(TAG, "Task for inserting message to MUC...");
        // applyMessage returns true when the message shows the local group info is stale.
        boolean needsSync = syncGroupTask.applyMessage(message, this);

        // The message is saved before any re-sync starts, so it is stored whether or not the sync
        // later succeeds.
        saveAsLastMessage(message);

        if (needsSync) {
            Log.d(TAG, "Group chat " + getRoomId() + " info is out of sync, update...");
            updateGroupInformation();
        }
    }

    @Override
    public boolean shouldAddClientReceiptRequest() {
        return false;
    }

    /**
     * Background job that handles one message and then hands that message to the caller's
     * callback.
     */
    private class ProcessMessageTask implements Runnable {
        private ElvavoMessage message;
        private InsertMessageCallback callback;

        private ProcessMessageTask(ElvavoMessage message, InsertMessageCallback callback) {
            this.message = message;
            this.callback = callback;
        }

        @Override
        public void run() {
            handleMessage(message);

            if (callback != null) {
                // The callback gets the same message object that handleMessage processed, not a
                // copy made here.
                callback.setMessage(message);
                callback.run();
            }
        }
    }

    private void saveAsLastMessage(ElvavoMessage message) {
        // Messages that report they need not be the last message are neither counted nor written
        // here.
        if (!message.needSaveAsLastMessage()) {
            return;
        }

        // Unread count rises by one only when the message's messageId field is marked changed and
        // the message is incoming and unread.
        if (message.getData().isValueChanged("messageId") && message.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
            getData().setUnreadCount(getData().getUnreadCount() + 1);
        }

        dbManager.updateLastMessage(message, roomData);
        // Room data is added to the message's managed object context before the insert, so the
        // room's last-message and unread-count changes sit in the same context as the message.
        message.getManagedObjectContext().addManagedObject(getData());
        message.insertIntoDatabase();
    }

    private void applyGroupProperties(Collection<GroupProperty> groupProperties) {
        if (groupProperties != null) {
            for (GroupProperty property : groupProperties) {
                // Names with no matching room property give null and are skipped.
                ElvavoChatRoomProperty roomProperty = ElvavoChatRoomProperty.fromPropertyName(property.getName());
                if (roomProperty != null) {
                    String value = property.getValue();
                    switch (roomProperty) {
                        // Only the two notification settings are stored. Every other known
                        // property falls through the switch with no effect.
                        case notification:
                        case smartNotification:
                            setProperty(roomProperty.name(), value);
                            break;
                    }
                }
            }
        }
    }

    /**
     * This and the following package-private setters change only the in-memory room data; nothing
     * here saves it.
     */
    void setGroupOwner(String ownerId) {
        getData().setOwnerID(ownerId);
    }

    void setGroupName(String groupName) {
        getData().setRoomName(groupName);
    }

    void setGroupReadOnly(boolean isReadOnly) {
        getData().setReadOnly(isReadOnly);
    }

    void setGroupVersion(long version) {
        getData().setVersion(version);
    }

    void setGroupIcon(@Nullable String base64EncodedData) {
        // Non-empty data is stored at once, and decoding runs separately. The token is not set
        // here; DecodeGroupIconTask sets it once decoding succeeds.
        if (!TextUtils.isEmpty(base64EncodedData)) {
            setProperty(ElvavoChatRoomProperty.groupImage.name(), base64EncodedData);

            //Generate image files
            ImageHelper.processBase64ImageData(base64EncodedData, new DecodeGroupIconTask());
        } else {
            // Empty or null data clears both the stored image and its token, so no decoded files
            // are tied to this room any more.
            setProperty(ElvavoChatRoomProperty.groupImage.name(), "");
            setGroupIconToken("");
        }
    }

    public void setGroupIconToken(String token) {
        // Null is stored as an empty string, so readers only need to test for empty.
        setProperty(ElvavoChatRoomProperty.groupImageToken.name(), token == null ? "" : token);
    }

    public String getGroupIconToken() {
        return getProperty(ElvavoChatRoomProperty.groupImageToken.name());
    }

    public String getEncodedGroupIcon() {
        return getProperty(ElvavoChatRoomProperty.groupImage.name());
    }

    /**
     * Returns the notification status of the room, {@link NotificationStatus#ON} when none is stored.
     */
    public NotificationStatus getNotificationStatus() {
        String notificationStr = getProperty(ElvavoChatRoomProperty.notification.name());
        // Stored values are the lower-case enum values, so "silent" becomes "SILENT" and gives
        // SILENT. valueOf throws IllegalArgumentException if the stored text matches no constant.
        return TextUtils.isEmpty(notificationStr) ? NotificationStatus.ON : NotificationStatus.valueOf(notificationStr.toUpperCase());
    }

    public boolean isSmartNotificationEnabled() {
        String value = getProperty(ElvavoChatRoomProperty.smartNotification.name());
        // Unset counts as enabled. Any stored value other than "on", such as "off", counts as
        // disabled.
        return TextUtils.isEmpty(value) || value.equals(NotificationStatus.ON.getValue());
    }

    /**
     * Each constant's value is the lower-case text stored in the notification property.
     */
    public enum NotificationStatus {
        ON("on"),
        OFF("off"),
        SILENT("silent");

        String value;

        NotificationStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Records the decoded image's id as the icon token, but only when the id matches the base64
     * data currently stored.
     */
    private class DecodeGroupIconTask implements ImageHelper.DecodeImageDataCallback {

        @Override
        public boolean onComplete(boolean isSuccess, String imageDataId, Map<ImageHelper.ImageCacheType, File> results, boolean isImageFileInvalid) {
            if (isSuccess) {
                boolean updateToken = false;

                // Get current token
                String currentToken = getGroupIconToken();
                // Nothing changes when the token already equals this id.
                if (TextUtils.isEmpty(currentToken) || !imageDataId.equals(currentToken)) {
                    // Check if the base64 encoded data in the database matches the token
                    String base64EncodedData = getEncodedGroupIcon();
                    // A token is accepted only if the stored data is empty or its MD5 equals the
                    // decoded id. Example: the stored data is Y, and a decode started earlier for
                    // data X finishes with id MD5(X); since MD5(X) differs from MD5(Y), the token
                    // is left alone.
                    if (TextUtils.isEmpty(base64EncodedData) || imageDataId.equals(MD5.calculateMD5(base64EncodedData))) {
                        updateToken = true;
                    }
                }

                if (updateToken) {
                    setGroupIconToken(imageDataId);
                }
            }
            // The invalid-file flag from ImageHelper is passed back unchanged, whether or not
            // decoding succeeded.
            return isImageFileInvalid;
        }

        @Override
        public boolean isWeakReference() {
            return false;
        }
    }
}
