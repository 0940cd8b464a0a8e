package com.m800.sdk.call.internal;

/**
 * A user of the call engine (the SDK's own call manager, or another module); while its call is
 * alive the engine is not given to anyone else. Its call state is what the media controllers
 * consult.
 */
public interface CallEngineUser extends CallSessionStateManager {
    @Override
    boolean isCallAlive();

    @Override
    boolean isTalking();
}
