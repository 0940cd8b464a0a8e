package com.m800.msme.api;

import com.m800.msme.jni.StringMap;

/**
 * Receives the client's registration events and incoming calls.
 */
public interface M800ClientDelegate {

    void onClientInitialized(M800Client client, StringMap extraInfo);

    void onClientReady(M800Client client, StringMap extraInfo);

    void onClientNotReady(M800Client client, int reason, StringMap extraInfo);

    void onClientRegistered(M800Client client, StringMap extraInfo);

    void onIncomingCall(M800Client client, M800IncomingCall call, StringMap extraInfo);

    void onOodResponse(M800Client client, long type, long callId, short status, boolean delivered);

    /**
     * Two calls between the same users crossed; allowedCall goes on and rejectedCall is dropped.
     */
    void onCallReconcile(M800Client client, M800Call allowedCall, M800Call rejectedCall, boolean attacking,
                         StringMap extraInfo);
}
