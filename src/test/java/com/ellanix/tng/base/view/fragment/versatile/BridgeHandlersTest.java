package com.ellanix.tng.base.view.fragment.versatile;

import android.app.Application;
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

import static org.junit.Assert.assertEquals;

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
            return new HostNavigator(navigatorResProvider);
        }
    }

    private MyWVJBWebView webView;

    @Before
    public void startPage() {
        // What TNGApplication.onCreateFirstPhase sets up before any screen.
        RefSingleton.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setTngDomain("PRO").build();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().start().get();
        webView = (MyWVJBWebView) activity.getSupportFragmentManager().findFragmentByTag("page").getView().findViewById(R.id.myMVJBWebView);
    }

    private JSONObject call(String handlerName, Object data) throws Exception {
        final Object[] reply = new Object[1];
        webView.callFromPage(handlerName, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                reply[0] = data;
            }
        });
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
}
