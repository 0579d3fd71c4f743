/*
 * Queues incoming XMPP packets and works through them on a background worker. The worker turns
 * each queued Message or ElvavoNotification into an ElvavoMessage and passes it to processMessage.
 * That method replies with a receipt when asked and applies server, client, displayed and SMS
 * receipts to stored messages. An XMPP error ends handling; otherwise chat states are forwarded
 * and a content message is saved into its chat room. The processing flag lets only one worker take
 * items at a time, and a lock-guarded counter requests an offline fetch once 100 delayed messages
 * arrive, until resetOfflineCounter is called.
 */
package com.elvavo.chat.message;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.chat.message.IM800Message.MessageStatus;
import com.elvavo.chat.message.filter.ElvavoMessageFilter;
import com.elvavo.chat.message.filter.MessageFilter;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.SMSReceipt;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.utils.ElvavoNotificationHandler;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.SystemClock;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Registered as a Smack PacketListener, so processPacket runs on the connection's thread, while
 * all parsing and database work runs later on the worker started by startMessageProcessing.
 */
public class MessageListener implements PacketListener {
    private static final String TAG = "MessageListener";

    /**
     * Unbounded queue typed as Object so it can hold both Smack Message packets and
     * ElvavoNotification items; processPacket only appends and the worker is the only reader.
     */
    private LinkedBlockingQueue<Object> messageQueue = new LinkedBlockingQueue<Object>();
    private IElvavoConnect connection;
    private ElvavoMessageBuilder messageBuilder;
    private ElvavoScheduler scheduler;
    private ElvavoNotificationHandler notificationHandler;
    private MessageFilter messageFilter;
    /**
     * True while a worker owns the queue; it is flipped only with compareAndSet, so many
     * concurrent processPacket calls start a single worker.
     */
    private AtomicBoolean processing;
    /**
     * Read once from the connection configuration at construction; a later configuration change
     * has no effect here.
     */
    private boolean pushEnabled;
    /**
     * Number of delayed messages seen since the last reset; every read and write happens under
     * this object's lock.
     */
    private int offlineMessageCount;
    /**
     * Written by callers on other threads and read by the worker, hence the synchronized
     * accessors.
     */
    private String currentRoomId;

    public MessageListener(IElvavoConnect connection) {
        this.connection = connection;
        this.messageBuilder = new ElvavoMessageBuilder();
        // submit and submitAsync run the runnable inline, so whatever insertMessageAsync hands to
        // this scheduler runs on the worker thread in queue order.
        this.scheduler = new SameThreadScheduler();
        this.notificationHandler = new ElvavoNotificationHandler(getConnection(), ElvavoJson.objectMapperWithNonNull());
        this.processing = new AtomicBoolean(false);
        // The connection and its configuration must be non-null here, or construction fails.
        this.pushEnabled = this.connection.getConfiguration().isPushEnabled();
        this.messageFilter = new ElvavoMessageFilter();
    }

    public synchronized void setCurrentRoomId(String currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    private synchronized String getCurrentRoomId() {
        return currentRoomId;
    }

    private IElvavoConnect getConnection() {
        return connection;
    }

    @Override
    public void processPacket(Packet packet) {
        // Push packet into message queue
        messageQueue.add(packet);

        // Enqueue comes first so that a worker that is already running, or the one started now, is
        // sure to see this packet.
        startMessageProcessing();
    }

    private void startMessageProcessing() {
        // Only the caller that moves the flag from false to true submits a worker; every other
        // caller just leaves its packet in the queue.
        if (processing.compareAndSet(false, true)) {
            ElvavoServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Object item = null;
                        try {
                            // The worker waits up to 10 minutes for an item before stopping; an
                            // interrupt is only logged and leaves item null, so it is handled the
                            // same as a timeout.
                            item = messageQueue.poll(10, TimeUnit.MINUTES);
                        } catch (InterruptedException e) {
                            Log.info(TAG, e.getMessage());
                        }

                        // Null means the wait ran out or was interrupted, so the worker stops.
                        if (item == null) {
                            processing.set(false);
                            // A packet queued just before the flag was cleared found it still set,
                            // so this worker takes it over unless another worker already has.
                            if (!messageQueue.isEmpty() && processing.compareAndSet(false, true)) {
                                continue;
                            }
                            Log.info(TAG, "Message processing task is stopped");
                            return;
                        }

                        try {
                            ElvavoMessage message = null;
                            String packetID = null;
                            boolean fromNotification = false;

                            // Anything that is neither a Message nor an ElvavoNotification leaves
                            // message null and is dropped silently.
                            if (item instanceof Message) {
                                Message xmppMsg = (Message)item;
                                message = messageBuilder.createFromMessage(xmppMsg);
                                // Only XMPP messages carry a packet id, which replyReceipt needs;
                                // notification items keep it null and never trigger a reply.
                                packetID = xmppMsg.getPacketID();
                            } else if (item instanceof ElvavoNotification) {
                                message = messageBuilder.createFromNotification((ElvavoNotification)item);
                                fromNotification = true;
                            }

                            if (message != null) {
                                processMessage(message, packetID, fromNotification);
                            }
                        } catch (Exception e) {
                            // Catching every exception here keeps the loop alive, so one bad item
                            // does not stop the queued items behind it.
                            Log.warn(TAG, "Failed to build or process message", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * The save flag is true only for items built from a ElvavoNotification. Once processError
     * returns true, chat states, saving and offline counting are all skipped for that message.
     */
    private void processMessage(ElvavoMessage message, String packetId, boolean save) {

        // Reply to server if needed
        replyReceipt(message, packetId);

        // The result only takes part in the save decision below; push handling runs even for
        // receipts and errors.
        boolean isPushHandled = notificationHandler.handlePushNotification(message);

        // Receipt message can come with normal message together,
        // so here is no if-then-else statement
        boolean isReceiptHandled =
            processReceipt(message, MessageElementType.SERVER_RECEIPT) |
            processReceipt(message, MessageElementType.CLIENT_RECEIPT) |
            processDisplayedReceipt(message) |
            processSmsReceipt(message);

        // Error message is ignored further
        if (processError(message)) {
            return;
        }

        // Runs after the error check, so an error stanza never reports a chat state.
        boolean isChatStatesHandled = processChatStates(message);

        // A message is saved only if it is not a receipt, push handling accepted it, and it has a
        // body, more than two extensions or no chat state. Example: no body, two extensions, one
        // of them a chat state, so nothing is saved.
        if (!isReceiptHandled &&
            (message.getBody() != null || message.getExtensionCount() > 2 || !isChatStatesHandled) &&
            isPushHandled) {
            saveIncomingMessage(message, save);
        }

        // Runs for every message that got past the error check, receipts included, so they also
        // count toward the offline fetch limit.
        countOfflineMessage(message);
    }

    private void replyReceipt(ElvavoMessage message, String packetId) {
        // A reply needs both a packet id and a client request on the message; otherwise nothing is
        // sent.
        if (packetId == null || !message.hasClientRequest())
            return;

        ElvavoMessage receipt = message.createReceipt(packetId);
        if (receipt != null) {
            // Send the receipt message back to xmpp server
            ElvavoChannel channel = getConnection().getChannel();
            if (channel != null) {
                channel.sendMessage(receipt);
            } else {
                // With no channel the receipt is lost; it is not queued for retry.
                Log.error(TAG, "elvavoChannel is null! Cannot reply receipt!");
            }
        }
    }

    /**
     * Returns true whenever the requested receipt element is present, even when the referenced
     * message is missing or incoming, so processMessage still treats the stanza as a receipt and
     * does not save it.
     */
    private boolean processReceipt(ElvavoMessage message, MessageElementType type) {
        MessageReceipt receipt = null;
        MessageStatus newStatus = null;

        // Only the two receipt types are handled; any other type leaves receipt null and returns
        // false.
        switch (type) {
            case SERVER_RECEIPT:
                receipt = (MessageReceipt) message.getElement(MessageElementType.SERVER_RECEIPT);
                newStatus = MessageStatus.OUTGOING_SERVER_RECEIVED;
                if (receipt != null) {
                    Log.debug(TAG, "[processReceipt] Server receipt received for message:" + message.getRoomId());
                }
                break;

            case CLIENT_RECEIPT:
                receipt = (MessageReceipt) message.getElement(MessageElementType.CLIENT_RECEIPT);
                newStatus = MessageStatus.OUTGOING_CLIENT_RECEIVED;
                if (receipt != null) {
                    Log.debug(TAG, "[processReceipt] Client receipt received for message:" + message.getRoomId());
                }
                break;
        }

        if (receipt == null) {
            return false;
        }

        String messageId = receipt.getId();
        // Each lookup gets its own context, and changes reach the database only through its save
        // call.
        ManagedObjectContext moc = new ManagedObjectContext();
        DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, moc);

        if (chatMessage == null) {
            Log.error(TAG, "Message not found! Failed to update status:" + newStatus + " for message:" + messageId);
            return true;
        }

        // Incoming message should not have receipt
        if (chatMessage.getDirection() == MessageDirection.INCOMING) {
            Log.warn(TAG, "Received server/client receipt for incoming message?! " + messageId);
            return true;
        }

        MessageStatus currentStatus = chatMessage.getStatus();
        boolean changeSmsStatusACK = chatMessage.getContentType() == MessageContentType.sms
            && MessageStatus.OUTGOING_SERVER_RECEIVED != currentStatus
            && MessageStatus.OUTGOING_CLIENT_RECEIVED != currentStatus
            && MessageStatus.OUTGOING_DELIVERY_FAILED != currentStatus;

        // A server receipt never replaces a client-received status. Example: stored
        // OUTGOING_CLIENT_RECEIVED plus a server receipt keeps its status; stored
        // OUTGOING_DELIVERING moves to OUTGOING_SERVER_RECEIVED.
        boolean changeServerReceiptStatus = MessageStatus.OUTGOING_SERVER_RECEIVED == newStatus
            && MessageStatus.OUTGOING_SERVER_RECEIVED != currentStatus
            && MessageStatus.OUTGOING_CLIENT_RECEIVED != currentStatus;

        // A client receipt moves any other stored status, OUTGOING_DELIVERY_FAILED included, to
        // OUTGOING_CLIENT_RECEIVED.
        boolean changeClientReceiptStatus = MessageStatus.OUTGOING_CLIENT_RECEIVED == newStatus
            && MessageStatus.OUTGOING_CLIENT_RECEIVED != currentStatus;

        // Update receipt status if needed
        if (changeSmsStatusACK || changeServerReceiptStatus || changeClientReceiptStatus) {
            Log.debug(TAG, "[processReceipt] message:" + messageId + " update status to " + newStatus);
            chatMessage.setStatus(newStatus);
            moc.save();
        }
        return true;
    }

    /**
     * Returns true as soon as a displayed receipt element exists, whether or not it could be
     * applied, so the stanza is never saved as content.
     */
    private boolean processDisplayedReceipt(ElvavoMessage message) {
        final MessageReceipt receipt = (MessageReceipt) message.getElement(MessageElementType.DISPLAYED_RECEIPT);
        if (receipt == null)
            return false;

        final String messageId = receipt.getId();
        if (TextUtils.isEmpty(messageId)) {
            Log.error(TAG, "[processDisplayedReceipt] message id in receipt is empty!");
            return true;   //Receipt is found but it's broken
        } else {
            final ManagedObjectContext moc = new ManagedObjectContext();
            final DBChatMessage msg = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, moc);
            if (msg == null) {
                Log.error(TAG, "[processDisplayedReceipt] failed to find valid message, id = " + messageId);
                return true;  //Receipt is found but it's broken
            } else if (msg.isRecipientRead() || msg.getStatus() == MessageStatus.INCOMING_READ) {
                //Already read, current moc is no need to save
                return true;
            } else {
                // A displayed receipt for an incoming message means another of this user's clients
                // read it, so markMessagesReadUpTo marks that message and earlier ones in the
                // room.
                if (msg.getDirection() == MessageDirection.INCOMING) {
                    //Message from peers is read, so mark all such messages up to latest
                    ManagedObjectFactory.ChatMessage.markMessagesReadUpTo(msg, msg.getRoomId());
                    return true;
                }
                else {
                    //My sent message is read by peers, so mark all my sent messages to "read" up to latest one in this room
                    final String roomId = msg.getRoomId();
                    // The values follow the placeholders in order: room, outgoing direction
                    // ordinal, cutoff date, and 0 as the unread flag. A message with no date gives
                    // a cutoff of -2, so only rows dated -2 or earlier match.
                    String[] selectionArgs = {
                            roomId,
                            String.valueOf(MessageDirection.OUTGOING.ordinal()),
                            String.valueOf(msg.getDateOrDefault(-2L)),
                            String.valueOf(0)
                    };

                    // Matching rows whose recipientRead is NULL covers outgoing rows where the
                    // flag was never set, not only rows where it is 0.
                    List<DBChatMessage> chatMessages = moc.query(ElvavoTable.ChatMessage, "roomId=? AND direction=? AND date<=? " +
                            "AND (recipientRead=? OR recipientRead IS NULL)", selectionArgs);
                    if (chatMessages.isEmpty()) {
                        Log.error(TAG, "[processDisplayedReceipt] failed to find unread outgoing messages in room "
                                + roomId + " before row id " + msg.getId());
                        return true;
                    } else {
                        //Mark "recipientRead" not "read", because if msg is read by me, this is another case!
                        for (DBChatMessage aMsg : chatMessages) {
                            // All matching rows are changed in this one context and written by a
                            // single save.
                            aMsg.setRecipientRead(true);
                            Log.debug(TAG, "[processDisplayedReceipt] message is read! id = " +
                                    aMsg.getMessageId());
                        }
                        moc.save();
                        return true;
                    }
                }
            }
        }
    }

    private boolean processSmsReceipt(ElvavoMessage message) {
        SMSReceipt smsReceipt = extractSmsReceipt(message);
        if (smsReceipt == null) {
            return false;
        }

        // The stored message is looked up by message.getRoomId(), the same key processError and
        // saveIncomingMessage use.
        String messageId = message.getRoomId();
        ManagedObjectContext moc = new ManagedObjectContext();
        DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, moc);

        if (chatMessage == null) {
            // Returns true even when the message is missing, so the receipt is consumed and not
            // saved as content.
            Log.wtf(TAG, "The receipt for the message is not inserted to DB yet!!!");
            return true;
        }

        int totalSegment = smsReceipt.getSegmentCount();
        int failedSegment = smsReceipt.getFailedSegmentCount();
        // The receipt code is mapped through SmsError.fromCode; for an error-wrapped receipt that
        // code was already set by extractSmsReceipt.
        int errorCode = DBSmsMessage.SmsError.fromCode(smsReceipt.getCode()).mErrorCode;
        double totalCredit = smsReceipt.getCost();

        DBSmsMessage sms = ManagedObjectFactory.SmsMessage.findSmsMessage(chatMessage, true, moc);
        if (sms != null) {
            // A failed count above the total would go negative, so it is clamped. Example: 3
            // segments with 1 failed stores 2; 3 with 5 failed stores 0.
            int successCount = totalSegment - failedSegment;
            sms.setSmsSuccessCount(successCount < 0 ? 0 : successCount);
            sms.setSmsCount(totalSegment);
            sms.setSmsCost(totalCredit);
            sms.setSmsErrorCode(errorCode);
        } else {
            Log.error(TAG, "Failed to update SMS data, id = " + messageId);
        }

        // Success needs the text "success" in any case and at least one segment that did not fail.
        // Example: 2 of 2 failed is marked OUTGOING_DELIVERY_FAILED even with status "success".
        // The chat status is written even when no SMS row was found.
        if ("success".equalsIgnoreCase(smsReceipt.getStatus()) && (totalSegment != failedSegment)) {
            chatMessage.setStatus(MessageStatus.OUTGOING_CLIENT_RECEIVED);
        } else {
            chatMessage.setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
        }
        moc.save();

        return true;
    }

    /**
     * Looks for the receipt in two places: as a direct element, or as an extension inside the
     * message's XMPP error, with an error code derived from the error text.
     */
    private SMSReceipt extractSmsReceipt(ElvavoMessage message) {

        // Get SmsReceipt extension from raw stanza
        SMSReceipt smsReceipt = (SMSReceipt) message.getElement(MessageElementType.SMS_RECEIPT);
        if (smsReceipt != null) {
            return smsReceipt;
        }

        // Ignore message has empty error Extension!
        XMPPError error = message.getError();
        if (error == null || error.getExtensions() == null) {
            return null;
        }

        // Otherwise, the error is a SMS Receipt, try to wrap the error as SMS Receipt
        int errorCode = 0;
        String tmpMsg = message.getError().getMessage();

        if (tmpMsg != null) {
            // The error text is lowercased, so only these exact phrases match, in any case; any
            // other text maps to Unknown.
            switch (tmpMsg.toLowerCase()) {
                case "in-sufficient money":
                    errorCode = DBSmsMessage.SmsError.NotEnoughMoney.mErrorCode;
                    break;
                case "message partially failed":
                    errorCode = DBSmsMessage.SmsError.PartiallyFailed.mErrorCode;
                    break;
                default:
                    errorCode = DBSmsMessage.SmsError.Unknown.mErrorCode;
                    break;
            }
        }

        // The first extension whose namespace and element name both match SMS_RECEIPT is used. The
        // cast expects an SMSReceipt instance, and any other type throws, which the worker
        // catches.
        for (PacketExtension ext : error.getExtensions()) {
            if (MessageElementType.SMS_RECEIPT.getNamespace().equalsIgnoreCase(ext.getNamespace()) &&
                MessageElementType.SMS_RECEIPT.getName().equalsIgnoreCase(ext.getElementName())) {
                SMSReceipt receipt = (SMSReceipt) ext;
                // The receipt's own code is replaced by the one taken from the error text.
                receipt.setCode(errorCode);
                return receipt;
            }
        }

        return null;
    }

    /**
     * Returns true for any message that carries an XMPP error, found or not, and that ends
     * processMessage. Receipts run first, so a stanza with an SMS receipt inside its error is
     * applied by processSmsReceipt and then still stops here.
     */
    private boolean processError(ElvavoMessage message) {
        XMPPError xmppError = message.getError();
        if (xmppError == null) {
            return false;
        }

        String messageId = message.getRoomId();
        XMPPError.Type xmppErrorType = xmppError.getType();
        String xmppErrorCondition = xmppError.getCondition();
        String xmppErrorMessage = xmppError.getMessage();

        Log.error(TAG, "[processError] messageId:" + messageId
                + " xmppErrorType:" + xmppErrorType + " xmppErrorCondition:" + xmppErrorCondition + " xmppErrorMessage:" + xmppErrorMessage);

        ManagedObjectContext moc = new ManagedObjectContext();
        DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, moc);

        // Exception case: cannot find message
        if (chatMessage == null) {
            Log.warn(TAG, "Cannot find corresponding message, ignore the error");
            return true;  // ignore corresponding error message
        }

        // Get message attributes and print for debug purpose...
        MessageStatus messageStatus = chatMessage.getStatus();
        MessageDirection messageDirection = chatMessage.getDirection();

        Log.error(TAG, "[processError] messageId:" + messageId
                + " messageStatus:" + messageStatus + " messageDirection:" + messageDirection);

        // Normal case: update the message status by its direction
        if (messageDirection == MessageDirection.INCOMING) {
            Log.error(TAG, "[processError] XMPPError found in incoming message!");
            chatMessage.setStatus(MessageStatus.INCOMING_INVALID);

        } else if (messageDirection == MessageDirection.OUTGOING) {
            Log.error(TAG, "[processError] XMPPError found in outgoing message!?");

            // Update sent message status for a few status...
            switch (messageStatus) {
                case OUTGOING_PROCESSING:
                case OUTGOING_DELIVERING:
                    chatMessage.setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
                    break;

                case OUTGOING_SERVER_RECEIVED:
                    if (chatMessage.getContentType() == MessageContentType.sms) {
                        chatMessage.setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
                    }
                    break;
            }
        }

        // Commit DB update
        moc.save();

        return true;
    }

    private boolean processChatStates(ElvavoMessage message) {
        // The namespace check uses CHATSTATES_ACTIVE's namespace with a null element name; its
        // result alone decides whether a state is forwarded.
        boolean hasChatStates = message.findExtension(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace()) != null;
        if (hasChatStates) {
            // The state string passed on is message.getText().
            String state = message.getText();
            DBMessageListener.getInstance().notifyChatState(message, state);
        }
        return hasChatStates;
    }

    private void saveIncomingMessage(ElvavoMessage message, boolean save) {
        Log.debug(TAG, "<processIncomingMessage> message:" + message.getRoomId() + "(" +
                message.getContentType() + ") is going to be saved");

        // Update DB if push notification
        if (save) {
            String messageId = message.getRoomId();
            ManagedObjectContext moc = new ManagedObjectContext();
            DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, moc);
            if (chatMessage != null) {
                // Message is already stored: only an outgoing one refreshes the stored record
                if (message.getDirection() == MessageDirection.OUTGOING) {
                    String datil = message.getChatMessage().getRecordId();
                    String prevRecordId = message.getChatMessage().getPrevRecordId();
                    chatMessage.setRecordId(datil);
                    chatMessage.setPrevRecordId(prevRecordId);
                    moc.save();
                } else {
                    Log.error(TAG, "Chat message already exist in DB, drop the push notification. id = " + messageId);
                }
                return;
            }
        }

        // The filter is applied after the duplicate check and before any chat room is looked up or
        // created.
        if (messageFilter.accept(message)) {
            // Message is rejected. Do nothing.
            return;
        }

        // Find corresponding chat room
        ElvavoChatRoom chatRoom = getChatRoom(message);
        // Without a room the message is not inserted; getChatRoom may already have saved it
        // directly.
        if (chatRoom == null) {
            return;
        }

        // A missing date reads back as -1, which is negative, so the current clock time is used;
        // any date of 0 or later is kept.
        if (message.getChatMessage().getDateOrDefault(-1L) < 0) {
            message.getChatMessage().setDate(SystemClock.getInstance().now());
        }
        // A message still marked OUTGOING_DELIVERING is raised to OUTGOING_SERVER_RECEIVED before
        // updateMessageStatus reads it.
        if(MessageStatus.OUTGOING_DELIVERING == message.getChatMessage().getStatus()){
            message.getChatMessage().setStatus(MessageStatus.OUTGOING_SERVER_RECEIVED);
        }
        // finalize the message status
        updateMessageStatus(message);

        // insert message into DB
        chatRoom.insertMessageAsync(message, null, scheduler);
    }

    /**
     * The room id comes from message.getText(). An existing room is returned as is; otherwise the
     * chat type decides whether a room is created, the message is saved without one, or null is
     * returned.
     */
    private ElvavoChatRoom getChatRoom(ElvavoMessage message) {
        ManagedObjectContext moc = message.getObjectContext();
        String messageId = message.getRoomId();
        String roomId = message.getText();

        if (roomId == null) {
            Log.error(TAG, "No room id in the message! " + messageId);
            return null;
        }

        IElvavoConnect connect = getConnection();
        ElvavoChatType type = message.getChatType();
        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, moc, connect);

        if (chatRoom == null) {
            if (type == ElvavoChatType.CUSTOM) {
                Log.warn(TAG, "A custom chat message received from a non-existing room: " + messageId);
                return null;
            }

            if (type == ElvavoChatType.GROUP) {
                // A group message with no group data is written straight to the database and null
                // is returned, so saveIncomingMessage inserts nothing more.
                if (message.getGroup() == null) {
                    Log.warn(TAG, "MUC message received without local chat room. id: " + messageId);
                    message.saveToDatabase();
                } else {
                    Date joinedDate = null;
                    MessageElementType elementType = MessageElementType.GROUP_JOINED;
                    PacketExtension element = message.findExtension(elementType.getName(), elementType.getNamespace());
                    // The joined date stays null unless a GroupJoined extension with a group is
                    // present.
                    if (element instanceof GroupJoined) {
                        GroupJoined joined = (GroupJoined) element;
                        joinedDate = joined.getGroup() != null ? joined.getGroup().getCreatedDate() : null;
                    }
                    chatRoom = ElvavoChatRoomFactory.createChatRoom(roomId, ElvavoChatType.GROUP, message.getObjectContext(), getConnection(), joinedDate);
                }
            } else {
                // The peer id is the chat id for incoming messages and the chat name for outgoing
                // ones.
                String buddyJid = message.getDirection() == MessageDirection.INCOMING ? message.getChatId() : message.getChatName();
                chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(
                        buddyJid,
                        message.getChatType(),
                        moc,
                        getConnection());
            }
        }

        return chatRoom;
    }

    /**
     * Reads the status once before any change, so both outgoing checks use the original value.
     * Example: OUTGOING_DELIVERING with a thread id first becomes OUTGOING_SERVER_RECEIVED and
     * then OUTGOING_CLIENT_RECEIVED.
     */
    private void updateMessageStatus(ElvavoMessage message) {
        MessageStatus newStatus = message.getStatus();

        if (message.getDirection() == MessageDirection.OUTGOING) {

            if (newStatus != MessageStatus.OUTGOING_SERVER_RECEIVED &&
                newStatus != MessageStatus.OUTGOING_CLIENT_RECEIVED) {
                message.setStatus(MessageStatus.OUTGOING_SERVER_RECEIVED);
            }

            if (newStatus != MessageStatus.OUTGOING_CLIENT_RECEIVED &&
                message.getThreadId() != null) {
                message.setStatus(MessageStatus.OUTGOING_CLIENT_RECEIVED);
            }

            // Starred is set from the recipient-read flag or a non-null room name, and replaces
            // any earlier value.
            message.setStarred((message.getChatMessage().isRecipientRead() || message.getRoomName() != null));

            return;
        }

        // Incoming messages already read stay read. Others become unread only outside the open
        // room and when they are not control messages or push is enabled. Example: a control
        // message in another room with push disabled becomes INCOMING_READ.
        if (newStatus == MessageStatus.INCOMING_READ) {
            // Do nothing
        } else if (!TextUtils.equals(getCurrentRoomId(), message.getText())
                && (!message.getContentType().isControlMessage() || pushEnabled)) {
            message.setStatus(MessageStatus.INCOMING_UNREAD);
        } else {
            message.setStatus(MessageStatus.INCOMING_READ);
        }
    }

    private void countOfflineMessage(ElvavoMessage message) {
        // Only messages with delay information count.
        if (message.hasDelay()) {

            int count;
            synchronized (this) {
                count = ++offlineMessageCount;
            }
            Log.info(TAG, "Received Offline Message " + count + "/100");

            // The test is at least 100, not equal, so each delayed message after the 100th sends
            // another fetch request until resetOfflineCounter runs.
            if (count >= 100) {
                requestOfflineFetch();
            }
        }
    }

    private void requestOfflineFetch() {
        ElvavoChannel elvavoChannel = getConnection().getChannel();
        // With no channel the request is skipped and the counter is not reset, so the next delayed
        // message tries again.
        if (elvavoChannel != null) {
            Log.info(TAG, "Request offline fetch");
            elvavoChannel.sendOfflineFetchRequest();
        }
    }

    public void resetOfflineCounter() {
        Log.info(TAG, "Reset Offline Message Counter");
        synchronized (this) {
            // Taken under the same lock as the increment in countOfflineMessage, so a reset is not
            // lost to a concurrent increment.
            offlineMessageCount = 0;
        }
    }

    /**
     * Clear cached chat states.
     */
    public void clearMessageCache() {
        DBMessageListener.getInstance().clearChatStates();
    }

    /**
     * Runs work on the caller's thread. submit and submitAsync run the runnable and return null
     * instead of a Future, while execute and submitCallable always throw
     * UnsupportedOperationException.
     */
    private static class SameThreadScheduler implements ElvavoScheduler {

        @Override
        public void execute(Runnable runnable) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future<?> submit(Runnable runnable) {
            runnable.run();
            return null;
        }

        @Override
        public <T> Future<T> submitCallable(Callable<T> callable) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future<?> submitAsync(Runnable runnable) {
            runnable.run();
            return null;
        }
    }
}
