// Test-scope stand-in for the messaging XMPP server (the Maaii/Elvavo IM server, not available): one client
// on the loopback address, speaking just enough XMPP for the login. It answers the client's SSO stream header with
// sso:result "success" when the SSO token is the one it knows, else "auth-required" and offers DIGEST-MD5
// (checked with the JVM's javax.security.sasl server); after SASL the restarted stream carries
// sso:result "success" and a new token. Then it answers urn:xmpp:ping IQs and records what the client sent.
package com.elvavo.channel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

public class LocalXmppServer implements AutoCloseable {

    public static final String NEW_TOKEN = "token-after-login";

    private final ServerSocket serverSocket;
    private final String domain;
    private final String password;
    private final String ssoToken;
    /** Everything the client sent that the server recognised: stream headers, auth, responses, IQs. */
    public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Answers a stanza the client sent after login (null: no answer). */
    public volatile java.util.function.Function<String, String> responder;
    /** Error text sent with an auth-required answer (e.g. about the device). */
    public volatile String ssoError;
    private Socket socket;
    private Writer out;

    public LocalXmppServer(String domain, String password, String ssoToken) throws IOException {
        this.domain = domain;
        this.password = password;
        this.ssoToken = ssoToken;
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "LocalXmppServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sends a raw stanza to the client. */
    public synchronized void send(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    private void serve() {
        try {
            socket = serverSocket.accept();
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            StringBuilder buf = new StringBuilder();
            String header = next(in, buf, "<stream:stream[^>]*>");
            received.add(header);
            Map<String, String> attrs = attributes(header);
            if (ssoToken != null && ssoToken.equals(attrs.get("sso:token"))) {
                openStream("sso:result='success' sso:token='" + NEW_TOKEN + "'", "");
            } else {
                openStream(attrs.containsKey("sso:token") ? "sso:result='auth-required'" + (ssoError == null ? "" : " sso:error='" + ssoError + "'") : "",
                        "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>DIGEST-MD5</mechanism></mechanisms>");
                if (!sasl(in, buf)) return;
                received.add(next(in, buf, "<stream:stream[^>]*>"));
                openStream("sso:result='success' sso:token='" + NEW_TOKEN + "'", "");
            }
            while (true) {
                String stanza = next(in, buf, "<iq[^>]*/>|<iq.*?</iq>|<presence[^>]*/>|<presence.*?</presence>|<message.*?</message>");
                received.add(stanza);
                java.util.function.Function<String, String> answer = responder;
                String reply = answer == null ? null : answer.apply(stanza);
                if (reply != null) send(reply);
            }
        } catch (Exception e) {
            // client gone
        }
    }

    private boolean sasl(Reader in, StringBuilder buf) throws Exception {
        String auth = next(in, buf, "<auth[^>]*/>|<auth[^>]*>.*?</auth>");
        received.add(auth);
        SaslServer server = Sasl.createSaslServer("DIGEST-MD5", "xmpp", domain, new HashMap<String, Object>(), callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(password.toCharArray());
                else if (cb instanceof AuthorizeCallback) ((AuthorizeCallback) cb).setAuthorized(
                        ((AuthorizeCallback) cb).getAuthenticationID().equals(((AuthorizeCallback) cb).getAuthorizationID()));
                else if (cb instanceof RealmCallback) ((RealmCallback) cb).setText(domain);
                else if (!(cb instanceof NameCallback)) throw new IllegalStateException(cb.toString());
            }
        });
        send("<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + b64(server.evaluateResponse(new byte[0])) + "</challenge>");
        String response = next(in, buf, "<response[^>]*/>|<response[^>]*>.*?</response>");
        received.add(response);
        byte[] rspauth;
        try {
            rspauth = server.evaluateResponse(Base64.getDecoder().decode(text(response)));
        } catch (Exception e) {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            return false;
        }
        send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + b64(rspauth) + "</success>");
        return true;
    }

    private void openStream(String extra, String features) throws IOException {
        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " xmlns:sso='urn:elvavo:sso' id='s" + System.nanoTime() + "' from='" + domain + "' version='1.0' " + extra + ">"
                + "<stream:features>" + features + "</stream:features>");
    }

    /** Reads until the buffer holds a match of the pattern; returns it and drops what came before. */
    private static String next(Reader in, StringBuilder buf, String regex) throws IOException {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        char[] chunk = new char[4096];
        while (true) {
            Matcher m = p.matcher(buf);
            if (m.find()) {
                String found = m.group();
                buf.delete(0, m.end());
                return found;
            }
            int n = in.read(chunk);
            if (n < 0) throw new IOException("closed");
            buf.append(chunk, 0, n);
        }
    }

    private static String text(String element) {
        int start = element.indexOf('>') + 1;
        int end = element.lastIndexOf("</");
        return end > start ? element.substring(start, end).trim() : "";
    }

    private static String b64(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }

    public static Map<String, String> attributes(String tag) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("([\\w:.-]+)=[\"']([^\"']*)[\"']").matcher(tag);
        while (m.find()) map.put(m.group(1), m.group(2));
        return map;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
        serverSocket.close();
    }
}
