/*
 * Wraps one stored chat room row and does the room's work: it finds, creates and removes rooms,
 * builds and sends outgoing messages, uploads media, and reads and writes room settings. Room
 * objects are cached per room id in a map of weak references, and each object reads its members
 * from the participant table when needUpdateMemberShip is set. A new message takes this path:
 * createOutgoingMessage, then sendMessage, where buildMessage sets recipients and receipt requests
 * are added. The message is then inserted on the room's single-thread executor before
 * sendElvavoMessage writes the packet. Resends skip the insert and are written at once. After a
 * successful write that asks for a server receipt, checkAndUpdateMessageStatus runs on a handler
 * thread after a timeout and marks unacknowledged messages failed. Media is uploaded first, and
 * mediaTransferFinished then sends the message that points at the uploaded file.
 */
package com.elvavo.chat;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.chat.message.IM800Message;
import com.m800.sdk.IM800Room;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectWorker;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.connect.object.IMessageListener;
import com.elvavo.connect.task.ElvavoMessageTaskProvider;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.IChatRoom;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.InternalProgressListener;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.filetransfer.TransferImageUtils;
import com.elvavo.filetransfer.UploadItem;
import com.elvavo.filetransfer._ProgressListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.Base64;

/**
 * Base room type. makeRoom builds ElvavoMUC for group rows, ElvavoSMSChatRoom for SMS rows and
 * this class for every other type. The two subclasses can replace protected steps such as
 * buildMessage, setOutgoingRecipients and refreshMembership.
 */
public class ElvavoChatRoom implements IM800Room {

    /**
     * Process-wide cache from room id to room object. The weak references let an unused room be
     * collected. getChatRoom treats a cleared reference as a miss and rebuilds the room from the
     * database. createChatRoom and getChatRoom add entries, and removeChatRoom evicts them.
     */
    public static final ConcurrentHashMap<String, WeakReference<ElvavoChatRoom>> INSTANCE_MAP = new ConcurrentHashMap<String, WeakReference<ElvavoChatRoom>>();

    private static final String TAG = ElvavoChatRoom.class.getSimpleName();
    /**
     * Stored row behind this room. Every room getter and setter goes through it, but changes reach
     * the database only when a ManagedObjectContext registers and saves it, as saveChanges,
     * setRoomName and setReadonly do.
     */
    protected final DBChatRoom mRoomData;

    /**
     * The room as the chat classes and screens see it, read from and written to the stored room.
     */
    private final IChatRoom mRoomView = new IChatRoom() {
        @Override
        public String getRoomId() {
            return mRoomData.getRoomId();
        }

        @Override
        public ElvavoChatType getType() {
            // Converts the stored room type into the chat type. getType further down maps that
            // chat type again, by enum name, to IM800Room.RoomType.
            return ElvavoChatType.fromRoomType(mRoomData.getType());
        }

        @Override
        public Date getLastUpdate() {
            return mRoomData.getLastUpdate();
        }

        @Override
        public void setLastUpdate(Date date) {
            mRoomData.setLastUpdate(date);
        }

        // Takes milliseconds since the epoch and wraps them in a Date, so both overloads store the
        // same field.
        @Override
        public void setLastUpdate(long millSeconds) {
            mRoomData.setLastUpdate(new Date(millSeconds));
        }

        @Override
        public Date getCreateDate() {
            return mRoomData.getCreationDate();
        }

        @Override
        public boolean isReadOnly() {
            return mRoomData.isReadonly();
        }

        @Override
        public boolean getSmartNotificationStatus() {
            return mRoomData.getSmartNotificationStatus();
        }
    };
    /**
     * Holds active participants that are not the creator, keyed by participant row id. makeRoom
     * fills it and refreshMembership clears and rebuilds it. getMembers and getMembersExceptSelf
     * hand out copies, never the map itself.
     */
    protected final Map<Long, ElvavoChatMember> mMembers = new ConcurrentHashMap<Long, ElvavoChatMember>();
    /**
     * Starts true, so the first getMembers call reloads from the database even though makeRoom has
     * already filled the map. setOwner sets it again and refreshMembership clears it after a
     * reload.
     */
    protected Boolean needUpdateMemberShip = true;
    /**
     * One worker thread per room object, so message inserts and the sends or uploads chained after
     * them run one at a time in submit order.
     */
    private ExecutorService mDbOperationExecutor = Executors.newSingleThreadExecutor();

    protected static String _appInChatroom = null; //save the current Roomid that App is talking to.

    // ////////////// Main functions /////////////////
    protected ElvavoChatRoom(DBChatRoom roomData) {
        mRoomData = roomData;
    }

    /**
     * Chooses the subclass by stored room type, then copies participant rows into mMembers. It
     * does not add the room to INSTANCE_MAP; getChatRoom and createChatRoom do that themselves,
     * and createFromCursor does not.
     */
    protected static ElvavoChatRoom makeRoom(DBChatRoom roomData) {
         ElvavoChatRoom elvavoRoom;
        switch (roomData.getType()) {
        case GROUP:
            elvavoRoom = new ElvavoMUC(roomData);
            break;
        case SMS:
            elvavoRoom = new ElvavoSMSChatRoom(roomData);
            break;
        default:
            elvavoRoom = new ElvavoChatRoom(roomData);
            break;
        }

        // Fill in participants
        ManagedObjectContext context = new ManagedObjectContext();
        String roomId = roomData.getRoomId();
        List<DBChatParticipant> list = ManagedObjectFactory.ChatParticipant.listParticipantsInRoom(roomId, context);
        for (DBChatParticipant participant : list) {
            ElvavoChatMember member = ElvavoChatMember.fromDB(participant);
            // Inactive rows and the creator are skipped. setOwner stores the owner as an inactive
            // Creator, so the owner never shows up as a member.
            if (member.isActive() && participant.getRole() != ElvavoChatMemberRole.Creator) {
                elvavoRoom.mMembers.put(participant.getId(), member);
            }
        }
        return elvavoRoom;
    }

    /**
     * Returns the cached object while its weak reference still holds. Otherwise it loads the row,
     * builds a room and caches it. A null id or a missing row gives null, and nothing is created.
     */
    public static ElvavoChatRoom getChatRoom(String roomId) {
        ElvavoChatRoom room;
        if (roomId == null) {
            room = null;
        } else {
            WeakReference<ElvavoChatRoom> existedRoomRef = INSTANCE_MAP.get(roomId);
            if (existedRoomRef != null) {
                room = existedRoomRef.get();
                if (room != null) {
                    return room;
                }
            }
            // Try from database
            ManagedObjectContext context = new ManagedObjectContext();
            DBChatRoom roomData = ManagedObjectFactory.ChatRoom.findChatRoom(roomId, false, context);
            if (roomData == null) {
                room = null;
            } else {
                room = makeRoom(roomData);
                WeakReference<ElvavoChatRoom> weakRef = new WeakReference<ElvavoChatRoom>(room);
                INSTANCE_MAP.put(roomId, weakRef);
            }
        }
        return room;
    }

    /**
     * The new room's id is the member's id, so a later getChatRoom with that member id finds the
     * same room.
     */
    public static ElvavoChatRoom createChatRoom(ElvavoChatMember member) {
        String roomId = member.getMemberID();
        ElvavoChatType type = member.getType();

        return ElvavoChatRoom.createChatRoom(roomId, type, member, false);
    }

    /**
     * Group messages go to ElvavoMUC.createChatRoom. Every other chat type uses the message's
     * stored room id and its participant, and is never read-only.
     */
    public static ElvavoChatRoom createChatRoom(ElvavoMessage message) {
        ElvavoChatRoom room;
        if (message.getChatType() == ElvavoChatType.GROUP) {
            room = ElvavoMUC.createChatRoom(message);
        } else {
            // For all other type
            ElvavoChatMember participant = message.getParticipant();
            String roomId = message.getData().getRoomId();
            ElvavoChatType type = message.getChatType();
            room = ElvavoChatRoom.createChatRoom(roomId, type, participant, false);
        }
        return room;
    }

    /**
     * If the room already exists it is returned as is, and type, member and readonly are ignored.
     * Otherwise a new row is written with equal creation and last-update times, the member is
     * stored as a participant, and the built room is cached.
     */
    public static ElvavoChatRoom createChatRoom(String roomId, ElvavoChatType type, ElvavoChatMember member, boolean readonly) {
        ElvavoChatRoom chatroom = getChatRoom(roomId);
        if (chatroom == null) {
            ManagedObjectContext context = new ManagedObjectContext();

            DBChatRoom room = (DBChatRoom) context.create(ElvavoTable.ChatRoom);
            Date now = new Date();
            room.setCreationDate(now);
            room.setLastUpdate(now);
            room.setReadonly(readonly || type == ElvavoChatType.SYSTEM_TEAM); // System Team also create as readonly
            room.setRoomId(roomId);
            room.setType(type.toRoomType());
            // No owner is stored; getOwner checks for this.
            room.setOwner(null);

            // The row is saved before the member is inserted and before makeRoom reads
            // participants, so the member written just below is part of the new room's member
            // list.
            context.save();

            if (member != null) {
                member.insertToDatabaseWithRoom(roomId);
            }
            chatroom = makeRoom(room);
            INSTANCE_MAP.put(roomId, new WeakReference<ElvavoChatRoom>(chatroom));
        }
        return chatroom;
    }

    /**
     * Deletes the room's messages, its cache entry and its row. Listeners are not notified here;
     * chatRoomRemovedFromDB does that separately.
     */
    public static void removeChatRoom(String roomId) {
        Preconditions.checkNotNull(roomId);
        ManagedObjectContext context = new ManagedObjectContext();
        ManagedObjectFactory.ChatParticipant.countParticipants(roomId);

        // Remove all messages from Map.
        String projection = "messageId";
        String selection = "roomId=?";
        String[] selectionArgs = new String[] { roomId };
        // Message ids are read before the messages are deleted. After the delete there would be no
        // way to find which cached ElvavoMessage entries to evict.
        List<DBChatMessage> messageList = context.query(ElvavoTable.ChatMessage, selection, selectionArgs);
        for (DBChatMessage message : messageList) {
            ElvavoMessage.INSTANCE_MAP.remove(message.getMessageId());
        }

        // The order is messages, then the cache entry, then the row. The row is read once more
        // only to pass its type to deleteChatRoom, and a room with no row is skipped.
        ManagedObjectFactory.ChatMessage.deleteRoomMessages(roomId);
        INSTANCE_MAP.remove(roomId);
        DBChatRoom roomData = ManagedObjectFactory.ChatRoom.findChatRoom(roomId, false, context);
        if (roomData != null) ManagedObjectFactory.ChatRoom.deleteChatRoom(roomId, roomData.getType());
    }

    public static int getNumberOfUnreadChatRoom() {
        return ManagedObjectFactory.ChatMessage.countUnreadRooms();
    }

    /**
     * A null statistic, which means nothing was found, counts as zero.
     */
    public static int getNumberOfUnreadMessagesInAllRooms() {
        ManagedObjectFactory.ChatMessage.UnreadMessageStatistic stat = ManagedObjectFactory.ChatMessage.getUnreadStatistic(-1, null);
        return (stat == null) ? 0 : stat.count;
    }

    /**
     * Runs after the receipt timeout set up in sendElvavoMessage. A server or client receipt means
     * the message arrived. For SMS, a final delivered or failed status also counts. Anything else
     * is treated as lost: the message is marked failed, the task delay may grow, the channel may
     * be reconnected, and pending tasks are reloaded so a retry can happen.
     */
    private static void checkAndUpdateMessageStatus(String messageId) {
        ManagedObjectContext context = new ManagedObjectContext();
        DBChatMessage chatMessageData = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, context);
        if (chatMessageData != null) {
            ElvavoMessageTaskProvider taskProvider = ElvavoMessageTaskProvider.getInstance();
            IM800Message.MessageStatus status = chatMessageData.getStatus();
            // A receipt status ends the check early and resets the task delay, so the next failure
            // starts again from the base delay.
            switch (status) {
                case OUTGOING_SERVER_RECEIVED:
                case OUTGOING_CLIENT_RECEIVED:
                    taskProvider.resetDelay(); // receipt arrived, reset the delay
                    MessageListener.removeReceivedMessage(messageId);
                    return;
                // A failed status only ends the check early for SMS. Other content types in this
                // state still fall through to the receipt lookup below.
                case OUTGOING_DELIVERY_FAILED:
                    if (chatMessageData.getContentType() == IM800Message.MessageContentType.sms) {
                        taskProvider.resetDelay();
                        MessageListener.removeReceivedMessage(messageId);
                        return;
                    }
                    break;
                default:
                    // do nothing
                    break;
            }

            // A receipt already noted by MessageListener also counts as arrival, even if the
            // stored status read above still says delivering.
            if (!MessageListener.checkReceivedMessage(messageId)) { // No broadcast received for sent message
                Log.e(TAG, "[checkAndUpdateMessageStatus] Message delivery failure - No server/client receipt for messageId:" + messageId + " after timeout period. Message status: " + chatMessageData.getStatus());
                // Update message status to out going failed
                chatMessageData.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);

                // If message type is SMS, update the SMS table too
                if (chatMessageData.getContentType() == IM800Message.MessageContentType.sms) {
                    DBSmsMessage smsData = ManagedObjectFactory.SmsMessage.findSmsMessage(chatMessageData, true, context);
                    if (smsData != null) {
                        smsData.setSmsErrorCode(DBSmsMessage.SmsError.Unknown.mErrorCode);
                    } else {
                        // NOT Possible!
                        Log.wtf("Impossible to be null here!! - Sam");
                    }
                }

                context.save();
                // Increase the delay so that message will not be resend so quickly
                int delay = taskProvider.getDelay();
                if (!taskProvider.isActive()) {
                    Log.d("Error on sending message. Increase message task delay");
                    delay = taskProvider.nextDelay();
                }

                // Disconnect the channel so that it can be restarted immediately
                if (chatMessageData.getContentType() != IM800Message.MessageContentType.ephemeral || delay >= 300000) {
                    ElvavoChannel ch = ElvavoConnectImpl.getInstance().getChannel();
                    if (ch != null) {
                        Log.d("ElvavoChannel", "Channel is reconnecting");
                        ch.disconnect();
                        ch.connectionClosedOnError(new RuntimeException(
                                "Reconnecting from ElvavoChatRoom"));
                    } else {
                        Log.d("ElvavoChannel", "Channel is null");
                    }

                }

                // Start the pending tasks for retrying
                ElvavoConnectWorker.getInstance().loadPendingTasks();
            }
        }
        // Reached after every path that does not return early, including a message id with no row,
        // so the received-message record for this id is always dropped after a check.
        MessageListener.removeReceivedMessage(messageId);
    }

    /**
     * A null room id is stored under the key "0", shared by every caller that passes null.
     * removeChatRoomListener applies the same mapping, so add and remove must pass the same id.
     * The static lock guards the plain HashSet values.
     */
    public static synchronized void addChatRoomListener(String roomId, IChatRoomListener listener) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        String key = (roomId == null) ? "0" : roomId;
        Map<String, Set<IChatRoomListener>> roomListeners = DBChatRoomListener.getInstance().chatRoomListeners;
        Set<IChatRoomListener> listeners = roomListeners.get(key);
        if (listeners == null) {
            listeners = new HashSet<IChatRoomListener>();
            roomListeners.put(key, listeners);
        }
        listeners.add(listener);
    }

    public static synchronized void removeChatRoomListener(String roomId, IChatRoomListener listener) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        String key = (roomId == null) ? "0" : roomId;
        Map<String, Set<IChatRoomListener>> roomListeners = DBChatRoomListener.getInstance().chatRoomListeners;
        Set<IChatRoomListener> listeners = roomListeners.get(key);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Calls onRoomDeleted on each listener that getListenersForRoomId returns for this id. A null
     * set means no callbacks.
     */
    public static void chatRoomRemovedFromDB(String roomId) {
        Set<IChatRoomListener> listeners = DBChatRoomListener.getInstance().getListenersForRoomId(roomId);
        if (listeners != null) {
            for (IChatRoomListener listener : listeners) {
                listener.onRoomDeleted(roomId, null);
            }
        }
    }

    public static synchronized void addMessageListener(IMessageListener listener) {
        ElvavoChatRoom.addMessageListener(listener, null);
    }

    /**
     * With a null room id, the listener is first removed from every room's set and then added only
     * under the null key, so a global registration replaces earlier per-room ones. With a real id
     * it is added without touching its other registrations.
     */
    public static synchronized void addMessageListener(IMessageListener listener, String roomId) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        if (roomId == null) {
            removeMessageListener(listener);
        }
        Map<String, Set<IMessageListener>> messageListeners = DBMessageListener.getInstance().messageListeners;
        Set<IMessageListener> listeners = messageListeners.get(roomId);
        if (listeners == null) {
            listeners = Sets.newHashSet();
            messageListeners.put(roomId, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes the listener from every set, including the one under the null key. Sets left empty
     * stay in the map.
     */
    public static synchronized void removeMessageListener(IMessageListener listener) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        Map<String, Set<IMessageListener>> messageListeners = DBMessageListener.getInstance().messageListeners;
        for (Set<IMessageListener> listeners : messageListeners.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Uses the team member's id as the room id. If that member's type is SYSTEM_TEAM,
     * createChatRoom stores the new room read-only.
     */
    public static ElvavoChatRoom getElvavoTeamRoom() {
        ElvavoChatMember ME800Team = new ElvavoChatMember(ChatConstant.getTeamJid());
        String roomId = ME800Team.getMemberID();
        ElvavoChatRoom room = getChatRoom(roomId);
        if (room == null) {
            room = ElvavoChatRoom.createChatRoom(roomId, ME800Team.getType(), ME800Team, false);
        }
        return room;
    }

    /**
     * Builds a room from the current cursor row without looking at or adding to INSTANCE_MAP, so
     * the result can be a different object from the one getChatRoom returns for the same id.
     */
    public static ElvavoChatRoom createFromCursor(Cursor cursor) {
        DBChatRoom roomData = ManagedObjectFactory.newChatRoom();
        roomData.loadFromCursor(cursor);
        return makeRoom(roomData);
    }

    /**
     * Does the same attribute query as getProperty for the theme, but needs no room object. It
     * returns null when no row exists and the first row's value otherwise.
     */
    public static String getTheme(String roomId) {
        Preconditions.checkNotNull(roomId);
        ManagedObjectContext mgContext = new ManagedObjectContext();
        String selection = "type=? AND name=? AND extra1=?";
        String[] selectionArgs = new String[]{"room_property", Property.theme.getPropertyName(), roomId};
        List<DBAttribute> list = mgContext.query(ElvavoTable.Attribute, selection, selectionArgs);
        if (list.isEmpty()) {
            return null;
        } else {
            DBAttribute attr = list.get(0);
            return attr.getValue();
        }
    }

    /***
     * Records the room the app is currently showing.
     * Pass null when no chat room is shown.
     * */
    public static void setAppCurrentChatroom(String roomId) {
        _appInChatroom = roomId;
    }

    /**
     * Synchronized on the room, so packets from one room are written one at a time. It refreshes
     * the nick from the profile, writes the packet, and starts the receipt timer only after a
     * successful write of a message carrying a server request. It returns the channel's code, or
     * NOT_CONNECTED_SERVER when there is no channel.
     */
    protected synchronized int sendElvavoMessage(ElvavoMessage elvavoMessage) {
        // Update the most updated user info
        String userName = ElvavoDatabase.UserProfile.profileName.getString();
        // With no profile name the message keeps any nick element it already carries.
        if (userName != null) {
            MessageElementFactory.Nick nick = (MessageElementFactory.Nick) elvavoMessage.getMessageElement(MessageElementType.XMPP_NICK);
            if (nick == null) {
                nick = new MessageElementFactory.Nick();
                nick.setNickname(userName);
                elvavoMessage.addMessageElement(nick);
            } else {
                nick.setNickname(userName);
                Log.d("The message already contains Nick element. Update the nick name only.");
            }
        }

        // Send out the message finally
        int errorCode;
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        if (channel == null) {
            errorCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            errorCode = channel.sendPacket(ElvavoMessage.toPacket(elvavoMessage), null);
        }

        // Fire timeout thread
        ElvavoMessage.MessageElement serverElement = elvavoMessage.getMessageElement(MessageElementType.SERVER_REQUEST);
        // Only messages with a server request element get a timeout check. sendMessage adds one
        // whenever requestReceipt is true, so sendState messages never get one.
        if (serverElement != null) {
            if (errorCode == ElvavoError.NO_ERROR.getCode()) {
                // A new HandlerThread per send. The posted runnable quits it after the check, so
                // each thread lives for one timeout.
                final HandlerThread handlerThread = new HandlerThread("SendMessage Receipt");
                handlerThread.start();
                ElvavoMessage.MessageElement dataElem = elvavoMessage.getMessageElement(MessageElementType.EMBEDDED_DATA);
                MessageElementFactory.EmbeddedFile fileElement = (MessageElementFactory.EmbeddedFile) elvavoMessage.getMessageElement(MessageElementType.EMBEDDED_FILE);
                // Worked example: an image whose upload set thumbnail_cid and which carries
                // embedded data waits 30 * 1000 = 30000 ms. Plain text waits 10 * 1000 = 10000 ms.
                // A file element without thumbnail_cid leaves url empty and keeps the short wait,
                // unless the message is ephemeral.
                String url = "";
                if (fileElement != null) {
                    url = fileElement.thumbnail_cid;
                }

                // Extend the timeout for media and ephemeral messages
                int defaultTimeoutSeconds = 10;
                if ((dataElem != null && !TextUtils.isEmpty(url))
                        || elvavoMessage.getData().getContentType() == IM800Message.MessageContentType.ephemeral ) {
                    defaultTimeoutSeconds = 30;
                }

                // Check for the receipt after the timeout on a separate thread
                Handler incomingHandler = new Handler(handlerThread.getLooper());
                incomingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The id is read when the timer fires, from the same message object
                        // captured at send time.
                        String messageId = elvavoMessage.getMessageId();
                        Log.d(TAG, "let's check will try to check whether receipt has already got for " + messageId);
                        checkAndUpdateMessageStatus(messageId);
                        // make sure the handlerThread will be quit
                        handlerThread.quit();
                    }
                }, defaultTimeoutSeconds * 1000);
            } else {
                Log.d("The message was failed to send. Not need to wait for receipt anyway.");
            }
        } else {
            Log.e("What kind of this message is? no need server receipt! " + elvavoMessage.toXML());
        }

        return errorCode;
    }

    /**
     * Queues the insert on this room's executor and returns at once. The callback, if given, runs
     * on that executor thread after the row is written.
     */
    public void insertElvavoMessage(ElvavoMessage message, InsertMessageCallback operationFinished) {
        InsertMessageToDBTask insertMessageToDBTask = new InsertMessageToDBTask();
        insertMessageToDBTask.message = message;
        insertMessageToDBTask.operationFinished = operationFinished;
        submitExecutorTask(insertMessageToDBTask);
    }

    /**
     * A shut-down executor is replaced by a new single-thread one. Tasks queued on the old
     * executor are not moved.
     */
    protected void submitExecutorTask(Runnable task) {
        if (mDbOperationExecutor.isShutdown()) {
            mDbOperationExecutor = Executors.newSingleThreadExecutor();
        }
        mDbOperationExecutor.submit(task);
    }

    /**
     * Registers the message's existing data object and saves it, so status and field changes made
     * before the call are written.
     */
    private void updateMessageToDB(ElvavoMessage message) {
        ManagedObjectContext mgContext = new ManagedObjectContext();
        mgContext.register(message.getData());
        mgContext.save();
    }

    /**
     * After destroy, the room's last-update becomes the date of the newest remaining message, or
     * the creation date when none remain, and the row is saved.
     */
    public void removeMessageToDB(ElvavoMessage message) {
        Preconditions.checkNotNull(message, "message should not be null");
        message.destroy();
        //update room lastUpdate time
        ElvavoMessage lastMessage = getLastMessage();
        if(null != lastMessage) {
            getData().setLastUpdate(lastMessage.getData().getDate());
        } else {
            getData().setLastUpdate(getCreationDate());
        }
        saveChanges();
    }

    public IChatRoom getData() {
        return mRoomView;
    }

    public void saveChanges() {
        ManagedObjectContext mgContext = new ManagedObjectContext();
        mgContext.register(mRoomData);
        mgContext.save();
    }

    protected ElvavoMessage createOutgoingMessage() {
        return createOutgoingMessage(true);
    }

    /**
     * Group rooms get groupchat packets and every other room gets chat. buildMessage in this class
     * sets chat again when the message is sent.
     */
    protected ElvavoMessage createOutgoingMessage(boolean addSocialIdentity) {
        IM800Message.MessageType xmppType;
        if (ElvavoChatType.GROUP.equals(getData().getType())) {
            xmppType = IM800Message.MessageType.groupchat;
        } else {
            xmppType = IM800Message.MessageType.chat;
        }

        ElvavoMessage message = ElvavoMessage.newOutgoingMessage(getData().getRoomId(), xmppType);

        if (addSocialIdentity) {
            addSocialIdentityToMessage(message);
        }
        return message;
    }

    /**
     * RESEND is sent at once on the calling thread. SEND and FORWARD first insert the message on
     * the executor and send from the insert callback.
     */
    protected static enum SendType {
        SEND, RESEND, FORWARD;
    }

    /**
     * Clones the source into this room as outgoing. SMS content becomes normal text, a voicemail
     * tag and the source's identity are dropped, and this room's own social identity is added
     * before sending as FORWARD. A failed clone returns INVALID_PACKET.
     */
    public int forwardMessage(ElvavoMessage sourceMessage) {
        int errorCode;
        try {
            // Clone some of the element
            ElvavoMessage newMessage = (ElvavoMessage) sourceMessage.clone();

            // Setup basic information
            newMessage.getData().setRoomId(mRoomData.getRoomId());
            IM800Message.MessageContentType type = newMessage.getData().getContentType();
            if (type == IM800Message.MessageContentType.sms) {
                newMessage.getData().setContentType(IM800Message.MessageContentType.normal);
            }
            newMessage.getData().setDirection(IM800Message.MessageDirection.OUTGOING);

            // And feature set
            messageAttachFeatureTag(newMessage);
            // Remove voicemail element
            MessageElementFactory.MessageTags tag = (MessageElementFactory.MessageTags) newMessage.getMessageElement(MessageElementType.TAGS);
            if (tag != null) {
                if (tag.getTag().equals("voicemail")) {
                    newMessage.removeExtension(tag);
                }
            }

            // Remove identity from cloned message
            PacketExtension identity = newMessage.getExtension(MessageElementType.ELVAVO_IDENTITY.getName(),
                    MessageElementType.ELVAVO_IDENTITY.getNamespace());
            if (identity != null) {
                newMessage.removeExtension(identity);
            }

            // Adding social ID to message (only for social room)
            addSocialIdentityToMessage(newMessage);

            // done. send out
            errorCode = sendMessage(newMessage, SendType.FORWARD);
        } catch (CloneNotSupportedException e) {
            Log.e("ElvavoConnect", e.getMessage(), e);
            errorCode = ElvavoError.INVALID_PACKET.getCode();
        }
        return errorCode;
    }

    /**
     * Adds an identity only in social rooms, or in group rooms where the current user's member
     * type is social. The id comes from the stored social id, else the member's social or contact
     * id, else an empty string. Group rooms use the fixed social type named below instead of the
     * room type.
     */
    private void addSocialIdentityToMessage(ElvavoMessage elvavoMessage) {
        // We add the social ID and social Name when the room is social room
        // as long as the room or the member belongs to social ID
        ElvavoChatType type = getData().getType();

        String socialId = ElvavoDatabase.Social.facebookId.getString();
        ElvavoChatMember socialChatMember = null;
        if (type.isSocialType()) {
            // yes socialId is got
        } else if (getData().getType() == ElvavoChatType.GROUP) {
            socialChatMember = getCurrentUserAsMember();
            if (socialChatMember != null && socialChatMember.getType().isSocialType()) {
                // yes socialId is got
            } else {
                // this MUC is ELVAVO's or you not belongs to social id, skip this one
                return;
            }
        } else {
            // Non-MUC room, skip adding social id
            return;
        }

        if (socialId == null && socialChatMember != null) {
            socialId = socialChatMember.getSocialOrContactId();
        }
        if (socialId == null) {
            socialId = "";
        }

        ElvavoIdentity identity = new ElvavoIdentity();
        identity.setType((type.isSocialType()) ? type : ElvavoChatType.FACEBOOK);
        identity.setId(socialId);
        identity.setDisplayName(ElvavoDatabase.Social.facebookDisplayName.getString());
        elvavoMessage.addMessageElement(identity);
    }

    public int resendMessage(ElvavoMessage message) {
        return resendMessage(message, false, null);
    }

    public int resendMessage(ElvavoMessage message, boolean transcode, ProgressListener listener) {
        return resendMessage(message, transcode, listener, true);
    }

    /**
     * Sets status to delivering and saves. Media that must be uploaded again is uploaded and later
     * sent from mediaTransferFinished; this applies to non-ephemeral messages with embedded data
     * and to audio, when the embedded file has no mime type. Every other message is sent at once
     * as RESEND. The upload branch returns NO_ERROR as soon as the upload starts.
     */
    public int resendMessage(ElvavoMessage message, boolean transcode, ProgressListener listener, boolean shouldUpdateCreationTime) {
        int errorCode;
        if (message == null) {
            errorCode = ElvavoError.UNKNOWN.getCode();
        } else {
            messageAttachFeatureTag(message);

            ManagedObjectContext mgContext = new ManagedObjectContext();
            if (shouldUpdateCreationTime) {
                // update creation time
                message.getData().setDate(System.currentTimeMillis());
            }
            message.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            mgContext.register(message.getData());
            mgContext.save();

            MessageElementFactory.EmbeddedData embeddedData = message.getEmbeddedData();
            if ((embeddedData != null && message.getContentType() != IM800Message.MessageContentType.ephemeral) || message.getContentType() == IM800Message.MessageContentType.audio) {

                MessageElementFactory.EmbeddedFile embeddedFile = message.getEmbeddedFile();
                // mimeType is filled in only by mediaTransferFinished, so if it is missing the
                // earlier upload never completed and the file has to go up again.
                if (embeddedFile == null || embeddedFile.mimeType == null) {

                    // real file NOT exist on sever, re-upload
                    final Date start = new Date();
                    final String localPath = message.getLocalPathForMedia();
                    // With no local file there is nothing to upload, so the message is stored
                    // failed and the listener gets onError before UNKNOWN is returned.
                    if (localPath == null) {
                        Log.e(TAG, "Resend failed: message.getLocalPathForMedia() is null!");

                        mediaTransferFailed(-1, null, listener, message);
                        return ElvavoError.UNKNOWN.getCode();
                    }
                    final ElvavoMessage msg = message;

                    // Group uploads are addressed by room id. Other rooms collect every other
                    // member's jid, and uploadFile passes on only the first of them.
                    String mucRoomId = null;
                    Set<String> addresses = null;
                    if (this instanceof ElvavoMUC) {
                        mucRoomId = getRoomId();
                    } else {
                        List<ElvavoChatMember> members = getMembersExceptSelf();
                        addresses = Sets.newHashSetWithExpectedSize(members.size());
                        for (ElvavoChatMember member : members) {
                            addresses.add(member.getJid());
                        }
                    }

                    final String fromWhom = ElvavoDatabase.User.getCurrentUser();

                    // onStarted and onProgress(0) are called here because the transferStarted
                    // callback passed to uploadFile below does nothing in this path. The size
                    // comes from the embedded data when present, otherwise from the file on disk.
                    if (listener != null) {
                        Log.d("ReFiring localStored...");
                        if (embeddedData != null) {
                            listener.onStarted(message.getLocalPathForMedia(), embeddedData.getFileSize());
                        } else {
                            File file = new File(localPath);
                            listener.onStarted(message.getLocalPathForMedia(), file.length());
                        }
                        listener.onProgress(0L);
                    }

                    ElvavoMessage uploadMessage = message;
                    if (listener != null && listener instanceof ProgressListener.TransferWillStart) {
                        ProgressListener.TransferWillStart transferWillStartListener = (ProgressListener.TransferWillStart) listener;
                        transferWillStartListener.transferWillStart(getData().getRoomId(), uploadMessage.getMessageId());
                    }

                    UploadItem uploadItem;
                    try {
                        uploadItem = UploadItem.create(localPath);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Transfer failed: FILE NOT FOUND EXCEPTION");
                        mediaTransferFailed(-1, uploadMessage.getLocalPathForMedia(), listener, uploadMessage);
                        return ElvavoError.UNKNOWN.getCode();
                    }

                    // Video goes to the video store, and every other content type goes to the
                    // files store.
                    FileServer.Store fileServerStore = FileServer.Store.files;
                    if (message.getContentType().equals(IM800Message.MessageContentType.video)) {
                        fileServerStore = FileServer.Store.video;
                    }

                    uploadFile(uploadItem,
                            uploadMessage.getContentType(), fileServerStore, addresses, mucRoomId, transcode, new _ProgressListener() {

                                @Override
                                public void transferStarted(UploadItem uploadItem, long totalBytes) {
                                    // Won't called!
                                }

                                @Override
                                public void transferred(long num) {
                                    mediaTransferred(listener, num);
                                }

                                @Override
                                public void transferFailed(int code, UploadItem uploadItem) {
                                    mediaTransferFailed(code, uploadItem == null ? null : uploadItem.getPath(), listener, msg);
                                }

                                @Override
                                public void transferFinished(int code, String url, UploadItem uploadItem, Map<String, String> fileInfos) {
                                    mediaTransferFinished(msg, msg.getContentType(), listener, start, code, url, uploadItem, fileInfos);
                                }
                            });
                    return ElvavoError.NO_ERROR.getCode();
                }
            }

            // Otherwise, re-send that file directly
            errorCode = sendMessage(message, SendType.RESEND);
        }

        return errorCode;
    }

    /**
     * Adds a feature element only when the message has none, so a resent or forwarded message
     * keeps its first one. Normal text gets MUC_TEXT only in group rooms, and content types not
     * listed get no feature.
     */
    private void messageAttachFeatureTag(ElvavoMessage message) {
        if (message.getExtension(MessageElementType.FEATURE.getName(), MessageElementType.FEATURE.getNamespace()) == null) {
            ElvavoMessage.MessageElement feature_elem;
            if (message.getContentType() == IM800Message.MessageContentType.video) {
                int[] featureCodes = { ChatFeatureType.SHARING_VIDEO.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.audio) {
                int[] featureCodes = { ChatFeatureType.SHARING_AUDIO.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.animation) {
                int[] featureCodes = { ChatFeatureType.SHARING_ANIMATION.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.ephemeral) {
                int[] featureCodes = { ChatFeatureType.EPHEMERAL.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.image || message.getContentType() == IM800Message.MessageContentType.groupchat_image) {
                int[] featureCodes = { ChatFeatureType.SHARING_IMAGE.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.sticker) {
                int[] featureCodes = { ChatFeatureType.SHARING_STICKER.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.voice_sticker) {
                int[] featureCodes = { ChatFeatureType.SHARING_VOICESTICKER.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            } else if (message.getContentType() == IM800Message.MessageContentType.normal && ElvavoChatType.GROUP.equals(this.getData().getType())) {
                // Notice: only for group message
                int[] featureCodes = { ChatFeatureType.MUC_TEXT.getValue() };
                feature_elem = new MessageElementFactory.Feature(featureCodes);
                message.addMessageElement(feature_elem);
            }
        }
    }

    /**
     * Set the recipient for the given outgoing message in this chatroom
     *
     * @param message outgoing message to be sent out
     */
    protected void setOutgoingRecipients(ElvavoMessage message) {
        // Pick the first member who is not the current user
        ElvavoChatMember sendTo = null;
        // getMembers leaves out the creator, so the owner is never picked. With no other member
        // the to address stays unset.
        for (ElvavoChatMember member : getMembers()) {
            if (!member.isCurrentElvavoUser()) {
                sendTo = member;
                break;
            }
        }

        if (sendTo == null) {
            Log.wtf(TAG, "CANNOT FIND a recipient in this room");
        } else {
            // Set the to address
            message.setTo(sendTo.getJid());
        }
    }

    /**
     * First step of sendMessage. It sets the recipient, the chat packet type and the outgoing
     * direction on every send, resends included.
     */
    protected void buildMessage(ElvavoMessage message, SendType sendType) {
        // Set recipients for this outgoing message
        setOutgoingRecipients(message);
        message.setPacketType(IM800Message.MessageType.chat);
        message.getData().setDirection(IM800Message.MessageDirection.OUTGOING);
    }

    public int sendMessage(String body) {
        return sendMessage(body, null, null);
    }

    public int sendMessage(String body, Double latitude, Double longitude) {
        return sendMessage(body, latitude, longitude, null);
    }

    /**
     * Clears the draft only in memory; it reaches the database at the next save of the room row.
     * Group rooms refuse a null body with UNKNOWN, while other rooms send it.
     */
    public int sendMessage(String body, Double latitude, Double longitude, String voiceStickerTag) {
        clearDraftMessage();
        int errorCode;
        ElvavoMessage message = createOutgoingMessage();
        message.setBody(body);
        message.setContentType(IM800Message.MessageContentType.normal);

        // Attach location information if exists
        if (latitude != null && longitude != null) {
            MessageElementFactory.GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            message.addMessageElement(loc);
        }

        if (voiceStickerTag != null) {
            // An existing tags element is reused and the voice sticker tag is added to it.
            // Otherwise a new element is created.
            MessageElementFactory.MessageTags stickerTag = (MessageElementFactory.MessageTags) message.getMessageElement(MessageElementType.TAGS);
            if (stickerTag == null) {
                stickerTag = new MessageElementFactory.MessageTags(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
            }

            stickerTag.addTag(voiceStickerTag);

            // Attach the tag
            message.addMessageElement(stickerTag);
        }

        //NOTE: avoid sending null message
        if (ElvavoChatType.GROUP.equals(this.getData().getType()) && body == null) {
            Log.e(TAG, "CANNOT send null message in group chat");
            errorCode = ElvavoError.UNKNOWN.getCode();
        } else {
            // Try to send message now
            errorCode = sendMessage(message);
        }

        return errorCode;
    }

    protected int sendMessage(ElvavoMessage message) {
        return sendMessage(message, SendType.SEND);
    }

    protected int sendMessage(ElvavoMessage message, SendType sendType) {
        return sendMessage(message, sendType, true);
    }

    /**
     * Returns NO_ERROR for SEND and FORWARD, because their packet is written later on the
     * executor. Only RESEND returns the channel's actual code.
     */
    protected int sendMessage(ElvavoMessage message, SendType sendType, boolean requestReceipt) {

        buildMessage(message, sendType);
        message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

        // Adding both receipt requests before the send branch means resends and first sends carry
        // the same requests.
        if (requestReceipt) {
            // Group and SMS rooms get no client receipt request. All requested sends get a server
            // receipt request, which sendElvavoMessage needs before it will start the timeout
            // check.
            switch (getData().getType()) {
                case GROUP:
                case SMS:
                    // no client receipt request for group or SMS rooms
                    break;
                default:
                    message.addClientReceiptRequest();
                    break;
            }
            // Always request a server receipt; sendElvavoMessage checks for it after a timeout
            message.addServerReceiptRequest();
        }

        int errorCode = ElvavoError.NO_ERROR.getCode();
        // For RESEND the message row already exists, so the packet is sent now and the row's
        // status is updated in place.
        if (sendType == SendType.RESEND) {
            errorCode = sendElvavoMessage(message);

            IM800Message.MessageStatus status;
            if (ElvavoError.NO_ERROR.getCode() == errorCode) {
                status = IM800Message.MessageStatus.OUTGOING_DELIVERING;
            } else {
                status = IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED;
                Log.e("ElvavoChatRoom", "[sendMessage] Message delivery failure - fail to sendElvavoMessage:" + errorCode);
            }
            message.getData().setStatus(status);
            updateMessageToDB(message);
        } else {
            // Runs on the executor after the insert. SMS messages keep the status already stored
            // instead of taking the send result here.
            InsertMessageCallback sendMessage = new InsertMessageCallback() {
                @Override
                public void run() {
                    int errorCode = sendElvavoMessage(this.message);

                    IM800Message.MessageStatus status;
                    if (ElvavoError.NO_ERROR.getCode() == errorCode) {
                        status = IM800Message.MessageStatus.OUTGOING_DELIVERING;
                    } else {
                        status = IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED;
                        Log.e("ElvavoChatRoom", "[sendMessage] Message delivery failure - fail to sendElvavoMessage:" + errorCode);
                    }
                    if (this.message.getContentType() != IM800Message.MessageContentType.sms) {
                        this.message.getData().setStatus(status);
                        updateMessageToDB(this.message);
                    }
                }
            };
            insertElvavoMessage(message, sendMessage);
        }
        return errorCode;
    }

    /**
     * Chat states skip receipt requests, so no timeout check is scheduled. InsertMessageToDBTask
     * sends an outgoing active state directly and passes other states to listeners without storing
     * them.
     */
    public int sendState(ElvavoMessage.MessageState state) {
        ElvavoMessage message = createOutgoingMessage();
        message.addChatState(state);
        return sendMessage(message, SendType.SEND, false);
    }

    /**
     * Uploads through the connection's file upload, to the group by room id or to the first
     * address of a one-to-one room, and reports to the UploadItem listener.
     */
    private void uploadFile(final UploadItem uploadItem, IM800Message.MessageContentType contentType, FileServer.Store store,
            Set<String> addresses, String mucRoomId, boolean transcode, final _ProgressListener listener) {
        M800Source source = new M800FileSource(uploadItem.getPath());
        FileUpload.FileUploadInfo info = (mucRoomId != null)
                ? FileUpload.FileUploadInfo.createWithFileName(source, mucRoomId, contentType)
                : FileUpload.FileUploadInfo.createWithIdAndToken(source, Iterables.getFirst(addresses, null), getRoomId(), contentType);
        // Each InternalProgressListener callback is passed straight to the matching
        // _ProgressListener method with the same UploadItem.
        ElvavoConnectImpl.getInstance().getFileUpload().upload(info, transcode, store, new InternalProgressListener() {
            @Override
            public void onStart(M800Source fileBody, long totalSize) {
                listener.transferStarted(uploadItem, totalSize);
            }

            @Override
            public void onProgress(long itemTransferred) {
                listener.transferred(itemTransferred);
            }

            @Override
            public void onError(int errorCode, M800Source fileBody) {
                listener.transferFailed(errorCode, uploadItem);
            }

            @Override
            public void onComplete(int status, String fileUrl, M800Source fileBody, Map<String, String> headers) {
                listener.transferFinished(status, fileUrl, uploadItem, headers);
            }
        });
    }

    /**
     * Chooses the target the same way resendMessage does: room id for groups, member jids
     * otherwise. Video goes to the video store and every other type to files.
     */
    private void uploadMediaFile(UploadItem thingToUpload, IM800Message.MessageContentType contentType, boolean transcode, _ProgressListener fileUploadProgressListener) {
        String mucRoomId = null;
        Set<String> addresses = null;
        if (this instanceof ElvavoMUC) {
            mucRoomId = getRoomId();
        } else {
            List<ElvavoChatMember> members = getMembersExceptSelf();
            addresses = Sets.newHashSetWithExpectedSize(members.size());
            for (ElvavoChatMember member : members) {
                addresses.add(member.getJid());
            }
        }
        FileServer.Store fileServerType = FileServer.Store.files;
        if (IM800Message.MessageContentType.video.equals(contentType)) {
            fileServerType = FileServer.Store.video;
        }

        String fromWhere = ElvavoDatabase.User.getCurrentUser();
        uploadFile(thingToUpload, contentType, fileServerType, addresses, mucRoomId,
                transcode, fileUploadProgressListener);
    }

    public int sendEphemeral(String thumbBytes, int ttl) {
        return sendEphemeral(thumbBytes, ttl, null, null, null);
    }

    public int sendEphemeral(String thumbBytes, int ttl, Double latitude, Double longitude) {
        return sendEphemeral(thumbBytes, ttl, latitude, longitude, null);
    }

    /**
     * The thumbnail travels inline as embedded data and ttl as the Ephemeral extension; no file is
     * uploaded. A voice sticker tag here always gets a new tags element built from the tag string.
     */
    public int sendEphemeral(String thumbBytes, int ttl, Double latitude, Double longitude, String voiceStickerTag) {
        // Create message and messageElements
        ElvavoMessage ephemeralMessage = createOutgoingMessage();
        ephemeralMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        ephemeralMessage.setFrom(ElvavoDatabase.User.getCurrentUser());
        ephemeralMessage.setContentType(IM800Message.MessageContentType.ephemeral);
        ephemeralMessage.getData().setRoomId(getData().getRoomId());

        MessageElementFactory.EmbeddedData embeddedData = new MessageElementFactory.EmbeddedData();
        embeddedData.setCid("tempId");
        embeddedData.setMaxAge(86400 + "");
        embeddedData.setType("image/jpeg");
        embeddedData.setData(thumbBytes);

        ephemeralMessage.addMessageElement(embeddedData);

        int[] featureCodes = { ChatFeatureType.EPHEMERAL.getValue() };
        MessageElementFactory.Feature feature = new MessageElementFactory.Feature(featureCodes);
        ephemeralMessage.addMessageElement(feature);
        MessageElementFactory.Ephemeral ephemeral = new MessageElementFactory.Ephemeral(ttl);
        ephemeralMessage.addExtension(ephemeral);

        // Attach location information if exists
        if (latitude != null && longitude != null) {
            MessageElementFactory.GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            ephemeralMessage.addMessageElement(loc);
        }

        if (voiceStickerTag != null) {
            MessageElementFactory.MessageTags stickerTag = new MessageElementFactory.MessageTags(voiceStickerTag);
            ephemeralMessage.addMessageElement(stickerTag);
        }
        return sendMessage(ephemeralMessage);
    }

    /**
     * A null image or a missing file logs and returns without a listener call. Duration -1 leaves
     * the embedded file's duration unset, because sendMedia copies only values of 0 or more.
     */
    public void sendImage(File imageFile, String thumbBytes, ProgressListener listener, Double latitude, Double longitude, String voiceStickerTag) {
        if (imageFile == null) {
            Log.e(TAG, "Cannot send null image");
        } else {
            UploadItem thingToUpload;
            try {
                thingToUpload = UploadItem.create(imageFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "cannot send image.", e);
                return;
            }

            sendMedia(thingToUpload, -1, false, false, null, thumbBytes, IM800Message.MessageContentType.image, latitude, longitude, listener, voiceStickerTag, null);
        }
    }

    /**
     * Sends a shared image: the image is cached as a file at most 450 pixels a side, as the image
     * share does, and the thumbnail goes along as JPEG bytes.
     */
    public void sendImage(Bitmap image, Bitmap thumb, ProgressListener listener) {
        File imageFile;
        try {
            imageFile = ElvavoConnectImpl.getInstance().getFileManager().saveCacheImage(image, 450);
        } catch (IOException e) {
            Log.e(TAG, "cannot send image.", e);
            return;
        }
        sendImage(imageFile, TransferImageUtils.encodeBitmapToBytes(thumb, Bitmap.CompressFormat.JPEG, 100), listener, null, null, null);
    }

    public void sendVideo(File video, Bitmap thumb, float duration, boolean transcode, boolean isVoicemail, ProgressListener listener, String messageId) {
        sendVideo(video, thumb, duration, transcode, isVoicemail, listener, null, null, null, messageId);
    }

    /**
     * Stores a placeholder video message with status processing, zero duration and zero size, and
     * returns its id. sendVideo with that id later loads it, drops this embedded file and fills in
     * the real upload. In a one-to-one room with no other member nothing is stored, but the id is
     * still returned.
     */
    public String createEmptyVideoMessage(Bitmap thumb) {
        ElvavoMessage videoMessage = createOutgoingMessage();

        MessageElementFactory.EmbeddedFile embeddedFile = new MessageElementFactory.EmbeddedFile();
        embeddedFile.duration = 0.0F;
        embeddedFile.size = 0L;
        videoMessage.addExtension(embeddedFile);

        // Setup content type and other feature related items
        configUploadMessage(thumb, null, IM800Message.MessageContentType.video, videoMessage, true, null, null, null, 0);

        videoMessage.setStatus(IM800Message.MessageStatus.OUTGOING_PROCESSING);

        // Check if sending to group or personal
        if (ElvavoChatType.GROUP.equals(getData().getType())) {
            videoMessage.setPacketType(IM800Message.MessageType.groupchat);
            insertElvavoMessage(videoMessage, null);
        } else {
            videoMessage.setPacketType(IM800Message.MessageType.chat);

            List<ElvavoChatMember> members = getMembersExceptSelf();
            if (!members.isEmpty()) {
                ElvavoChatMember to = members.get(0);
                videoMessage.setTo(to.getJid());
                insertElvavoMessage(videoMessage, null);
            }
        }

        return videoMessage.getMessageId();
    }

    public void sendVideo(File video, Bitmap thumb, float duration, boolean transcode, boolean isVoicemail, ProgressListener listener, Double latitude,
                          Double longitude, String messageId) {
        sendVideo(video, thumb, duration, transcode, isVoicemail, listener, latitude, longitude, null, messageId);
    }

    /**
     * @param messageId id of an existing message to reuse, or null to create a new message
     */
    public void sendVideo(File video, Bitmap thumb, float duration, boolean transcode, boolean isVoicemail, ProgressListener listener, Double latitude,
            Double longitude, String voiceStickerTag, String messageId) {
        UploadItem thingToUpload;
        try {
            thingToUpload = UploadItem.create(video);

            // make sure the uploaded name ends with .mp4
            if (!thingToUpload.getName().endsWith(".mp4")) {
                thingToUpload.setName(thingToUpload.getName() + ".mp4");
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "sendVideo Failed", e);
            return;
        }

        sendMedia(thingToUpload, duration, transcode, isVoicemail, thumb, null, IM800Message.MessageContentType.video, latitude, longitude, listener, voiceStickerTag, messageId);
    }

    public void sendVideo(UploadItem video, Bitmap thumb, float duration, boolean transcode, boolean isVoicemail, ProgressListener listener, Double latitude,
            Double longitude, String voiceStickerTag) {
        sendMedia(video, duration, transcode, isVoicemail, thumb, null, IM800Message.MessageContentType.video, latitude, longitude, listener, voiceStickerTag, null);
    }

    public void sendAudio(File audio, float duration, boolean isVoicemail, ProgressListener listener) {
        sendAudio(audio, duration, isVoicemail, listener, null, null, null);
    }

    public void sendAudio(File audio, float duration, boolean isVoicemail, ProgressListener listener, Double latitude, Double longitude) {
        sendAudio(audio, duration, isVoicemail, listener, latitude, longitude, null);
    }

    public void sendAudio(File audio, float duration, boolean isVoicemail, ProgressListener listener, Double latitude, Double longitude, String voiceStickerTag) {
        UploadItem thingToUpload;
        try {
            thingToUpload = UploadItem.create(audio);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "sendAudio Failed", e);
            return;
        }
        // The cast drops the fraction, so a duration of 3.7 is stored as 3.
        sendMedia(thingToUpload, (int) duration, false, isVoicemail, null, null, IM800Message.MessageContentType.audio, latitude, longitude, listener, voiceStickerTag, null);
    }

    /**
     * Image types fall through into the video case with the mime type already set to image/jpeg,
     * so the video feature is skipped. Both get an embedded thumbnail and an optional voicemail
     * tag. Audio gets its feature and tag but no thumbnail, and any other type gets only the
     * common fields set at the end.
     */
    public void configUploadMessage(Bitmap thumbImage, String thumbData, IM800Message.MessageContentType type, ElvavoMessage elvavoMessage, boolean isVoiceTag,
            Double latitude, Double longitude, String localPathForMedia, long fileSize) {

        // Attach location information if exists
        if (latitude != null && longitude != null) {
            MessageElementFactory.GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            elvavoMessage.addMessageElement(loc);
        }
        String thumbnailMimeType = null;
        switch (type) {
            case image:
            case groupchat_image:
                int[] featureImageCodes = { ChatFeatureType.SHARING_IMAGE.getValue() };
                MessageElementFactory.Feature imageFeature = new MessageElementFactory.Feature(featureImageCodes);
                elvavoMessage.addMessageElement(imageFeature);

                thumbnailMimeType = "image/jpeg";
                // Fall through
            case video:
                if (thumbnailMimeType == null) {
                    int[] featureVideoCodes = { ChatFeatureType.SHARING_VIDEO.getValue() };
                    MessageElementFactory.Feature videoFeature = new MessageElementFactory.Feature(featureVideoCodes);
                    elvavoMessage.addMessageElement(videoFeature);

                    thumbnailMimeType = "video/mp4";
                }
                MessageElementFactory.EmbeddedData embeddedData = new MessageElementFactory.EmbeddedData();
                embeddedData.setType(thumbnailMimeType);
                embeddedData.setCid("tempId");
                embeddedData.setMaxAge(86400 + "");
                // A ready thumbnail string is used as is. Otherwise the bitmap is JPEG-encoded at
                // quality 60.
                if (thumbData != null) {
                    embeddedData.setData(thumbData);
                } else {
                    embeddedData.setData(TransferImageUtils.encodeBitmapToBytes(thumbImage, Bitmap.CompressFormat.JPEG, 60));
                }
                embeddedData.setFileSize(fileSize);

                elvavoMessage.addMessageElement(embeddedData);
                if (isVoiceTag) {
                    MessageElementFactory.MessageTags tag = new MessageElementFactory.MessageTags(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
                    tag.setTag("voicemail");
                    elvavoMessage.addMessageElement(tag);
                }
                break;
            case audio:
                int[] featureAudioCodes = { ChatFeatureType.SHARING_AUDIO.getValue() };
                MessageElementFactory.Feature audioFeature = new MessageElementFactory.Feature(featureAudioCodes);
                elvavoMessage.addMessageElement(audioFeature);
                if (isVoiceTag) {
                    MessageElementFactory.MessageTags tag = new MessageElementFactory.MessageTags(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
                    tag.setTag("voicemail");
                    elvavoMessage.addMessageElement(tag);
                }
                break;
            default:
                break;
        }

        elvavoMessage.getData().setDirection(IM800Message.MessageDirection.OUTGOING);
        elvavoMessage.setFrom(ElvavoDatabase.User.getCurrentUser());
        elvavoMessage.setContentType(type);
        elvavoMessage.getData().setRoomId(getData().getRoomId());
        elvavoMessage.setLocalPathForMedia(localPathForMedia);
    }

    /**
     * Builds a new message or reloads the one named by messageId. It adds the embedded file and
     * thumbnail elements, then inserts the message and starts the upload from the insert callback.
     * mediaTransferFinished sends the message when the upload ends. In a non-group room with no
     * other member, nothing is stored or uploaded.
     */
    protected void sendMedia(final UploadItem thingToUpload, float duration, final boolean transcode, boolean isVoicemail, Bitmap thumbImage, String thumbData,
            final IM800Message.MessageContentType type, Double latitude, Double longitude, final ProgressListener listener, String voiceStickerTag, String messageId) {
        Preconditions.checkNotNull(thingToUpload);
        final ElvavoMessage outMessage;

        if(messageId==null) {
            outMessage = createOutgoingMessage();
        } else {
            DBChatMessage chatMessageData = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, new ManagedObjectContext());
            if (chatMessageData == null) {
                // An unknown id returns without storing anything or calling the listener.
                return;
            } else {
                outMessage = ElvavoMessage.fromObject(chatMessageData);
                //make sure we have removed existing embedded file from order message
                outMessage.removeExtension(outMessage.getEmbeddedFile());
            }
        }

        // Add VoiceStickerTag if exists
        if (voiceStickerTag != null) {
            MessageElementFactory.MessageTags tag = new MessageElementFactory.MessageTags(voiceStickerTag);
            outMessage.addMessageElement(tag);
        }

        // Generate embedded file
        MessageElementFactory.EmbeddedFile embeddedFile = new MessageElementFactory.EmbeddedFile();
        // Duration -1 and a zero length leave these embedded file fields unset.
        if (duration >= 0) {
            embeddedFile.duration = duration;
        }
        if (thingToUpload.getLength() > 0) {
            embeddedFile.size = thingToUpload.getLength();
        }

        outMessage.addExtension(embeddedFile);

        // Setup content type and other feature related items
        configUploadMessage(thumbImage, thumbData, type, outMessage, isVoicemail, latitude, longitude, thingToUpload.getPath(), thingToUpload.getLength());

        final Date start = new Date();

        outMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

        if (listener != null && listener instanceof ProgressListener.TransferWillStart) {
            ProgressListener.TransferWillStart transferWillStartListener = (ProgressListener.TransferWillStart) listener;
            transferWillStartListener.transferWillStart(getData().getRoomId(), outMessage.getMessageId());
        }

        InsertMessageCallback uploadMediaTask = new InsertMessageCallback() {

            @Override
            public void run() {
                uploadMediaFile(thingToUpload, type, transcode, new _ProgressListener() {
                    @Override
                    public void transferStarted(UploadItem uploadItem, long totalBytes) {
                        // A reported size of zero or less marks the message failed in memory only;
                        // a later save that registers the data writes it.
                        if (totalBytes <= 0) {
                            outMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                        }
                        Log.d("save to local:" + uploadItem.getPath());
                        if (listener != null) {
                            Log.d("Firing localStored...");
                            listener.onStarted(uploadItem.getPath(), totalBytes);
                        }
                    }

                    @Override
                    public void transferred(long num) {
                        mediaTransferred(listener, num);
                    }

                    @Override
                    public void transferFailed(int code, UploadItem uploadItem) {
                        mediaTransferFailed(code, uploadItem == null ? null : uploadItem.getPath(), listener, outMessage);
                    }

                    @Override
                    public void transferFinished(int code, String url, UploadItem uploadItem, Map<String, String> fileInfos) {
                        mediaTransferFinished(outMessage, type, listener, start, code, url, uploadItem, fileInfos);
                    }
                });
            }
        };

        // Check if sending to group or personal
        if (ElvavoChatType.GROUP.equals(getData().getType())) {
            outMessage.setPacketType(IM800Message.MessageType.groupchat);
            insertElvavoMessage(outMessage, uploadMediaTask);
        } else {
            outMessage.setPacketType(IM800Message.MessageType.chat);
            List<ElvavoChatMember> members = getMembersExceptSelf();
            if (!members.isEmpty()) {
                // Got it, set the recipient of the receiver
                ElvavoChatMember to = members.get(0);
                outMessage.setTo(to.getJid());

                // Files upload
                insertElvavoMessage(outMessage, uploadMediaTask);
            }
        }
    }

    /**
     * Uploads are identified by room id and local path, so a message with no local path cannot be
     * cancelled and gives false.
     */
    public boolean cancelMediaSend(ElvavoMessage message) {
        final String localPathForMedia = message.getLocalPathForMedia();
        return localPathForMedia != null ? ElvavoConnectImpl.getInstance().getFileUpload().cancelUpload(getRoomId(), localPathForMedia) : false;
    }

    public int sendAssetMessage(String contentType, String pkgId, String resourceId) {
        return sendAssetMessage(null, contentType, pkgId, resourceId, null, null);
    }

    public int sendAssetMessage(String contentType, String pkgId, String resourceId, Double latitude, Double longitude) {
        return sendAssetMessage(null, contentType, pkgId, resourceId, latitude, longitude);
    }

    /**
     * contentType is matched case-insensitively against animation, sticker and voice_sticker. Any
     * other string leaves the content type as createOutgoingMessage made it and adds no feature.
     * The resource element always carries the given string.
     */
    private int sendAssetMessage(Bitmap thumb, String contentType, String pkgId, String resourceId, Double latitude, Double longitude) {
        // Default packages are sent without a package id
        ManagedObjectContext moc = new ManagedObjectContext();
        DBStoreItemPackage thePkg = ManagedObjectFactory.StoreAssetManagement.findStoreItemPackage(pkgId, moc, false);
        if (thePkg != null) {
            if (thePkg.isTypeFlag()) {
                pkgId = null;
            }
        }

        ElvavoMessage assetMessage = createOutgoingMessage();
        if (thumb != null) {
            String value = TransferImageUtils.encodeBitmapToBytes(thumb, Bitmap.CompressFormat.JPEG, 60);
            MessageElementFactory.EmbeddedData embeddedData = new MessageElementFactory.EmbeddedData();
            embeddedData.setCid("tempId");
            embeddedData.setMaxAge(86400 + "");
            embeddedData.setType("image/jpeg");
            embeddedData.setData(value);

            assetMessage.addMessageElement(embeddedData);
        }
        assetMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

        if (IM800Message.MessageContentType.animation.name().equalsIgnoreCase(contentType)) {
            assetMessage.setContentType(IM800Message.MessageContentType.animation);
            int[] featureCodes = { ChatFeatureType.SHARING_ANIMATION.getValue() };
            MessageElementFactory.Feature feature = new MessageElementFactory.Feature(featureCodes);
            assetMessage.addMessageElement(feature);
        } else if (IM800Message.MessageContentType.sticker.name().equalsIgnoreCase(contentType)) {
            assetMessage.setContentType(IM800Message.MessageContentType.sticker);
            int[] featureCodes = { ChatFeatureType.SHARING_STICKER.getValue() };
            MessageElementFactory.Feature feature = new MessageElementFactory.Feature(featureCodes);
            assetMessage.addMessageElement(feature);
        } else if (IM800Message.MessageContentType.voice_sticker.name().equalsIgnoreCase(contentType)) {
            assetMessage.setContentType(IM800Message.MessageContentType.voice_sticker);
            int[] featureCodes = { ChatFeatureType.SHARING_VOICESTICKER.getValue() };
            MessageElementFactory.Feature feature = new MessageElementFactory.Feature(featureCodes);
            assetMessage.addMessageElement(feature);
        }

        // Attach location information if exists
        if (latitude != null && longitude != null) {
            MessageElementFactory.GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            assetMessage.addMessageElement(loc);
        }

        EmbeddedResource embeddedResource = new EmbeddedResource(resourceId, pkgId, contentType);
        assetMessage.addMessageElement(embeddedResource);

        return sendMessage(assetMessage);
    }

    /**
     * Saves the new date with status delivering, then stores failed, so the row reads failed until
     * the send below finishes. The RESEND branch of sendMessage then stores delivering or failed
     * from the channel result.
     */
    public int resendAssetMessage(final ElvavoMessage message) {
        int errorCode;
        if (message == null) {
            errorCode = ElvavoError.UNKNOWN.getCode();
        } else {
            ManagedObjectContext mgContext = new ManagedObjectContext();
            message.getData().setDate(System.currentTimeMillis());
            message.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            mgContext.register(message.getData());
            mgContext.save();
            message.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
            updateMessageToDB(message);

            switch (message.getContentType()) {
                case animation:
                case sticker:
                case voice_sticker:
                    EmbeddedResource embeddedResource = message.getEmbeddedResource();
                    if (embeddedResource == null) {
                        Log.wtf("EmbeddedResource is null for this asset message?! Please check your codes!");
                        return ElvavoError.UNKNOWN.getCode();
                    }
                    // The resource element is rebuilt from the old element's resource and package
                    // ids, with the message's content type name, for example sticker, as its type.
                    embeddedResource = new EmbeddedResource(embeddedResource.resourceId, embeddedResource.packageId, message.getContentType().name());
                    message.addMessageElement(embeddedResource);
                    break;
                default:
                    // Do nothing
                    break;
            }

            // done. send out
            errorCode = sendMessage(message, SendType.RESEND);
        }

        return errorCode;
    }

    public int sendSharingMessage(final IM800Message.MessageContentType type, HashMap<String, String> parameters) {
        return sendSharingMessage(type, parameters, null, null);
    }

    /**
     * parameters are passed unchanged to the resource element of each of the three sharing types
     * in the switch. Any other type is sent with no feature or resource, only the location when
     * one is given.
     */
    public int sendSharingMessage(final IM800Message.MessageContentType type, HashMap<String, String> parameters, Double latitude, Double longitude) {
        ElvavoMessage shareMessage = createOutgoingMessage();
        shareMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        shareMessage.setContentType(type);

        // Attach location information if exists
        if (latitude != null && longitude != null) {
            MessageElementFactory.GeoLoc loc = new MessageElementFactory.GeoLoc(latitude, longitude);
            shareMessage.addMessageElement(loc);
        }

        MessageElementFactory.Feature feature;
        switch (type) {
            case youtube:
                int[] featureYoutubeCodes = { ChatFeatureType.SHARING_YOUTUBE.getValue() };
                feature = new MessageElementFactory.Feature(featureYoutubeCodes);
                shareMessage.addMessageElement(feature);
                MessageElementFactory.EmbeddedYouTubeResource embeddedYouTubeResource = new MessageElementFactory.EmbeddedYouTubeResource(parameters);
                shareMessage.addMessageElement(embeddedYouTubeResource);
                break;
            case youku:
                int[] featureYoukuCodes = { ChatFeatureType.SHARING_YOUKU.getValue() };
                feature = new MessageElementFactory.Feature(featureYoukuCodes);
                shareMessage.addMessageElement(feature);
                MessageElementFactory.EmbeddedYouKuResource embeddedYouKuResource = new MessageElementFactory.EmbeddedYouKuResource(parameters);
                shareMessage.addMessageElement(embeddedYouKuResource);
                break;
            case itunes:
                int[] featureItunesCodes = { ChatFeatureType.SHARING_ITUNES.getValue() };
                feature = new MessageElementFactory.Feature(featureItunesCodes);
                shareMessage.addMessageElement(feature);
                MessageElementFactory.EmbeddedITunesResource embeddedITunesResource = new MessageElementFactory.EmbeddedITunesResource(parameters);
                shareMessage.addMessageElement(embeddedITunesResource);
                break;
            default:
                break;
        }

        return sendMessage(shareMessage);
    }


    /**
     * Returns a copy made after refreshMembership, so callers may change the list without touching
     * mMembers.
     */
    public List<ElvavoChatMember> getMembers() {
        refreshMembership();
        List<ElvavoChatMember> list = new ArrayList<ElvavoChatMember>();
        list.addAll(mMembers.values());
        return list;
    }

    public List<ElvavoChatMember> getMembersExceptSelf() {
        refreshMembership();
        List<ElvavoChatMember> list = new ArrayList<ElvavoChatMember>();
        for (ElvavoChatMember member : mMembers.values()) {
            if (!member.isCurrentElvavoUser()) {
                list.add(member);
            }
        }
        return list;
    }

    /**
     * Writes the member as an inactive Creator participant, records its jid as owner if it is
     * different, and flags the members for reload. After the reload that member is left out of
     * getMembers.
     */
    public void setOwner(ElvavoChatMember member) {
        synchronized (this) {
            ManagedObjectContext mgContext = new ManagedObjectContext();
            mgContext.register(mRoomData);

            // Record to member table
            member.setRole(ElvavoChatMember.Role.Creator);
            member.setActive(false);
            DBChatParticipant participant = member.insertToDatabaseWithRoom(getData().getRoomId());

            if (participant != null) {
                // Only change to new room owner when it is different
                if (!participant.getJid().equals(mRoomData.getOwner())) {
                    mRoomData.setOwner(participant.getJid());
                }
            }

            mgContext.save();
            needUpdateMemberShip = true;
        }
    }

    public ElvavoChatMember getOwner() {
        ElvavoChatMember owner = null;
        String ownerID = mRoomData.getOwner();
        // null means no owner. A missing participant row also gives null.
        if (null != ownerID) {
            ManagedObjectContext mgContext = new ManagedObjectContext();
            DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.findChatParticipant(ownerID, getRoomId(), false, mgContext);
            if (participant != null) {
                owner = ElvavoChatMember.fromDB(participant);
            }
        }
        return owner;
    }

    public ElvavoChatMember getCurrentUserAsMember() {
        for (ElvavoChatMember member : getMembers()) {
            if (member.isCurrentElvavoUser()) {
                return member;
            }
        }
        return null;
    }

    /**
     * For non-group rooms the name is the first other member's display name. If every member is
     * the current user, the first member's name is used. For groups it is the stored name; a
     * missing name starts a membership query and the null is still passed to unescapeXml.
     */
    public String getRoomName() {
        String roomName;
        if (!ElvavoChatType.GROUP.equals(getData().getType())) {
            List<ElvavoChatMember> members = getMembers();
            if (!members.isEmpty()) {
                for (ElvavoChatMember m : members) {
                    if (!m.isCurrentElvavoUser()) {
                        roomName = m.getDisplayName();
                        return ElvavoStringUtils.unescapeXml(roomName);
                    }
                }
                roomName = members.get(0).getDisplayName();
                return ElvavoStringUtils.unescapeXml(roomName);
            } else {
                // Impossible, wrong
                Log.wtf("This chatroom has no member!!!");
                roomName = null;
            }
        } else {
            roomName = mRoomData.getRoomName();
            if (roomName == null) {
                Log.e("Empty MUC room name!! Request to sync with server again.");
                ElvavoMUC.queryMembership(true);
            }
            return ElvavoStringUtils.unescapeXml(roomName);
        }
        return roomName;
    }

    public void setRoomName(String roomName) {
        mRoomData.setRoomName(roomName);
        ManagedObjectContext mgContext = new ManagedObjectContext();
        mgContext.register(mRoomData);
        mgContext.save();
    }

    public int markAllMessageAsRead() {
        return ManagedObjectFactory.ChatMessage.markRoomRead(mRoomData.getRoomId());
    }

    /**
     * Counts rows with status INCOMING_UNREAD. A null or closed cursor gives 0, and an open cursor
     * is closed in the finally block.
     */
    public int getUnreadCount() {
        int unread = 0;
        String selection = "roomId=? AND status=?";
        String[] selectionArgs = new String[] { mRoomData.getRoomId(), IM800Message.MessageStatus.INCOMING_UNREAD.name() };

        Cursor cursor = null;
        try {
            cursor = ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatMessage, selection, selectionArgs);
            if (cursor == null || cursor.isClosed()) {
                return unread;
            }
            unread = cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return unread;
    }

    /**
     * Counts the same way without the status filter. Query exceptions are logged and give 0.
     */
    public int getMessagesCount() {
        String selection = "roomId=?";
        String[] selectionArgs = new String[] { mRoomData.getRoomId() };
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = ElvavoCursorFactory.queryWithSelection(ElvavoTable.ChatMessage, selection, selectionArgs);
            if (cursor == null || cursor.isClosed()) {
                return count;
            }
            count = cursor.getCount();
        } catch (Exception e) {
            Log.e("Database query error.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    public void setReadonly(boolean readonly) {
        ManagedObjectContext mgContext = new ManagedObjectContext();
        mgContext.register(mRoomData);
        mRoomData.setReadonly(readonly);
        mgContext.save();
    }

    public String getRoomId() {
        return getData().getRoomId();
    }

    public Date getCreationDate() {
        return getData().getCreateDate();
    }

    /**
     * Takes the newest row by date and skips groupchat_property rows, so room property changes
     * never become the last message. The "1" limit keeps the query to one row.
     */
    public ElvavoMessage getLastMessage() {
        ElvavoMessage retMsg = null;
        String where = "roomId=? AND type!=? ";
        String[] selectionArgs = new String[] { getData().getRoomId(), IM800Message.MessageContentType.groupchat_property.name() };
        Cursor cursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage, null, where, selectionArgs, null, null, "date DESC", "1");
        if (cursor != null && !cursor.isClosed()) {
            try {
                if (cursor.moveToFirst()) {
                    retMsg = ElvavoMessage.fromCurrentCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return retMsg;
    }

    public boolean isReadOnly() {
        return getData().isReadOnly();
    }

    public void setGroupIcon(String base64) {
        setProperty(Property.groupImage, base64);
    }

    /**
     * Stored as "1" or "0". isMuteRoom reads it back only for group rooms and returns false for
     * every other room, whatever is stored.
     */
    public void setIsMuteRoom(boolean isMute) {
        setProperty(Property.notification, (isMute) ? "1" : "0");
    }

    public boolean isMuteRoom() {
        if (ElvavoChatType.GROUP.equals(this.getData().getType())) {
            String isMuted = getProperty(Property.notification);
            return ("1".equals(isMuted));
        }
        return false;
    }

    public boolean isSmartNotificationEnabled() {
        if (ElvavoChatType.GROUP.equals(this.getData().getType()))
        {
            return getData().getSmartNotificationStatus();
        }
        return false;
    }

    /**
     * Non-group rooms return true without storing anything. For groups the result is whether the
     * save succeeded.
     */
    public boolean enableSmartNotification(boolean isEnabled) {
        if (ElvavoChatType.GROUP.equals(this.getData().getType())) {
            ManagedObjectContext mgContext = new ManagedObjectContext();
            mRoomData.setSmartNotificationStatus(isEnabled);
            mgContext.register(mRoomData);
            return mgContext.save();
        } else {
            return true;
        }
    }

    public Bitmap getGroupIcon() {
        byte[] imageData = getRawGroupIcon();
        return imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }

    /**
     * The icon is stored as Base64 text in a room attribute. A missing attribute gives null here
     * and in getGroupIcon.
     */
    public byte[] getRawGroupIcon() {
        String base64 = getProperty(ElvavoChatRoom.Property.groupImage);
        return base64 == null ? null : Base64.decode(base64);
    }

    public void setThemeId(String themeId) {
        setProperty(ElvavoChatRoom.Property.theme, themeId);
    }

    public String getThemeId() {
        return getProperty(ElvavoChatRoom.Property.theme);
    }

    /**
     * Updates or inserts one attribute row keyed by type room_property, the property name and the
     * room id in extra1. If several rows match, only the first is updated. A null value is
     * rejected before any query.
     */
    protected void setProperty(ElvavoChatRoom.Property property, String value) {
        Preconditions.checkNotNull(value);
        ManagedObjectContext mgContext = new ManagedObjectContext();
        String selection = "type=? AND name=? AND extra1=?";
        String[] selectionArgs = new String[] { "room_property", property.getPropertyName(), getData().getRoomId() };

        DBAttribute attr;
        List<DBAttribute> list = mgContext.query(ElvavoTable.Attribute, selection, selectionArgs);
        if (list.isEmpty()) {
            attr = (DBAttribute) mgContext.create(ElvavoTable.Attribute);
            attr.setExtra1(getData().getRoomId());
            attr.setType("room_property");
            attr.setName(property.getPropertyName());
        } else {
            attr = list.get(0);
        }
        attr.setValue(value);
        Log.d("name:" + property.getPropertyName() + " value:" + value);
        mgContext.save();
    }

    protected String getProperty(ElvavoChatRoom.Property property) {
        ManagedObjectContext mgContext = new ManagedObjectContext();
        String selection = "type=? AND name=? AND extra1=?";
        String[] selectionArgs = new String[] { "room_property", property.getPropertyName(), getData().getRoomId() };
        List<DBAttribute> list = mgContext.query(ElvavoTable.Attribute, selection, selectionArgs);
        if (list.isEmpty()) {
            return null;
        } else {
            DBAttribute attr = list.get(0);
            return attr.getValue();
        }
    }

    /**
     * Both this and setOwner synchronize on the room, so a reload cannot run between setOwner's
     * participant write and its flag. Members are filtered the same way as in makeRoom.
     */
    protected void refreshMembership() {
        synchronized (this) {
            if (needUpdateMemberShip) {
                ManagedObjectContext mgContext = new ManagedObjectContext();
                DBChatRoom room = mRoomData;
                mMembers.clear();
                String roomId = room.getRoomId();
                List<DBChatParticipant> list = ManagedObjectFactory.ChatParticipant.listParticipantsInRoom(roomId, mgContext);
                for (DBChatParticipant participant : list) {
                    if (participant.isActive() && participant.getRole() != ElvavoChatMemberRole.Creator) {
                        ElvavoChatMember member = ElvavoChatMember.fromDB(participant);
                        mMembers.put(participant.getId(), member);
                    }
                }
                needUpdateMemberShip = false;
            }
        }
    }

    public void setDraftMessage(String message) {
        mRoomData.setMessageDraft(message);
        saveChanges();
    }

    /**
     * Changes only the in-memory row; saving is left to a later saveChanges or register and save
     * of the room row.
     */
    public void clearDraftMessage() {
        mRoomData.setMessageDraft("");
    }

    public String getDraftMessage() {
        return mRoomData.getMessageDraft();
    }

    /**
     * The failed status is saved before the listener is called, so a listener that reloads the
     * message sees it as failed.
     */
    private void mediaTransferFailed(int code, String localPath, ProgressListener listener, ElvavoMessage message) {
        Log.d(TAG, "transferFailed code " + code);
        message.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
        updateMessageToDB(message);
        if (listener != null) {
            listener.onError(code, localPath);
        }
    }

    private void mediaTransferred(ProgressListener listener, long num) {
        Log.d(TAG, "transferred:" + num);
        if (listener != null) {
            listener.onProgress(num);
        }
    }

    /**
     * The "fileId" and "expires" entries from the upload result go into the embedded file. The
     * file id is stored as thumbnail_cid, which also lengthens the receipt wait in
     * sendElvavoMessage. The message is saved as DELIVERING and then sent at once as a RESEND.
     */
    private void mediaTransferFinished(ElvavoMessage message, IM800Message.MessageContentType type, ProgressListener listener, Date start, int code, String url, UploadItem uploadItem,
            Map<String, String> fileInfos) {
        String fileId = fileInfos.get("fileId");
        String expires = fileInfos.get("expires");
        Log.d(TAG, "transferFinished code " + code + " fileId " + fileId + " expires" + expires);
        Log.d(TAG, "download url:" + url);
        try {
            boolean found = true;
            MessageElementFactory.EmbeddedFile embeddedFile = message.getEmbeddedFile();
            if (embeddedFile == null) {
                found = false;
                embeddedFile = new MessageElementFactory.EmbeddedFile();
            }
            embeddedFile.name = uploadItem.getName();
            // The mime type follows the content type: image types give image/jpeg, audio gives
            // audio/mp4a-latm and video gives video/mp4. Any other type leaves the field as it
            // was.
            if (type == IM800Message.MessageContentType.groupchat_image || type == IM800Message.MessageContentType.image) {
                embeddedFile.mimeType = "image/jpeg";
            } else if (type == IM800Message.MessageContentType.audio) {
                embeddedFile.mimeType = "audio/mp4a-latm";
            } else if (type == IM800Message.MessageContentType.video) {
                embeddedFile.mimeType = "video/mp4";
            }
            embeddedFile.thumbnail_cid = fileId;
            embeddedFile.size = uploadItem.getLength();
            // Records the upload's start time, taken in sendMedia or resendMessage, as GMT text.
            embeddedFile.date = start.toGMTString();
            embeddedFile.expiration = expires;
            embeddedFile.url = url;
            Log.d("image url:" + url);
            Log.d(TAG, "embeddedFile:" + embeddedFile.toXML());
            if (!found) {
                message.addMessageElement(embeddedFile);
            }

            ManagedObjectContext mgContext = new ManagedObjectContext();
            message.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            DBMediaItem mediaData = message.getMediaData();
            if(mediaData != null) {
                mediaData.setEmbeddedFileJson(embeddedFile.toJsonString());
            } else {
                Log.wtf("How come media message's mediaData is null!!");
            }
            // The message insert and the register and save together write the media item's JSON
            // and the delivering status before the RESEND sends the packet.
            message.insertToDatabase();
            mgContext.register(message.getData());
            mgContext.save();
            sendMessage(message, SendType.RESEND);

            if (listener != null) {
                listener.onFailed(code, url, uploadItem.getPath());
            }
        } catch (Exception e) {
            Log.e("ElvavoConnect", e.getMessage(), e);
            if (listener != null) {
                listener.onError(-1, uploadItem.getPath());
            }
        }
    }

    /**
     * Per-message timing log, kept in insertion order, with each entry keyed by its time in
     * milliseconds. Two records for one message in the same millisecond keep only the later text.
     * printAll logs every entry.
     */
    public static class TestUtils {
        public static Map<String, Map<Long, String>> mMessageTimeConsuming = Maps.newLinkedHashMap();

        public static void record(String messageId, long millis, String debug) {
            if (messageId != null) {
                Map<Long, String> records = mMessageTimeConsuming.get(messageId);
                if (records == null) {
                    records = Maps.newLinkedHashMap();
                    mMessageTimeConsuming.put(messageId, records);
                }
                records.put(millis, debug);
            }
        }

        public static void record(String messageId, String debug) {
            long time = System.currentTimeMillis();
            record(messageId, time, debug);
        }

        public static void printAll() {
            for (String messageId : mMessageTimeConsuming.keySet()) {
                Map<Long, String> records = mMessageTimeConsuming.get(messageId);
                for (Long sequence : records.keySet()) {
                    String log = records.get(sequence);
                    Date date = new Date(sequence);
                    Log.d("Timestamp:[" + date.toLocaleString() + "] messageId:" + messageId + " log:" + log);
                }
            }
        }
    }

    /**
     * Maps by enum name, so any chat type without a RoomType of the same name gives INVALID.
     */
    public IM800Room.RoomType getType() {
        RoomType roomType;
        ElvavoChatType type = getData().getType();
        try {
            roomType = RoomType.valueOf(type.name());
        } catch (Exception e) {
            roomType = RoomType.INVALID;
        }
        return roomType;
    }

    /**
     * Inserts a message into the database, then runs the given callback.
     * Messages that are not saved (chat states) are sent or dispatched directly instead.
     */
    private class InsertMessageToDBTask implements Runnable {
        public ElvavoMessage message;
        public InsertMessageCallback operationFinished;

        @Override
        public void run() {
            Log.d("Task for insert message to room...");

            ElvavoChatMember to = message.getParticipant();
            if (to == null) {
                Log.e("NO PARTICIPANT in chat room" + message.toXML());
                return;
            }

            // The room id comes from the participant's member id and is written onto the message
            // before the insert.
            String roomId = to.getMemberID();
            Log.d("message: " + message.getMessageId() + "insert to room:" + roomId);
            if (!message.needSaveAsLastMessage()) {
                // Outgoing messages with an active chat-state extension are written straight to
                // the channel. Every other message that needs no storing is only passed to
                // listeners as a chat state change. In both cases operationFinished never runs.
                if (IM800Message.MessageDirection.OUTGOING == message.getData().getDirection() && null != message.getExtension(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace())) {
                    // Outgoing active chat state is sent out directly
                    ElvavoChannel ch = ElvavoConnectImpl.getInstance().getChannel();
                    if (ch == null) {
                        Log.e("Channel is null! Cannot send message. " + message.getMessageId());
                    } else {
                        ch.sendPacket(ElvavoMessage.toPacket(message), null);
                    }
                } else {
                    DBMessageListener.getInstance().triggerMessageListener(message, IMessageListener.MessageEvent.ChatStateChanged);
                }
            } else {
                message.getData().setRoomId(roomId);
                message.insertToDatabase();

                // The callback gets the message through its field just before run, which is how
                // the callbacks in sendMessage and sendMedia reach this.message.
                if (operationFinished != null) {
                    operationFinished.message = message;
                    operationFinished.run();
                }
            }
        }
    }

    /**
     * message is null until InsertMessageToDBTask fills it just before calling run.
     */
    protected static abstract class InsertMessageCallback implements Runnable {
        public ElvavoMessage message;
    }

    public static enum NotificationConfigValue {
        /**
         * SILENT maps to the string "off".
         */
        ON("on"), SILENT("off");

        String value;

        NotificationConfigValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Property {
        groupImage("groupImage"), theme("theme"), notification("notification"), smartNotification("smart-notification");

        String propertyName;

        Property(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Matches the stored name exactly, so smart-notification gives smartNotification. A null,
         * empty or unknown name gives null.
         */
        public static Property fromPropertyName(String name) {
            Property result = null;
            if (!TextUtils.isEmpty(name)) {
                for (Property property : Property.values()) {
                    if (property.getPropertyName().equals(name)) {
                        result = property;
                        break;
                    }
                }
            }

            return result;
        }
    }

    public interface Callback {
        void complete();

        void error(ElvavoError error, String message);
    }
}
