// The messaging SDK's example (not a test): under Robolectric, as the Android host would run it, a caller of the
// SDK (com.m800.sdk) configures it for the messaging stand-in servers, signs a user up and calls each job of its
// managers once, printing what comes back. Two peers, signed up on the same servers, take part over plain XMPP.
// Run: see README.md ("The messaging SDK's example").
package com.ellanix.tng.stub.messaging;

import android.os.Bundle;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800UserIdentity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.IElvavoStoreQueryFinishedListener;
import com.m800.sdk.M800Device;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.custom.IM800CustomCallback;
import com.m800.sdk.custom.M800CustomRequest;
import com.m800.sdk.custom.M800CustomResponse;
import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.contact.IM800Contact;
import com.m800.sdk.user.IM800UserManager;
import com.m800.sdk.user.IM800UserProfile;
import com.m800.sdk.user.contact.M800AddContactRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class SdkExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.out.println("! " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox (a plain application: the SDK alone, not the wallet app). */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = android.app.Application.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            new SdkExample().example();
        }
    }

    private MessagingServers servers;

    void example() throws Exception {
        if (Boolean.getBoolean("example.log")) org.robolectric.shadows.ShadowLog.stream = System.err;
        servers = MessagingServers.create(anyPort());
        print("signup", signUp(servers, new M800UserIdentity("91234567", "852", M800UserIdentity.Type.PhoneNumber)));
        M800SDK sdk = M800SDK.getInstance();
        IM800Management management = sdk.getManagement();
        print("connected", management.isConnected(), "as", sdk.getUserJID());

        String alias = servers.settings.get("carrierAlias");
        ElvavoDatabase.System.setCarrierSettings(new M800CarrierSettings(alias, "earlier-carrier", "k", "earlier.app", "k", "s")); // a copy stored earlier
        for (boolean forceRefresh : new boolean[]{false, true, false}) {
            print("carrier settings after sign-up, forceRefresh " + forceRefresh, answer(done -> management.retrieveCarrierSettings(alias, forceRefresh, (ok, error, bundle) -> {
                M800CarrierSettings c = ok ? (M800CarrierSettings) bundle.getSerializable("com.elvavo.connect.carriersettings.M800CarrierSettings") : null;
                done.accept(ok ? "carrier " + c.getCarrierId() + ", application " + c.getApplicationIdentifier() + ", key " + c.getApplicationKey() : "error " + describe(error));
            })));
        }

        // two peers on the same servers, made up here: phone numbers and PINs of their own
        Peer anna = new Peer(servers, "91230001", "ANNA01"), ben = new Peer(servers, "91230002", "BEN02"), cleo = new Peer(servers, "91230003", "CLEO03");

        // group chat
        IM800MultiUserChatRoomManager groups = sdk.getMultiUserChatRoomManager();
        String room = answer(done -> groups.createChatRoom("Example group", new String[]{anna.bare, ben.bare}, new IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback() {
            public void complete(String roomId, String owner, String[] members) { done.accept(roomId); }
            public void error(String owner, String[] members, M800ChatRoomError e, String details) { done.accept("error " + e + " " + details); }
        }));
        print("group created", room, "members", anna.bare, ben.bare);
        waitUntil(() -> groups.getChatRoomById(room) != null);
        print("group participants", participants(groups, room), "found", groups.findParticipant(room, anna.bare).getJID());
        print("group message sent", sdk.getChatMessageManager().sendTextMessage(room, "hello group", null));
        print("group message seen by Anna", anna.until(s -> s.contains("hello group")));
        print("member invited", answer(done -> groups.inviteMembers(room, new String[]{cleo.bare}, new IM800MultiUserChatRoomManager.InviteMembersCallback() {
            public void complete(String roomId, String[] members) { done.accept(java.util.Arrays.toString(members)); }
            public void error(String roomId, String[] members, M800ChatRoomError e, String details) { done.accept("error " + e + " " + details); }
        })));
        print("member kicked", answer(done -> groups.kickMember(room, ben.bare, new IM800MultiUserChatRoomManager.KickMemberCallback() {
            public void complete(String roomId, String member) { done.accept(member); }
            public void error(String roomId, String member, M800ChatRoomError e, String details) { done.accept("error " + e + " " + details); }
        })));
        settle(() -> participants(groups, room).contains(cleo.bare) && !participants(groups, room).contains(ben.bare));
        print("group participants", participants(groups, room));
        print("group renamed", answer(done -> groups.changeChatRoomName(room, "Example group, renamed", new IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback() {
            public void complete(String roomId, String name) { done.accept(name); }
            public void error(String roomId, String name, M800ChatRoomError e, String details) { done.accept("error " + e + " " + details); }
        })), "seen by Cleo", cleo.until(s -> s.contains("renamed</subject>")).replaceAll(".*(<subject>[^<]*</subject>).*", "$1"));

        // user search
        IM800UserManager users = sdk.getUserManager();
        print("found by phone number", answer(done -> users.findM800UserByPhoneNumberFromServer("852", "91230002", new IM800UserManager.FindM800UserByPhoneNumberCallback() {
            public void complete(String key, IM800UserProfile p, boolean cached) { done.accept(key + " -> " + p.getJID()); }
            public void error(String key, M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        })));
        print("found by PIN", answer(done -> users.findM800UserByPin("CLEO03", new IM800UserManager.FindM800UserByPinCallback() {
            public void complete(String key, IM800UserProfile p, boolean cached) { done.accept(key + " -> " + p.getJID()); }
            public void error(String key, M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        })));

        print("users near 22.28,114.16", answer(done -> users.findM800UsersByLocation(22.28, 114.16, profiles(done))));
        print("user reported", answer(done -> users.reportM800User(ben.bare, "spam", new IM800UserManager.ReportM800UserCallback() {
            public void success(String jid) { done.accept(jid); }
            public void error(String jid, M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        })));
        print("user \"nobody\" reported", answer(done -> users.reportM800User("nobody", "spam", new IM800UserManager.ReportM800UserCallback() {
            public void success(String jid) { done.accept(jid); }
            public void error(String jid, M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        })));
        M800UserIdentity identity = new M800UserIdentity("91239999", "852", M800UserIdentity.Type.PhoneNumber);
        print("identity added", answer(done -> management.addAdditionalIdentity(identity, null, (ok, error, bundle) -> done.accept(ok + " " + describe(error)))));
        print("identity removed", answer(done -> management.removeAdditionIdentity(identity, (ok, error, bundle) -> done.accept(ok + " " + describe(error)))));
        String code = servers.store.services.issueDeviceCode(servers.store.userOfJid(sdk.getUserJID()));
        print("device code " + code + " validated", answer(done -> management.validateDeviceCode(code, (ok, error, bundle) -> done.accept(ok + " " + describe(error)))));

        // devices: a second device of the same user, listed and deactivated
        servers.store.registerDevice(servers.store.userOfJid(sdk.getUserJID()), "example-tablet");
        java.util.function.Supplier<String> devices = () -> {
            try {
                return answer(done -> management.getDeviceList(new IM800Management.GetDeviceListCallback() {
                    public void onSuccess(List<M800Device> found) {
                        StringBuilder sb = new StringBuilder();
                        for (M800Device d : found) sb.append(d.getId()).append(" (").append(d.getDeviceModel()).append(") ");
                        done.accept(sb.toString());
                    }
                    public void onError(int code, String message) { done.accept("error " + code + " " + message); }
                }));
            } catch (Exception e) {
                return String.valueOf(e);
            }
        };
        print("device list", devices.get());
        print("device deactivated", answer(done -> management.kickDevice("example-tablet", (ok, error, bundle) -> done.accept(ok + " " + describe(error)))));
        print("device list", devices.get());

        // rates, credit, SMS room
        waitUntil(() -> sdk.getRateManager().getRateValues("+14155550100", IM800RateManager.ChargingRateType.OFFNET_CALL)[0] >= 0);
        print("call rate to +14155550100", java.util.Arrays.toString(sdk.getRateManager().getRateValues("+14155550100", IM800RateManager.ChargingRateType.OFFNET_CALL)),
                "cost of 90 s", sdk.getRateManager().getCostForCall("+14155550100", 90),
                "cost of an SMS", sdk.getRateManager().getCostForSMS("+14155550100", "hello"));
        print("rate table", countries(sdk.getRateManager().getRateInfoItems(IM800RateManager.ChargingRateType.OFFNET_CALL, "en")),
                "filtered by HK", countries(sdk.getRateManager().filterRateInfoItems("HK", IM800RateManager.ChargingRateType.OFFNET_CALL, "en")));
        print("rate table filtered by Kingdom", countries(sdk.getRateManager().filterRateInfoItems("Kingdom", IM800RateManager.ChargingRateType.OFFNET_CALL, "en")));
        print("credit balance", sdk.getCreditManager().getBalance(), "currency", sdk.getCreditManager().getCurrencyCode(), "state", sdk.getCreditManager().getAccountStatus());
        print("SMS room", answer(done -> sdk.getSMSChatRoomManager().createChatRoom("+14155550100", new IM800SMSChatRoomManager.CreateSMSChatRoomCallback() {
            public void complete(String roomId, String number) { done.accept(roomId + " for " + number); }
            public void error(String number, M800ChatRoomError e, String message) { done.accept("error " + e + " " + message); }
        })));

        // a custom request to the carrier
        print("custom request answered", answer(done -> sdk.getCustomRequestManager().sendCustomRequest(new M800CustomRequest() {
            public String getPayload() { return "{\"question\":\"who am I\"}"; }
            public Map<String, String> getAttributes() { return java.util.Collections.singletonMap("node", "example"); }
            public String getType() { return "get"; }
            public String getTo() { return servers.settings.get("carrier"); }
        }, new IM800CustomCallback() {
            public void onResponse(M800CustomResponse r) { done.accept(r.getFrom() + " " + r.getAttributes() + " " + r.getPayload()); }
            public void onError(int code, String message) { done.accept("error " + code + " " + message); }
        })));

        // the store
        print("store categories", answer(done -> ElvavoStorefrontManager.getInstance().getCategories(new IElvavoStoreQueryFinishedListener<List<ServerCategory>>() {
            public void onResult(List<ServerCategory> found) {
                StringBuilder sb = new StringBuilder();
                for (ServerCategory c : found) sb.append(c.getIdentifier()).append('=').append(c.getName()).append(' ');
                done.accept(sb.toString());
            }
            public void onError(ElvavoIQ error) { done.accept("error " + error.toXML()); }
        })));
        print("store items of stickers", answer(done -> ElvavoStorefrontManager.getInstance().getItems("stickers", 0, 10, new IElvavoStoreQueryFinishedListener<List<ServerItem>>() {
            public void onResult(List<ServerItem> found) {
                StringBuilder sb = new StringBuilder();
                for (ServerItem i : found) sb.append(i.getIdentifier()).append(' ').append(i.getName()).append(' ').append(i.getPrice()).append("; ");
                done.accept(sb.toString());
            }
            public void onError(ElvavoIQ error) { done.accept("error " + error.toXML()); }
        })));

        // a contact: asked, accepted by the peer, listed
        print("contact requested", users.requestAddM800Contact(new M800AddContactRequest(anna.bare, "hi Anna", M800AddContactRequest.Direction.Outgoing)));
        anna.until(s -> s.startsWith("<presence") && s.contains("subscribe"));
        anna.send("<presence to='" + sdk.getUserJID() + "' type='subscribed'/>");
        waitUntil(() -> !users.getM800Contacts().isEmpty());
        StringBuilder contacts = new StringBuilder();
        for (IM800Contact c : users.getM800Contacts()) contacts.append(c.getUserProfile().getJID()).append(" subscription ").append(c.getSubscriptionStatus()).append("; ");
        print("contacts", contacts);
        ben.send(com.elvavo.channel.packet.ElvavoPresence.newAddFriendRequest(sdk.getUserJID(), "hi, Ben here").toXML()); print("incoming request from Ben, reason", settle(() -> users.getAddContactRequest(ben.bare, M800AddContactRequest.Direction.Incoming) != null) ? users.getAddContactRequest(ben.bare, M800AddContactRequest.Direction.Incoming).getReason() : "(no request)");
        print("contact by number +85291230001", jidOf(users.findM800ContactByPhoneNumber("+85291230001")), "by +85291230009", jidOf(users.findM800ContactByPhoneNumber("+85291230009")));
        print("recommendations", answer(done -> users.findM800UsersByRecommendation(profiles(done), true)));
        print("left the group", answer(done -> groups.leaveRoom(room, new IM800MultiUserChatRoomManager.LeaveRoomCallback() {
            public void complete(String roomId) { done.accept(roomId); }
            public void error(String roomId, M800ChatRoomError e, String details) { done.accept("error " + e + " " + details); }
        })), "Anna sees", anna.until(s -> s.contains("<left ")).replaceAll(".*(<left .*</left>).*", "$1"));
        print("contact removed", users.removeM800Contact(anna.bare), "contacts left", settle(() -> users.getM800Contacts().isEmpty()) ? "none" : users.getM800Contacts().size(),
                "Anna's roster push", anna.until(s -> s.contains("jabber:iq:roster") && s.contains("subscription='none'")).replaceAll(".*(<item .*</item>).*", "$1"));

        // contact requests: one to Ben cancelled, one from Cleo declined
        print("contact requested of Ben", users.requestAddM800Contact(new M800AddContactRequest(ben.bare, null, M800AddContactRequest.Direction.Outgoing)),
                "outgoing", settle(() -> users.getAddContactRequestsCount(M800AddContactRequest.Direction.Outgoing) == 1) ? 1 : 0,
                "request cancelled", users.cancelM800AddContactRequest(ben.bare),
                "outgoing", settle(() -> users.getAddContactRequestsCount(M800AddContactRequest.Direction.Outgoing) == 0) ? 0 : "still 1");
        cleo.send("<presence to='" + sdk.getUserJID() + "' type='subscribe'/>");
        print("Cleo's request incoming", settle(() -> users.getAddContactRequest(cleo.bare, M800AddContactRequest.Direction.Incoming) != null),
                "declined", users.declineM800AddContactRequest(cleo.bare),
                "still incoming", !settle(() -> users.getAddContactRequest(cleo.bare, M800AddContactRequest.Direction.Incoming) == null));

        // the profile picture: uploaded to the file server, its URL fetched
        File png = File.createTempFile("profile", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = answer(done -> sdk.getAccountManager().setProfileImage(png, new IM800AccountManager.UpdateUserProfileMediaSourceCallback() {
            public void complete(int id, String fileUrl, String thumbnailUrl) { done.accept(fileUrl); }
            public void error(M800PacketError e, String message, int id, String u) { done.accept("error " + e + " " + message); }
            public void transferStarted(String path, long size) { }
            public void transferred(long bytes, long total) { }
            public void transferFinished(int code, String u, String path) { }
            public void transferFailed(int code, String path) { }
        }));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        BufferedImage fetched = c.getResponseCode() == 200 ? ImageIO.read(c.getInputStream()) : null;
        print("profile picture", url, "->", c.getResponseCode(), fetched == null ? "no image" : "image " + fetched.getWidth() + "x" + fetched.getHeight());
        print("profile picture deleted", answer(done -> sdk.getAccountManager().deleteProfileImage(new IM800AccountManager.DeleteUserProfileMediaSourceCallback() {
            public void complete() { done.accept("success"); }
            public void error(M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        })), url, "->", ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /** Settings for messaging servers of one's own on any free ports (others may serve the configured ones). */
    static java.util.Properties anyPort() {
        java.util.Properties p = new java.util.Properties();
        for (String port : new String[]{"signupPort", "xmppPort", "filePort", "sbcPort", "verificationPort"}) p.setProperty(port, "0");
        return p;
    }

    /** Configures the SDK for the given stand-in servers, signs a user up and connects. */
    static Object[] signUp(MessagingServers servers, M800UserIdentity identity) throws Exception {
        MessagingSettings s = servers.settings;
        M800SDK.setConfiguration(M800SDK.newConfigurationBuilder()
                .setApplicationContext(RuntimeEnvironment.getApplication())
                .setApplicationIdentifier(s.get("appIdentifier")).setApplicationKey(s.get("appKey")).setApplicationSecret(s.get("appSecret"))
                .setDeveloperKey(s.get("developerKey")).setCarrier(s.get("carrier"))
                .setApplicationPlatform(M800ApplicationPlatform.AndroidPhone)
                .setApplicationVersion("1.0").setCapabilities("").setExpiration("").setCertificateForIM("")
                .setDefaultIMHosts(new String[]{servers.xmppHostPort()})
                .setHTTPSignupHosts(new String[]{servers.signupBaseUrl()})
                .setNativeContactSyncDisabled(true)
                .build());
        IM800Management management = M800SDK.getInstance().getManagement();
        Object[] signup = await(done -> management.signup(identity,
                null, IM800Management.M800Language.M800LanguageEnglish, (ok, error, bundle) -> done.accept(new Object[]{ok, error, bundle})));
        management.connect();
        waitUntil(management::isConnected);
        return signup;
    }

    private static IM800UserManager.FindM800UsersCallback profiles(Consumer<String> done) {
        return new IM800UserManager.FindM800UsersCallback() {
            public void complete(List<IM800UserProfile> found) {
                StringBuilder sb = new StringBuilder("[");
                for (IM800UserProfile p : found) sb.append(' ').append(p.getJID());
                done.accept(sb.append(" ]").toString());
            }
            public void error(M800PacketError e, String message) { done.accept("error " + e + " " + message); }
        };
    }

    private static String jidOf(IM800Contact contact) {
        return contact == null ? null : contact.getUserProfile().getJID();
    }

    private static String countries(List<IM800CountryRateInfo> found) {
        StringBuilder sb = new StringBuilder();
        for (IM800CountryRateInfo c : found) sb.append(c.getCountryCode()).append(' ').append(c.getCountryName()).append(' ').append(c.getRateInfoItems().length).append("; ");
        return sb.toString();
    }

    static String participants(IM800MultiUserChatRoomManager groups, String room) {
        StringBuilder sb = new StringBuilder();
        for (IM800MultiUserChatRoomParticipant p : groups.getParticipants(room)) if (p.isActive()) sb.append(p.getJID()).append(' ');
        return sb.toString().trim();
    }

    /** A user of the same carrier on another phone: signed up in the servers' store, a plain XMPP client. */
    static class Peer {
        final String bare;
        final Writer out;
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

        Peer(MessagingServers servers, String number, String pin) throws Exception {
            MessagingStore.User user = servers.store.findOrCreateUser(number, "PHONE_NUMBER", "852", new boolean[1]);
            if (pin != null) servers.store.services.setPin(user, pin);
            MessagingStore.Device device = servers.store.registerDevice(user, "phone");
            bare = user.username + "@" + servers.settings.get("carrier");
            String caps = servers.settings.get("capabilities"), expires = String.valueOf(servers.store.capabilitiesExpiry());
            String capsig = MessagingStore.capsig(device.secret, caps, expires), nonce = MessagingStore.randomHex(8);
            Socket socket = new Socket("127.0.0.1", servers.xmpp.getPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            XmppStanzaReader in = new XmppStanzaReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' xmlns:elvavo='urn:elvavo' xmlns:sso='urn:elvavo:sso'"
                    + " xmlns:verify='urn:elvavo:verify' from='" + bare + "/phone' to='" + servers.settings.get("carrier") + "' elvavo:appkey='"
                    + servers.settings.get("appKey") + "' version='1.0.SSO' sso:token='" + device.ssoToken + "' verify:capabilities='" + caps
                    + "' verify:expires='" + expires + "' verify:capsig='" + capsig + "' verify:nonce='" + nonce + "' verify:sig='"
                    + MessagingStore.hmacHex(device.secret, caps + expires + capsig + nonce + bare + "/phone") + "'><presence/>");
            Thread reader = new Thread(() -> {
                try {
                    for (String s; (s = in.next()) != null; ) received.add(s);
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String xml) throws Exception {
            out.write(xml);
            out.flush();
        }

        /** The next stanza this peer receives that is wanted. */
        String until(java.util.function.Predicate<String> wanted) throws Exception {
            for (int i = 0; i < 300; i++) {
                for (String s; (s = received.poll()) != null; ) if (wanted.test(s)) return s;
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            return "(nothing)";
        }
    }

    // ---- helpers: the SDK answers on Android's main thread, which runs while we wait ------------------------

    private static void print(String job, Object... values) {
        StringBuilder sb = new StringBuilder(job).append(":");
        for (Object v : values) sb.append(' ').append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : describe(v));
        System.out.println(sb);
    }

    private static String describe(Object v) {
        if (v instanceof Bundle) {
            Bundle b = (Bundle) v;
            StringBuilder sb = new StringBuilder("{");
            for (String k : b.keySet()) sb.append(k).append('=').append(b.get(k)).append(' ');
            return sb.append('}').toString();
        }
        if (v instanceof M800Error) return "M800Error(" + ((M800Error) v).getCode() + " " + ((M800Error) v).getMessage() + ")";
        return String.valueOf(v);
    }

    static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result::set);
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    static String answer(Consumer<Consumer<String>> call) throws Exception {
        return await(call);
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        if (!settle(done)) throw new AssertionError("no answer within 15 s");
    }

    /** Lets the main looper run until done (true) or for 15 s (false). */
    static boolean settle(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
