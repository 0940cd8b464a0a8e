package com.ellanix.tng.consumer.view.modern.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The scanner page: the page turns the scanner on, a decoded code comes back to it as scanResult.
 * A sandbox of its own (the extra package holds no class), as the app is launched here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.scan")
public class ScanThingsFragmentTest {

    @Test
    public void aDecodedCodeGoesToThePageAsScanResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        VersatileActivity activity = Robolectric.buildActivity(VersatileActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Bundle page = new Bundle();
        page.putString("KEY_URL_TO_BE_LOADED", "http://127.0.0.1:9/pay");
        ((Navigator) activity.getNavigator()).toScanThingsFragment(NavigationCommands.generateAdd(page));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ScanThingsFragment scan = (ScanThingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer);
        MyWVJBWebView webView = scan.getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);

        webView.callFromPage("turnOnScanner", new JSONObject().put("landscape", false), null);
        ShadowLooper.idleMainLooper();
        scan.barcodeResult(new BarcodeResult(new Result("TNG-QR-1", null, null, BarcodeFormat.QR_CODE), null));
        ShadowLooper.idleMainLooper();

        boolean told = false;
        for (JSONObject message : webView.getMessagesToPage()) {
            told |= "scanResult".equals(message.optString("handlerName")) && message.toString().contains("TNG-QR-1");
        }
        assertTrue(webView.getMessagesToPage().toString(), told);
    }
}
