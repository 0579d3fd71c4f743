/*
 * Jackson fills the region, session id and SBC list through the setters and skips any other fields
 * in the JSON.
 */
package com.m800.sdk.conference.internal.service.iq.response.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * JSON body of the join response: the region, the conference session id and its SBCs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SbcInfoResponse {
    private String region;
    private String sessionId;
    /**
     * Stays null when the JSON has no sbcConnections, so callers must check it before iterating;
     * an empty JSON array gives an empty list.
     */
    private List<SbcConnection> sbcConnections;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<SbcConnection> getSbcConnections() {
        return sbcConnections;
    }

    public void setSbcConnections(List<SbcConnection> sbcConnections) {
        this.sbcConnections = sbcConnections;
    }
}
