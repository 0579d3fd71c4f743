/*
 * Describes one server allocation: host, port, protocol, type and priority, readable only through
 * getters. The private constructor leaves the nested Builder as the only way to create one. The
 * builder stages values in its own instance, and build copies them into a new object, so setter
 * calls after build leave allocations already built unchanged.
 */
package com.m800.sdk.common;

/**
 * One SBC allocation of the signed-up user, built from the stored instance allocations.
 */
public class M800Allocation {
    private String host;
    /**
     * Used when setPort is never called, while the other fields stay null unless set.
     */
    private int port = 5222;
    private String protocol;
    private String type;
    private String priority;

    private M800Allocation() {
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getType() {
        return type;
    }

    public String getPriority() {
        return priority;
    }

    public static class Builder {
        private final M800Allocation allocation = new M800Allocation();

        public Builder setHost(String val) {
            allocation.host = val;
            return this;
        }

        public Builder setPort(int val) {
            allocation.port = val;
            return this;
        }

        public Builder setProtocol(String val) {
            allocation.protocol = val;
            return this;
        }

        public Builder setType(String val) {
            allocation.type = val;
            return this;
        }

        public Builder setPriority(String val) {
            allocation.priority = val;
            return this;
        }

        public M800Allocation build() {
            M800Allocation result = new M800Allocation();
            result.host = allocation.host;
            result.port = allocation.port;
            result.protocol = allocation.protocol;
            result.type = allocation.type;
            result.priority = allocation.priority;
            return result;
        }
    }
}
