// Stand-in for the device's "AndroidKeyStore" security provider (the hardware-backed key store that
// Android installs at process start; Robolectric's JVM has none). TngKeyManager and FingerPrintHelper
// keep their master keys there. This provider keeps key pairs in memory for the life of the JVM:
// KeyPairGenerator "RSA" (initialised with android.security.KeyPairGeneratorSpec, read reflectively)
// makes a JDK RSA pair under the spec's alias; KeyGenerator "AES" (initialised with
// android.security.keystore.KeyGenParameterSpec) makes an AES key under its alias; KeyStore
// "AndroidKeyStore" lists, returns and deletes them. Keys are ordinary JDK keys, so Cipher works on
// them with the JVM's own providers. A key's "user authentication required" flag is not enforced:
// the fingerprint itself is still checked by FingerprintManager.
// Installed for every Robolectric test by AndroidKeyStoreStandIn.Plugin (META-INF/services).
package com.data.ellanix.tng.consumer.crypto;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, SecretKey> SECRETS = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "in-memory stand-in of Android's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Installs the provider when Robolectric sets up each test's application. */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            install();
        }
    }

    /** A certificate that only carries the public key (the real store self-signs one). */
    static final class KeyOnlyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyOnlyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyOnlyCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            this.keySize = keysize;
            this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    keySize = size;
                }
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("expected android.security.KeyPairGeneratorSpec", e);
            }
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                jdk.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4),
                        random == null ? new SecureRandom() : random);
                KeyPair pair = jdk.generateKeyPair();
                if (alias != null) {
                    SECRETS.remove(alias);
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                            new Certificate[]{new KeyOnlyCertificate(pair.getPublic())}));
                    CREATED.put(alias, new Date());
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            this.random = random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    keySize = size;
                }
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("expected android.security.keystore.KeyGenParameterSpec", e);
            }
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            this.keySize = keysize;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySize / 8];
            (random == null ? new SecureRandom() : random).nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) {
                ENTRIES.remove(alias);
                SECRETS.put(alias, key);
                CREATED.put(alias, new Date());
            }
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            if (SECRETS.containsKey(alias)) {
                return SECRETS.get(alias);
            }
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = ENTRIES.get(alias);
            return e == null ? null : e.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            if (SECRETS.containsKey(alias)) {
                return new KeyStore.SecretKeyEntry(SECRETS.get(alias));
            }
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new UnsupportedOperationException("only private keys with a certificate are kept");
            }
            SECRETS.remove(alias);
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            CREATED.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            SECRETS.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CREATED.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CREATED.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return CREATED.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return CREATED.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
