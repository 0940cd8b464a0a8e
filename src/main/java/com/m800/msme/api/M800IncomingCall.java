package com.m800.msme.api;

/**
 * A call placed by a remote user to this client.
 */
public interface M800IncomingCall extends M800Call {

    /**
     * Answers the ringing call.
     */
    void answer();

    /**
     * Declines the ringing call.
     *
     * @param reason reason given to the caller.
     */
    void reject(String reason);
}
