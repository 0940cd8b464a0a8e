/*
 * Singleton that lays out the app's storage folders and stores key-value data, the transaction PIN
 * hash, language files and a string cache. A base folder is chosen once: external storage in debug
 * builds, the app's private files folder otherwise. Short cached strings go into shared
 * preferences named after the package, and longer ones go into files under TNG_TEMP/cache named by
 * the MD5 hex of their key. Objects are turned into JSON and take the same string path. The
 * instance is built on the first getInstance call, so RefSingleton must already hold a Context by
 * then.
 */
package com.data.ellanix.tng.consumer.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.data.ellanix.tng.consumer.crypto.HashUtils;
import com.data.ellanix.tng.consumer.crypto.TngKeyManager;
import com.data.ellanix.tng.consumer.util.DataUtil;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

@SuppressWarnings("unused")
public class PermanentStorage {

    /**
     * One cache file per language, all kept in languageDir and written or read whole through
     * fileManager.
     */
    private static final String enLanguageFileName = "language_en.json";
    private static final String tcLanguageFileName = "language_tc.json";
    private static final String scLanguageFileName = "language_sc.json";

    // Values longer than this are stored in a file instead of shared preferences
    private static final long maxInlineValueLength = 200;
    /**
     * Shared by every md5Hex call; MessageDigest keeps state between reset, update and digest,
     * which is why md5Hex is synchronized.
     */
    private static MessageDigest md5Digest;

    /**
     * Public, non-final file names; no method of this class reads them.
     */
    public String
            MERCHANT_HM_FILE = "tng_merchant_hm",
            TOP_UP_JETCO_LOCATION_HM_FILE = "tng_top_jetco_location_hm_new",
            TOP_UP_711_LOCATION_HM_FILE = "tng_top_711_location_hm_new",
            TOP_UP_759_LOCATION_HM_FILE = "tng_top_759_location_hm_new",
            COUPON_HM_FILE = "tng_coupon_hm.txt",
            TICKET_HM_FILE = "tng_ticket_hm.txt",
            VIP_PACKAGE_HM_FILE = "tng_vip_package_hm.txt",
            MERCHANT_LOCATION_HM_FILE = "merchant_location_hm",
            PERSONAL_CONTACT_AL_FILE = "personal_contact_al",
            PERSONAL_CONTACT_FOREIGN_AL_FILE = "personal_contact_foreign_al",
            PERSONAL_CONTACT_ALL_AL_FILE = "personal_contact_all_al",
            TNG_CONSUMER_HM_FILE = "tng_consumer_hm",
            TNG_CONSUMER_ID_CONSUMER_HM_FILE = "tng_consumer_id_consumer_hm",
            GLOBAL_MERCHANT_HM_FILE = "global_merchant_hm";
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor asks it for the Context.
     */
    private RefSingleton refSingleton = RefSingleton.getInstance();

    /**
     * The handler used store or read _permanent_ data from cache
     */
    private SharedPreferences prefs;

    /**
     * Performs every file read and write in this class, from language files to the large string
     * cache.
     */
    private FileManager fileManager;

    /**
     * Stores the SHA-256 hash of the transaction PIN, kept apart from prefs.
     */
    private TngKeyManager keyManager;

    static {
        try {
            md5Digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private final File baseDir;
    private final File consumerDir;
    /**
     * These are fixed in the constructor; most getters create their folder on first request, while
     * getTempDir and getTNGConsumerDir return the path without creating it.
     */
    private final File appCacheDir, languageDir, tempDir, tempCacheDir, tempViewsDir, confidentialDir, usrAudioDir, pciPhotoDir;
    /**
     * Always under the external storage root, whatever the build type.
     */
    private final File imDir, imCacheDir, imMediaDir, imVideoDir, imAudioDir, imCatchallDir;

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, once, on
     * the first getInstance call, even when calls are concurrent.
     */
    private static class PermanentStorageHolder {
        private static final PermanentStorage instance = new PermanentStorage();
    }

    private PermanentStorage() {
        Context context = refSingleton.getContext();
        keyManager = TngKeyManager.getInstance(context);
        // MODE_PRIVATE preferences named by the package name; every setSharedPreferences overload
        // and saveStr's short values land here.
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);//Initial shared preference for the app

        Timber.d("Context: " + context);
        Timber.d("PermanentStorage sharepref: " + (this.prefs == null));

        fileManager = new FileManager();

        // For example, a debug build puts consumerDir at <external root>/<consumer dir name>, and
        // a release build puts it under the app's files folder.
        baseDir = AppBuildConfig.getInstance().isDEBUG() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        Timber.d("mFileDir: %s", baseDir);
        consumerDir = new File(baseDir, AppBuildConfig.getInstance().getConsumerDirName());
        // In release this is the system cache folder, outside consumerDir.
        appCacheDir = AppBuildConfig.getInstance().isDEBUG() ? new File(consumerDir, "debugCache") : context.getCacheDir();
        // Sits directly under baseDir, not inside consumerDir.
        languageDir = new File(baseDir, "language");
        tempDir = new File(consumerDir, "TNG_TEMP");
        tempCacheDir = new File(tempDir, "cache");
        tempViewsDir = new File(tempDir, "views");
        confidentialDir = new File(consumerDir, "confidential");
        usrAudioDir = new File(confidentialDir, "usrAudio");
        pciPhotoDir = new File(confidentialDir, "pci-photo");


        final File base = Environment.getExternalStorageDirectory();
        imDir = new File(base, "TNG_IM");
        imCacheDir = new File(imDir, "cache");
        // One File object is shared by all three, so photo, video and audio media land in the same
        // TNG_IM/media folder.
        imMediaDir = imVideoDir = imAudioDir = new File(imDir, "media");
        imCatchallDir = new File(imMediaDir, "TNG Catchall");
        Timber.d("imDir: %s", imDir);
        Timber.d("photoDir: %s\nVideoDir: %s", imMediaDir, imVideoDir);
    }

    public static PermanentStorage getInstance() {
        return PermanentStorageHolder.instance;
    }

    public File getIMDir() {
        return imDir;
    }

    /**
     * The result of mkdirs is ignored, so a returned folder may still be missing if creation
     * failed.
     */
    public File getIMCatchallDir() {
        if (!imCatchallDir.exists())
            imCatchallDir.mkdirs();
        return imCatchallDir;
    }

    public File getIMPhotoDir() {
        if (!imMediaDir.exists())
            imMediaDir.mkdirs();
        return imMediaDir;
    }

    public File getIMVideoDir() {
        if (!imVideoDir.exists())
            imVideoDir.mkdirs();
        return imVideoDir;
    }

    public File getIMAudioDir() {
        if (!imAudioDir.exists())
            imAudioDir.mkdirs();
        return imAudioDir;
    }

    public File getUsrAudioDir() {
        if (!usrAudioDir.exists()) {
            usrAudioDir.mkdirs();
        }

        return usrAudioDir;
    }

    public File getPCIPhotoDir() {
        if (!pciPhotoDir.exists()) {
            pciPhotoDir.mkdirs();
        }
        return pciPhotoDir;
    }

    public File getCacheDir() {
        if (!appCacheDir.exists())
            appCacheDir.mkdir();
        return appCacheDir;
    }

    public File getIMCacheDir() {
        if (!imCacheDir.exists())
            imCacheDir.mkdirs();
        return imCacheDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getTNGConsumerDir() {
        return consumerDir;
    }

    /*
     * KEY Value PAIRs section start from here
     */

    public void saveToken(String token) {
        // Kept as a plain preference string; getToken returns null until a token is saved.
        setSharedPreferences("KEY_TOKEN", token);
    }

    public String getToken() {
        return getSharedPreferences("KEY_TOKEN", (String) null);
    }

    /**
     * Transaction Password related (from security)
     */
    public void saveTxPin(String txPin) throws Exception {
        // Only the SHA-256 hash reaches the key manager, so getEncryptTxPin returns that hash and
        // a candidate PIN must be hashed the same way before comparing.
        keyManager.saveKey("KEY_ENCRYPT_TXPIN", HashUtils.sha256Encode(txPin));
    }

    public void clearTxPin() throws Exception {
        keyManager.clearKey("KEY_ENCRYPT_TXPIN");
    }

    public String getEncryptTxPin() throws Exception {
        return keyManager.getKey("KEY_ENCRYPT_TXPIN");
    }

    public Long addToTxInvalidPinCount(Long delta) {
        // apply updates the in-memory map at once, so the read on the next line already sees the
        // sum; for example, count 2 plus delta 1 returns 3.
        setSharedPreferences("KEY_INVALID_PIN_COUNT", getTxInvalidPinCount() + delta);
        return getTxInvalidPinCount();
    }

    public Long getTxInvalidPinCount() {
        // Defaults to 0 when no invalid attempt has been recorded.
        return prefs.getLong("KEY_INVALID_PIN_COUNT", 0L);
    }



	/*
     * Language related
	 */

    /**
     * Persist localized per language file
     */
    public PermanentStorage saveENLanguageFile(String enLangFileContent) throws IOException {
        // Null content is written as an empty file, so a later read gets an empty string.
        String fullLangFileContent = enLangFileContent == null ? "" : enLangFileContent;
        File enLangFile = new File(languageDir, enLanguageFileName);
        fileManager.writeToFile(enLangFile, fullLangFileContent);
        return this;
    }

    /**
     * Get localized per language string content
     */
    public String getENLanguageFileCache() throws IOException {
        File enLanguaFile = new File(languageDir, enLanguageFileName);

        return fileManager.readFileContent(enLanguaFile);
    }

    public PermanentStorage saveTCLanguageFile(String tcLangFileContent) throws IOException {
        String fullLangFileContent = tcLangFileContent == null ? "" : tcLangFileContent;
        File tcLangFile = new File(languageDir, tcLanguageFileName);
        fileManager.writeToFile(tcLangFile, fullLangFileContent);
        return this;
    }

    /**
     * Get localized per language string content
     */
    public String getTCLanguageFileCache() throws IOException {
        File tcLangFile = new File(languageDir, tcLanguageFileName);
        return fileManager.readFileContent(tcLangFile);
    }

    public PermanentStorage saveSCLanguageFile(String scLangFileContent) throws IOException {
        File scLangFile = new File(languageDir, scLanguageFileName);
        fileManager.writeToFile(scLangFile, scLangFileContent);
        return this;
    }

    public String getSCLanguageFileCache() throws IOException {
        File scLangFile = new File(languageDir, scLanguageFileName);
        return fileManager.readFileContent(scLangFile);
    }

    public String getLang(String langLocaleKey) {
        throw new UnsupportedOperationException();
    }

    public PermanentStorage saveStringToFile(String content, String fileName, String dir) throws IOException {
        // The dir string is used as a path, and fileName is placed inside it.
        File targetFile = new File(dir, fileName);
        fileManager.writeToFile(targetFile, content);
        return this;
    }

    public PermanentStorage saveStringToFile(File targetFile, String content) throws IOException {
        fileManager.writeToFile(targetFile, content);
        return this;
    }

    public String getStrFromFile(File sourceFile) throws IOException {
        return fileManager.readFileContent(sourceFile);
    }

    /*
     * ***********************************
	 * TNG_TEMP cache implementations
	 *
	 * *
     * Used to delete the sharedpreferences data
     */

    public PermanentStorage removeFromSharedPreferences(String key) {
        prefs.edit().remove(key).apply();
        return this;
    }

    public PermanentStorage setSharedPreferences(String key, String data) {
        // The typed setters all use apply: readers in this process see the value at once, and the
        // disk write happens in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        editor.apply();
        return this;
    }

    public String getSharedPreferences(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public PermanentStorage setSharedPreferences(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    public Boolean getSharedPreferences(String key, Boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }


    public PermanentStorage setSharedPreferences(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
        return this;
    }

    public Long getSharedPreferences(String key, Long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }


    public void clearSharedPreferences() {
        // commit writes synchronously and wipes every key in this preference file, tokens and
        // short cached strings included; files in tempCacheDir stay.
        prefs.edit().clear().commit();
    }

    public boolean containsInSharedPreference(String key) {
        return prefs.contains(key);
    }


    /**
     * Retrieve string data from either Shared preference or external storage
     */
    public String getStr(String key) {
        // The preference copy is checked first and the file is read only when it is absent,
        // matching saveStr, which keeps at most one of the two copies.
        String data = null;
        try {
            data = getSharedPreferences(key, (String) null);
        } catch (NullPointerException e) {
        }

        String md5 = md5Hex(key);
        // The file name is the 32-character MD5 hex of the key, the same name saveStr and
        // removeStr compute.
        File sourceFile = new File(tempCacheDir, md5);

        if (data == null && sourceFile.exists()) {
            try {
                data = fileManager.readFileContent(sourceFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public PermanentStorage saveStr(String key, String str) {

        // A 200-character string stays inline, while a 201-character one goes to a file.
        if (str.length() <= maxInlineValueLength) {
            Timber.d("Save str key: %s sharedpreference", key);
            setSharedPreferences(key, str);
            //make sure no stale data is in another cahce
            new File(tempCacheDir, md5Hex(key)).delete();


        } else {
            try {
                String md5 = md5Hex(key);

                Timber.d("saveStr key: %s md5Hex: %s", key, md5);
                // The file is written before the preference is removed; if writing throws, the old
                // inline value stays and getStr keeps returning it.
                saveStringToFile(new File(tempCacheDir, md5), str);

                // getStr prefers the preference, so an older short value left here would hide the
                // new file content.
                removeFromSharedPreferences(key);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return this;
    }

    public boolean removeStr(String key) {
        // Clears both possible copies and returns true whether or not anything was stored.
        prefs.edit().remove(key).apply();

        String md5 = md5Hex(key);
        File file = new File(tempCacheDir, md5);
        if (file.exists()) {
            file.delete();
        }
        return true;
    }

    public PermanentStorage removeStrs(String... keys) {
        for (String key : keys) {
            removeStr(key);
        }
        return this;
    }

    /**
     * Save object as JSON under the key of objKey
     *
     * @param objKey Key of the Object need to be persisted
     * @param obj    Object that need to save
     * @param <T>    Arbitrary type
     * @return PermanentStorage
     */
    public <T> PermanentStorage saveObjInDrive(ObjKey<T> objKey, T obj) {
        String objJsonContent = GsonUtil.toJson(obj);
        // The JSON length decides whether the object lands in preferences or in a file.
        saveStr(objKey.getKey(), objJsonContent);
        return this;
    }

    /**
     * Read object saved under the key of objKey
     *
     * @param objKey Key of the Object need to be read
     * @param <T>    obj Object that need read
     * @return Object
     */
    public <T> T getObjFromDrive(ObjKey<T> objKey) {
        // Returns null when neither store holds the key; otherwise the JSON is parsed into the
        // type carried by objKey.
        String objJsonContent = getStr(objKey.getKey());
        if (objJsonContent == null) {
            return null;
        } else {
            return GsonUtil.fromJson(objJsonContent, objKey.getType());
        }
    }

    public <T> boolean removeObjInDrive(ObjKey<T> objKey) {
        // Reports true if either copy was removed, and false when nothing was found or the file
        // delete failed with no preference present.
        boolean ok = false;
        File file = new File(tempCacheDir, md5Hex(objKey.getKey()));
        if (file.exists()) {
            ok |= file.delete();
        }
        if (prefs.contains(objKey.getKey())) {
            prefs.edit().remove(objKey.getKey()).apply();
            ok |= true;
        }
        return ok;
    }

    public static synchronized String md5Hex(String key) {
        md5Digest.reset();
        // getBytes uses the platform default charset, so the same key could hash differently under
        // another charset.
        md5Digest.update(key.getBytes());
        // Signum 1 makes the digest a non-negative number, and %032x pads it so a digest starting
        // 0x0a gives "0a…" and the name is always 32 hex characters.
        BigInteger bigInt = new BigInteger(1, md5Digest.digest());
        return String.format("%032x", bigInt);
    }

    public File saveStringInRandomFileName(File dir, String content) throws IOException {
        // The name is the MD5 of 32 random bytes, so the caller must keep the returned File to
        // find the content again.
        String inventFileName = Md5Util.md5Hex(DataUtil.generate32RandomBytes());
        File targetFile = new File(dir, inventFileName);
        fileManager.writeToFile(targetFile, content);
        return targetFile;
    }
}
