/*
 * Tracks foreground tasks sent by M800ForegroundTaskManager intents in a map keyed by task type
 * and id, and keeps the service in the foreground while any remain. Each set or remove rebuilds
 * the notification from the manager's adapter over every pending bundle and posts it under the
 * manager's notification id; removing the last task stops foreground mode and the service.
 */
package com.elvavo.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class M800ForegroundTaskService extends Service {

    public static final String ACTION_SET_TASK = "com.elvavo.foreground.M800ForegroundTaskService.action.set";
    public static final String ACTION_REMOVE_TASK = "com.elvavo.foreground.M800ForegroundTaskService.action.remove";

    private final static String keyFormat = "%s_%s";

    private M800ForegroundTaskManager taskManager;
    private Map<String, Bundle> pendingTasks = new HashMap<>();
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        taskManager = M800ForegroundTaskManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        // Type "upload" and id "7" give key "upload_7"; a second set with the same pair replaces
        // the earlier bundle.
        String key = String.format(keyFormat,
                extras.getString(M800ForegroundTaskManager.EXTRA_TASK_TYPE),
                extras.getString(M800ForegroundTaskManager.EXTRA_TASK_ID));
        final int notificationId = taskManager.getNotificationId();

        if (intent.getAction().equals(ACTION_SET_TASK)) {
            pendingTasks.put(key, extras);

            M800ForegroundTaskManager.Adapter adapter = taskManager.getAdapter();

            if (adapter != null) {
                // HashMap order is unspecified, so with DefaultAdapter the summary shown comes
                // from whichever pending bundle iterates first.
                notification = adapter.buildNotification(new ArrayList<Bundle>(pendingTasks.values()));

                // A null notification leaves the foreground state as it was.
                if (notification != null) {
                    startForeground(notificationId, notification);
                }
            }
        } else if (intent.getAction().equals(ACTION_REMOVE_TASK)) {
            pendingTasks.remove(key);

            if (pendingTasks.size() == 0) {
                stopForeground(true);
                stopSelf();
            } else {
                M800ForegroundTaskManager.Adapter adapter = taskManager.getAdapter();

                if (adapter != null) {
                    notification = adapter.buildNotification(new ArrayList<Bundle>(pendingTasks.values()));

                    if (notification != null) {
                        startForeground(notificationId, notification);
                    }
                }
            }
        }

        // Not sticky: after the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
