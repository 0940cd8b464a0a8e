package com.elvavo.utils;

import java.util.concurrent.atomic.AtomicLong;

public class SystemClock {
    private static SystemClock instance = null;
    private AtomicLong serverTimeOffset = new AtomicLong(0);

    private SystemClock() {}

    public static synchronized SystemClock getInstance() {
        if (null == instance)
            instance = new SystemClock();
        return instance;
    }

    /**
     * The value returned is number of millisecond elapsed since January 1, 1970
     * UTC.
     *
     * @return long
     */
    public long currentTimeMillis() {
        return serverTimeOffset.get() + java.lang.System.currentTimeMillis();
    }

    /**
     * @param serverTimeMillis
     *            millisecond count since January 1, 1970 UTC
     */
    public void setServerTime(long serverTimeMillis) {
        serverTimeOffset.set(serverTimeMillis - java.lang.System.currentTimeMillis());
    }
}
