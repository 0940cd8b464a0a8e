package com.m800.sdk.call.internal.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;


import com.ellanix.tng.stub.messaging.MessagingServers;
import com.ellanix.tng.stub.messaging.MessagingStore;
import com.ellanix.tng.stub.messaging.SbcPeer;
import com.fasterxml.jackson.databind.JsonNode;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.client.ClientFactory;
import com.m800.msme.client.ClientFeature;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.ClientProvider;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.media.CachedSurfaceProvider;
import com.m800.sdk.call.internal.media.ControllerFactory;
import com.m800.sdk.call.internal.media.HeadsetMonitor;
import com.m800.sdk.call.internal.media.VideoCameraController;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.NetworkMonitor;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;
import com.m800.sdk.call.internal.util.logging.PrintLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Call paths of the SDK's call engine and call sessions below the call manager, against the call engine stand-in
 * (stubs/java/com/m800/msme/jni) registered with the messaging servers' SBC, where carol is the other party. The
 * engine's platform integration is loaded as in the app; instrumenting its package lets Robolectric no-op
 * System.loadLibrary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.m800.msme.android"})
public class OnnetCallTest {
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final AbstractLogger logger = new PrintLogger();
    private volatile InternalCallSession current;
    /** The call state as the call manager reports it to the media controllers: the current session's. */
    private final CallSessionStateManager callState = new CallSessionStateManager() {
        @Override
        public boolean isCallAlive() {
            return current != null && current.getState() != IM800CallSession.State.Destroyed;
        }

        @Override
        public boolean isTalking() {
            return current != null && current.getState() == IM800CallSession.State.Talking;
        }
    };
    private Context context;
    private M800Audio audio;
    private CallEngineImpl engine;
    private MessagingServers servers;
    private SbcPeer alicesPhone, carol;
    private MessagingStore.User alice, carolsAccount;

    @Before
    public void startEngine() throws Exception {
        Properties anyPort = new Properties();
        for (String port : new String[]{"signupPort", "xmppPort", "filePort", "sbcPort", "verificationPort"}) anyPort.setProperty(port, "0");
        servers = MessagingServers.create(anyPort);
        alice = servers.store.findOrCreateUser("alice", "SDK", null, new boolean[1]);
        MessagingStore.Device device = servers.store.registerDevice(alice, "device");
        device.pushType = "GCM";
        device.pushToken = "alices-token";
        alicesPhone = new SbcPeer(servers.sbcPort, null, null, "alices-token");
        carolsAccount = servers.store.findOrCreateUser("carol", "SDK", null, new boolean[1]);
        MessagingStore.Device carolsDevice = servers.store.registerDevice(carolsAccount, "carols-device");
        carolsDevice.pushType = "GCM";
        carolsDevice.pushToken = "carols-token";
        carol = new SbcPeer(servers.sbcPort, carolsAccount.username, carolsAccount.password, "carols-token");
        context = RuntimeEnvironment.getApplication();
        audio = ClientFactory.getAudio();
        engine = new CallEngineImpl(context, new ClientProvider(), "test", logger);
        engine.setCallConfiguration(new M800CallConfiguration.Builder()
                .certificate(new File(context.getFilesDir(), "cacert.crt")).setVideoCallSupportEnabled(false).setAudioControlsEnabled(false).build());
        List<M800CallEngineConfiguration.Allocation> sbc = Collections.singletonList(
                new M800CallEngineConfiguration.Allocation.Builder().host("127.0.0.1").port(servers.sbcPort)
                        .type("com.elvavo.resource.sbc").protocol("tcp").priority("MAIN").build());
        engine.setEngineConfiguration(new M800CallEngineConfiguration.Builder().userName(alice.username)
                .carrier(servers.settings.get("carrier")).password(alice.password).ssoToken("sso").applicationId("app")
                .deviceId("device").allocations(sbc).build());

        final CountDownLatch started = new CountDownLatch(1);
        engine.addEngineStateListener(new M800CallEngineStateListener() {
            @Override
            public void onStateChange(M800CallEngineState state) {
                if (state == M800CallEngineState.STARTED) {
                    started.countDown();
                }
            }
        });
        engine.initialize();
        assertTrue("engine registered", started.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stopServers() throws Exception {
        servers.close();
    }

    private InternalCallSession newSession(M800Call call, BlockingQueue<IM800CallSession.State> states) {
        ControllerFactory factory = new ControllerFactory();
        VideoCameraController camera = factory.createVideoCameraController(logger, DIRECT, engine, callState);
        InternalCallSession session = new CallHelper(logger).createSession(call, null,
                EnumSet.of(IM800CallSession.Media.AUDIO),
                factory.createVideoController(callState, DIRECT, logger, call, camera, new CachedSurfaceProvider()),
                factory.createAudioController(audio, callState, DIRECT, new HeadsetMonitor(audio), logger),
                new NetworkMonitor(context, logger), DIRECT, logger);
        session.addCallSessionListener(new StateRecorder(states));
        current = session;
        return session;
    }

    @Test
    public void incomingPushCallRingsAndIsAnswered() throws Exception {
        carol.send("{\"op\":\"invite\",\"to\":\"" + alice.username + "@" + servers.settings.get("carrier") + "\"}");
        JsonNode data = alicesPhone.next("data").path("data");
        Bundle push = new Bundle();
        for (String key : new String[]{"t", "f", "c", "m"}) push.putString(key, data.path(key).asText());
        push.putString("type", data.path("t").asText()); // as the SDK's push listener hands it on
        M800IncomingCall call = engine.createIncomingCall(push);
        BlockingQueue<IM800CallSession.State> states = new LinkedBlockingQueue<IM800CallSession.State>();
        InternalCallSession session = newSession(call, states);
        assertEquals(data.path("f").asText(), session.getRemoteUserID());
        assertEquals(IM800CallSession.Direction.Incoming, session.getDirection());
        assertEquals(data.path("c").asText(), session.getCallID());
        carol.next("ring");

        session.answer();
        awaitState(states, IM800CallSession.State.Talking);
        carol.next("answer");
        carol.send("bye", data.path("c").asText());
        awaitState(states, IM800CallSession.State.Terminated);
    }

    @Test
    public void calleeBusyEndsTheCallWithTheBusyCode() throws Exception {
        String carrier = servers.settings.get("carrier");
        M800OutgoingCall call = engine.startOutgoingCall(carolsAccount.username, "", carrier, null, "");
        BlockingQueue<IM800CallSession.State> states = new LinkedBlockingQueue<IM800CallSession.State>();
        InternalCallSession session = newSession(call, states);

        session.dial(false);
        carol.send("{\"op\":\"bye\",\"code\":486,\"call\":\"" + carol.next("data").path("data").path("c").asText() + "\"}");
        awaitState(states, IM800CallSession.State.Terminated);
        assertEquals(14, session.getTerminateCode());
    }

    @Test
    public void videoSurfacesAreHiddenAndShownAgain() throws Exception {
        M800OutgoingCall call = engine.startOutgoingCall(carolsAccount.username, "", servers.settings.get("carrier"), null, "");
        ControllerFactory factory = new ControllerFactory();
        VideoController video = factory.createVideoController(callState, DIRECT, logger, call,
                factory.createVideoCameraController(logger, DIRECT, engine, callState), new CachedSurfaceProvider());
        FrameLayout container = new FrameLayout(context);
        video.setRemoteVideoContainer(false, container);
        SurfaceView remote = new SurfaceView(context);
        video.setRemoteSurface(remote);

        video.hideVideoSurfaces();
        assertNull(remote.getParent());
        video.showVideoSurfaces();
        assertEquals(container, remote.getParent());
    }

    @Test
    public void theEngineIsToldTheWifiAddressInNetworkOrder() throws Exception {
        Context context = ClientFactory.getClientContext(); // the engine's context, kept from its first creation
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("192.168.1.200", ClientFeature.getInstance().getIPAddress());
    }

    /**
     * Skips the intermediate states (e.g. Answering) until the expected one arrives.
     */
    private static void awaitState(BlockingQueue<IM800CallSession.State> states, IM800CallSession.State expected)
            throws InterruptedException {
        IM800CallSession.State state;
        do {
            state = states.poll(5, TimeUnit.SECONDS);
        } while (state != null && state != expected);
        assertEquals(expected, state);
    }

    private static class StateRecorder implements IM800CallSession.Listener {
        private final BlockingQueue<IM800CallSession.State> states;

        StateRecorder(BlockingQueue<IM800CallSession.State> states) {
            this.states = states;
        }

        @Override
        public void onStateChange(IM800CallSession.State newState) {
            states.add(newState);
        }

        @Override
        public void onSpeakerToggled(boolean isSpeakerOn) {
        }
    }
}
