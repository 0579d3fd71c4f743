/*
 * Sends, resends and forwards chat messages for one chat room, with the save and delivery work
 * done on the module's background executor. The constructor caches collaborators taken from the
 * OutgoingMessageModule. A new send builds a fresh message bound to the room and lets the adapter
 * fill it, then sets its content type, saves it, runs the onPrepareDeliver hook and enqueues it on
 * the connection's delivery service. Resend and forward check the message on the caller's thread
 * and throw there. After the hand-off, errors are logged, and save or delivery failures go to
 * markDeliveryFailed. Subclasses customise behaviour through protected hooks such as
 * getDeliveringStatus and onPrepareDeliver.
 */
package com.elvavo.chat.outgoing.simple;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800IllegalMessageStateException;
import com.elvavo.chat.outgoing.exception.M800ResendInvalidMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800SendUnsupportedMessageException;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.Logger;

import java.util.concurrent.Executor;

public class SimpleMessageSender implements MessageSender {
    private static final String LOG_TAG = "SimpleMessageSender";

    protected ElvavoMessageBuilder messageBuilder;
    protected MessageSenderChatRoom chatRoom;
    protected SendMessageDbManager dbManager;
    protected Logger logger;
    protected OutgoingMessageModule module;
    protected CommonMessageContentTypeMatcher contentTypeMatcher;
    protected DbObjectProvider dbObjectProvider;
    protected ManagedObjectContext managedObjectContext;
    protected ObjectMapper objectMapper;
    /**
     * Runs the body of every send, resend and forward, so those methods return before the message
     * is saved or delivered.
     */
    private Executor executor;

    public SimpleMessageSender(MessageSenderChatRoom chatRoom, OutgoingMessageModule module) {
        this.messageBuilder = module.getMessageBuilder();
        this.chatRoom = chatRoom;
        this.dbManager = module.getDbManager();
        this.logger = module.getLogger();
        this.module = module;
        this.contentTypeMatcher = module.getContentTypeMatcher();
        this.dbObjectProvider = module.getDbObjectProvider();
        this.managedObjectContext = module.getContext();
        this.objectMapper = module.getObjectMapper();
        this.executor = module.getBackgroundExecutor();
    }

    @Override
    public final void send(final MessageAdapter adapter) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliverAdapterMessage(adapter);
                } catch (Exception e) {
                    logError(LOG_TAG, "failed to send message.", e);
                }
            }
        });
    }

    @Override
    public final void resend(final ElvavoMessage message) throws M800ResendMessageException {

        // The check below groups as (not delivery-failed and not processing-failed) or removed. A
        // non-removed OUTGOING_DELIVERY_FAILED message passes. An OUTGOING_DELIVERING message
        // throws, and a removed message throws whatever its status.
        IM800Message.MessageStatus currentStatus = message.getStatus();

        // Only messages that failed to be processed or delivered may be resent
        if (currentStatus != IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED &&
                currentStatus != IM800Message.MessageStatus.OUTGOING_PROCESSING_FAILED ||
                message.getChatMessage().isRemoved()) {
            throw new M800ResendInvalidMessageException(getRoomId(), message.getRoomId());
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The status is reset before the save, so the stored row holds the retry
                    // status. Any exception in these steps, including one from delivery, ends in
                    // markDeliveryFailed.
                    markProcessing(message);
                    saveMessage(message);
                    deliverToServer(message);
                } catch (Exception e) {
                    logException(LOG_TAG, e);
                    markDeliveryFailed(message);
                }
            }
        });
    }

    @Override
    public void forward(final ElvavoMessage message) throws M800ForwardMessageException {
        boolean supportedContentType = false;

        IM800Message.MessageContentType contentType = message.getContentType();
        // Only the fifteen listed types are forwardable. Any other constant leaves the flag false
        // and is rejected below.
        switch (contentType) {
            case normal:
            case sticker:
            case animation:
            case image:
            case audio:
            case video:
            case youtube:
            case youku:
            case itunes:
            case voice_sticker:
            case sms:
            case location:
            case custom:
            case file:
            case contact:
                supportedContentType = true;
        }

        if (!supportedContentType) {
            throw new M800SendUnsupportedMessageException("Cannot forward this type of message: " + contentType);
        }

        IM800Message.MessageStatus currentStatus = message.getStatus();
        // Messages that are invalid, still being processed or delivered, or failed cannot be
        // forwarded. Every other status falls through.
        switch (currentStatus) {
            case INVALID:
            case OUTGOING_PROCESSING:
            case OUTGOING_PROCESSING_FAILED:
            case OUTGOING_DELIVERING:
            case OUTGOING_DELIVERY_FAILED:
                throw new M800IllegalMessageStateException("Cannot forward message in this state:" + currentStatus, null);
        }


        // Unlike in resend, exceptions escaping deliverMessage here are only logged.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliverMessage(message);
                } catch (Exception e) {
                    logger.logException(LOG_TAG, e);
                }
            }
        });
    }

    void deliverMessage(ElvavoMessage message) {
        // Content is copied into a brand-new message for this room rather than sending the
        // original. The copy is set to delivering directly, with no processing step and no
        // onPrepareDeliver hook.
        ElvavoMessage outgoingMessage = createOutgoingMessage();
        messageBuilder.copyMessageContent(message, outgoingMessage);
        outgoingMessage.getChatMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        try {
            saveMessage(outgoingMessage);
            deliverToServer(outgoingMessage);
        } catch (SendMessageDbManager.InsertMessageException | M800DeliverMessageException e) {
            logError(LOG_TAG, e.getMessage(), e);
            markDeliveryFailed(outgoingMessage);
        }
    }

    /**
     * Hook for subclasses. The base ignores the adapter and returns OUTGOING_DELIVERING.
     */
    protected IM800Message.MessageStatus getDeliveringStatus(MessageAdapter adapter) {
        return IM800Message.MessageStatus.OUTGOING_DELIVERING;
    }

    void saveMessage(ElvavoMessage message) throws SendMessageDbManager.InsertMessageException {
        dbManager.insertMessage(message, chatRoom.getDbRoom());
    }

    /**
     * Sets no status itself. It only calls onPrepareDeliver and passes the status through, which
     * is null when called from deliverAdapterMessage.
     */
    void setMessageStatus(ElvavoMessage message, IM800Message.MessageStatus currentStatus)
            throws PrepareDeliverMessageException {
        onPrepareDeliver(message, currentStatus);
    }

    void deliverToServer(ElvavoMessage message) throws M800DeliverMessageException {
        // With no connection, delivery throws NOT_CONNECTED_SERVER with a delivery-failed status
        // instead of queueing the message.
        if (module.getConnect() == null) {
            throw new M800DeliverMessageException(ElvavoError.NOT_CONNECTED_SERVER,
                    IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
        }

        // The delivery service receives only the content type, the text and the room id.
        module.getConnect().getMessageDeliveryService().enqueueMessage(
                message.getContentType(), message.getText(), message.getRoomId());

    }

    private void markProcessing(ElvavoMessage message) {

        // Messages with the media flag restart at OUTGOING_PROCESSING, and all others go straight
        // to OUTGOING_DELIVERING.
        IM800Message.MessageStatus status = IM800Message.MessageStatus.OUTGOING_DELIVERING;
        if (message.isMediaFlag()) {
            status = IM800Message.MessageStatus.OUTGOING_PROCESSING;
        }

        message.getChatMessage().setStatus(status);
    }

    private void deliverAdapterMessage(MessageAdapter adapter) {
        ElvavoMessage message = createOutgoingMessage();
        prepareMessage(adapter, message);

        // The status is set after prepareMessage, so it replaces any status the adapter applied.
        message.getChatMessage().setStatus(getDeliveringStatus(adapter));

        try {
            saveMessage(message);
            // The row is inserted before the hook runs, so a subclass hook sees a saved message.
            // Throwing PrepareDeliverMessageException stops delivery and leads to
            // markDeliveryFailed.
            setMessageStatus(message, null);
            deliverToServer(message);
        } catch (SendMessageDbManager.InsertMessageException | PrepareDeliverMessageException | M800DeliverMessageException e) {
            logError(LOG_TAG, e.getMessage(), e);

            markDeliveryFailed(message);
        }
    }

    protected void logError(String tag, String message, Exception e) {
        logger.logMessageWithException(tag, message, e);
    }

    protected void logException(String tag, Exception e) {
        logger.logException(tag, e);
    }

    protected void markDeliveryFailed(ElvavoMessage message) {
        // Loads the stored message by the message's room id, sets it to OUTGOING_DELIVERY_FAILED,
        // then passes it to dbManager.deleteMessage.
        ElvavoMessage messageFromDb = messageBuilder.loadMessage(message.getRoomId());
        messageFromDb.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
        dbManager.deleteMessage(messageFromDb);
    }

    protected ElvavoMessage createMessage() {
        // Creates a message addressed to this room's JID. createOutgoingMessage then fills in the
        // defaults.
        return messageBuilder.createOutgoingMessage(chatRoom.getRoomJid());
    }

    protected void prepareMessage(MessageAdapter adapter, ElvavoMessage message) {
        adapter.applyTo(message, module);
        message.setContentType(contentTypeMatcher.getContentType(message, chatRoom.getChatType()));
    }

    /**
     * Defaults are the normal content type and not starred, with the room type and chat name taken
     * from the room. prepareMessage later overrides the content type. The message goes to
     * chatRoom.deliver before it is saved or sent.
     */
    protected ElvavoMessage createOutgoingMessage() {
        ElvavoMessage message = createMessage();
        message.getChatMessage().setRoomType(chatRoom.getChatType());
        message.setContentType(IM800Message.MessageContentType.normal);
        message.setChatName(chatRoom.getChatId());
        message.setStarred(false);
        chatRoom.deliver(message);
        return message;
    }

    public String getRoomId() {
        return chatRoom.getRoomJid();
    }

    /**
     * Empty hook for subclasses. Throwing from it aborts a send after the message has already been
     * saved.
     */
    protected void onPrepareDeliver(ElvavoMessage message, IM800Message.MessageStatus currentStatus) throws PrepareDeliverMessageException {

    }

    public static class PrepareDeliverMessageException extends Exception {
        private static final long serialVersionUID = 9096217765504144687L;
    }

    @Override
    public boolean supportsMessage(ElvavoMessage message) {
        return true;
    }

    @Override
    public boolean supportsAdapter(MessageAdapter adapter) {
        return true;
    }

}
