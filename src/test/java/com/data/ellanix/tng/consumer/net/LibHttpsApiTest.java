package com.data.ellanix.tng.consumer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.data.ellanix.tng.consumer.entity.APIResult;
import com.data.ellanix.tng.consumer.net.api.APIImpl;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.crypto.TngKeyManager;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.MessageBody;
import com.domain.sinodynamic.tng.consumer.net.http.block.RequestUrl;
import com.domain.sinodynamic.tng.consumer.net.http.block.StrPostPart;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** APIImpl calls going through MyNDK (the libHttps shadow) to a local HTTP server and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibHttpsApiTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] body = ("{\"code\":\"0\",\"path\":\"" + ex.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("stub.wallet.port", Integer.toString(server.getAddress().getPort()));
        ShadowMyNDK.reset();
        MyNDK.changeDomain("PRO");
        MyNDK.setRoute("/tng");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("stub.wallet.port");
    }

    @Test
    public void checkVersionTaskKeyIsSentToItsPathAndTheBodyComesBack() {
        APIResult result = APIImpl.forceCheckVersionTask("3.0", "ANDROID");

        assertEquals("GET /tng/check-version?version_number=3.0&platform=ANDROID", seen.get(0));
        assertEquals("{\"code\":\"0\",\"path\":\"/tng/check-version\"}", result.getData());
        assertEquals(APIResult.ProcessStatus.SUCCESS, result.getProcessStatus());
        assertFalse(result.isConnectionError());
    }

    @Test
    public void webApiRequestGoesThroughAPIClientWithTheStoredToken() {
        RefSingleton.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setPlatform("ANDROID").setTngDomain("PRO").build();
        HybridCache.getInstance().saveInSecuredPlace("tok-123");
        HttpRequest http = HttpRequest.getBuilder().setMethodType(HttpMethod.POST)
                .setUrl(RequestUrl.getBuilder().parse("/settings/get-app-menu-control").build())
                .setRequestParameter(RequestUrl.getBuilder().appendQueryParameter("lang", "en").build())
                .setMessageBody(MessageBody.getBuilder().addPostPart(new StrPostPart().setCopyContent("{}").setFieldName("body")).build())
                .putToIdiotMap(HttpRequest.IDIOT_KEY_CONSUMER_TOKEN_PARAM_KEY, "token")
                .build();

        APIResult result = APIImpl.webAPIRequest(APIRequestEntity.getEmptyBuilder().setTask("COMMON_JS_CALL_API").setHttpRequest(http).build());

        assertEquals("POST /tng/settings/get-app-menu-control?lang=en&token=tok-123", seen.get(0));
        assertEquals(APIResult.ProcessStatus.SUCCESS, result.getProcessStatus());
    }

    @Test
    public void belowTheKeystoresApiLevelTheTokenIsStillStored() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        ReflectionHelpers.setStaticField(TngKeyManager.class, "instance", null);
        try {
            TngKeyManager keyManager = TngKeyManager.getInstance(RuntimeEnvironment.getApplication());
            keyManager.saveKey("ndkToken", "tok-17");

            assertEquals("tok-17", keyManager.getKey("ndkToken"));
        } finally {
            ReflectionHelpers.setStaticField(TngKeyManager.class, "instance", null);
        }
    }

    @Test
    public void fullUrlIsUsedAsItIs() {
        String url = MyNDK.getApiDomain() + "/files/version.json";

        APIResult result = APIImpl.getVersionJson(url);

        assertEquals("POST /files/version.json", seen.get(0));
        assertEquals(APIResult.ProcessStatus.SUCCESS, result.getProcessStatus());
    }

    @Test
    public void unreachableServerGivesConnectionErrorAndFail() {
        server.stop(0);

        APIResult result = APIImpl.getMobileResources();

        assertTrue(result.isConnectionError());
        assertEquals(APIResult.ProcessStatus.FAIL, result.getProcessStatus());
    }
}
