/*
 * Wraps a value with a flag telling whether it came from a cache; the flag starts false.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class Data<T> {
    private boolean mFromCache;
    /**
     * Set only by the constructor; there is no setter.
     */
    private T mValue;

    public Data(T value) {
        this.mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public boolean isFromCache() {
        return mFromCache;
    }

    public Data setFromCache(boolean isFromCache) {
        this.mFromCache = isFromCache;
        return this;
    }
}
