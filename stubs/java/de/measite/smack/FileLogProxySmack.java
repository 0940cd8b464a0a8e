// Stand-in for aSmack's de.measite.smack.FileLogProxySmack (Maaii's Smack fork, not served by any registry):
// the file-logger hook that de.measite.smack.Log forwards to.
package de.measite.smack;

public interface FileLogProxySmack {
    int v(String tag, String msg);
    int v(String tag, String msg, Throwable tr);
    int d(String tag, String msg);
    int d(String tag, String msg, Throwable tr);
    int i(String tag, String msg);
    int i(String tag, String msg, Throwable tr);
    int w(String tag, String msg);
    int w(String tag, String msg, Throwable tr);
    int e(String tag, String msg);
    int e(String tag, String msg, Throwable tr);
    int info(String tag, String msg);
    int warn(String tag, String msg);
    int error(String tag, String msg);
    int error(String tag, String msg, Throwable tr);
}
