/*
 * Sends each permitted message to Android's Log at the matching priority, with a fixed prefix
 * added to the message.
 */
package com.m800.sdk.call.internal.util.logging;

import android.util.Log;

public class AndroidLogger extends AbstractLogger {

    /**
     * Added before every message, but not the tag, so filtering by tag is unchanged.
     */
    private static final String PREFIX = "[M800SDKCall] ";

    public AndroidLogger() {
        super();
    }

    public AndroidLogger(int level) {
        super(level);
    }

    @Override
    protected void printInfo(String tag, String message) {
        Log.i(tag, PREFIX + message);
    }

    @Override
    protected void printDebug(String tag, String message) {
        Log.d(tag, PREFIX + message);
    }

    @Override
    protected void printWarning(String tag, String message) {
        Log.w(tag, PREFIX + message);
    }

    @Override
    protected void printError(String tag, String message) {
        Log.e(tag, PREFIX + message);
    }

    @Override
    protected void printException(String tag, String message, Exception e) {
        Log.e(tag, PREFIX + message, e);
    }
}
