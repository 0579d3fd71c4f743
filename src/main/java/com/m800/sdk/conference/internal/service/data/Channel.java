/*
 * Holds one media channel's type and direction as raw strings, filled by Jackson from the "type"
 * and "direction" JSON keys; Channels later maps them to domain enums.
 */
package com.m800.sdk.conference.internal.service.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Channel {
    private String mType;
    private String mDirection;

    public Channel() {
    }

    public String getType() {
        return mType;
    }

    @JsonProperty("type")
    public void setType(String type) {
        mType = type;
    }

    public String getDirection() {
        return mDirection;
    }

    @JsonProperty("direction")
    public void setDirection(String direction) {
        mDirection = direction;
    }
}
