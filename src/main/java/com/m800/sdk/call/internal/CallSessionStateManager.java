package com.m800.sdk.call.internal;

/**
 * Provide extra states about current IM800CallSession
 *
 */
public interface CallSessionStateManager {

    /**
     * Check if the call is currently alive
     */
    boolean isCallAlive();

    /**
     * Check if the call is currently talking
     */
    boolean isTalking();
}
