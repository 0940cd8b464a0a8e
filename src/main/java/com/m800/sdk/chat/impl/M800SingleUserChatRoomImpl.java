/*
 * Single user chat room that copies the location-sending flag and owner id from the database
 * record at construction, so its getters return those values.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.elvavo.database.DBChatRoom;

class M800SingleUserChatRoomImpl extends M800ChatRoomImpl implements IM800SingleUserChatRoom {
    private boolean autoSendLocation;
    private String ownerId;

    M800SingleUserChatRoomImpl(DBChatRoom chatRoom) {
        super(chatRoom);
        autoSendLocation = chatRoom.getLocationStatus();
        ownerId = chatRoom.getOwnerID();
    }

    @Override
    public boolean shouldAutoSendLocation() {
        return autoSendLocation;
    }

    @Override
    public String getOwnerID() {
        return ownerId;
    }
}
