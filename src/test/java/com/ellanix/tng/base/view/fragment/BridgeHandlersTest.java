package com.ellanix.tng.base.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.data.ellanix.tng.consumer.util.RefSingleton;

import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.navigation.NavigationCommandDispatcher;
import com.ellanix.tng.base.navigation.NavigatorResProvider;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.bridge.RequestResultBridge;
import com.ellanix.tng.base.view.fragment.versatile.BaseVersatileFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.view.modern.crop.image.CropImageActivity;
import com.gzsll.jsbridge.WVJBWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page's bridge calls reach the handlers that BaseVersatileFragment registers on its web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeHandlersTest {

    public static class HostNavigator extends ZygoteNavigator<HostNavigator> {
        public HostNavigator(NavigatorResProvider provider) {
            super(provider, new NavigationCommandDispatcher<HostNavigator>());
        }

        @Override
        protected int getMainContainerId() {
            return android.R.id.content;
        }
    }

    public static class HostActivity extends PreZygoteActivity<HostNavigator> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PageFragment(), "page").commitNow();
        }

        @Override
        protected HostNavigator createNavigator() {
            return new HostNavigator(this);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.fragment_ordinary_web_view;
        }
    }

    public static class PageFragment extends BaseVersatileFragment {
        @Override
        protected ZygoteNavigator createNavigator() {
            return Navigator.getInstance(navigatorResProvider);
        }
    }

    private PageFragment page;
    private MyWVJBWebView webView;

    @Before
    public void startPage() {
        // What TNGApplication.onCreateFirstPhase sets up before any screen.
        RefSingleton.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setTngDomain("PRO").build();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().start().get();
        page = (PageFragment) activity.getSupportFragmentManager().findFragmentByTag("page");
        webView = (MyWVJBWebView) page.getView().findViewById(R.id.myMVJBWebView);
    }

    private JSONObject call(String handlerName, Object data) throws Exception {
        final Object[] reply = new Object[1];
        webView.callFromPage(handlerName, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                reply[0] = data;
            }
        });
        // Handlers that run a use case answer later, from the main thread.
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return new JSONObject(String.valueOf(reply[0]));
    }

    @Test
    public void getAppVersionAnswersTheAppVersion() throws Exception {
        JSONObject reply = call("getAppVersion", null);
        assertEquals("success", reply.getString("status"));
        assertEquals("4.1.0", reply.getJSONObject("data").getString("app_version"));
    }

    @Test
    public void apiRequestRefusesTheLoginApi() throws Exception {
        JSONObject reply = call("APIRequest", new JSONObject().put("api", "/consumer/login").put("method", "POST"));
        assertEquals("fail", reply.getString("status"));
        assertEquals("E0002", reply.getString("errorCode"));
    }

    @Test
    public void malformedArgumentAnswersFail() throws Exception {
        JSONObject reply = call("versionUpdate", "{versionKey: ");
        assertEquals("fail", reply.getString("status"));
    }

    @Test
    public void fileOutsideTheCacheRootIsNotRead() throws Exception {
        JSONObject reply = call("getStringFromFile", new JSONObject().put("filePath", "../../../../etc/hostname"));
        assertEquals("fail", reply.getString("status"));
    }

    @Test
    public void backParamsReachThePageAsOnResume() throws Exception {
        // What nativeOnBack leaves for the page that opened this one (request "1").
        RequestResultBridge bridge = new RequestResultBridge();
        bridge.request(new BridgeRequest().setRequestCode("1"));
        bridge.answerRequest(new BridgeAnswer("1").setData(new Intent().putExtra("KEY_NATIVE_ON_BACK_PARAMS", "{\"from\":\"child\"}")));
        page.receive(bridge);

        ((BaseFragment) page).dispatchBeingTop();
        page.getZygoteBridgedWebViewFragmentPresenter().onWebViewReady();

        List<JSONObject> toPage = webView.getMessagesToPage();
        JSONObject last = toPage.get(toPage.size() - 1);
        assertEquals("onResume", last.getString("handlerName"));
        assertEquals("{\"from\":\"child\"}", new JSONObject(last.getString("data")).getString("params"));
    }

    @Test
    public void encodeAnswersTheWholeSha256() throws Exception {
        // the digest of "pay5" begins with a zero
        JSONObject reply = call("encode", new JSONObject().put("data", "pay5"));
        assertEquals("0462018d8eab48a35ff953330a7ad32e5768c40fcd4a6c1f4da258501cb53534",
                reply.getJSONObject("data").getString("encryptedData"));
    }

    @Test
    public void setCacheThenGetCacheGivesTheValueBackUntilCleanUserCacheDropsUserData() throws Exception {
        // setCache answers nothing; the page reads the values back with getCache.
        webView.callFromPage("setCache", new JSONObject("{\"caches\":[{\"key\":\"greeting\",\"value\":\"hello\"},"
                + "{\"key\":\"pin\",\"value\":\"1234\",\"isSensitiveData\":true,\"isUserData\":true}]}"), null);
        assertEquals("hello", readCache("greeting", "hello"));
        assertEquals("1234", readCache("pin", "1234"));

        webView.callFromPage("cleanUserCache", new JSONObject(), null);
        assertEquals("", readCache("pin", ""));
        assertEquals("hello", readCache("greeting", "hello"));
    }

    @Test
    public void aPickAfterACancelledPickFollowsItsOwnCropSetting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        webView.callFromPage("takePhoto", new JSONObject("{\"openCamera\":false}"), null);
        page.onActivityResult(4, Activity.RESULT_CANCELED, null);
        webView.callFromPage("takePhoto", new JSONObject("{\"openCamera\":false,\"chopType\":1}"), null);
        page.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Intent started = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(new ComponentName(page.getActivity(), CropImageActivity.class), started.getComponent());
    }

    private String readCache(String key, String awaited) throws Exception {
        String value = null;
        for (int i = 0; i < 20 && !awaited.equals(value); i++) {
            JSONObject read = call("getCache", new JSONObject().put("caches", new JSONArray().put(key)));
            value = read.getJSONObject("data").getJSONArray("caches").getJSONObject(0).getString("value");
        }
        return value;
    }

    @Test
    public void editContactWithoutAContactIdAnswersFail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        JSONObject reply = call("editContact", new JSONObject());
        assertEquals("fail", reply.getString("status"));
    }

    @Test
    public void needUpdateBeforeTheVersionMapIsCachedAnswersE0004() throws Exception {
        JSONObject reply = call("needUpdate", new JSONObject().put("versionKey", "SPLASH"));
        assertEquals(reply.toString(), "E0004", reply.getString("errorCode"));
        reply = call("needUpdate", new JSONObject().put("versionKey", "SPLASH").put("subVersionKey", "SPLASH_EN"));
        assertEquals(reply.toString(), "E0004", reply.getString("errorCode"));
    }
}
