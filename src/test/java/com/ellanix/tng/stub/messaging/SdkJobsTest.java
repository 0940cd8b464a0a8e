package com.ellanix.tng.stub.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.IElvavoStoreQueryFinishedListener;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.ManagementImpl;
import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.setting.IM800UserPreference;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.IM800UserManager;
import com.m800.sdk.user.IM800UserProfile;
import com.m800.sdk.user.contact.IM800Contact;
import com.m800.sdk.user.contact.M800AddContactRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import javax.imageio.ImageIO;

/**
 * The messaging SDK's own API as a caller uses it, against the messaging stand-in: carrier settings after sign-up,
 * user search by phone number and by PIN, group chat, a contact request accepted, an incoming one's reason, found by
 * its number and removed, contact requests cancelled and declined, a profile picture deleted, a report, an identity
 * added and removed, the rate table.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the extra instrumented package holds no class): the SDK signed up here is a singleton.
@Config(application = android.app.Application.class, instrumentedPackages = "com.ellanix.tng.stub.messaging.sandbox.sdkjobs")
public class SdkJobsTest {

    private static MessagingServers servers;
    private static M800SDK sdk;

    @Before
    public void signedUp() throws Exception {
        if (sdk != null) return;
        servers = MessagingServers.create(SdkExample.anyPort());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        SdkExample.signUp(servers, new M800UserIdentity("sdk-jobs", null, M800UserIdentity.Type.SourceNetwork));
        sdk = M800SDK.getInstance();
    }

    @Test
    public void carrierSettingsFromTheStoredCopyUnlessForcedFromTheServer() throws Exception {
        String alias = servers.settings.get("carrierAlias");
        ElvavoDatabase.System.setCarrierSettings(new M800CarrierSettings(alias, "earlier-carrier", "k", "earlier.app", "k", "s"));
        for (boolean forceRefresh : new boolean[]{false, true}) {
            assertEquals(forceRefresh ? servers.settings.get("carrier") : "earlier-carrier", SdkExample.answer(done -> sdk.getManagement().retrieveCarrierSettings(alias, forceRefresh,
                    (ok, error, bundle) -> done.accept(ok ? ((M800CarrierSettings) bundle.getSerializable("com.elvavo.connect.carriersettings.M800CarrierSettings")).getCarrierId() : "error"))));
        }
    }

    @Test
    public void userFoundByCountryCodeAndPhoneNumber() throws Exception {
        SdkExample.Peer peer = new SdkExample.Peer(servers, "91231001", "JOBS01");
        assertEquals("+85291231001 " + peer.bare, SdkExample.answer(done -> sdk.getUserManager().findM800UserByPhoneNumberFromServer("852", "91231001",
                new IM800UserManager.FindM800UserByPhoneNumberCallback() {
                    public void complete(String key, IM800UserProfile p, boolean cached) { done.accept(key + " " + p.getJID()); }
                    public void error(String key, M800PacketError e, String message) { done.accept("error " + e); }
                })));
    }

    @Test
    public void userFoundByPin() throws Exception {
        SdkExample.Peer peer = new SdkExample.Peer(servers, "91231002", "JOBS02");
        assertEquals(peer.bare, SdkExample.answer(done -> sdk.getUserManager().findM800UserByPin("JOBS02", new IM800UserManager.FindM800UserByPinCallback() {
            public void complete(String key, IM800UserProfile p, boolean cached) { done.accept(p.getJID()); }
            public void error(String key, M800PacketError e, String message) { done.accept("error " + e); }
        })));
    }

    @Test
    public void groupCreatedMessagedInvitedAndKicked() throws Exception {
        SdkExample.Peer a = new SdkExample.Peer(servers, "91231003", null), b = new SdkExample.Peer(servers, "91231004", null), c = new SdkExample.Peer(servers, "91231005", null);
        IM800MultiUserChatRoomManager groups = sdk.getMultiUserChatRoomManager();
        String room = createGroup(groups, "Jobs", a, b);
        assertEquals(a.bare, groups.findParticipant(room, a.bare).getJID());
        assertEquals(M800ChatRoomError.NO_ERROR, sdk.getChatMessageManager().sendTextMessage(room, "hello jobs", null));
        assertTrue(a.until(s -> s.contains("hello jobs")).contains(room));
        groups.inviteMembers(room, new String[]{c.bare}, null);
        SdkExample.waitUntil(() -> SdkExample.participants(groups, room).contains(c.bare));
        groups.kickMember(room, b.bare, null);
        SdkExample.waitUntil(() -> !SdkExample.participants(groups, room).contains(b.bare));
        assertTrue(c.until(s -> s.contains("<left ")).contains(b.bare));
    }

    @Test
    public void groupListenerHearsAnInvitedMemberJoinAndAKickedOneLeave() throws Exception {
        SdkExample.Peer a = new SdkExample.Peer(servers, "91231011", null), b = new SdkExample.Peer(servers, "91231012", null), c = new SdkExample.Peer(servers, "91231013", null);
        IM800MultiUserChatRoomManager groups = sdk.getMultiUserChatRoomManager();
        String room = createGroup(groups, "Heard", a, b);
        StringBuffer heard = new StringBuffer();
        groups.addChatRoomListener(room, new IM800MultiUserChatRoomListener() {
            public void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant p) { heard.append("joined ").append(p.getJID()).append(' '); }
            public void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant p) { heard.append("left ").append(p.getJID()).append(' '); }
            public void onCurrentUserLeft(String roomId) { }
            public void onGroupImageChanged(String roomId) { }
            public void onGroupNameChanged(String roomId, String newName) { }
            public void onGroupThemeChanged(String roomId, String newThemeID) { }
            public void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant p) { }
            public void onChatRoomCreated(String roomId) { }
            public void onChatRoomRemoved(String roomId) { }
            public void onUnreadCountChanged(String roomId, int unreadCount) { }
            public void onLastUpdateTimeChanged(String roomId, Date lastUpdateTime) { }
        });
        groups.inviteMembers(room, new String[]{c.bare}, null);
        SdkExample.settle(() -> heard.toString().contains("joined " + c.bare));
        groups.kickMember(room, b.bare, null);
        SdkExample.settle(() -> heard.toString().contains("left " + b.bare));
        assertTrue(heard.toString(), heard.toString().contains("joined " + c.bare));
        assertTrue(heard.toString(), heard.toString().contains("left " + b.bare));
    }

    @Test
    public void acceptedContactIsListed() throws Exception {
        SdkExample.Peer peer = new SdkExample.Peer(servers, "91231006", null);
        IM800UserManager users = sdk.getUserManager();
        assertEquals(M800PacketError.NO_ERROR, users.requestAddM800Contact(new M800AddContactRequest(peer.bare, null, M800AddContactRequest.Direction.Outgoing)));
        peer.until(s -> s.startsWith("<presence") && s.contains("subscribe"));
        peer.send("<presence to='" + sdk.getUserJID() + "' type='subscribed'/>");
        SdkExample.waitUntil(() -> listed(users, peer.bare));
    }

    @Test
    public void incomingContactRequestCarriesItsReason() throws Exception {
        SdkExample.Peer peer = new SdkExample.Peer(servers, "91231012", null);
        peer.send(ElvavoPresence.newAddFriendRequest(sdk.getUserJID(), "hi, a peer here").toXML()); // the request as the SDK writes it
        SdkExample.waitUntil(() -> sdk.getUserManager().getAddContactRequest(peer.bare, M800AddContactRequest.Direction.Incoming) != null);
        assertEquals("hi, a peer here", sdk.getUserManager().getAddContactRequest(peer.bare, M800AddContactRequest.Direction.Incoming).getReason());
    }

    @Test
    public void contactFoundByItsNumberThenRemovedFromBothRosters() throws Exception {
        SdkExample.Peer peer = new SdkExample.Peer(servers, "91231009", null);
        IM800UserManager users = sdk.getUserManager();
        users.requestAddM800Contact(new M800AddContactRequest(peer.bare, null, M800AddContactRequest.Direction.Outgoing));
        peer.until(s -> s.startsWith("<presence") && s.contains("subscribe"));
        peer.send("<presence to='" + sdk.getUserJID() + "' type='subscribed'/>");
        SdkExample.waitUntil(() -> listed(users, peer.bare));
        assertEquals(peer.bare, users.findM800ContactByPhoneNumber("+85291231009").getUserProfile().getJID());
        assertEquals(null, users.findM800ContactByPhoneNumber("+85291231099"));
        assertEquals(M800PacketError.NO_ERROR, users.removeM800Contact(peer.bare));
        SdkExample.waitUntil(() -> !listed(users, peer.bare));
        assertTrue(peer.until(s -> s.contains("jabber:iq:roster") && s.contains("subscription='none'")).contains(sdk.getUserJID()));
    }

    @Test
    public void contactRequestsCancelledAndDeclinedLeaveTheirLists() throws Exception {
        SdkExample.Peer asked = new SdkExample.Peer(servers, "91231010", null), asking = new SdkExample.Peer(servers, "91231011", null);
        IM800UserManager users = sdk.getUserManager();
        users.requestAddM800Contact(new M800AddContactRequest(asked.bare, null, M800AddContactRequest.Direction.Outgoing));
        SdkExample.waitUntil(() -> users.getAddContactRequest(asked.bare, M800AddContactRequest.Direction.Outgoing) != null);
        assertEquals(M800PacketError.NO_ERROR, users.cancelM800AddContactRequest(asked.bare));
        SdkExample.waitUntil(() -> users.getAddContactRequest(asked.bare, M800AddContactRequest.Direction.Outgoing) == null);
        asking.send("<presence to='" + sdk.getUserJID() + "' type='subscribe'/>");
        SdkExample.waitUntil(() -> users.getAddContactRequest(asking.bare, M800AddContactRequest.Direction.Incoming) != null);
        assertEquals(M800PacketError.NO_ERROR, users.declineM800AddContactRequest(asking.bare));
        SdkExample.waitUntil(() -> users.getAddContactRequest(asking.bare, M800AddContactRequest.Direction.Incoming) == null);
    }

    @Test
    public void profileImageDeletedFromTheFileServer() throws Exception {
        File png = File.createTempFile("profile", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = SdkExample.answer(done -> sdk.getAccountManager().setProfileImage(png, new IM800AccountManager.UpdateUserProfileMediaSourceCallback() {
            public void complete(int id, String fileUrl, String thumbnailUrl) { done.accept(fileUrl); }
            public void error(M800PacketError e, String message, int id, String u) { done.accept("error " + e); }
            public void transferStarted(String path, long size) { }
            public void transferred(long bytes, long total) { }
            public void transferFinished(int code, String u, String path) { }
            public void transferFailed(int code, String path) { }
        }));
        assertEquals("deleted", SdkExample.answer(done -> sdk.getAccountManager().deleteProfileImage(new IM800AccountManager.DeleteUserProfileMediaSourceCallback() {
            public void complete() { done.accept("deleted"); }
            public void error(M800PacketError e, String message) { done.accept("error " + e); }
        })));
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void rosterChangedSinceTheLastSyncComesWithTheQuery() throws Exception {
        // a contact added on the server while this device did not hear of it (e.g. offline)
        SdkExample.Peer other = new SdkExample.Peer(servers, "91231007", null);
        MessagingStore.User me = servers.store.userOfJid(sdk.getUserJID());
        synchronized (me) {
            me.roster.put(other.bare, null);
        }
        sdk.getUserManager().queryM800ContactRoster();
        SdkExample.waitUntil(() -> listed(sdk.getUserManager(), other.bare));
    }

    @Test
    public void reportOfAJidWithoutNameOrCarrierAnswersAnError() throws Exception {
        assertEquals("error INVALID_PARAMETER", SdkExample.answer(done -> sdk.getUserManager().reportM800User("nobody", "spam", new IM800UserManager.ReportM800UserCallback() {
            public void success(String jid) { done.accept(jid); }
            public void error(String jid, M800PacketError e, String message) { done.accept("error " + e); }
        })));
        assertEquals("error INVALID_PARAMETER", SdkExample.answer(done -> sdk.getUserManager().removeM800UserFromRecommendation("nobody", new IM800UserManager.RemoveRecommendationCallback() {
            public void success(String jid) { done.accept(jid); }
            public void error(String jid, M800PacketError e, String message) { done.accept("error " + e); }
        })));
    }

    @Test
    public void identityAddedThenRemoved() throws Exception {
        M800UserIdentity identity = new M800UserIdentity("91231008", "852", M800UserIdentity.Type.PhoneNumber);
        assertEquals("true null", SdkExample.answer(done -> sdk.getManagement().addAdditionalIdentity(identity, null, (ok, error, bundle) -> done.accept(ok + " " + error))));
        assertEquals("true null", SdkExample.answer(done -> sdk.getManagement().removeAdditionIdentity(identity, (ok, error, bundle) -> done.accept(ok + " " + error))));
    }

    @Test
    public void rateTableListsItsCountriesAndFiltersThem() throws Exception {
        IM800RateManager rates = sdk.getRateManager();
        SdkExample.waitUntil(() -> rates.getRateValues("+85221234567", IM800RateManager.ChargingRateType.OFFNET_CALL)[0] >= 0);
        assertEquals("CA CN GB HK US", codes(rates.getRateInfoItems(IM800RateManager.ChargingRateType.OFFNET_CALL, "en")));
        assertEquals("HK", codes(rates.filterRateInfoItems("HK", IM800RateManager.ChargingRateType.OFFNET_CALL, "en")));
        assertEquals("GB", codes(rates.filterRateInfoItems("Kingdom", IM800RateManager.ChargingRateType.OFFNET_CALL, "en")));
    }

    @Test
    public void ownCallerIdChangedWhileItsSyncIsInFlightReachesTheServer() throws Exception {
        IM800UserPreference preference = sdk.getUserPreference();
        SdkExample.waitUntil(() -> ElvavoDatabase.User.UserResetShowElvavoMeSettings.booleanValue(false)
                && preference.isDataSynced() && !preference.isDataSyncing());
        long synced = preference.getLastSyncTime();
        preference.showMyCallerId(false);
        preference.showMyCallerId(true); // the request for false is still in flight
        // its reply comes back before the main looper runs the follow-up sync
        for (int i = 0; i < 300 && preference.getLastSyncTime() == synced; i++) Thread.sleep(50);
        preference.showOthersCallerId(false);
        SdkExample.waitUntil(() -> preference.isDataSynced() && !preference.isDataSyncing());
        assertEquals("true", SdkExample.answer(done -> ((ManagementImpl) sdk.getManagement()).getElvavoConnectMassMarket()
                .getUserElvavoMeDisplayPreference(new ElvavoConnectImpl.AccessElvavoMeSettingListener() {
            public void onSuccess(boolean shown) { done.accept("" + shown); }
            public void onFailure(int error) { done.accept("error " + error); }
        })));
    }

    /** Creates a group of the SDK's user with a and b, and waits until b is listed in it. */
    private static String createGroup(IM800MultiUserChatRoomManager groups, String name, SdkExample.Peer a, SdkExample.Peer b) throws Exception {
        String room = SdkExample.answer(done -> groups.createChatRoom(name, new String[]{a.bare, b.bare}, new IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback() {
            public void complete(String roomId, String owner, String[] members) { done.accept(roomId); }
            public void error(String owner, String[] members, M800ChatRoomError e, String details) { done.accept("error " + e); }
        }));
        SdkExample.waitUntil(() -> SdkExample.participants(groups, room).contains(b.bare));
        return room;
    }

    private static String codes(List<IM800CountryRateInfo> found) {
        StringBuilder sb = new StringBuilder();
        for (IM800CountryRateInfo c : found) sb.append(' ').append(c.getCountryCode());
        return sb.toString().trim();
    }

    private static boolean listed(IM800UserManager users, String jid) {
        for (IM800Contact contact : users.getM800Contacts()) if (contact.getUserProfile().getJID().equals(jid)) return true;
        return false;
    }

    @Test
    public void freeStoreItemDownloadedWithoutAListenerIsClaimed() throws Exception {
        ServerItem[] smiles = new ServerItem[1];
        assertEquals("smiles", SdkExample.answer(done -> ElvavoStorefrontManager.getInstance().getItemDetails("smiles", new IElvavoStoreQueryFinishedListener<ServerItem>() {
            public void onResult(ServerItem item) { smiles[0] = item; done.accept(item.getIdentifier()); }
            public void onError(ElvavoIQ error) { done.accept("error " + error.toXML()); }
        })));
        ElvavoStorefrontManager.getInstance().downloadItem(smiles[0], RuntimeEnvironment.getApplication().getFilesDir(), null);
        SdkExample.waitUntil(() -> ManagedObjectFactory.StoreTransaction.getTransactionByItemId("smiles", new ManagedObjectContext()) != null);
    }
}
