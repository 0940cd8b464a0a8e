/*
 * Has no level constructor, so it starts at ERROR until setLevel is called, and it passes messages
 * on with no prefix.
 */
package com.m800.sdk.call.internal.util.logging;

import com.m800.msme.api.Log;

/**
 * Logger that writes through the MSME log API.
 */
public class MsmeLogger extends AbstractLogger {

    @Override
    protected void printInfo(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    protected void printDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    protected void printWarning(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    protected void printError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    protected void printException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

}
