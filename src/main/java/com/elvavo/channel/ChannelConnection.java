/*
 * Abstract base that adds registries for creation and connection listeners on top of the packet
 * listener store it extends. CopyOnWriteArraySet ignores listeners that are already registered and
 * lets listeners be added while the set is being iterated. The getters return read-only views that
 * still show later additions. reset clears both registries after the superclass reset runs.
 * Subclasses must supply the ChannelConfiguration.
 */
package com.elvavo.channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class ChannelConnection extends ChannelPacketListenerStore {

    private final Set<ChannelCreationListener> creationListeners = new CopyOnWriteArraySet<ChannelCreationListener>();

    private final Set<ChannelConnectionListener> connectionListeners = new CopyOnWriteArraySet<ChannelConnectionListener>();

    public ChannelConnection() {
    }

    public void addCreationListener(ChannelCreationListener creationListener) {
        creationListeners.add(creationListener);
    }

    Collection<ChannelCreationListener> getCreationListeners() {
        return Collections.unmodifiableCollection(creationListeners);
    }


    public void addConnectionListener(ChannelConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public Collection<ChannelConnectionListener> getConnectionListeners() {
        return Collections.unmodifiableCollection(connectionListeners);
    }

    @Override
    protected void reset() {
        // The superclass reset runs first, then both listener sets are emptied.
        super.reset();
        creationListeners.clear();
        connectionListeners.clear();
    }

    public abstract ChannelConfiguration getConfiguration();
}
