package com.m800.sdk.chat;

/**
 * A chat message carrying text.
 */
public interface IM800TextChatMessage extends IM800ChatMessage {
    String getText();
}
