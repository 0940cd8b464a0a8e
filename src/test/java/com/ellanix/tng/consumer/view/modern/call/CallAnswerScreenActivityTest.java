package com.ellanix.tng.consumer.view.modern.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ellanix.tng.stub.messaging.MessagingServers;
import com.ellanix.tng.stub.messaging.MessagingStore;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

/**
 * The screen the SDK's missing-permission event opens: once the microphone is granted for the caller's
 * own call it hands the call on and closes, so the call screen ends on the page, not on this screen.
 * A sandbox of its own (the extra package holds no class), as TNGApplication starts here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.m800.msme.android", "com.ellanix.tng.consumer.sandbox.answer"})
public class CallAnswerScreenActivityTest {

    @Test
    public void grantingTheMicrophoneForTheCallersOwnCallClosesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        M800SDK.setConfiguration(new M800SDKConfiguration.Builder().setApplicationContext(app)
                .setApplicationIdentifier("com.ellanix.tng.consumer").setApplicationPlatform(M800ApplicationPlatform.AndroidPhone).setApplicationKey("key")
                .setApplicationSecret("secret").setDeveloperKey("dev").setCarrier("carrier.test")
                .setApplicationVersion("1.0").setCapabilities("call").setExpiration("0")
                .setDefaultIMHosts(new String[]{"127.0.0.1:5222"})
                .setHTTPSignupHosts(new String[]{"http://127.0.0.1:1"}).build());
        M800SDK.initialize();
        M800CallSessionManager.init(app, new M800CallConfiguration.Builder()
                .certificate(new File(app.getFilesDir(), "cacert.crt")).setVideoCallSupportEnabled(false).build());
        M800CallSessionManager manager = M800CallSessionManager.getInstance();
        Properties anyPort = new Properties();
        for (String port : new String[]{"signupPort", "xmppPort", "filePort", "sbcPort", "verificationPort"}) anyPort.setProperty(port, "0");
        MessagingServers servers = MessagingServers.create(anyPort);
        try {
            MessagingStore.User alice = servers.store.findOrCreateUser("alice", "SDK", null, new boolean[1]);
            String carrier = servers.settings.get("carrier");
            manager.startCallEngine(new M800CallEngineConfiguration.Builder().userName(alice.username)
                    .carrier(carrier).password(alice.password).ssoToken("sso").applicationId("app")
                    .deviceId("device").allocations(Collections.singletonList(
                            new M800CallEngineConfiguration.Allocation.Builder().host("127.0.0.1").port(servers.sbcPort)
                                    .type("com.elvavo.resource.sbc").protocol("tcp").priority("MAIN").build())).build());
            for (int i = 0; i < 200 && manager.getCallEngineState() != M800CallEngineState.STARTED; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(M800CallEngineState.STARTED, manager.getCallEngineState());

            // the caller's call waits for the microphone; the event opens this screen as VersatileActivity does
            manager.makeOnnetCall("bob@" + carrier, IM800CallSession.Media.AUDIO);
            assertNotNull(manager.getPendingCallInfo());
            Intent intent = new Intent(app, CallAnswerScreenActivity.class)
                    .putExtra(CallAnswerScreenActivity.CALL_SESSION_ID, "")
                    .putExtra(CallAnswerScreenActivity.NEED_ASK_PERMISSION, true);
            CallAnswerScreenActivity activity = Robolectric.buildActivity(CallAnswerScreenActivity.class, intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            assertTrue(activity.isFinishing());
        } finally {
            servers.close();
        }
    }
}
