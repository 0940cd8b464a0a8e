/*
 * Extends a chat message with the call's type, media, result code and duration.
 */
package com.domain.sinodynamic.tng.consumer.model.im.message.type.call;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

public interface IMCallMessage extends IMMessage {

    public CallType getCallType();

    public CallMedia getCallMedia();

    public int getCallResult();

    public long getDuration();

}
