// Stand-in for the TNG wallet API server (no backend can be had): its keys. An RSA key pair made at start, whose
// public half the app downloads as the X.509 cert.pem; RSA decryption of what the app encrypts with it
// (password, PIN, GET_CERT_INFO's msg); and the GET_KEY_INFO / GET_CERT_INFO exchange in the form GetKeyInfo and
// GetCertInfo take apart, ending in the certificate-pinning entries that the app hands to libHttps.
package com.ellanix.tng.stub.wallet;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class WalletKeys {
    private static final String HEX = "0123456789abcdef";
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final String hmacKey;
    private final KeyPair keyPair;
    /** Seconds since the epoch when the key pair was made: the PUB_KEY version, so a new pair is always newer. */
    final int generation;
    final String certPem;
    /** The pinning entries GET_CERT_INFO hands out: the SHA-256 of the public key. */
    final String[] pins;
    /** Issued by GET_KEY_INFO: content key + IV (48 chars) to the "key|iv" pair that opens that content info. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    WalletKeys(String hmacKey) throws Exception {
        this.hmacKey = hmacKey;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, random);
        keyPair = gen.generateKeyPair();
        long now = System.currentTimeMillis();
        generation = (int) (now / 1000);
        X500Name name = new X500Name("CN=127.0.0.1, O=TNG wallet stand-in");
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
                new Date(now + 365L * 86_400_000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
        certPem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
        pins = new String[]{"sha256/" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded()))};
    }

    /** Undoes the app's RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING + Base64 (MessageDigest.encryptRSAToString); null if it fails. */
    String decryptRsa(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** What a test or another stand-in sends in the app's place: RSA-OAEP with the public key, Base64. */
    String encryptRsa(String plain) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * GET_KEY_INFO's "content": header(8) + body + trailer(8). The trailer's hex offset/length pick a random hex
     * segment out of the body; the header's pick the key/IV part inside that segment. The app derives
     * key = hmacSha256(segment without that part)[0,32) and IV = hmacSha256(part)[0,16), and keeps the body
     * without the segment: the pinning entries, AES-encrypted under a second pair that GET_CERT_INFO sends.
     */
    String newKeyInfo() throws Exception {
        String segment = randomOf(HEX, 96);
        int partIndex = 10 + random.nextInt(40);
        int partLength = 24;
        String part = segment.substring(partIndex, partIndex + partLength);
        String contentKey = hmacHex(segment.replace(part, "")).substring(0, 32);
        String contentIv = hmacHex(part).substring(0, 16);

        String key2 = randomOf(ALNUM, 32);
        String iv2 = randomOf(ALNUM, 16);
        // GetCertInfo drops the last "|" and what follows it.
        String info = aes(Cipher.ENCRYPT_MODE, key2, iv2, String.join("|", pins) + "|" + randomOf(ALNUM, 8));
        int at = random.nextInt(info.length() + 1);
        String body = info.substring(0, at) + segment + info.substring(at);
        issued.put(contentKey + contentIv, key2 + "|" + iv2);
        return String.format("%04x%02x%s", partIndex, partLength, randomOf(HEX, 2)) + body
                + String.format("%04x%02x%s", at, segment.length(), randomOf(HEX, 2));
    }

    /** GET_CERT_INFO: msg is RSA(key + IV) of an issued key info; the answer is AES(key, IV, "key2|iv2"); null if unknown. */
    String certInfoFor(String msg) throws Exception {
        String keyIv = decryptRsa(msg);
        String pair = keyIv == null ? null : issued.get(keyIv);
        if (pair == null) {
            return null;
        }
        return aes(Cipher.ENCRYPT_MODE, keyIv.substring(0, 32), keyIv.substring(32), pair);
    }

    /**
     * AES/CBC/PKCS5Padding with the key's and IV's UTF-8 bytes (32-char key: AES-256; 16-char IV), Base64 text:
     * the form GetCertInfo's AES.decode(key, iv.getBytes(), content) opens. Encrypts plain text or decrypts Base64.
     */
    static String aes(int mode, String key, String iv, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** HashUtils.hmacSha256(text, hmacKey): lowercase hex. */
    String hmacHex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : hmac(hmacKey, text)) {
            sb.append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
        }
        return sb.toString();
    }

    static byte[] hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    String randomOf(String alphabet, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
