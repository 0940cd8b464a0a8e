package com.ellanix.tng.consumer.view.modern.rxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;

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
 * The chat screen as a friend-list page opens it (navigateToIMView, action MSG).
 * A sandbox of its own (the extra package holds no class), as the app is launched here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ellanix.tng.consumer.sandbox.chat")
public class RxChatFragmentTest {

    @Test
    public void pageOpensTheChatWithTheFriendNamedInTheToolbar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP);
        VersatileActivity activity = Robolectric.buildActivity(VersatileActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MyWVJBWebView page = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer)
                .getView().findViewById(com.ellanix.tng.base.R.id.myMVJBWebView);

        page.callFromPage("navigateToIMView", new JSONObject("{\"action\":\"MSG\",\"type\":\"ADD\",\"transition\":0,"
                + "\"language\":\"en\",\"displayName\":\"Lee Siu Ming\",\"profile\":{\"tngNumber\":\"8800005678\",\"membership\":\"HKG\"},"
                + "\"fdDetailData\":{\"menuKey\":\"FD_LIST\",\"params\":\"\"}}"), null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.activityContainer);
        assertTrue(String.valueOf(top), top instanceof RxChatFragment);
        assertEquals("Lee Siu Ming", ((TextView) top.getView().findViewById(R.id.toolbarTextViewTitle)).getText().toString());
    }
}
