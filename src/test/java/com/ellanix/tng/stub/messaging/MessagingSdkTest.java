package com.ellanix.tng.stub.messaging;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.database.DBModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The SDK's own connect object (ElvavoConnectMassMarketImpl) signs up against the stand-in servers, logs in by SSO and answers a routed message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingSdkTest {

    private MessagingServers servers;
    private M800DBModuleManager modules;
    private ElvavoConnectMassMarketImpl connect;

    @Before
    public void start() throws Exception {
        Properties anyPort = new Properties();
        anyPort.setProperty("signupPort", "0");
        anyPort.setProperty("xmppPort", "0");
        anyPort.setProperty("filePort", "0");
        servers = MessagingServers.create(anyPort);
        modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(RuntimeEnvironment.getApplication(), modules);
        ElvavoServiceExecutor.initiateSharedExecutor(RuntimeEnvironment.getApplication());
        // a device has been up longer than the SDK's minimum interval between forced reconnects
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After
    public void stop() throws Exception {
        if (connect != null) connect.disconnect();
        servers.close();
        ElvavoDB.getDB().close();
    }

    @Test
    public void sdkSignsUpLogsInAndAcknowledgesAMessage() throws Exception {
        MessagingSettings s = servers.settings;
        connect = new ElvavoConnectMassMarketImpl(new ElvavoConnectConfiguration.Builder(RuntimeEnvironment.getApplication())
                .setApplicationKey(s.get("appKey")).setDeveloperKey(s.get("developerKey")).setApplicationCarrier(s.get("carrier"))
                .setApplicationIdentifier(s.get("appIdentifier")).setApplicationVersion("1.0.0").setApplicationPlatform("AndroidPhone")
                .setDefaultIMHosts(new String[]{servers.xmppHostPort()}).setHttpSignupServers(new String[]{servers.signupBaseUrl()})
                .build(), modules);
        MUMSUserIdentity identity = new MUMSUserIdentity();
        identity.setIdentifier("c5001");
        identity.setIdentifierType("SDK");
        CompletableFuture<MUMSUserSignupResponseV2> signedUp = new CompletableFuture<>();
        connect.signup(identity, null, null, ValidationType.PASSIVE, true, "en", new HttpRequestManager.Callback<MUMSUserSignupResponseV2>() {
            @Override
            public void onComplete(MUMSUserSignupResponseV2 result) {
                signedUp.complete(result);
            }

            @Override
            public void onError(long errorCode, MUMSHttpErrorResponse error) {
                signedUp.completeExceptionally(new AssertionError("sign-up refused: " + errorCode));
            }
        }, false);
        String alice = signedUp.get(10, TimeUnit.SECONDS).getUsername() + "@" + s.get("carrier");
        for (int i = 0; i < 100 && !connect.isConnected(); i++) Thread.sleep(100);
        assertTrue(connect.isConnected());

        MessagingServersTest.RawClient bob = MessagingServersTest.RawClient.sso(servers, MessagingServersTest.signupFor(servers, "c5002", "dev-b"), "dev-b");
        bob.send("<message to='" + alice + "' type='chat' id='m9'><body>hello</body><request xmlns='urn:xmpp:receipts'/></message>");
        assertTrue(bob.next().contains("urn:elvavo:receipts:server"));
        String receipt = bob.next();
        assertTrue(receipt, receipt.contains("<received xmlns=\"urn:xmpp:receipts\" id=\"m9\"") || receipt.contains("<received xmlns='urn:xmpp:receipts' id='m9'"));
    }
}
