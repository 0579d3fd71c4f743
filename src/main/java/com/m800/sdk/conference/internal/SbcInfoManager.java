/*
 * Keeps one SbcInfo per conference id together with an expiry time, stamped when it is set as the
 * current time plus the configured timeout; lookups treat expired records as absent.
 */
package com.m800.sdk.conference.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Temporary SBC info store.
 *
 * SBC info expires after the configured timeout period.
 */
public class SbcInfoManager {
    /**
     * key is the conference id
     */
    Map<String, SbcInfoRecord> sbcInfoRecords = new ConcurrentHashMap<>();

    private ConferenceConfiguration configuration;

    public SbcInfoManager(ConferenceConfiguration configuration) {
        this.configuration = configuration;
    }

    public SbcInfo getSbcInfo(String conferenceId) {
        long now = System.currentTimeMillis();
        SbcInfoRecord record = sbcInfoRecords.get(conferenceId);
        // Expiry is inclusive: a record set at 1000 ms with a 500 ms timeout expires at 1500, and
        // a lookup at 1500 returns null. Expired records stay in the map until they are replaced
        // or removed by setting null.
        if (record == null || now >= record.expiresAt) {
            return null;
        } else {
            return record.info;
        }
    }

    public void setSbcInfo(String conferenceId, SbcInfo sbcInfo) {
        if (sbcInfo != null) {
            long expiresAt = System.currentTimeMillis() + configuration.getTimeoutMillis();
            sbcInfoRecords.put(conferenceId, new SbcInfoRecord(expiresAt, sbcInfo));
        } else {
            sbcInfoRecords.remove(conferenceId);
        }
    }

    static class SbcInfoRecord {
        private long expiresAt;
        private SbcInfo info;

        public SbcInfoRecord(long expiresAt, SbcInfo info) {
            this.expiresAt = expiresAt;
            this.info = info;
        }
    }
}
