package com.m800.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.m800.verification.stub.VerificationServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * SMS verification against the verification server stand-in: signed core invoke, method invoke,
 * code confirmation and core result, with the user's code entered on the waiting callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsVerificationTest {
    private static final M800CountryCode HONG_KONG = new M800CountryCode("HK", 852, "Hong Kong");

    private VerificationServerStandIn server;
    private M800VerificationManager manager;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        server = new VerificationServerStandIn("key", "secret", "4321");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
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
                manager.verifySmsCode("4321");
            }

            @Override
            public void onSuccess(M800VerificationType type, String requestId) {
                events.add("success " + type);
            }

            @Override
            public void onError(M800VerificationType type, int error, String errorMsg) {
                events.add("error " + type + " " + error);
            }
        });
    }

    private String nextEvent() throws InterruptedException {
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.poll();
    }

    @Test
    public void smsCodeEnteredByTheUserVerifiesTheNumber() throws Exception {
        configure("secret");
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("waiting 4", nextEvent());
        assertEquals("success SMS", nextEvent());
        assertEquals("+85291234567", server.coreInvokes.get(0).get("phoneNumber").getAsString());
        assertEquals("SMS", server.coreInvokes.get(0).get("method").getAsString());
        assertTrue(!manager.isPhoneVerificationInProgress());
    }

    @Test
    public void requestsSignedWithAnotherSecretAreRefused() throws Exception {
        configure("not-the-secret");
        manager.startSmsVerification(HONG_KONG, "91234567");

        assertEquals("error SMS 150", nextEvent());
        assertTrue(server.coreInvokes.isEmpty());
    }
}
