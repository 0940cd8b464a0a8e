package com.ellanix.tng.lib.friendlist.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.net.ShadowMyNDK;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.exception.friend.impl.PermissionNotAvailableFriendLibException;
import com.domain.sinodynamic.tng.consumer.interfacee.friend.RequestFriendListListener;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.LocationType;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.ellanix.tng.lib.friendlist.domain.keys.FriendLibObjKeys;
import com.ellanix.tng.stub.wallet.WalletServer;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/** Friend sync: device contacts are uploaded to the wallet server and merged with its answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FriendManagerTest {
    private WalletServer server;

    /** The device's contacts: one wallet user (local number), one stranger abroad. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"1", "lk-lee", "Lee Siu Ming", "9876 5432"});
            c.addRow(new Object[]{"2", "lk-far", "Far Away", "+44 20 7946 0000"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Properties settings = WalletServer.loadSettings();
        settings.setProperty("port", "0");
        server = WalletServer.start(settings);
        System.setProperty("stub.wallet.port", server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        ShadowMyNDK.reset();
        MyNDK.changeDomain("PRO");
        MyNDK.setRoute("/tng");
        RefSingleton.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppBuildConfig.getBuilder().setDebug(false).setVersionName("4.1.0").setPlatform("ANDROID").setTngDomain("PRO").build();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("stub.wallet.port");
    }

    private String login() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/tng/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=85291234567&device_id=dev-1&password="
                    + URLEncoder.encode(server.encryptForApp("Passw0rd!"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JsonParser().parse(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getAsJsonObject().get("token").getAsString();
    }

    @Test
    public void refreshUploadsTheContactsAndCachesThemMarkedByWhoIsAWalletUser() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HybridCache.getInstance().saveInSecuredPlace(login());
        final Object[] result = new Object[2];
        FriendManager.getInstance().requestFriendList(true, LocationType.ALL, new RequestFriendListListener() {
            @Override
            public void onResult(boolean success, List<AndroidContact> contacts, Throwable error) {
                result[0] = success;
                result[1] = success ? contacts : error;
            }
        });
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(String.valueOf(result[1]), Boolean.TRUE, result[0]);
        assertEquals(2, ((List<?>) result[1]).size());

        List<TNGFriend> cached = HybridCache.getInstance().getObj(FriendLibObjKeys.KEY_TNG_FRIEND_LIST);
        assertEquals(2, cached.size());
        for (TNGFriend friend : cached) {
            assertEquals(friend.getAndroidContact().getRawDisplayName(),
                    "Lee Siu Ming".equals(friend.getAndroidContact().getRawDisplayName()), friend.isTngUser());
        }
    }

    @Test
    public void withoutContactsPermissionNothingIsReadOrSent() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertFalse(FriendManager.getInstance().checkHasAllPermission());
        try {
            FriendManager.getInstance().requestFriendListFromLocal(null);
            fail("expected PermissionNotAvailableFriendLibException");
        } catch (PermissionNotAvailableFriendLibException expected) {
            assertTrue(FriendManager.getInstance().queryPermissionThatWeDoNotHave().contains(Manifest.permission.READ_CONTACTS));
        }
    }
}
