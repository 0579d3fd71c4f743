/*
 * Re-queues failed outgoing messages for delivery when run. It reads the failed messages from the
 * database, resets each one's status to delivering, or to processing when its media file still
 * needs work, and turns each into a task item naming its room and message. All items are then
 * handed to the delivery service in one enqueue call. With no failed messages it logs a count of
 * zero and enqueues an empty list.
 */
package com.elvavo.chat.outgoing.autoresend;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.ChatMessageDeliveryService;
import com.elvavo.chat.outgoing.util.deliver.task.MessageTaskItem;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AutoResendTask implements Runnable {

    private ChatMessageDeliveryService messageDeliveryService;
    private DbObjectProvider dbObjectProvider;
    private Logger logger;

    public AutoResendTask(ChatMessageDeliveryService messageDeliveryService, DbObjectProvider dbObjectProvider, Logger logger) {
        this.messageDeliveryService = messageDeliveryService;
        this.dbObjectProvider = dbObjectProvider;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.logMessage("AutoResendTask", "auto resend started.");

        // Statuses are already rewritten inside loadMessageTasks before the delivery service sees
        // any item.
        messageDeliveryService.enqueueMessages(loadMessageTasks());
    }

    private List<MessageTaskItem> loadMessageTasks() {
        List<DBChatMessage> dbChatMessageList = dbObjectProvider.getFailedMessages();

        List<MessageTaskItem> messageTaskItemList = new ArrayList<>();

        // One context is shared by all status updates in this run rather than one per message.
        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        for (DBChatMessage dbChatMessage : dbChatMessageList) {
            updateMessageStatus(dbChatMessage.getMessageId(), managedObjectContext);

            // The item carries only room id, room type and message id; the delivery service works
            // from these to reload the message.
            messageTaskItemList.add(new MessageTaskItem(dbChatMessage.getRoomId(), dbChatMessage.getRoomType(), dbChatMessage.getMessageId()));
        }

        logger.logMessage("AutoResendTask", "auto resend message count:" + messageTaskItemList.size());

        return messageTaskItemList;
    }

    private void updateMessageStatus(String messageId, ManagedObjectContext managedObjectContext) {
        DBMediaItem dbMediaItem = dbObjectProvider.getMediaItem(messageId, managedObjectContext);
        // Default for messages with no media item or whose media needs no further file processing.
        IM800Message.MessageStatus status = IM800Message.MessageStatus.OUTGOING_DELIVERING;

        // Messages whose media still has to be uploaded go back to processing
        if (dbMediaItem != null && dbMediaItem.shouldProcessFile()) {
            status = IM800Message.MessageStatus.OUTGOING_PROCESSING;
        }

        // The single id is wrapped in an array because the update method takes a batch of ids.
        ManagedObjectFactory.ChatMessage.updateMessageStatus(new String[]{messageId}, status, managedObjectContext);
    }
}
