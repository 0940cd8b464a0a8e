package com.ellanix.tng.stub.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.MessengerManagerImpl;
import com.ellanix.tng.base.m800.MsgServants;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.elvavo.database.ElvavoDatabase;
import com.fasterxml.jackson.databind.JsonNode;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.M800SDK;
import com.m800.sdk.user.IM800AccountManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import rx.Observable;

/**
 * Done-when of the messaging servers: a user of the app, through MessengerManagerImpl, and another user
 * signed up against the same servers exchange a text message and an image, each seeing the other's message
 * arrive and its receipt; a third user's call rings the app through its push, and the app's hang-up ends it.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the extra instrumented package holds no class): the app's messaging SDK it signs up is a
// singleton that other test classes meet too.
@Config(instrumentedPackages = "com.ellanix.tng.stub.messaging.sandbox.endtoend")
public class MessengerEndToEndTest {

    private static final String ANDROID_PARSER = "javax.xml.parsers.DocumentBuilderFactory";
    private MessagingServers servers;
    private LinkedBlockingQueue<String> received;

    @Before
    public void start() throws Exception {
        // started by MessagingServersPlugin before the application (MessengerConfigurations reads them at app start)
        servers = MessagingServers.shared();
        // a device has been up longer than the SDK's minimum interval between forced reconnects
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // the XML parser factory that the start command's sandbox finds: the stand-in parses the app's IQs under it too
        System.setProperty(ANDROID_PARSER, "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
    }

    @After
    public void stop() {
        System.clearProperty(ANDROID_PARSER);
    }

    @Test
    public void appUserAndPeerExchangeTextAndImageWithReceiptsAndACall() throws Exception {
        appMessengerInitEnded();
        MessengerManagerImpl messenger = MessengerManagerImpl.getServantProvider().generate();
        assertTrue(await(messenger.init()));
        assertTrue(await(messenger.signUpSimply("5001", null, false)));
        assertTrue(await(messenger.connectSimply()));
        List<ChatMessageEvent> events = new CopyOnWriteArrayList<>();
        messenger.getNewIMMessageEventObs().subscribe(events::add);

        JsonNode peerAccount = signupFor(servers, "c5002", "dev-b");
        RawClient peer = RawClient.sso(servers, peerAccount, "dev-b");
        String appJid = "+852_c5001@" + servers.settings.get("carrier");

        // app -> peer: text, the peer's receipt reaches the app
        assertTrue(await(messenger.sendMessageSimply("5002", "hello from the app")));
        String text = until(peer, s -> s.startsWith("<message") && s.contains("hello from the app"));
        String textId = attr(text, "id");
        peer.send("<message to='" + attr(text, "from") + "' id='rc1'><received xmlns='urn:xmpp:receipts' id='" + textId + "'/></message>");
        waitFor(events, e -> e.getIMMessage().getID().equals(textId) && e.getIMMessage().getMessageStatus() == IMMessage.IMMessageStatus.OutgoingClientReceived);

        // peer -> app: text, the app's receipt reaches the peer
        peer.send("<message to='" + appJid + "' type='chat' id='p1'><body>hello from the peer</body><request xmlns='urn:xmpp:receipts'/></message>");
        ChatMessageEvent incoming = waitFor(events, e -> e.getEventType() == ChatMessageEvent.EventType.NEW_INCOMING);
        assertEquals("hello from the peer", ((IMTextMessage) incoming.getIMMessage()).getStrMessage());
        until(peer, s -> s.contains("<received xmlns='urn:xmpp:receipts' id='p1'") || s.contains("<received xmlns=\"urn:xmpp:receipts\" id=\"p1\""));

        // app -> peer: image, uploaded to the file server, the peer downloads it
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        List<Object> transfer = new CopyOnWriteArrayList<>();
        messenger.sendImage("5002", Uri.fromFile(png), out.getPath(), "tag").subscribe(transfer::add, transfer::add);
        String image = until(peer, s -> s.startsWith("<message") && s.contains("urn:elvavo:filesharing"));
        Matcher url = Pattern.compile("<url>(?:<!\\[CDATA\\[)?([^<\\]]*)").matcher(image);
        assertTrue(image, url.find());
        try (InputStream in = new URL(url.group(1)).openStream()) {
            assertNotNull(ImageIO.read(in));
        }
        String imageId = attr(image, "id");
        peer.send("<message to='" + attr(image, "from") + "' id='rc2'><received xmlns='urn:xmpp:receipts' id='" + imageId + "'/></message>");
        waitFor(events, e -> e.getIMMessage().getID().equals(imageId) && e.getIMMessage().getMessageStatus() == IMMessage.IMMessageStatus.OutgoingClientReceived);

        // peer -> app: the same image message back, the app sees an incoming image with its URL
        String back = image.replaceFirst("to='[^']*'|to=\"[^\"]*\"", "to='" + appJid + "'").replaceFirst("id='[^']*'|id=\"[^\"]*\"", "id='p2'")
                .replaceFirst(" from='[^']*'| from=\"[^\"]*\"", "");
        peer.send(back);
        ChatMessageEvent incomingImage = waitFor(events, e -> e.getEventType() == ChatMessageEvent.EventType.NEW_INCOMING
                && e.getIMMessage().getContentType() == IMMessage.ContentType.Image);
        assertEquals(url.group(1), ((IMMediaMessage) incomingImage.getIMMessage()).getMediaFileURL());

        // the app's user sets a profile picture: the URL the SDK hands back is one the file server answers
        List<String> picture = new CopyOnWriteArrayList<>();
        M800SDK.getInstance().getAccountManager().setProfileImage(png, new IM800AccountManager.UpdateUserProfileMediaSourceCallback() {
            @Override public void complete(int id, String fileUrl, String thumbnailUrl) {}
            @Override public void error(M800PacketError error, String message, int id, String url) { picture.add("error " + message); }
            @Override public void transferStarted(String filePath, long size) {}
            @Override public void transferred(long transferredBytes, long totalBytes) {}
            @Override public void transferFinished(int code, String url, String filePath) { picture.add(url); }
            @Override public void transferFailed(int code, String filePath) { picture.add("failed " + code); }
        });
        try (InputStream in = new URL(waitFor(picture, u -> true)).openStream()) {
            assertNotNull(ImageIO.read(in));
        }

        // a third user calls the app: its phone rings through the push, and its hang-up reaches the caller
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<CallEvent> calls = new CopyOnWriteArrayList<>();
        messenger.getNewIMCallEventObs().subscribe(calls::add);
        messenger.updatePushToken(); // Play services registration; the token goes to the messaging server

        JsonNode account = signupFor(servers, "c5003", "dev-c");
        SbcPeer caller = new SbcPeer(servers.sbcPort, account.path("username").asText(), account.path("password").asText(), null);
        // until the app's push token has reached the server: the SDK keeps the token that the server's answer names
        waitFor(Collections.singletonList(ElvavoDatabase.System.GCMPushToken), t -> !TextUtils.isEmpty(t.value()));
        caller.send("{\"op\":\"invite\",\"to\":\"+852_c5001@" + servers.settings.get("carrier") + "\"}");
        String callId = caller.next("trying").path("call").asText(null);
        assertNotNull(callId);
        assertEquals("ring", caller.next("ring").path("op").asText());
        CallEvent ringing = waitFor(calls, e -> e.getEventType() == CallEvent.EventType.NEW_INCOMING);
        assertEquals("+852_c5003", ringing.getIMCallSession().getRemoteUserID().split("@")[0]);
        // Play services handed the push to the app's receiver, which started the GCM service for it
        Intent push = null;
        for (int i = 0; i < 500 && (push == null || !"com.google.android.c2dm.intent.RECEIVE".equals(push.getAction())); i++) {
            ShadowLooper.idleMainLooper();
            push = shadowOf(app).getNextStartedService();
            if (push == null) Thread.sleep(20);
        }
        assertEquals(callId, push.getStringExtra("c"));

        ringing.getIMCallSession().hangup();
        assertEquals(callId, caller.next("bye").path("call").asText());
    }

    /** Until the messenger init that the application begins at its start has ended: a second init beside it races it. */
    public static void appMessengerInitEnded() throws Exception {
        MessengerManager app = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);
        waitFor(Collections.singletonList(app), MessengerManager::hasInited);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=['\"]([^'\"]*)['\"]").matcher(xml.substring(0, xml.indexOf('>')));
        return m.find() ? m.group(1) : null;
    }

    /** The peer's next stanza that is wanted, the app's main looper running meanwhile. */
    private String until(RawClient peer, Predicate<String> wanted) throws Exception {
        if (received == null) {
            received = new LinkedBlockingQueue<>();
            peer.socket.setSoTimeout(0);
            Thread reader = new Thread(() -> {
                try {
                    for (String s; (s = peer.next()) != null; ) received.add(s);
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        for (int i = 0; i < 300; i++) {
            for (String s; (s = received.poll()) != null; ) if (wanted.test(s)) return s;
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError("the peer did not get it");
    }

    private static <T> T waitFor(List<T> items, Predicate<T> wanted) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (T t : items) if (wanted.test(t)) return t;
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError("not seen among " + items);
    }

    private static <T> T await(Observable<T> observable) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        for (int i = 0; i < 300 && result.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        if (result.get() == null) throw new AssertionError("no result");
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    // ---- the peer: signed up as the SDK's HttpRequestManagerImpl signs it, a bare XMPP client -------------------

    private static HttpURLConnection signup(MessagingServers servers, String id, String deviceId, String developerKey) throws Exception {
        String body = "{\"applicationKey\":\"" + servers.settings.get("appKey") + "\",\"carrierIdentifier\":\"" + servers.settings.get("carrier")
                + "\",\"mobileDevice\":{\"uniqueIdentifier\":\"" + deviceId + "\"},\"userIdentity\":{\"identifier\":\"" + id
                + "\",\"identifierType\":\"SDK\"},\"validationType\":\"PASSIVE\"}";
        String md5 = MessagingStore.md5AsSdk(body.getBytes(StandardCharsets.UTF_8));
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String nonce = String.valueOf(System.nanoTime());
        String signature = MessagingStore.hmacHex(developerKey, deviceId + "\n" + md5 + "\napplication/json\n" + date + "\n" + nonce);
        HttpURLConnection c = (HttpURLConnection) new URL(servers.signupBaseUrl() + "/v2/users").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Content-Md5", md5);
        c.setRequestProperty("X-M-Nonce", nonce);
        c.setRequestProperty("X-M-Date", date);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (servers.settings.get("appKey") + ":" + signature).getBytes(StandardCharsets.ISO_8859_1)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static JsonNode signupFor(MessagingServers servers, String id, String deviceId) throws Exception {
        try (InputStream in = signup(servers, id, deviceId, servers.settings.get("developerKey")).getInputStream()) {
            return SignupHttpServer.JSON.readTree(in);
        }
    }

    /** A bare XMPP client opening the stream as ElvavoXMPPTCPConnection does. */
    private static class RawClient {
        final Socket socket;
        final Writer out;
        final XmppStanzaReader in;
        String jid;
        String bare;

        RawClient(MessagingServers servers, JsonNode account, String resource) throws Exception {
            bare = account.path("username").asText() + "@" + servers.settings.get("carrier");
            jid = bare + "/" + resource;
            socket = new Socket("127.0.0.1", servers.xmppPort);
            socket.setSoTimeout(5000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new XmppStanzaReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        /** The SSO header with the token and the capabilities of the sign-up, signed with the device secret. */
        static RawClient sso(MessagingServers servers, JsonNode account, String resource) throws Exception {
            return open(servers, account, resource, account.path("ssoToken").asText(), "sso:result='success'");
        }

        private static RawClient open(MessagingServers servers, JsonNode account, String resource, String token, String expected) throws Exception {
            RawClient c = new RawClient(servers, account, resource);
            String caps = account.path("capabilities").asText();
            String expires = account.path("expires").asText();
            String capsig = account.path("capsig").asText();
            String nonce = String.valueOf(System.nanoTime());
            String sig = MessagingStore.hmacHex(account.path("deviceSecret").asText(), caps + expires + capsig + nonce + c.jid);
            c.send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' xmlns:elvavo='urn:elvavo'"
                    + " xmlns:sso='urn:elvavo:sso' xmlns:verify='urn:elvavo:verify' from='" + c.jid + "' to='" + servers.settings.get("carrier")
                    + "' elvavo:appkey='" + servers.settings.get("appKey") + "' version='1.0.SSO' sso:token='" + token
                    + "' verify:capabilities='" + caps + "' verify:expires='" + expires + "' verify:capsig='" + capsig
                    + "' verify:nonce='" + nonce + "' verify:sig='" + sig + "'>");
            String header = c.next();
            assertTrue(header, header.contains(expected));
            c.next(); // features
            return c;
        }

        void send(String xml) throws Exception {
            out.write(xml);
            out.flush();
        }

        String next() throws Exception {
            return in.next();
        }
    }
}
