package com.m800.sdk.conference.internal.service.iq.request;

import com.m800.sdk.conference.internal.service.extension.ConferenceChatGroup;
import com.elvavo.chat.packet.GroupCreateRequest;

/**
 * Group create request whose group also carries the preset conference channels.
 */
public class ConferenceGroupCreateRequest extends GroupCreateRequest {

    public ConferenceGroupCreateRequest(ConferenceChatGroup group) {
        super(group);
    }
}
