package com.m800.verification.internal.util;

/**
 * Level-filtered logging. Levels follow android.util.Log (2 verbose ... 6 error); a message is
 * written when its level is at least the log level.
 */
public abstract class Logger {
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;

    private volatile int logLevel;

    public Logger() {
        this(INFO);
    }

    public Logger(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    private boolean enabled(int level) {
        return level >= logLevel;
    }

    protected abstract void logInfo(String tag, String message);

    protected abstract void logDebug(String tag, String message);

    protected abstract void logWarning(String tag, String message);

    protected abstract void logError(String tag, String message);

    protected abstract void logError(String tag, String message, Exception exception);

    public void verbose(String tag, String message) {
        if (enabled(VERBOSE)) logDebug(tag, message);
    }

    public void debug(String tag, String message) {
        if (enabled(DEBUG)) logDebug(tag, message);
    }

    public void log(String tag, String message) {
        debug(tag, message);
    }

    public void info(String tag, String message) {
        if (enabled(INFO)) logInfo(tag, message);
    }

    public void warn(String tag, String message) {
        if (enabled(WARN)) logWarning(tag, message);
    }

    public void error(String tag, String message) {
        if (enabled(ERROR)) logError(tag, message);
    }

    public void logError(String tag, String message, Throwable throwable) {
        if (enabled(ERROR)) logError(tag, message + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    public void error(String tag, String message, Exception exception) {
        if (enabled(ERROR)) logError(tag, String.valueOf(message), exception);
    }
}
