/*
 * Keeps each user's latest presence in memory, keyed by bare JID, and answers last-seen queries. A
 * query is answered from cached presence first, then from a 30-minute last-seen cache. Otherwise a
 * last-activity IQ goes over the connection's channel, and its answer refreshes both caches. Every
 * answer passes through a wrapper that applies the hide-last-seen preference. The listener set is
 * owned here, but the presence handler calls the listeners. reset clears both caches and keeps the
 * listeners.
 */
package com.elvavo.roster;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.SystemClock;
import com.elvavo.xmpp.LastActivityQuery;
import com.elvavo.xmpp.LastActivityResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * ElvavoPresenceStorage
 *
 * Presence storage in memory.
 */
public class ElvavoPresenceStorage implements ElvavoPresenceManager {
    /**
     * Adding the same listener twice keeps a single entry.
     */
    private final Set<IElvavoPresenceListener> presenceListeners = Sets.newHashSet();
    //<jid, status:<status + type>>
    private Cache<String, StoredPresence> presenceCache = CacheBuilder.newBuilder().build();
    /**
     * Entries expire 30 minutes after being written, after which the next lookup queries the
     * server again. Keys are the JID strings exactly as passed to getLastSeen, with no
     * bare-address parsing.
     */
    private Cache<String, Date> lastSeenCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();

    private ElvavoConnectImpl connect = null;

    public ElvavoPresenceStorage(ElvavoConnectImpl connect) {
        this.connect = connect;
    }

    @Override
    public void reset() {
        presenceCache.invalidateAll();
        lastSeenCache.invalidateAll();
    }

    /**
     * Called only from a last-activity reply of zero seconds. Status is then the state name
     * "ONLINE" and type is "available".
     */
    private void setPresence(String user, String status, String type) {
        String bareAddress = ElvavoStringUtils.parseBareAddress(user);
        // An existing entry is changed in place, so a StoredPresence already returned by
        // getPresence shows the new values.
        StoredPresence presence = presenceCache.getIfPresent(bareAddress);
        if (presence == null) {
            presence = new StoredPresence();
        }

        presence.status = status;
        presence.type = type;

        presenceCache.put(bareAddress, presence);
        // Once the user counts as online, the last-seen entry under the key as given is dropped,
        // so a cached past time is not reported.
        if(isUserOnline(bareAddress)) {
            lastSeenCache.invalidate(user);
        }
    }

    void storePresence(String user, ElvavoPresence childElvavoPresence) {
        String bareAddress = ElvavoStringUtils.parseBareAddress(user);
        StoredPresence presence = presenceCache.getIfPresent(bareAddress);
        if (presence == null) {
            presence = new StoredPresence();
        }

        presence.status = childElvavoPresence.getStatus();
        // Stored as the enum name, for example "available" or "error". Only "available" counts as
        // online in isUserOnline.
        presence.type = childElvavoPresence.getType().name();
        presenceCache.put(bareAddress, presence);
        if(isUserOnline(bareAddress)) {
            lastSeenCache.invalidate(user);
        }
    }

    @Override
    public StoredPresence getPresence(String user) {
        String bareAddress = ElvavoStringUtils.parseBareAddress(user);

        // Returns the live cached object, or null when no presence is stored.
        return presenceCache.getIfPresent(bareAddress);
    }

    void removePresence(String user) {
        String bareAddress = ElvavoStringUtils.parseBareAddress(user);

        presenceCache.invalidate(bareAddress);
    }

    public boolean isUserOnline(String user) {
        String bareAddress = ElvavoStringUtils.parseBareAddress(user);
        StoredPresence storedPresence = presenceCache.getIfPresent(bareAddress);
        // Stored error presences count as offline, and so does a missing entry.
        return (storedPresence != null && ElvavoPresence.Type.available.name().equals(storedPresence.type));
    }

    @Override
    public int getLastSeen(@Nonnull String jid, @Nonnull LastSeenCallback callback) {
        return getLastSeen(jid, callback, true);
    }

    /**
     * With useCache false, both cache checks are skipped and the server is always asked. The
     * return value is NO_ERROR when answered from cache, the code from sendIQ when a query is
     * sent, or NOT_CONNECTED_SERVER when there is no channel. In that last case the callback is
     * never called.
     */
    public int getLastSeen(@Nonnull final String jid, @Nonnull final LastSeenCallback callback, boolean useCache) {
        final LastSeenCallbackWrapper callbackWrapper = new LastSeenCallbackWrapper(callback);

        if (useCache) {
            if (isUserOnline(jid)) {
                // An online user is reported with the current time.
                callbackWrapper.lastSeen(new Date(), LastSeenCallback.LastSeenState.ONLINE);
                return ElvavoError.NO_ERROR.code();
            }

            Date cacheData = lastSeenCache.getIfPresent(jid);
            if (cacheData != null) {
                callbackWrapper.lastSeen(cacheData, LastSeenCallback.LastSeenState.LAST_SEEN);
                return ElvavoError.NO_ERROR.code();
            }
        }

        final LastActivityQuery query = new LastActivityQuery();
        query.setTo(jid);

        int retCode = ElvavoError.NO_ERROR.code();
        final ElvavoChannel channel = connect.getChannel();
        if (channel != null) {
            retCode = channel.sendIQ(query, new ElvavoIQCallback() {

                @Override
                public void complete(String requestId, ElvavoIQ elvavoIQ) {
                    try {
                        LastActivityResponse response = (LastActivityResponse)elvavoIQ;
                        LastSeenCallback.LastSeenState state = LastSeenCallback.LastSeenState.LAST_SEEN;
                        long currentTime = SystemClock.getInstance().currentTimeMillis();
                        // For example, 120 seconds at a clock of 1,000,000 ms gives 880,000 ms.
                        // For -1 the date is one second ahead of now, and it is still passed along
                        // with NEVER_SEEN.
                        Date date = new Date(currentTime - response.getSeconds()*1000L);

                        if(response.getSeconds() == -1) {
                            state = LastSeenCallback.LastSeenState.NEVER_SEEN;
                        } else if (response.getSeconds() == 0) {
                            // Zero seconds means the user is active now. The user is marked
                            // available in presenceCache, so later calls are answered from cache
                            // without a query.
                            state = LastSeenCallback.LastSeenState.ONLINE;
                            ElvavoPresenceStorage.this.setPresence(jid, state.name(), ElvavoPresence.Type.available.name());
                            lastSeenCache.invalidate(jid);
                        } else {
                            lastSeenCache.put(jid, date);
                        }

                        callbackWrapper.lastSeen(date, state);
                    } catch (Exception e) {
                        Log.e("ElvavoConnect", e.getMessage(), e);
                    }
                }

                @Override
                public void error(ElvavoIQ elvavoIQ) {
                    // A failed query reports a null timestamp with the ERROR state.
                    callbackWrapper.lastSeen(null, LastSeenCallback.LastSeenState.ERROR);
                }
            });

        } else {
            Log.e("ElvavoChannel is lost!");
            retCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        return retCode;
    }

    @Override
    public void addPresenceListener(@Nonnull IElvavoPresenceListener listener) {
        presenceListeners.add(listener);
    }

    @Override
    public boolean removePresenceListener(@Nonnull IElvavoPresenceListener listener) {
        return presenceListeners.remove(listener);
    }

    Collection<IElvavoPresenceListener> getPresenceListeners() {
        // The view is read-only but backed by the set, so listeners added later are visible
        // through it.
        return Collections.unmodifiableCollection(presenceListeners);
    }

    /**
     * Helper class to intercept incoming last seen results and apply user preference on visibility
     */
    private static class LastSeenCallbackWrapper implements LastSeenCallback {

        private final LastSeenCallback callback;

        private LastSeenCallbackWrapper(@Nonnull LastSeenCallback callback) {
            this.callback = callback;
        }

        @Override
        public void lastSeen(Date timestamp, LastSeenState state) {
            switch (state) {
                case LAST_SEEN:
                    // Only LAST_SEEN is rewritten, and only when the preference is set. The
                    // timestamp still passes through unchanged, and ONLINE and ERROR are reported
                    // as they are.
                    if (ClientPreferences.LastSeenHidden.booleanValue()) {
                        state = LastSeenState.NEVER_SEEN;
                    }
                    break;
                default:
                    // pass-thru otherwise
                    break;
            }
            callback.lastSeen(timestamp, state);
        }
    }

    /**
     * Fields are package-private. Type holds a ElvavoPresence.Type name, and status may be null.
     */
    public static class StoredPresence {
        String status;
        String type;
    }
}
