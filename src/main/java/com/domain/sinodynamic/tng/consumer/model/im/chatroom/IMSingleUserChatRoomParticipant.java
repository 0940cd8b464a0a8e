/*
 * Exposes the JID that identifies a single-user chat room participant.
 */
package com.domain.sinodynamic.tng.consumer.model.im.chatroom;

public interface IMSingleUserChatRoomParticipant {

    public String getJID();

}
