package com.ellanix.tng.stub.wallet;

import static org.junit.Assert.assertArrayEquals;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.GetCertInfo;
import com.domain.sinodynamic.tng.consumer.interactor.GetKeyInfo;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import rx.schedulers.Schedulers;

/**
 * The app's own GetKeyInfo and GetCertInfo, fed by the stand-in (the data layer in between answered by a
 * map-backed double of TNGSettingRepo), end with the pinning entries the server hands out.
 */
public class KeyExchangeTest {
    private WalletServer server;

    @After
    public void stop() {
        server.stop();
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(WalletRequest.readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> answer.apply(m.getName(), a));
    }

    @Test
    public void appDecodesKeyInfoAndCertInfoToThePinningEntries() throws Exception {
        Properties settings = WalletServer.loadSettings();
        settings.setProperty("port", "0");
        server = WalletServer.start(settings);
        Map<String, Object> memory = new HashMap<>();
        Cache cache = proxy(Cache.class, (m, a) -> {
            String key = a[0] instanceof ObjKey ? ((ObjKey<?>) a[0]).getKey() : (String) a[0];
            if (m.startsWith("save")) {
                memory.put(key, a[1]);
                return null;
            }
            return memory.get(key);
        });
        TNGSettingRepo repo = proxy(TNGSettingRepo.class, (m, a) -> {
            try {
                switch (m) {
                    case "getCache": return cache;
                    case "getEncodeAlgorithm": return "AES";
                    case "getEncodeAlgorithmBlockModePadding": return "R".equals(a[0]) ? "RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING" : "AES/CBC/PKCS5Padding";
                    case "encodeBase64": return Base64.getEncoder().encode((byte[]) a[0]);
                    case "decodeFromStringBase64": return Base64.getMimeDecoder().decode((String) a[0]);
                    case "readCertificateFromPem": return CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(server.keys.certPem.getBytes(StandardCharsets.US_ASCII))).getPublicKey();
                    case "forceGetKeyInfo": return new APIResultEntity().setData(post("/tng/get-key-info", ""));
                    case "forceGetCertInfo": return new APIResultEntity().setData(post("/tng/get-cert-info", "msg=" + URLEncoder.encode((String) a[0], "UTF-8")));
                    default: return null;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ThreadExecutor executor = proxy(ThreadExecutor.class, (m, a) -> Schedulers.immediate());
        PostExecutionThread post = proxy(PostExecutionThread.class, (m, a) -> Schedulers.immediate());

        GetKeyInfo keyInfo = new GetKeyInfo(repo, executor, post).setPrivateKey(settings.getProperty("hmacKey"));
        keyInfo.handleItem(keyInfo.buildUseCaseObservableSyncTest().toBlocking().single());
        GetCertInfo certInfo = new GetCertInfo(repo, executor, post);
        certInfo.handleItem(certInfo.buildUseCaseObservableSyncTest().toBlocking().single());

        assertArrayEquals(server.keys.pins, (String[]) memory.get(ObjKeys.KEY_CONTENT_REAL_INFO.getKey()));
    }
}
