/*
 * Jackson binding for the "member" JSON array; the list stays null when that key is absent, and
 * ConferenceChannels checks for that case.
 */
package com.m800.sdk.conference.internal.service.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Members {
    private List<Member> mMembers;

    public Members() {

    }

    public List<Member> getMembers() {
        return mMembers;
    }

    @JsonProperty("member")
    public void setMembers(List<Member> members) {
        this.mMembers = members;
    }
}
