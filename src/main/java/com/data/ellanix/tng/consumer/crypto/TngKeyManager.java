/*
 * Keeps small string secrets in a private SharedPreferences file, each encrypted with one random
 * 256-bit AES master key per installation. The master key is stored in the same preferences under
 * an installation id that is read from, or first written to, an INSTALLATION file. On API 18 and
 * later it is wrapped with an RSA key pair held in the AndroidKeyStore; below that it is encrypted
 * with the noKey bytes. getSecretKey creates the master key on first use and, if unwrapping fails
 * once, deletes and recreates it, after which values saved under the old key cannot be read.
 * getKey, saveKey, decryptToString and clearKey each fetch the master key through getSecretKey.
 */
package com.data.ellanix.tng.consumer.crypto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class TngKeyManager {

    /**
     * Stays null if construction throws, in which case getInstance returns null and tries again on
     * its next call.
     */
    private static TngKeyManager instance;

    private final Context context;

    private SharedPreferences prefs;

    private final String installationId;

    private final boolean useKeyStore;

    private final KeyPair keyPair;


    private static final String PREF_PREFIX="KEY_STORE_";

    // Without the keystore (below API 18) the master key is kept under this all-zero AES key.
    private final byte[] noKey = new byte[16];

    /**
     * Synchronized so only one instance is built; the Context from the first successful call is
     * kept and later arguments are ignored.
     */
    public static synchronized TngKeyManager getInstance(Context context) {
        if(instance ==null){
            try {
                instance =new TngKeyManager(context);
            } catch (GeneralSecurityException|IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public SharedPreferences getPref() {
        return prefs;
    }

    private TngKeyManager(Context context) throws GeneralSecurityException, IOException {
        // The file name is PREF_PREFIX plus the package name; it holds both the wrapped master key
        // and every encrypted value.
        prefs = context.getSharedPreferences(PREF_PREFIX +context.getPackageName(), Context.MODE_PRIVATE);
        this.context = context;
        // The installation id is loaded before any preference access because getSecretKey uses it
        // as the key of the master-key entry.
        installationId = loadInstallationId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            useKeyStore = true;
            String keyId = context.getPackageName() + ".seed";
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // The RSA pair is generated only once per alias; the entry is then cast to a
            // private-key entry to build the pair used for wrapping and unwrapping.
            if (!keyStore.containsAlias(keyId)) {
                createKeyPair(keyId);
            }
            KeyStore.Entry entry = keyStore.getEntry(keyId, null);
            keyPair = new KeyPair(
                    ((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey(),
                            ((KeyStore.PrivateKeyEntry)entry).getPrivateKey());

        } else {
            useKeyStore = false;
            keyPair = null;
        }
    }

    /**
     * Returns null when no entry with that name exists; otherwise Base64-decodes, decrypts with
     * the master key and decodes the bytes as UTF-8, letting any failure propagate.
     */
    public synchronized String getKey(String key) throws Exception {
        SecretKey masterKey = getSecretKey();

        String savedKey = null;
        if (prefs.contains(key)) {
            savedKey = prefs.getString(key, "");
            savedKey = new String(aesDecrypt(masterKey.getEncoded(), decodeBase64(savedKey)), "UTF-8");
        }
        return savedKey;
    }

    private void storeKey(String key, String input)throws Exception{
        // The value is stored as Base64 of the AES ciphertext, and commit writes it synchronously
        // before returning.
        String output = encodeBase64(aesEncrypt(getSecretKey().getEncoded(), input.getBytes()));
        prefs.edit().putString(key, output).commit();
    }

    public synchronized void saveKey(String key, String value) throws Exception {
        // On any failure the master-key entry is deleted and storing is retried once; the retry
        // creates a new master key, so earlier values become unreadable, and a second failure
        // propagates.
        try{
            storeKey(key, value);
        }catch(Exception e){
            prefs.edit().remove(installationId).commit();
            storeKey(key, value);
        }
    }

    /**
     * Same decryption as getKey but on ciphertext the caller supplies; any error yields null
     * instead of an exception.
     */
    public String decryptToString(String data){
        try {
            SecretKey masterKey = getSecretKey();
            return new String(aesDecrypt(masterKey.getEncoded(), decodeBase64(data)), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes only the named entry; the master key is left in place.
     */
    public void clearKey(String key) throws Exception {
        SecretKey masterKey = getSecretKey();
        // Removes the stored entry for the given name
        if (prefs.contains(key)) {
            prefs.edit().remove(key).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("TrulyRandom")
    private void createKeyPair(String keyId) throws GeneralSecurityException {

        // The self-signed certificate runs from now for 100 years with subject CN set to the alias
        // and serial number 1, as KeyPairGeneratorSpec requires.
        Calendar notBefore = new GregorianCalendar();

        Calendar notAfter = new GregorianCalendar();
        notAfter.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyId)
                .setSubject(new X500Principal("CN=" + keyId))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(notBefore.getTime())
                .setEndDate(notAfter.getTime())
                .build();

        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();
    }


    /**
     * Recursion happens at most once per instance: retried is never reset, so after one recovery
     * any later unwrap failure is thrown.
     */
    private synchronized SecretKey getSecretKey() throws Exception {
        SecretKey secretKey = null;

        // First use: a new key is generated, protected, Base64-encoded and committed under the
        // installation id.
        if (!prefs.contains(installationId)) {
            secretKey = generateAesKey();
            byte[] opaque;
            if(useKeyStore){
                opaque=wrapKey(secretKey);
            }else{
                opaque=encryptKey(secretKey);
            }
            String encoded = encodeBase64(opaque);
            prefs.edit().putString(installationId, encoded).commit();
        } else {
            String wrappedKey = prefs.getString(installationId, "");
            byte[] opaque = decodeBase64(wrappedKey);
            try {
                // The unwrap path must match how the key was stored; useKeyStore is fixed by the
                // API level at construction.
                secretKey = useKeyStore ? unwrapKey(opaque) : decryptSecretKey(opaque);
            } catch (Exception e) {
                if(!retried){
                    retried = true;
                    Log.e("KeyM", "getSecretKey error");
                    // Removing the entry makes the recursive call take the creation branch.
                    prefs.edit().remove(installationId).commit();
                    secretKey = getSecretKey();
                }else{
                    throw e;
                }
            }
        }

        return secretKey;
    }

    public String getWrappedStr(){
        return prefs.getString(installationId,"");
    }
    /**
     * Always unwraps with RSA, so it works only when useKeyStore is true; below API 18 keyPair is
     * null and the call throws.
     */
    public SecretKey getUnwrappedKey() throws Exception{
        String wrappedStr=getWrappedStr();
        byte[] opaque = decodeBase64(wrappedStr);
        return unwrapKey(opaque);
    }

    /**
     * On first run the file is created holding a random UUID; I/O errors are rethrown as
     * RuntimeException, which getInstance does not catch.
     */
    private synchronized String loadInstallationId() {
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            if (!installation.exists()) {
                writeInstallationId(installation);
            }
            return readFile(installation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the keystore private key with RSA PKCS1 padding to recover the AES master key wrapped
     * by wrapKey.
     */
    private SecretKey unwrapKey(byte[] wrappedKey) throws GeneralSecurityException {
        Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        outCipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        return (SecretKey)outCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    private SecretKey decryptSecretKey(byte[] opaque) throws Exception {
        byte[] encoded = aesDecrypt(noKey, opaque);
        return new SecretKeySpec(encoded, 0, encoded.length, "AES");
    }

    private byte[] wrapKey(SecretKey key) throws GeneralSecurityException {
        Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        outCipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return outCipher.wrap(key);
    }

    private byte[] encryptKey(SecretKey key) throws Exception {
        return aesEncrypt(noKey, key.getEncoded());
    }

    boolean retried = false;

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Must use the same fixed IV and the same "AES" transformation as aesEncrypt, or stored values
     * will not decrypt.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(encrypted);
    }

    private static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // Requests a 256-bit key from a fresh SecureRandom.
        keyGenerator.init(256, secureRandom);
        return keyGenerator.generateKey();
    }

    private static byte[] decodeBase64(String in) {
        return Base64.decode(in, Base64.DEFAULT);
    }

    private static String readFile(File inputFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(inputFile, "r");
        // Reads the whole file; the installation id is exactly its content.
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        return new String(b, "UTF-8");
    }

    private static void writeInstallationId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        // A UUID string is ASCII, so the default-charset bytes decode unchanged as UTF-8 in
        // readFile.
        out.write(id.getBytes());
        out.close();
    }
}
