/*
 * Routes an event to the one listener registered for its exact runtime class. register keeps a
 * single listener per class, replacing any earlier one; dispatch finds it and does nothing when
 * none is found.
 */
package com.m800.sdk.conference.internal.event;

import java.util.HashMap;
import java.util.Map;

public class ConferenceEventHandler {

    private Map<Class<? extends ConferenceEvent>, EventPair<?>> handlers = new HashMap<Class<? extends ConferenceEvent>, EventPair<?>>();

    public <Type extends ConferenceEvent> void register(Class<Type> eventClass, OnEventListener<Type> listener) {
        handlers.put(eventClass, new EventPair<Type>(eventClass, listener));
    }

    public boolean hasHandler(ConferenceEvent event) {
        for (Class<? extends ConferenceEvent> _class : handlers.keySet()) {
            // isInstance also accepts subclasses, unlike dispatch's exact-class lookup, so true
            // here does not guarantee that dispatch calls a listener.
            if (_class.isInstance(event)) {
                return true;
            }
        }

        return false;
    }

    public void dispatch(ConferenceEvent event) {
        EventPair<?> eventPair = handlers.get(event.getClass());
        if (eventPair != null) {
            eventPair.invoke(event);
        }
    }

    private static class EventPair<Type extends ConferenceEvent> {
        private Class<Type> eventClass;
        private OnEventListener<Type> listener;

        EventPair(Class<Type> eventClass, OnEventListener<Type> listener) {
            this.eventClass = eventClass;
            this.listener = listener;
        }

        void invoke(ConferenceEvent event) {
            // The cast cannot fail, because dispatch only picks this pair for events whose class
            // is exactly eventClass.
            listener.onEvent(eventClass.cast(event));
        }
    }
}
