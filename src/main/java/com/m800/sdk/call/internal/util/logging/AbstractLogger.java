/*
 * Gives each logger a numeric threshold that uses Android's log-level values and defaults to
 * ERROR. Each public method forwards to a subclass print method only when the threshold is at or
 * below that severity.
 */
package com.m800.sdk.call.internal.util.logging;

import android.util.Log;

public abstract class AbstractLogger {

    // Severity number is the same as  Android log level
    // DEBUG = 3
    // INFO = 4
    // WARN = 5
    // ERROR = 6

    private int level = Log.ERROR;

    public AbstractLogger() {
    }

    public AbstractLogger(int level) {
        this.level = level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Example: at level INFO (4), 4 <= 3 is false, so this returns false and debug output is
     * dropped, while info, warning and error are printed.
     */
    public final boolean isDebugEnabled() {
        return this.level <= Log.DEBUG;
    }

    public final void info(String tag, String message) {
        if (this.level <= Log.INFO) {
            printInfo(tag, message);
        }
    }

    public final void debug(String tag, String message) {
        if (this.level <= Log.DEBUG) {
            printDebug(tag, message);
        }
    }

    public final void warning(String tag, String message) {
        if (this.level <= Log.WARN) {
            printWarning(tag, message);
        }
    }

    public final void error(String tag, String message) {
        if (this.level <= Log.ERROR) {
            printError(tag, message);
        }
    }

    /**
     * Uses the same ERROR threshold as error; with the default level, only these two methods
     * produce output.
     */
    public final void errorWithException(String tag, String message, Exception e) {
        if (this.level <= Log.ERROR) {
            printException(tag, message, e);
        }
    }

    protected abstract void printInfo(String tag, String message);

    protected abstract void printException(String tag, String message, Exception e);

    protected abstract void printDebug(String tag, String message);

    protected abstract void printWarning(String tag, String message);

    protected abstract void printError(String tag, String message);
}
