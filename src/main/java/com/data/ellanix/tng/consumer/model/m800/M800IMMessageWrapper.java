/*
 * Base adapter that presents any SDK chat message as a domain IMMessage; the text, media and call
 * wrappers extend it and reuse its identity, time and direction accessors. The wrapped message is
 * required at construction. Direction, status and content type are translated into domain enums by
 * constant name.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.m800.sdk.chat.IM800ChatMessage;

import java.util.Date;

public class M800IMMessageWrapper implements IMMessage {
    private IM800ChatMessage message;

    public M800IMMessageWrapper(IM800ChatMessage message) {
        this.message = message;
        if (message == null) {
            throw new IllegalStateException("IM800ChatMessage cannot be null");
        }
    }

    public IM800ChatMessage getDelegate() {
        return message;
    }

    @Override
    public Date getCreateTime() {
        return message.getDate();
    }

    @Override
    public boolean sendFromMyself() {
        // Derived from getDirection, so a direction that the domain enum cannot name throws
        // IllegalArgumentException here too, rather than returning false.
        return getDirection().equals(IMMessageDirection.Outgoing);
    }

    @Override
    public IMMessageStatus getMessageStatus() {
        return IMMessageStatus.valueOf(this.message.getStatus().name());
    }

    @Override
    public String getID() {
        return this.message.getMessageID();
    }

    @Override
    public String getContainerID() {
        return this.message.getRoomID();
    }

    public String getSenderID(){
        return this.message.getSenderJID();
    }

    public String getRecipientID(){
        return this.message.getRecipientJID();
    }

    @Override
    public IMMessageDirection getDirection() {
        // Unlike the other mappings, this one uses toString rather than name(), so it depends on
        // the SDK direction's string form matching a domain constant such as Outgoing.
        return IMMessageDirection.valueOf(this.message.getDirection().toString());
    }

    @Override
    public ContentType getContentType() {
        return ContentType.valueOf(this.message.getContentType().name());
    }


    @Override
    public String toString() {
        return "M800IMMessageWrapper{" +
                "CreateTime=" + this.getCreateTime() +
                ", ID=" + this.getID() +
                ", ContainerID=" + this.getContainerID() +
                '}';
    }
}
