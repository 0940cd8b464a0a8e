// Stand-in for the M800 messaging servers (can't be had), all on 127.0.0.1: sign-up HTTP (SignupHttpServer), XMPP
// (XmppServer) and file server (FileHttpServer), sharing one in-memory MessagingStore, and the verification server
// (com.m800.verification.stub.VerificationServerStandIn). start() brings all four up
// on the ports of stub-messaging.properties and sets the app's messenger.* / gcm.* system properties to match;
// call it before MessengerConfigurations is first loaded (its values are read once, when the app starts). shared()
// does that once per JVM for Robolectric runs (MessagingServersPlugin calls it before each application is
// created); create() starts servers for a test of their own without touching the app's properties. main() runs
// them alone.
package com.ellanix.tng.stub.messaging;

import com.m800.verification.stub.VerificationServerStandIn;

import java.io.IOException;
import java.net.BindException;
import java.util.Properties;

public class MessagingServers implements AutoCloseable {

    public final MessagingSettings settings;
    public final MessagingStore store;
    public final SignupHttpServer signup;
    public final XmppServer xmpp;
    public final FileHttpServer files;
    public final VerificationServerStandIn verification;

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
        signup.setAllocations(xmppHostPort(), files.baseUrl());
        try {
            verification = new VerificationServerStandIn(settings.get("appKey"), settings.get("appSecret"),
                    settings.getInt("verificationPort"), settings.get("verificationAccessNumbers"));
        } catch (IOException e) {
            close();
            throw e;
        }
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
     * The servers of this JVM, started at the first call on the settings file's ports (on free ports when those
     * are taken, e.g. by another test run), with the app's properties set to them at every call.
     */
    public static synchronized MessagingServers shared() throws IOException {
        if (shared == null) {
            try {
                shared = new MessagingServers(null);
            } catch (BindException e) {
                Properties anyPort = new Properties();
                anyPort.setProperty("signupPort", "0");
                anyPort.setProperty("xmppPort", "0");
                anyPort.setProperty("filePort", "0");
                anyPort.setProperty("verificationPort", "0");
                shared = new MessagingServers(anyPort);
            }
        }
        shared.setAppProperties();
        return shared;
    }

    public String xmppHostPort() {
        return "127.0.0.1:" + xmpp.getPort();
    }

    public String signupBaseUrl() {
        return "http://127.0.0.1:" + signup.getPort();
    }

    /** The system properties MessengerConfigurations reads, pointing at these servers. */
    public void setAppProperties() {
        System.setProperty("messenger.imHosts", xmppHostPort());
        System.setProperty("messenger.signupHosts", signupBaseUrl());
        System.setProperty("messenger.verificationHosts", verification.getBaseUrl());
        System.setProperty("messenger.appId", settings.get("appIdentifier"));
        System.setProperty("messenger.appKey", settings.get("appKey"));
        System.setProperty("messenger.appSecret", settings.get("appSecret"));
        System.setProperty("messenger.developerKey", settings.get("developerKey"));
        System.setProperty("messenger.developerSecret", settings.get("developerSecret"));
        System.setProperty("messenger.carrier", settings.get("carrier"));
        System.setProperty("gcm.senderId", settings.get("gcmSenderId"));
    }

    @Override
    public void close() throws IOException {
        signup.close();
        xmpp.close();
        files.close();
        if (verification != null) verification.stop();
    }

    public static void main(String[] args) throws Exception {
        MessagingServers servers = start();
        System.out.println("messaging servers on 127.0.0.1, carrier " + servers.settings.get("carrier"));
        System.out.println("  sign-up HTTP  " + servers.signupBaseUrl() + "  (POST /v2/users, GET /1.0/carriers/aliases/"
                + servers.settings.get("carrierAlias") + "/platforms/<platform>/config)");
        System.out.println("  XMPP          " + servers.xmppHostPort());
        System.out.println("  file server   " + servers.files.baseUrl());
        System.out.println("  verification  " + servers.verification.getBaseUrl());
        System.out.println("app settings: -Dmessenger.imHosts=" + servers.xmppHostPort() + " -Dmessenger.signupHosts=" + servers.signupBaseUrl()
                + " -Dmessenger.carrier=" + servers.settings.get("carrier") + " -Dmessenger.appKey=" + servers.settings.get("appKey")
                + " -Dmessenger.developerKey=" + servers.settings.get("developerKey"));
        Thread.currentThread().join();
    }
}
