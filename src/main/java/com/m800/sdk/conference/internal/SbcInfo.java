/*
 * Holds the connection details for one conference: a region, a session id and a list of
 * allocations, each being a host, a port and a protocol tagged with a type and a priority label.
 * Instances come only from the single-use Builder. Its add methods append allocations in the order
 * they are called, and build checks that all three parts are present.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.call.M800CallEngineConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SbcInfo {

    private String region;

    private String sessionId;

    /**
     * Package-private and mutable, while getAllocations hands out a read-only view of this same
     * list, so callers see later additions but cannot add anything themselves.
     */
    List<M800CallEngineConfiguration.Allocation> allocations =
        new ArrayList<M800CallEngineConfiguration.Allocation>();

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private SbcInfo() {

    }

    public List<M800CallEngineConfiguration.Allocation> getAllocations() {
        return Collections.unmodifiableList(allocations);
    }

    public String getRegion() {
        return region;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {

        /**
         * The builder fills this one instance in place; build hands it out and sets this field to
         * null, after which any set or add call throws NullPointerException and a second build
         * throws IllegalStateException.
         */
        private SbcInfo sbcInfo = new SbcInfo();

        public Builder setRegion(String region) {
            this.sbcInfo.region = region;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sbcInfo.sessionId = sessionId;
            return this;
        }

        /**
         * The four public add methods all go through here. They differ only in the type and
         * priority labels passed to the allocation.
         */
        private Builder addAllocation(String host, int port, String protocol, String type, String priority) {
            M800CallEngineConfiguration.Allocation allocation
                = new M800CallEngineConfiguration.Allocation.Builder()
                .setHost(host)
                .setPort(port)
                .setProtocol(protocol)
                .setPriority(priority)
                .setType(type)
                .build();
            this.sbcInfo.allocations.add(allocation);
            return this;
        }

        public Builder addPushAllocation(String host, int port, String protocol) {
            return addAllocation(host, port, protocol, "com.elvavo.resource.sbc.push", "MAIN");
        }

        public Builder addPushFallbackAllocation(String host, int port, String protocol) {
            return addAllocation(host, port, protocol, "com.elvavo.resource.sbc.push", "FALLBACK");
        }

        public Builder addSbcAllocation(String host, int port, String protocol) {
            return addAllocation(host, port, protocol, "com.elvavo.resource.sbc", "MAIN");
        }

        public Builder addSbcFallbackAllocation(String host, int port, String protocol) {
            return addAllocation(host, port, protocol, "com.elvavo.resource.sbc", "FALLBACK");
        }

        /**
         * Adds four allocations with the same endpoint, in this order: sbc MAIN, sbc FALLBACK,
         * push MAIN, push FALLBACK; calling it twice appends eight.
         */
        public Builder addAllAllocations(String host, int port, String protocol) {
            return addSbcAllocation(host, port, protocol)
                .addSbcFallbackAllocation(host, port, protocol)
                .addPushAllocation(host, port, protocol)
                .addPushFallbackAllocation(host, port, protocol);
        }

        public SbcInfo build() {
            if (sbcInfo == null) {
                throw new IllegalStateException("cannot build again!");
            }

            // Requires region, session id and at least one allocation. When this check fails the
            // reference is kept, so the builder stays usable.
            if (sbcInfo.region == null || sbcInfo.sessionId == null || sbcInfo.allocations.size() == 0) {
                throw new IllegalArgumentException("missing arguments to build sbc info");
            }

            // Clearing the reference makes the builder single-use, so nothing can change the
            // returned instance through the builder.
            SbcInfo builtInfo = this.sbcInfo;
            this.sbcInfo = null;
            return builtInfo;
        }
    }
}
