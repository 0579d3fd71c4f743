package com.m800.sdk.common;

/**
 * One SBC allocation of the signed-up user, built from the stored instance allocations.
 */
public class M800Allocation {
    private String host;
    private int port = 5222;
    private String domain;
    private String resource;
    private String token;

    private M800Allocation() {
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public String getToken() {
        return token;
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

        public Builder setDomain(String val) {
            allocation.domain = val;
            return this;
        }

        public Builder setResource(String val) {
            allocation.resource = val;
            return this;
        }

        public Builder setToken(String val) {
            allocation.token = val;
            return this;
        }

        public M800Allocation build() {
            M800Allocation result = new M800Allocation();
            result.host = allocation.host;
            result.port = allocation.port;
            result.domain = allocation.domain;
            result.resource = allocation.resource;
            result.token = allocation.token;
            return result;
        }
    }
}
