/*
 * Broadcasts events to registered listeners through a supplied executor: publish queues one task
 * per event, and that task offers the event to each listener, calling handle only where matches
 * returns true.
 */
package com.m800.sdk.conference.internal.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

public class ConferenceEventCenter {

    /**
     * Copy-on-write, so listeners added or removed during a delivery leave the running loop's
     * snapshot unchanged; adding the same listener twice stores it once.
     */
    private Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private Executor executor;

    public ConferenceEventCenter(Executor executor) {
        this.executor = executor;
    }

    public void publish(final ConferenceEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    if (listener.matches(event)) {
                        listener.handle(event);
                    }
                }
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        boolean matches(ConferenceEvent event);

        void handle(ConferenceEvent event);
    }
}
