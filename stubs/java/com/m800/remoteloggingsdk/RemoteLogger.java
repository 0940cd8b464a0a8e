// Stand-in for the M800 remote-logging SDK (com.m800.remoteloggingsdk.RemoteLogger, proprietary, not available):
// log lines go to logcat under the tag "RemoteLogger"; once overrideRemoteServer(url) names a server, each line is
// also POSTed there as text/plain (user, carrier and level as headers) from a background thread.
package com.m800.remoteloggingsdk;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteLogger {
    private static final String TAG = "RemoteLogger";
    private static final RemoteLogger INSTANCE = new RemoteLogger();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile String serverUrl;
    private volatile String user = "", carrier = "";

    public static RemoteLogger getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String user, String carrier, String application, String secret) {
        this.user = user == null ? "" : user;
        this.carrier = carrier == null ? "" : carrier;
    }

    public void overrideRemoteServer(String url) {
        serverUrl = url;
    }

    public void remoteTrace(String line, String msg, String extra) { send(android.util.Log.VERBOSE, "TRACE", line); }
    public void remoteInfo(String line, String msg, String extra) { send(android.util.Log.INFO, "INFO", line); }
    public void remoteDebug(String line, String msg, String extra) { send(android.util.Log.DEBUG, "DEBUG", line); }
    public void remoteWarn(String line, String msg, String extra) { send(android.util.Log.WARN, "WARN", line); }
    public void remoteError(String line, String msg, String extra) { send(android.util.Log.ERROR, "ERROR", line); }

    public void remoteError(String line, String msg, Throwable t) {
        send(android.util.Log.ERROR, "ERROR", line + "\n" + android.util.Log.getStackTraceString(t));
    }

    private void send(int priority, final String level, final String line) {
        android.util.Log.println(priority, TAG, line);
        final String url = serverUrl;
        if (url == null || url.isEmpty()) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    c.setRequestProperty("X-User", user);
                    c.setRequestProperty("X-Carrier", carrier);
                    c.setRequestProperty("X-Level", level);
                    OutputStream out = c.getOutputStream();
                    out.write(line.getBytes("UTF-8"));
                    out.close();
                    c.getResponseCode();
                    c.disconnect();
                } catch (Exception e) {
                    android.util.Log.w(TAG, "remote log not sent: " + e);
                }
            }
        });
    }
}
