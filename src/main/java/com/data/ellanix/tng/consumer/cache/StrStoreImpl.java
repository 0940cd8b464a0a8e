/*
 * Adapts one named, private SharedPreferences file to the StrStore interface. Writes use apply,
 * flushAll forces a synchronous commit, and getStrMap exposes only the String-typed entries.
 */
package com.data.ellanix.tng.consumer.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interfacee.store.StrStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StrStoreImpl implements StrStore {

    private SharedPreferences prefs;

    public StrStoreImpl(String nameSpace) {
        // Each namespace is a separate preference file, so instances with different names share no
        // keys.
        prefs = RefSingleton.getInstance().getApplicationContext().getSharedPreferences(nameSpace, Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, String> getStrMap() {
        Map<String, String> map = new HashMap<>();
        // Preferences may also hold booleans, longs and other types; those are left out of the
        // returned copy.
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            Object value = all.get(key);
            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        return map;
    }

    @Override
    public StrStoreImpl put(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
        return this;
    }

    @Override
    public String getStr(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public StrStoreImpl remove(String key) {
        prefs.edit().remove(key).apply();
        return this;
    }

    @Override
    public JSONObject getStrDeserializeToJSONObject(String key, String defaultValue) {
        String jsonStr = getStr(key, defaultValue);
        // Returns null when the key is missing and defaultValue is null, or when the text is not a
        // valid JSON object.
        JSONObject json = null;
        if (jsonStr != null) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public StrStore removeAll() {
        prefs.edit().clear().apply();
        return this;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public StrStoreImpl flushAll() {
        // Commits an editor with no changes, synchronously, unlike the apply calls elsewhere in
        // this class.
        prefs.edit().commit();
        return this;
    }
}
