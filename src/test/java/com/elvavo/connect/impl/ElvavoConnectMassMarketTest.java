package com.elvavo.connect.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvavo.channel.LocalXmppServer;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.contact.DefaultNativeAddressBookLoader;
import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.foreground.M800ForegroundTaskService;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs of the SDK's connect object (ElvavoConnectMassMarketImpl): log in over XMPP with the stored
 * user against a local XMPP server (new SSO token stored, presence sent), push token update, and
 * carrier settings from the signup server over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvavoConnectMassMarketTest {

    private M800DBModuleManager modules;
    private ElvavoConnectMassMarketImpl connect;

    @Before
    public void openDatabase() {
        modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(RuntimeEnvironment.getApplication(), modules);
        ElvavoServiceExecutor.initiateSharedExecutor(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        if (connect != null) connect.dispose();
        ElvavoDB.getDB().close();
    }

    /** Connected, and the server's new SSO token stored (channelAuthenticated). */
    private boolean waitLoggedIn() throws InterruptedException {
        for (int i = 0; i < 200 && !(connect.isConnected()
                && LocalXmppServer.NEW_TOKEN.equals(ElvavoDatabase.User.getCurrentUserToken())); i++) {
            Thread.sleep(100);
        }
        return connect.isConnected();
    }

    private void connectTo(LocalXmppServer server, String storedToken) {
        // stored credentials are encrypted with the device id, as the SDK keeps them
        ElvavoSimpleCrypto.setSeed(new DeviceInfoHelper(RuntimeEnvironment.getApplication()).getUniqueIdentifier());
        ElvavoDatabase.User.setUserJid("alice@carrier.test");
        ElvavoDatabase.User.setCurrentUserPassword("secret");
        ElvavoDatabase.User.setCurrentUserToken(storedToken);
        ElvavoConnectConfiguration config = new ElvavoConnectConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setApplicationKey("appkey1")
                .setApplicationCarrier("carrier.test")
                .setApplicationIdentifier("com.example.app")
                .setApplicationVersion("1.0.0")
                .setApplicationPlatform("android")
                .setDefaultIMHosts(new String[]{server.getHost() + ":" + server.getPort()})
                .setHttpSignupServers(new String[]{"http://" + server.getHost() + ":" + server.getPort()})
                .build();
        connect = new ElvavoConnectMassMarketImpl(config, modules);
        connect.reconnect(false);
    }

    @Test
    public void storedSsoTokenLogsIn() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            connectTo(server, "sso-1");

            assertTrue(waitLoggedIn());
            assertEquals(LocalXmppServer.NEW_TOKEN, ElvavoDatabase.User.getCurrentUserToken());
            String header = server.received.poll(1, TimeUnit.SECONDS);
            assertEquals("alice@carrier.test/" + connect.getConfiguration().getDeviceId(),
                    LocalXmppServer.attributes(header).get("from"));
            String presence = server.received.poll(5, TimeUnit.SECONDS);
            assertTrue(presence, presence.startsWith("<presence"));

            // keep-alive: the channel answers the server's ping with a result of the same id
            server.send("<iq type='get' id='ping-1'><ping xmlns='urn:xmpp:ping'/></iq>");
            String reply;
            do {
                reply = server.received.poll(5, TimeUnit.SECONDS);
            } while (reply != null && !reply.contains("ping-1"));
            assertTrue(String.valueOf(reply), reply != null && reply.contains("type='result'"));
        }
    }

    @Test
    public void pushTokenIsStoredFromServerReply() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            // the management server echoes the tokens it now holds
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)'.*<!\\[CDATA\\[(.*pushTokens.*)\\]\\]>", Pattern.DOTALL).matcher(stanza);
                if (!m.find()) return null;
                try {
                    String json = new JSONObject().put("pushTokens", new JSONObject(m.group(2)).getJSONObject("pushTokens")).toString();
                    return "<iq type='result' id='" + m.group(1) + "'><elvavo-response xmlns='jabber:iq:elvavo:management'>"
                            + json + "</elvavo-response></iq>";
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            CompletableFuture<Boolean> done = new CompletableFuture<>();
            connect.updatePushToken("push-1", "GCM", new ElvavoIQCallback() {
                @Override
                public void complete(String id, ElvavoIQ reply) {
                    done.complete(true);
                }

                @Override
                public void error(ElvavoIQ reply) {
                    done.complete(false);
                }
            });

            assertTrue(done.get(10, TimeUnit.SECONDS));
            assertEquals("push-1", ElvavoDatabase.System.GCMPushToken.value());
        }
    }

    @Test
    public void carrierSettingsComeFromSignupServerAndAreStored() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CompletableFuture<String> asked = new CompletableFuture<>();
        http.createContext("/", exchange -> {
            asked.complete(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = ("{\"carrier_id\":\"carrier.test\",\"developer_key\":\"dev-1\","
                    + "\"application\":{\"identifier\":\"com.example.app\",\"key\":\"appkey2\",\"secret\":\"s2\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            connect = new ElvavoConnectMassMarketImpl(new ElvavoConnectConfiguration.Builder(RuntimeEnvironment.getApplication())
                    .setApplicationKey("appkey1").setApplicationCarrier("carrier.test")
                    .setApplicationIdentifier("com.example.app").setApplicationVersion("1.0.0").setApplicationPlatform("android")
                    .setDefaultIMHosts(new String[]{server.getHost() + ":" + server.getPort()})
                    .setHttpSignupServers(new String[]{"http://" + server.getHost() + ":" + http.getAddress().getPort()})
                    .build(), modules);
            CompletableFuture<M800CarrierSettings> result = retrieveCarrierSettings();

            String request = asked.get(1, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("/1.0/carriers/aliases/alias1/platforms/") && request.contains("/config Basic "));
            assertEquals("dev-1", result.get(1, TimeUnit.SECONDS).getDeveloperKey());
            assertEquals("appkey2", connect.getConfiguration().getApplicationKey()); // reconfigured
            assertEquals("appkey2", ElvavoDatabase.System.getCarrierSettings().getApplicationKey());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void rosterQueryStoresFriendsAndVersion() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)'[^>]*><query xmlns=\"jabber:iq:roster\"").matcher(stanza);
                return !m.find() ? null : "<iq type='result' id='" + m.group(1) + "'><query xmlns='jabber:iq:roster' ver='v2' source='native'>"
                        + "<item jid='bob@carrier.test' name='Bob' subscription='both'/></query></iq>";
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            CompletableFuture<String> completed = new CompletableFuture<>();
            connect.getElvavoRoster().addRosterListener(new IElvavoRosterListener() {
                @Override
                public void onQueryRosterCompleted(ElvavoRosterSource type, String version, String token) {
                    completed.complete(type + " " + version);
                }

                @Override
                public void onQueryRosterFailed(ElvavoRosterSource type, int errorCode) {
                    completed.complete(type + " failed " + errorCode);
                }

                @Override
                public void onQueryRosterStart(ElvavoRosterSource type) {
                }

                @Override
                public void onAddFriendRequestCompleted(String uid, ElvavoRoster.AddFriendRequestDirection direction, boolean success) {
                }
            });
            connect.getElvavoRoster().queryRoster();

            assertEquals("NATIVE v2", completed.get(10, TimeUnit.SECONDS));
            assertEquals("v2", ElvavoDatabase.Contact.RosterVersion.value());
            assertNotNull(ManagedObjectFactory.ElvavoUser.queryElvavoUserByJid("bob@carrier.test"));
        }
    }

    private static String hmacHex(String key, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void signedSignupStoresUserAndLogsIn() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            http.createContext("/v2/users", exchange -> {
                // the signup server checks the request signature made with the developer key
                String expected;
                try {
                    String h = hmacHex("dev-key", connect.getConfiguration().getDeviceId() + "\n"
                            + exchange.getRequestHeaders().getFirst("Content-Md5") + "\napplication/json\n"
                            + exchange.getRequestHeaders().getFirst("X-M-Date") + "\n" + exchange.getRequestHeaders().getFirst("X-M-Nonce"));
                    expected = "Basic " + Base64.getEncoder().encodeToString(("appkey1:" + h).getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                boolean signed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = (signed ? "{\"username\":\"alice\",\"carrierName\":\"carrier.test\",\"password\":\"secret\",\"ssoToken\":\"sso-1\"}"
                        : "{\"error\":{\"code\":401}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(signed ? 200 : 401, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            connect = new ElvavoConnectMassMarketImpl(new ElvavoConnectConfiguration.Builder(RuntimeEnvironment.getApplication())
                    .setApplicationKey("appkey1").setApplicationCarrier("carrier.test").setDeveloperKey("dev-key")
                    .setApplicationIdentifier("com.example.app").setApplicationVersion("1.0.0").setApplicationPlatform("android")
                    .setDefaultIMHosts(new String[]{server.getHost() + ":" + server.getPort()})
                    .setHttpSignupServers(new String[]{"http://" + server.getHost() + ":" + http.getAddress().getPort()})
                    .build(), modules);
            MUMSUserIdentity identity = new MUMSUserIdentity();
            identity.setIdentifier("85291234567");
            identity.setIdentifierType("PHONE_NUMBER");
            // a forced reconnect follows a signup; the SDK allows one per 10 s of uptime
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
            CompletableFuture<Object> signedUp = new CompletableFuture<>();
            connect.signup(identity, null, null, null, true, "en", new HttpRequestManager.Callback<MUMSUserSignupResponseV2>() {
                @Override
                public void onComplete(MUMSUserSignupResponseV2 result) {
                    signedUp.complete(result);
                }

                @Override
                public void onError(long errorCode, MUMSHttpErrorResponse result) {
                    signedUp.complete(errorCode);
                }
            }, false);

            assertTrue(String.valueOf(signedUp.get(10, TimeUnit.SECONDS)), signedUp.get() instanceof MUMSUserSignupResponseV2);
            assertEquals("alice@carrier.test", ElvavoDatabase.User.getUserJid());
            assertTrue(waitLoggedIn());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void userFoundByPhoneNumberIsSavedAsProfile() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            // the user-sourcing node answers the RPC query
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)' to='user.sourcing'[^>]*>.*PHONE_NUMBER.*85291234567", Pattern.DOTALL).matcher(stanza);
                return !m.find() ? null : "<iq type='result' id='" + m.group(1) + "'><query xmlns='urn:elvavo:rpc'>"
                        + "{\"result\":{\"username\":\"bob\",\"carrierName\":\"carrier.test\",\"attributes\":[{\"name\":\"name\",\"value\":\"Bob\"}]}}"
                        + "</query></iq>";
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            CompletableFuture<Boolean> done = new CompletableFuture<>();
            connect.findSingleUser(MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER, "85291234567", new ElvavoIQCallback() {
                @Override
                public void complete(String id, ElvavoIQ reply) {
                    done.complete(true);
                }

                @Override
                public void error(ElvavoIQ reply) {
                    done.complete(false);
                }
            });

            assertTrue(done.get(10, TimeUnit.SECONDS));
            assertEquals("Bob", ManagedObjectFactory.UserProfile.queryByJid("bob@carrier.test").getName());
        }
    }

    /** The phone's contacts: one contact with a phone number (rows of ContactsContract.Data). */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Data._ID: row[i] = 1L; break;
                    case ContactsContract.Data.CONTACT_ID: row[i] = 10L; break;
                    case ContactsContract.Data.MIMETYPE: row[i] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; break;
                    case ContactsContract.Data.DISPLAY_NAME: row[i] = "Carol"; break;
                    case ContactsContract.Data.DATA1: row[i] = "+852 9123 4567"; break;
                    case ContactsContract.RawContacts.VERSION: row[i] = 1; break;
                    default: row[i] = "com.google";
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookSyncMarksContactsThatUseTheApp() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            // the management server answers which address-book numbers belong to app users
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)'.*SyncAddressBookRequest.*\\+85291234567", Pattern.DOTALL).matcher(stanza);
                return !m.find() ? null : "<iq type='result' id='" + m.group(1) + "'><elvavo-response xmlns='jabber:iq:elvavo:management'>"
                        + "{\"applicationUsers\":[{\"@type\":\"MUMSABEntity\",\"phoneNumber\":\"+85291234567\","
                        + "\"contactsInAddressBook\":[{\"uid\":\"10\",\"phoneNumber\":\"+85291234567\"}]}]}"
                        + "</elvavo-response></iq>";
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            assertEquals(ContactSyncTask.ContactSyncResult.Success, connect.syncAddressBook(true));
            assertTrue(ManagedObjectFactory.NativeContact.getWithContactId(10).isElvavoUser());
        }
    }

    @Test
    public void transfersRunAsForegroundTasksOnceConnectExists() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            connectTo(server, "sso-1"); // the connect object sets up the foreground task manager

            M800ForegroundTaskManager.getInstance().setForegroundTask("m-1", "upload", "Sending photo", null);

            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(M800ForegroundTaskService.class.getName(), started.getComponent().getClassName());
            assertEquals(M800ForegroundTaskService.ACTION_SET_TASK, started.getAction());
            assertEquals("m-1", started.getStringExtra(M800ForegroundTaskManager.EXTRA_TASK_ID));
        }
    }

    @Test
    public void addressBookSyncEndsWhenTheServerAnswersWithAnEmptyResponse() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            // no number of the address book belongs to an app user: the response has no body
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)'.*SyncAddressBookRequest", Pattern.DOTALL).matcher(stanza);
                return !m.find() ? null : "<iq type='result' id='" + m.group(1) + "'>"
                        + "<elvavo-response xmlns='jabber:iq:elvavo:management'/></iq>";
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            assertEquals(ContactSyncTask.ContactSyncResult.Success, CompletableFuture
                    .supplyAsync(() -> connect.syncAddressBook(true)).get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void addressBookSyncSendsANewContactAfterAFullRequestOfDeletedOnes() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // 200 contacts synced before and gone from the phone since: one whole request of deletions
        ManagedObjectContext synced = new ManagedObjectContext();
        for (long contactId = 1000; contactId < 1200; contactId++) {
            ManagedObjectFactory.NativeContact.getWithContactId(contactId, true, synced);
        }
        synced.saveContext();
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            server.responder = stanza -> {
                Matcher m = Pattern.compile("<iq id='([^']*)'.*SyncAddressBookRequest", Pattern.DOTALL).matcher(stanza);
                return !m.find() ? null : "<iq type='result' id='" + m.group(1) + "'><elvavo-response xmlns='jabber:iq:elvavo:management'>"
                        + (!stanza.contains("+85291234567") ? "{}" : "{\"applicationUsers\":[{\"@type\":\"MUMSABEntity\",\"phoneNumber\":\"+85291234567\","
                        + "\"contactsInAddressBook\":[{\"uid\":\"10\",\"phoneNumber\":\"+85291234567\"}]}]}")
                        + "</elvavo-response></iq>";
            };
            connectTo(server, "sso-1");
            assertTrue(waitLoggedIn());

            assertEquals(ContactSyncTask.ContactSyncResult.Success, connect.syncAddressBook(false));
            assertTrue(ManagedObjectFactory.NativeContact.getWithContactId(10).isElvavoUser());
        }
    }


    /** The phone's contacts, and a second contact whose phone row has no number. */
    public static class PhoneContactsWithEmptyNumber extends PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, selection, args, sortOrder);
            cursor.newRow().add(ContactsContract.Data._ID, 2L).add(ContactsContract.Data.CONTACT_ID, 11L)
                    .add(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .add(ContactsContract.Data.DISPLAY_NAME, "Dan").add(ContactsContract.RawContacts.VERSION, 1);
            return cursor;
        }
    }

    @Test
    public void addressBookLoadSkipsAPhoneRowWithoutNumber() {
        Robolectric.setupContentProvider(PhoneContactsWithEmptyNumber.class, ContactsContract.AUTHORITY);
        Collection<NativeAddressBookContact> contacts = new DefaultNativeAddressBookLoader("+85290000000", "852")
                .getNativeAddressBookContacts(RuntimeEnvironment.getApplication());
        assertEquals(1, contacts.size());
        assertEquals("Carol", contacts.iterator().next().getDisplayName());
    }

    @Test
    public void carrierSettingsWithoutSignupServerReportAnError() throws Exception {
        connect = new ElvavoConnectMassMarketImpl(new ElvavoConnectConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setApplicationKey("appkey1").setApplicationCarrier("carrier.test")
                .setApplicationIdentifier("com.example.app").setApplicationVersion("1.0.0").setApplicationPlatform("android")
                .setHttpSignupServers(new String[0])
                .build(), modules);
        CompletableFuture<M800CarrierSettings> result = retrieveCarrierSettings();
        assertTrue(result.isCompletedExceptionally());
    }

    /** Asks {@code connect} for alias1's carrier settings and idles the main looper until they are answered (up to 10 s). */
    private CompletableFuture<M800CarrierSettings> retrieveCarrierSettings() throws InterruptedException {
        CompletableFuture<M800CarrierSettings> result = new CompletableFuture<>();
        connect.retrieveCarrierSettings("alias1", false, new ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException>() {
            @Override
            public void onComplete(M800CarrierSettings settings) {
                result.complete(settings);
            }

            @Override
            public void onError(RetrieveCarrierSettingsException error) {
                result.completeExceptionally(error);
            }
        });
        for (int i = 0; i < 200 && !result.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return result;
    }
}
