/*
 * Builds an outgoing request whose IQ type is chosen by its body, so each request kind decides
 * between get and set in one place. Body subclasses hold only their own JSON fields. toChannels
 * gives them one shared conversion from domain media channels to the wire channel list.
 */
package com.m800.sdk.conference.internal.service.iq.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.m800.sdk.M800SDK;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.data.Channel;
import com.m800.sdk.conference.internal.service.data.Channels;
import com.elvavo.channel.packet.ElvavoRequest;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;

/**
 * Conference (MIMS) request: the body is sent as JSON, typed by "@type", inside an elvavo-request
 * element in the urn:elvavo:conference namespace, addressed to the carrier's conference service.
 * Queries are sent as get, changes as set.
 */
public class ConferenceRequest extends ElvavoRequest {

    public ConferenceRequest(Body body) {
        super(body);
        // Set after super so that the body, not the base request, fixes the IQ type; a body's
        // getIQType must therefore already work while the request is being constructed.
        setType(body.getIQType());
    }

    @Override
    public String getRecipient() {
        // Built again on every call from the SDK singleton's current carrier; for example, carrier
        // "c1" gives "conf.c1".
        return "conf." + M800SDK.getInstance().getCarrier();
    }

    @Override
    protected String getChildNameSpace() {
        return "urn:elvavo:conference";
    }

    @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@type", use = JsonTypeInfo.Id.NAME)
    public static abstract class Body {

        /**
         * Left out of the JSON, so the IQ type only steers the stanza and never appears in the
         * body.
         */
        @JsonIgnore
        public abstract IQ.Type getIQType();

        /**
         * Keeps the input order and copies each channel's type and direction by name. An empty
         * list gives an empty Channels; a null list throws NullPointerException in the loop.
         */
        protected static Channels toChannels(List<DomainConferenceMediaChannel> mediaChannels) {
            List<Channel> channelList = new ArrayList<>();
            for (DomainConferenceMediaChannel mediaChannel : mediaChannels) {
                Channel channel = new Channel();
                channel.setType(mediaChannel.getType().getName());
                channel.setDirection(mediaChannel.getDirection().getName());
                channelList.add(channel);
            }
            Channels channels = new Channels();
            channels.setChannels(channelList);
            return channels;
        }
    }
}
