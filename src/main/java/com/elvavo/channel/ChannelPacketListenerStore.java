/*
 * Keeps two registries of IElvavoPacketListener, one for sends and one for responses, each mapping
 * a listener to the ListenerWrapper that pairs it with its optional filter. Both are
 * ConcurrentHashMaps, so a reader can iterate them while other threads add or remove entries,
 * without a ConcurrentModificationException.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.Log;
import com.elvavo.connect.object.IElvavoPacketListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.filter.PacketFilter;

abstract class ChannelPacketListenerStore {
    private static final String logTag = ChannelPacketListenerStore.class.getSimpleName();

    private final Map<IElvavoPacketListener, ListenerWrapper> sendWrappers;
    private final Map<IElvavoPacketListener, ListenerWrapper> responseWrappers;

	public ChannelPacketListenerStore() {
		sendWrappers = new ConcurrentHashMap<IElvavoPacketListener, ListenerWrapper>();
        responseWrappers = new ConcurrentHashMap<IElvavoPacketListener, ListenerWrapper>();
	}

    private void putListener(IElvavoPacketListener listener, PacketFilter filter, Map<IElvavoPacketListener, ListenerWrapper> targetMap) {
        // A null listener throws NullPointerException before either map is touched.
        Preconditions.checkNotNull(listener, "listener cannot be null");

        if (targetMap != null) {
            // A duplicate keeps the first wrapper, so a second add with a different filter changes
            // nothing apart from the log line.
            if (targetMap.containsKey(listener)) {
                Log.d(logTag, "listener already existed:" + listener.toString());
            } else {
                targetMap.put(listener, new ListenerWrapper(listener, filter));
            }
        }
    }

    private void removeListener(IElvavoPacketListener listener, Map<IElvavoPacketListener, ListenerWrapper> targetMap) {
        Preconditions.checkNotNull(listener, "listener cannot be null");

        if (targetMap != null) {
            targetMap.remove(listener);
        }
    }

    public void removeAllListeners() {
	    sendWrappers.clear();
	    responseWrappers.clear();
    }

	public void addSendListener(IElvavoPacketListener listener, PacketFilter filter) {
		putListener(listener, filter, sendWrappers);
	}
	
	public void removeSendListener(IElvavoPacketListener listener) {
        removeListener(listener, sendWrappers);
	}

    public void addSendWrappers(Map<IElvavoPacketListener, ListenerWrapper> wrappersMap) {
        // Unlike addSendListener, putAll replaces the wrapper of any listener already present.
        sendWrappers.putAll(wrappersMap);
    }

	/**
	 * Returns the live map, not a copy, so changes made through it affect the store.
	 */
	Map<IElvavoPacketListener, ListenerWrapper> getSendWrappers() {
		return sendWrappers;
	}

	public void addResponseListener(IElvavoPacketListener listener, PacketFilter filter) {
		putListener(listener, filter, responseWrappers);
	}
	
	public void removeResponseListener(IElvavoPacketListener listener) {
        removeListener(listener, responseWrappers);
    }

	Map<IElvavoPacketListener, ListenerWrapper> getResponseWrappers() {
		return responseWrappers;
	}

    public void addResponseWrappers(Map<IElvavoPacketListener, ListenerWrapper> wrappersMap) {
        responseWrappers.putAll(wrappersMap);
    }

    /**
     * Hook for subclasses to reset their state; here it only clears both maps.
     */
    protected void resetListeners() {
        removeAllListeners();
    }
}
