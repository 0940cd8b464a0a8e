// Stand-in for the Smack fork's de.measite.smack.Log (not served by any registry): Smack-side log calls go to
// android.util.Log when enabled, and to the optional file and remote loggers the SDK installs.
package de.measite.smack;

public final class Log {

    public static boolean sEnabledDefaultAndroidLogger = false;
    public static FileLogProxySmack sFileLogger = null;
    public static RemoteLogProxySmack sRemoteLogger = null;

    private Log() {
    }

    public static int d(String tag, String msg) {
        if (sFileLogger != null) sFileLogger.d(tag, msg);
        if (sRemoteLogger != null) sRemoteLogger.d(tag, msg);
        return sEnabledDefaultAndroidLogger ? android.util.Log.d(tag, msg) : 0;
    }

    public static int e(String tag, String msg) {
        if (sFileLogger != null) sFileLogger.e(tag, msg);
        if (sRemoteLogger != null) sRemoteLogger.e(tag, msg);
        return sEnabledDefaultAndroidLogger ? android.util.Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (sFileLogger != null) sFileLogger.e(tag, msg, tr);
        if (sRemoteLogger != null) sRemoteLogger.e(tag, msg, tr);
        return sEnabledDefaultAndroidLogger ? android.util.Log.e(tag, msg, tr) : 0;
    }

    /** Remote-logger hook (M800RemoteLogger implements it). */
    public interface RemoteLogProxySmack {
        int v(String tag, String msg);
        int d(String tag, String msg);
        int i(String tag, String msg);
        int w(String tag, String msg);
        int e(String tag, String msg);
        int e(String tag, String msg, Throwable tr);
    }
}
