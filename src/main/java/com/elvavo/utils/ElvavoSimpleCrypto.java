/*
 * Encrypts and decrypts strings as uppercase hex with AES/CBC/PKCS5Padding, using a key built from
 * a seed string held only in memory. The seed is set through setSeed or setAndSaveSeed.
 * setAndSaveSeed also stores a check text encrypted under that seed, which isSeedValid later
 * decrypts to test a candidate seed. Encryption and decryption both pass the seed bytes through
 * deriveKey and use the same fixed IV, so the same seed and text always give the same hex.
 */
package com.elvavo.utils;

import com.elvavo.Log;
import com.elvavo.database.ElvavoSettingStore;

import java.math.BigInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ElvavoSimpleCrypto {

	private static final String TAG = ElvavoSimpleCrypto.class.getSimpleName();
	private static final String SEED_CHECK_TEXT = "CryptoSecret";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int KEY_LENGTH_BYTES = 16; // 128bit
	private static final String KEY_ALGORITHM = "AES";

	private static final ElvavoSettingStore secretStore = new ElvavoSettingStore("com.elvavo.utils.ElvavoSimpleCrypto.secret");
	private static final byte[] IV_BYTES = { 0x01, 0x02, 0x05, 0x07, 0x09, 0x01, 0x00, 0x01, 0x06, 0x09, 0x08, 0x00, 0x07, 0x04, 0x03, 0x01 };
	private static final IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);

	public static synchronized void setSeed(String Seed) {
		seed = Seed ;
	}
	
	/**
	 * Sets an encryption parameter ( seed ) this key is kept in memory only and must be called before app uses it.<br>
	 * Also saves a check text encrypted with it so the seed can be checked later for correctness.
	 * 
	 * @param Seed
	 */
	public static synchronized void setAndSaveSeed(String Seed) {
		seed = Seed ;

		try {
			// Stores only the encrypted check text, never the seed. If encryption fails, the seed
			// is still set in memory but nothing new is stored.
			secretStore.set(ElvavoSimpleCrypto.encryptToHex(Seed, SEED_CHECK_TEXT));
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to initialize seed", ex);
		}
	}
	
	/**
	 * Encrypt to Hex, with built-in seed
	 * 
	 *
     * @param rawString
     * @return null if failure
	 */
	@Nullable
	public static String encryptNotThrows(@Nonnull String rawString ) {
		String encrypted = null;
		try {
			// With no seed set, encryptToHex throws, and this method logs and returns null.
			encrypted = encryptToHex(getSeed(), rawString);
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to encrypt: " + ex.getCause());
		}

		return encrypted;
	}

	/**
	 * Decrypt from Hex, with built-in seed
	 * 
	 *
     * @param encrypted
     * @return raw string
	 */
	@Nullable
	public static String decryptNotThrows(@Nonnull String encrypted) {
		String result = null;
		try {
			result = decryptFromHex(getSeed(), encrypted);
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to decrypt: " + ex.getCause());
		}

		return result;
	}

    static boolean isSeedValid(@Nonnull String seed) {
        boolean result = false;

        // An empty seed is rejected up front; deriveKey would otherwise divide by zero on it.
        if (!seed.isEmpty()) {
            String validText = secretStore.value();
            // With nothing stored yet there is nothing to check against, so any non-empty seed
            // passes.
            if (validText == null) {
                result = true;
                Log.d(TAG, "Crypto not initialized yet. Any device ID can be used for encryption/decryption.");
            } else {
                try {
                    // A wrong seed usually fails the padding check and throws, which is swallowed
                    // as false. If it decrypts to other bytes instead, the comparison fails.
                    result = (ElvavoSimpleCrypto.SEED_CHECK_TEXT.equals(ElvavoSimpleCrypto.decryptFromHex(seed, validText)));
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    @Nonnull
    private static String encryptToHex(String seed, @Nonnull String clear) throws Exception {
		if (seed == null)
			throw new NullPointerException("Empty seed!");

		// getBytes uses the platform default charset, here, in decryptFromHex and in new String.
		// Text and seed therefore round-trip only where that charset matches.
		byte[] keyBytes = deriveKey(seed.getBytes());

		return toHex(aesEncrypt(keyBytes, clear.getBytes()));
	}

	private static byte[] aesEncrypt(byte[] keyBytes, byte[] rawTextBytes)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, KEY_ALGORITHM);

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(rawTextBytes);
	}

    @Nonnull
    private static String decryptFromHex(String seed, String Hex) throws Exception {
		if (seed == null)
			throw new NullPointerException("Empty seed!");

		byte[] keyBytes = deriveKey(seed.getBytes());

		byte[] decrypted = aesDecrypt(keyBytes, hexToBytes(Hex));

		return new String(decrypted);
	}

	@Nonnull
	private static byte[] aesDecrypt(byte[] keyBytes, byte[] encryptedBytes) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, KEY_ALGORITHM);

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(encryptedBytes);
	}

	@Nonnull
	private static byte[] deriveKey(@Nonnull byte[] seedBytes) throws Exception {
		byte keyBytes[] = new byte[KEY_LENGTH_BYTES]; // AES-128
		int seedLimit = seedBytes.length;
		// Repeats the seed bytes cyclically to fill 16 bytes: seed "abc" gives a,b,c,a,b,c,… and a
		// seed longer than 16 bytes is cut to its first 16.
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = seedBytes[i % seedLimit] ;
		
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
		
		return skeySpec.getEncoded();
	}

	@Nonnull
	private static byte[] hexToBytes(@Nonnull String Hex) {
		// Reads two hex digits per byte and ignores an odd trailing digit. "0AFF" gives 0x0A, then
		// 0xFF, which byteValue stores as -1.
		int len = Hex.length() / 2;
		byte[] result = new byte[len];

		Integer[] b = new Integer[len];
		for (int i = 0; i < result.length; i ++) {
			b[i] = Integer.valueOf(Hex.substring(2 * i, 2 * i + 2) , 16);
			result[i] = b[i].byteValue() ;
		}
		
		return result ;
	}

	@Nonnull
	public static String toHex(byte[] rawBytes) {
		// BigInteger(1, …) reads the bytes as an unsigned number. The zero-padded width of twice
		// the length keeps leading zero bytes, so {0x00, 0x0A} gives "000A", not "A".
		return (rawBytes == null)? "" : String.format("%0" + (rawBytes.length * 2) + "X", new BigInteger(1, rawBytes));
	}
	
	private static synchronized String getSeed () {
		return seed ;
	}
	
	/**
	 * Read and written only through class-synchronized methods, so every thread sees its latest
	 * value.
	 */
	private static String seed ;
}
