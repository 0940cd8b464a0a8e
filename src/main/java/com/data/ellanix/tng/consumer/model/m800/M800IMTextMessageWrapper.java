/*
 * Adds the message text of an SDK text chat message to the generic message wrapper and includes
 * that text in toString alongside the base identity fields.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.m800.sdk.chat.IM800TextChatMessage;

public class M800IMTextMessageWrapper extends M800IMMessageWrapper implements IMTextMessage {
    private IM800TextChatMessage textMessage;

    public M800IMTextMessageWrapper(IM800TextChatMessage msg) {
        super(msg);
        this.textMessage = msg;
        if (this.textMessage == null) {
            throw new IllegalStateException("IM800TextChatMessage cannot be null");
        }
    }

    public String getStrMessage() {
        return textMessage.getText();
    }

    /**
     * Rebuilds the base fields itself instead of calling super.toString, so changes to the base
     * format do not show up here.
     */
    @Override
    public String toString() {
        return "M800IMTextMessageWrapper{" +
                "CreateTime=" + this.getCreateTime() +
                ", ID=" + this.getID() +
                ", ContainerID=" + this.getContainerID() +
                ", mMsg: " + this.getStrMessage() +
                '}';
    }
}
