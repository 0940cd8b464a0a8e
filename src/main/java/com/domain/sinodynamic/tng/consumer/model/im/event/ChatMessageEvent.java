/*
 * Pairs a message with whether it is newly incoming, newly outgoing or has changed data; both
 * values are set once in the constructor and only read afterwards.
 */
package com.domain.sinodynamic.tng.consumer.model.im.event;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

public class ChatMessageEvent {
    public enum EventType {
        NEW_INCOMING,
        NEW_OUTGOING,
        CHAT_MSG_DATA_CHANGED
    }

    private EventType mEventType;
    private IMMessage mIMMessage;

    /**
     * Stores both arguments as given, without checking either for null.
     */
    public ChatMessageEvent(EventType eventType, IMMessage imMessage) {
        this.mEventType = eventType;
        this.mIMMessage = imMessage;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public IMMessage getIMMessage() {
        return mIMMessage;
    }

    @Override
    public String toString() {
        return "ChatMessageEvent{" +
                "mEventType=" + mEventType +
                ", mIMMessage=" + mIMMessage +
                '}';
    }
}
