package com.m800.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ellanix.tng.stub.device.Device;
import com.google.gson.JsonObject;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.network.GetRequest;
import com.m800.verification.internal.network.HttpRequestManagerImpl;
import com.m800.verification.internal.service.VerificationHelper;
import com.m800.verification.internal.util.ConsoleLogger;
import com.m800.verification.internal.util.DeviceInfoProvider;
import com.m800.verification.internal.util.RequestSigner;
import com.m800.verification.stub.PhoneNetwork;
import com.m800.verification.stub.VerificationServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Phone verification against the verification server stand-in, on a phone with a ready SIM and the number
 * +85291234567: SMS (signed core invoke, method invoke, code confirmation, core result, with the user's code entered
 * on the waiting callback), MO (a call to the access number), MT (the caller's number seen by the phone) and
 * multi-device (a code confirmed by a verified device); a wrong code ends in its error, a server that cannot be
 * reached in the no-network error, and a body that does not match its Content-Md5 is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsVerificationTest {
    private static final M800CountryCode HONG_KONG = new M800CountryCode("HK", 852, "Hong Kong");
    private static final String PHONE = "+85291234567";

    private VerificationServerStandIn server;
    private M800VerificationManager manager;
    private MultiDeviceCode deviceCode;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        server = new VerificationServerStandIn("key", "secret", 0, "HK:85230018000");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Device.install(app);
        PhoneNetwork.install(app, PHONE);
        // the manager is one per process; each test's application gets its own
        Field shared = M800VerificationClient.class.getDeclaredField("verificationManager");
        shared.setAccessible(true);
        shared.set(null, null);
        manager = M800VerificationClient.getVerificationManager(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void configure(String appSecret) {
        manager.setConfiguration(new M800VerificationConfiguration.Builder().applicationKey("key")
                .appSecret(appSecret).developerKey("dev").devSecret("devSecret")
                .hosts(Arrays.asList(server.getBaseUrl())).build());
        manager.addCallback(new M800VerificationManagerCallback() {
            @Override
            public void onWaitingToReceiveCode(int codeLength) {
                events.add("waiting " + codeLength);
            }

            @Override
            public void onCodeCheckedIncorrect(String code) {
                events.add("incorrect " + code);
            }

            @Override
            public void onSuccess(M800VerificationType type, String requestId) {
                events.add("success " + type);
            }

            @Override
            public void onError(M800VerificationType type, int error, String errorMsg) {
                events.add("error " + type + " " + error);
            }

            @Override
            public void onDeviceCodeGenerated(MultiDeviceCode code) {
                deviceCode = code;
                events.add("device code");
            }

            @Override
            public void onNewDeviceValidated() {
                events.add("validated");
            }

            @Override
            public void onNewDeviceValidationFailure(int error, String errorMsg) {
                events.add("validation failed " + error);
            }

            @Override
            public void onSuccess(MultiDeviceCode code, String token, String countryCode, String phoneNumber) {
                events.add("success MULTI_DEVICE " + countryCode + " " + phoneNumber);
            }
        });
    }

    private void settle() throws InterruptedException {
        PhoneNetwork.placeDialledCalls();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    private String nextEvent() throws InterruptedException {
        for (int i = 0; i < 400 && events.isEmpty(); i++) {
            settle();
        }
        return events.poll();
    }

    @Test
    public void smsCodeEnteredByTheUserVerifiesTheNumber() throws Exception {
        configure("secret");
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("waiting 4", nextEvent());
        String code = server.codeSentTo(PHONE);
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        manager.verifySmsCode(wrong);
        assertEquals("incorrect " + wrong, nextEvent());
        manager.verifySmsCode(code);
        assertEquals("success SMS", nextEvent());
        assertEquals(PHONE, server.coreInvokes.get(0).get("phoneNumber").getAsString());
        assertEquals("SMS", server.coreInvokes.get(0).get("method").getAsString());
        assertTrue(!manager.isPhoneVerificationInProgress());
    }

    @Test
    public void aDeviceNameInAnotherScriptReachesTheServerIntact() throws Exception {
        ShadowBuild.setManufacturer("小米");
        ShadowBuild.setModel("紅米 Note");
        configure("secret");
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("waiting 4", nextEvent());
        assertEquals("小米 紅米 Note", server.coreInvokes.get(0).get("hardwareIdentifier").getAsString());
    }

    @Test
    public void requestsSignedWithAnotherSecretAreRefused() throws Exception {
        configure("not-the-secret");
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("error SMS 150", nextEvent());
        assertTrue(server.coreInvokes.isEmpty());
    }

    @Test
    public void serverThatCannotBeReachedIsReportedAsNoNetwork() throws Exception {
        configure("secret");
        server.stop();
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("error SMS 101", nextEvent());
    }

    @Test
    public void moCallFromThisPhoneToTheAccessNumberVerifiesIt() throws Exception {
        configure("secret");
        manager.startMoVerification(HONG_KONG, "91234567");

        assertEquals("success MO", nextEvent());
    }

    @Test
    public void moForAnotherPhonesNumberIsNotVerified() throws Exception {
        configure("secret");
        manager.startMoVerification(HONG_KONG, "98765432");

        assertEquals("error MO 160", nextEvent());
    }

    @Test
    public void mtCallersNumberSeenByThisPhoneVerifiesIt() throws Exception {
        configure("secret");
        manager.startMtVerification(HONG_KONG, "91234567");

        assertEquals("success MT", nextEvent());
    }

    @Test
    public void mtTakingAnotherCallersNumberIsNotVerified() throws Exception {
        configure("secret");
        manager.startMtVerification(HONG_KONG, "91234567");
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        for (int i = 0; i < 400 && !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(phoneState); i++) {
            settle();
        }
        // someone else rings before the server's call
        PhoneNetwork.missedCall("+85260000000", PHONE, 0);

        assertEquals("error MT 160", nextEvent());
    }

    @Test
    public void multiDeviceCodeConfirmedByAVerifiedDevice() throws Exception {
        configure("secret");
        manager.startMultiDeviceCodeVerification();
        assertEquals("device code", nextEvent());

        manager.validateDeviceCode("wrong", "852", "91234567");
        assertEquals("validation failed 166", nextEvent());
        manager.validateDeviceCode(deviceCode.getVerificationCode(), "852", "91234567");
        assertEquals("validated", nextEvent());
        assertEquals("success MULTI_DEVICE 852 91234567", nextEvent());
    }

    @Test
    public void getWithAParameterNameThatNeedsEncodingIsSent() throws Exception {
        GetRequest request = new GetRequest(server.getBaseUrl() + "v1.0/qr-codes/verify");
        request.addParameter("code", "none");
        request.addParameter("device name", "phone");

        JsonObject answer = new HttpRequestManagerImpl(new ConsoleLogger(), 5000, 5000).fetch(request, JsonObject.class);
        assertEquals(false, answer.get("success").getAsBoolean());
    }

    @Test
    public void errorStatusWithNoBodyIsAnHttpRequestException() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        bare.start();
        try {
            new HttpRequestManagerImpl(new ConsoleLogger(), 5000, 5000)
                    .fetch(new GetRequest("http://127.0.0.1:" + bare.getAddress().getPort() + "/"), JsonObject.class);
            fail();
        } catch (Exception e) {
            // fetch throws its checked exceptions undeclared
            assertTrue(e instanceof HttpRequestException);
            assertEquals("status:500 errorMessage:null", e.getMessage());
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void bodyNotMatchingItsContentMd5IsRefused() throws Exception {
        VerificationHelper helper = new VerificationHelper(new ConsoleLogger(), new DeviceInfoProvider() {
            @Override
            public String getDeviceId() {
                return "device";
            }
        });
        String signedBody = "{\"authorizationToken\":\"t\",\"requestId\":\"r\"}";

        assertEquals(404, post(helper, signedBody, signedBody));
        assertEquals(400, post(helper, signedBody, "{\"authorizationToken\":\"t\",\"requestId\":\"other\"}"));
    }

    /** POSTs body to the core result with the headers and signature the app's own code makes for signedBody. */
    private int post(VerificationHelper helper, String signedBody, String body) throws Exception {
        long now = System.currentTimeMillis();
        String md5 = helper.digestToHex(signedBody);
        String date = helper.formatHttpDate(now);
        String nonce = helper.createTimestampToken(now);
        String signature = new RequestSigner(new ConsoleLogger()).signRequest("secret", "POST",
                "/v1.0/verification-core/result", md5, "application/json", date, nonce);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "v1.0/verification-core/result").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "M800IVS key=\"key\", nonce=\"" + nonce + "\", signature=\"" + signature + "\"");
        connection.setRequestProperty("Content-Md5", md5);
        connection.setRequestProperty("X-M-Date", date);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return connection.getResponseCode();
    }
}
