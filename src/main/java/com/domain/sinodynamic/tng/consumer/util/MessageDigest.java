/*
 * Encrypts strings with RSA under a public key and signs them with an HMAC, returning both results
 * as single-line Base64 text. The transformation and algorithm names and the Base64 encoding come
 * from the BaseRepo passed to the constructor. The three public static arrays hold lists of field
 * names and call paths; nothing in this class reads them.
 */
package com.domain.sinodynamic.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MessageDigest {

    public static String[] sensitiveAPIKeys = new String[]{
            "password",
    		"new_password",
    		"old_password",
            "pin",
    		"new_pin",
    		"old_pin"
    };

    public static String[] callToSaveSignature = new String[]{
            "/sms-validation/v4/validate","validate"
    };

    public static String[] keyShouldRSAEncrypt = new String[]{
            "password",
            "new_password",
            "old_password",
            "pin",
            "new_pin",
            "old_pin"
    };

    BaseRepo baseRepo;

    public MessageDigest(BaseRepo baseRepo) {
        this.baseRepo = baseRepo;
    }


    /**
     * The input is encrypted as UTF-8 bytes. Any exception prints a stack trace and returns an
     * empty string instead of throwing.
     */
    public String encryptRSAToString(String string, PublicKey publicKey) {
        String outStr = null;

        try {
            Cipher cipher = Cipher.getInstance(baseRepo.getEncodeAlgorithmBlockModePadding("R", "E", "OAEP1"));
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] stringBytes = string.getBytes("UTF-8");
            byte[] cipherData = cipher.doFinal(stringBytes);

            outStr = new String(baseRepo.encodeBase64(cipherData));

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Strips CR and LF so the Base64 text stays on one line.
        return outStr.replaceAll("(\\r|\\n)", "");
    }

    /**
     * The key's UTF-8 bytes form the MAC key, and the input's UTF-8 bytes are signed. The three
     * checked exceptions return an empty string, while unchecked ones, such as a null argument,
     * still propagate.
     */
    public String encryptHCMAToString(String key, String inputStr) {
        Mac mac;
        byte[] signature;
        byte[] plainTextBytes;
        String outStr = null;
        try {
            mac = Mac.getInstance(baseRepo.getEncodeAlgorithm("H256"));
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm()));
            plainTextBytes = inputStr.getBytes("UTF-8");
            signature = mac.doFinal(plainTextBytes);
            outStr = new String(baseRepo.encodeBase64(signature));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return "";
        }
        return outStr.replaceAll("(\\r|\\n)", "");
    }
}
