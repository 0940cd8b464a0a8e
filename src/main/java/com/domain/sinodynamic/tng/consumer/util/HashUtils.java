/*
 * Hash helpers: CRC32 as eight hex digits in random letter case, SHA-256 hex through Guava,
 * HMAC-SHA256 as lowercase hex, and conversion of a long to hex.
 */
package com.domain.sinodynamic.tng.consumer.util;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtils {
    public static String genCRC32(String str){
        // Uses the platform default charset, so non-ASCII input can give different checksums on
        // different platforms.
        byte[] bytes = str.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        String hex = Long.toHexString(checksum.getValue());
        // Left-pads with zeros to eight digits; a checksum of 0x1a2b3 gives "1a2b3", which becomes
        // "0001a2b3".
        if(hex.length()<8){
            StringBuilder builder = new StringBuilder();
            while(hex.length()+builder.toString().length()<8){
                builder.append("0");
            }
            hex = builder.append(hex).toString();
        }
        char[] cs = hex.toCharArray();
        String randomHex = "";
        for (char c:cs
                ) {
            // Each letter's case is chosen at random, so two calls on the same input agree only
            // when case is ignored; digits are unaffected.
            if(Math.random() < 0.5){
                randomHex += String.valueOf(c).toUpperCase();
            }else{
                randomHex += String.valueOf(c).toLowerCase();
            }
        }
        checksum.reset();
        return  randomHex;
    }

    public static String sha256Encode(String originalStr){
        HashFunction hf = Hashing.sha256();
        HashCode hc = hf.hashBytes(originalStr.getBytes(Charsets.UTF_8));
        return hc.toString();
    }
    /**
     * originalStr is the message and key is the HMAC key; computeHmac takes the key first.
     */
    public static String hmacSha256(String originalStr,String key){
        return computeHmac(key, originalStr, "HmacSHA256");
    }
    /**
     * A null argument throws NullPointerException when it is unboxed.
     */
    public static String longToHexString(Long l){
        return Long.toHexString(l);
    }

    /**
     * The first parameter supplies the key bytes and the second the message. Any failure is
     * rethrown wrapped in a RuntimeException.
     */
    private static String computeHmac(
            String base64EncodedNonce, String secret, String hmacType) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(
                    base64EncodedNonce.getBytes("UTF-8"), hmacType);
            Mac mac = Mac.getInstance(hmacType);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(secret.getBytes("UTF-8"));
            byte[] hexArray = {
                    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
                    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
                    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
                    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
            };
            byte[] hexChars = new byte[rawHmac.length * 2] ;
            for ( int j = 0; j < rawHmac.length; j++ ) {
                // The mask makes the byte unsigned, so -1 becomes 255 and is written as "ff", high
                // nibble first.
                int v = rawHmac[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
