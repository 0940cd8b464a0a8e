/*
 * Pairs a string name with a Servant class so that registration and lookup stay typed to the same
 * S.
 */
package com.domain.sinodynamic.tng.consumer.servant;

/**
 * 不同的servant有不同的key，一定要用final常量来做
 */

public class ServantKey<T extends Servant> {
    private Class<T> clazz;
    private String key;

    public ServantKey(String key, Class<T> clazz) {
        this.clazz = clazz;
        this.key = key;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // Hashes by name only; equals is inherited from Object.
        return key.hashCode();
    }
}
