package com.ellanix.tng.consumer.view.modern.versatile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.external.InternalBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;

import org.json.JSONObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The app as the launcher starts it: TNGApplication from the manifest, then VersatileActivity.
 * The extra instrumented package (it holds no class) gives this class a sandbox of its own, so the
 * launched app's singletons (the messaging SDK's signed-up user) stay out of other test classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.launch")
public class VersatileActivityTest {

    /**
     * One launch per JVM sandbox: TNGApplication's servant registry refuses a second init, so the
     * launch, the shake, backgrounding and the in-app browser are checked in one test.
     */
    @Test
    public void launcherShowsTheSplashPageWhichGetsShakesAndOpensTheInAppBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<VersatileActivity> controller = Robolectric.buildActivity(VersatileActivity.class, launch).setup();
        VersatileActivity activity = controller.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer);
        assertTrue(String.valueOf(top), top instanceof VersatileFragment);
        File splash = new File(HybridCache.getInstance().getRootFolder(), "views/splash/index.html");
        assertTrue(splash.exists());
        MyWVJBWebView webView = top.getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);
        assertEquals("file://" + splash.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        // the 404 page, unpacked beside it, where the error pages are loaded from
        assertTrue(new File(CommonPaths.DEFAULT_404, "index.html").exists());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 0f, 0f}).setTimestamp(3_000_000_000L).build());
        ShadowLooper.idleMainLooper();
        assertTrue(webView.getMessagesToPage().toString(), told(webView, "onMotionShakeDetected"));

        // The app goes to the background and back: the page hears both.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(webView.getMessagesToPage().toString(), told(webView, "onBackground"));
        controller.start().resume();
        ShadowLooper.idleMainLooper();

        // The page opens the in-app browser; its pages can call the Android interface only with
        // JavaScript on.
        webView.callFromPage("navigateToInternalWebView",
                new JSONObject().put("type", "ADD").put("externalUrl", "http://127.0.0.1:9/offer"), null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        top = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer);
        assertTrue(String.valueOf(top), top instanceof InternalBrowserFragment);
        WebView browser = top.getView().findViewById(com.ellanix.tng.base.R.id.webView);
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:9/offer", shadowOf(browser).getLastLoadedUrl());
    }

    private static boolean told(MyWVJBWebView webView, String handlerName) {
        for (JSONObject message : webView.getMessagesToPage()) {
            if (handlerName.equals(message.optString("handlerName"))) {
                return true;
            }
        }
        return false;
    }
}
