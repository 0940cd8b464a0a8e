/*
 * Sends each Logger level to the matching android.util.Log priority. The tag passes through
 * unchanged and every message gets a fixed prefix, so the SDK's lines can be filtered in logcat.
 */
package com.m800.verification.internal.util;

import android.util.Log;

public class AndroidLogger extends Logger {

    /**
     * Placed before the message text, not in the tag.
     */
    private static final String LOG_PREFIX = "[VerificationSDK] ";

    public AndroidLogger() {
        super();
    }

    /**
     * The level is stored by Logger, which decides which calls reach these methods.
     */
    public AndroidLogger(int logLevel) {
        super(logLevel);
    }

    @Override
    protected void logInfo(String tag, String message) {
        Log.i(tag, LOG_PREFIX + message);
    }

    @Override
    protected void logError(String tag, String message, Exception exception) {
        // Passing the exception lets Log append its stack trace to the entry.
        Log.e(tag, LOG_PREFIX + message, exception);
    }

    @Override
    protected void logDebug(String tag, String message) {
        Log.d(tag, LOG_PREFIX + message);
    }

    @Override
    protected void logWarning(String tag, String message) {
        Log.w(tag, LOG_PREFIX + message);
    }

    @Override
    protected void logError(String tag, String message) {
        Log.e(tag, LOG_PREFIX + message);
    }
}
