/*
 * Sends a message over the current connection's channel and blocks the calling thread until a
 * server receipt arrives or the wait expires. A receipt handler turns the reply packet into a yes
 * or no. A send error, a missing channel, or a negative or absent receipt all end in
 * M800DeliverMessageException. The no-receipt case also forces a reconnect.
 */
package com.elvavo.chat.outgoing.util.deliver;

import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.type.ElvavoError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OutgoingMessageDeliverHelperImpl implements OutgoingMessageDeliverHelper {
    private static final String TAG = "OutgoingMessageDeliverHelperImpl";
    private IElvavoConnect connect;

    public OutgoingMessageDeliverHelperImpl(IElvavoConnect connect) {
        this.connect = connect;
    }

    public IElvavoConnect getConnect() {
        return connect;
    }

    @Override
    public void setConnect(IElvavoConnect connect) {
        this.connect = connect;
    }

    /**
     * Media content gets a 30 second budget instead of 10. The budget is stored on the message in
     * milliseconds (10000 or 30000), where the receipt handler reads it. The wait below is
     * separate and uses the channel's configured timeout plus 3000 ms.
     */
    @Override
    public void deliver(final ElvavoMessage message, final ServerReceiptHandler handler) throws M800DeliverMessageException {
        int delaySeconds = 10;

        /* media message */
        if (message.getContentType().isMediaContent()) {
            delaySeconds = 30;
        }

        message.setReceivedTime(delaySeconds * 1000);
        message.getRoomId();
        // Group and SMS rooms get no client receipt request; every message asks for the server receipt
        if (message.getChatType() != ElvavoChatType.GROUP && message.getChatType() != ElvavoChatType.SMS) {
            message.addClientRequest();
        }
        message.addServerRequest();

        ElvavoChannel elvavoChannel = getChannel();
        int errorCode;

        // The outcome passes from the listener back to this method through an atomic flag and a
        // one-shot latch. If the latch times out, the flag stays false.
        final AtomicBoolean received = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);

        if (elvavoChannel != null) {
            errorCode = elvavoChannel.sendMessage(message, new IElvavoPacketListener() {
                @Override
                public void onPacketReceived(String id, IElvavoPacket packet) {
                    boolean handleResult = handler.handleReceipt(message, packet);
                    received.set(handleResult);
                    latch.countDown();
                }
            });
            try {
                // The boolean returned by await is ignored. A timeout just leaves received false,
                // which the check below turns into a reconnect and SDK_TIMEOUT.
                latch.await(elvavoChannel.getConfiguration().getTimeout() + 3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a delivery
                // failure.
                Thread.currentThread().interrupt();
                throw new M800DeliverMessageException("interrupted while waiting for server receipt");
            }

        } else {
            errorCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        // A send error is reported before a missing receipt. A clean send with no positive receipt
        // forces the connection to reconnect, then fails with SDK_TIMEOUT.
        if (ElvavoError.NO_ERROR.getCode() != errorCode) {
            throw new M800DeliverMessageException("failed to deliver message to server, error code:" + errorCode);
        }

        if (!received.get()) {
            getConnect().reconnect(true);

            throw new M800DeliverMessageException(ElvavoError.SDK_TIMEOUT);
        }

    }

    /**
     * Returns null when there is no connection or the connection has no channel; deliver then
     * reports NOT_CONNECTED_SERVER.
     */
    protected ElvavoChannel getChannel() {
        ElvavoChannel channel = null;
        if (connect != null) {
            channel = connect.getChannel();
        }
        return channel;
    }
}
