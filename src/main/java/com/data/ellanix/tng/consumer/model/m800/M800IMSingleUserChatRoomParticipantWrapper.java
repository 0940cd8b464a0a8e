/*
 * Exposes the JID of an SDK single-user chat room participant through the domain interface,
 * returning null instead of throwing when no participant was supplied.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;

public class M800IMSingleUserChatRoomParticipantWrapper implements IMSingleUserChatRoomParticipant {
    private IM800SingleUserChatRoomParticipant participant;

    public M800IMSingleUserChatRoomParticipantWrapper(IM800SingleUserChatRoomParticipant participant) {
        this.participant = participant;
    }

    @Override
    public String getJID() {
        return (participant != null) ?
            participant.getJID() :
            null;
    }
}
