/*
 * Extends the generic message wrapper with the call-specific fields of an SDK call message. It
 * converts the SDK's call type and call media enums to the domain enums that have the same
 * constant names.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.CallMedia;
import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.CallType;
import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.IMCallMessage;
import com.m800.sdk.chat.IM800CallMessage;

public class M800IMCallMessageWrapper extends M800IMMessageWrapper implements IMCallMessage {
    private IM800CallMessage callMessage;

    public M800IMCallMessageWrapper(IM800CallMessage msg) {
        super(msg);
        this.callMessage = msg;
        if (callMessage == null) {
            throw new IllegalStateException("IM800CallMessage cannot be null");
        }
    }

    @Override
    public long getDuration() {
        return callMessage.getDuration();
    }

    @Override
    public int getCallResult() {
        return callMessage.getCallResult();
    }

    /**
     * Mapping is by constant name, so each SDK CallType name must exist in the domain CallType, or
     * valueOf throws IllegalArgumentException; getCallMedia follows the same rule.
     */
    @Override
    public CallType getCallType() {
        return CallType.valueOf(callMessage.getCallType().name());
    }

    public CallMedia getCallMedia() {
        return CallMedia.valueOf(callMessage.getCallMedia().name());
    }

    /**
     * toString calls each getter, so it throws wherever they would, for example on an enum name
     * that has no match.
     */
    @Override
    public String toString() {
        return "M800IMCallMessageWrapper{" +
                " id=" + this.getID() +
                ", duration=" + this.getDuration() + ", CallResult: " + this.getCallResult() + ", CallType: " + this.getCallType() + ", CallMedia: " + this.getCallMedia() +
                ',' +
                '}';
    }
}
