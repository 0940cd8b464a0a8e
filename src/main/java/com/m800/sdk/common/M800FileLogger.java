/*
 * Routes Elvavo and Smack logging calls into one SLF4J logger, so SDK and XMPP log lines can reach
 * the file set up by Logback. createInstance returns null when the SLF4J factory class cannot be
 * loaded, so callers must check the result before installing it. Every level, including errors, is
 * written at SLF4J debug level. The original level survives only as the letter prefix in the
 * formatted text. Each overload that takes a Throwable appends a newline and the full stack trace
 * to the message. The info, warn and error aliases forward to the short-named methods.
 */
package com.m800.sdk.common;

import com.elvavo.Log;

import de.measite.smack.FileLogProxySmack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends Elvavo and Smack log calls to an SLF4J logger in logcat style. For example, d("Chat", "hi")
 * writes " D/Chat:  hi".
 */
class M800FileLogger implements Log.ElvavoFileLogProxy, FileLogProxySmack {
    private static final String VERBOSE_FORMAT = " V/%s:  %s";
    private static final String INFO_FORMAT = " I/%s:  %s";
    private static final String DEBUG_FORMAT = " D/%s:  %s";
    private static final String WARN_FORMAT = " W/%s:  %s";
    private static final String ERROR_FORMAT = " E/%s:  %s";

    /**
     * Set only by createInstance. An instance built any other way would have a null logger.
     */
    private Logger logger;

    /**
     * Returns null instead of throwing when SLF4J is not loadable.
     */
    public static M800FileLogger createInstance() {
        M800FileLogger fileLogger = null;
        final String CLASS_LOGGER_FACTORY = "org.slf4j.LoggerFactory";

        if (isClassLoaded(CLASS_LOGGER_FACTORY)) {
            fileLogger = new M800FileLogger();
            fileLogger.logger = LoggerFactory.getLogger(M800FileLogger.class);
        } else {
            android.util.Log.w(DEBUG_FORMAT, "Cannot initialize M800SDK file logger: '" + CLASS_LOGGER_FACTORY + "' is not loaded.");
        }

        return fileLogger;
    }

    private M800FileLogger() {

    }

    private static boolean isClassLoaded(String className) {
        boolean exist = true;

        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            exist = false;
        }

        return exist;
    }

    @Override
    public int v(String tag, String msg) {
        // Written at debug regardless of level, so the file logger's threshold must admit debug
        // for any of these lines to appear. The return value is always 0.
        logger.debug(String.format(VERBOSE_FORMAT, tag, msg));
        return 0;
    }

    @Override
    public int v(String tag, String msg, Throwable e) {
        // getStackTraceString renders the trace text that follows the message on a new line.
        logger.debug(String.format(VERBOSE_FORMAT, tag, msg + "\n" + android.util.Log.getStackTraceString(e)));
        return 0;
    }

    @Override
    public int i(String tag, String msg) {
        logger.debug(String.format(INFO_FORMAT, tag, msg));
        return 0;
    }

    @Override
    public int i(String tag, String msg, Throwable e) {
        logger.debug(String.format(INFO_FORMAT, tag, msg + "\n" + android.util.Log.getStackTraceString(e)));
        return 0;
    }

    @Override
    public int d(String tag, String msg) {
        logger.debug(String.format(DEBUG_FORMAT, tag, msg));
        return 0;
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        logger.debug(String.format(DEBUG_FORMAT, tag, msg + "\n" + android.util.Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int w(String tag, String msg) {
        logger.debug(String.format(WARN_FORMAT, tag, msg));
        return 0;
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        logger.debug(String.format(WARN_FORMAT, tag, msg + "\n" + android.util.Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int e(String tag, String msg) {
        logger.debug(String.format(ERROR_FORMAT, tag, msg));
        return 0;
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        logger.debug(String.format(ERROR_FORMAT, tag, msg + "\n" + android.util.Log.getStackTraceString(tr)));
        return 0;
    }

    /**
     * Interface aliases that delegate, so their formatting and return value match i, w and e
     * exactly.
     */
    @Override
    public int info(String tag, String msg) {
        return i(tag, msg);
    }

    @Override
    public int warn(String tag, String msg) {
        return w(tag, msg);
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        return e(tag, msg, tr);
    }

    @Override
    public int error(String tag, String msg) {
        return e(tag, msg);
    }
}
