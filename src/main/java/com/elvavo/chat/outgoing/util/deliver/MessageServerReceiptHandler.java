/*
 * Decides whether a packet answering an outgoing message counts as a server receipt. Only a packet
 * error of SDK timeout or not-connected marks the delivery as failed. A packet with no error, or
 * with any other error, is accepted as delivered. The receivedTime logged on failure is the wait
 * budget that the deliver helper stored on the message.
 */
package com.elvavo.chat.outgoing.util.deliver;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.type.ElvavoError;

public class MessageServerReceiptHandler implements OutgoingMessageDeliverHelper.ServerReceiptHandler {
    private static final String TAG = "MessageServerReceiptHandler";
    private ManagedObjectContext managedObjectContext;
    private DbObjectProvider dbObjectProvider;

    public MessageServerReceiptHandler(DbObjectProvider dbObjectProvider,
                                       ManagedObjectContext managedObjectContext) {
        this.dbObjectProvider = dbObjectProvider;
        this.managedObjectContext = managedObjectContext;
    }

    @Override
    public boolean handleReceipt(ElvavoMessage message, IElvavoPacket packet) {
        ElvavoPacketError error = packet.getPacketError();
        String packetId = message.getRoomId();
        long receivedTime = message.getReceivedTime();
        if (error != null && (error.getElvavoError() == ElvavoError.SDK_TIMEOUT
                || error.getElvavoError() == ElvavoError.NOT_CONNECTED_SERVER)) {
            Log.error(TAG, "Failed to deliver in " + receivedTime
                    + "s, id = " + packetId + " " + error.getElvavoError());
            return false;
        } else {
            Log.debug(TAG, "Server receipt received, message delivered, id = " + packetId);
            return true;
        }
    }
}
