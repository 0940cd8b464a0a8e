package com.ellanix.tng.stub.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.os.Handler;
import android.os.Looper;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.view.fragment.BridgeHandlersTest;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.gzsll.jsbridge.WVJBWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the phone has and does, as the page's bridge handlers meet it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTest {

    private MyWVJBWebView webView;
    private BridgeHandlersTest.HostActivity activity;

    @Before
    public void startPage() {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        RefSingleton.getInstance(app, new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setTngDomain("PRO").build();
        activity = Robolectric.buildActivity(BridgeHandlersTest.HostActivity.class).create().start().get();
        webView = activity.getSupportFragmentManager().findFragmentByTag("page").getView().findViewById(R.id.myMVJBWebView);
    }

    private JSONObject call(String handlerName, JSONObject data, Runnable device) throws Exception {
        final Object[] reply = new Object[1];
        webView.callFromPage(handlerName, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                reply[0] = data;
            }
        });
        ShadowLooper.idleMainLooper();
        if (device != null) {
            device.run();
        }
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return new JSONObject(String.valueOf(reply[0]));
    }

    @Test
    public void validateTouchIdAnswersThePasscodeOnTheEnrolledFingerOnly() throws Exception {
        JSONObject enable = call("setTouchIDEnable", new JSONObject().put("type", "pin").put("passcode", "135790"),
                () -> Device.touchFingerprint(true));
        assertEquals(enable.toString(), "success", enable.getString("status"));

        JSONObject bad = call("validateTouchID", new JSONObject().put("type", "pin"), () -> Device.touchFingerprint(false));
        assertEquals(bad.toString(), "E0008", bad.getString("errorCode"));
        JSONObject good = call("validateTouchID", new JSONObject().put("type", "pin"), () -> Device.touchFingerprint(true));
        assertEquals(good.toString(), "135790", good.getJSONObject("data").getString("passcode"));
    }

    @Test
    public void stopValidateTouchIdEndsTheCheckWithE0012AndALaterFingerAnswersTheLaterCheckOnly() throws Exception {
        call("setTouchIDEnable", new JSONObject().put("type", "pin").put("passcode", "135790"), () -> Device.touchFingerprint(true));
        List<Object> stopped = new ArrayList<>();
        webView.callFromPage("validateTouchID", new JSONObject().put("type", "pin"), stopped::add);
        ShadowLooper.idleMainLooper();
        webView.callFromPage("stopValidateTouchID", new JSONObject(), null);
        ShadowLooper.idleMainLooper();
        assertTrue(stopped.toString(), stopped.size() == 1 && stopped.get(0).toString().contains("\"errorCode\":\"E0012\""));

        JSONObject good = call("validateTouchID", new JSONObject().put("type", "pin"), () -> Device.touchFingerprint(true));
        assertEquals(good.toString(), "135790", good.getJSONObject("data").getString("passcode"));
        assertEquals(stopped.toString(), 1, stopped.size());
    }

    @Test
    public void anSmsWithTheCodeReachesThePageAsOnOtpReceived() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        webView.callFromPage("startReadingOTP", new JSONObject().put("prefix", "code: ").put("length", 6), null);
        ShadowLooper.idleMainLooper();
        Device.receiveSms("+85261234567", "Your wallet code: 482913. It expires in 5 minutes; do not share it with anyone at all.");

        String toPage = webView.getMessagesToPage().toString();
        assertTrue(toPage, toPage.contains("onOTPReceived") && toPage.contains("482913"));
    }

    @Test
    public void aRecordingLeavesItsFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("success", call("startAudioRecord", new JSONObject().put("tempFolderPath", "voice"), null).getString("status"));
        JSONObject stopped = call("stopAudioRecord", new JSONObject(), null);

        File recording = new File(stopped.getJSONObject("data").getString("tempFilePath"));
        assertTrue(recording + " " + recording.length(), recording.length() > 100);
    }

    @Test
    public void getDeviceInfoHasTheDeviceTokenAndTheCarrier() throws Exception {
        JSONObject info = call("getDeviceInfo", new JSONObject(), null);
        assertTrue(info.toString(), info.getJSONObject("data").getString("device_token").length() > 0);
        assertEquals(info.toString(), Device.OPERATOR_NAME, info.getJSONObject("data").getString("carrier"));
    }

    @Test
    public void theBundledSoundPlaysAndThePageCanBeCaptured() throws Exception {
        assertEquals("success", call("playNotificationSound", new JSONObject(), null).getString("status"));

        BridgeHandlersTest.PageFragment page = (BridgeHandlersTest.PageFragment) activity.getSupportFragmentManager().findFragmentByTag("page");
        Bitmap screenshot = page.captureScreenFromWebView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, screenshot.getWidth() + "x" + screenshot.getHeight());
    }
}
