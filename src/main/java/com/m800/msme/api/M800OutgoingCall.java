package com.m800.msme.api;

/**
 * A call placed by this client.
 */
public interface M800OutgoingCall extends M800Call {

    /**
     * Places the call.
     */
    void dial();

    /**
     * Cancels the call before it is answered.
     */
    void cancel();
}
