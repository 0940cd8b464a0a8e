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
import com.ellanix.tng.stub.messaging.MessengerEndToEndTest;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.CallSessionManagerTest;
import com.m800.sdk.call.M800CallSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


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
        MessengerEndToEndTest.appMessengerInitEnded(); // the app's own call manager, set up at its start
        M800CallSessionManager manager = M800CallSessionManager.getInstance();
        MessagingServers servers = CallSessionManagerTest.serversOnFreePorts();
        try {
            MessagingStore.User alice = servers.store.findOrCreateUser("alice", "SDK", null, new boolean[1]);
            String carrier = servers.settings.get("carrier");
            CallSessionManagerTest.startCallEngine(manager, servers, alice);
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
