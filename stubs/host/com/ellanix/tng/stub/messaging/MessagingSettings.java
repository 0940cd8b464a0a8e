// Settings of the messaging servers stand-in (the M800 sign-up, XMPP and file servers, which can't be had):
// src/test/resources/stub-messaging.properties, each key overridable by the system property stub.messaging.<key>.
package com.ellanix.tng.stub.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MessagingSettings {

    public static final String FILE = "stub-messaging.properties";
    public static final String OVERRIDE_PREFIX = "stub.messaging.";

    private final Properties values = new Properties();

    /** The settings file from the classpath, then stub.messaging.* system properties, then the given overrides. */
    public MessagingSettings(Properties overrides) {
        try (InputStream in = MessagingSettings.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) throw new IllegalStateException(FILE + " not on the classpath");
            values.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(OVERRIDE_PREFIX)) values.setProperty(name.substring(OVERRIDE_PREFIX.length()), System.getProperty(name));
        }
        if (overrides != null) values.putAll(overrides);
    }

    public String get(String key) {
        String value = values.getProperty(key);
        if (value == null) throw new IllegalStateException("missing setting " + key + " in " + FILE);
        return value.trim();
    }

    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /** A setting given in seconds, as milliseconds. */
    public long millis(String key) {
        return Long.parseLong(get(key)) * 1000L;
    }
}
