/*
 * Presents an SDK chat room through the domain IMChatRoom interface. It produces a text
 * description that subclasses extend by overriding getRoomDescription, which toString builds on.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.m800.sdk.chat.IM800ChatRoom;

import java.util.Date;

public class M800IMChatRoomWrapper implements IMChatRoom {
    private IM800ChatRoom chatRoom;

    /**
     * A null room is accepted, but only getRoomID guards against it; the other getters and
     * toString need a non-null room.
     */
    public M800IMChatRoomWrapper(IM800ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    @Override
    public String getRoomID() {
        return chatRoom != null ?
                chatRoom.getRoomID() :
                null;
    }

    @Override
    public ChatRoomType getChatRoomType() {
        // The type is converted by constant name, so an SDK room type with no matching domain
        // ChatRoomType makes valueOf throw IllegalArgumentException.
        return ChatRoomType.valueOf(this.chatRoom.getChatRoomType().name());
    }

    @Override
    public Date getCreationDate() {
        return this.chatRoom.getCreationDate();
    }

    @Override
    public Date getLastUpdateDate() {
        return this.chatRoom.getLastUpdateDate();
    }

    @Override
    public String getDraftMessage() {
        return this.chatRoom.getDraftMessage();
    }

    @Override
    public int getUnreadCount() {
        return this.chatRoom.getUnreadCount();
    }

    protected String getRoomDescription() {
        return String.format("roomID: %s, chatRoomType: %s creationDate: %s lastUpdateDate: %s getDraftMessage: %s getUnreadCount: %s",
            getRoomID(), getChatRoomType(), getCreationDate(), getLastUpdateDate(), getDraftMessage(), getUnreadCount());
    }

    @Override
    public String toString() {
        return String.format("M800IMChatRoomWrapper{ %s }", getRoomDescription());
    }
}
