/*
 * Adapts both logging proxy interfaces to the shared RemoteLogger. The constructor initialises
 * that singleton with the user, carrier, application and secret values, and each level method
 * formats one line and forwards it. Every level method returns 0 whatever the remote call does.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.m800.remoteloggingsdk.RemoteLogger;
import com.elvavo.Log;

/**
 * Sends both Elvavo and Smack log calls to the shared RemoteLogger singleton.
 */
class M800RemoteLogger implements Log.ElvavoRemoteLogProxy, de.measite.smack.Log.RemoteLogProxySmack {
    /**
     * Each pattern puts a level letter before the tag and message; for tag "Chat" and message
     * "hi", INFO_FORMAT gives " I/Chat:  hi".
     */
    private static final String VERBOSE_FORMAT = " V/%s:  %s";
    private static final String INFO_FORMAT = " I/%s:  %s";
    private static final String DEBUG_FORMAT = " D/%s:  %s";
    private static final String WARN_FORMAT = " W/%s:  %s";
    private static final String ERROR_FORMAT = " E/%s:  %s";

    private RemoteLogger remoteLogger = RemoteLogger.getInstance();

    public M800RemoteLogger(@NonNull Context applicationContext,
                            @NonNull String username,
                            @NonNull String carrier,
                            @NonNull String application,
                            @NonNull String secret) {
        remoteLogger.init(applicationContext, username, carrier, application, secret);
    }

    @Override
    public int v(String tag, String msg) {
        // Verbose maps to RemoteLogger's trace level; the formatted line, the raw message and an
        // empty third argument are passed on.
        remoteLogger.remoteTrace(String.format(VERBOSE_FORMAT, tag, msg), msg, "");
        return 0;
    }

    @Override
    public int i(String tag, String msg) {
        remoteLogger.remoteInfo(String.format(INFO_FORMAT, tag, msg), msg, "");
        return 0;
    }

    @Override
    public int d(String tag, String msg) {
        remoteLogger.remoteDebug(String.format(DEBUG_FORMAT, tag, msg), msg, "");
        return 0;
    }

    @Override
    public int w(String tag, String msg) {
        remoteLogger.remoteWarn(String.format(WARN_FORMAT, tag, msg), msg, "");
        return 0;
    }

    @Override
    public int e(String tag, String msg) {
        remoteLogger.remoteError(String.format(ERROR_FORMAT, tag, msg), msg, "");
        return 0;
    }

    @Override
    public int e(String tag, String msg, Throwable throwable) {
        // This overload passes the throwable as the third argument instead of the empty string.
        remoteLogger.remoteError(String.format(ERROR_FORMAT, tag, msg), msg, throwable);
        return 0;
    }

    /**
     * Changes the server on the shared singleton, so it affects every user of RemoteLogger in the
     * process.
     */
    public void overrideRemoteUrl(String serverUrl) {
        remoteLogger.overrideRemoteServer(serverUrl);
    }
}
