// A short run of every phone verification method of com.m800.verification (SMS, IVR, MO, MT, multi-device) under
// Robolectric, on a phone (Device, PhoneNetwork) whose number is +85291234567, against the verification server
// stand-in that the messaging servers start and that the app's settings (messenger.verificationHosts, read by
// MessengerConfigurations) point at: each method with a right code and with a wrong one, then a request whose body
// does not match its Content-Md5. Prints the callbacks as they come. Run: see README.md.
package com.m800.verification.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfig;
import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfigurations;
import com.ellanix.tng.stub.device.Device;
import com.ellanix.tng.stub.messaging.MessagingServers;
import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManager;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;
import com.m800.verification.MultiDeviceCode;
import com.m800.verification.internal.service.VerificationHelper;
import com.m800.verification.internal.util.ConsoleLogger;
import com.m800.verification.internal.util.DeviceInfoProvider;
import com.m800.verification.internal.util.RequestSigner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VerificationExample {
    private static final M800CountryCode HONG_KONG = new M800CountryCode("HK", 852, "Hong Kong");
    private static final String PHONE = "+85291234567";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("! " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox; its one method is the whole run. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new VerificationExample().run();
        }
    }

    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private MultiDeviceCode deviceCode;

    void run() throws Exception {
        MessagingServers servers = MessagingServers.shared();
        VerificationServerStandIn server = servers.verification;
        MessengerConfig config = MessengerConfigurations.mMessengerConfig;
        System.out.println("messenger.verificationHosts " + Arrays.toString(config.getDefaultVerificationHosts())
                + ", verification stand-in at " + server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Device.install(app);
        PhoneNetwork.install(app, PHONE);
        System.out.println("phone " + PHONE + ", SIM ready, operator " + Device.OPERATOR);

        // as the app's M800Source.initVerification configures it
        M800VerificationManager manager = M800VerificationClient.getVerificationManager(app);
        manager.setConfiguration(new M800VerificationConfiguration.Builder()
                .applicationKey(config.getApplicationKey()).appSecret(config.getApplicationSecret())
                .developerKey(config.getDeveloperKey()).devSecret(config.getDeveloperSecret())
                .hosts(new ArrayList<String>(Arrays.asList(config.getDefaultVerificationHosts()))).build());
        manager.addCallback(new M800VerificationManagerCallback() {
            @Override
            public void onWaitingToReceiveCode(int codeLength) {
                events.add("onWaitingToReceiveCode " + codeLength);
            }

            @Override
            public void onCodeCheckedIncorrect(String code) {
                events.add("onCodeCheckedIncorrect " + code);
            }

            @Override
            public void onSuccess(M800VerificationType type, String requestId) {
                events.add("onSuccess " + type + " " + requestId);
            }

            @Override
            public void onError(M800VerificationType type, int error, String errorMsg) {
                events.add("onError " + type + " " + error + " " + errorMsg);
            }

            @Override
            public void onDeviceCodeGenerated(MultiDeviceCode code) {
                deviceCode = code;
                events.add("onDeviceCodeGenerated " + code.getVerificationCode());
            }

            @Override
            public void onNewDeviceValidated() {
                events.add("onNewDeviceValidated");
            }

            @Override
            public void onNewDeviceValidationFailure(int error, String errorMsg) {
                events.add("onNewDeviceValidationFailure " + error + " " + errorMsg);
            }

            @Override
            public void onSuccess(MultiDeviceCode code, String token, String countryCode, String phoneNumber) {
                events.add("onSuccess MULTI_DEVICE " + countryCode + " " + phoneNumber);
            }
        });

        for (M800VerificationType type : new M800VerificationType[]{M800VerificationType.SMS, M800VerificationType.IVR}) {
            System.out.println(type + " 91234567");
            if (type == M800VerificationType.SMS) {
                manager.startSmsVerification(HONG_KONG, "91234567");
            } else {
                manager.startIvrVerification(HONG_KONG, "91234567");
            }
            next();
            String code = server.codeSentTo(PHONE);
            String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
            System.out.println("  code sent to " + PHONE + ": " + code + "; the user enters " + wrong + ", then " + code);
            for (String entered : new String[]{wrong, code}) {
                if (type == M800VerificationType.SMS) {
                    manager.verifySmsCode(entered);
                } else {
                    manager.verifyIvrCode(entered);
                }
                next();
            }
        }

        System.out.println("MO 91234567 (this phone calls the access number)");
        manager.startMoVerification(HONG_KONG, "91234567");
        next();
        System.out.println("MO 98765432 (not this phone's number: the call comes from " + PHONE + ")");
        manager.startMoVerification(HONG_KONG, "98765432");
        next();

        System.out.println("MT 91234567 (the server's caller rings this phone)");
        manager.startMtVerification(HONG_KONG, "91234567");
        next();
        System.out.println("MT 91234567, +85260000000 rings first (the wrong caller is taken for the code)");
        manager.startMtVerification(HONG_KONG, "91234567");
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        for (int i = 0; i < 400 && !shadowOf(app).hasReceiverForIntent(phoneState); i++) {
            settle();
        }
        PhoneNetwork.missedCall("+85260000000", PHONE, 0);
        next();

        System.out.println("MULTI_DEVICE (a new device shows its code; a verified device enters a wrong one, then it)");
        manager.startMultiDeviceCodeVerification();
        next();
        manager.validateDeviceCode("000000".equals(deviceCode.getVerificationCode()) ? "111111" : "000000", "852", "91234567");
        next();
        manager.validateDeviceCode(deviceCode.getVerificationCode(), "852", "91234567");
        next();
        next();

        System.out.println("Content-Md5: a core result request signed for one body, sent with another");
        VerificationHelper helper = new VerificationHelper(new ConsoleLogger(), new DeviceInfoProvider() {
            @Override
            public String getDeviceId() {
                return Device.ANDROID_ID;
            }
        });
        String signedBody = "{\"authorizationToken\":\"t\",\"requestId\":\"r1\"}";
        System.out.println("  body as signed: " + post(helper, server, config.getApplicationKey(), config.getApplicationSecret(), signedBody, signedBody));
        System.out.println("  other body:     " + post(helper, server, config.getApplicationKey(), config.getApplicationSecret(), signedBody,
                "{\"authorizationToken\":\"t\",\"requestId\":\"r2\"}"));
    }

    private void settle() throws InterruptedException {
        PhoneNetwork.placeDialledCalls();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    /** Waits for the next callback and prints it. */
    private void next() throws InterruptedException {
        for (int i = 0; i < 1200 && events.isEmpty(); i++) {
            settle();
        }
        String event = events.poll();
        System.out.println("  " + (event == null ? "(no callback within 30 s)" : event));
    }

    /** POSTs body with the headers and signature that the app's own code makes for signedBody; the answer. */
    private static String post(VerificationHelper helper, VerificationServerStandIn server, String key, String secret,
            String signedBody, String body) throws Exception {
        long now = System.currentTimeMillis();
        String md5 = helper.digestToHex(signedBody);
        String date = helper.formatHttpDate(now);
        String nonce = helper.createTimestampToken(now);
        String signature = new RequestSigner(new ConsoleLogger()).signRequest(secret, "POST",
                "/v1.0/verification-core/result", md5, "application/json", date, nonce);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "v1.0/verification-core/result").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "M800IVS key=\"" + key + "\", nonce=\"" + nonce + "\", signature=\"" + signature + "\"");
        connection.setRequestProperty("Content-Md5", md5);
        connection.setRequestProperty("X-M-Date", date);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
