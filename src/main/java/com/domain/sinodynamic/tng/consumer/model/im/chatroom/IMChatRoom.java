package com.domain.sinodynamic.tng.consumer.model.im.chatroom;

import java.util.Date;

public interface IMChatRoom {

    public Date getCreationDate();

    public Date getLastUpdateDate();

    /**
     * get ID of the ChatRoom
     */
    public String getRoomID();

    /**
     * @return the unread message count of the chatRoom
     */
    public int getUnreadCount();

    /**
     * get draft message of the chatRoom
     */
    public String getDraftMessage();

    /**
     * @return the type of the chatRoom
     */
    public ChatRoomType getChatRoomType();

    /**
     * INVALID is a member like the others, so any switch over getChatRoomType() needs a branch for
     * it.
     */
    public static enum ChatRoomType {
        SYSTEM,
        SUC,
        MUC,
        SMS,
        CUSTOM,
        INVALID
    }

}
