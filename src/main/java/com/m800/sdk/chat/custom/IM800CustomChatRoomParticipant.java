package com.m800.sdk.chat.custom;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

import java.util.Map;

/**
 * A member of a custom chat room, with application-defined attributes.
 */
public interface IM800CustomChatRoomParticipant extends IM800ChatRoomParticipant {
    String getParticipantId();

    Map<String, String> getCustomAttributes();

    String getCustomAttribute(String name);

    void setCustomAttribute(String name, String value);
}
