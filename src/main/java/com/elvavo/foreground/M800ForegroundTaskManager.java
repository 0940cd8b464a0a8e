package com.elvavo.foreground;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.common.base.Preconditions;

import java.util.List;

public class M800ForegroundTaskManager {

    /**
     * Lazily created singleton; access is not synchronized.
     */
    private static M800ForegroundTaskManager instance;

    /**
     * Extra keys written by this manager and read by the service and DefaultAdapter.
     */
    public static String EXTRA_TASK_ID = "com.elvavo.foreground.M800ForegroundTaskManager.taskid";
    public static String EXTRA_TASK_TYPE = "com.elvavo.foreground.M800ForegroundTaskManager.tasktype";
    public static String EXTRA_SUMMARY = "com.elvavo.foreground.M800ForegroundTaskManager.summary";

    /**
     * <p>
     *     Initialize M800 task manager, must be called before use any M800ForegroundTaskManager methods
     * </p>
     * @param context Application or Activity context
     * @param notificationId Notification ID for foreground service, this will be used with start foreground notification
     */
    public static void init(Context context, int notificationId) {
        // Only the application context is stored, so the long-lived singleton holds no Activity.
        Preconditions.checkNotNull(context);

        if (instance == null) {
            instance = new M800ForegroundTaskManager(context.getApplicationContext(), notificationId);
        } else {
            // Re-init replaces context and notification id but keeps any adapter already set.
            instance.configure(context.getApplicationContext(), notificationId);
        }
    }

    /**
     * Before init this returns a manager with no context, no adapter and notification id -1, so
     * the task methods do nothing until init runs.
     */
    public static M800ForegroundTaskManager getInstance() {
        if (instance == null) {
            instance = new M800ForegroundTaskManager(null, -1);
        }

        return instance;
    }

    private Context context;
    private int notificationId;
    private Adapter adapter;

    /**
     * Build Android Notification object for foreground service Notification
     */
    public static interface Adapter {
        /**
         * <p>
         * Build an Android's {@link android.app.Notification} object to be the foreground service notification
         * </p>
         * @param tasksData List of Bundle data for on-going foreground task
         * @return {@link android.app.Notification} instance
         */
        public Notification buildNotification(List<Bundle> tasksData);
    }

    M800ForegroundTaskManager(Context context, int notificationId) {
        configure(context, notificationId);
    }

    public int getNotificationId() {
        return notificationId;
    }

    private void configure(Context context, int notificationId) {
        this.context = context;
        // A default adapter is made only once a context exists and only if none was set, so
        // setAdapter is never overwritten.
        if (adapter == null && context != null) {
            adapter = new DefaultAdapter(context);
        }
        this.notificationId = notificationId;
    }

    /**
     * <p>
     *     Set notification adapter for on-going foreground task
     * </p>
     * @param adapter Notification adapter
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * <p>
     *     Get current notification adapter
     * </p>
     * @return {@link com.elvavo.foreground.M800ForegroundTaskManager.Adapter} instance used for this manager
     */
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     *
     * @param taskId Task ID
     * @param taskType Task type
     * @param taskSummary Task summary to be used in foreground task notification
     * @param extras Extra data you'd like you adapter to handle
     */
    public void setForegroundTask(String taskId, String taskType,
                                  String taskSummary, Bundle extras) {
        if (context != null) {
            // The caller's extras bundle gets the three keys added to it.
            if (extras == null) {
                extras = new Bundle();
            }

            Intent intent = new Intent(context, M800ForegroundTaskService.class);
            intent.setAction(M800ForegroundTaskService.ACTION_SET_TASK);

            // Put after the caller's extras, so these values override same-named keys in extras.
            extras.putString(EXTRA_TASK_ID, taskId);
            extras.putString(EXTRA_TASK_TYPE, taskType);
            extras.putString(EXTRA_SUMMARY, taskSummary);

            intent.putExtras(extras);

            context.startService(intent);
        }
    }

    /**
     * The service matches tasks by type and ID, which must equal the values given to
     * setForegroundTask.
     */
    public void removeForegroundTask(String taskId, String taskType) {
        if (context != null) {
            Intent intent = new Intent(context, M800ForegroundTaskService.class);
            intent.setAction(M800ForegroundTaskService.ACTION_REMOVE_TASK);

            intent.putExtra(EXTRA_TASK_ID, taskId);
            intent.putExtra(EXTRA_TASK_TYPE, taskType);

            context.startService(intent);
        }
    }

    public static class DefaultAdapter implements Adapter {

        private Context context;

        public DefaultAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Notification buildNotification(List<Bundle> tasksData) {
            String summary = findSummary(tasksData);

            Notification notification = null;

            if (summary != null) {
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(summary)
                        .setContentText(getAppLabel(context));

                // Builder.build() exists from Jelly Bean; older releases only have
                // getNotification().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }
            }

            return notification;
        }

        private String findSummary(List<Bundle> datas) {
            String summary = null;

            // Takes the first bundle with the key, in whatever order the list arrives; a key
            // mapped to null still ends the search.
            for (Bundle item : datas) {
                if (item.containsKey(EXTRA_SUMMARY)) {
                    summary = item.getString(EXTRA_SUMMARY);
                    break;
                }
            }

            return summary;
        }

        private String getAppLabel(Context context) {
            ApplicationInfo info = context.getApplicationInfo();
            int stringId = info.labelRes;

            // A labelRes of 0 means the label is the literal nonLocalizedLabel.
            return stringId == 0
                    ? (info.nonLocalizedLabel != null ? info.nonLocalizedLabel.toString() : null)
                    : context.getString(stringId);
        }
    }

}
