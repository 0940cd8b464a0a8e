/*
 * Keeps retrying a dropped channel connection on one background thread, with a growing wait
 * between attempts, until the channel connects, a check fails or the manager is cancelled.
 * startReconnection and forceReconnection both go through scheduleReconnection, where the
 * reconnecting flag lets only one ReconnectingRunnable be queued or running at a time. Each loop
 * pass re-checks isAllowedReconnection, calls reconnect on the current channel, then counts the
 * wait down second by second and tells channel listeners how many seconds remain. When the loop
 * ends normally it turns off keep-connected-in-background and asks the application daemon to
 * schedule a disconnect.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ChannelConnectionListener;
import com.elvavo.channel.ElvavoChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReconnectionManager {

    private static final String TAG = ReconnectionManager.class.getSimpleName();

    /**
     * Wait schedule in seconds: the wait starts at 1, grows by 4 and then by 5 after every
     * RETRIES_PER_STEP attempts, and is held at MAX_WAIT_SECONDS once it reaches it.
     */
    private static final int INITIAL_WAIT_SECONDS = 1;
    private static final int MAX_WAIT_SECONDS = 15;
    private static final int RETRIES_PER_STEP = 5;
    private static final int MIN_RETRY_ATTEMPTS = 5;

    private final ElvavoConnectImpl connectImpl;
    private final ExecutorService executor;
    /**
     * Set once by cancel and never cleared; the loop polls it every second of each wait.
     */
    private final AtomicBoolean cancelled;
    /**
     * True from the moment a runnable is submitted until its run method returns, so requests that
     * arrive meanwhile are dropped rather than queued.
     */
    private final AtomicBoolean reconnecting;

    ReconnectionManager(final ElvavoConnectImpl connect) {
        this.connectImpl = connect;
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = new AtomicBoolean(false);
        this.reconnecting = new AtomicBoolean(false);
    }

    void startReconnection() {

        reconnect();
    }

    /**
     * Works like startReconnection, except that the loop treats the app as being in the
     * foreground. This lets it run in the background even when keep-connected is not set.
     */
    void forceReconnection() {
        Log.d(TAG, "forceReconnection()");

        scheduleReconnection(true);
    }

    void cancel() {
        Log.d(TAG, "Cancel reconnection..");
        cancelled.set(true);
        // A loop that is waiting throws at its next one-second check and exits without the
        // end-of-loop disconnect. The executor accepts no new tasks after shutdown.
        executor.shutdown();
    }

    /**
     * Checks run in order and the first one that fails decides the result. The foreground test
     * passes if the caller's flag, the daemon's foreground state or its keep-connected setting is
     * true. Any exception gives false, which ends the loop.
     */
    private boolean isAllowedReconnection(final ElvavoChannel channel, final boolean applicationInForeground) {
        boolean allowed = false;
        try {
            if (cancelled.get()) {
                Log.w(TAG, "NOT ALLOWED! RECONNECTION MANAGER IS CANCELLED");
            } else if (connectImpl.getChannel() == null) {
                Log.w(TAG, "NOT ALLOWED! CHANNEL IS NULL");
            } else if (!isNetworkAvailable(connectImpl.getContext())) {
                Log.w(TAG, "NOT ALLOWED! NETWORK IS NOT AVAILABLE");
            } else if (channel.isChannelConnected()) {
                Log.i(TAG, "NOT ALLOWED! ALREADY CONNECTED");
            } else if (TextUtils.isEmpty(channel.getConfiguration().getUserName())) {
                Log.d(TAG, "NOT ALLOWED! USERNAME IS NULL OR EMPTY");
            } else if (applicationInForeground || connectImpl.getApplicationDaemon().isInForeground() || connectImpl.getApplicationDaemon().shouldKeepConnected()) {
                allowed = true;
                Log.d(TAG, "ALLOWED TO RECONNECT...is Channel connected: " + channel.isChannelConnected());
            } else {
                Log.w(TAG, "NOT ALLOWED! APPLICATION IS IN BACKGROUND AND GCM ENABLED");
            }
        } catch (Exception e) {
            Log.e(TAG, "isAllowedReconnection failed:", e);
        }
        return allowed;
    }

    private boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && NetworkInfo.State.CONNECTED == activeNetwork.getState());
    }

    private void reconnect() {
        scheduleReconnection(false);
    }

    private void scheduleReconnection(final boolean isForced) {
        if (reconnecting.compareAndSet(false, true)) {
            executor.submit(new ReconnectingRunnable(isForced));
        }
    }

    private class ReconnectingRunnable implements Runnable {

        private final boolean forced;

        ReconnectingRunnable(boolean isForced) {
            this.forced = isForced;
        }

        @Override
        public void run() {
            try {
                reconnectLoop();
            } catch (Exception e) {
                Log.e(TAG, "ReconnectionRunnable reconnect() failed due to exception:", e);
            }
            // Reset after finish reconnection task.
            reconnecting.set(false);
        }

        private void reconnectLoop() throws InterruptedException {
            ElvavoChannel channel = connectImpl.getChannel();

            int waitTimeInSeconds = INITIAL_WAIT_SECONDS;
            int stepCount = 0;

            Log.d(TAG, "Initial reconnection wait in secs: " + waitTimeInSeconds);
            while (isAllowedReconnection(channel, forced)) {
                // Re-read on every pass so that a channel replaced during the wait is the one
                // reconnected and watched. A failed reconnect is reported to listeners and the
                // loop keeps going.
                channel = connectImpl.getChannel();
                if (channel != null) {
                    if (channel.isChannelConnected()) {
                        Log.d(TAG, "Already has channel connection, stop reconnection task now!");
                        break;
                    }
                    Log.w(TAG, "Attempt to reconnect now by " + this);
                    try {
                        channel.reconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to reconnect", e);
                        notifyReconnectionFailed(e);
                    }
                }

                // Worked example: stepCount reaches 5 on the fifth pass. So passes 1-4 wait 1 s,
                // passes 5-9 wait 5 s, passes 10-14 wait 10 s, and from pass 15 on each pass waits
                // 15 s. Once the wait is 15 the short-circuit stops stepCount from counting.
                if (waitTimeInSeconds < MAX_WAIT_SECONDS && ++stepCount >= RETRIES_PER_STEP) {
                    waitTimeInSeconds += (waitTimeInSeconds == INITIAL_WAIT_SECONDS) ? 4 : 5;
                    stepCount = 0;

                    if (waitTimeInSeconds > MAX_WAIT_SECONDS) {
                        waitTimeInSeconds = MAX_WAIT_SECONDS;
                    }
                }

                Log.d(TAG, "Reconnect wait in secs: " + waitTimeInSeconds);
                // Counts down one second at a time. If the channel connects, i is set to 0, so
                // listeners get a final 0 and the loop ends after one more sleep.
                for (int i = waitTimeInSeconds; i > 0; i--) {
                    if (cancelled.get()) {
                        throw new InterruptedException("Reconnection task is cancelled");
                    }

                    if (channel != null && channel.isChannelConnected()) {
                        i = 0;
                    }

                    notifyReconnectingIn(i);

                    Thread.sleep(1000);
                }

            }

            Log.w(TAG, "Reconnection finished! result:"
                    + (channel == null ? null : channel.isChannelConnected())
                    + ", reconnection task will stop now");
            // Reached only when isAllowedReconnection fails or the channel is found connected. It
            // is skipped on cancellation and on other exceptions.
            connectImpl.setKeepConnectedInBackground(false);
            connectImpl.getApplicationDaemon().scheduleDisconnect();
        }
    }

    private void notifyReconnectionFailed(Exception e) {
        ElvavoChannel channel = connectImpl.getChannel();
        if (channel != null) {
            // Each listener's exception is caught and logged so the remaining listeners are still
            // notified.
            for (ChannelConnectionListener listener : channel.getChannelConnectionListeners()) {
                try {
                    listener.reconnectionFailed(e);
                } catch (Exception ex) {
                    Log.e(TAG, "notifyReconnectionFailed:", ex);
                }
            }
        }
    }

    private void notifyReconnectingIn(int i) {
        Log.d(TAG, "Channel is going to reconnect in " + i + " seconds.");
        if (connectImpl.getChannel() != null) {
            // Uses the same per-listener isolation as notifyReconnectionFailed.
            for (ChannelConnectionListener listener
                    : connectImpl.getChannel().getChannelConnectionListeners()) {
                try {
                    listener.reconnectingIn(i);
                } catch (Exception e) {
                    Log.e(TAG, "notify Attempt To Reconnect In" + i, e);
                }
            }
        }
    }
}
