/*
 * Read-only snapshot of a multi-user chat room, filled once from its DBChatRoom row and its
 * property map. All setters are private and are called only from the constructor, so a changed
 * room needs a new instance. The icon files are resolved only when the group image property is
 * non-empty.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.M800RoomNotificationStatus;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.database.DBChatRoom;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.util.Map;

class M800MultiUserChatRoomImpl extends M800ChatRoomImpl implements IM800MultiUserChatRoom {

    private String roomName;
    private String themeId;
    private String ownerJid;
    private File roomIcon;
    private File roomIconThumbnail;
    private boolean readOnly;
    private boolean smartNotificationEnabled;
    private boolean roomIconPresent;
    private boolean autoSendLocation;
    private M800RoomNotificationStatus roomNotificationStatus;

    /**
     * attributes must not be null, because the constructor calls get on it unconditionally.
     */
    M800MultiUserChatRoomImpl(DBChatRoom dbChatRoom, Map<String, String> attributes) {
        super(dbChatRoom);

        setRoomName(dbChatRoom.getRoomName());
        setReadOnly(dbChatRoom.isReadOnly());
        setAutoSendLocation(dbChatRoom.getLocationStatus());
        setOwnerJid(dbChatRoom.getOwnerID());
        // Theme and image values are looked up by getPropertyName(), while notification and smart
        // notification values are looked up by the enum constant's name(). The map must use
        // whichever key each lookup expects.
        setThemeId(attributes.get(ElvavoChatRoomProperty.theme.getPropertyName()));
        setRoomNotificationStatus(
                M800RoomNotificationStatus.fromAttribute(attributes.get(ElvavoChatRoomProperty.notification.name()))
        );
        // Smart notification is on only when the stored value equals the ON value. Because equals
        // is called on the constant, a missing property gives false rather than an exception.
        setSmartNotificationEnabled(ElvavoMUC.NotificationStatus.ON.getValue().equals(
                attributes.get(ElvavoChatRoomProperty.smartNotification.name()))
        );
        // Icon presence depends on the groupImage property being non-empty, but the files below
        // are resolved from groupImageToken instead.
        setRoomIconPresent(
                !TextUtils.isEmpty(attributes.get(ElvavoChatRoomProperty.groupImage.getPropertyName()))
        );
        // Without an icon, roomIcon and roomIconThumbnail stay null.
        if (hasRoomIcon()) {
            String imageToken = attributes.get(ElvavoChatRoomProperty.groupImageToken.getPropertyName());
            // The full-size file and the micro-size file are resolved from the same token, one for
            // each cache type.
            setRoomIcon(ImageHelper.getImageFileByBase64DataToken(imageToken, ImageHelper.ImageCacheType.FULL));
            setRoomIconThumbnail(ImageHelper.getImageFileByBase64DataToken(imageToken, ImageHelper.ImageCacheType.MICRO));
        }
    }

    private void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    private void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    private void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void setSmartNotificationEnabled(boolean smartNotificationEnabled) {
        this.smartNotificationEnabled = smartNotificationEnabled;
    }

    private void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    private void setRoomIcon(File roomIcon) {
        this.roomIcon = roomIcon;
    }

    private void setRoomIconThumbnail(File roomIconThumbnail) {
        this.roomIconThumbnail = roomIconThumbnail;
    }

    private void setRoomIconPresent(boolean roomIconPresent) {
        this.roomIconPresent = roomIconPresent;
    }

    private void setRoomNotificationStatus(M800RoomNotificationStatus roomNotificationStatus) {
        this.roomNotificationStatus = roomNotificationStatus;
    }

    private void setAutoSendLocation(boolean autoSendLocation) {
        this.autoSendLocation = autoSendLocation;
    }

    @Override
    public String getRoomName() {
        return roomName;
    }

    @Override
    public boolean hasRoomIcon() {
        return roomIconPresent;
    }

    @Override
    public String getOwnerJID() {
        return ownerJid;
    }

    @Override
    public M800RoomNotificationStatus getRoomNotificationStatus() {
        return roomNotificationStatus;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean isSmartNotificationEnabled() {
        return smartNotificationEnabled;
    }

    @Override
    public String getThemeID() {
        return themeId;
    }

    @Override
    public File getRoomIcon() {
        return roomIcon;
    }

    @Override
    public File getRoomIconThumbnail() {
        return roomIconThumbnail;
    }

    @Override
    public boolean shouldAutoSendLocation() {
        return autoSendLocation;
    }
}
