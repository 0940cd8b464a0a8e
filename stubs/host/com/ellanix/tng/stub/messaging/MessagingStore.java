// Stand-in for the user, device and file records of the M800 messaging servers (sign-up/management server, XMPP
// server, "mfs" file server), which can't be had: everything is kept in memory and shared by the three servers.
package com.ellanix.tng.stub.messaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MessagingStore {

    public static class User {
        public final String username;
        public final String password;
        public final String identifier;
        public final String identifierType;
        public final String countryCode;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final Map<String, String> profile = new LinkedHashMap<>();
        public final Map<String, String> preferences = new LinkedHashMap<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        /** Roster: bare JID to name (null when none). */
        public final Map<String, String> roster = new LinkedHashMap<>();
        /** Contact requests still open: bare JID to "out" (this user asked: ask='subscribe' on its roster) or "in" (asked of it). */
        public final Map<String, String> pending = new LinkedHashMap<>();
        /** Contact request changes so far: a roster back in an earlier state still gets a new version (RFC 6121 2.6). */
        public int requestChanges;
        /** Users this one exchanged messages with (they see each other's presence). */
        public final Set<String> peers = new LinkedHashSet<>();
        /** Stanzas held while the user is offline, with the time they arrived. */
        public final List<Held> offline = new ArrayList<>();
        public volatile long lastSeen;

        User(String username, String password, String identifier, String identifierType, String countryCode) {
            this.username = username;
            this.password = password;
            this.identifier = identifier;
            this.identifierType = identifierType;
            this.countryCode = countryCode;
        }
    }

    public static class Device {
        public final String id;
        public String secret;
        public String ssoToken;
        public long ssoTokenExpires;
        public String platform;
        public String model;
        public String osVersion;
        public String pushToken;
        public String pushType;
        public long lastSeen;

        Device(String id) {
            this.id = id;
        }
    }

    public static class Held {
        public final String stanza;
        public final long time;

        Held(String stanza, long time) {
            this.stanza = stanza;
            this.time = time;
        }
    }

    /** A file-server upload slot handed out by the allocate IQ. */
    public static class FileToken {
        public final String bareJid;
        public final String deviceId;
        public final long expires;

        FileToken(String bareJid, String deviceId, long expires) {
            this.bareJid = bareJid;
            this.deviceId = deviceId;
            this.expires = expires;
        }
    }

    public static class StoredFile {
        public final String owner;
        /** The store path it was uploaded to (profile/<jid>/, profile/<jid>/cover/...). */
        public final String storePath;
        public final String mimeType;
        public final byte[] data;
        public final byte[] thumbnail;
        public final long expires;

        StoredFile(String owner, String storePath, String mimeType, byte[] data, byte[] thumbnail, long expires) {
            this.owner = owner;
            this.storePath = storePath;
            this.mimeType = mimeType;
            this.data = data;
            this.thumbnail = thumbnail;
            this.expires = expires;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final MessagingSettings settings;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, FileToken> fileTokens = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Long> usedNonces = new ConcurrentHashMap<>();
    /** What the SDK's own API asks beyond the app's needs: groups, search, rates, credit, store (SdkServices). */
    public final SdkServices services = new SdkServices(this);

    public MessagingStore(MessagingSettings settings) {
        this.settings = settings;
    }

    /** User name for an identity: +<prefix>_<id> for source-network ids, +<calling code><number> for phones. */
    public String usernameFor(String identifier, String identifierType, String countryCode) {
        if ("PHONE_NUMBER".equals(identifierType)) {
            String cc = countryCode == null ? "" : countryCode.replaceAll("\\D", "");
            String number = identifier.replaceAll("\\D", "");
            return "+" + (number.startsWith(cc) ? number : cc + number);
        }
        return "+" + settings.get("voipPrefix") + "_" + identifier;
    }

    public synchronized User findOrCreateUser(String identifier, String identifierType, String countryCode, boolean[] created) {
        String username = usernameFor(identifier, identifierType, countryCode);
        User user = users.get(username);
        created[0] = user == null;
        if (user == null) {
            user = new User(username, randomHex(12), identifier, identifierType, countryCode);
            users.put(username, user);
        }
        return user;
    }

    public User user(String username) {
        return username == null ? null : users.get(username);
    }

    public java.util.Collection<User> users() {
        return users.values();
    }

    /** The user of a bare or full JID of this carrier, or null. */
    public User userOfJid(String jid) {
        if (jid == null) return null;
        String bare = bare(jid);
        int at = bare.indexOf('@');
        if (at < 0 || !bare.substring(at + 1).equalsIgnoreCase(settings.get("carrier"))) return null;
        return users.get(bare.substring(0, at));
    }

    /** Registers the device (again): a new device secret and SSO token each time it signs up. */
    public Device registerDevice(User user, String deviceId) {
        synchronized (user) {
            Device device = user.devices.get(deviceId);
            if (device == null) {
                device = new Device(deviceId);
                user.devices.put(deviceId, device);
            }
            device.secret = randomHex(16);
            renewSsoToken(device);
            return device;
        }
    }

    public void renewSsoToken(Device device) {
        device.ssoToken = randomHex(20);
        device.ssoTokenExpires = System.currentTimeMillis() + settings.millis("ssoTokenLifetimeSeconds");
    }

    /** Expiry (epoch seconds) of capabilities granted now. */
    public long capabilitiesExpiry() {
        return System.currentTimeMillis() / 1000 + settings.millis("capabilitiesLifetimeSeconds") / 1000;
    }

    /** Capability signature as the SDK checks and rebuilds it (ChannelConfiguration): HMAC(device secret, caps + expires). */
    public static String capsig(String deviceSecret, String capabilities, String expires) {
        return hmacHex(deviceSecret, capabilities + expires);
    }

    /** True once per nonce within the request window; a reused nonce is refused. */
    public boolean useNonce(String scope, String nonce) {
        long now = System.currentTimeMillis();
        usedNonces.values().removeIf(t -> t < now - settings.millis("requestWindowSeconds"));
        return usedNonces.putIfAbsent(scope + "\n" + nonce, now) == null;
    }

    public String issueFileToken(String bareJid, String deviceId) {
        String token = randomHex(20);
        fileTokens.put(token, new FileToken(bareJid, deviceId, System.currentTimeMillis() + settings.millis("fileTokenLifetimeSeconds")));
        return token;
    }

    public FileToken fileToken(String token) {
        FileToken t = token == null ? null : fileTokens.get(token);
        return t == null || t.expires < System.currentTimeMillis() ? null : t;
    }

    public String storeFile(String owner, String storePath, String mimeType, byte[] data, byte[] thumbnail) {
        String id = randomHex(16);
        files.put(id, new StoredFile(owner, storePath, mimeType, data, thumbnail, System.currentTimeMillis() + settings.millis("fileLifetimeSeconds")));
        return id;
    }

    public StoredFile file(String id) {
        StoredFile f = id == null ? null : files.get(id);
        return f == null || f.expires < System.currentTimeMillis() ? null : f;
    }

    public boolean deleteFile(String id, String owner) {
        StoredFile f = files.get(id);
        return f != null && f.owner.equals(owner) && files.remove(id) != null;
    }

    /** Deletes the owner's files uploaded to that store path (its profile picture, cover image, caller video); false when there are none. */
    public boolean deleteFiles(String storePath, String owner) {
        return files.values().removeIf(f -> f.owner.equals(owner) && f.storePath.equals(storePath));
    }

    public static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** HMAC-SHA256 of the UTF-8 payload keyed with the UTF-8 key, lower-case hex. */
    public static String hmacHex(String key, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 hex as the SDK writes Content-Md5: each byte without its leading zero. */
    public static String md5AsSdk(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(body)) sb.append(Integer.toHexString(0xFF & x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
