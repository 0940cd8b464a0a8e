/*
 * Snapshot of a stored chat room row. The constructor reads each column once into fields and
 * converts the stored type through ChatRoomTypeConverter. The getters return those fields without
 * going back to the database, so later changes to the row are not reflected.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.database.DBChatRoom;

import java.util.Date;

class M800ChatRoomImpl implements IM800ChatRoom {

    private String roomId;
    private ChatRoomType chatRoomType;
    private Date creationDate;
    private Date lastUpdateDate;
    private String draftMessage;
    private int unreadCount;

    M800ChatRoomImpl(DBChatRoom dbChatRoom) {
        setRoomId(dbChatRoom.getRoomId());
        // An unknown or null stored type becomes INVALID instead of failing construction.
        setChatRoomType(ChatRoomTypeConverter.convertChatRoomType(dbChatRoom.getType()));
        // The Date references are stored and returned as they are, so a caller that mutates a
        // returned Date changes this object's value.
        setCreationDate(dbChatRoom.getCreateDate());
        setLastUpdateDate(dbChatRoom.getLastUpdate());
        setDraftMessage(dbChatRoom.getMessageDraft());
        setUnreadCount(dbChatRoom.getUnreadCount());
    }

    /**
     * Package access, unlike the other setters, lets code in this package change the id after
     * construction.
     */
    void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    private void setChatRoomType(ChatRoomType chatRoomType) {
        this.chatRoomType = chatRoomType;
    }

    private void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    private void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    private void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    private void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public String getRoomID() {
        return roomId;
    }

    @Override
    public ChatRoomType getChatRoomType() {
        return chatRoomType;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public String getDraftMessage() {
        return draftMessage;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }
}
