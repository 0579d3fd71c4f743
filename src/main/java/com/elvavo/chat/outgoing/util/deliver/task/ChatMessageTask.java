/*
 * Base runnable for sending one stored message. run checks the connection, reloads the message,
 * and skips removed or already delivered ones. It then calls the subclass's deliverMessage,
 * followed by the onDelivered hook. setTaskItem must be called before run or cancel, because both
 * read the task item. Any M800DeliverMessageException marks the message as failed in the database,
 * and the message id stays in the shared sending collection only while run is in progress.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatMessage;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.Logger;

public abstract class ChatMessageTask implements Runnable {
    protected Logger logger;
    private MessageTaskItem taskItem;
    private ElvavoMessageBuilder messageBuilder;
    private SendMessageDbManager dbManager;
    private OutgoingMessageModule module;
    private Callback callback;

    public ChatMessageTask(OutgoingMessageModule module) {
        logger = module.getLogger();
        messageBuilder = module.getMessageBuilder();
        dbManager = module.getDbManager();
        this.module = module;
    }

    /**
     * Lets the subclass stop its own work through onCancel before the status is set to delivery
     * failed.
     */
    public void cancel() {
        log("cancel task now");
        onCancel(taskItem);
        markFailed(taskItem.getMessageId());
    }

    private void markFailed(final String packetId) {
        int affected = dbManager.updateMessageStatus(packetId, IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
        log("Marked " + affected + " messages as failed");
    }

    public void setTaskItem(MessageTaskItem taskItem, Callback callback) {
        this.taskItem = taskItem;
        this.callback = callback;
    }

    @Override
    public void run() {
        log("delivering:" + taskItem.getMessageId());
        // Adds the id to a static collection shared by all tasks. The finally block below removes
        // it again whether run returns early, succeeds or throws.
        DBChatMessage.MESSAGE_ID_SENDING.add(taskItem.getMessageId());
        try {
            // check connect exist and is connected
            IElvavoConnect connect = module.getConnect();
            // Fails fast with a delivery-failed status, without loading the message, when no live
            // connection exists.
            if (connect == null || !connect.isConnected()) {
                throw new M800DeliverMessageException(ElvavoError.NOT_CONNECTED_SERVER, IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
            }

            ElvavoMessage message = messageBuilder.loadMessage(taskItem.getMessageId());
            if (null == message || message.getChatMessage().isRemoved()) {
                log("message doesn't exist anymore:" + taskItem.getMessageId());
                return;
            }
            // Both server-received and client-received count as delivered, so a message that
            // already reached either stage is not sent again.
            if (isDelivered(message.getStatus())) {
                log("message received already, don't send again:" + taskItem.getMessageId());
                return;
            }

            deliverMessage(connect, message);
            log("delivered:" + taskItem.getMessageId());
            onDelivered(connect, message);
        } catch (M800DeliverMessageException e) {
            markFailed(taskItem.getMessageId());
        } finally {
            DBChatMessage.MESSAGE_ID_SENDING.remove(taskItem.getMessageId());
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    protected void onDelivered(IElvavoConnect connect, ElvavoMessage message) {

    }

    // Whether the message has already reached the server or the recipient
    private boolean isDelivered(IM800Message.MessageStatus messageStatus) {
        return messageStatus == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED
                || messageStatus == IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED;
    }

    protected void onCancel(MessageTaskItem taskItem) {

    }

    /**
     * Subclasses send the message here and throw M800DeliverMessageException on failure. Only that
     * exception type leads run to set the failed status.
     */
    protected abstract void deliverMessage(IElvavoConnect connect, ElvavoMessage message) throws M800DeliverMessageException;

    protected void log(String message) {
        logger.logMessage("SendChatMessageTask", message);
    }

    public interface Callback {
        void onComplete();
    }
}
