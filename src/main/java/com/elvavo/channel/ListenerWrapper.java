/*
 * Turns a Smack packet into an IElvavoPacket and hands it to one listener if the filter allows it,
 * reporting whether delivery happened. Presence becomes ElvavoPresence, Message becomes a
 * MessageWrapper, packets that already implement IElvavoPacket pass unchanged, and other IQs
 * become ElvavoIQ. The SSO and SASL classes listed in packetTypes are dropped without logging, and
 * any other unknown packet is dropped with an error log.
 */
package com.elvavo.channel;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Pairs a listener with an optional filter and converts accepted Smack packets to IElvavoPacket
 * before delivery.
 */
public class ListenerWrapper {
    private static final String TAG = "ListenerWrapper";
    public IElvavoPacketListener listener;
    public PacketFilter filter;

    /**
     * Classes of packets that have no IElvavoPacket form and are expected on the connection, so
     * dropping them is not logged.
     */
    private static final Set<Class<? extends Packet>> packetTypes = new HashSet<Class<? extends Packet>>();

    static {
        packetTypes.add(ElvavoSSOPacket.class);
        packetTypes.add(SASLMechanism.Success.class);
        packetTypes.add(SASLMechanism.SASLFailure.class);
        packetTypes.add(SASLMechanism.Challenge.class);
        packetTypes.add(SASLMechanism.Response.class);
    }

    public ListenerWrapper(IElvavoPacketListener listener, PacketFilter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    /**
     * Returns true only when the filter accepts (a null filter accepts everything) and the packet
     * converts. A SASL Success packet with a null filter returns false with no log. An unlisted
     * non-IQ Packet subclass returns false and logs its ID.
     */
    public boolean dispatch(String requestID, Packet packet) {
        if ((filter == null) || filter.accept(packet)) {
            IElvavoPacket elvavoPacket = null;

            // Order matters. Presence and Message are always wrapped, and IElvavoPacket is checked
            // before IQ so a ElvavoIQ is passed on as is, not wrapped again.
            if (packet instanceof Presence) {
                elvavoPacket = new ElvavoPresence((Presence) packet);
            } else if (packet instanceof Message) {
                Message message = (Message) packet;
                elvavoPacket = new MessageWrapper(message);
            } else if (packet instanceof IElvavoPacket) {
                elvavoPacket = (IElvavoPacket) packet;
            } else if (packet instanceof IQ) {
                elvavoPacket = new ElvavoIQ((IQ) packet);
            } else {
                // An instance of a subclass of a listed class also counts, because isInstance is
                // used.
                boolean hasType = false;
                for (Class<? extends Packet> type : packetTypes) {
                    if (type.isInstance(packet)) {
                        hasType = true;
                        break;
                    }
                }
                if (!hasType) {
                    Log.error(TAG, "The packet is not IElvavoPacket, need to implement: " + packet.getPacketID());
                }
            }
            if (elvavoPacket != null) {
                listener.onPacketReceived(requestID, elvavoPacket);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Copy of a Message exposed as IElvavoPacket. toXML throws, so the wrapper can't be serialized
     * for sending.
     */
    private static class MessageWrapper extends Packet implements IElvavoPacket {

        private MessageWrapper(final Message packet) {
            super(packet);
        }

        /**
         * Maps the Smack XMPPError to ElvavoPacketError, or returns null when the message carries
         * no error.
         */
        @Override
        public ElvavoPacketError getPacketError() {
            XMPPError error = getError();
            if (error == null)
                return null;
            else
                return new ElvavoPacketError(error);
        }

        @Override
        public CharSequence toXML() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Logs that print this wrapper show the packet ID.
            return getPacketID();
        }
    }
}
