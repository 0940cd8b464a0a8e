package com.m800.sdk.chat;

/**
 * A media message that expires: getTTL gives its time to live.
 */
public interface IM800EphemeralChatMessage extends IM800ChatMessage {
    long getTTL();
}
