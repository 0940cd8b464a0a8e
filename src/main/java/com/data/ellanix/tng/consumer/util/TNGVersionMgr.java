/*
 * Decides whether content needs updating by comparing locally stored versions with a map of latest
 * versions. Current versions are ints in a private SharedPreferences file, read as -1 when absent.
 * Latest and minimum versions come from a map of VersionableWithDownloadContent keyed by name. The
 * map is taken from the hybrid cache at construction and replaced whenever that cache entry
 * changes or setZipVersionableMap is called. needUpdate compares the stored version with the
 * latest one, needForceUpdate with the minimum, and updateVersion copies the latest into
 * preferences. The sub-key variants read the latest version from the main key's entry but store or
 * compare the current version under the sub-key.
 */
package com.data.ellanix.tng.consumer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.OnMemCacheEntryChangeListener;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class TNGVersionMgr implements VersionMgr {

    private static TNGVersionMgr instance;
    private static final Integer defaultVersion = -1;
    private static final String prefName = "TNG_VERSION_MGR";
    private static final String noInitWarningFormat = "Calling needUpdate of key '%s' without Init Latest Version Map First";
    private SharedPreferences prefs;

    /**
     * volatile so that a replacement from the cache listener or from setZipVersionableMap is
     * visible to other threads reading the field.
     */
    private volatile Map<String, VersionableWithDownloadContent> latestVersionMap;
    private volatile AtomicBoolean mapInitialized = new AtomicBoolean(false);

    private TNGVersionMgr() {
        prefs = RefSingleton.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Cache hybridMem = HybridCache.getInstance();
        // May be null if the cache holds no entry yet; the methods below treat that like a missing
        // key.
        latestVersionMap = hybridMem.getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);

        hybridMem.registerCacheEntryChangeListener(ObjKeys.KEY_ZIP_VERSIONABLE_MAP, new OnMemCacheEntryChangeListener<HashMap<String, VersionableWithDownloadContent>>() {
            @Override
            public void onMemCacheEntryChange(String key, HashMap<String, VersionableWithDownloadContent> oldState, HashMap<String, VersionableWithDownloadContent> newState) {
                Timber.d("onMemCacheEntryChange key: %s newValue: %s", ObjKeys.KEY_ZIP_VERSIONABLE_MAP, newState);
                // A null new value is ignored, so clearing the cache entry keeps the last known
                // map.
                if (newState != null) {
                    mapInitialized.set(true);
                    latestVersionMap = newState;
                }
            }
        });
    }

    public static TNGVersionMgr getMgr() {
        return TNGVersionMgrHolder.instance;
    }

    /**
     * Throws NoSuchKeyException when the map is null or lacks the key. With nothing stored, the
     * current version is -1, so any latest version of 0 or more means an update; stored 3 with
     * latest 4 gives true, and stored 4 with latest 4 gives false.
     */
    @Override
    public boolean needUpdateThrowOnKeyNotFound(String key) throws NoSuchKeyException {
        Integer curVersion = this.getCurVersion(key);
        Integer latestVersion = null;

        VersionableWithDownloadContent versionWithContent = latestVersionMap == null ? null : latestVersionMap.get(key);
        if (versionWithContent == null) {
            throw new NoSuchKeyException();
        }
        latestVersion = versionWithContent.getVersion();
        boolean update = latestVersion > curVersion;
        Timber.w("needUpdate key: %s curVersion: %s latestVersion: %s needUpdate: %s", key,
                curVersion, latestVersion, update);

        return update;
    }

    /**
     *
     * @param key key in key-and-value pair
     * @param subKey key in key-value pair inside the main key-value pair
     * @return
     * @throws NoSuchKeyException if key can't get matched version map value
     */
    @Override
    public boolean needUpdateThrowOnKeyNotFound(String key, String subKey) throws NoSuchKeyException {
        Timber.w(String.format("needUpdate %s %s map: %s", key, subKey, latestVersionMap));
        // An empty sub-key falls back to the single-key check.
        if (TextUtils.isEmpty(subKey)) {
            return needUpdateThrowOnKeyNotFound(key);
        }

        // The current version comes from subKey but the latest from key's entry; for example, key
        // latest 5 with subKey stored 2 gives true.
        Integer curVersion = this.getCurVersion(subKey);
        Integer latestVersion = null;

        VersionableWithDownloadContent versionWithContent = latestVersionMap == null ? null : latestVersionMap.get(key);
        if (versionWithContent == null) {
            throw new NoSuchKeyException();
        }
        latestVersion = versionWithContent.getVersion();
        boolean update = latestVersion > curVersion;
        Timber.w("needUpdate key: %s subKey: %s curVersion: %s latestVersion: %s needUpdate: %s", key, subKey,
                curVersion, latestVersion, update);
        return update;
    }

    /**
     * A key missing from the map yields false, so unknown content never triggers an update here.
     */
    @Override
    public boolean needUpdate(String key) {
        boolean isKeyValid = true;
        try {
             isKeyValid = needUpdateThrowOnKeyNotFound(key);
        } catch (NoSuchKeyException e) {
            isKeyValid = false;
        }
        return isKeyValid;
    }

    /**
     * Uses the caller's latest version, not the map; with nothing stored, -1 < 0 gives true.
     */
    @Override
    public boolean needUpdate(String key, Integer latestVersion) {
        Integer curVersion = prefs.getInt(key, TNGVersionMgr.defaultVersion);
        return curVersion < latestVersion;
    }

    /**
     *
     * @param key key in key-and-value pair
     * @param subKey key in key-value pair inside the main key-value pair
     * @return
     */
    @Override
    public boolean needUpdate(String key, String subKey) {
        boolean isKeyValid = true;
        try {
            isKeyValid = needUpdateThrowOnKeyNotFound(key, subKey);
        } catch (NoSuchKeyException e) {
            isKeyValid = false;
        }
        return isKeyValid;
    }

    /**
     * Unlike needUpdate, this defaults to true when the map, the entry or its minimum version is
     * missing. Stored 2 with minimum 3 gives true.
     */
    @Override
    public boolean needForceUpdate(String key) {
        boolean update = true;
        Integer curVersion = this.getCurVersion(key);
        Integer latestVersion = null;

        VersionableWithDownloadContent versionWithContent = latestVersionMap == null ? null : latestVersionMap.get(key);
        if (versionWithContent != null) {
            latestVersion = versionWithContent.getMinVersion();
        }

        if (latestVersion == null) {
            Timber.w("needUpdate latestVersion is null key: %s", key);
        } else {
            update = latestVersion > curVersion;
            Timber.w("needUpdate key: %s curVersion: %s latestVersion: %s needUpdate: %s", key,
                    curVersion, latestVersion, update);
        }

        return update;
    }

    /**
     * True when the stored version is below the given one; with nothing stored (-1) and a given
     * version of 1, the result is true.
     */
    @Override
    public boolean needPrePackage(String categroy, Integer curVersion) {
        Integer latestPackageVersion = this.getCurVersion(categroy);
        return latestPackageVersion < curVersion;
    }

    /**
     * Integer maps are rejected; only setZipVersionableMap sets the latest versions.
     */
    @Override
    public void setVersionMap(Map<String, Integer> map) {
        throw new UnsupportedOperationException("Don't cal setVersionMap(Map<String, Integer> map)");
    }

    @Override
    public void setZipVersionableMap(Map<String, VersionableWithDownloadContent> map) {
        // Replaces the map directly; the next cache change replaces it again.
        latestVersionMap = map;
    }

    @Override
    public Integer getCurVersion(String key) {
        Timber.w("getCurVersion key: %s version: %d", key, prefs.getInt(key, TNGVersionMgr.defaultVersion));
        return prefs.getInt(key, TNGVersionMgr.defaultVersion);
    }

    /**
     * Null when the map is missing, the key is absent, or the entry's version is null.
     */
    @Override
    public Integer getLatestVersion(String key) {
        Integer ver = null;
        if (latestVersionMap != null) {
            VersionableWithDownloadContent verCon = latestVersionMap.get(key);
            ver = (verCon == null ? null : verCon.getVersion());
        }
        return ver;
    }

    @Override
    public Integer getMinVersion(String key) {
        Integer ver = null;
        if (latestVersionMap != null) {
            VersionableWithDownloadContent verCon = latestVersionMap.get(key);
            ver = (verCon == null ? null : verCon.getMinVersion());
        }
        return ver;
    }

    /**
     * A missing key is swallowed and nothing is stored.
     */
    @Override
    public void updateVersion(String key) {

        try {
            this.updateVersionThrowOnKeyNotFound(key);
        } catch (NoSuchKeyException e) {
        }
    }

    /**
     * @param key
     * @param subKey
     */
    @Override
    public void updateVersion(String key, String subKey) {
        // A missing key is swallowed and nothing is stored.
        try {
            this.updateVersionThrowOnKeyNotFound(key, subKey);
        } catch (NoSuchKeyException e) {
        }
    }

    /**
     * Stores the caller's value as is, with no check against the map.
     */
    @Override
    public void updateVersion(String key, Integer value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * @param key getCurVersion key
     * @throws NoSuchKeyException if no matched version map value is found
     */
    @Override
    public void updateVersionThrowOnKeyNotFound(String key) throws NoSuchKeyException {
        // After this, needUpdate(key) is false until the map carries a higher version.
        Integer latestVersion = this.getLatestVersion(key);
        if (latestVersion == null) {
            Timber.w("TNGVersionMgr updateVersion latest value is null key: %s", key);
            throw new NoSuchKeyException();
        } else {
            Timber.d("updateVersion key: %s value: %s", key, latestVersion);
            prefs.edit().putInt(key, latestVersion).apply();
        }
    }

    /**
     * @param key
     * @param subKey
     * @throws NoSuchKeyException if key can't get matched version map value
     */
    @Override
    public void updateVersionThrowOnKeyNotFound(String key, String subKey) throws NoSuchKeyException {
        // Reads the latest version from key's entry but writes it under subKey, matching how the
        // two-key needUpdate reads it back.
        Integer latestVersion = this.getLatestVersion(key);
        if (latestVersion == null) {
            Timber.w("TNGVersionMgr updateVersion latest value is null key: %s", key);
            throw new NoSuchKeyException();
        } else {
            Timber.d("updateVersion key: %s value: %s", subKey, latestVersion);
            prefs.edit().putInt(subKey, latestVersion).apply();
        }
    }

    /**
     * Returns the map field itself, or null if none has been supplied.
     */
    @Override
    public Map<String, VersionableWithDownloadContent> getBackedData() {
        return latestVersionMap;
    }

    /**
     * Built on the first getMgr, which needs RefSingleton and the hybrid cache ready.
     */
    private static class TNGVersionMgrHolder {
        private static TNGVersionMgr instance = new TNGVersionMgr();
    }
}
