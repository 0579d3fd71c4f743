/*
 * Keeps per-message debug logs in memory and writes them all to the debug log on request.
 */
package com.elvavo.elvavo.utils;

import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.util.Date;
import java.util.Map;

public class TestUtils {

    public static class ElvavoChatRoomTestUtils {

        /**
         * Outer key is a message id and the inner map goes from epoch-millisecond timestamp to log
         * text; the linked map keeps ids in insertion order for dumpLogs.
         */
        public static Map<String, Map<Long, String>> messageLogs = Maps
                .newLinkedHashMap();

        public static void dumpLogs() {
            for (String id : messageLogs.keySet()) {
                Map<Long, String> log = messageLogs.get(id);
                for (Long timestamp : log.keySet()) {
                    String message = log.get(timestamp);
                    Log.debug("Timestamp:[" + new Date(timestamp).toLocaleString() + "] messageId:" + id
                            + " log:" + message);
                }
            }
        }
    }
}
