/*
 * Routes log calls through a level gate to up to three sinks: a pluggable file logger, a pluggable
 * remote logger and the Android system log. Each public level method first checks that there is
 * something to log and that the static level is at or below its own priority. It then calls the
 * file proxy, then the remote proxy, and last android.util.Log, but only when
 * sEnabledDefaultAndroidLogger is true. The one-argument forms tag with LOG_TAG and prefix the
 * text sent to the file and Android sinks with the thread id and the caller's class, method and
 * line, found by walking the stack. The level and the sinks are static fields shared by the whole
 * process and read afresh on every call.
 */
package com.elvavo;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Android Log class wrapper.
 * Messages are forwarded to the optional file and remote loggers and, if enabled, to the Android logger.
 * You may use the following conditional block for statements that should only run while logging is enabled:
 *
 * if (com.elvavo.Log.isDebuggable()) {
 * ...
 * } else {
 * ...
 * }
 */
public final class Log {

    /**
     * Priorities match android.util.Log's constants. A message passes when the current level is
     * less than or equal to its priority.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    /**
     * NONE is far above ASSERT, so it suppresses every message, wtf included.
     */
    public static final int NONE = 100;

    /**
     * Used as the tag by the one-argument forms, and for every message sent to the remote proxy
     * whatever tag the caller passed.
     */
    private static final String LOG_TAG = "ElvavoCommonLog";

    /**
     * Android output is off by default; while it is false, every level method returns 0 even when
     * the proxies did log.
     */
    static public boolean sEnabledDefaultAndroidLogger = false;
    /**
     * Both proxies are optional and checked for null on each call, so they can be installed or
     * removed at any time; a null proxy is simply skipped.
     */
    static public ElvavoFileLogProxy sElvavoFileLogger = null;
    static public ElvavoRemoteLogProxy sElvavoRemoteLogger = null;

    /**
     * Starts at NONE, so nothing is logged anywhere until setLogLevel is called with a lower
     * level.
     */
    private static int logLevel = NONE;

    /** Sets desired log level. Log messages below this level will not be printed out */
    public static void setLogLevel(int lLevel) {
        // Only the seven constants are accepted; any other value, such as 1 or 8, throws
        // IllegalArgumentException and leaves the current level unchanged.
        switch (lLevel) {

            case VERBOSE:
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
            case ASSERT:
            case NONE:
                logLevel = lLevel;
                break;

            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + lLevel);
        }
    }

    private Log() {
    }

    public static int getLogLevel() {
        return logLevel == -1 ? NONE : logLevel;
    }

    /**
     * Get the stack trace as a String.
     * For example:
     * java.lang.Exception: Bang!
     * at com.example.MainActivity.onCreate(MainActivity.java:53)
     * at android.app.Activity.performCreate(Activity.java:5104)
     * at android.app.Activity.performCreate(Activity.java:5097)
     */
    public static String getStackTraceString(final Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }

    /**
     * Check whether logging is enabled, i.e. the log level is not NONE
     */
    public static boolean isDebuggable() {
        // True for any level below NONE, even ASSERT, where only wtf messages pass. It reflects
        // the runtime setting, not the build type.
        return getLogLevel() != NONE;
    }

    /**
     * Check whether the app is running on debug build
     */
    public static boolean isDebugBuild(Context context) {
        // Reads the debuggable flag from the application's manifest info, independent of the log
        // level set in this class.
        return ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** @see android.util.Log#v(String, String) */
    public static int v(@Nullable final String msg) {
        // The result stays 0 unless the Android logger is enabled; in that case it is the value
        // returned by android.util.Log.
        int result = 0;
        // Example: with the level at WARN (5), 5 <= VERBOSE (2) is false, so the call does nothing
        // and returns 0. A null msg is dropped the same way.
        if ((msg != null) && (getLogLevel() <= VERBOSE)) {
            if (sElvavoFileLogger != null) {
                // withCallerInfo is evaluated separately for each sink, so the stack is walked up
                // to three times per message. It must stay called directly from this method, or
                // the frame index used in appendCallerInfo would no longer land on the caller.
                sElvavoFileLogger.v(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.v(LOG_TAG, withCallerInfo(msg));
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.v(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#v(String, String) */
    public static int v(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= VERBOSE)) {
            if (sElvavoFileLogger != null) {
                // The file and Android sinks get the caller's tag, which may be null, and the
                // message is not prefixed with caller info.
                sElvavoFileLogger.v(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                // The remote proxy always receives LOG_TAG here rather than tag.
                sElvavoRemoteLogger.v(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.v(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#v(String, String, Throwable) */
    public static int v(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        // A null msg is allowed when a throwable is given, and the null is passed on to the sinks.
        if ((msg != null || tr != null) && (getLogLevel() <= VERBOSE)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.v(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                // The remote proxy's v has no throwable parameter, so tr reaches only the file and
                // Android sinks. The same holds for i, d and w.
                sElvavoRemoteLogger.v(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.v(tag, msg, tr);
        }

        return result;
    }

    /** @see android.util.Log#i(String, String) */
    public static int i(@Nullable final String msg) {
        int result = 0;
        // Passes at levels VERBOSE, DEBUG and INFO; with the level at WARN or above it is skipped.
        if ((msg != null) && (getLogLevel() <= INFO)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.i(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.i(LOG_TAG, withCallerInfo(msg));
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.i(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#i(String, String) */
    public static int i(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= INFO)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.i(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.i(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.i(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#i(String, String, Throwable) */
    public static int i(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        if ((msg != null || tr != null) && (getLogLevel() <= INFO)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.i(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.i(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.i(tag, msg, tr);
        }

        return result;
    }

    /** @see android.util.Log#d(String, String) */
    public static int d(@Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= DEBUG)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.d(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                // Unlike the other one-argument forms, the remote proxy here gets the bare message
                // without the caller-info prefix.
                sElvavoRemoteLogger.d(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.d(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#d(String, String) */
    public static int d(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= DEBUG)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.d(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.d(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.d(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#d(String, String, Throwable) */
    public static int d(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        if ((msg != null || tr != null) && (getLogLevel() <= DEBUG)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.d(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.d(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.d(tag, msg, tr);
        }

        return result;
    }

    /** @see android.util.Log#w(String, String) */
    public static int w(@Nullable final String msg) {
        int result = 0;
        // Passes at any level up to WARN, so VERBOSE through WARN all record warnings.
        if ((msg != null) && (getLogLevel() <= WARN)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.w(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.w(LOG_TAG, withCallerInfo(msg));
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.w(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#w(String, String) */
    public static int w(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= WARN)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.w(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.w(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.w(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#w(String, String, Throwable) */
    public static int w(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        if ((msg != null || tr != null) && (getLogLevel() <= WARN)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.w(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.w(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.w(tag, msg, tr);
        }

        return result;
    }

    /** @see android.util.Log#e(String, String) */
    public static int e(@Nullable final String msg) {
        int result = 0;
        // Passes at any level except ASSERT and NONE.
        if ((msg != null) && (getLogLevel() <= ERROR)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.e(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.e(LOG_TAG, withCallerInfo(msg));
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.e(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#e(String, String) */
    public static int e(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= ERROR)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.e(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.e(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.e(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#e(String, String, Throwable) */
    public static int e(@Nullable final String msg, @Nullable final Throwable tr) {
        // Delegates with LOG_TAG as the tag. The message gets no caller-info prefix, because the
        // three-argument form does not call withCallerInfo.
        return e(LOG_TAG, msg, tr);
    }

    /** @see android.util.Log#e(String, String, Throwable) */
    public static int e(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        if ((msg != null || tr != null) && (getLogLevel() <= ERROR)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.e(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                // ERROR is the first level at which the remote proxy also receives the throwable.
                sElvavoRemoteLogger.e(LOG_TAG, msg, tr);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.e(tag, msg, tr);
        }

        return result;
    }

    /** @see android.util.Log#wtf(String, String) */
    public static int wtf(@Nullable final String msg) {
        int result = 0;
        // Passes at every level except NONE, since ASSERT is the highest accepted priority below
        // it.
        if ((msg != null) && (getLogLevel() <= ASSERT)) {
            if (sElvavoFileLogger != null) {
                // Neither proxy has a wtf method, so assert-level messages go to their e methods.
                // Only the Android sink records them as wtf.
                sElvavoFileLogger.e(LOG_TAG, withCallerInfo(msg));
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.e(LOG_TAG, withCallerInfo(msg));
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.wtf(LOG_TAG, withCallerInfo(msg));
        }

        return result;
    }

    /** @see android.util.Log#wtf(String, String) */
    public static int wtf(@Nullable final String tag, @Nullable final String msg) {
        int result = 0;
        if ((msg != null) && (getLogLevel() <= ASSERT)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.e(tag, msg);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.e(LOG_TAG, msg);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.wtf(tag, msg);
        }

        return result;
    }

    /** @see android.util.Log#wtf(String, String, Throwable) */
    public static int wtf(@Nullable final String msg, @Nullable final Throwable tr) {
        // Delegates with LOG_TAG as the tag and without a caller-info prefix, as the two-argument
        // e form does.
        return wtf(LOG_TAG, msg, tr);
    }

    /** @see android.util.Log#wtf(String, String, Throwable) */
    public static int wtf(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
        int result = 0;
        if ((msg != null || tr != null) && (getLogLevel() <= ASSERT)) {
            if (sElvavoFileLogger != null) {
                sElvavoFileLogger.e(tag, msg, tr);
            }
            if (sElvavoRemoteLogger != null) {
                sElvavoRemoteLogger.e(LOG_TAG, msg, tr);
            }

            if (sEnabledDefaultAndroidLogger)
                result = android.util.Log.wtf(tag, msg, tr);
        }

        return result;
    }

    private static void appendCallerInfo(StringBuilder ret) {
        // Fetch from stack trace #3:
        // #0: appendCallerInfo()
        // #1: withCallerInfo()
        // #2: Log.v()
        // #3: Caller
        final StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();

        ret.append("<");
        // myTid is the calling thread's Linux thread id, which tells apart messages from
        // concurrent threads.
        ret.append(android.os.Process.myTid());
        ret.append(">");
        ret.append("[");

        // With fewer than four frames the brackets are left empty, giving <tid>[].
        if ((stackTraceElements != null) && (stackTraceElements.length >= 4)) {
            try {
                String className = stackTraceElements[3].getClassName();
                // Appends only the text after the last dot. A name with no dot gives lastIndexOf
                // -1, so the whole name is kept; a nested class keeps its $ part, as in
                // Outer$Inner.
                ret.append(className, className.lastIndexOf('.') + 1, className.length());
            } catch (IndexOutOfBoundsException ignore) {
            }

            String methodName = stackTraceElements[3].getMethodName();
            // getLineNumber is negative when no line information is available, and that negative
            // number is appended as it is.
            final int lineNumber = stackTraceElements[3].getLineNumber();

            ret.append(".");
            ret.append(methodName);
            ret.append(" ");
            ret.append(lineNumber);
        }

        ret.append("]");
    }

    @Nonnull
    private static String withCallerInfo(@Nullable String s) {
        final StringBuilder ret = new StringBuilder();
        appendCallerInfo(ret);
        // A null s would be appended as the text null, but every caller has already rejected null
        // messages.
        return ret.append(s).toString();
    }

    /**
     * Installed through sElvavoFileLogger. It receives every level with and without throwables,
     * and assert-level messages through e.
     */
    public interface ElvavoFileLogProxy {
        int e(String tag, String msg, Throwable tr);

        int i(String tag, String msg, Throwable tr);

        int v(String tag, String msg);

        int d(String tag, String msg);

        int d(String tag, String msg, Throwable tr);

        int w(String tag, String msg, Throwable tr);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg, Throwable tr);

        int w(String tag, String msg);
    }

    /**
     * Installed through sElvavoRemoteLogger. Only e takes a throwable, so this sink gets
     * exceptions only from e and wtf calls, and its tag argument is always LOG_TAG.
     */
    public interface ElvavoRemoteLogProxy {
        int e(String tag, String msg, Throwable tr);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg);

        int d(String tag, String msg);

        int w(String tag, String msg);
    }
}
