/*
 * Builds a Cache for a mode: NORMAL returns the shared HybridCache instance, and MOCK or UAT throw
 * UnsupportedOperationException.
 */
package com.data.ellanix.tng.consumer.cache;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;

/**
 * Manager to manage cache in this app
 */
@Deprecated
public class CacheFactory extends BaseFactory<Cache, CacheFactory.CacheMode> {
    public CacheFactory() {
    }

    @Override
    public Cache generate(CacheMode appRepoMode) {
        // A null mode throws NullPointerException here, because equals is called on the argument.
        if (appRepoMode.equals(CacheMode.NORMAL)) {
            return HybridCache.getInstance();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public enum CacheMode {
        NORMAL,
        MOCK,
        UAT
    }
}
