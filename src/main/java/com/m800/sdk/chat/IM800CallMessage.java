package com.m800.sdk.chat;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;

public interface IM800CallMessage extends IM800ChatMessage {
    /**
     * Compare getCallResult() against this value to detect a missed call; no other result codes
     * are defined in this interface.
     */
    int CALL_RESULT_MISSED = 10;

    /**
     * Get the media type of the call.
     * @return The media type of the call.
     */
    M800CallMedia getCallMedia();


    /**
     * Get the type of the call.
     * @return The type of the call.
     */
    M800CallType getCallType();

    /**
     * Call duration.
     * @return Duration of the call.
     */
    long getDuration();

    /**
     * @return Call result, {@link #CALL_RESULT_MISSED} for a missed call.
     */
    int getCallResult();
}
