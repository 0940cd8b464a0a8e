package com.m800.sdk.chat.sms;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

/**
 * The recipient of an SMS chat room.
 */
public interface IM800SMSChatRoomParticipant extends IM800ChatRoomParticipant {
    String getPhoneNumber();
}
