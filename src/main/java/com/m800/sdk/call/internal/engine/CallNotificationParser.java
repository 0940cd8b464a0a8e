package com.m800.sdk.call.internal.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.M800CallNotification;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.call.internal.PendingCallParser;

import java.util.EnumSet;
import java.util.Set;

/**
 * Reads call pushes for CallManagerImpl.dispatch, whose handlers check, in order:
 * isPendingCall (an incoming-call push: ring), isPushCall (a missed-call push with status 200: the
 * call was answered on another device, so an unanswered session here is ended without a missed
 * call), hasCallId (a missed-call push naming its call: report a missed call) and isMissedCall (any
 * other missed-call push: end the session).
 */
class CallNotificationParser implements PendingCallParser {
    private static final String ANSWERED_ELSEWHERE = "200";

    @Override
    public boolean isPendingCall(Bundle extras) {
        return M800CallNotification.isIncomingCallNotification(extras);
    }

    @Override
    public boolean hasCallId(Bundle extras) {
        return M800CallNotification.isMissedCallNotification(extras) && !TextUtils.isEmpty(getCallId(extras));
    }

    @Override
    public boolean isPushCall(Bundle extras) {
        return M800CallNotification.isMissedCallNotification(extras)
                && ANSWERED_ELSEWHERE.equals(get(extras, "s", "statusCode"));
    }

    @Override
    public boolean isMissedCall(Bundle extras) {
        return M800CallNotification.isMissedCallNotification(extras);
    }

    @Override
    public M800PendingCallInfo parsePendingCallInfo(Bundle extras) {
        return new M800PendingCallInfo.Builder()
                .setRemoteUserId(get(extras, "f", "caller"))
                .setDirection(IM800CallSession.Direction.Incoming)
                .setCallType(IM800CallSession.CallType.Onnet)
                .setMedias(parseMedias(extras))
                .build();
    }

    /**
     * "m" or "media" lists the medias separated by "|", e.g. "audio|video"; audio when absent.
     */
    @Override
    public Set<IM800CallSession.Media> parseMedias(Bundle extras) {
        Set<IM800CallSession.Media> medias = EnumSet.noneOf(IM800CallSession.Media.class);
        String media = get(extras, "m", "media");
        if (media != null) {
            for (String token : media.split("\\|")) {
                if ("audio".equalsIgnoreCase(token)) {
                    medias.add(IM800CallSession.Media.AUDIO);
                } else if ("video".equalsIgnoreCase(token)) {
                    medias.add(IM800CallSession.Media.VIDEO);
                }
            }
        }
        if (medias.isEmpty()) {
            medias.add(IM800CallSession.Media.AUDIO);
        }
        return medias;
    }

    private String getCallId(Bundle extras) {
        return get(extras, "c", "callId");
    }

    private static String get(Bundle extras, String shortKey, String longKey) {
        String value = extras.getString(shortKey);
        return TextUtils.isEmpty(value) ? extras.getString(longKey) : value;
    }
}
