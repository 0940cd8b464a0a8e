/*
 * Runs fingerprint authentication over an AES/CBC/PKCS7 key kept in the Android keystore under one
 * alias. init creates that key only when the device has the permission, fingerprint hardware, an
 * enrolled finger and a secure lock screen. One instance per process is built lazily through a
 * holder class; its constructor calls init and swallows any failure, so hasInitiated tells whether
 * the keystore and cipher were set up. authenticate prepares the shared cipher in encrypt mode
 * (new IV) or decrypt mode (caller's IV), wraps it in a CryptoObject and starts a scan, and
 * encryptCallback or decryptCallback relays the scan's events to every registered listener. The
 * dialog methods start the scan first and show a non-cancelable dialog only if it began; a
 * successful scan closes the dialog, and its Cancel button aborts the scan through the shared
 * CancellationSignal.
 */
package com.data.ellanix.tng.consumer.crypto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Base64;
import android.widget.Toast;

import com.data.ellanix.tng.consumer.R;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.exception.FingerprintException;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import timber.log.Timber;

@RequiresApi(api = 23)
public class FingerPrintHelper {

    /**
     * Obtained in the constructor from RefSingleton's context; every scan and every hardware or
     * enrollment check goes through it.
     */
    private FingerprintManagerCompat fingerprintManager;
    private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
    private static final String FINGERPRINT_KEY_ALIAS = "finger-print-key";
    private final String algorithm = KeyProperties.KEY_ALGORITHM_AES;
    private final String blockMode = KeyProperties.BLOCK_MODE_CBC;
    private final String encryptionPadding = KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Signal for the scan started most recently; each authenticate call replaces it, so the
     * dialogs' Cancel buttons and cancelFingerPrintScan always act on the latest scan.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Shared by encryption and decryption: each initCipher call re-initializes it, so only the
     * mode prepared last is the one wrapped into the CryptoObject of the pending scan.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    /**
     * Holds the last dialog shown by either dialog method; the success handlers cancel it, and it
     * stays null until one of those methods has shown a dialog.
     */
    private AlertDialog dialog;
    private Cache cache = HybridCache.getInstance();
    /**
     * Set only after init completes every step; while it is false, keyStore and cipher have not
     * been assigned by init.
     */
    private boolean initialized = false;
    private boolean authPending = false;

    /**
     * Passed to the scanner for encryption scans; it forwards help, failure and error events to
     * the listeners in registration order, and on success closes the dialog before notifying them.
     */
    private FingerprintManagerCompat.AuthenticationCallback encryptCallback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The check is needed because a scan started through fingerprintAuthForEncrypt shows
            // no dialog, so none may exist yet.
            if (dialog != null) {
                dialog.cancel();
            }
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationSucceeded(result);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationFailed();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationError(errMsgId, errString);
            }
        }

    };
    /**
     * Same relaying as encryptCallback, handed to the scanner when authenticate runs in decrypt
     * mode.
     */
    private FingerprintManagerCompat.AuthenticationCallback decryptCallback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (dialog != null) {
                dialog.cancel();
            }
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationSucceeded(result);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationFailed();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            for (FingerprintManagerCompat.AuthenticationCallback callback : callbacks) {
                callback.onAuthenticationError(errMsgId, errString);
            }
        }
    };

    /**
     * Read only when a scan event arrives, so declaring it after the two callbacks is harmless;
     * the same listener may appear more than once.
     */
    private List<FingerprintManagerCompat.AuthenticationCallback> callbacks = new ArrayList<>();

    @RequiresApi(api = 23)
    private FingerPrintHelper() throws FingerprintException {
        fingerprintManager = FingerprintManagerCompat.from(RefSingleton.getInstance().getContext());
        try {
            // A failure here is printed and dropped, leaving the instance usable with initialized
            // false so a later init call can try again.
            init();
        } catch (FingerprintException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = 23)
    public static FingerPrintHelper getInstance() {
        // The holder class is loaded on the first call, so the instance is created lazily and only
        // once under the JVM's class-initialization locking; if construction throws, the holder's
        // catch leaves the field null and this returns null from then on.
        return FingerPrintManagerHolder.instance;

    }

    @RequiresApi(api = 23)
    private static class FingerPrintManagerHolder {

        private static FingerPrintHelper instance;

        static {
            try {
                instance = new FingerPrintHelper();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(api = 23)
    public void init() throws FingerprintException {
        // Once a call has succeeded, later calls do nothing; a call that fails or finds the device
        // insufficient leaves the flag false so the next call retries.
        if(!initialized){
            try {
                // Returns without an exception and without setting initialized when any
                // prerequisite is missing, so only hasInitiated reveals that setup did not happen.
                if(!checkSufficient()){
                    return;
                }
                keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER);
                // An AndroidKeyStore instance must be loaded before aliases can be queried or keys
                // read.
                keyStore.load(null);
                // The key is created only on the first successful setup; later runs reuse it until
                // regenerateKey replaces it.
                if(!keyStore.containsAlias(FINGERPRINT_KEY_ALIAS)){
                    createKey();
                }
                // Builds "AES/CBC/PKCS7Padding" from the same fields used in createKey; the
                // transformation must match the key's allowed block mode and padding or cipher
                // initialization fails.
                cipher = Cipher.getInstance( algorithm + "/"
                        + blockMode + "/"
                        + encryptionPadding );
            } catch (Exception e) {
                // A FingerprintException passes through unchanged; any other exception is wrapped
                // so callers handle a single type.
                if (e instanceof FingerprintException) {
                    throw (FingerprintException) e;
                } else {
                    throw new FingerprintException(e);
                }
            }
            initialized = true;
        }
    }

    public void registerAuthCallback(FingerprintManagerCompat.AuthenticationCallback callback) {
        // Null is ignored; there is no duplicate check, so a callback registered twice receives
        // every event twice.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void unregisterAuthCallback(FingerprintManagerCompat.AuthenticationCallback callback) {
        for (int i = 0; i < callbacks.size(); i++) {
            // Compares by identity, not equals; the i-- keeps the index on the element that slid
            // into the removed slot, so with [a, a, b] and a removed, both copies go and b
            // remains.
            if(callbacks.get(i) == callback){
                callbacks.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns true only when the permission is granted and the cipher was prepared, meaning a scan
     * has started and its outcome will arrive through the callbacks; false means no scan began. A
     * KeyPermanentlyInvalidatedException from initCipher reaches the caller, who can recover with
     * regenerateKey.
     */
    private boolean authenticate(boolean encryptMode, byte[] encryption_iv) throws KeyPermanentlyInvalidatedException {
        boolean result = false;
        if (!isPermissionGranted()) {
            return result;
        }
        boolean cipherInitialized = initCipher(encryptMode, encryption_iv);
        if (cipherInitialized) {
            if (cipherInitialized) {
                // A new signal is made for each scan because a signal that has been canceled stays
                // canceled.
                cancellationSignal = new CancellationSignal();
                @SuppressWarnings({"ResourceType"})
                FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                // encryptMode selects which relaying callback receives this scan's result; the
                // cipher inside the CryptoObject is the one just prepared by initCipher.
                fingerprintManager.authenticate(cryptoObject, 0, this.cancellationSignal, encryptMode ? encryptCallback : decryptCallback, null);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true only if a signal was pending; nulling it makes a second call return false. The
     * dialogs' Cancel buttons cancel without nulling, so this can still return true after them.
     */
    public boolean cancelFingerPrintScan() {
        boolean result=false;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal=null;
            result=true;
        }
        return result;
    }

    /**
     * The builder is configured first, but the dialog is created and shown only if authenticate
     * started an encrypt scan; when it returns false nothing is displayed and nothing is reported.
     */
    public void showSetUpFingerprintDialog(final Activity activity) throws KeyPermanentlyInvalidatedException {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("Register fingerprint for login")
                .setIcon(R.drawable.ic_fp_40px)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismisses the dialog and then cancels the running scan; the scan's end
                        // reaches the listeners through the fingerprint framework's callbacks, not
                        // from this handler.
                        Toast.makeText(activity, "Canceled", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                        if (cancellationSignal != null) {
                            cancellationSignal.cancel();
                        }
                    }
                });
        if (!authenticate(true, null)) {
            return;
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as showSetUpFingerprintDialog for decryption: encryption_iv must be the IV the
     * cipher produced when the data was encrypted, otherwise the decrypted bytes will not match
     * the original.
     */
    public void authorizeThisMoveDialog(final Activity activity, byte[] encryption_iv) throws KeyPermanentlyInvalidatedException {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("Check your finger print to continue")
                .setIcon(R.drawable.ic_fp_40px)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(activity, "Canceled", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                        if (cancellationSignal != null) {
                            cancellationSignal.cancel();
                        }
                    }
                });
        if (!authenticate(false, encryption_iv)) {
            return;
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts an encrypt scan with no dialog; the result of authenticate is discarded, so the
     * caller cannot tell whether scanning began.
     */
    public void fingerprintAuthForEncrypt() throws KeyPermanentlyInvalidatedException {
        authenticate(true,null);
    }


    /**
     * Starts a decrypt scan with no dialog using the given IV; as with encryption, whether a scan
     * began is not reported.
     */
    public void fingerprintAuthForDecrypt(byte[] encryption_iv) throws KeyPermanentlyInvalidatedException {
        authenticate(false, encryption_iv);
    }


    /**
     * Returns the raw ciphertext, or null when the permission is missing, the cipher could not be
     * prepared, or doFinal throws; the Base64 form is only logged, and the IV of this encryption
     * is not returned.
     */
    @Deprecated
    public byte[] encryptThePasswordWithoutFingerPrint(byte[] toBeEncrypted) {
        String encryptedString = null;
        byte[] encryptedArray = null;
        try {
            if(isPermissionGranted()) {
                boolean cipherInitialized = initCipher(true, null);
                if (cipherInitialized) {
                    encryptedArray = cipher.doFinal(toBeEncrypted);
                    encryptedString = Base64.encodeToString(encryptedArray, Base64.URL_SAFE);
                    Timber.d("encryptedString: %s", encryptedString);
                }
            }

        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encryptedArray;
    }



    /**
     * Generating under the same alias replaces the previous key in the keystore, so anything
     * encrypted with the old key can no longer be decrypted; returns false only for the three
     * listed errors.
     */
    public boolean regenerateKey() {
        try {
            createKey();
            return true;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean initCipher(boolean encryptMode, byte[] encryption_iv) throws KeyPermanentlyInvalidatedException {
        /**
         * Initializes the cipher with the fingerprint key: for encryption a new IV is generated,
         * for decryption the given IV is used.
         */
        boolean result = false;
        try {
            keyStore.load(null);
            SecretKey secretKey = null;
            // Keystore keys are stored without a password, hence null; the cast relies on the
            // alias holding the AES key made by createKey.
            secretKey = (SecretKey) keyStore.getKey(FINGERPRINT_KEY_ALIAS, null);
            if (encryptMode) {
                // In encrypt mode the keystore picks a random IV; it is only logged here, remains
                // readable from the cipher, and must be supplied again as encryption_iv to
                // decrypt.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] iv = cipher.getIV();
                Timber.d("encryptMode iv: %s", Base64.encodeToString(iv, Base64.URL_SAFE));

            } else {
                // A null encryption_iv makes the logging call throw a NullPointerException, which
                // the generic catch turns into a false result.
                byte[] iv = encryption_iv;
                Timber.d("decryptMode iv: %s", Base64.encodeToString(iv, Base64.URL_SAFE));
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
            }
            result = true;
        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean hasInitiated() {
        return initialized;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkSufficient() {
        // Evaluates left to right and stops at the first false; the two middle checks repeat the
        // permission test themselves before touching the fingerprint manager.
        return isPermissionGranted()
                && isFingerprintHardwareAvailable()
                && hasEnrolledFingerprint()
                && isKeyguardSecure();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean hasEnrolledFingerprint() {
        return isPermissionGranted() && fingerprintManager.hasEnrolledFingerprints();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isFingerprintHardwareAvailable() {
        return isPermissionGranted() && fingerprintManager.isHardwareDetected();
    }

    @RequiresApi(23)
    public boolean isPermissionGranted() {
        return TNGPermissionMgr.isPermissionGranted(Manifest.permission.USE_FINGERPRINT);
    }

    public boolean isKeyguardSecure() {
        // Reads lock-screen security from the application context's KeyguardManager; a secure lock
        // screen is a keystore precondition for keys that require user authentication.
        KeyguardManager keyguardManager = (KeyguardManager) RefSingleton.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    @RequiresApi(23)
    private void createKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        // The key is generated inside the AndroidKeyStore for both encryption and decryption with
        // the same CBC mode and PKCS7 padding as the cipher; because user authentication is
        // required, each use must go through a cipher unlocked by a scan.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm, KEY_STORE_PROVIDER);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                FINGERPRINT_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setEncryptionPaddings(encryptionPadding)
                .setUserAuthenticationRequired(true);
        KeyGenParameterSpec keySpec = builder.build();
        keyGenerator.init(keySpec);
        keyGenerator.generateKey();
    }
}
