package com.elvavo.utils;

import com.elvavo.Log;

/**
 * Logger that writes through the SDK's Log (and so honours its log level).
 */
public class ElvavoLogger implements Logger {

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void e(String tag, Throwable tr) {
        Log.e(tag, tr == null ? null : tr.getMessage(), tr);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
