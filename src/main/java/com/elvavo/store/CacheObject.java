package com.elvavo.store;

import android.os.SystemClock;

/**
 * Holds a value and the SystemClock.elapsedRealtime reading taken when it was created.
 */
class CacheObject {
    public final Object value;
    public final long creationTime;

    public CacheObject(Object value) {
        creationTime = SystemClock.elapsedRealtime();
        this.value = value;
    }

    /**
     * True while less than expireInterval ms of that elapsed-realtime clock has passed. For example,
     * created at 1000 and checked at 1400 with an interval of 500 is still fresh.
     */
    public boolean isFresh(long expireInterval) {
        long currentTime = SystemClock.elapsedRealtime();
        return (currentTime - creationTime) < expireInterval;
    }
}
