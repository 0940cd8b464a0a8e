package com.domain.sinodynamic.tng.consumer.interactor.rerevamp;

import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.provider.CacheProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.HashUtils;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rx.schedulers.Schedulers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Start-up bootstrap (J1) through SplashFlow's own chain, with a repository answering as the
 * wallet server would: CHECK_VERSION, one prepackaged zip and the shipped certificate, GET_KEY_INFO and
 * GET_CERT_INFO, then the server's domain, route and friend-list host handed to the native layer. (Robolectric only
 * because RxJava probes android.os.Build, which needs the Android runtime once on the class path.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplashFlowTest {
    private static final String HMAC_KEY = "test-hmac-key";

    private final Map<Object, Object> store = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final KeyPair rsa;

    public SplashFlowTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
    }

    @Test
    public void bootstrapRunsCheckVersionPrepackageKeyAndCertInfoThenSetsDomain() throws Exception {
        AppBuildConfig.getBuilder().setVersionName("3.0.0").setPlatform("ANDROID").setFlavorDomain("prod").build();
        final File root = new File(System.getProperty("java.io.tmpdir"), "splash-flow-test");
        final Cache cache = proxy(Cache.class, (p, m, a) -> {
            Object key = a != null && a[0] instanceof ObjKey ? ((ObjKey<?>) a[0]).getKey() : a == null ? null : a[0];
            switch (m.getName()) {
                case "getRootFolder": return root;
                case "saveObj": case "saveObjInMem": case "setSharedPreferences": store.put(key, a[1]); return p;
                case "getObj": case "getObjInMem": case "getStr": return store.get(key);
                default: return null;
            }
        });
        final VersionMgr versionMgr = proxy(VersionMgr.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getCurVersion": return 0;
                case "updateVersion": calls.add("updateVersion " + a[0] + "=" + a[1]); return null;
                default: return false; // needUpdate: every downloadable module is current
            }
        });
        // Cert-pinning material as the server holds it: the content info is AES under key2/iv2,
        // and key2|iv2 travel AES-encrypted under the key/iv both sides derive by HMAC.
        String key2 = "0123456789abcdef0123456789abcdef";
        String iv2 = "fedcba9876543210";
        final String contentInfo = aes(key2, iv2, "pin-one|pin-two|trailer");
        String keyPart = "K3yPart";
        String ivPart = "IvP";
        String pair = keyPart + ivPart;
        String content = String.format("%04x%02x00", keyPart.length(), ivPart.length())
                + contentInfo + pair + String.format("%04x%02x00", contentInfo.length(), pair.length());
        final String contentKey = HashUtils.hmacSha256(keyPart, HMAC_KEY).substring(0, 32);
        final String contentIv = HashUtils.hmacSha256(ivPart, HMAC_KEY).substring(0, 16);
        final String certContent = aes(contentKey, contentIv, key2 + "|" + iv2);

        TNGSettingRepo repo = proxy(TNGSettingRepo.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getCache": return cache;
                case "getVersionMgr": return versionMgr;
                case "forceCheckVersion":
                    return result("CHECK_VERSION", "\"systemVersionResponseRetry\":{\"systemStatus\":\"normal\","
                            + "\"moduleZipsVersion\":\"\",\"endPointDomain\":\"http://127.0.0.1:8088\","
                            + "\"endPointRoute\":\"/tng\",\"friendlistServerEndpoint\":\"http://127.0.0.1:8089\"}");
                case "unzipAssetFile": calls.add("unzip " + a[0]); return true;
                case "copyAssetFile": calls.add("copy " + a[0] + " to " + a[1]); return true;
                case "forceGetKeyInfo": return result("GET_KEY_INFO", "\"content\":\"" + content + "\"");
                case "readCertificateFromPem": return rsa.getPublic();
                case "forceGetCertInfo": calls.add("certMsg " + rsaDecrypt((String) a[0])); return result("GET_CERT_INFO", "\"content\":\"" + certContent + "\"");
                case "getEncodeAlgorithm": return "A".equals(a[0]) ? "AES" : "RSA";
                case "getEncodeAlgorithmBlockModePadding":
                    return "A".equals(a[0]) ? "AES/CBC/PKCS5Padding" : "RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING";
                case "encodeBase64": return Base64.getEncoder().encode((byte[]) a[0]);
                case "decodeFromStringBase64": return Base64.getMimeDecoder().decode((String) a[0]);
                case "ndkSetDomain": case "ndkSetRoute": case "ndkSetFriendDomain": calls.add(m.getName() + " " + a[0]); return null;
                default: return m.getReturnType() == boolean.class ? false : null;
            }
        });
        Log.init(repo);
        CacheProvider.getProvider().init(new ObjectProducer<Cache>() {
            @Override
            public Cache produce() {
                return cache;
            }
        });
        ThreadExecutor executor = proxy(ThreadExecutor.class, (p, m, a) -> {
            if (m.getName().equals("execute")) {
                ((Runnable) a[0]).run();
                return null;
            }
            return Schedulers.immediate();
        });
        PostExecutionThread immediate = Schedulers::immediate;

        SplashFlow flow = new SplashFlow(repo, null, executor, immediate, immediate).setPrivateKey(HMAC_KEY);
        // one zip, and the server's certificate as the app ships it
        SplashFlow.PrePackageArguments prePackages = new SplashFlow.PrePackageArguments().addPrePackageArgument(
                new TNGPrepackageInfo.PrePackageArgument("common.zip", "/common", 2, "COMMON", true));
        for (TNGPrepackageInfo.PrePackageArgument shipped : TNGPrepackageInfo.getInstance().getPrePackageInfo()) {
            if ("PUB_KEY".equals(shipped.versionKey)) {
                prePackages.addPrePackageArgument(shipped);
            }
        }
        flow.setPrePackageArguments(prePackages);
        List<String> tasks = new ArrayList<>();
        for (Object item : flow.buildUseCaseObservableBlocking().toIterable()) {
            tasks.add(((APIResultEntity) item).getTaskKey());
        }

        assertEquals("[CHECK_VERSION, PREPACKAGE, GET_KEY_INFO, GET_CERT_INFO]", tasks.toString());
        assertEquals("[unzip common.zip, updateVersion COMMON=2, copy cert.pem to " + new File(CommonPaths.PUB_KEY).getParent()
                + ", updateVersion PUB_KEY=1, certMsg " + contentKey + contentIv
                + ", ndkSetDomain http://127.0.0.1:8088, ndkSetRoute /tng, ndkSetFriendDomain http://127.0.0.1:8089]",
                calls.toString());
        assertArrayEquals(new String[]{"pin-one", "pin-two"}, (String[]) store.get(ObjKeys.KEY_CONTENT_REAL_INFO.getKey()));
    }

    private static APIResultEntity result(String task, String fields) {
        return new APIResultEntity()
                .setAPIRequestEntity(APIRequestEntity.getEmptyBuilder().setTask(task).build())
                .setProcessStatus(APIResultEntity.ProcessStatus.SUCCESS)
                .setData("{\"status\":\"success\",\"errorCode\":\"\",\"errorEN\":\"\",\"errorZhHK\":\"\","
                        + "\"errorZhCN\":\"\"," + fields + "}");
    }

    private static String aes(String key, String iv, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private String rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
