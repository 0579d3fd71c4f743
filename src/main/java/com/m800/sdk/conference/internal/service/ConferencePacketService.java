/*
 * Listens on the SDK connection for presence, message and IQ packets and turns them into
 * conference events on the event center. start registers three listeners, one per packet type
 * filter, and stop removes them. The started flag ties the two together. Presences are accepted
 * only from the conference host of the current carrier, and messages go through every message
 * mapper. An ongoing-conference IQ becomes an OngoingConferenceEvent carrying SBC info.
 */
package com.m800.sdk.conference.internal.service;

import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.conference.internal.SbcInfo;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.OngoingConferenceEvent;
import com.m800.sdk.conference.internal.factory.EventMapperFactory;
import com.m800.sdk.conference.internal.service.iq.request.OngoingConferenceRequest;
import com.m800.sdk.conference.internal.service.message.MessageEventMapper;
import com.m800.sdk.conference.internal.service.presence.PresenceEventMapper;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.filter.ElvavoPacketTypeFilter;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;

public class ConferencePacketService {

    private static final String TAG = ConferencePacketService.class.getSimpleName();

    private M800SDKInternal sdk;
    private Logger logger;
    private ConferenceEventCenter eventCenter;

    private boolean started = false;
    private PresenceListener presenceListener;
    private MessageListener messageListener;
    private IqListener iqListener;
    /**
     * Each set is built once in the constructor from the factory. For each packet every mapper is
     * asked and every non-null event is published, so one packet can produce several events.
     */
    private Set<MessageEventMapper> messageMappers;
    private Set<PresenceEventMapper> presenceMappers;

    public ConferencePacketService(M800SDKInternal sdk,
                                   ConferenceEventCenter eventCenter,
                                   EventMapperFactory eventMapperFactory,
                                   Logger logger) {

        this.logger = logger;
        this.eventCenter = eventCenter;
        this.sdk = sdk;

        // Listeners
        presenceListener = new PresenceListener();
        messageListener = new MessageListener();
        iqListener = new IqListener();

        // Event mappers
        messageMappers = new HashSet<>();
        messageMappers.add(eventMapperFactory.createMediaConferenceEventMapper());
        messageMappers.add(eventMapperFactory.createJoinedConferenceEventMapper());

        presenceMappers = new HashSet<>();
        presenceMappers.add(eventMapperFactory.createParticipantPresenceEventMapper());
    }

    /**
     * Registers a packet extension provider with the SDK, unlike MimsServiceImpl.registerProvider,
     * which registers an IQ provider.
     */
    public void registerProvider(String element, String namespace, PacketExtensionProvider packetExtensionProvider) {
        sdk.addExtensionProvider(element, namespace, packetExtensionProvider);
    }

    /**
     * Does nothing when already started or when the SDK is not connected. In the second case
     * started stays false, so calling start again after connecting registers the listeners.
     */
    public void start() {
        if (!started && sdk.isConnected()) {
            sdk.registerPacketListener(presenceListener, new ElvavoPacketTypeFilter(Presence.class));
            sdk.registerPacketListener(messageListener, new ElvavoPacketTypeFilter(Message.class));
            sdk.registerPacketListener(iqListener, new ElvavoPacketTypeFilter(ElvavoIQ.class));
            started = true;
        }
    }

    /**
     * started is cleared before the listeners are removed. A later start registers the same
     * listener objects again.
     */
    public void stop() {
        if (started) {
            started = false;
            sdk.removePacketListener(presenceListener);
            sdk.removePacketListener(messageListener);
            sdk.removePacketListener(iqListener);
        }
    }

    public boolean isStarted() {
        return started;
    }

    void handlePresence(ElvavoPresence presence) {
        logger.logInfo(TAG, "presence:" + presence.getStatus());

        String from = presence.getFrom();
        // Splitting on @ gives two parts only when the address has a single @. Zero or several
        // leave correctCarrier false.
        String[] participantAddress = from.split("@");
        boolean correctCarrier = false;
        String roomId = null;

        if (participantAddress.length == 2) {
            roomId = participantAddress[0];
            correctCarrier = participantAddress[1].equals("conf." + sdk.getSDK().getCarrier());
        }

        if (correctCarrier) {
            for (PresenceEventMapper presenceEventMapper : presenceMappers) {
                ConferenceEvent event = presenceEventMapper.toConferenceEvent(presence, roomId);

                if (event != null) {
                    eventCenter.publish(event);
                }
            }
        }
    }

    /**
     * Unlike presences, messages are not filtered by sender, and each mapper decides whether a
     * packet is its own.
     */
    void handleMessage(Packet packet) {
        for (MessageEventMapper messageEventMapper : messageMappers) {
            ConferenceEvent event = messageEventMapper.toConferenceEvent(packet);

            if (event != null) {
                eventCenter.publish(event);
            }
        }
    }

    /**
     * The request's region and session id go into the SBC info, with the allocations built from the
     * SBC address, port and protocol.
     */
    void handleOngoingConference(OngoingConferenceRequest request) {
        SbcInfo sbcInfo = new SbcInfo.Builder()
                .setRegion(request.getRegion())
                .setSessionId(request.getSessionId())
                .addAllAllocations(request.getAddress(), request.getPort(), request.getProtocol())
                .build();

        OngoingConferenceEvent event = new OngoingConferenceEvent(request.getGroupId(), sbcInfo, request.getMedia());
        eventCenter.publish(event);
    }

    /**
     * The listener is filtered to Presence, but the cast still relies on the instanceof check, and
     * other packet objects are ignored.
     */
    private class PresenceListener implements IElvavoPacketListener {
        @Override
        public void onPacketReceived(String s, IElvavoPacket iElvavoPacket) {
            if (iElvavoPacket instanceof ElvavoPresence) {
                handlePresence((ElvavoPresence) iElvavoPacket);
            }
        }
    }

    private class MessageListener implements IElvavoPacketListener {
        @Override
        public void onPacketReceived(String s, IElvavoPacket iElvavoPacket) {
            // Casts without a check. The listener is registered with a Message type filter.
            handleMessage((Packet) iElvavoPacket);
        }
    }

    private class IqListener implements IElvavoPacketListener {
        @Override
        public void onPacketReceived(String s, IElvavoPacket iElvavoPacket) {
            // The IQ filter accepts any ElvavoIQ. Only an OngoingConferenceRequest, produced by
            // ConferenceIQProvider, is acted on here.
            if (iElvavoPacket instanceof OngoingConferenceRequest) {
                handleOngoingConference((OngoingConferenceRequest) iElvavoPacket);
            }
        }
    }
}
