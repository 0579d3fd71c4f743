/*
 * Holds in-memory presence state for one connection: a cache of status and type per normalized
 * address, a last-seen cache whose entries expire 30 minutes after writing, and the set of
 * presence listeners. The presence handler writes and removes entries and reads the listener set.
 * isOnline reads the presence cache. queryLastSeen answers from both caches or sends a
 * last-activity query, then fills the caches from the reply. Every last-seen result passes through
 * a wrapper that can turn a known time into NEVER_SEEN.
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

public class ElvavoPresenceStorage implements ElvavoPresenceManager {

    /**
     * Type holds a presence type's enum name, which isOnline compares with available's name.
     */
    public static class StoredPresence {
        String status;
        String type;
    }

    private static class LastSeenCallbackWrapper implements LastSeenCallback {
        private final LastSeenCallback callback;

        private LastSeenCallbackWrapper(LastSeenCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLastSeen(Date lastSeen, LastSeenState state) {
            switch (state) {
                case LAST_SEEN:
                    // Only LAST_SEEN is rewritten, and the date is still passed on unchanged;
                    // ONLINE, NEVER_SEEN and ERROR pass through as they are.
                    if (ClientPreferences.lastSeenHidden.isExcluded()) {
                        state = LastSeenState.NEVER_SEEN;
                    }
                    break;
            }
            callback.onLastSeen(lastSeen, state);
        }
    }

    /**
     * A hash set, so adding a listener twice returns false and it is called once per change.
     */
    private final Set<IElvavoPresenceListener> listeners = Sets.newHashSet();
    /**
     * Has no expiry; entries leave only through removePresence or clearCaches.
     */
    private Cache<String, StoredPresence> presenceCache = CacheBuilder.newBuilder().build();
    private Cache<String, Date> lastSeenCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();

    private ElvavoConnectImpl connection = null;

    public ElvavoPresenceStorage(ElvavoConnectImpl connection) {
        this.connection = connection;
    }

    public void clearCaches() {
        presenceCache.invalidateAll();
        lastSeenCache.invalidateAll();
    }

    private void storePresence(String userJid, String status, String type) {
        String normalizedJid = ElvavoStringUtils.normalizeJid(userJid);
        // An existing entry is updated in place and put back, so a contact never has two entries.
        StoredPresence presence = presenceCache.getIfPresent(normalizedJid);
        if (presence == null) {
            presence = new StoredPresence();
        }
        presence.status = status;
        presence.type = type;
        presenceCache.put(normalizedJid, presence);
        // After the put, an available type drops any cached last-seen date, because online status
        // supersedes it.
        if (isOnline(normalizedJid)) {
            lastSeenCache.invalidate(userJid);
        }
    }

    /* package */ void storePresencePacket(String userJid, ElvavoPresence presence) {
        String normalizedJid = ElvavoStringUtils.normalizeJid(userJid);
        StoredPresence p = presenceCache.getIfPresent(normalizedJid);
        if (p == null) {
            p = new StoredPresence();
        }
        p.status = presence.getStatus();
        // The enum name is stored so that isOnline's string comparison matches available packets.
        p.type = presence.getType().name();
        presenceCache.put(normalizedJid, p);
        if (isOnline(normalizedJid)) {
            lastSeenCache.invalidate(userJid);
        }
    }

    /* package */ void removePresence(String userJid) {
        userJid = ElvavoStringUtils.normalizeJid(userJid);


        // Makes isOnline false but leaves the last-seen cache untouched, so a cached lookup can
        // still return an earlier date.
        presenceCache.invalidate(userJid);
    }

    public boolean isOnline(String userJid) {
        userJid = ElvavoStringUtils.normalizeJid(userJid);
        StoredPresence presence = presenceCache.getIfPresent(userJid);
        return presence != null
                && ElvavoPresence.Type.available.name().equals(presence.type);
    }

    /**
     * With a cache hit, the callback runs before returning NO_ERROR's code; otherwise the result
     * is the channel's sendIQ return value and the callback runs later, from the reply handler.
     */
    public int queryLastSeen(final String userJid, final LastSeenCallback callback, boolean lookupCache) {
        final LastSeenCallback wrappedCallback = new LastSeenCallbackWrapper(callback);

        if (lookupCache) {
            if (isOnline(userJid)) {
                wrappedCallback.onLastSeen(new Date(), LastSeenCallback.LastSeenState.ONLINE);
                return ElvavoError.NO_ERROR.getCode();
            }

            Date seenDate = lastSeenCache.getIfPresent(userJid);
            if (seenDate != null) {
                wrappedCallback.onLastSeen(seenDate, LastSeenCallback.LastSeenState.LAST_SEEN);
                return ElvavoError.NO_ERROR.getCode();
            }
        }

        LastActivityQuery query = new LastActivityQuery();
        query.setTo(userJid);

        ElvavoChannel channel = connection.getChannel();

        if (channel != null) {
            return channel.sendIQ(query, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String pktId, ElvavoIQ responseIQ) {
                    try {
                        LastActivityResponse lastActivity = (LastActivityResponse) responseIQ;
                        LastSeenCallback.LastSeenState state = LastSeenCallback.LastSeenState.LAST_SEEN;
                        long now = SystemClock.getInstance().now();
                        // The server reports seconds of inactivity; for example, 90 seconds with
                        // now at 1,000,000 ms gives 1,000,000 - 90,000 = 910,000 ms.
                        Date lastActiveTime = new Date(now - lastActivity.getLastActivitySeconds() * 1000L);

                        // For -1 the computed date is one second ahead of now, yet it is still
                        // passed with NEVER_SEEN.
                        if (lastActivity.getLastActivitySeconds() == -1) {
                            state = LastSeenCallback.LastSeenState.NEVER_SEEN;
                        } else if (lastActivity.getLastActivitySeconds() == 0) {
                            // Zero seconds counts as online: the contact is stored as available
                            // with status text "ONLINE", so later cached lookups answer ONLINE.
                            state = LastSeenCallback.LastSeenState.ONLINE;
                            storePresence(userJid,
                                    state.name(),
                                    ElvavoPresence.Type.available.name());
                            //Remove cache entry for previously known last seen time
                            lastSeenCache.invalidate(userJid);
                        } else {
                            // A positive inactivity time is cached for 30 minutes, saving a round
                            // trip on later cached queries.
                            lastSeenCache.put(userJid, lastActiveTime);
                        }

                        wrappedCallback.onLastSeen(lastActiveTime, state);

                    } catch (Exception e) {
                        // Any failure, such as a reply that is not a LastActivityResponse, is only
                        // logged, and the callback is not invoked.
                        Log.error("ElvavoConnect", e.getMessage(), e);
                    }
                }

                @Override
                public void onIQError(ElvavoIQ responseIQ) {
                    /**
                     * Error received while querying last seen
                     */
                    wrappedCallback.onLastSeen(null, LastSeenCallback.LastSeenState.ERROR);
                }
            });
        } else {
            // Without a channel, no query is sent and the callback is never called; only the
            // NOT_CONNECTED_SERVER code reports the failure.
            Log.error("ElvavoChannel is lost!");
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    public boolean addPresenceListener(IElvavoPresenceListener listener) {
        return listeners.add(listener);
    }

    @Override
    public boolean removePresenceListener(IElvavoPresenceListener listener) {
        return listeners.remove(listener);
    }

    Collection<IElvavoPresenceListener> getPresenceListeners() {
        // The handler gets a read-only view over the live set, so it cannot add or remove
        // listeners through it.
        return Collections.unmodifiableCollection(listeners);
    }
}
