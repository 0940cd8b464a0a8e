/*
 * Logs every Activity lifecycle transition at debug level through Timber, one method per callback,
 * and does nothing else. Once registered on an Application, it prints the activity's toString. For
 * creation and state saving it also prints the Bundle.
 */
package com.ellanix.tng.base.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

public class PrintActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is null on a first creation and non-null when the activity is
        // re-created, so the log shows which case occurred.
        Timber.d("onActivityCreated %s %s", activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("onActivityStarted %s", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed %s", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("onActivityPaused %s", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("onActivityStopped %s", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Prints outState as it stands when this callback runs.
        Timber.d("onActivitySaveInstanceState %s bundle %s", activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.d("onActivityDestroyed %s", activity);
    }
}
