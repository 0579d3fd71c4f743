package com.m800.sdk.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call engine provisioning of the signed-up user: its SBC allocations and the stored VoIP settings.
 */
public class M800ProvisionInformation {
    private List<M800Allocation> allocations = new ArrayList<>();
    private String server;
    private String version;
    private boolean enabled;
    private String region;

    private M800ProvisionInformation() {
    }

    public List<M800Allocation> getAllocations() {
        return allocations;
    }

    public String getServer() {
        return server;
    }

    /**
     * The stored setting parsed as a number; a missing or non-numeric value gives 0.
     */
    public int getVersion() {
        if (version != null) {
            try {
                return Integer.parseInt(version.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getRegion() {
        return region;
    }

    public static class Builder {
        private final M800ProvisionInformation info = new M800ProvisionInformation();

        public Builder setAllocations(List<M800Allocation> val) {
            info.allocations = val == null ? new ArrayList<M800Allocation>() : new ArrayList<>(val);
            return this;
        }

        public Builder setServer(String val) {
            info.server = val;
            return this;
        }

        public Builder setVersion(String val) {
            info.version = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            info.enabled = val;
            return this;
        }

        public Builder setRegion(String val) {
            info.region = val;
            return this;
        }

        public M800ProvisionInformation build() {
            M800ProvisionInformation result = new M800ProvisionInformation();
            result.allocations = Collections.unmodifiableList(new ArrayList<>(info.allocations));
            result.server = info.server;
            result.version = info.version;
            result.enabled = info.enabled;
            result.region = info.region;
            return result;
        }
    }
}
