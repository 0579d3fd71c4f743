/*
 * Keeps packet listeners in concurrent maps keyed by the listener instance, each paired with its
 * filter in a ListenerWrapper. Dispatching threads can iterate over them while others add or
 * remove entries. A null listener makes Preconditions throw NullPointerException. tempListeners is
 * only ever cleared here.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.Log;
import com.elvavo.connect.object.IElvavoPacketListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.filter.PacketFilter;

abstract class ChannelPacketListenerStore {
    private static final String TAG = "ChannelPacketListenerStore";

    private final Map<IElvavoPacketListener, ListenerWrapper> tempListeners = new ConcurrentHashMap<IElvavoPacketListener, ListenerWrapper>();
    private final Map<IElvavoPacketListener, ListenerWrapper> listeners = new ConcurrentHashMap<IElvavoPacketListener, ListenerWrapper>();

    public ChannelPacketListenerStore() {
    }

    /**
     * A listener already present keeps its first wrapper: adding L with filter f1 and then with f2
     * leaves f1 in place.
     */
    private void addListener(final IElvavoPacketListener listener, final PacketFilter filter, final Map<IElvavoPacketListener, ListenerWrapper> store) {
        Preconditions.checkNotNull(listener, "listener cannot be null");

        if (store == null) {
            return;
        }

        if (store.containsKey(listener)) {
            Log.debug(TAG, "listener already existed:" + listener.toString());
        } else {
            ListenerWrapper wrapper = new ListenerWrapper(listener, filter);
            store.put(listener, wrapper);
        }
    }

    private void removeListener(final IElvavoPacketListener listener, final Map<IElvavoPacketListener, ListenerWrapper> store) {
        Preconditions.checkNotNull(listener, "listener cannot be null");

        if (store != null) {
            store.remove(listener);
        }
    }

    public void clear() {
        tempListeners.clear();
        listeners.clear();
    }

    public void addListener(final IElvavoPacketListener listener, final PacketFilter filter) {
        addListener(listener, filter, listeners);
    }

    public void removeListener(final IElvavoPacketListener listener) {
        removeListener(listener, listeners);
    }

    /**
     * Returns the live map, not a copy. Iteration during changes is weakly consistent, as
     * ConcurrentHashMap allows.
     */
    Map<IElvavoPacketListener, ListenerWrapper> getListeners() {
        return listeners;
    }

    protected void reset() {
        clear();
    }
}
