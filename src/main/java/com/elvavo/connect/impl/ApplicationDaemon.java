package com.elvavo.connect.impl;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * The ApplicationDaemon provides application level management, such as :
 * <ul>
 *     <li>Delay connection disconnect after move app to background.</li>
 *     <li>Inform rooms and Elvavo Server the status as unavailable, if required.</li>
 * </ul>
 */
public class ApplicationDaemon {
    private static final String TAG = ApplicationDaemon.class.getSimpleName();
    private static final String CLASS_NAME = ApplicationDaemon.class.getName();

    private final ElvavoConnectImpl connection;

    /**
     * Once set, this is never reset: onResume, onPause and both posted tasks do nothing
     * afterwards.
     */
    private AtomicBoolean disposed;
    private Set<String> keepAliveReasons; // Keep disconnect away from delayed disconnection
    private AtomicBoolean inForeground;   // Whether App is in foreground now.

    /**
     * Each task is created once and reused, so removePendingOnMainThread can find it. Each holds
     * the daemon weakly, so a pending post does not keep the daemon alive.
     */
    private Runnable disconnectTask = new DisconnectTask(this);
    private Runnable notifyOfflineTask = new NotifyOfflineTask(this);

    ApplicationDaemon(ElvavoConnectImpl connect) {
        connection = connect;
        disposed = new AtomicBoolean(false);
        keepAliveReasons = new CopyOnWriteArraySet<>();
        inForeground = new AtomicBoolean(true);
    }

    void onResume() {
        if (disposed.get()) {
            Log.w(TAG, "ApplicationDaemon has been disposed.");
            return;
        }

        Log.d(TAG, "Application onResume");

        // Only a background-to-foreground change runs these steps. Repeated onResume calls do
        // nothing until an onPause happens.
        if (inForeground.compareAndSet(false, true)) {
            cancelPendingTasks();
            // This removes only this class's own reason. Reasons added by other callers stay and
            // keep blocking the delayed disconnect.
            setKeepAlive(false);
            reconnect();
            // The presence is sent after reconnect is requested, which undoes the unavailable
            // presence sent when going to background.
            connection.sendPresence(new ElvavoPresence());
        }
    }

    void onPause() {
        if (disposed.get()) {
            Log.w(TAG, "ApplicationDaemon has been disposed.");
            return;
        }

        Log.d(TAG, "Application onPause");

        // Only the foreground-to-background change schedules a disconnect, so repeated onPause
        // calls do not post it again.
        if (inForeground.compareAndSet(true, false)) {
            scheduleDisconnect();
        }
    }

    boolean isInForeground() {
        return inForeground.get();
    }

    /**
     * Posts the tasks only when connected, in background and not required to stay connected.
     * Otherwise nothing is scheduled.
     */
    void scheduleDisconnect() {
        if (!connection.isConnected()) {
            // No need to disconnect after timeout, since not connected.
            return;
        }

        if (!isInForeground()) {
            Log.d(TAG, "Try to schedule disconnection...");

            if (!shouldKeepConnected()) {
                // Cancel pending tasks before schedule
                cancelPendingTasks();

                // Inform rooms App is temporarily offline
                ElvavoServiceExecutor.postOnMainThread(notifyOfflineTask);

                // Disconnect after timeout
                int timeout = connection.getConfiguration().getAliveSecInBackground();
                // The delay is read in seconds. For example, 30 becomes a 30000 ms post.
                Log.w(TAG, "Disconnect in " + timeout + " seconds...");
                ElvavoServiceExecutor.postOnMainThread(disconnectTask, timeout * 1000);
            } else {
                Log.d(TAG, "Need to keep alive, do not disconnect!");
            }
        } else {
            Log.d(TAG, "App is back to foreground, do not disconnect!");
        }
    }

    void dispose() {
        disposed.set(true);
    }

    /**
     * Set keep alive, using this class name as the reason.
     *
     * To call {@link #scheduleDisconnect()} after disable it,
     * to start the disconnecting schedule again.
     */
    void setKeepAlive(boolean enabled) {
        setKeepAlive(enabled, CLASS_NAME);
    }

    /**
     * Set keep alive.
     *
     * To call {@link #scheduleDisconnect()} after disable it,
     * to start the disconnecting schedule again.
     */
    void setKeepAlive(boolean enabled, String reason) {
        // Reasons form a set. Enabling the same reason twice and disabling it once removes it
        // completely.
        if (enabled) {
            keepAliveReasons.add(reason);
        } else {
            keepAliveReasons.remove(reason);
        }

        if (enabled) {
            // If enabled, cancel pending tasks, otherwise, disconnect might be executed
            cancelPendingTasks();
        }
    }

    private boolean hasKeepAliveReasons() {
        return !keepAliveReasons.isEmpty();
    }

    /**
     * Whether should keep connected, according to keep-alive reasons and push tokens.
     */
    boolean shouldKeepConnected() {
        // Any keep-alive reason keeps the connection. Without one, the connection is kept only
        // when all three push tokens are empty.
        boolean result = true;

        if (!hasKeepAliveReasons()) {
            result = TextUtils.isEmpty(ElvavoDatabase.System.GCMPushToken.value())
                    && TextUtils.isEmpty(ElvavoDatabase.System.JPUSHPushToken.value())
                    && TextUtils.isEmpty(ElvavoDatabase.System.MQTTPushToken.value());
            if (result) {
                Log.d(TAG, "No push token, keep connected!");
            }
        }

        return result;
    }

    private void cancelPendingTasks() {
        ElvavoServiceExecutor.removePendingOnMainThread(disconnectTask);
        ElvavoServiceExecutor.removePendingOnMainThread(notifyOfflineTask);
    }

    private void reconnect() {
        connection.reconnect(false);
    }

    private static class DisconnectTask implements Runnable {
        private final WeakReference<ApplicationDaemon> daemonRef;

        private DisconnectTask(@Nonnull ApplicationDaemon applicationDaemon) {
            daemonRef = new WeakReference<>(applicationDaemon);
        }

        @Override
        public void run() {
            try {
                // Get the reference of ApplicationDaemon, which should be not null
                ApplicationDaemon daemon = daemonRef.get();
                // The task may run after the daemon was collected or disposed, so both cases must
                // end here.
                if (daemon == null || daemon.disposed.get()) {
                    Log.d(TAG, "ApplicationDaemon has been released.");
                    return;
                }

                Log.d(TAG, "App in background after timeout, no need to keep connection");
                if (daemon.connection.isConnected()) {
                    daemon.connection.disconnect();
                } else {
                    Log.d(TAG, "Disconnected already.");
                }
            } catch (Exception e) {
                // Errors from disconnect are logged here rather than thrown into the main-thread
                // runner.
                Log.e(TAG, "Failed to disconnect!", e);
            }
        }
    }

    private static class NotifyOfflineTask implements Runnable {
        private final WeakReference<ApplicationDaemon> daemonRef;

        private NotifyOfflineTask(@Nonnull ApplicationDaemon applicationDaemon) {
            daemonRef = new WeakReference<>(applicationDaemon);
        }

        @Override
        public void run() {
            // Get the reference of ApplicationDaemon, which should be not null
            ApplicationDaemon daemon = daemonRef.get();
            if (daemon == null || daemon.disposed.get()) {
                Log.d(TAG, "ApplicationDaemon has been released.");
                return;
            }

            // Inform rooms that app is temporarily unavailable
            ElvavoPresence presence = new ElvavoPresence(ElvavoPresence.Type.unavailable);
            daemon.connection.sendPresence(presence);
        }
    }
}
