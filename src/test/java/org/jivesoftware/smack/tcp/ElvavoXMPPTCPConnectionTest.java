package org.jivesoftware.smack.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.LocalXmppServer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MaaiiConnectionConfiguration;
import org.jivesoftware.smack.sasl.ElvavoSASLErrorException;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Login of the SDK's XMPP connection against a local server: SSO header, and the DIGEST-MD5 fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElvavoXMPPTCPConnectionTest {

    private final CompletableFuture<String> token = new CompletableFuture<>();
    private final CompletableFuture<Exception> failure = new CompletableFuture<>();

    private ElvavoXMPPTCPConnection connect(LocalXmppServer server, String password, String token) throws Exception {
        MaaiiConnectionConfiguration config = new MaaiiConnectionConfiguration(server.getHost(), server.getPort());
        config.setServiceName("carrier.test");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        config.setLoginInfo("alice", password, "res1");
        config.setAppKey("appkey1");
        config.setToken(token);
        config.setConnectionTimeout(5000);
        ElvavoXMPPTCPConnection connection = new ElvavoXMPPTCPConnection(config);
        connection.setSSOEnabled(true);
        connection.setSSOAuthenticationListener(new ElvavoXMPPTCPConnection.ElvavoXMPPTCPConnectionListener() {
            @Override
            public void onSSOAuthenticated(ElvavoXMPPTCPConnection c, String ssoToken, String time) {
                ElvavoXMPPTCPConnectionTest.this.token.complete(ssoToken);
            }

            @Override
            public void onAuthenticationFailed(ElvavoXMPPTCPConnection c, Exception error) {
                failure.complete(error);
            }
        });
        connection.connect();
        return connection;
    }

    @Test
    public void ssoTokenAuthenticatesFromTheStreamHeader() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            ElvavoXMPPTCPConnection connection = connect(server, "secret", "sso-1");

            assertEquals(LocalXmppServer.NEW_TOKEN, token.get(5, TimeUnit.SECONDS));
            assertTrue(connection.isAuthenticated());
            Map<String, String> header = LocalXmppServer.attributes(server.received.poll(1, TimeUnit.SECONDS));
            assertEquals("1.0.SSO", header.get("version"));
            assertEquals("appkey1", header.get("elvavo:appkey"));
            assertEquals("alice@carrier.test/res1", header.get("from"));
            connection.disconnect();
        }
    }

    @Test
    public void expiredTokenFallsBackToDigestMd5() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            ElvavoXMPPTCPConnection connection = connect(server, "secret", "old-token");

            assertEquals(LocalXmppServer.NEW_TOKEN, token.get(10, TimeUnit.SECONDS));
            assertTrue(connection.isAuthenticated());
            assertEquals("alice@carrier.test/res1", connection.getUser());
            server.received.poll(1, TimeUnit.SECONDS);
            assertTrue(server.received.poll(1, TimeUnit.SECONDS).contains("mechanism=\"DIGEST-MD5\""));
            connection.disconnect();
        }
    }

    @Test
    public void wrongPasswordReportsNotAuthorized() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            connect(server, "wrong", "old-token");

            Exception error = failure.get(10, TimeUnit.SECONDS);
            // ElvavoChannel.onConnectionFailed reports STREAM_NO_AUTHORIZED on this
            assertTrue(error instanceof SASLErrorException);
            assertEquals("not-authorized", ((SASLErrorException) error).getSASLFailure().getSASLErrorString());
        }
    }

    @Test
    public void deviceErrorGetsNoPasswordFallback() throws Exception {
        try (LocalXmppServer server = new LocalXmppServer("carrier.test", "secret", "sso-1")) {
            server.ssoError = "Invalid device";
            connect(server, "secret", "old-token");

            Exception error = failure.get(10, TimeUnit.SECONDS);
            assertEquals("Invalid device", ((ElvavoSASLErrorException) error).getSSOFailurePacket().getErrorMsg());
            server.received.poll(1, TimeUnit.SECONDS);
            assertNull(server.received.poll(1, TimeUnit.SECONDS)); // no <auth>
        }
    }
}
