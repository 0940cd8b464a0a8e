package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallSession;

import java.util.Set;

/**
 * Session operations used inside the call package in addition to IM800CallSession.
 */
public interface InternalCallSession extends IM800CallSession {

    /**
     * Initiate the dialing process.
     */
    void dial(boolean oneTurnDtlsUsed);

    /**
     * Takes state from the given session into this one. CallSessionWrapper calls it on the
     * incoming session before swapping it in.
     */
    void copyStates(InternalCallSession session);

    /**
     * Get current call session listeners
     */
    Set<IM800CallSession.Listener> getSessionListeners();

    /**
     * Check if the call has been canceled.
     */
    boolean isCancelled();

    /**
     * Terminate the call session.
     */
    void terminate();

    /**
     * Start call begins talking timer
     */
    void callBeginTalking();

    /**
     * Mark whether the call has been reconciled.
     * @param isReconciled
     */
    void setIsReconciled(boolean isReconciled);

    /**
     * Whether the call has been reconciled
     */
    boolean isReconciled();

    /**
     *  Set whether the session should be force held.
     */
    void setIsForceHeld(boolean isForceHeld);
}
