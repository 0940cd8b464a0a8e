package com.ellanix.tng.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Tracks whether the app is in the foreground or in the background from the activity lifecycle callbacks
 * and notifies the registered listeners when that state changes.
 * <p>
 * 在onPause() 方法中设置结束标志，在onResume() 方法中判断该标志是否为false, 如果是false就执行后台切换到前台的逻辑。
 */
public class AppStatusTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "ClientAppState";
    /**
     * Milliseconds a pause waits before the app counts as backgrounded. Moving between activities
     * within this window keeps it in the foreground.
     */
    public static final long CHECK_DELAY = 500;
    /**
     * Created once and never cleared, so every init and get call returns this same object.
     */
    private static AppStatusTracker instance;
    /**
     * The initial state is background and paused, so the first resume reports "went foreground".
     */
    private boolean foreground = false, paused = true;
    /**
     * Bound to the Looper of the thread that constructs the tracker. Creating it on a thread
     * without a Looper throws.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write, so a listener can add or remove itself inside a callback without breaking the
     * loop.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private Runnable backgroundCheck;

    /**
     * Creates the single instance and registers it for the activity lifecycle callbacks of the application
     */
    public static AppStatusTracker init(Application application) {
        // Registering only on first creation keeps each lifecycle callback from arriving more than
        // once.
        if (instance == null) {
            instance = new AppStatusTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * getter of the current instance while initialising it if it is not valid
     *
     * @param application Application object
     * @return Single instance of this class object
     */
    public static AppStatusTracker get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * @param ctx Context object
     * @return Single instance of this class object
     */
    public static AppStatusTracker get(Context ctx) {
        AppStatusTracker returnValue = null;
        if (instance == null) {
            // The application context lets any Context work here. If it is not an Application,
            // this throws.
            Context appContext = ctx.getApplicationContext();
            if (appContext instanceof Application) {
                init((Application) appContext);
            } else {
                throw new IllegalStateException(
                        "Foreground is not initialised and cannot obtain the Application object");
            }
        }
        returnValue = instance;
        return returnValue;
    }

    /**
     * @return Single instance of this class object
     */
    public static AppStatusTracker get() {
        // Requires an earlier init or a parameterised get, otherwise this throws.
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - invoke at "
                            + "least once with parameterised init/get");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * Its not strictly necessary to use this method - _if_ you invoke this then
     * be sure to use <code>removeListener</code> to avoid memory leaks
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Unregister the listeners
     *
     * @param listener Listener Implementation
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners that callback whenever the app moves to the foreground or background
     */
    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed %s", activity);
        paused = false;
        // Read before setting foreground, so listeners fire only on the background-to-foreground
        // change.
        boolean wasBackground = !foreground;
        foreground = true;
        // Cancelling the pending check stops a pause followed quickly by a resume from being
        // reported as background.
        if (backgroundCheck != null)
            handler.removeCallbacks(backgroundCheck);
        if (wasBackground) {
            Log.i(TAG, "went foreground");
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground(activity);
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        //The background change is only applied CHECK_DELAY ms after a pause, so that an activity
        //resuming in between keeps the app in the foreground.
        Timber.d("onActivityPaused %s", activity);
        paused = true;
        if (backgroundCheck != null)
            handler.removeCallbacks(backgroundCheck);
        // Only the latest pause's check is kept. Example: A pauses at t=0 and B resumes at t=200,
        // so the check is cancelled and nothing fires. If nothing resumes by t=500, listeners get
        // onBecameBackground with A.
        handler.postDelayed(backgroundCheck = new Runnable() {
            public void run() {
                // A false foreground means background was already reported, so it is not reported
                // again.
                if (foreground && paused) {
                    foreground = false;
                    Log.i(TAG, "went background");
                    for (Listener l : listeners) {
                        try {
                            l.onBecameBackground(activity);
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
