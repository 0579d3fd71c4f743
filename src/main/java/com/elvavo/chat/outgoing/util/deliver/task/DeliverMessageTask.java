/*
 * Runs the delivery step for one outgoing chat message by overriding the deliverMessage and
 * onDelivered hooks of ChatMessageTask. If the message's embedded file has no URL yet, the message
 * goes to the connection's file message queue. Any other message is removed from the send store,
 * its room's last message and its status are updated, and it is passed to the deliver helper
 * together with the module's server receipt handler. After delivery, an ephemeral message has its
 * embedded payload cleared and its embedded record deleted.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import android.text.TextUtils;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.outgoing.util.deliver.OutgoingMessageDeliverHelper;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DbObjectProvider;

public class DeliverMessageTask extends ChatMessageTask {

    /**
     * These collaborators are read from the module once, in the constructor, so every task built
     * from the same module shares its helper, receipt handler and stores.
     */
    private OutgoingMessageDeliverHelper deliverHelper;
    private OutgoingMessageDeliverHelper.ServerReceiptHandler receiptHandler;
    private DbObjectProvider dbObjectProvider;
    private SendMessageDbManager sendMessageDbManager;

    public DeliverMessageTask(OutgoingMessageModule module) {
        super(module);
        this.deliverHelper = module.getDeliverHelper();
        this.receiptHandler = module.getServerReceiptHandler();
        this.dbObjectProvider = module.getDbObjectProvider();
        this.sendMessageDbManager =  module.getDbManager();
    }

    @Override
    protected void deliverMessage(IElvavoConnect connect, ElvavoMessage message) throws M800DeliverMessageException {
        // This branch is taken only when the message carries an embedded file whose URL is null or
        // empty; the message is queued instead of sent, and nothing is deleted or marked as
        // delivering.
        if(isFileUrlEmpty(message)) {
            // the attached file has not been uploaded yet
            connect.getMessageDeliveryService().enqueueFileMessage(message.getContentType(), message.getText(), message.getRoomId());
        } else {
            final String roomId = message.getText();

            sendMessageDbManager.deleteMessage(message);

            ElvavoChatRoom room = dbObjectProvider.getChatRoom(roomId);
            updateMessageStatus(room, message);

            log("handle message: " + message.getRoomId());
            // Sending comes after the store updates, so the message is already marked
            // OUTGOING_DELIVERING when the helper and receipt handler receive it.
            deliverHelper.deliver(message, receiptHandler);
        }
    }

    @Override
    protected void onDelivered(IElvavoConnect connect, ElvavoMessage message) {
        super.onDelivered(connect, message);
        // Only ephemeral messages are changed here; messages of other content types keep their
        // stored data after delivery.
        if (message.getContentType() == IM800Message.MessageContentType.ephemeral) {
            EmbeddedData embeddedData;
            embeddedData = message.getEmbeddedData();
            // The payload is dropped from the message object before the embedded record is deleted
            // from the send store.
            embeddedData.setData(null);
            message.setEmbeddedData(embeddedData);
            sendMessageDbManager.deleteEmbeddedMessage(message);
        }
    }

    @Override
    protected void log(String message) {
        logger.logMessage("DeliverMessageTask", message);
    }

    /**
     * Returns false when there is no embedded file at all; TextUtils.isEmpty counts both null and
     * "" as empty, so either URL value sends the message down the queueing branch.
     */
    private boolean isFileUrlEmpty(ElvavoMessage message) {
        EmbeddedFile binary = message.getEmbeddedFile();
        return binary != null && TextUtils.isEmpty(binary.getUrl());
    }

    /**
     * The room's last message is written only when the room is enabled, while the delivering
     * status is set in either case.
     */
    private void updateMessageStatus(ElvavoChatRoom room, ElvavoMessage message) {
        if (room.isEnabled()) {
            sendMessageDbManager.updateLastMessage(message, room.getDbRoom());
        }
        sendMessageDbManager.updateMessageStatus(message.getRoomId(), IM800Message.MessageStatus.OUTGOING_DELIVERING);
    }
}
