/*
 * Exposes a single-user chat room's owner ID and auto-send-location flag.
 */
package com.domain.sinodynamic.tng.consumer.model.im.chatroom;

public interface IMSingleUserChatRoom {

    public String getOwnerID();

    public boolean shouldAutoSendLocation();

}
