package com.ellanix.tng.stub.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.data.ellanix.tng.consumer.source.DeprecatedGCMSource;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import rx.schedulers.Schedulers;

/**
 * The phone under the launched app: its address book, a location fix, a shake, the network going off and a
 * code held before the QR scanner's camera.
 * A sandbox of its own (the extra package holds no class): the app is launched once per sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.device")
public class DeviceAppTest {

    @Test
    public void theAppReadsTheAddressBookLocationShakeNetworkAndAScannedCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        VersatileActivity activity = Robolectric.buildActivity(VersatileActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MyWVJBWebView splash = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer)
                .getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);

        Device.addContact("Ada Chan", "+852 6123 4567");
        JSONObject reply = call(splash, "getContactList");
        JSONArray contacts = reply.getJSONObject("data").getJSONArray("contactList");
        assertEquals(reply.toString(), "Ada Chan", contacts.getJSONObject(0).getString("contactName"));
        assertEquals("+852 6123 4567", contacts.getJSONObject(0).getString("mobileNo"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Device.locationFix(22.28, 114.16);
        assertEquals(22.28, call(splash, "getCurrentLocation").getJSONObject("data").getDouble("lat"), 1e-9);

        Device.shake();
        Device.setNetwork(false);
        String toPage = splash.getMessagesToPage().toString();
        assertTrue(toPage, toPage.contains("onMotionShakeDetected"));
        assertTrue(toPage, toPage.contains("onNetworkChange") && toPage.contains("\\\"isOnline\\\":false"));

        Bundle page = new Bundle();
        page.putString("KEY_URL_TO_BE_LOADED", "http://127.0.0.1:9/pay");
        ((Navigator) activity.getNavigator()).toScanThingsFragment(NavigationCommands.generateAdd(page));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MyWVJBWebView scanPage = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer)
                .getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);
        scanPage.callFromPage("turnOnScanner", new JSONObject().put("landscape", false), null);
        ShadowLooper.idleMainLooper();
        assertEquals("TNG-QR-7", Device.showToScanner(activity, qrImage("TNG-QR-7")));

        toPage = scanPage.getMessagesToPage().toString();
        assertTrue(toPage, toPage.contains("scanResult") && toPage.contains("TNG-QR-7"));
    }

    /** Play services on a phone where they are missing, which the person can mend by installing them. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServicesMissing {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    @Config(instrumentedPackages = {"com.ellanix.tng.consumer.sandbox.noplayservices", "com.google.android.gms.common"},
            shadows = ShadowPlayServicesMissing.class)
    public void withoutPlayServicesThePushRegistrationEndsInAFailResult() {
        APIResultEntity result = DeprecatedGCMSource.getInstance().getRegistrationIdFromGooglePlay(DeprecatedGCMSource.SENDER_ID)
                .subscribeOn(Schedulers.io()).toBlocking().single();

        assertEquals(APIResultEntity.ProcessStatus.FAIL, result.getProcessStatus());
    }

    private static JSONObject call(MyWVJBWebView page, String handlerName) throws Exception {
        final Object[] reply = new Object[1];
        page.callFromPage(handlerName, new JSONObject(), data -> reply[0] = data);
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return new JSONObject(String.valueOf(reply[0]));
    }

    public static File qrImage(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
