/*
 * Holds the call engine's provisioning values, assembled through the nested Builder and read
 * through getters. build copies the staged allocation list into an unmodifiable list, so the list
 * from getAllocations rejects changes with UnsupportedOperationException, and later builder calls
 * cannot alter an object already built.
 */
package com.m800.sdk.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call engine provisioning of the signed-up user: its SBC allocations and the stored VoIP settings.
 */
public class M800ProvisionInformation {
    /**
     * Starts empty, so a builder that never sets allocations builds an empty list rather than
     * null.
     */
    private List<M800Allocation> allocations = new ArrayList<>();
    private String iceSettings;
    /**
     * Kept as the raw string; getPacketLossThreshold parses it on each call and never stores the
     * number.
     */
    private String packetLossThreshold;
    private boolean iceEnabled;
    private String codecSettings;

    private M800ProvisionInformation() {
    }

    public List<M800Allocation> getAllocations() {
        return allocations;
    }

    public String getIceSettings() {
        return iceSettings;
    }

    /**
     * The stored setting parsed as a number; a missing or non-numeric value gives 0.
     */
    public int getPacketLossThreshold() {
        if (packetLossThreshold != null) {
            try {
                // Surrounding spaces are trimmed, so " 15 " gives 15, while "1.5" or "abc" throws
                // NumberFormatException and falls through to 0.
                return Integer.parseInt(packetLossThreshold.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public boolean isIceEnabled() {
        return iceEnabled;
    }

    public String getCodecSettings() {
        return codecSettings;
    }

    public static class Builder {
        private final M800ProvisionInformation info = new M800ProvisionInformation();

        public Builder setAllocations(List<M800Allocation> val) {
            // A null list becomes empty and any other list is copied, so the caller can change its
            // own list afterwards without affecting the builder.
            info.allocations = val == null ? new ArrayList<M800Allocation>() : new ArrayList<>(val);
            return this;
        }

        public Builder setIceSettings(String val) {
            info.iceSettings = val;
            return this;
        }

        public Builder setPacketLossThreshold(String val) {
            info.packetLossThreshold = val;
            return this;
        }

        public Builder setIceEnabled(boolean val) {
            info.iceEnabled = val;
            return this;
        }

        public Builder setCodecSettings(String val) {
            info.codecSettings = val;
            return this;
        }

        public M800ProvisionInformation build() {
            M800ProvisionInformation result = new M800ProvisionInformation();
            result.allocations = Collections.unmodifiableList(new ArrayList<>(info.allocations));
            result.iceSettings = info.iceSettings;
            result.packetLossThreshold = info.packetLossThreshold;
            result.iceEnabled = info.iceEnabled;
            result.codecSettings = info.codecSettings;
            return result;
        }
    }
}
