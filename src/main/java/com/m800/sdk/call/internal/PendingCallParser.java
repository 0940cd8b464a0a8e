package com.m800.sdk.call.internal;

import android.os.Bundle;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800PendingCallInfo;

import java.util.Set;

/**
 * Class that parse pending call from a {@link android.os.Bundle}.
 */
public interface PendingCallParser {

    /**
     * @return True if a bundle contains pending call info.
     */
    boolean isPendingCall(Bundle extras);

    /**
     * @return True if a bundle contains call ID.
     */
    boolean hasCallId(Bundle extras);

    /**
     * @return True if a bundle contains push calls.
     */
    boolean isPushCall(Bundle extras);


    /**
     * @return True if a bundle contains missed call.
     */
    boolean isMissedCall(Bundle extras);

    /**
     * Parse pending call info from bundle.
     * @param extras
     * @return Parsed pending call info.
     */
    M800PendingCallInfo parsePendingCallInfo(Bundle extras);

    /**
     * Parse medias from bundle.
     * @param extras
     * @return Parsed medias.
     */
    Set<IM800CallSession.Media> parseMedias(Bundle extras);
}
