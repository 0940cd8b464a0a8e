/*
 * Adds the auto-send-location and owner fields to the chat room wrapper, keeping a second, more
 * specifically typed reference to the same SDK room for those calls.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoom;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;

public class M800IMSingleUserChatRoomWrapper extends M800IMChatRoomWrapper implements IMSingleUserChatRoom {
    private IM800SingleUserChatRoom singleUserChatRoom;

    public M800IMSingleUserChatRoomWrapper(IM800SingleUserChatRoom imm800SingleUserChatRoom) {
        super(imm800SingleUserChatRoom);
        this.singleUserChatRoom = imm800SingleUserChatRoom;
    }

    @Override
    public boolean shouldAutoSendLocation() {
        return this.singleUserChatRoom.shouldAutoSendLocation();
    }

    @Override
    public String getOwnerID() {
        return this.singleUserChatRoom.getOwnerID();
    }

    /**
     * Appends this class's fields to the base description, so both toString here and the base
     * toString list the base fields first and these after them.
     */
    @Override
    protected String getRoomDescription() {
        return String.format("%s, shouldAutoSendLocation: %s, ownerId: %s",
            super.getRoomDescription(),
            shouldAutoSendLocation(),
            getOwnerID());
    }

    @Override
    public String toString() {
        return String.format("M800IMSingleUserChatRoomWrapper{ %s }", getRoomDescription());
    }
}
