/*
 * Keeps call session wrappers keyed by call ID in insertion order. Each public method locks on the
 * map itself, so each one runs atomically. putSession is the only method that trims, so the map
 * can briefly hold one entry more than capacity before the earliest entries are dropped as a
 * batch.
 */
package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallSession;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CallSessionCache {

    private final int capacity;
    private final Map<String, CallSessionWrapper> sessions;

    /**
     * The capacity only sets the map's initial size; the bound itself is kept by trimToCapacity.
     */
    public CallSessionCache(int capacity){
        sessions = new LinkedHashMap<String, CallSessionWrapper>(capacity);
        this.capacity = capacity;
    }

    public CallSessionWrapper getSession(String id){
        synchronized (sessions){
            return sessions.get(id);
        }
    }

    public void removeSession(String id){
        synchronized (sessions){
            sessions.remove(id);
        }
    }

    public boolean containsSession(String id){
        synchronized (sessions){
            return sessions.containsKey(id);
        }
    }

    public void clear(){
        synchronized (sessions){
            sessions.clear();
        }
    }

    public void putSession(String id, CallSessionWrapper wrapper){
        synchronized (sessions) {
            sessions.put(id, wrapper);
            trimToCapacity();
        }
    }

    public int size(){
        synchronized (sessions){
            return sessions.size();
        }
    }

    public boolean containsValue(IM800CallSession session) {
        synchronized (sessions) {
            return sessions.containsValue(session);
        }
    }

    // Drops the oldest entries once the capacity is exceeded
    private void trimToCapacity(){
        if (sessions.size() > capacity){
            Iterator<Map.Entry<String, CallSessionWrapper>> iterator = sessions.entrySet().iterator();
            // Removes a fixed batch of ten. With capacity 20, the 21st put leaves 11 entries.
            // Putting an existing ID again keeps its original position, so it can still be among
            // the first dropped.
            int trim = 10;
            for (int i=0; i<trim; i++){
                iterator.next();
                iterator.remove();
            }
        }
    }
}
