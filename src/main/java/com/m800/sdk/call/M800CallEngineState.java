package com.m800.sdk.call;

/**
 * State of the call engine, reported by {@link M800CallSessionManager#getCallEngineState()}.
 */
public enum M800CallEngineState {
    STOPPED, STARTING, STARTED
}
