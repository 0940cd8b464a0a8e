/*
 * Adapts the Log.FileLogProxy callbacks to an SLF4J logger. Each message is formatted with a
 * one-letter severity and the tag, and every severity is written through the SLF4J debug method.
 */
package com.m800.sdk.call.internal.util.logging;

import com.m800.msme.api.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The private constructor means instances come only from create, which sets the logger field.
 */
public class Slf4jFileLogger implements Log.FileLogProxy {
    private static final String INFO_FORMAT = " I/%s:  %s";
    private static final String DEBUG_FORMAT = " D/%s:  %s";
    private static final String WARN_FORMAT = " W/%s:  %s";
    private static final String ERROR_FORMAT = " E/%s:  %s";

    private Logger logger;

    private Slf4jFileLogger() {
    }

    /**
     * Returns null when SLF4J cannot be loaded; callers must handle a null proxy.
     */
    public static Slf4jFileLogger create() {
        Slf4jFileLogger slf4jFileLogger = null;
        if (isClassAvailable("org.slf4j.LoggerFactory")) {
            slf4jFileLogger = new Slf4jFileLogger();
            slf4jFileLogger.logger = LoggerFactory.getLogger(Slf4jFileLogger.class);
        } else
            android.util.Log.w(DEBUG_FORMAT, "Cannot initialize M800SDKCall file logger: 'org.slf4j.LoggerFactory' is not loaded.");

        return slf4jFileLogger;
    }

    /**
     * Class.forName both loads and initializes the class; only ClassNotFoundException is treated
     * as absence.
     */
    private static boolean isClassAvailable(final String className) {
        final boolean classFound;
        try {
            Class.forName(className);
            classFound = true;
        } catch (ClassNotFoundException e) {
            return false;
        }

        return classFound;
    }

    private int logInfo(final String tag, final String message) {
        // Example: tag "Call" and message "ok" become " I/Call:  ok"; the level appears only in
        // that letter, because the SLF4J call is always debug.
        logger.debug(String.format(INFO_FORMAT, tag, message));
        return 0;
    }

    private int logInfoWithStack(final String tag, final String message, final Throwable t) {
        // The stack trace follows the message after a newline, inside the same formatted entry.
        logger.debug(String.format(INFO_FORMAT, tag, message + "\n" + android.util.Log.getStackTraceString(t)));
        return 0;
    }

    private int logWarn(final String tag, final String message) {
        logger.debug(String.format(WARN_FORMAT, tag, message));
        return 0;
    }

    private int logWarnWithStack(final String tag, final String message, final Throwable t) {
        logger.debug(String.format(WARN_FORMAT, tag, message + "\n" + android.util.Log.getStackTraceString(t)));
        return 0;
    }

    private int logError(final String tag, final String message) {
        logger.debug(String.format(ERROR_FORMAT, tag, message));
        return 0;
    }

    private int logErrorWithStack(final String tag, final String message, final Throwable t) {
        logger.debug(String.format(ERROR_FORMAT, tag, message + "\n" + android.util.Log.getStackTraceString(t)));
        return 0;
    }

    /**
     * Each proxy method returns 0 whatever the outcome of the write.
     */
    @Override
    public int info(final String tag, final String message) {
        return logInfo(tag, message);
    }

    @Override
    public int info(final String tag, final String message, final Throwable t) {
        return logInfoWithStack(tag, message, t);
    }

    @Override
    public int warn(final String tag, final String message) {
        return logWarn(tag, message);
    }

    @Override
    public int warn(final String tag, final String message, final Throwable t) {
        return logWarnWithStack(tag, message, t);
    }

    @Override
    public int error(final String tag, final String message) {
        return logError(tag, message);
    }

    @Override
    public int error(final String tag, final String message, final Throwable t) {
        return logErrorWithStack(tag, message, t);
    }
}
