/*
 * Jackson-bound holder for one SBC's address, port and protocol, filled through the setters; any
 * other JSON fields are ignored.
 */
package com.m800.sdk.conference.internal.service.iq.response.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One SBC of a conference session, from the join response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SbcConnection {
    private String address;
    /**
     * If the JSON has no port, this primitive stays 0 rather than null.
     */
    private int port;
    private String protocol;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
