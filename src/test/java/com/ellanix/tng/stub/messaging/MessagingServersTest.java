package com.ellanix.tng.stub.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules of the messaging servers stand-in: signed sign-up, SSO and DIGEST-MD5 login, routing with receipts, offline hold. */
public class MessagingServersTest {

    private MessagingServers servers;

    @Before
    public void start() throws Exception {
        Properties anyPort = new Properties();
        anyPort.setProperty("signupPort", "0");
        anyPort.setProperty("xmppPort", "0");
        anyPort.setProperty("filePort", "0");
        servers = MessagingServers.create(anyPort);
    }

    @After
    public void stop() throws Exception {
        servers.close();
    }

    @Test
    public void signupRefusesABadSignatureAndAnswersSignedCapabilities() throws Exception {
        HttpURLConnection refused = signup(servers, "c1001", "dev-a", "wrong-developer-key");
        assertEquals(401, refused.getResponseCode());
        assertEquals("bad signature", servers.signup.JSON.readTree(refused.getErrorStream()).path("error").path("message").asText());

        JsonNode user = servers.signup.JSON.readTree(signup(servers, "c1001", "dev-a", servers.settings.get("developerKey")).getInputStream());
        assertEquals("+852_c1001", user.path("username").asText());
        assertEquals("NEW_USER", user.path("signupResult").asText());
        assertEquals(MessagingStore.capsig(user.path("deviceSecret").asText(), user.path("capabilities").asText(), user.path("expires").asText()),
                user.path("capsig").asText());
        assertEquals(servers.xmppHostPort(), user.at("/provisionalInformation/allocations/0/host").asText() + ":"
                + user.at("/provisionalInformation/allocations/0/port").asText());
    }

    @Test
    public void messageIsRoutedWithServerAndClientReceipts() throws Exception {
        RawClient alice = RawClient.sso(servers, signupFor(servers, "c2001", "dev-a"), "dev-a");
        RawClient bob = RawClient.sso(servers, signupFor(servers, "c2002", "dev-b"), "dev-b");
        alice.send("<message to='" + bob.bare + "' type='chat' id='m1'><body>hi</body><request xmlns='urn:xmpp:receipts'/></message>");

        assertTrue(alice.next().contains("<received xmlns='urn:elvavo:receipts:server' id='m1'/>"));
        String got = bob.next();
        assertTrue(got, got.contains("from='" + alice.jid + "'") && got.contains("<body>hi</body>"));
        bob.send("<message to='" + alice.jid + "' type='normal' id='r1'><received xmlns='urn:xmpp:receipts' id='m1'/></message>");
        assertTrue(alice.next().contains("<received xmlns='urn:xmpp:receipts' id='m1'/>"));
    }

    @Test
    public void messageForAnOfflineUserIsHeldUntilItsLoginByDigestMd5() throws Exception {
        RawClient alice = RawClient.sso(servers, signupFor(servers, "c3001", "dev-a"), "dev-a");
        JsonNode bobAccount = signupFor(servers, "c3002", "dev-b");
        String bob = bobAccount.path("username").asText() + "@" + servers.settings.get("carrier");
        alice.send("<message to='" + bob + "' type='chat' id='m2'><body>later</body></message>");
        assertTrue(alice.next().contains("id='m2'"));

        RawClient bobLater = RawClient.digest(servers, bobAccount, "dev-b");
        bobLater.send("<presence id='p1'/>");
        assertTrue(bobLater.next().contains("<presence id='p1'"));
        String held = bobLater.next();
        assertTrue(held, held.contains("<body>later</body>") && held.contains("<delay xmlns='urn:xmpp:delay'"));
    }

    // ---- sign-up as the SDK's HttpRequestManagerImpl signs it -------------------------------------------------

    static HttpURLConnection signup(MessagingServers servers, String id, String deviceId, String developerKey) throws Exception {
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

    static JsonNode signupFor(MessagingServers servers, String id, String deviceId) throws Exception {
        try (InputStream in = signup(servers, id, deviceId, servers.settings.get("developerKey")).getInputStream()) {
            return servers.signup.JSON.readTree(in);
        }
    }

    /** A bare XMPP client opening the stream as ElvavoXMPPTCPConnection does. */
    static class RawClient {
        final Socket socket;
        final Writer out;
        final XmppStanzaReader in;
        String jid;
        String bare;

        RawClient(MessagingServers servers, JsonNode account, String resource) throws Exception {
            bare = account.path("username").asText() + "@" + servers.settings.get("carrier");
            jid = bare + "/" + resource;
            socket = new Socket("127.0.0.1", servers.xmpp.getPort());
            socket.setSoTimeout(5000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new XmppStanzaReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        /** The SSO header with the token and the capabilities of the sign-up, signed with the device secret. */
        static RawClient sso(MessagingServers servers, JsonNode account, String resource) throws Exception {
            return open(servers, account, resource, account.path("ssoToken").asText(), "sso:result='success'");
        }

        /** An SSO header with a stale token, then DIGEST-MD5 with the password of the sign-up. */
        static RawClient digest(MessagingServers servers, JsonNode account, String resource) throws Exception {
            RawClient c = open(servers, account, resource, "stale-token", "sso:result='auth-required'");
            String user = account.path("username").asText();
            Map<String, String> props = new HashMap<>();
            SaslClient sasl = Sasl.createSaslClient(new String[]{"DIGEST-MD5"}, user, "xmpp", servers.settings.get("carrier"), props, callbacks -> {
                for (javax.security.auth.callback.Callback cb : callbacks) {
                    if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
                    else if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(account.path("password").asText().toCharArray());
                    else if (cb instanceof RealmCallback) ((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
                }
            });
            c.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='DIGEST-MD5'/>");
            String challenge = c.next();
            byte[] response = sasl.evaluateChallenge(Base64.getDecoder().decode(challenge.replaceAll("<[^>]*>", "")));
            c.send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64.getEncoder().encodeToString(response) + "</response>");
            assertTrue(c.next().startsWith("<success"));
            c.send("<stream:stream to='" + servers.settings.get("carrier") + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            assertTrue(c.next().contains("sso:result='success'"));
            c.next(); // features
            return c;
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
