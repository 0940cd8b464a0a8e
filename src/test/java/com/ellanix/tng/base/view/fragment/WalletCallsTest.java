package com.ellanix.tng.base.view.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.net.ShadowMyNDK;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.provider.CacheProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.stub.device.Device;
import com.ellanix.tng.stub.wallet.WalletServer;
import com.gzsll.jsbridge.WVJBWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * A page's wallet API calls (loginRequest, APIRequest) through the app's bridge handlers, HandleJSCallAPIRequest,
 * APIImpl and libHttps to the wallet server stand-in, which refuses a wrong password, a wrong token and a wrong
 * msg_checksum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletCallsTest {
    private static final String USER = "85291234567";

    private WalletServer server;
    private MyWVJBWebView webView;

    @Before
    public void start() throws Exception {
        Properties settings = WalletServer.loadSettings();
        settings.setProperty("port", "0");
        server = WalletServer.start(settings);
        System.setProperty("stub.wallet.port", server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        ShadowMyNDK.reset();
        MyNDK.changeDomain("PRO");
        MyNDK.setRoute("/tng");
        RefSingleton.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setPlatform("ANDROID").setTngDomain("PRO").build();
        // as TNGApplication.onCreateFirstPhase does
        CacheProvider.getProvider().init(new ObjectProducer<Cache>() {
            @Override
            public Cache produce() {
                return HybridCache.getInstance();
            }
        });
        // the server's public key, as the start-up flow downloads it (PUB_KEY)
        File pem = new File(CommonPaths.PUB_KEY);
        pem.getParentFile().mkdirs();
        try (InputStream in = new URL(server.baseUrl() + "/files/cert.pem").openStream()) {
            Files.copy(in, pem.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        BridgeHandlersTest.HostActivity activity = Robolectric.buildActivity(BridgeHandlersTest.HostActivity.class).create().start().get();
        HybridCache.getInstance().setSharedPreferences("KEY_SIGNATURE", ""); // no device validated yet
        webView = (MyWVJBWebView) activity.getSupportFragmentManager().findFragmentByTag("page").getView().findViewById(R.id.myMVJBWebView);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("stub.wallet.port");
    }

    private JSONObject call(String handlerName, JSONObject data) throws Exception {
        final Object[] reply = new Object[1];
        webView.callFromPage(handlerName, data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                reply[0] = data;
            }
        });
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return new JSONObject(String.valueOf(reply[0]));
    }

    /** The server's status and error code, as the page reads them from the reply. */
    private static String answer(JSONObject reply) throws Exception {
        JSONObject answer = new JSONObject(reply.getJSONObject("data").getString("response"));
        return answer.getString("status") + answer.getString("errorCode");
    }

    private String api(String path, String params) throws Exception {
        return answer(call("APIRequest", new JSONObject().put("api", path).put("method", "POST").put("params", params)));
    }

    private String login(String password) throws Exception {
        return login(USER, password, "dev-1");
    }

    private String login(String user, String password, String device) throws Exception {
        return answer(call("loginRequest", new JSONObject().put("api", "/consumer/v2/login").put("method", "POST")
                .put("params", "username=" + user + "&password=" + password + "&device_id=" + device)));
    }

    @Test
    public void wrongPasswordLoginGetsTheServersError() throws Exception {
        assertEquals("failINVALID_CREDENTIALS", login("wrong"));
    }

    @Test
    public void callWithAWrongTokenIsRefused() throws Exception {
        HybridCache.getInstance().saveInSecuredPlace("0123456789abcdef");
        assertEquals("failINVALID_TOKEN", api("/settings/get-app-menu-control", "lang=en"));
    }

    @Test
    public void onceValidatedCallsCarryTheChecksumAndAWrongOneIsRefused() throws Exception {
        assertEquals("success", login("Passw0rd!"));
        // the SMS code validates the device: the app keeps the server's signature as its msg_checksum key
        assertEquals("success", api("/sms-validation/v4/validate", "otp=" + server.otpFor(USER) + "&device_id=dev-1"));
        assertEquals("success", api("/settings/get-app-menu-control", "lang=en"));

        HybridCache.getInstance().setSharedPreferences("KEY_SIGNATURE", "not-the-signature");
        assertEquals("failINVALID_CHECKSUM", api("/settings/get-app-menu-control", "lang=en"));
    }

    @Test
    public void theSignatureStaysWithThePhoneWhenAnotherPersonLogsInOnIt() throws Exception {
        Device.install(RuntimeEnvironment.getApplication()); // the phone, with its Android ID
        String device = call("getDeviceInfo", new JSONObject()).getJSONObject("data").getString("device_token");
        assertEquals("success", login(USER, "Passw0rd!", device));
        assertEquals("success", api("/sms-validation/v4/validate", "otp=" + server.otpFor(USER) + "&device_id=" + device));
        // the app keeps the phone's signature: the next person's login and calls are signed with it
        assertEquals("success", login("85298765432", "Secret%2322", device));
        assertEquals("success", api("/settings/get-app-menu-control", "lang=en"));
    }
}
