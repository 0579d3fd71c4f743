/*
 * Remembers when string keys were last recorded, keeps at most ten entries, and answers whether a
 * key was recorded less than thirty seconds ago.
 */
package com.elvavo.chat.message.filter;

import java.util.Map;
import java.util.TreeMap;

class MessageCacheStore {
    private final int MIN_CACHE_SIZE = 10;
    private final long CACHE_TIME_TO_LIVE = 30 * 1000L;

    private final TreeMap<String, Long> timestamps = new TreeMap<>();

    void record(String key) {
        // At ten entries the earliest-recorded key is removed before the new put.
        if (timestamps.size() >= MIN_CACHE_SIZE) {
            String oldestKey = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
                // Strict less-than keeps the first of tied timestamps, and TreeMap iterates in key
                // order, so among keys recorded in the same millisecond the smallest key is
                // evicted.
                if (entry.getValue() < oldestTime) {
                    oldestTime = entry.getValue();
                    oldestKey = entry.getKey();
                }
            }
            timestamps.remove(oldestKey);
        }
        timestamps.put(key, System.currentTimeMillis());
    }

    boolean wasRecentlySeen(String key) {
        Long timestamp = timestamps.get(key);
        if (timestamp == null) {
            return false;
        }

        // Entries past the time to live stay in the map until evicted. For example, a key recorded
        // at 1000 ms and checked at 30999 ms gives 29999 < 30000, which is true; checked at 31000
        // ms it is false.
        return System.currentTimeMillis() - timestamp < CACHE_TIME_TO_LIVE;
    }
}
