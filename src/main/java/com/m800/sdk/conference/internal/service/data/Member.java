/*
 * One conference member as bound by Jackson: the "jid" key gives the member's id string and the
 * "channels" object gives its Channels, which ConferenceChannels turns into that member's media
 * list.
 */
package com.m800.sdk.conference.internal.service.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Member {
    private String mJid;
    private Channels mChannels;

    public Member() {
    }

    public String getJid() {
        return mJid;
    }

    @JsonProperty("jid")
    public void setJid(String jid) {
        mJid = jid;
    }

    public Channels getChannels() {
        return mChannels;
    }

    @JsonProperty("channels")
    public void setChannels(Channels channels) {
        mChannels = channels;
    }
}
