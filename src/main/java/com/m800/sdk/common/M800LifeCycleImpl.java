/*
 * Forwards app background and foreground events to the current Elvavo connection. Work is queued
 * on the SDK background executor, so the calling thread is not blocked. The connection can be
 * swapped or cleared at any time through setConnection. Each queued task reads it through the
 * synchronized getter when it runs, not when it was queued.
 */
package com.m800.sdk.common;

import android.content.Context;

import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.M800SDK;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.utils.ElvavoServiceExecutor;

class M800LifeCycleImpl implements IM800LifeCycle {
    private static final String TAG = M800LifeCycleImpl.class.getSimpleName();

    private final Context context;
    /**
     * Guarded by this object's monitor, since it is written by setConnection and read from
     * executor threads.
     */
    private IElvavoConnect connection;

    M800LifeCycleImpl(Context context) {
        this.context = context;
    }

    synchronized void setConnection(IElvavoConnect connection) {
        this.connection = connection;
    }

    private synchronized IElvavoConnect getConnection() {
        return connection;
    }

    @Override
    public void applicationDidEnterBackground() {
        Log.i(TAG, "Application did enter background...");

        // Going to background with no connection does nothing.
        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                IElvavoConnect conn = getConnection();
                if (conn != null) {
                    conn.applicationOnPause();
                }
            }
        });
    }

    @Override
    public void applicationWillEnterForeground() {
        Log.i(TAG, "Application will enter foreground...");

        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                IElvavoConnect conn = getConnection();
                if (conn != null) {
                    conn.applicationOnResume(context);
                } else {
                    // With no connection yet, returning to foreground starts a connect through the
                    // SDK management instead of resuming.
                    M800SDK.getInstance().getManagement().connect();
                }
            }
        });

    }
}
