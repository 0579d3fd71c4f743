/*
 * Queues outgoing message tasks and ties them to connection state. Plain and file messages go to
 * two separate MessageTaskStorage queues, each built with its own executor and task factory from
 * the outgoing module. The connection's service callbacks drive the rest: disconnect-type events
 * cancel all queued tasks, and connect-type events start an AutoResendTask on the task executor
 * when the send configuration is enabled.
 */
package com.elvavo.chat.outgoing;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.autoresend.AutoResendTask;
import com.elvavo.chat.outgoing.util.deliver.task.DeliverFileMessageTask;
import com.elvavo.chat.outgoing.util.deliver.task.DeliverFileMessageTaskFactory;
import com.elvavo.chat.outgoing.util.deliver.task.DeliverMessageTask;
import com.elvavo.chat.outgoing.util.deliver.task.DeliverMessageTaskFactory;
import com.elvavo.chat.outgoing.util.deliver.task.MessageTaskItem;
import com.elvavo.chat.outgoing.util.deliver.task.MessageTaskStorage;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.Logger;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

public class ChatMessageDeliveryService {
    private IElvavoConnect connect;
    private Executor executor;
    private Logger logger;
    private SendMessageConfiguration configuration;
    private DbObjectProvider dbProvider;

    private MessageTaskStorage<DeliverFileMessageTask> fileMessageStorage;
    private DeliverFileMessageTaskFactory fileTaskFactory;
    private MessageTaskStorage<DeliverMessageTask> messageStorage;
    private DeliverMessageTaskFactory messageTaskFactory;

    /**
     * One listener instance, registered with the connection in the constructor.
     */
    private ElvavoServiceListener serviceListener = new ElvavoServiceListener();

    /**
     * Each callback logs a fixed event label. onServiceStarted, onMessageReceived and
     * onServiceError run the disconnect path; onServiceStopped and onStatusReceived run the
     * connect path; onProgress, onAccountChanged and onServiceReset only log.
     */
    private class ElvavoServiceListener implements IElvavoServiceListener {
        @Override
        public void onServiceStarted() {
            logEvent("serviceDisconnected");
            onDisconnected();
        }

        @Override
        public void onMessageReceived(final String error) {
            logEvent("serviceDisconnectedOnError");
            onDisconnected();
        }

        @Override
        public void onProgress(final int seconds) {
            logEvent("reconnectingIn:" + seconds);
        }

        @Override
        public void onServiceStopped() {
            logEvent("reconnectionSuccessful");
            onConnected();
        }

        @Override
        public void onAccountChanged(final String error) {
            logEvent("reconnectionFailed");
        }

        @Override
        public void onStatusReceived(final String userId, final Date date, final String info) {
            logEvent("serviceCreated");
            onConnected();
        }

        @Override
        public void onServiceError(final ElvavoError error, final String description) {
            logEvent("serviceCreationFailed");
            onDisconnected();
        }

        @Override
        public void onServiceReset() {
            logEvent("channelAllocationUpdated");
        }
    }

    /**
     * Reads the logger, send configuration, executors and database provider from the connection's
     * chat room module and configuration, so these must be available at construction. The logger
     * is fetched before the storages are built because each storage takes it.
     */
    public ChatMessageDeliveryService(IElvavoConnect connect) {
        this.connect = connect;

        ChatRoomModule chatModule = connect.getChatRoomModule();
        OutgoingMessageModule outgoingModule = chatModule.getOutgoingMessageModule();
        logger = chatModule.getLogger();

        configuration = this.connect.getConfiguration().getSendMessageConfiguration();

        messageTaskFactory = new DeliverMessageTaskFactory(outgoingModule, configuration);
        fileTaskFactory = new DeliverFileMessageTaskFactory(outgoingModule, configuration);

        fileMessageStorage = new MessageTaskStorage<>(outgoingModule.getFileStorageExecutor(), fileTaskFactory, logger);
        messageStorage = new MessageTaskStorage<>(outgoingModule.getMessageStorageExecutor(), messageTaskFactory, logger);
        executor = outgoingModule.getTaskExecutor();

        this.connect.addServiceListener(serviceListener);
        dbProvider = chatModule.getDbObjectProvider();
    }

    public void enqueueMessage(IM800Message.MessageContentType type, String buddyId, String messagePayload) {
        messageStorage.submit(new MessageTaskItem(type, buddyId, messagePayload));
    }

    /**
     * Submits in list order; a null list throws NullPointerException from the loop.
     */
    public void enqueueMessages(List<MessageTaskItem> tasks) {
        for (MessageTaskItem task : tasks) {
            messageStorage.submit(task);
        }
    }

    /**
     * File messages use their own storage and executor, separate from plain messages.
     */
    public void enqueueFileMessage(IM800Message.MessageContentType type, String buddyId, String messagePayload) {
        fileMessageStorage.submit(new MessageTaskItem(type, buddyId, messagePayload));
    }

    /**
     * Cancels everything queued in both storages; also run on every disconnect-type callback.
     */
    public void flushPendingTasks() {
        messageStorage.cancelAll();
        fileMessageStorage.cancelAll();
    }

    /**
     * Does nothing when the send configuration is disabled. Each call builds a new task, so
     * repeated connect callbacks each start one.
     */
    public void triggerAutoResend() {
        if (configuration.isEnabled()) {
            AutoResendTask task = createAutoResendTask();
            executor.execute(task);
        }
    }

    private void onDisconnected() {
        logEvent("onDisconnected");
        flushPendingTasks();
    }

    private void onConnected() {
        logEvent("onConnected");
        triggerAutoResend();
    }

    private void logEvent(String event) {
        logger.logMessage("ChatMessageDeliveryService", event);
    }

    /**
     * Hands this service to the task together with the database provider and logger.
     */
    private AutoResendTask createAutoResendTask() {
        return new AutoResendTask(this, dbProvider, logger);
    }
}
