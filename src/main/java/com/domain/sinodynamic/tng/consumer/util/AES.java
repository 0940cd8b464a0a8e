package com.domain.sinodynamic.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 helpers of the certificate-pinning bootstrap and the JS "AESEncode" handler, with
 * the cipher names and Base64 taken from the repository (as {@link MessageDigest} does).
 */
public class AES {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final BaseRepo baseRepo;

    public AES(BaseRepo baseRepo) {
        this.baseRepo = baseRepo;
    }

    /** RSA/ECB/OAEP(SHA-1) of the UTF-8 text as one-line Base64; "" on failure. */
    public String encryptRSAToString(String string, PublicKey publicKey) {
        return new MessageDigest(baseRepo).encryptRSAToString(string, publicKey);
    }

    /**
     * Decrypts Base64 cipher text with AES/CBC/PKCS5 under {@link #keyBytes(String) key} and the given IV.
     *
     * @throws GeneralSecurityException on a wrong key, IV or padding
     */
    public String decode(String key, byte[] iv, String base64CipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(baseRepo.getEncodeAlgorithmBlockModePadding("A", "C", "A5"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes(key), baseRepo.getEncodeAlgorithm("A")),
                new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(baseRepo.decodeFromStringBase64(base64CipherText));
        return new String(plain, UTF8);
    }

    /**
     * Encrypts data with AES/CBC/PKCS5 under key and a fresh random IV; returns one-line Base64 of
     * IV followed by cipher text, or "" when the key is unusable (not 16, 24 or 32 bytes).
     */
    public String encode(byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(baseRepo.getEncodeAlgorithmBlockModePadding("A", "C", "A5"));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, baseRepo.getEncodeAlgorithm("A")),
                    new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return baseRepo.encodeToStringBase64(out).replaceAll("(\\r|\\n)", "");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** {@link #encode(byte[], byte[])} under {@link #keyBytes(String) key}. */
    public String encrypt(String key, byte[] data) {
        return encode(keyBytes(key), data);
    }

    /** The UTF-8 bytes of key, zero-padded to the next AES key size (16, 24 or 32 bytes), cut at 32. */
    private static byte[] keyBytes(String key) {
        byte[] bytes = key.getBytes(UTF8);
        return Arrays.copyOf(bytes, bytes.length <= 16 ? 16 : bytes.length <= 24 ? 24 : 32);
    }
}
