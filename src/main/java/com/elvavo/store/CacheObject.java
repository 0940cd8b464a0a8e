package com.elvavo.store;

import android.os.SystemClock;

/**
 * Cache object wrapper that contains a cached result and timestamp of the cached
 * result.
 */
class CacheObject {
    public final Object cachedObject;
    /**
     * The timestamp comes from SystemClock.elapsedRealtime, which is the time since boot,
     * not wall-clock time.
     */
    public final long objectTimestamp = SystemClock.elapsedRealtime();

    public CacheObject(Object object) {
        cachedObject = object;
    }

    /**
     * Checks if the object is valid at the moment.
     *
     * @param nExpirationMillis Maximum allowed time since cached result was stored.
     * @return <code>true</code> if the cache result is valid, otherwise <code>false</code>.
     */
    public boolean isValid(long nExpirationMillis) {
        // Valid only while the elapsed amount is strictly below the limit, so a limit of zero or
        // less is never valid.
        return SystemClock.elapsedRealtime() - objectTimestamp < nExpirationMillis;
    }

}
