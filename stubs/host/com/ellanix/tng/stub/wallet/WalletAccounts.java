// Stand-in for the TNG wallet API server (no backend can be had): its users and sessions. Users with passwords
// and PINs from the settings (RSA-encrypted by the app, as HandleJSCallAPIRequest sends them), tokens with an
// expiry, a lock after too many wrong passwords or PINs, the one-time code of the SMS validation (printed, as
// the SMS), the device signature it issues, and the msg_checksum HMAC that calls carry once the app holds one.
package com.ellanix.tng.stub.wallet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

final class WalletAccounts {

    /** Server error codes, each with the English text the app shows (errorEN). */
    enum Error {
        INVALID_CREDENTIALS("Incorrect login ID or password"),
        ACCOUNT_LOCKED("Account locked after too many failed attempts"),
        INVALID_PIN("Incorrect PIN"),
        INVALID_TOKEN("Session is not valid, please login again"),
        TOKEN_EXPIRED("Session expired, please login again"),
        INVALID_CHECKSUM("Message checksum is missing or wrong"),
        INVALID_OTP("Incorrect verification code"),
        INVALID_KEY_INFO("Unknown key information"),
        BAD_REQUEST("Required parameter missing"),
        NOT_FOUND("No such API");

        final String text;

        Error(String text) {
            this.text = text;
        }
    }

    static final class Failure extends Exception {
        final Error error;

        Failure(Error error) {
            super(error.name());
            this.error = error;
        }
    }

    static final class User {
        final String id;
        final String password;
        final String pin;
        final String name;
        final String tngNumber;
        int failures;
        String otp;
        String deviceId;
        byte[] profilePic;

        User(String id, String password, String pin, String name, String tngNumber) {
            this.id = id;
            this.password = password;
            this.pin = pin;
            this.name = name;
            this.tngNumber = tngNumber;
        }
    }

    private static final class Session {
        final User user;
        final long expiresAt;

        Session(User user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static final List<String> SENSITIVE = Arrays.asList("password", "new_password", "old_password", "pin", "new_pin", "old_pin");

    final Map<String, User> users = new ConcurrentHashMap<>();
    /** Device id to the signature issued to it: the phone keeps it, whoever logs in on it. */
    private final Map<String, String> signatures = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final WalletKeys keys;
    private final long tokenTtlMs;
    private final int maxFailures;
    private final long checksumWindowMs;

    WalletAccounts(Properties settings, WalletKeys keys) {
        this.keys = keys;
        tokenTtlMs = Long.parseLong(settings.getProperty("tokenTtlSeconds", "900")) * 1000L;
        maxFailures = Integer.parseInt(settings.getProperty("maxFailedAttempts", "5"));
        checksumWindowMs = Long.parseLong(settings.getProperty("checksumWindowSeconds", "300")) * 1000L;
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("user.")) {
                String[] f = settings.getProperty(name).split(",", 4);
                String id = name.substring(5);
                users.put(id, new User(id, f[0], f[1], f[2], f[3]));
            }
        }
    }

    /** Password login: the password arrives RSA-encrypted; returns the new token. */
    synchronized String login(String id, String encryptedPassword, String deviceId) throws Failure {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Failure(Error.INVALID_CREDENTIALS);
        }
        checkSecret(u, encryptedPassword, u.password, Error.INVALID_CREDENTIALS);
        if (deviceId != null && !deviceId.isEmpty()) {
            u.deviceId = deviceId;
        }
        u.otp = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
        System.out.println("[wallet stand-in] SMS to " + u.id + ": verification code " + u.otp);
        return newToken(u);
    }

    /** A PIN sent with a call (pin, old_pin): RSA-encrypted, counted with the password failures. */
    synchronized void checkPin(User u, String encryptedPin) throws Failure {
        checkSecret(u, encryptedPin, u.pin, Error.INVALID_PIN);
    }

    private void checkSecret(User u, String encrypted, String expected, Error wrong) throws Failure {
        if (u.failures >= maxFailures) {
            throw new Failure(Error.ACCOUNT_LOCKED);
        }
        if (!expected.equals(keys.decryptRsa(encrypted))) {
            u.failures++;
            throw new Failure(u.failures >= maxFailures ? Error.ACCOUNT_LOCKED : wrong);
        }
        u.failures = 0;
    }

    /** The user of a token; refused when unknown, ended or expired. */
    User session(String token) throws Failure {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            throw new Failure(Error.INVALID_TOKEN);
        }
        if (System.currentTimeMillis() >= s.expiresAt) {
            throw new Failure(Error.TOKEN_EXPIRED);
        }
        return s.user;
    }

    /** A fresh token for a live one; the old one ends. */
    String refresh(String token) throws Failure {
        User u = session(token);
        sessions.remove(token);
        return newToken(u);
    }

    void logout(String token) throws Failure {
        session(token);
        sessions.remove(token);
    }

    /** SMS validation: the code sent at login gives the device its signature, the msg_checksum key from then on. */
    synchronized String validate(User u, String otp, String deviceId) throws Failure {
        if (u.otp == null || !u.otp.equals(otp)) {
            throw new Failure(Error.INVALID_OTP);
        }
        u.otp = null;
        if (deviceId != null && !deviceId.isEmpty()) {
            u.deviceId = deviceId;
        }
        String signature = keys.randomOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 40);
        signatures.put(String.valueOf(u.deviceId), signature);
        return signature;
    }

    /**
     * msg_checksum as HandleJSCallAPIRequest makes it: Base64(HMAC-SHA256(signature [+ device id when a password or
     * PIN field is sent], the values ordered by name ignoring case, joined by "|", values over 500 chars left out)),
     * with epoch_time_ms inside the window, the key the signature of the call's device: the one the session's user
     * logged in on, else the one the call names. A call from a device that holds a signature must carry one. With
     * neither (no token, no device id) any device's signature may match.
     */
    void checkChecksum(WalletRequest r, User user) throws Failure {
        String sent = r.signed.get("msg_checksum");
        String device = user != null ? user.deviceId : WalletServer.deviceId(r);
        if (sent == null) {
            if (device != null && signatures.containsKey(device)) {
                throw new Failure(Error.INVALID_CHECKSUM);
            }
            return;
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(r.signed.get("epoch_time_ms"))) > checksumWindowMs) {
                throw new Failure(Error.INVALID_CHECKSUM);
            }
        } catch (NumberFormatException | NullPointerException e) {
            throw new Failure(Error.INVALID_CHECKSUM);
        }
        List<String> names = new ArrayList<>(r.signed.keySet());
        names.remove("msg_checksum");
        boolean sensitive = !Collections.disjoint(names, SENSITIVE);
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            String v = r.signed.get(names.get(i));
            if (v.length() <= 500) {
                if (i > 0 && joined.length() > 0) {
                    joined.append("|");
                }
                joined.append(v);
            }
        }
        for (Map.Entry<String, String> d : signatures.entrySet()) {
            if (device != null && !device.equals(d.getKey())) {
                continue;
            }
            List<String> hmacKeys = new ArrayList<>();
            if (!sensitive) {
                hmacKeys.add(d.getValue());
            } else {
                hmacKeys.add(d.getValue() + d.getKey());
                hmacKeys.add(d.getValue() + WalletServer.deviceId(r));
            }
            for (String k : hmacKeys) {
                try {
                    if (Base64.getEncoder().encodeToString(WalletKeys.hmac(k, joined.toString())).equals(sent)) {
                        return;
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new Failure(Error.INVALID_CHECKSUM);
    }

    private String newToken(User u) {
        String token = keys.randomOf("0123456789abcdef", 48);
        sessions.put(token, new Session(u, System.currentTimeMillis() + tokenTtlMs));
        return token;
    }
}
