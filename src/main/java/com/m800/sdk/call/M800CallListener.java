package com.m800.sdk.call;

import java.util.Set;

/**
 * Applications can listen to call events via {@link M800CallListener}
 */
public interface M800CallListener {

    /**
     * Called when receiving an incoming call.
     *
     * @param session Call session
     */
    void onIncomingCall(IM800CallSession session);

    /**
     * Called when making a new outgoing call
     *
     * @param session Call session
     */
    void onOutgoingCall(IM800CallSession session);

    /**
     * Called when a call is missed.
     *
     * @param callerId Caller Id
     * @param callId Call Id
     * @param mediaSet Media set
     */
    void onMissedCall(String callerId, String callId, Set<IM800CallSession.Media> mediaSet);

    /**
     * Called when a call could not be created. Gives an int reason plus the remote user, remote
     * device and direction.
     */
    void onCreateCallFailed(int reason, String remoteUserId, String remoteDeviceId, IM800CallSession.Direction callDirection);

    /**
     *
     * Called when application did not have specific permission required.
     *
     * @param callInfo Pending call info.
     * @param missingPermissions A list of missing permissions.
     */
    void onMissAppPermissions(M800PendingCallInfo callInfo, String[] missingPermissions);
}
