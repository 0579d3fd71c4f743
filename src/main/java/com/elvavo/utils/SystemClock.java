package com.elvavo.utils;

/**
 * The server's clock: the device clock corrected by the offset of the last server time set.
 * Until a server time is set, now() is the device time.
 */
public final class SystemClock {

    private static final SystemClock sInstance = new SystemClock();

    private volatile long mOffsetMillis;

    private SystemClock() {
    }

    public static SystemClock getInstance() {
        return sInstance;
    }

    public void setCurrentTime(long serverTimeMillis) {
        mOffsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public long now() {
        return System.currentTimeMillis() + mOffsetMillis;
    }
}
