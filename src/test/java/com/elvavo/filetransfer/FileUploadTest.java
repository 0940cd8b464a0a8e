package com.elvavo.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ellanix.tng.stub.messaging.MessagingServers;
import com.ellanix.tng.stub.messaging.MessagingSettings;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.M800FileSource;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A chat file goes up through the SDK's upload (allocate IQ, then multipart POST) to the stand-in
 * file server, and comes back by its URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUploadTest {

    private MessagingServers servers;
    private ElvavoConnectMassMarketImpl connect;

    @After
    public void stop() throws Exception {
        if (connect != null) connect.disconnect();
        if (servers != null) servers.close();
        ElvavoDB.getDB().close();
    }

    @Test
    public void uploadedFileIsServedAtItsUrl() throws Exception {
        Properties anyPort = new Properties();
        anyPort.setProperty("signupPort", "0");
        anyPort.setProperty("xmppPort", "0");
        anyPort.setProperty("verificationPort", "0");
        anyPort.setProperty("sbcPort", "0");
        anyPort.setProperty("filePort", "0");
        servers = MessagingServers.create(anyPort);
        Application app = RuntimeEnvironment.getApplication();
        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(app, modules);
        ElvavoServiceExecutor.initiateSharedExecutor(app);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        MessagingSettings s = servers.settings;
        connect = new ElvavoConnectMassMarketImpl(new ElvavoConnectConfiguration.Builder(app)
                .setApplicationKey(s.get("appKey")).setDeveloperKey(s.get("developerKey")).setApplicationCarrier(s.get("carrier"))
                .setApplicationIdentifier(s.get("appIdentifier")).setApplicationVersion("1.0.0").setApplicationPlatform("AndroidPhone")
                .setDefaultIMHosts(new String[]{servers.xmppHostPort()}).setHttpSignupServers(new String[]{servers.signupBaseUrl()})
                .build(), modules);
        MUMSUserIdentity identity = new MUMSUserIdentity();
        identity.setIdentifier("c7001");
        identity.setIdentifierType("SDK");
        final CompletableFuture<MUMSUserSignupResponseV2> signedUp = new CompletableFuture<>();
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
        signedUp.get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !connect.isConnected(); i++) Thread.sleep(100);
        assertTrue(connect.isConnected());

        File file = File.createTempFile("chat", ".bin");
        byte[] content = "file content for bob".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        final CompletableFuture<String> uploaded = new CompletableFuture<>();
        new FileUpload(connect).uploadFile(new M800FileSource(file), "bob@" + s.get("carrier"), null, false,
                IM800Message.MessageContentType.file, FileServer.Store.files, new InternalProgressListener() {
                    @Override
                    public void transferStarted(M800Source source, long totalLength) {
                    }

                    @Override
                    public void transferred(long totalRead) {
                    }

                    @Override
                    public void transferFailed(int errorCode, M800Source source) {
                        uploaded.completeExceptionally(new AssertionError("upload failed: " + errorCode));
                    }

                    @Override
                    public void transferFinished(int statusCode, String url, M800Source source, Map<String, String> fileInfo) {
                        uploaded.complete(statusCode + " " + url);
                    }
                });

        String[] result = uploaded.get(10, TimeUnit.SECONDS).split(" ");
        assertEquals("200", result[0]);
        try (InputStream in = new URL(result[1]).openStream()) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
            assertArrayEquals(content, read.toByteArray());
        }
    }
}
