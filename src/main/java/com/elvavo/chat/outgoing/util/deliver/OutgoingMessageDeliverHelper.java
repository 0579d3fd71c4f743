/*
 * Contract for sending one message over a replaceable connection and waiting for a server receipt,
 * judged by a pluggable handler.
 */
package com.elvavo.chat.outgoing.util.deliver;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IElvavoPacket;

public interface OutgoingMessageDeliverHelper {
    void setConnect(IElvavoConnect connect);

    void deliver(ElvavoMessage message, ServerReceiptHandler handler) throws M800DeliverMessageException;

    /**
     * Returns true when the packet confirms delivery, and false when the sender should treat the
     * delivery as failed.
     */
    interface ServerReceiptHandler {
        boolean handleReceipt(ElvavoMessage message, IElvavoPacket packet);
    }
}
