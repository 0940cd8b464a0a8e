// Stand-in for the M800 messaging servers (can't be had), all on 127.0.0.1: sign-up HTTP (SignupHttpServer), XMPP
// (XmppServer), file server (FileHttpServer) and SBC with the push connections (SbcServer), sharing one in-memory
// MessagingStore. start() brings them up on the ports of stub-messaging.properties and sets the app's messenger.* /
// gcm.* system properties to match (those given on the command line stay); call it before MessengerConfigurations
// is first loaded (its values are read once, when the app starts). shared() does that once per Robolectric sandbox
// (MessagingServersPlugin calls it before each application is created), or, when the ports are already served by
// messaging servers (another start command, another sandbox, main()), points the app at those. create() starts
// servers for a test of their own without touching the app's properties. main() runs them alone.
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MessagingServers implements AutoCloseable {

    public final MessagingSettings settings;
    public final MessagingStore store;
    public final SignupHttpServer signup;
    public final XmppServer xmpp;
    public final FileHttpServer files;
    public final SbcServer sbc;
    /** The ports served, here or by the messaging servers that were found on the configured ports. */
    public final int signupPort, xmppPort, sbcPort;

    private MessagingServers(Properties overrides) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        settings = new MessagingSettings(overrides);
        store = new MessagingStore(settings);
        files = new FileHttpServer(store, settings.getInt("filePort"));
        try {
            xmpp = new XmppServer(store, settings.getInt("xmppPort"));
        } catch (IOException e) {
            files.close();
            throw e;
        }
        xmpp.fileServerUrl = files.baseUrl();
        try {
            signup = new SignupHttpServer(store, settings.getInt("signupPort"));
        } catch (IOException e) {
            files.close();
            xmpp.close();
            throw e;
        }
        try {
            sbc = new SbcServer(store, xmpp, settings.getInt("sbcPort"));
        } catch (IOException e) {
            close();
            throw e;
        }
        signupPort = signup.getPort();
        xmppPort = xmpp.getPort();
        sbcPort = sbc.getPort();
        signup.setAllocations(xmppHostPort(), files.baseUrl(), "127.0.0.1:" + sbcPort);
    }

    /** The messaging servers another JVM or sandbox serves on the configured ports, as its sign-up server tells. */
    private MessagingServers(MessagingSettings settings, JsonNode served) {
        this.settings = settings;
        store = null;
        signup = null;
        xmpp = null;
        files = null;
        sbc = null;
        signupPort = settings.getInt("signupPort");
        xmppPort = served.path("xmppPort").asInt();
        sbcPort = served.path("sbcPort").asInt();
    }

    private static MessagingServers shared;

    /** Starts the three servers with the settings file (and stub.messaging.* overrides) and sets the app's properties. */
    public static MessagingServers start() throws IOException {
        MessagingServers servers = new MessagingServers(null);
        servers.setAppProperties();
        return servers;
    }

    /** Servers with settings overridden (e.g. port 0 for any free port); the app's properties are left alone. */
    public static MessagingServers create(Properties overrides) throws IOException {
        return new MessagingServers(overrides);
    }

    /**
     * The servers of this sandbox, started at the first call on the settings file's ports, or the messaging servers
     * already serving those ports; a port taken by something else is reported (BindException). The app's
     * properties are set to them at every call.
     */
    public static synchronized MessagingServers shared() throws IOException {
        if (shared == null) {
            try {
                shared = new MessagingServers(null);
            } catch (BindException e) {
                shared = served(new MessagingSettings(null));
            }
        }
        shared.setAppProperties();
        return shared;
    }

    /** The messaging servers on the configured ports, if the sign-up server there says it is one of them. */
    private static MessagingServers served(MessagingSettings settings) throws IOException {
        JsonNode served = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + settings.getInt("signupPort") + "/stand-in").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                served = SignupHttpServer.JSON.readTree(in);
            }
        } catch (IOException e) {
            // not a messaging stand-in
        }
        if (served == null || !settings.get("carrier").equals(served.path("carrier").asText())
                || served.path("xmppPort").asInt() != settings.getInt("xmppPort") || served.path("filePort").asInt() != settings.getInt("filePort")) {
            List<Integer> taken = new ArrayList<>();
            for (String key : new String[]{"signupPort", "xmppPort", "filePort", "sbcPort"}) {
                try (ServerSocket probe = new ServerSocket(settings.getInt(key), 1, InetAddress.getByName("127.0.0.1"))) {
                    // free
                } catch (IOException e) {
                    taken.add(settings.getInt(key));
                }
            }
            throw new BindException("messaging stand-in ports " + taken + " are taken by something that is not the messaging stand-in"
                    + " (carrier " + settings.get("carrier") + "); free them or choose others with -Dstub.messaging.<signup|xmpp|file>Port");
        }
        return new MessagingServers(settings, served);
    }

    public String xmppHostPort() {
        return "127.0.0.1:" + xmppPort;
    }

    public String signupBaseUrl() {
        return "http://127.0.0.1:" + signupPort;
    }

    /** The system properties MessengerConfigurations reads, pointing at these servers. */
    public void setAppProperties() {
        Properties given = (Properties) System.getProperties().clone();
        System.setProperty("messenger.imHosts", xmppHostPort());
        System.setProperty("messenger.signupHosts", signupBaseUrl());
        System.setProperty("messenger.verificationHosts", signupBaseUrl());
        System.setProperty("messenger.appId", settings.get("appIdentifier"));
        System.setProperty("messenger.appKey", settings.get("appKey"));
        System.setProperty("messenger.appSecret", settings.get("appSecret"));
        System.setProperty("messenger.developerKey", settings.get("developerKey"));
        System.setProperty("messenger.developerSecret", settings.get("developerSecret"));
        System.setProperty("messenger.carrier", settings.get("carrier"));
        System.setProperty("gcm.senderId", settings.get("gcmSenderId"));
        System.setProperty("gcm.pushServer", "127.0.0.1:" + sbcPort);
        for (String name : given.stringPropertyNames()) {
            if (name.startsWith("messenger.") || name.startsWith("gcm.")) System.setProperty(name, given.getProperty(name));
        }
    }

    @Override
    public void close() throws IOException {
        if (signup != null) signup.close();
        if (xmpp != null) xmpp.close();
        if (files != null) files.close();
        if (sbc != null) sbc.close();
    }

    public static void main(String[] args) throws Exception {
        MessagingServers servers = start();
        System.out.println("messaging servers on 127.0.0.1, carrier " + servers.settings.get("carrier"));
        System.out.println("  sign-up HTTP  " + servers.signupBaseUrl() + "  (POST /v2/users, GET /1.0/carriers/aliases/"
                + servers.settings.get("carrierAlias") + "/platforms/<platform>/config)");
        System.out.println("  XMPP          " + servers.xmppHostPort());
        System.out.println("  file server   " + servers.files.baseUrl());
        System.out.println("  SBC and push  127.0.0.1:" + servers.sbcPort);
        System.out.println("app settings: -Dmessenger.imHosts=" + servers.xmppHostPort() + " -Dmessenger.signupHosts=" + servers.signupBaseUrl()
                + " -Dmessenger.carrier=" + servers.settings.get("carrier") + " -Dmessenger.appKey=" + servers.settings.get("appKey")
                + " -Dmessenger.developerKey=" + servers.settings.get("developerKey"));
        Thread.currentThread().join();
    }
}
