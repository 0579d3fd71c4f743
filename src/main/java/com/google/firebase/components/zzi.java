/*
 * Task that zzh.publish hands to each subscriber's executor; running it calls zzh.access$1100,
 * which invokes the entry's handler with the stored event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class zzi implements Runnable {
    private final Map.Entry a;
    private final Event b;

    private zzi(Map.Entry entry, Event event) {
        this.a = entry;
        this.b = event;
    }

    public static Runnable a(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public final void run() {
        zzh.access$1100(this.a, this.b);
    }
}
