/*
 * Holds in-memory state for the process as one lazily created instance: a token, string and object
 * maps, a language map, and change listeners grouped by ObjKey key string. Saving or removing
 * through the ObjKey methods reports the old and new values to that key's listeners, while the
 * String-keyed object save does not. clearAllMemCache replaces the maps but keeps the listeners.
 */
package com.data.ellanix.tng.consumer.cache;

import com.domain.sinodynamic.tng.consumer.interfacee.OnMemCacheEntryChangeListener;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple mem cache in Java
 */
public class MemCache {

    private String token;
    private ConcurrentHashMap<String, String> strMap;      //Other strings
    private ConcurrentHashMap<String, Object> objMap; //Useful objects
    /**
     * Stays null until setLangMap is called and becomes null again after clearAllMemCache; getLang
     * needs it to be set.
     */
    private Map<String, String> langMap;                 //Language
    /**
     * Keyed by ObjKey.getKey(). A list can hold the same listener more than once, and a list
     * emptied by unregistering stays in the map.
     */
    HashMap<String, List<OnMemCacheEntryChangeListener>> listenersByKey;

    //--------------Constructor helper Start--------------------------//
    //Lazy holder: the instance is created when the holder class is first used.
    private static final class MemCacheHolder {
        private static final MemCache instance = new MemCache();
    }

    public static MemCache getInstance() {
        return MemCacheHolder.instance;
    }

    private MemCache() {
        strMap = new ConcurrentHashMap<>();
        objMap = new ConcurrentHashMap<>();
        listenersByKey = new HashMap<>();
    }
//--------------Constructor helper End-------------------------------//

    final public <T> void reportCacheEntryChangeToListener(
            ObjKey<T> objKey, T oldValue, T newValue) {
        List<OnMemCacheEntryChangeListener> list = listenersByKey.get(objKey.getKey());
        if (list == null) return;
        // Iterating over a copy lets a listener register or unregister during its callback without
        // breaking the loop. A listener that throws has its exception printed, and the rest still
        // run.
        for (OnMemCacheEntryChangeListener onMemCacheEntryChangeListener : new ArrayList<>(list)) {
            try {
                onMemCacheEntryChangeListener.onMemCacheEntryChange(objKey.getKey(), oldValue, newValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    final public <T> void registerCacheEntryChangeListener(ObjKey<T> objKey, OnMemCacheEntryChangeListener<T> listener) {
        List<OnMemCacheEntryChangeListener> list = listenersByKey.get(objKey.getKey());
        // Nothing checks for duplicates, so a listener registered twice is called twice for each
        // change.
        if (list == null) list = new ArrayList<>();
        list.add(listener);
        listenersByKey.put(objKey.getKey(), list);
    }

    //Return false when nothing was removed
    final public <T> boolean unregisterCacheEntryChangeListener(ObjKey<T> objKey, OnMemCacheEntryChangeListener<T> listener) {
        List<OnMemCacheEntryChangeListener> list = listenersByKey.get(objKey.getKey());
        boolean isRemovedSomething = false;
        if (list == null) return isRemovedSomething;
        // Stepping i back after a removal keeps the next element, which shifts into slot i, from
        // being skipped. Example: in [A, B, A], removing A at 0 revisits 0 (B), then removes the A
        // now at 1.
        for (int i = 0; i < list.size(); i++) {
            if (listener.equals(list.get(i))) {
                list.remove(i);
                i--;
                isRemovedSomething = true;
            }
        }
        return isRemovedSomething;
    }

    /**
     * Fresh maps replace the old ones, and listenersByKey is left alone, so registrations survive
     * a clear.
     */
    public MemCache clearAllMemCache() {
        this.token = null;
        this.strMap = new ConcurrentHashMap<>();
        this.objMap = new ConcurrentHashMap<>();
        this.langMap = null;
        return this;
    }

    public MemCache setLangMap(Map<String, String> langMap) {
        this.langMap = langMap;
        return this;
    }

    public String getLang(String requestForKey) {
        return langMap.get(requestForKey);
    }

    @SuppressWarnings("unchecked")
    public <T> T getObjInMem(String key, Class clasz) {
        // Class.cast throws ClassCastException for an object of another type, and a missing key
        // gives null.
        return (T) clasz.cast(objMap.get(key));
    }

    public <T> T getObjInMem(ObjKey<T> objKey) {
        return (T) objMap.get(objKey.getKey());
    }

    public MemCache saveObjInMem(String key, Object memObject) {
        objMap.get(key);
        objMap.put(key, memObject);
        return this;
    }

    public <T> MemCache saveObjInMem(
            ObjKey<T> objKey, T obj) {
        // The old value is read before the put, so listeners get the previous value, or null when
        // the key was new. ConcurrentHashMap rejects a null obj with NullPointerException.
        T oldValue = (T) objMap.get(objKey.getKey());
        objMap.put(objKey.getKey(), obj);
        reportCacheEntryChangeToListener(objKey, oldValue, obj);
        return this;
    }

    //Return true if there is something really removed.
    public <T> boolean removeObjInMem(ObjKey<T> objKey) {
        T oldValue = (T) objMap.get(objKey.getKey());
        // The presence check runs before the removal. Listeners are notified even when nothing was
        // stored, with null as both the old and the new value.
        boolean isRemoved = objMap.containsKey(objKey.getKey());
        objMap.remove(objKey.getKey());
        reportCacheEntryChangeToListener(objKey, oldValue, null);
        return isRemoved;
    }

    public String getStr(String key) {
        return strMap.get(key);
    }

    public MemCache saveStr(String key, String value) {
        // ConcurrentHashMap throws NullPointerException for a null key or value.
        strMap.put(key, value);
        return this;
    }

    public MemCache removeStrs(String... keys) {
        for (String key : keys) {
            strMap.remove(key);
        }
        return this;
    }

    public void saveToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
