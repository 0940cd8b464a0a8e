package com.m800.sdk.chat.custom;

import com.m800.sdk.chat.IM800ChatRoom;

import java.util.Map;

/**
 * A chat room carrying application-defined attributes.
 */
public interface IM800CustomChatRoom extends IM800ChatRoom {
    Map<String, String> getCustomAttributes();

    String getCustomAttribute(String key);

    void setCustomAttribute(String key, String value);
}
