/*
 * Adapter for IM800CallSession.Listener with empty bodies, so subclasses override only the
 * callbacks they need.
 */
package com.ellanix.tng.consumer.view.modern.call;

import com.m800.sdk.call.IM800CallSession;

public abstract class BaseCallSessionListener implements IM800CallSession.Listener {
    @Override
    public void onStateChange(IM800CallSession.State newState) {
    }

    @Override
    public void onSpeakerToggled(boolean isSpeakerEnabled) {

    }
}
