/*
 * Base Android application that runs a fixed startup sequence and wires messenger lifecycle
 * events. onCreate first sets up app-status tracking and the analytics instance, then runs two
 * empty hooks that subclasses may override. It then builds the ServantManager from pairs a
 * subclass supplies and calls onAfterServantMangerInited. After that it registers a foreground
 * listener and a trim-memory callback that both look up the messenger manager servant, and starts
 * the very simple messenger's init. The analytics instance and tracker are static, so every
 * instance shares them, and the tracker is created lazily.
 */
package com.ellanix.tng.base.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.servant.ServantKey;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.util.AppStatusTracker;

import java.util.List;

import timber.log.Timber;

public abstract class BaseApplication extends Application {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    private MessengerCallback messengerCallback = new MessengerCallback();
    private DetectOnBecameForegroundForMessenger foregroundDetector = new DetectOnBecameForegroundForMessenger();

    @Override
    public void onCreate() {
        super.onCreate();
        // Trackers are set up before the hooks and servants because initServants later calls
        // AppStatusTracker.get() and getDefaultTracker reads the analytics field.
        initTrackers();
        onCreateFirstPhase();
        onCreateSecondPhase();
        initServants();
    }

    private void initTrackers() {
        AppStatusTracker.init(this);
        analytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * 1st hook for client apps.
     */
    public void onCreateFirstPhase() {

    }

    /**
     * 2nd hook for client apps.
     */
    public void onCreateSecondPhase() {

    }

    /**
     * Init all servants which may include all "manager" instances
     */
    private void initServants() {
        ServantManager servantManager = ServantManager.getManager();
        List<Pair<ServantKey, BaseProvider>> servantInfoList = provideAllServantPair();
        // Converts the subclass's list to an array for init; an empty list gives an empty array,
        // and the raw Pair[] makes the conversion unchecked.
        servantManager.init(servantInfoList.toArray(new Pair[servantInfoList.size()]));
        // The subclass hook runs right after init and before this method fetches any servant
        // itself.
        onAfterServantMangerInited(servantManager);
        VerySimpleMessenger verySimpleMessenger = servantManager.getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        // Both listeners look up MESSENGER_MANAGER only when an event fires and check hasInited
        // first, so events that arrive before the manager is ready are logged and skipped.
        AppStatusTracker.get().addListener(foregroundDetector);
        registerComponentCallbacks(messengerCallback);
        // Subscribing with StubSubscriber starts init without handling its result here.
        verySimpleMessenger.init().subscribe(new StubSubscriber());
    }

    /**
     * Synchronized so concurrent callers create at most one tracker. A tracker is built only when
     * the build config's domain is "PRO"; otherwise this returns null, and each later call checks
     * again.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            if ("PRO".equals(AppBuildConfig.getInstance().getTngDomain())) {
                tracker = analytics.newTracker(R.xml.analytics);
            }
        }
        return tracker;
    }

    /**
     * This function is always called after servantsManager.init() is called by BaseApplication.
     * use getServant() to get any custom servant you need.
     */
    public abstract void onAfterServantMangerInited(ServantManager servantsManager);

    /**
     * Provide all servant key-value pairs
     */
    public abstract List<Pair<ServantKey, BaseProvider>> provideAllServantPair();

    private static class MessengerCallback implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onTrimMemory(int level) {
            Timber.d("onTrimMemory");
            // Only TRIM_MEMORY_UI_HIDDEN, sent once the app's UI is no longer visible, is treated
            // as entering the background; other levels just log.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                MessengerManager messengerManager = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);
                if (messengerManager.hasInited()) {
                    Timber.d("messengerManager.applicationDidEnterBackground");
                    messengerManager.applicationDidEnterBackground();
                } else {
                    Timber.w("MessengerManager has not been inited so applicationDidEnterBackground cannot be called");
                }
            }
        }
    }

    /**
     * Mirrors MessengerCallback for the foreground direction; the background case is handled in
     * onTrimMemory, so onBecameBackground is empty.
     */
    private static class DetectOnBecameForegroundForMessenger implements AppStatusTracker.Listener {

        @Override
        public void onBecameForeground(Activity activity) {
            Timber.d("AppStatusTracker.listener.onBecomeForeground");
            MessengerManager messengerManager = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);
            if (messengerManager.hasInited()) {
                Timber.d("messengerManager.applicationWillEnterForeground");
                messengerManager.applicationWillEnterForeground();
            } else {
                Timber.w("MessengerManager has not been inited so applicationWillEnterForeground cannot be called");
            }
        }

        @Override
        public void onBecameBackground(Activity activity) {
        }
    }
}
