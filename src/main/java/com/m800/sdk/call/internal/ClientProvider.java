/*
 * Builds an M800 client through ClientFactory, first setting the static audio controls flag so the
 * client is created with it.
 */
package com.m800.sdk.call.internal;

import android.content.Context;

import com.m800.msme.client.ClientFactory;
import com.m800.msme.api.M800Client;

/**
 * The wrapper of ClientFactory
 *
 */
public class ClientProvider {

    /**
     * Create M800 client
     */
    public M800Client getClient(Context context, boolean isAudioControlsEnabled) {
        ClientFactory.setAudioControlsEnabled(isAudioControlsEnabled);
        return ClientFactory.createClient(context);
    }
}
