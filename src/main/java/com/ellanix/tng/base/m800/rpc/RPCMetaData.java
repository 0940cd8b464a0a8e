package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;

/**
 * Provide Meta Data to help Engine use
 */
public interface RPCMetaData {

    boolean isAppInForeground();

    /**
     * May be null; the handlers then send at once and skip caching.
     */
    Intent getControlIntent();
    <T> T getExtraFromControlIntent(String key, Class<T> typeClass);
}
