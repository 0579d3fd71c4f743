/*
 * Sends IQ, presence, offline-fetch and message packets over the connection from getConnection,
 * always on the getExecutor thread pool. Each send method returns a code at once: NO_ERROR once
 * the work is queued, or an error code when a check fails first. When a listener is given,
 * doSendPacket adds an InternalPacketListener to the connection with a filter (the packet ID by
 * default, a receipt match for messages). It also schedules a timer task that removes that
 * listener later and reports SDK_TIMEOUT if no reply was recorded. registerListener adds one
 * connection-wide listener that passes every incoming packet to each wrapper in getListeners.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoOfflineFetchRequest;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.muc.ElvavoMessageSerializer;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.ElvavoXMPPTCPConnection;

public abstract class ChannelPacket extends ChannelConnection {
    private static final String TAG = "ChannelPacket";

    private IElvavoConnect connect;
    private PacketListener packetListener;
    /**
     * One timer thread runs every request timeout; reset swaps in a fresh one.
     */
    private Timer timer = new Timer();
    private ElvavoMessageSerializer messageSerializer = new ElvavoMessageSerializer();

    /**
     * Null until a simple presence gets a Presence reply; then true for available and false for
     * any other type.
     */
    Boolean online;

    ChannelPacket() {
    }

    @Override
    protected void reset() {
        super.reset();
        // Cancels every pending timeout task; a cancelled java.util.Timer rejects any task
        // scheduled after this, so a new one takes its place.
        timer.cancel();
        timer = new Timer();
    }

    /**
     * A null callback means no listener, so the IQ is sent with no reply filter and no timeout.
     * Otherwise replies pass through checks in this order: timeout, packet ID mismatch (sent "a",
     * reply "b" gives PACKET_ID_NOT_EQUAL), then non-IQ type (INVALID_PACKET).
     */
    public int sendIQ(final ElvavoIQ iq, final ElvavoIQCallback callback) {
        final String packetId = iq.getPacketID();

        IElvavoPacketListener listener = null;

        if (callback != null) {
            listener = new IElvavoPacketListener() {

                @Override
                public void onPacketReceived(String requestID, IElvavoPacket response) {
                    try {
                        if ((response.getPacketError() != null) && (response.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT)) {
                            callback.onIQError(ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                        } else if (packetId != null && !packetId.equals(requestID)) {
                            Log.error(TAG, "sendIQ:packetID is not equal");
                            ElvavoIQ badIQ = ElvavoIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                            callback.onIQError(badIQ);
                        } else if (!(response instanceof ElvavoIQ)) {
                            Log.error(TAG, "sendIQ:response is not ElvavoIQ :" + response.getClass().getName());
                            ElvavoIQ badIQ = ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET);
                            callback.onIQError(badIQ);
                        } else {
                            ElvavoIQ iqResult = (ElvavoIQ) response;

                            // ERROR results go to onIQError; every other type goes to
                            // onIQResultForId.
                            if (iqResult.getType().equals(IQ.Type.ERROR)) {
                                callback.onIQError(iqResult);
                            } else {
                                callback.onIQResultForId(requestID, iqResult);
                            }
                        }
                    } catch (Throwable e) {
                        Log.error(TAG, "Error on sending call back!", e);
                    }
                }
            };
        }

        // A negative custom timeout selects the configured default, so -1 becomes
        // getConfiguration().getTimeout(). Zero is kept and schedules the timeout check to run at
        // once.
        long customTimeout = iq.getCustomTimeout();
        customTimeout = customTimeout < 0 ? getConfiguration().getTimeout() : customTimeout;

        return sendPacketAsync(iq, listener, null, customTimeout);
    }

    /**
     * Returns ILLEGAL_STATE for a simple presence that repeats the last acknowledged state: with
     * online true, a simple available presence is refused. While online is null, the first check
     * always passes.
     */
    public int sendPresence(final ElvavoPresence presence) {
        // already send a available presence to server
        if (presence.isSimple() && online != null && online == (presence.getType() == ElvavoPresence.Type.available)) {
            Log.info(TAG, "Already send a online/offline presence to server. Last is online : " + online);

            return ElvavoError.ILLEGAL_STATE.getCode();
        }

        boolean lastAvailable = ElvavoDatabase.UserPresence.userAvailable.getBooleanOrDefault(false);
        // Any type other than unavailable is sent. Unavailable goes out only if the stored
        // userAvailable flag is true, and that flag defaults to false. So an unavailable presence
        // sent before any available one was acknowledged returns ILLEGAL_STATE.
        if (presence.getType() != ElvavoPresence.Type.unavailable ? true : lastAvailable) {

            return sendPacket(presence.getPresence(), new IElvavoPacketListener() {

                @Override
                public void onPacketReceived(String requestID, IElvavoPacket response) {
                    // State changes only when a Presence reply arrives. Timeout and send-failure
                    // errors are ElvavoIQ, so they leave online and the stored flag unchanged.
                    if (response instanceof Presence || response instanceof ElvavoPresence) {
                        if (presence.isSimple()) {
                            online = presence.getType() == ElvavoPresence.Type.available;

                            if (presence.getType() == ElvavoPresence.Type.available)
                                ElvavoDatabase.UserPresence.userAvailable.setBoolean(true);
                            else if (presence.getType() == ElvavoPresence.Type.unavailable)
                                ElvavoDatabase.UserPresence.userAvailable.setBoolean(false);
                        }
                    }
                }
            });
        } else {
            Log.info(TAG, "Already send a online/offline presence to server");

            return ElvavoError.ILLEGAL_STATE.getCode();
        }
    }

    /**
     * Sends as is, skipping the repeat checks and the online and userAvailable updates above.
     */
    public int sendPresence(final ElvavoPresence presence, final IElvavoPacketListener listener) {
        return sendPacket(presence.getPresence(), listener);
    }

    /**
     * Needs a non-empty current user. It has no listener, so no reply is tracked and no timeout is
     * scheduled.
     */
    public int sendOfflineFetchRequest() {
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            return sendPacket(new ElvavoOfflineFetchRequest(), null);
        } else {
            return ElvavoError.UNKNOWN_USER.getCode();
        }
    }

    /**
     * Stamps the connection's full JID as sender before serializing. The send has no listener, so
     * it is not followed up.
     */
    public int sendMessage(final ElvavoMessage elvavoMessage) {
        if (elvavoMessage != null) {
            elvavoMessage.setJid(getConnection().getConfiguration().getFullJid());
            Message message = messageSerializer.serialize(elvavoMessage);
            return sendPacket(message, null);
        } else {
            return ElvavoError.INVALID_PACKET.getCode();
        }
    }

    public int sendMessage(final ElvavoMessage elvavoMessage, IElvavoPacketListener listener) {
        if (elvavoMessage != null) {
            elvavoMessage.setJid(getConnection().getConfiguration().getFullJid());
            Message message = messageSerializer.serialize(elvavoMessage);

            final String roomId = elvavoMessage.getRoomId();
            // Matches an incoming Message that carries either a server or a client receipt whose
            // id equals this message's roomId. The extension is cast to MessageReceipt once its
            // name and namespace match.
            PacketFilter filter = new PacketFilter() {

                @Override
                public boolean accept(Packet packet) {
                    if (packet instanceof Message) {
                        PacketExtension packetExtension = packet.getExtension(MessageElementType.SERVER_RECEIPT.getName(), MessageElementType.SERVER_RECEIPT.getNamespace());
                        if (packetExtension != null && TextUtils.equals(roomId, ((MessageReceipt) packetExtension).getId())) {
                            return true;
                        }

                        packetExtension = packet.getExtension(MessageElementType.CLIENT_RECEIPT.getName(), MessageElementType.CLIENT_RECEIPT.getNamespace());
                        if (packetExtension != null && TextUtils.equals(roomId, ((MessageReceipt) packetExtension).getId())) {
                            return true;
                        }
                    }

                    return false;
                }
            };

            // The explicit filter replaces the packet-ID filter in sendPacketAsync, and the value
            // of getReceivedTime() is passed as the timeout delay.
            return sendPacketAsync(message, listener, filter, elvavoMessage.getReceivedTime());
        } else {
            return ElvavoError.INVALID_PACKET.getCode();
        }
    }

    protected abstract ElvavoXMPPTCPConnection getConnection();

    protected abstract ExecutorService getExecutor();

    public abstract boolean isConnected();

    /**
     * The dispatching listener is built on the first call and reused. Each call adds it to the
     * given connection with a null filter, so every packet reaches it, and each wrapper gets the
     * packet's own ID as requestID.
     */
    void registerListener(XMPPConnection connection) {
        if (packetListener == null) {
            packetListener = new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    // Dispatching incoming packet
                    for (ListenerWrapper wrapper : getListeners().values()) {
                        wrapper.dispatch(packet.getPacketID(), packet);
                    }
                }
            };
        }

        connection.addPacketListener(packetListener, null);
    }

    /**
     * Uses the configured default timeout.
     */
    public int sendPacket(final Packet packet, final IElvavoPacketListener listener) {
        return sendPacketAsync(packet, listener, null, getConfiguration().getTimeout());
    }

    /**
     * Returns NO_ERROR as soon as the task is queued, so a send failure reaches the caller only
     * through the listener. The filter is chosen on the executor thread. With no listener, there
     * is nothing to track. With an explicit filter, that filter is used. With a listener and no
     * filter, replies are matched by PacketIDFilter on the outgoing packet ID.
     */
    private int sendPacketAsync(final Packet packet, final IElvavoPacketListener listener, final PacketFilter filter, final long customTimeout) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (listener == null || filter != null) {
                    doSendPacket(packet, listener, filter, customTimeout);
                } else {
                    PacketFilter idFilter = new PacketIDFilter(packet.getPacketID());
                    doSendPacket(packet, listener, idFilter, customTimeout);
                }
            }
        });

        return ElvavoError.NO_ERROR.getCode();
    }

    private void doSendPacket(final Packet packet, final IElvavoPacketListener listener, final PacketFilter filter, final long customTimeout) {
        final String packetId = packet.getPacketID();
        final ElvavoXMPPTCPConnection connection = getConnection();
        InternalPacketListener internalPacketListener = null;
        // The reply listener and its timeout are set up before sendPacket, so a reply that arrives
        // quickly is not missed. Both a listener and a filter are needed; a filter alone registers
        // nothing.
        if (listener != null && filter != null) {
            internalPacketListener = new InternalPacketListener(listener, filter);
            internalPacketListener.connection = connection;
            connection.addPacketListener(internalPacketListener, filter);
            scheduleTimeout(internalPacketListener, customTimeout, packetId);
        }

        try {
            connection.sendPacket(packet);
        } catch (Exception e) {
            Log.error(TAG, "Failed to send request or process response:", e);

            // The connect object is told of the disconnect on ElvavoServiceExecutor rather than on
            // this executor thread.
            ElvavoServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    IElvavoConnect connect = getConnect();
                    if (connect != null)
                        connect.setConnected(false);
                }
            });

            // The internal listener stays on the connection until its timer task runs. Because
            // responded is already true by then, the caller gets only the NOT_CONNECTED_SERVER
            // error and no second SDK_TIMEOUT.
            if (internalPacketListener != null) {
                // Mark as responded and report the send failure to the caller as an error packet.
                internalPacketListener.responded.set(true);
                notifyError(ElvavoError.NOT_CONNECTED_SERVER, packetId, listener);
            }
        }
    }

    /**
     * After the delay, the listener is removed whether or not it was answered. The timeout error
     * is sent only while responded is still false.
     */
    private void scheduleTimeout(final InternalPacketListener listener, final long timeout, final String requestId) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                listener.connection.removePacketListener(listener);
                if (listener.responded.get() == false) {
                    Log.debug(TAG, "Request id:" + requestId + " the response is null, send the service_unavailable error");
                    notifyError(ElvavoError.SDK_TIMEOUT, requestId, listener.listener);
                }
            }
        };

        timer.schedule(timerTask, timeout);
    }

    /**
     * The error IQ carries the request ID, so the ID check in sendIQ's callback passes and the
     * error goes to its error branch.
     */
    private void notifyError(ElvavoError error, String requestId, IElvavoPacketListener listener) {
        ElvavoIQ errorPacket = ElvavoIQ.newIQError(error);
        errorPacket.setPacketID(requestId);
        listener.onPacketReceived(requestId, errorPacket);
    }

    public IElvavoConnect getConnect() {
        return connect;
    }

    /**
     * Stored as IElvavoConnect and read after a send failure to mark the link disconnected.
     */
    public void setConnect(ElvavoConnectImpl connection) {
        this.connect = connection;
    }

    /**
     * One instance per tracked request. The responded flag is shared between the reply path, the
     * send-failure path and the timer task.
     */
    private static class InternalPacketListener implements PacketListener {
        private final IElvavoPacketListener listener;
        private final PacketFilter filter;
        private final AtomicBoolean responded;
        /**
         * Volatile because it is set on the executor thread and read on the timer thread.
         */
        private volatile ElvavoXMPPTCPConnection connection;

        private InternalPacketListener(final IElvavoPacketListener listener, final PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
            this.responded = new AtomicBoolean(false);
        }

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            // compareAndSet lets only the first matching packet through; later matches are dropped
            // until the timer removes this listener.
            if (responded.compareAndSet(false, true)) {
                String requestID = packet.getPacketID();
                // Wrapping converts the raw packet to IElvavoPacket and checks the filter again
                // before delivery.
                ListenerWrapper wrapper = new ListenerWrapper(listener, filter);
                wrapper.dispatch(requestID, packet);
            }
        }
    }
}
