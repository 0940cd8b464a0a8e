/*
 * Extends the plain string store with a second, encrypted store held by TngKeyManager. Reads check
 * the plain store first and fall back to the secured one, and getStrMap merges both, with secured
 * values taking priority. Removal clears a key from both stores. A flag records whether the
 * "consumer" key was put or removed through this instance, and cleanUserData uses the merged map
 * to remove entries marked as user data.
 */
package com.data.ellanix.tng.consumer.cache;

import com.data.ellanix.tng.consumer.crypto.TngKeyManager;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interfacee.store.WebStrStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebStrStoreImpl extends StrStoreImpl implements WebStrStore {

    public WebStrStoreImpl(String nameSpace) {
        super(nameSpace);
    }

    @Override
    public StrStoreImpl put(String key, String value) {
        // The flag starts false, so it reflects only puts and removes made through this instance
        // since it was created.
        if (consumerKey.equals(key)) {
            consumerCacheSet.set(true);
        }
        return super.put(key, value);
    }

    @Override
    public StrStoreImpl remove(String key) {
        if (consumerKey.equals(key)) {
            consumerCacheSet.set(false);
        }
        // A key may sit in either store, so it is removed from both.
        removeSecuredPref(key);
        return super.remove(key);
    }

    /**
     * Field initializers run after super(nameSpace), so this is null while the parent constructor
     * runs.
     */
    private TngKeyManager keyManager = TngKeyManager.getInstance(RefSingleton.getInstance().getContext());
    private StrStoreImpl removeSecuredPref(String key) {
        keyManager.getPref().edit().remove(key).apply();
        return this;
    }

    @Override
    public WebStrStore securedPut(String key, String value) throws Exception {
        keyManager.saveKey(key, value);
        return this;
    }

    private String consumerKey = "consumer";
    private AtomicBoolean consumerCacheSet = new AtomicBoolean(false);


    @Override
    public String getStr(String key, String defaultValue) {
        String str = super.getStr(key, defaultValue);
        // A result equal to defaultValue is treated as missing too, so a plain value that happens
        // to equal the default still leads to a secured lookup.
        if (str == null || defaultValue != null && defaultValue.equals(str)) {
            // Fall back to the secured store when the plain store has no value
            return securedGet(key, defaultValue);
        }
        return str;
    }

    @Override
    public Map<String, String> getStrMap() {
        Map<String, String> map = super.getStrMap();
        // Secured entries overwrite plain entries with the same key, as getKey decrypts them (an
        // entry that does not decrypt, such as the wrapped master key, keeps its stored string).
        for (Map.Entry<String, ?> mapEntry : keyManager.getPref().getAll().entrySet()) {
            Object value = mapEntry.getValue();
            if (value instanceof String) {
                map.put(mapEntry.getKey(), securedGet(mapEntry.getKey(), (String) value));
            }
        }
        return map;
    }

    public String securedGet(String key, String defaultValue) {
        String str = null;
        // Any failure in getKey, such as a value that does not decrypt, is swallowed and gives
        // defaultValue.
        try {
            str = keyManager.getKey(key);
        } catch (Exception e) {}

        return str != null ? str : defaultValue;
    }

    @Override
    public WebStrStore cleanUserData() {
        // The map is a fresh copy from getStrMap, so removing entries below changes the stores,
        // not the map being looped over.
        Map<String, String> map = getStrMap();
        JSONObject val;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                val = new JSONObject(value);
                // Only values that parse as JSON objects with isUserData set to true are removed;
                // other values, JSON or not, are kept.
                if (val.optBoolean("isUserData", false)) {
                    remove(key);
                }
            } catch (JSONException e) {
            }
        }
        return this;
    }

    @Override
    public boolean hasSetConsumerCache() {
        // Reports only this instance's own put and remove calls; a value stored earlier on disk
        // does not set it.
        return consumerCacheSet.get();
    }


}
