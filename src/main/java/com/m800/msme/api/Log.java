package com.m800.msme.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static front end for two optional sinks: FileLogger when it is set, and android.util.Log when
 * EnabledDefaultAndroidLogger is true. With neither enabled, calls pass the level check and write
 * nothing.
 */
public final class Log {

    public static final String TAG = "ElvavoCommonLog";

    /** Priority constant for Log.v. */
    public static final int VERBOSE = 2;

    /** Priority constant for Log.d. */
    public static final int DEBUG = 3;

    /** Priority constant for Log.i. */
    public static final int INFO = 4;

    /** Priority constant for Log.w. */
    public static final int WARN = 5;

    /** Priority constant for Log.e. */
    public static final int ERROR = 6;

    /** Priority constant for Log.wtf. */
    public static final int ASSERT = 7;

    /** Priority constant for disabling log */
    public static final int NONE = 100;

    /**
     * Null turns off file output. This sink is always given TAG, never the tag a caller passes.
     */
    public static FileLogProxy FileLogger = null;

    /**
     * While this is false, every logging method returns 0, because only the Android logger's
     * result is returned.
     */
    public static boolean EnabledDefaultAndroidLogger = false;

    /**
     * Current log level, from VERBOSE (2) to NONE (100).
     */
    private static int logLevel = NONE;

    /**
     * Only the seven named constants are accepted. Any other value, such as 0 or 8, throws
     * IllegalArgumentException and leaves the level unchanged.
     */
    public static void setLogLevel(int level) {
        switch (level) {
            case VERBOSE:
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
            case ASSERT:
            case NONE:
                logLevel = level;
                break;

            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + level);
        }
    }

    private Log() { }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     *
     * <p> The default level of any tag is set to INFO. This means that any level above and including INFO will be
     * logged. Before you make any calls to a logging method you should check to see if your tag should be logged. You
     * can change the default level by setting a system property: 'setprop log.tag.&lt;YOUR_LOG_TAG> &lt;LEVEL>'
     * Where level is either VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, or SUPPRESS. SUPPRESS will turn off all logging
     * for your tag. </p>
     *
     * Passing Log#NONE always returns false.
     *
     * @param level The hierarchy of the logging level, such as Log.ERROR, Log.DEBUG etc or their corresponding values
     * @return true if the logging for the particular level in the TAG is loggable, false otherwise
     */
    public static boolean isLoggable(int level) {
        // This consults only the Android log property for TAG. The level set through setLogLevel
        // plays no part here.
        return NONE != level && android.util.Log.isLoggable(TAG, level);
    }

    private static void appendCallerInfo(@Nonnull StringBuilder builder) {
        // Index 3 assumes a fixed call depth: 0 is this method, 1 is formatMessage, 2 is the
        // public logging method and 3 is its caller. Adding another layer in between shifts which
        // frame is reported.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // Example prefix: "<1234>[MainActivity.onCreate 42]", with the message following directly.
        builder.append("<").append(android.os.Process.myTid()).append(">");

        builder.append("[");
        if (elements != null && elements.length >= 4) {
            try {
                String tag = elements[3].getClassName();
                // Only the simple class name is kept, so "com.x.MainActivity" gives
                // "MainActivity". A name without '.' is kept whole, because lastIndexOf returns
                // -1.
                builder.append(tag, tag.lastIndexOf('.') + 1, tag.length());
            } catch (IndexOutOfBoundsException e) {
                // do nothing
            }
            String methodName = elements[3].getMethodName();
            int lineNumber = elements[3].getLineNumber();
            builder.append(".").append(methodName).append(" ").append(lineNumber);

        }
        builder.append("]");
    }

    @Nonnull
    private static String formatMessage(@Nullable String msg) {
        final StringBuilder builder = new StringBuilder();
        appendCallerInfo(builder);
        // A null msg is appended as the text "null". Only the overloads taking a Throwable can
        // reach here with a null msg.
        builder.append(msg);
        return builder.toString();
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable
     * @param tr An exception to log
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     * @param msg The message you would like logged.
     */
    public static int v(@Nullable String msg) {
        // Levels compare numerically: a message is sent only when the current level is at or below
        // its priority. With the level at WARN (5), v, d and i are dropped and w, e and wtf pass.
        // NONE (100) drops everything.
        int result = 0;
        if (null != msg && getLogLevel() <= VERBOSE) {
            if (FileLogger != null) {
                // Caller info is built separately for each sink, so the stack is walked once per
                // enabled sink.
                FileLogger.info(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.v(TAG, formatMessage(msg));
            }
        }
        return result;
    }

    /**
     * Send a {@link #VERBOSE} log message.
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int v(@Nullable String tag, @Nullable String msg) {
        // Variants that take a tag add no caller prefix, and the given tag reaches only the
        // Android logger.
        int result = 0;
        if (null != msg && getLogLevel() <= VERBOSE) {
            if (FileLogger != null) {
                FileLogger.info(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.v(tag, msg);
            }
        }
        return result;
    }

    /**
     * Send a {@link #VERBOSE} log message and log the exception. The file logger uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        // This passes when either msg or tr is present. The file sink here receives msg and tr as
        // given, with no caller prefix.
        if ((null != msg || null != tr ) && getLogLevel() <= VERBOSE) {
            if (FileLogger != null) {
                FileLogger.info(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.v(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * Send a {@link #DEBUG} log message.
     * @param msg The message you would like logged.
     */
    public static int d(@Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= DEBUG) {
            if (FileLogger != null) {
                FileLogger.info(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.d(TAG, formatMessage(msg));
            }
        }
        return result;
    }

    /**
     * Send a {@link #DEBUG} log message.
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int d(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= DEBUG) {
            if (FileLogger != null) {
                FileLogger.info(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.d(tag, msg);
            }
        }
        return result;
    }

    /**
     * Send a {@link #DEBUG} log message and log the exception. The file logger uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        if ((null != msg || null != tr) && getLogLevel() <= DEBUG) {
            if (FileLogger != null) {
                // Here the file sink receives msg and tr as given, with no caller prefix.
                FileLogger.info(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.d(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * Send a {@link #INFO} log message.
     * @param msg The message you would like logged.
     */
    public static int i(@Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= INFO) {
            if (FileLogger != null) {
                FileLogger.info(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.i(TAG, formatMessage(msg));
            }
        }
        return result;
    }

    /**
     * Send a {@link #INFO} log message.
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int i(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= INFO) {
            if (FileLogger != null) {
                FileLogger.info(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.i(tag, msg);
            }
        }
        return result;
    }

    /**
     * Send a {@link #INFO} log message and log the exception. The file logger uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        if ((null != msg || null != tr) && getLogLevel() <= INFO) {
            if (FileLogger != null) {
                FileLogger.info(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.i(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * Send a {@link #WARN} log message.
     * @param msg The message you would like logged.
     */
    public static int w(@Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= WARN) {
            if (FileLogger != null) {
                FileLogger.warn(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.w(TAG, formatMessage(msg));
            }
        }
        return result;
    }

    /**
     * Send a {@link #WARN} log message.
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int w(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= WARN) {
            if (FileLogger != null) {
                FileLogger.warn(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.w(tag, msg);
            }
        }
        return result;
    }

    /**
     * Send a {@link #WARN} log message and log the exception. The file logger uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        if ((null != msg || null != tr) && getLogLevel() <= WARN) {
            if (FileLogger != null) {
                FileLogger.warn(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.w(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * Send a {@link #ERROR} log message.
     * @param msg The message you would like logged.
     */
    public static int e(@Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= ERROR) {
            if (FileLogger != null) {
                FileLogger.error(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.e(TAG, formatMessage(msg));
            }
        }

        return result;
    }

    /**
     * Send a {@link #ERROR} log message.
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int e(@Nullable String tag, @Nullable String msg) {
        int result = 0;

        if (null != msg && getLogLevel() <= ERROR) {
            if (FileLogger != null) {
                FileLogger.error(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.e(tag, msg);
            }
        }
        return result;
    }

    /**
     * Send a {@link #ERROR} log exception. Defaultly it uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(@Nullable String msg, @Nullable Throwable tr) {
        // This delegates with TAG, so the output carries no caller prefix.
        return e(TAG, msg, tr);
    }

    /**
     * Send a {@link #ERROR} log exception. The file logger uses Log#TAG as the
     * tag of the message.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        if ((null != msg || null != tr) && getLogLevel() <= ERROR) {
            if (FileLogger != null) {
                FileLogger.error(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.e(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * <p/>
     * If logging is enabled (logLevel is not Log#NONE), a RuntimeException with the message is thrown.
     *
     * @param msg The message you would like logged.
     */
    public static int wtf(@Nullable String msg) {
        int result = 0;
        if (null != msg && getLogLevel() <= ASSERT) {
            if (getLogLevel() != NONE) {
                throw new RuntimeException(msg);
            }

            if (FileLogger != null) {
                FileLogger.error(TAG, formatMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.wtf(TAG, formatMessage(msg));
            }
        }
        return result;
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * <p/>
     * If logging is enabled (logLevel is not Log#NONE), a RuntimeException with the message is thrown.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     */
    public static int wtf(@Nullable String tag, @Nullable String msg) {
        int result = 0;

        if (null != msg && getLogLevel() <= ASSERT) {
            if (getLogLevel() != NONE) {
                throw new RuntimeException(msg);
            }

            if (FileLogger != null) {
                FileLogger.error(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.wtf(tag, msg);
            }
        }
        return result;
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen, using Log#TAG as the tag.
     * <p/>
     * If logging is enabled (logLevel is not Log#NONE), a RuntimeException with the message is thrown.
     *
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int wtf(@Nullable String msg, @Nullable Throwable tr) {
        return wtf(TAG, msg, tr);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * <p/>
     * If logging is enabled (logLevel is not Log#NONE), a RuntimeException with the message is thrown.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the
     *        class or activity where the log call occurs. This tag shall be different to the
     *        constant Log#TAG.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int wtf(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;

        if ((null != msg || null != tr) && getLogLevel() <= ASSERT) {
            if (getLogLevel() != NONE) {
                throw new RuntimeException(msg, tr);
            }

            if (FileLogger != null) {
                FileLogger.error(tag, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                result = android.util.Log.wtf(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * @return The flag to indicate whether the Log is in debug mode.
     */
    public static boolean isDebuggable() {
        // True for any level other than NONE, including ERROR and ASSERT.
        return logLevel != NONE;
    }

    /**
     * Sink for file output. Log ignores the int results of these methods.
     */
    public interface FileLogProxy {
        int info(String tag, String msg, Throwable tr);
        int info(String tag, String msg);
        int warn(String tag, String msg, Throwable tr);
        int warn(String tag, String msg);
        int error(String tag, String msg, Throwable tr);
        int error(String tag, String msg);
    }
}
