/*
 * Puts an in-memory MemCache in front of PermanentStorage behind the Cache interface, as one
 * lazily created instance. Reads check memory first and fall back to storage, and getObj copies a
 * storage hit into memory. Writes through saveStr, saveObj and saveToken go to both layers, while
 * the InMem and InDrive variants touch one layer only. A separate native path stores a value
 * through MyNDK and keeps the returned handle in memory as a NativeStringWrapper. Language files
 * live in storage, and setLangFileMap parses one into the memory map that getLang reads.
 */
package com.data.ellanix.tng.consumer.cache;

import com.data.ellanix.tng.consumer.crypto.TngKeyManager;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.OnMemCacheEntryChangeListener;
import com.domain.sinodynamic.tng.consumer.interfacee.store.WebStrStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.nativee.NativeStringWrapper;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

/**
 * Caching suitable objects in App.
 * <p/>
 * There are two layers of managers: Memory cache and Permanent storage.
 */
public class HybridCache implements Cache {
    /**
     * Key passed to the WebStrStoreImpl that the constructor creates and getWebStrStore returns.
     */
    private static final String webStoreKey = "TNG_WEB_STORE_1";
    /**
     * Static and shared by every caller; getInstance(String) and setAbiType overwrite it, and
     * saveInSecuredPlace skips freeing the previous native wrapper when it equals "x86".
     */
    public static String abiType = "arm";

    /**
     * Only stored and returned by setIsOfflineMode and isOfflineMode; no read or write path in
     * this class consults it.
     */
    private boolean offlineMode = false;
    /**
     * Set to the result of the last setLangFileMap call that got past reading the file.
     */
    private boolean langMapLoaded = false;

    private MemCache memCache;
    private PermanentStorage permanentStorage;
    private WebStrStoreImpl webStrStore;

    //--------------Constructor helper Start--------------------------//
    //Lazy holder: the instance is created when the holder class is first used.
    private static class HybridCacheHolder {
        /**
         * JVM class initialization runs this once, so concurrent first calls to getInstance still
         * share one instance.
         */
        private static final HybridCache instance = new HybridCache();
    }

    public static HybridCache getInstance() {
        return HybridCacheHolder.instance;
    }

    /**
     * Writes the static abiType before returning, so an instance created earlier sees the new
     * value too, and each call replaces the previous one.
     */
    public static HybridCache getInstance(String abiType) {
        HybridCache.abiType = abiType;
        return HybridCacheHolder.instance;
    }

    /**
     * Uses the instances returned by MemCache.getInstance and PermanentStorage.getInstance, so
     * anything else holding those instances works on the same data.
     */
    private HybridCache() {
        memCache = MemCache.getInstance();
        permanentStorage = PermanentStorage.getInstance();
        webStrStore = new WebStrStoreImpl(webStoreKey);
    }
//--------------Constructor helper End-------------------------------//

    public PermanentStorage getPCache() {
        return permanentStorage;
    }

    @Override
    public void evictAll() {

    }

    @Override
    public boolean saveTxPin(String pin) {
        // Any exception from storage is printed and turned into a false result instead of being
        // thrown.
        try {
            permanentStorage.saveTxPin(pin);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean clearTxPin() {
        try {
            permanentStorage.clearTxPin();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getEncryptTxPin() {
        // A null result covers both a missing pin and a storage exception, which is printed.
        try {
            return permanentStorage.getEncryptTxPin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Long addToTxInvalidPinCount(Long count) {
        return permanentStorage.addToTxInvalidPinCount(count);
    }

    @Override
    public Long getTxInvalidPinCount() {
        return permanentStorage.getTxInvalidPinCount();
    }

    @Override
    public void clearAllMemCache() {
        memCache.clearAllMemCache();
    }

    @Override
    public boolean isOfflineMode() {
        return offlineMode;
    }

    @Override
    public Cache setIsOfflineMode(boolean isOfflineMode) {
        this.offlineMode = isOfflineMode;
        return this;
    }

    @Override
    public void saveVersionMap(Map<String, Integer> versionMap) {
        // The cast needs a HashMap; any other Map implementation throws ClassCastException.
        // saveObj then writes it to both layers.
        this.saveObj(ObjKeys.KEY_LATEST_VERSION_MAP, (HashMap<String, Integer>) versionMap);
    }

    @Override
    public void evictToken() {
        Timber.d("evictToken");
        // Storage is cleared before memory, the reverse of the order saveToken uses.
        permanentStorage.saveToken(null);
        memCache.saveToken(null);
    }

    @Override
    public void saveToken(String token) {
        Timber.d("saveToken");
        memCache.saveToken(token);
        permanentStorage.saveToken(token);
        // Records the save time as epoch milliseconds under a fixed preference key.
        permanentStorage.setSharedPreferences("KEY_TOKEN_SAVE_TIME_IN_MILLIS", System.currentTimeMillis());
    }

    @Override
    public String getToken() {
        // A null in memory, for example after clearAllMemCache, falls back to storage, but unlike
        // getObj the stored token is not copied back into memory.
        String token = memCache.getToken();
        return token == null ? permanentStorage.getToken() : token;
    }

    @Override
    public void clearToken() {
        try {
            // Clears only the "ndkToken" entry that getTokenFromSecuredPlace reads; the token
            // written by saveToken stays in memory and storage.
            TngKeyManager.getInstance(RefSingleton.getInstance().getApplicationContext()).clearKey("ndkToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void registerCacheEntryChangeListener(ObjKey<T> objKey, OnMemCacheEntryChangeListener<T> listener) {
        memCache.registerCacheEntryChangeListener(objKey, listener);
    }

    @Override
    public <T> boolean unregisterCacheEntryChangeListener(ObjKey<T> objKey, OnMemCacheEntryChangeListener<T> listener) {
        return memCache.unregisterCacheEntryChangeListener(objKey, listener);
    }

    /**
     * "ZH_HK" reads the TC file, "ZH_CN" the SC file, and any other value, null included, the EN
     * file. Only a full JSON parse replaces the memory map; a read error or a null file returns
     * false at once and leaves langMapLoaded unchanged.
     */
    @Override
    public Boolean setLangFileMap(String lang) {
        String langMapFileRaw = null;
        boolean setLangMapToCache = false;
        try {
            if ("ZH_HK".equals(lang)) {
                langMapFileRaw = permanentStorage.getTCLanguageFileCache();
            } else if ("ZH_CN".equals(lang)) {
                langMapFileRaw = permanentStorage.getSCLanguageFileCache();
            } else {
                langMapFileRaw = permanentStorage.getENLanguageFileCache();
            }
            setLangMapToCache = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (langMapFileRaw == null) return false;

        Map<String, String> langMap = new HashMap<String, String>();
        JSONObject obj = null;
        try {
            obj = new JSONObject(langMapFileRaw);
            Iterator<String> keys = obj.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                // Example: content {"hello":"Hi"} gives the entry hello → Hi, which
                // getLang("hello") then returns.
                String value = obj.getString(key);
                langMap.put(key, value);
            }

        } catch (JSONException e) {
            setLangMapToCache = false;
            e.printStackTrace();
        }
        // On a JSON error the partially parsed map is discarded, the old map stays in place, and
        // the method returns false.
        if (setLangMapToCache) memCache.setLangMap(langMap);
        langMapLoaded = setLangMapToCache;
        return setLangMapToCache;
    }

    @Override
    public Cache saveENLanguageFile(String content) throws IOException {
        permanentStorage.saveENLanguageFile(content);
        return this;
    }

    @Override
    public String getENLanguageFileCache() throws IOException {
        return permanentStorage.getENLanguageFileCache();
    }

    @Override
    public Cache saveTCLanguageFile(String content) throws IOException {
        permanentStorage.saveTCLanguageFile(content);
        return this;
    }

    @Override
    public String getTCLanguageFileCache() throws IOException {
        return permanentStorage.getTCLanguageFileCache();
    }

    @Override
    public Cache saveSCLanguageFile(String content) throws IOException {
        permanentStorage.saveSCLanguageFile(content);
        return this;
    }

    @Override
    public String getSCLanguageFileCache() throws IOException {
        return permanentStorage.getSCLanguageFileCache();
    }

    @Override
    public String getLang(String requestForKey) {
        // MemCache.getLang throws NullPointerException until a setLangFileMap call succeeds, and
        // again after clearAllMemCache.
        return memCache.getLang(requestForKey);
    }

    @Override
    public Cache saveStringToFile(String content, String fileName, String folderName) throws IOException {
        permanentStorage.saveStringToFile(content, fileName, folderName);
        return this;
    }

    @Override
    public Cache setSharedPreferences(String key, String value) {
        permanentStorage.setSharedPreferences(key, value);
        return this;
    }

    @Override
    public String getSharedPreferences(String key, String defaultValue) {
        // Unlike the Boolean and Long overloads, this reads through getStr: memory first, then
        // permanentStorage.getStr.
        return getStr(key, defaultValue);
    }

    @Override
    public Cache setSharedPreferences(String key, Boolean value) {
        permanentStorage.setSharedPreferences(key, value);
        return this;
    }

    @Override
    public Boolean getSharedPreferences(String key, Boolean defaultValue) {
        return permanentStorage.getSharedPreferences(key, defaultValue);
    }

    @Override
    public Cache setSharedPreferences(String key, Long value) {
        permanentStorage.setSharedPreferences(key, value);
        return this;
    }

    @Override
    public Long getSharedPreferences(String key, Long defaultValue) {
        return permanentStorage.getSharedPreferences(key, defaultValue);
    }

    @Override
    public void clearSharedPreferences() {
        permanentStorage.clearSharedPreferences();
    }

    @Override
    public boolean containsInSharedPreference(String key) {
        return permanentStorage.containsInSharedPreference(key);
    }


    /**
     * Save an Object as Json to a file.
     *
     * @param file      the file to save to
     * @param memObject the Object with type of Anything in this App Ecosystem that you want to store.
     * @return true for saving success.
     */
    private boolean saveJsonToFile(File file, Object memObject) {
        // A null object gives false without writing, and a printed IOException also gives false.
        if (memObject == null) return false;
        String jsonStr = GsonUtil.toJson(memObject);
        boolean isFileSaveOK = false;
        try {
            permanentStorage.saveStringToFile(file, jsonStr);
            isFileSaveOK = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isFileSaveOK;
    }

    private boolean saveJsonToPrefs(String key, Object memObject) {
        // A null object gives false; otherwise the result is true once the write returns, because
        // setSharedPreferences reports no result.
        if (memObject == null) return false;
        String jsonStr = GsonUtil.toJson(memObject);
        permanentStorage.setSharedPreferences(key, jsonStr);
        return true;
    }

    //Start of a set of get/store String value.
    @Override
    public String getStr(String key, String defaultValue) {
        // Only null from both layers becomes defaultValue; an empty string is returned as it is.
        String value = getStr(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public String getStr(String key) {
        String value = memCache.getStr(key);
        // A storage hit is returned but not copied into memory, so later reads go to storage
        // again.
        return value == null ? permanentStorage.getStr(key) : value;
    }

    @Override
    public Cache saveStr(String key, String value) {

        // Storage is written before memory. The memory map rejects a null value with
        // NullPointerException after storage has already been written.
        permanentStorage.saveStr(key, value);
        memCache.saveStr(key, value);
        return this;
    }

    @Override
    public boolean removeStrs(String... keys) {

        // Always returns true, whether or not any of the keys existed.
        permanentStorage.removeStrs(keys);
        memCache.removeStrs(keys);
        return true;
    }
    //end

    @Override
    public <T> T getObjInMem(String key, Class clasz) {
        // Class.cast throws ClassCastException when the stored object has another type; a missing
        // key gives null.
        return (T) memCache.getObjInMem(key, clasz);
    }

    @Override
    public <T> T getObjInMem(ObjKey<T> objKey) {
        return memCache.getObjInMem(objKey);
    }

    @Override
    public Cache saveObjInMem(String key, Object memObject) {
        // This String-keyed save does not notify listeners; only the ObjKey overload does.
        memCache.saveObjInMem(key, memObject);
        return this;
    }

    @Override
    public <T> Cache saveObjInMem(ObjKey<T> objKey, T memObject) {
        memCache.saveObjInMem(objKey, memObject);
        return this;
    }

    @Override
    public <T> Cache saveObjInDrive(ObjKey<T> objKey, T memObject) {
        // A value already in memory under this key is left alone, and getObj keeps returning it
        // because it reads memory first.
        permanentStorage.saveObjInDrive(objKey, memObject);
        return this;
    }

    @Override
    public <T> T getObjFromDrive(ObjKey<T> objKey) {
        return permanentStorage.getObjFromDrive(objKey);
    }

    /**
     * Save an Object to permanent storage and memory cache.
     *
     * @param objKey    the K V store usage, what's the K.
     * @param memObject the Object with type of Anything in this App Ecosystem that you want to store.
     * @return this cache.
     */
    @Override
    public <T> Cache saveObj(ObjKey<T> objKey, T memObject) {
        // Storage is written before memory, and the memory write notifies the listeners registered
        // for this key.
        permanentStorage.saveObjInDrive(objKey, memObject);
        memCache.saveObjInMem(objKey, memObject);
        return this;
    }

    /**
     * Get an Object from memory cache, falling back to permanent storage
     * and loading it into memory when found there.
     *
     * @param objKey the key of the object.
     * @return an typed Object, or null when missing or on failure.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getObj(ObjKey<T> objKey) {
        // Example: after clearAllMemCache, the first call finds null in memory, reads storage and
        // puts the hit into memory, notifying listeners with an old value of null. The next call
        // is served from memory. Any exception is printed and the value found so far is returned.
        T obj = null;
        try {
            obj = memCache.getObjInMem(objKey);
            if (obj == null) {
                obj = permanentStorage.getObjFromDrive(objKey);
                if (obj != null) {
                    memCache.saveObjInMem(objKey, obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public <T> T loadObjToMem(ObjKey<T> objKey) {
        // Unlike getObj, this always reads storage and overwrites memory; a null from storage
        // leaves any memory value in place.
        T obj = getObjFromDrive(objKey);
        if (obj != null) {
            memCache.saveObjInMem(objKey, obj);
        }
        return obj;
    }

    @Override
    public <T> boolean removeObj(ObjKey<T> key) {
        // The non-short-circuit | makes both layers attempt removal. Example: a key present only
        // in storage gives false | true, which is true.
        return memCache.removeObjInMem(key) | permanentStorage.removeObjInDrive(key);
    }

    @Override
    public Cache saveInSecuredPlace(String value) {
        // A result of 0 changes nothing. Any other value is wrapped in a NativeStringWrapper and
        // replaces the one under KEY_TOKEN_NATIVE_STR_WRAPPER.
        long result = MyNDK.saveInSecuredPlace(TngKeyManager.getInstance(RefSingleton.getInstance().getApplicationContext()), value);
        if (result != 0) {
            NativeStringWrapper lastNativeStr = memCache.getObjInMem(ObjKeys.KEY_TOKEN_NATIVE_STR_WRAPPER);
            // The previous wrapper is released before it is replaced, except when abiType is
            // "x86", where it is only overwritten in memory.
            if (lastNativeStr != null && !"x86".equals(abiType)) {
                Timber.d("NativeStringWrapper free res");
                lastNativeStr.freeRes(BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL));
            }
            memCache.saveObjInMem(ObjKeys.KEY_TOKEN_NATIVE_STR_WRAPPER, new NativeStringWrapper(result));
        }
        return this;
    }

    @Override
    public String getTokenFromSecuredPlace() {
        try {
            // Reads the "ndkToken" entry that clearToken removes; any exception is printed and
            // gives null.
            return TngKeyManager.getInstance(RefSingleton.getInstance().getApplicationContext()).getKey("ndkToken");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public File saveFileInRandomName(File dir, String content) throws IOException {
        return permanentStorage.saveStringInRandomFileName(dir, content);
    }

    @Override
    public File saveFile(File file, String content) throws IOException {
        // Returns the same File it was given, so callers can chain on it.
        permanentStorage.saveStringToFile(file, content);
        return file;
    }

    @Override
    public File getRootFolder() {
        return permanentStorage.getTNGConsumerDir();
    }

    @Override
    public WebStrStore getWebStrStore() {
        return webStrStore;
    }

    /**
     * Although this is an instance method, it writes the static field, with the same effect as
     * getInstance(String).
     */
    public void setAbiType(String definedAbiType) {
        abiType = definedAbiType;
    }

}
