package com.m800.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's use of the verification client: configure it, then load the phone number info (the
 * country list asset, the SIM network's country, the line-1 number without its calling code).
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the verification manager is a singleton that other test classes configure too.
@Config(application = Application.class, instrumentedPackages = "com.m800.verification.sandbox.phoneinfo")
public class PhoneNumberInfoTest {

    @Test
    public void loadsCountriesAndTheLocalNumberOfTheSimCountry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("hk");
        shadowOf(telephony).setLine1Number("+85291234567");

        M800VerificationManager manager = M800VerificationClient.getVerificationManager(context);
        manager.setConfiguration(new M800VerificationConfiguration.Builder().applicationKey("key")
                .appSecret("secret").developerKey("dev").devSecret("devSecret")
                .hosts(Arrays.asList("http://127.0.0.1:1")).build());
        final AtomicReference<PhoneNumberInfo> loaded = new AtomicReference<PhoneNumberInfo>();
        manager.addCallback(new M800VerificationManagerCallback() {
            @Override
            public void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo phoneNumberInfo) {
                loaded.set(phoneNumberInfo);
            }

            @Override
            public void onLoadPhoneNumberInfoFailed(int errorCode, String errorMessage) {
                throw new AssertionError(errorCode + " " + errorMessage);
            }
        });
        manager.loadPhoneNumberInfo();
        for (int i = 0; i < 100 && loaded.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PhoneNumberInfo info = loaded.get();
        assertNotNull(info);
        assertEquals("HK", info.getDefaultCountryCode().getCountryCode());
        assertEquals("91234567", info.getDefaultPhoneNumber());
        assertEquals("MY", info.getCountryCodeWithCallCode(60).getCountryCode());
        assertEquals(manager, M800VerificationClient.getVerificationManager(context));
    }
}
