/*
 * Gives one lazily created CacheProvider for the process, which reports its Cache as a singleton.
 * It still needs init with a producer before generate.
 */
package com.domain.sinodynamic.tng.consumer.provider;

import com.domain.sinodynamic.tng.consumer.interfacee.Cache;

public class CacheProvider extends BaseProvider<Cache, ObjectProducer<Cache>> {
    private static CacheProvider provider;

    public static CacheProvider getProvider() {
        if (provider == null) {
            provider = new CacheProvider();
        }
        return provider;
    }

    @Override
    public boolean isProducedASingleton() {
        return true;
    }
}
