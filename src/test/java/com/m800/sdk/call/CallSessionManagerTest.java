package com.m800.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.ellanix.tng.stub.messaging.MessagingServers;
import com.ellanix.tng.stub.messaging.MessagingStore;
import com.ellanix.tng.stub.messaging.SbcPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's on-net call: M800CallSessionManager places it through the call engine stand-in and the
 * messaging servers' SBC to another user, and the SDK's listeners see it answered (by the other
 * user), held and hung up; the other user sees the hold and the hang-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.m800.msme.android"})
public class CallSessionManagerTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    private Object next() throws InterruptedException {
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.poll();
    }

    private IM800CallSession.State nextState(IM800CallSession.State expected) throws InterruptedException {
        Object event;
        do {
            event = next();
        } while (event != null && event != expected);
        return (IM800CallSession.State) event;
    }

    /** The SDK configured for the app and its call manager initialised, as the app does at start. */
    public static M800CallSessionManager initCalls(Application app) {
        M800SDK.setConfiguration(new M800SDKConfiguration.Builder().setApplicationContext(app)
                .setApplicationIdentifier("com.ellanix.tng.consumer").setApplicationPlatform(M800ApplicationPlatform.AndroidPhone).setApplicationKey("key")
                .setApplicationSecret("secret").setDeveloperKey("dev").setCarrier("carrier.test")
                .setApplicationVersion("1.0").setCapabilities("call").setExpiration("0")
                .setDefaultIMHosts(new String[]{"127.0.0.1:5222"})
                .setHTTPSignupHosts(new String[]{"http://127.0.0.1:1"}).build());
        M800SDK.initialize();
        M800CallSessionManager.init(app, new M800CallConfiguration.Builder()
                .certificate(new File(app.getFilesDir(), "cacert.crt")).setVideoCallSupportEnabled(false).build());
        return M800CallSessionManager.getInstance();
    }

    /** Messaging servers of this test's own, on free ports. */
    public static MessagingServers serversOnFreePorts() throws Exception {
        Properties anyPort = new Properties();
        for (String port : new String[]{"signupPort", "xmppPort", "filePort", "sbcPort", "verificationPort"}) anyPort.setProperty(port, "0");
        return MessagingServers.create(anyPort);
    }

    /** The call engine started for the user, registering with the servers' SBC. */
    public static void startCallEngine(M800CallSessionManager manager, MessagingServers servers, MessagingStore.User user) {
        manager.startCallEngine(new M800CallEngineConfiguration.Builder().userName(user.username)
                .carrier(servers.settings.get("carrier")).password(user.password).ssoToken("sso").applicationId("app")
                .deviceId("device").allocations(Collections.singletonList(
                        new M800CallEngineConfiguration.Allocation.Builder().host("127.0.0.1").port(servers.sbcPort)
                                .type("com.elvavo.resource.sbc").protocol("tcp").priority("MAIN").build())).build());
    }

    @Test
    public void onnetCallIsAnsweredAndHungUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        M800CallSessionManager manager = initCalls(app);
        manager.addCallListener(new M800CallListener() {
            @Override
            public void onIncomingCall(IM800CallSession session) {
            }

            @Override
            public void onOutgoingCall(IM800CallSession session) {
                session.addCallSessionListener(new IM800CallSession.Listener() {
                    @Override
                    public void onStateChange(IM800CallSession.State newState) {
                        events.add(newState);
                    }

                    @Override
                    public void onSpeakerToggled(boolean isSpeaker) {
                    }
                });
                events.add(session);
            }

            @Override
            public void onMissedCall(String callerId, String callId, Set<IM800CallSession.Media> mediaSet) {
            }

            @Override
            public void onCreateCallFailed(int reason, String remoteUserId, String remoteDeviceId,
                                           IM800CallSession.Direction callDirection) {
                events.add("failed " + reason);
            }

            @Override
            public void onMissAppPermissions(M800PendingCallInfo callInfo, String[] missingPermissions) {
                events.add("permissions");
            }
        });
        MessagingServers servers = serversOnFreePorts();
        MessagingStore.User alice = servers.store.findOrCreateUser("alice", "SDK", null, new boolean[1]);
        MessagingStore.User bob = servers.store.findOrCreateUser("bob", "SDK", null, new boolean[1]);
        MessagingStore.Device bobsPhone = servers.store.registerDevice(bob, "bobs-phone");
        bobsPhone.pushType = "GCM";
        bobsPhone.pushToken = "bobs-token";
        SbcPeer bobsEngine = new SbcPeer(servers.sbcPort, bob.username, bob.password, "bobs-token");
        String carrier = servers.settings.get("carrier");
        startCallEngine(manager, servers, alice);

        manager.makeOnnetCall(bob.username + "@" + carrier, IM800CallSession.Media.AUDIO);
        IM800CallSession session = (IM800CallSession) next();
        assertNotNull(session);
        assertEquals(bob.username + "@" + carrier, session.getRemoteUserID());
        assertEquals(session, manager.getCurrentCallSession());
        String callId = bobsEngine.next("data").path("data").path("c").asText();
        bobsEngine.send("ring", callId);
        bobsEngine.send("answer", callId);
        assertEquals(IM800CallSession.State.Talking, nextState(IM800CallSession.State.Talking));

        assertTrue(session.toggleHold());
        assertEquals(IM800CallSession.State.Hold, nextState(IM800CallSession.State.Hold));
        bobsEngine.next("hold");
        session.toggleHold();
        assertEquals(IM800CallSession.State.Talking, nextState(IM800CallSession.State.Talking));
        assertTrue(session.toggleMute());
        assertTrue(session.isMuted());

        session.hangup();
        assertEquals(IM800CallSession.State.Terminated, nextState(IM800CallSession.State.Terminated));
        assertEquals(callId, bobsEngine.next("bye").path("call").asText());
        servers.close();
    }
}
