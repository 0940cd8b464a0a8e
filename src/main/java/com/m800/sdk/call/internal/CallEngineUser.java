package com.m800.sdk.call.internal;

/**
 * A user of the call engine (the SDK's own call manager, or another module); while its call is
 * alive the engine is not given to anyone else.
 */
public interface CallEngineUser {
    boolean isCallAlive();

    boolean isTalking();
}
