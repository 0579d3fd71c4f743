package com.m800.sdk.conference.internal;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Configuration for a voice conference.
 */
public class ConferenceConfiguration {

    // Default configuration
    public static int defaultMaxParticipants = 20;
    /**
     * Used as the starting retryCount of each new configuration.
     */
    private static int defaultRetryCount = 3;
    private static long defaultTimeoutMillis = 600000; // 10 minutes

    // Actual configuration for this conference
    private AtomicInteger retryCount;
    /**
     * Atomic fields let threads read and set values without a lock. Only maxParticipants has a
     * setter, so the retry count and timeout keep their defaults.
     */
    private AtomicInteger maxParticipants;
    private AtomicLong timeoutMillis;

    /**
     * Copies the static defaults at construction. Changing defaultMaxParticipants afterwards
     * affects only configurations created later.
     */
    public ConferenceConfiguration() {
        this.retryCount = new AtomicInteger(defaultRetryCount);
        this.maxParticipants = new AtomicInteger(defaultMaxParticipants);
        this.timeoutMillis = new AtomicLong(defaultTimeoutMillis);
    }

    public int getRetryCount() {
        return this.retryCount.get();
    }

    public int getMaxParticipants() {
        return this.maxParticipants.get();
    }

    /**
     * Set the maximum number of allowed participants.
     *
     * @param maxParticipants The maximum number of allowed participants
     */
    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants.set(maxParticipants);
    }

    /**
     * Retrieve the timeout
     *
     * @return Timeout in milliseconds
     */
    public long getTimeoutMillis() {
        return this.timeoutMillis.get();
    }
}
