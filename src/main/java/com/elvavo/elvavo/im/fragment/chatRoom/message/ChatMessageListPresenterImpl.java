/*
 * Presents one chat room's message list to a passive View. Pages of messages are loaded by
 * GetChatMessageTask on a single-thread executor, and the results come back through the task
 * callbacks. Live message, status and media events then patch a date-sorted list of message views.
 * Unread ids from the first load point the View at the first and last unread message. Audio
 * messages are downloaded one at a time, and later undownloaded audio from the same sender is
 * queued to play next. Calls are expected in the order start, stop, destroy; RxJava work runs on
 * the io scheduler and delivers on the Android main thread.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.DBMessageListener;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBContactMessage;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.json.ElvavoJson;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.im.fragment.chatRoom.bubble.ChatRoomAudioBubble;
import com.elvavo.elvavo.im.fragment.chatRoom.bubble.ChatRoomITunesBubble;
import com.elvavo.elvavo.im.json.ElvavoJsonMessageHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DbQueryUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.audio.AudioUtils;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChatMessageListPresenterImpl implements IMessageViewListener, ManagedObjectContext.ManagedObjectListener, ChatMessageListPresenter, GetChatMessageTask.GetChatMessageCallback {
    private final static String TAG = "ChatMessageListPresenterImpl";

    // Executors for async tasks
    private final ExecutorService chatMessageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single-threaded, so audio downloads run one at a time in submission order, separate from the
     * message-loading executor.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds every Rx subscription this presenter starts; destroy unsubscribes them all at once, so
     * results arriving later are dropped instead of reaching the View.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    // Dependencies
    private ChatMessageListPresenter.View view;
    private Context context;
    private ElvavoChatRoom chatRoom;
    private ElvavoConnectMassMarket connection;

    // States
    // A fair-level of thread safety is required, the following attributes can be wrote in any thread.
    private volatile List<DBChatMessageView> messageViews = new ArrayList<>();

    /**
     * Ephemeral popup tasks keyed by message id; a second task for the same id replaces the first.
     */
    private final Map<String /*Message Id*/, ShowEphemeralTask> ephemeralTasks = new HashMap<>();

    /**
     * Ids submitted to downloadExecutor whose task has not started yet; together with
     * downloadingMessageId they drive isDownloading.
     */
    private final Queue<String> pendingDownloadIds = new ConcurrentLinkedQueue<>();
    /**
     * Audio play queue: the head is the message that should play now, and the views behind it are
     * downloaded and played in order as each one stops.
     */
    private final Queue<DBChatMessageView> pendingPlayViews = new ConcurrentLinkedQueue<>();

    /**
     * With pendingView, the download staged by setPendingDownload and consumed, then cleared, by
     * startPendingDownload.
     */
    private ProgressListener pendingListener;

    private DBChatMessageView pendingView;

    /**
     * Id of the download currently running; written on the download thread and cleared by the
     * download listener or on exception.
     */
    private String downloadingMessageId;

    /**
     * -1 means unknown. It is set by the first onUnreadLoaded and advanced in deleteMessage as
     * unread ids are removed.
     */
    private long oldestMessageTime = -1;
    /**
     * Counts messages appended (incoming or outgoing) minus messages removed since loading, so
     * computeLoadCount can include them in the next load size.
     */
    private int extraMessageCount;
    /**
     * Number of LOAD_MORE pages delivered, multiplied by the load-more page size in
     * computeLoadCount.
     */
    private int loadMoreCount;

    /**
     * Set when an ephemeral image is shown and cleared only by endEphemeralDisplay.
     */
    private boolean ephemeralDisplayed;
    /**
     * Taken from the last onMessagesLoaded; loadMore submits a task only while it is true.
     */
    private boolean hasMoreMessages;

    /**
     * Sender whose audio chain is playing; loadPendingAudio results are kept only if it still
     * matches, and stop or a download error clears it.
     */
    private String playingSenderId;

    // Set by stop(), reset by start().
    private boolean isStopped;

    /**
     * Null until the first onUnreadLoaded, then a deque of unread message ids in the order given;
     * its head and tail are the first and last unread ids sent to the View.
     */
    private LinkedBlockingDeque<String> pendingMessageIds;

    ChatMessageListPresenterImpl(final Context context, final ElvavoConnectMassMarket connection, final ElvavoChatRoom chatRoom, final ChatMessageListPresenter.View view) {
        this.view = view;
        this.context = context;
        this.chatRoom = chatRoom;
        this.connection = connection;

        // Fetch missing user profiles for group
        if (this.chatRoom.getChatType() == ElvavoChatType.GROUP) {
            // In group rooms, profiles missing for participants are requested up front with HIGH
            // priority, so sender names and avatars can resolve.
            TempFixUtils.fetchMissingUserProfiles(this.chatRoom.getRoomJid(), true, UserProfileManager.Priority.HIGH, null, connection);
        }
    }

    /**
     * Uses a non-short-circuit OR, so every task's popup is dismissed even after one has already
     * returned true; the result is true if any task reported a pending load.
     */
    @Override
    public boolean dismissEphemeralPopups() {
        boolean pendingLoad = false;
        for (final ShowEphemeralTask task : ephemeralTasks.values()) {
            pendingLoad |= task.dismissPopup();
        }
        return pendingLoad;
    }

    @Override
    public void start() {
        isStopped = false;
        // The first page is loaded off the UI thread; its completion in onMessagesLoaded is what
        // registers the DB message listener, not this method.
        chatMessageExecutor.submit(new GetChatMessageTask(this, LoadMsgsType.FIRST_LOAD, chatRoom.getRoomJid()));

        ManagedObjectContext.addListener(ElvavoTable.UserProfile, this);

        // Marks this room as the open one, both app-wide and on the connection's message listener.
        // stop resets both to null.
        ApplicationClass.getInstance().setOpenChatRoomJid(chatRoom.getRoomJid());
        if (connection != null) {
            connection.getMessageListener().setCurrentRoomId(chatRoom.getRoomJid());
        }
    }

    /**
     * Undoes start in reverse: clears the open-room markers, drops both listeners, marks the room
     * read through refreshRoom, and stops and clears all audio playback state.
     */
    @Override
    public void stop() {
        isStopped = true;

        ApplicationClass.getInstance().setOpenChatRoomJid(null);
        if (connection != null) {
            connection.getMessageListener().setCurrentRoomId(null);
        }
        // Removing here matters because onMessagesLoaded only registers while isStopped is false;
        // a first load that finishes after stop therefore never re-registers.
        DBMessageListener.getInstance().removeListener(this);

        ManagedObjectContext.removeListener(ElvavoTable.UserProfile, this);

        // refreshRoom runs on the io scheduler after the listeners are gone, so its read-marking
        // does not feed events back into this presenter.
        refreshRoom();

        // Clearing the sender makes any loadPendingAudio result still in flight get discarded
        // rather than refilling the queue.
        playingSenderId = null;
        pendingPlayViews.clear();
        ChatRoomAudioBubble.audioPlayer.stop();

        ChatRoomITunesBubble.audioPlayer.stop();
        // Downloaded preview files are deleted so each open of a room starts without them.
        ChatRoomITunesBubble.audioPlayer.clearDownloadedFiles();
    }

    @Override
    public void destroy() {
        ChatRoomAudioBubble.showCompressionError(chatRoom.getRoomJid());
        // After shutdown any further submit from start or loadMore is rejected with
        // RejectedExecutionException, so destroy must be the last call; already queued tasks may
        // still run.
        chatMessageExecutor.shutdown();
        downloadExecutor.shutdown();
        subscriptions.unsubscribe();
    }

    @Override
    public boolean isEphemeralDisplayed() {
        return ephemeralDisplayed;
    }

    @Override
    public void endEphemeralDisplay() {
        for (final ShowEphemeralTask task : ephemeralTasks.values()) {
            task.dismissPopup();
        }
        ephemeralDisplayed = false;
    }

    /**
     * Returns true when a LOAD_MORE task was queued and false when the last load reported no more
     * messages, so the caller can stop its spinner.
     */
    @Override
    public boolean loadMore() {
        if (hasMoreMessages) {
            chatMessageExecutor.submit(new GetChatMessageTask(this, LoadMsgsType.LOAD_MORE, chatRoom.getRoomJid()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the message, keeps the unread-id queue and oldestMessageTime consistent, then drops
     * the view. Example with unread ids [a, b, c]: deleting b just removes it; deleting a polls
     * it, then takes b's date (say 1000) as the new oldestMessageTime. If b has no usable date, b
     * is polled too and c is tried, until a date is found or the queue is empty.
     */
    @Override
    public void deleteMessage(final String messageId) {
        Log.debug(TAG, "removeMessage messageId: " + (messageId == null ? "null" : messageId));
        // The storage delete happens first and unconditionally; the bookkeeping below only
        // concerns ids that were in the unread queue.
        ChatRoomUtil.deleteMessage(messageId, chatRoom);

        if (!TextUtils.isEmpty(messageId) && pendingMessageIds != null && pendingMessageIds.contains(messageId)) {
            // Only deleting the head changes oldestMessageTime, since the head is the oldest
            // unread message the View is positioned on.
            if (messageId.equals(getFirstMessageId())) {
                pendingMessageIds.poll();

                // Null when the deleted id was the only unread one; oldestMessageTime then keeps
                // its old value.
                String firstMessageId = getFirstMessageId();
                if (!TextUtils.isEmpty(firstMessageId)) {
                    final ManagedObjectContext context = new ManagedObjectContext();
                    final List<DBChatMessageView> messageViews = this.messageViews;
                    // Stays -1 across iterations whenever a candidate's message or date cannot be
                    // found, which keeps the loop going.
                    long firstMessageTime = -1;

                    // Loop until we find a proper new time
                    do {
                        DBChatMessage firstMessage = null;

                        // The current list is scanned first to avoid a DB query; the local
                        // snapshot keeps the scan on one list even if messageViews is replaced
                        // meanwhile.
                        for (final DBChatMessageView messageView : messageViews) {
                            final DBChatMessage theChatMessage = messageView.getChatMessage();

                            if (firstMessageId.equals(theChatMessage.getMessageId())) {
                                firstMessage = theChatMessage;
                                break;
                            }
                        }

                        // Not in memory, fetch it from db
                        if (firstMessage == null) {
                            // Falls back to storage for unread messages not yet loaded into the
                            // list, for example ones above the first page.
                            firstMessage = ManagedObjectFactory.ChatMessage.findChatMessage(firstMessageId, false, context);
                        }

                        if (firstMessage != null) {
                            firstMessageTime = firstMessage.getDateOrDefault(-1);
                        }

                        // Message found
                        if (firstMessageTime != -1) {
                            // The first unread id that yields a date wins; the deque itself is
                            // left with that id at its head.
                            oldestMessageTime = firstMessageTime;
                            break;
                        } else {
                            Log.debug(TAG, "It should not happen, cannot obtain the time from message " + firstMessageId + " ?");
                            // An id without a date is discarded so it cannot block the search; the
                            // loop ends once the queue runs empty and getFirstMessageId returns
                            // null.
                            pendingMessageIds.poll();
                            firstMessageId = getFirstMessageId();
                        }
                    } while (!pendingMessageIds.isEmpty());
                }
            } else {
                // Just kill that message from the queue
                pendingMessageIds.remove(messageId);
            }
        }

        // Runs even for ids that were never in the list, and each call sends REMOVE_MSG, which
        // lowers extraMessageCount by one.
        removeMessageView(messageId);
    }

    /**
     * Only text-bearing types copy anything: normal and sms use the body, json uses the parsed
     * text, and every other type logs that nothing was copied.
     */
    @Override
    public void copyMessage(ElvavoMessage message) {
        String stringToBeCopied = null;
        final IM800Message.MessageContentType type = message.getContentType();
        switch (type) {
            case normal:
            case sms:
                String body = message.getBody();
                // Incoming bodies are XML-unescaped before copying, while outgoing bodies are
                // copied exactly as stored.
                if (message.getChatMessage().getDirection() == IM800Message.MessageDirection.INCOMING) {
                    stringToBeCopied = ElvavoStringUtils.unescapeXml(body);
                } else {
                    stringToBeCopied = body;
                }
                break;
            case json:
                try {
                    final String bodyStr = message.getBody();
                    final ElvavoJsonMessageHelper messageHelper = new ElvavoJsonMessageHelper(bodyStr);
                    // A body that parses but is not recognised leaves the string null, so the
                    // clipboard is not touched.
                    if (messageHelper.isParsed()) {
                        stringToBeCopied = messageHelper.getText();
                    }
                } catch (Exception e) {
                    Log.error("JSON message type with body is not JSON!", e);
                }
                break;
            default:
                break;
        }

        if (stringToBeCopied != null) {
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null, in which case the copy is silently skipped apart
            // from the log line.
            if (clipboard != null) {
                final ClipData clip = ClipData.newPlainText("simple text", stringToBeCopied);
                clipboard.setPrimaryClip(clip);
            }
        } else {
            Log.info(TAG, "copyMessage - Nothing was copied.");
        }
    }

    @Override
    public void showMediaPager(final String messageId) {
        final Subscription markAsReadSubscription = Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return chatRoom.getRoomProperty(ElvavoChatRoomProperty.theme.getPropertyName());
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String theme) {
                        // The theme value fetched on the io thread is not passed on; the View
                        // receives only room jid, chat type and message id.
                        view.showMediaPager(chatRoom.getRoomJid(), chatRoom.getChatType(), messageId);
                    }
                });
        subscriptions.add(markAsReadSubscription);
    }

    /**
     * Clearing firstTimeEphemeral stops handleAutoPlay from ever showing the tutorial afterwards.
     * ephemeralDisplayed feeds isEphemeralDisplayed until endEphemeralDisplay resets it. If the
     * data does not decode to a bitmap, no popup is shown.
     */
    @Override
    public void showEphemeralMessage(DBChatMessageView message, byte[] data) {
        if (PrefStore.getBoolean("firstTimeEphemeral", true)) {
            PrefStore.putBoolean("firstTimeEphemeral", false);
        }

        ephemeralDisplayed = true;

        Log.debug(TAG, "Ephemeral message size is: " + data.length);

        // Show ephemeral image popup
        final Bitmap bitmap = ChatRoomUtil.decodeUploadBitmap(data);
        if (bitmap != null) {
            view.showEphemeralImage(message, bitmap);
        }
    }

    @Override
    public void resendMessage(String messageId) {
        try {
            chatRoom.resendMessage(messageId);
        } catch (M800ResendMessageException e) {
            Log.error(TAG, e);
        }
    }

    @Override
    public void showContactOptions(String number) {
        switch (chatRoom.getChatType()) {
            case GROUP:
                view.showGroupChatOptions(number, ElvavoChatType.NATIVE);
                break;
            case NATIVE:
                view.showSingleChatOptions(number, ElvavoChatType.NATIVE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an Intent with coordinates, sender name and formatted date on the io scheduler,
     * because the name lookup may hit storage, then hands it to the View on the main thread.
     */
    @Override
    public void showLocation(final DBChatMessage message) {
        final Subscription markAsReadSubscription = Observable.fromCallable(new Callable<Intent>() {
            @Override
            public Intent call() throws Exception {
                final Intent intent = new Intent();

                intent.putExtra("lat", message.getLatitude());
                intent.putExtra("lon", message.getLongitude());

                String userName;
                // The current user's own messages are labelled with the YOU string; any other
                // sender's display name is resolved from the jid with ANONYMOUS as fallback.
                if (TextUtils.equals(message.getSenderId(), ElvavoDatabase.User.getCurrentUser())) {
                    userName = context.getString(R.string.YOU);
                } else {
                    userName = ContactUtils.getDisplayNameByJid(message.getSenderId(), context.getString(R.string.ANONYMOUS));
                }
                intent.putExtra("userName", userName);

                final long timeStamp = message.getDate();
                final Date resultDate = new Date(timeStamp);
                // The pattern "yyyy-MM-dd , HH:mm" puts a space on each side of the comma; the
                // device's default locale is used, and the date comes from message.getDate().
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd , HH:mm", Locale.getDefault());

                String dateStr = dateFormat.format(resultDate);
                intent.putExtra("date", dateStr);

                return intent;
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Intent>() {
                  @Override
                  public void call(Intent intent) {
                      view.launchIntent(intent);
                  }
              }
          );
        subscriptions.add(markAsReadSubscription);
    }

    /**
     * Each call builds a new UserProfileManager on the given connection and queues the jid at
     * NORMAL priority; the result arrives later through the UserProfile listener in onChanged.
     */
    @Override
    public void queryUserProfile(String jid, ElvavoConnectMassMarket connection) {
        Log.debug(TAG, "Got a message without user profile, query its profile! Jid = " + jid);
        final UserProfileManager userProfileManager = new UserProfileManager(connection);
        userProfileManager.addUserId(jid, UserProfileManager.Priority.NORMAL);
    }

    @Override
    public void openOneToOneChat(final String jid, final ElvavoConnectMassMarket connection) {
        final Subscription contactSubscription = Observable.fromCallable(new Callable<ElvavoChatRoom>() {
                    @Override
                    public ElvavoChatRoom call() throws Exception {
                        final ManagedObjectContext context = new ManagedObjectContext();
                        final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getOneToOneChatRoom(jid, ElvavoChatType.NATIVE, context, connection);
                        // The context is saved before the room is returned, so what the factory
                        // wrote is persisted before the View opens the room.
                        context.save();

                        return chatRoom;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ElvavoChatRoom>() {
                    @Override
                    public void call(ElvavoChatRoom room) {
                        view.showChatRoom(room);
                    }
                });
        subscriptions.add(contactSubscription);
    }

    /**
     * A number that maps to a Elvavo user opens that user's contact. Otherwise SMS chats get a
     * leading '+' if missing, for example "123" becomes "+123", and other types show the name for
     * the jid.
     */
    @Override
    public void openContact(final String jid, final ElvavoChatType type) {
        final Subscription contactSubscription = Observable.fromCallable(new Callable<DBElvavoUser>() {
                    @Override
                    public DBElvavoUser call() throws Exception {
                        return ElvavoCallLogHelper.getElvavoUserByNumber(jid);
                    }
                 }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DBElvavoUser>() {
                    @Override
                    public void call(DBElvavoUser user) {
                        if (user != null) {
                            openUserContact(user, type);
                        } else {
                            switch (type) {
                                case SMS:
                                    final String phone = jid.startsWith("+") ? jid : "+" + jid;
                                    openContactByPhone(phone);
                                    break;
                                default:
                                    showNameForJid(jid);
                                    break;
                            }
                        }
                    }
                });
        subscriptions.add(contactSubscription);
    }

    /**
     * Consumes the pair staged by setPendingDownload. Fields are cleared before any checks, so a
     * second call without a new staging only logs an error. Three outcomes: no audio file (removed
     * from the play queue, toast), no URL (removed, listener error, description cleared), or a
     * queued download.
     */
    @Override
    public void startPendingDownload() {
        final DBChatMessageView messageView = pendingView;
        final ProgressListener listener = pendingListener;
        pendingView = null;
        pendingListener = null;
        if (messageView == null) {
            Log.error(TAG, "messageView == null");
            return;
        }

        final DBChatMessage chatMessage = messageView.getChatMessage();
        // Incoming audio gets an "incoming_" prefix in its file name; outgoing audio passes null
        // to AudioUtils.createAudioFile.
        final String prefix = chatMessage.getDirection() == IM800Message.MessageDirection.INCOMING ? "incoming_" : null;
        final File file = AudioUtils.createAudioFile(prefix);
        final String messageId = chatMessage.getMessageId();

        // createAudioFile returns null here when no file can be created; the toast text is about a
        // missing SD card.
        if (file == null) {
            pendingPlayViews.remove(messageView);
            view.showToast(R.string.account_not_find_sdcard);
        } else {
            final EmbeddedFile embeddedFile = messageView.getEmbeddedFile();
            final String url = (embeddedFile == null ? null : embeddedFile.getUrl());

            if (!TextUtils.isEmpty(url)) {
                if (listener != null) {
                    // The caller's listener is told the download started at once, before the
                    // executor picks the task up.
                    listener.onStarted(null, 0);
                }

                // The id is queued before submitting and moved to downloadingMessageId when the
                // task starts. This way isDownloading reports the message as busy from submission
                // until the download ends or fails.
                pendingDownloadIds.add(messageId);
                final String downloadUrl = url;
                downloadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        pendingDownloadIds.remove(messageId);

                        downloadingMessageId = messageId;

                        try {
                            // FileDownload reports through a new AudioDownloadListener bound to
                            // the message id, not through the caller's listener; the bubble
                            // listener is found by id in each callback.
                            FileDownload.download(new URI(downloadUrl),
                                    file.getAbsolutePath(),
                                    new AudioDownloadListener(messageId),
                                    new AtomicBoolean(false));
                        } catch (Exception e) {
                            Log.error(TAG, "Cannot download the message content!", e);

                            // On an exception the listener callbacks may never run, so the busy
                            // marker is cleared here as well, letting isDownloading report false.
                            downloadingMessageId = null;
                            // Clear the media url of the failed message
                            new ElvavoMessageBuilder().wrapDbMessage(messageView.getChatMessage()).setMediaUrl("");

                            // The error is delivered to the bubble registered for this id at the
                            // time of failure, which may differ from the listener given at
                            // staging.
                            ProgressListener progressListener = ChatRoomAudioBubble.getProgressListener(messageId);
                            if (progressListener != null) {
                                progressListener.onError(0, null);
                            }
                        }
                    }
                });
            } else {
                Log.error(TAG, "Cannot download the message content!");

                pendingPlayViews.remove(messageView);
                if (listener != null) {
                    listener.onError(0, null);
                }

                // An empty description is stored for the media item when it has no URL to
                // download.
                TempFixUtils.updateMediaItemDescription(messageId, "");
            }
        }
    }

    /**
     * A second task for the same message id replaces the first, so only the latest one is
     * dismissed later.
     */
    @Override
    public void setEphemeralTask(String messageId, ShowEphemeralTask task) {
        ephemeralTasks.put(messageId, task);
    }

    @Override
    public void removeEphemeralTask(String messageId) {
        ephemeralTasks.remove(messageId);
    }

    /**
     * True from the moment the id is queued until the download listener or the catch block clears
     * downloadingMessageId.
     */
    @Override
    public boolean isDownloading(String messageId) {
        return TextUtils.equals(downloadingMessageId, messageId) || pendingDownloadIds.contains(messageId);
    }

    /**
     * Only the head of the play queue may play; an empty queue answers false for every id.
     */
    @Override
    public boolean shouldPlayAudioMessage(String messageId) {
        DBChatMessageView peekView = pendingPlayViews.peek();
        return peekView != null && TextUtils.equals(messageId, peekView.getChatMessage().getMessageId());
    }

    /**
     * Removes the first queued view with that id. If one was removed, the new head is staged for
     * download. Example: queue [A, B, C] and A stops; the queue becomes [B, C] and B is staged,
     * with a permission request to the View; B downloads only when startPendingDownload runs.
     */
    @Override
    public void onAudioPlaybackStopped(String messageId) {
        Log.debug(TAG, "onAudioPlayingStopped, messageId = " + messageId);
        boolean removed = false;
        for (Iterator<DBChatMessageView> iterator = pendingPlayViews.iterator(); iterator.hasNext(); ) {
            DBChatMessageView message = iterator.next();
            if (TextUtils.equals(message.getChatMessage().getMessageId(), messageId)) {
                iterator.remove();
                removed = true;
                break;
            }
        }

        // If the id was not queued, for example after a download error cleared the queue, nothing
        // further is staged and the chain ends.
        if (removed) {
            //continue to download next Audio file (if there is any).
            DBChatMessageView messageView = pendingPlayViews.peek();
            if (messageView != null) {
                setPendingDownload(messageView, new AudioDownloadListener(messageView.getChatMessage().getMessageId()));
            }
        }
    }

    /**
     * Starting playback replaces the whole play queue with this one view and remembers its sender.
     * Later undownloaded audio from that sender is then preloaded behind it, and this view's
     * download is staged for startPendingDownload.
     */
    @Override
    public void downloadFile(DBChatMessageView view, ProgressListener listener) {
        // Playing a new message drops any chain already queued, even one from another sender.
        pendingPlayViews.clear();
        pendingPlayViews.add(view);
        playingSenderId = view.getChatMessage().getSenderId();
        // Runs asynchronously; its results are added behind this view only if playingSenderId
        // still equals this sender when they arrive.
        loadPendingAudio(view.getChatMessage().getDate(), playingSenderId);
        setPendingDownload(view, listener);
    }

    /**
     * The staged pair is not downloaded here; it waits for the next startPendingDownload call.
     */
    private void setPendingDownload(DBChatMessageView view, ProgressListener listener) {
        // A later call overwrites a pair that startPendingDownload has not yet consumed, so only
        // the latest staged download runs.
        pendingView = view;
        pendingListener = listener;
        this.view.requestWriteExternalPermission();
    }

    /**
     * Handles events for messages arriving in this room. Normal events append the message, after
     * posting auto-play for animation, ephemeral and voice sticker types. Every other event posts
     * an in-place update.
     */
    @Override
    public void onMessageEvent(final DBChatMessage message, MessageEvent event) {
        Log.debug(TAG, "<IMessageViewListener> onIncomingMessage - " + event);

        // Messages marked removed are ignored entirely, so they neither reappear nor trigger
        // receipts.
        if(message.isRemoved()) {
            return;
        }

        // A displayed receipt is sent only for messages already INCOMING_READ that are not control
        // messages, and only if canSendReceipt passes; canSendReceipt may query storage on this
        // thread.
        if (message.getStatus() == IM800Message.MessageStatus.INCOMING_READ &&
                !message.getContentType().isControlMessage() && canSendReceipt()) {
            chatRoom.sendDisplayedReceipt(message.getMessageId());
        }

        if (event == MessageEvent.Normal) {
            Log.debug(TAG, "<IMessageViewListener> body = " + message.getContent());
            final IM800Message.MessageContentType type = message.getContentType();
            if (type == IM800Message.MessageContentType.ephemeral || type == IM800Message.MessageContentType.animation ||
                    type == IM800Message.MessageContentType.voice_sticker) {
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        handleAutoPlay(message);
                    }
                });
            }
            // Appending as INCOMING_MSG raises extraMessageCount by one through
            // notifyMessagesChanged.
            appendMessageView(message, LoadMsgsType.INCOMING_MSG);
        } else {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    updateMessage(message);
                }
            });
        }
    }

    /**
     * Handles this user's outgoing messages. A Normal event whose messageId field changed is
     * treated as a new message to append; any other event is posted as an update.
     */
    @Override
    public void onMessageStatusEvent(final DBChatMessage message, MessageEvent event) {
        Log.debug(TAG, "<IMessageViewListener> onOutgoingMessage - " + event);

        if(message.isRemoved()) {
            return;
        }

        if (event == MessageEvent.Normal && message.hasChange("messageId")) {
            // Media messages still marked INVALID are shown as OUTGOING_DELIVERING; setStatus
            // changes the message object passed in.
            if (message.getContentType().isMediaContent() && message.getStatus() == IM800Message.MessageStatus.INVALID) {
                message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            }
            appendMessageView(message, LoadMsgsType.OUTGOING);
        } else {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    updateMessage(message);
                }
            });
        }
    }

    /**
     * A null media item is ignored; otherwise the update is posted to ElvavoServiceExecutor. The
     * SMS record is not read here.
     */
    @Override
    public void onMediaSmsEvent(final DBMediaItem mediaItem, DBSmsMessage smsMessage) {
        Log.debug(TAG, "<IMessageViewListener> onMessageViewChanged");

        if (mediaItem == null) {
            return;
        }

        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                onMediaItemUpdated(mediaItem);
            }
        });
    }

    /**
     * Chat state changes are only logged; no typing indicator is shown from here.
     */
    @Override
    public void onChatStateChanged(String senderId, String participantId, ChatState chatState) {
        Log.debug(TAG, "<IMessageViewListener> onChatStateUpdated");
    }

    /**
     * Receives user profile changes, registered in start and removed in stop. Image or gender
     * changes may redraw the bubbles; name changes refresh the title only in the one-to-one room
     * of that user.
     */
    @Override
    public void onChanged(ManagedObject managedObject) {
        if (managedObject instanceof DBUserProfile) {
            final DBUserProfile userProfile = ((DBUserProfile) managedObject);

            final String userProfileJid = userProfile.getJid();
            if (userProfileJid == null) {
                return;
            }

            // updateParticipant redraws only if the jid is an active participant of this room.
            if (userProfile.hasChange("image") || userProfile.hasChange("gender")) {
                updateParticipant(userProfileJid);
            }

            if (userProfile.hasChange("name") || userProfile.hasChange("pinYinName")) {
                // The room jid of a one-to-one chat is rebuilt as the profile jid followed by the
                // NATIVE type in parentheses and compared with this room's jid.
                final String roomJid = userProfileJid + '(' + ElvavoChatType.NATIVE + ')';

                if (TextUtils.equals(chatRoom.getRoomJid(), roomJid)) {
                    refreshTitle();
                }
            }
        }
    }

    /**
     * Only the first call has effect: it sets oldestMessageTime and fills the unread queue, while
     * later calls, for example from LOAD_MORE tasks, are ignored. A null id array gives an empty
     * queue, not a null one.
     */
    @Override
    public void onUnreadLoaded(long oldestMessageTime, int unreadCount, String[] messageJids) {
        if (pendingMessageIds == null) {
            this.oldestMessageTime = oldestMessageTime;
            pendingMessageIds = new LinkedBlockingDeque<String>();

            if (messageJids != null) {
                pendingMessageIds.addAll(Arrays.asList(messageJids));
            }
        }
    }

    /**
     * Called by loading tasks and by appendMessageView with null views, in which case the current
     * list is shown unchanged. The View is given the unread position before the message list is
     * refreshed.
     */
    @Override
    public void onMessagesLoaded(final List<DBChatMessageView> messageViews, final LoadMsgsType type, final boolean hasMoreMessages) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                ChatMessageListPresenterImpl.this.hasMoreMessages = hasMoreMessages;
                // The DB listener is added once, on FIRST_LOAD, so live events can only arrive
                // after the first page is shown.
                if (!isStopped && type == LoadMsgsType.FIRST_LOAD) {
                    DBMessageListener.getInstance().addListener(ChatMessageListPresenterImpl.this, chatRoom.getRoomJid());
                }

                // Show first message
                view.showSelectedMessage(oldestMessageTime, getFirstMessageId(), getLastMessageId());

                // With appendMessageView, messageViews is null here and notifyMessagesChanged
                // keeps the list already published.
                notifyMessagesChanged(type, messageViews);
            }
        });
    }

    /**
     * Size of the next query. On a first load it is the larger of the configured first-load count
     * and defaultCount, capped at 250; otherwise the configured first-load count. Extra appended
     * messages and loaded pages are added. Example: first-load 20, defaultCount 30, 2 extra, 1
     * page of 20 gives 30 + 2 + 1 * 20 = 52.
     */
    @Override
    public int computeLoadCount(boolean frestLoad, int defaultCount) {
        // Both counts come from integer resources; the local loadMoreCount is the page size and
        // shadows the page-counter field.
        int firstLoadCount = context.getResources().getInteger(R.integer.number_of_first_load_message);
        final int loadMoreCount = context.getResources().getInteger(R.integer.number_of_load_more_message);

        if (frestLoad) {
            // Make sure limit is between [FIRST_LOAD_COUNT, MAX_LIMIT]
            int mostRecent = Math.max(firstLoadCount, defaultCount);

            // Make sure we have a limit
            final int MAX_LIMIT = 250;

            firstLoadCount = Math.min(mostRecent, MAX_LIMIT);
        }

        // Any negative extraMessageCount from removals lowers the total by the same amount.
        return firstLoadCount + extraMessageCount + this.loadMoreCount * loadMoreCount;
    }

    /**
     * Animations disable the input before playing. The ephemeral tutorial is shown once, and
     * only while no ephemeral message has been opened yet. Voice stickers do not auto-play during
     * a VoIP or native call.
     */
    private void handleAutoPlay(DBChatMessage message) {
        // Runs on ElvavoServiceExecutor for messages appended by onMessageEvent, before or
        // alongside the list refresh.
        switch (message.getContentType()) {
            case animation:
                view.disableInput();
                playAsset(message.getMessageId(), AssetUtils.AssetType.Animation);
            break;
            case ephemeral:
                // check if already has display the tutorial
                if (!PrefStore.getBoolean("alreadyDisplayEphemeralTutorial", false)) {
                    // firstTimeEphemeral is cleared by showEphemeralMessage, so once any ephemeral
                    // message has been opened this tutorial never shows.
                    if (PrefStore.getBoolean("firstTimeEphemeral", true)) {
                        PrefStore.putBoolean("alreadyDisplayEphemeralTutorial", true);
                        view.showTutorialLayout(R.layout.receive_timeout_message_tutorial, false);
                    }
                }
            break;
            case voice_sticker:
                // Both checks must pass: no app call in progress and no active phone call.
                if (!CallHelper.isCallInProgress() && !CallHelper.isPhoneCallActive(context)) {
                    playAsset(message.getMessageId(), AssetUtils.AssetType.VoiceSticker);
                } else {
                    Log.debug(TAG, "Currently have native/voip call, will not auto play message");
                }
            break;
            default:
            break;
        }
    }

    /**
     * Resolves the message's embedded resource id on the io scheduler; when there is no media
     * item, no resource or an empty id, nothing is shown.
     */
    private void playAsset(final String messageId, final AssetUtils.AssetType type) {
        final Subscription assetSubscription = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                final ManagedObjectContext context = new ManagedObjectContext();
                final DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(messageId, context);
                if (mediaItem != null) {
                    final EmbeddedResource resource = mediaItem.getEmbeddedResource(ElvavoJson.objectMapperWithNonNull());
                    if (resource != null) {
                        return resource.getResourceId();
                    }
                }
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String resourceId) {
                        if (!TextUtils.isEmpty(resourceId)) {
                            view.showAsset(type, resourceId);
                        }
                    }
                });
        subscriptions.add(assetSubscription);
    }

    /**
     * Marks the room read, reloads the room and sends a displayed receipt for its last message on
     * the io scheduler, then clears notifications on the main thread. Runs from stop and after
     * every FIRST_LOAD notification.
     */
    private void refreshRoom() {
        final Subscription refreshSubscription = Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The count of rows marked read is passed along but not used by the subscriber.
                final int updateCount = ManagedObjectFactory.ChatMessage.markRoomRead(chatRoom.getRoomJid());

                final ManagedObjectContext context = new ManagedObjectContext();
                ElvavoChatRoom chat = ElvavoChatRoomFactory.findChatRoom(chatRoom.getRoomJid(), context, connection);
                if (chat != null) {
                    // The field is replaced with the freshly loaded room on the io thread, so
                    // later calls see the room's current stored state.
                    chatRoom = chat;
                    // The receipt goes out only when the reload found the room, and only if
                    // canSendReceipt passes for the refreshed room.
                    if (canSendReceipt()) {
                        chatRoom.sendDisplayedReceipt(chatRoom.getDbRoom().getLastMessage());
                    }
                }

                return updateCount;
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer updateCount) {
                    // chatRoom here is the refreshed room when one was found, otherwise the
                    // original.
                    view.clearNotificationsAndUpdateRoom(chatRoom.getRoomJid());
                }
            });
        subscriptions.add(refreshSubscription);
    }

    /**
     * Unlike appendMessageView, this edits the published list in place rather than a copy,
     * removing only the first view whose id matches.
     */
    private void removeMessageView(final String messageId) {
        final List<DBChatMessageView> data = messageViews;
        for (Iterator<DBChatMessageView> iterator = data.iterator(); iterator.hasNext(); ) {
            DBChatMessageView view = iterator.next();
            if (TextUtils.equals(view.getChatMessage().getMessageId(), messageId)) {
                iterator.remove();
                break;
            }
        }
        // Sent even when nothing matched, so extraMessageCount still drops by one.
        notifyMessagesChanged(LoadMsgsType.REMOVE_MSG, data);
    }

    /**
     * Applies a changed message to its view. Status regressions are ignored, and date changes
     * re-sort the list. SMS rooms re-append to refresh the joined SMS columns. A message not in
     * the list is appended as OUTGOING.
     */
    private void updateMessage(DBChatMessage chatMessage) {
        DBChatMessageView messageView = findMessageView(chatMessage.getMessageId());
        if (messageView != null) {
            // Stale events must not move a message backwards, for example from server-received
            // back to delivering.
            if (!canUpdateStatus(messageView.getChatMessage().getStatus(), chatMessage.getStatus())) {
                return;
            }

            messageView.setChatMessage(chatMessage);
            List<DBChatMessageView> data = null;

            // Without a date change data stays null, so notifyMessagesChanged keeps the same list,
            // now holding the updated message.
            if (chatMessage.hasChange("date")) {
                data = new ArrayList<>(messageViews);
                Collections.sort(data, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTime((DBChatMessageView) o1, (DBChatMessageView) o2);
                    }

                    public int compareByTime(DBChatMessageView message1, DBChatMessageView message2) {
                        long insertTime1 = message1.getChatMessage().getDate();
                        long insertTime2 = message2.getChatMessage().getDate();

                        return insertTime1 > insertTime2 ? 1 : (insertTime2 > insertTime1 ? -1 : 0);
                    }
                });
            }

            // Only SMS rooms re-run the joined query, so cost, count and error columns are
            // refreshed as well.
            if (chatRoom.getChatType() != ElvavoChatType.SMS) {
                notifyMessagesChanged(LoadMsgsType.UPDATE_MESSAGE, data);
            } else {
                appendMessageView(chatMessage, LoadMsgsType.UPDATE_MESSAGE);
            }
        } else {
            // Appending as OUTGOING counts as one extra message in computeLoadCount.
            appendMessageView(chatMessage, LoadMsgsType.OUTGOING);
        }
    }

    /**
     * Updates the view's media item or, if the message is not loaded, fetches it from storage and
     * appends it. Either way the View then gets an UPDATE_MESSAGE refresh with the current list.
     */
    private void onMediaItemUpdated(DBMediaItem mediaItem) {
        final LoadMsgsType messageType = LoadMsgsType.UPDATE_MESSAGE;
        Log.debug(TAG, "mediaItemUpdated Message ID: " + mediaItem.getMessageId() + "Load MessageType: " + messageType);
        final DBChatMessageView messageView = findMessageView(mediaItem.getMessageId());
        if (messageView == null) {
            Log.info(TAG, "Could not find view for message id = " + mediaItem.getMessageId());

            // Try to look for the message from the database
            final ManagedObjectContext context = new ManagedObjectContext();
            // The append below uses USER_PROFILE_CHANGED, which adjustCounters ignores, so this
            // path does not raise extraMessageCount.
            final DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.findChatMessage(mediaItem.getMessageId(), true, context);
            if (chatMessage != null) {
                // Add new chat message
                appendMessageView(chatMessage, LoadMsgsType.USER_PROFILE_CHANGED);
            }
        } else {
            messageView.setMediaItem(mediaItem);
        }

        // Notify messages changed.
        notifyMessagesChanged(messageType, null);
    }

    /**
     * Returns the view with that id or null, including for an empty list.
     */
    private DBChatMessageView findMessageView(String messageId) {
        final int dataCount = messageViews.size();
        if (dataCount < 1) {
            return null;
        }

        // Linear search from bottom to top. Worst case O(N)
        for (int i = dataCount - 1; i >= 0; i--) {
            // The list is sorted oldest first, so scanning from the end finds recent messages, the
            // usual targets of updates, soonest.
            DBChatMessageView messageView = messageViews.get(i);
            final String currentMessageId = messageView.getChatMessage().getMessageId();
            if (TextUtils.equals(currentMessageId, messageId)) {
                return messageView;
            }
        }

        return null;
    }

    /**
     * Rejects only backward steps of outgoing status. From OUTGOING_SERVER_RECEIVED, only
     * OUTGOING_DELIVERING is refused. From OUTGOING_CLIENT_RECEIVED, both OUTGOING_DELIVERING and
     * OUTGOING_SERVER_RECEIVED are refused. Every other pair is accepted.
     */
    private boolean canUpdateStatus(IM800Message.MessageStatus origin, IM800Message.MessageStatus newStatus) {
        switch (origin) {
            case OUTGOING_SERVER_RECEIVED:
                switch (newStatus) {
                    case OUTGOING_DELIVERING:
                        return false;
                    default:
                        return true;
                }
            case OUTGOING_CLIENT_RECEIVED:
                switch (newStatus) {
                    case OUTGOING_DELIVERING:
                    case OUTGOING_SERVER_RECEIVED:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Looks up the participant in this room on the io scheduler; only an active participant causes
     * a redraw.
     */
    private void updateParticipant(final String participantJid) {
        final Subscription updateSubscription = Observable.fromCallable(new Callable<DBChatParticipant>() {
                    @Override
                    public DBChatParticipant call() throws Exception {
                        final ManagedObjectContext context = new ManagedObjectContext();
                        return ManagedObjectFactory.ChatParticipant.findChatParticipant(participantJid, chatRoom.getRoomJid(), false, context);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DBChatParticipant>() {
                    @Override
                    public void call(DBChatParticipant chatParticipant) {
                        // USER_PROFILE_CHANGED leaves the counters untouched and redraws the
                        // current list.
                        if (chatParticipant != null &&
                                chatParticipant.isActive()) {
                            notifyMessagesChanged(LoadMsgsType.USER_PROFILE_CHANGED, null);
                        }
                    }
                });
        subscriptions.add(updateSubscription);
    }

    /**
     * Group rooms show the room name; other rooms show the owner's display name, with ANONYMOUS as
     * fallback.
     */
    private void refreshTitle() {
        final Subscription titleSubscription = Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // For GROUP rooms the chat room must be a ElvavoMUC, or the cast throws
                        // ClassCastException.
                        if (chatRoom.getChatType().equals(ElvavoChatType.GROUP)) {
                            ElvavoMUC mucRoom = (ElvavoMUC) chatRoom;
                            return mucRoom.getRoomName();
                        }

                        return ContactUtils.getDisplayNameByJid(chatRoom.getOwnerJid(), context.getString(R.string.ANONYMOUS));
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String Title) {
                        view.showTitle(Title);
                    }
                });
        subscriptions.add(titleSubscription);
    }

    /**
     * Keeps computeLoadCount in step with what is displayed: appended messages and removals move
     * extraMessageCount by one, and each LOAD_MORE page raises loadMoreCount. Every other type
     * leaves both unchanged.
     */
    private void adjustCounters(LoadMsgsType loadMsgsType) {
        switch (loadMsgsType) {
            case INCOMING_MSG:
            case OUTGOING:
                extraMessageCount++;
                break;
            case LOAD_MORE:
                loadMoreCount++;
                break;
            case REMOVE_MSG:
                extraMessageCount--;
                break;
            default:
                break;
        }
    }

    /**
     * Single place where the View receives the list. Every change, from any of the paths above,
     * passes through here.
     */
    private void notifyMessagesChanged(LoadMsgsType type, List<DBChatMessageView> data) {
        Log.info(TAG, "updateMessageAdapter, LoadMsgsType = " + type + ", data size = " + (data == null ? "null" : data.size()));

        // Null means keep the published list, used when the change was made in place or only a
        // redraw is needed.
        if (data != null) {
            messageViews = data;
        }

        // Counters are adjusted once for each notification, so every caller must pass the type
        // that matches its change.
        adjustCounters(type);

        // Each first load also marks the room read and refreshes notifications.
        switch (type) {
            case FIRST_LOAD:
                refreshRoom();
                break;
            default:
                break;
        }
        view.showMessages(type, messageViews);
    }

    /**
     * Null before onUnreadLoaded or when no unread ids remain.
     */
    private String getFirstMessageId() {
        return pendingMessageIds != null ? pendingMessageIds.peekFirst() : null;
    }

    /**
     * Null in the same cases as getFirstMessageId.
     */
    private String getLastMessageId() {
        return pendingMessageIds != null ? pendingMessageIds.peekLast() : null;
    }

    /**
     * Shows the native contact's phone numbers when it has any. Otherwise SMS rooms show a name
     * resolved from contact id, phone and jid, and other rooms show the name for the jid.
     */
    private void openUserContact(final DBElvavoUser user, final ElvavoChatType type) {
        final Subscription startSubscription = Observable.fromCallable(new Callable<DBNativeContact>() {
                    @Override
                    public DBNativeContact call() throws Exception {
                        return ManagedObjectFactory.NativeContact.getNativeContact(user.getContactId());
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DBNativeContact>() {
                    @Override
                    public void call(DBNativeContact contact) {
                        if (contact != null) {
                            HashMap<String, String> phoneLabels = ContactUtils.getContactPhoneLabels(contact.getContactId());

                            // A contact with no phone labels falls through to the name display
                            // below, same as a missing contact.
                            if (!phoneLabels.isEmpty()) {
                                final String[] phones = phoneLabels.keySet().toArray(new String[0]);
                                view.showContactPhones(contact, phones);
                                return;
                            }
                        }

                        switch (type) {
                            case SMS:
                                showDisplayName(user.getContactId(), user.getPhone(), user.getJid());
                                break;
                            default:
                                showNameForJid(user.getJid());
                                break;
                        }
                    }
                });
        subscriptions.add(startSubscription);
    }

    /**
     * Resolves a name from the contact id, phone and jid with UNKNOWN as fallback, then shows it
     * as unknown-user info.
     */
    private void showDisplayName(final long contactId, final String phone, final String jid) {
        final Subscription displaySubscription = Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        final String defaultName = ContactUtils.resolveDisplayName(contactId, phone, jid, context.getString(R.string.UNKNOWN));

                        return defaultName;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String defaultName) {
                        view.showUnknownUserInfo(jid, defaultName);
                    }
                });
        subscriptions.add(displaySubscription);
    }

    /**
     * Same display as showDisplayName, but resolved only from the jid, with ANONYMOUS as fallback.
     */
    private void showNameForJid(final String jid) {
        final Subscription displaySubscription = Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return ContactUtils.getDisplayNameByJid(jid, context.getString(R.string.ANONYMOUS));
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String defaultName) {
                        view.showUnknownUserInfo(jid, defaultName);
                    }
                });
        subscriptions.add(displaySubscription);
    }

    /**
     * A negative contact id from the phone lookup means no contact; the View then gets a null
     * contact with the phone.
     */
    private void openContactByPhone(final String phone) {
        final Subscription contactSubscription = Observable.fromCallable(new Callable<DBNativeContact>() {
                    @Override
                    public DBNativeContact call() throws Exception {
                        final long contactId = ContactUtils.getContactIdByPhoneNumber(phone);
                        if (contactId >= 0) {
                            return ManagedObjectFactory.NativeContact.getNativeContact(contactId);
                        }
                        return null;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DBNativeContact>() {
                    @Override
                    public void call(DBNativeContact contact) {
                        view.showContactInfo(contact, phone);
                    }
                });
        subscriptions.add(contactSubscription);
    }

    /**
     * Finds this sender's audio messages that are newer than the given time and not yet
     * downloaded, and queues them behind the playing view. A non-positive time or an empty sender
     * skips the query.
     */
    private void loadPendingAudio(final long time, final String senderId) {
        if (time <= 0 || TextUtils.isEmpty(senderId)) {
            return;
        }

        final Subscription audioSubscription = Observable.fromCallable(new Callable<List<DBChatMessageView>>() {
                    @Override
                    public List<DBChatMessageView> call() throws Exception {
                        final DbQueryUtils dbQuery = new DbQueryUtils();
                        // Preload all Audio Messages which are newer than current one
                        final String whereClause = "roomId=? AND date>? AND senderID=? AND type=?";
                        // The four arguments match the four placeholders in the order room, date,
                        // sender, type; results are ordered by date, oldest first.
                        final String[] args = new String[4];
                        args[0] = chatRoom.getRoomJid();
                        args[1] = String.valueOf(time);
                        args[2] = senderId;
                        args[3] = IM800Message.MessageContentType.audio.name();
                        List<DBChatMessageView> messageViews = dbQuery.queryChatMessages(whereClause, args, "date");

                        // Remove messages already have files downloaded
                        StringBuilder audioMessageBuilder = new StringBuilder();
                        audioMessageBuilder.append("Adding following " + "messages into mPendingPlayingAudios:");
                        for (Iterator<DBChatMessageView> it = messageViews.iterator(); it.hasNext(); ) {
                            DBChatMessageView audioMessage = it.next();
                            DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(audioMessage.getChatMessage().getMessageId(), new ManagedObjectContext());
                            // Messages whose media item has a local file path are dropped, so only
                            // audio still needing download stays in the list.
                            if (mediaItem == null || TextUtils.isEmpty(mediaItem.getFileLocalPath())) {
                                audioMessageBuilder.append("\nmessageId = ");
                                audioMessageBuilder.append(audioMessage.getChatMessage().getMessageId());
                            } else {
                                it.remove();
                            }
                        }
                        Log.info(TAG, audioMessageBuilder.toString());
                        return messageViews;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DBChatMessageView>>() {
                    @Override
                    public void call(List<DBChatMessageView> messages) {
                        // Results arriving after playback moved to another sender, or after stop
                        // or an error cleared the sender, are discarded.
                        if (TextUtils.equals(senderId, playingSenderId)) {
                            pendingPlayViews.addAll(messages);
                        }
                    }
                });
        subscriptions.add(audioSubscription);
    }

    /**
     * Synchronized so concurrent appends from event and update paths do not overwrite each other's
     * copy of the list. Builds the view from a joined query and replaces any view with the same
     * id. The sorted copy is then published and the refresh posted.
     */
    private synchronized void appendMessageView(final DBChatMessage message, final LoadMsgsType type) {
        final String queryString = buildMessageQuery();
        final String messageId = message.getMessageId();
        // All four placeholders in the query are bound to the same message id.
        final Cursor cursor = ElvavoCursorFactory.rawQuery(queryString, new String[] {messageId, messageId, messageId, messageId });

        // When the query finds no row, the view starts empty and carries only the message set just
        // below.
        DBChatMessageView messageView = new DBChatMessageView();
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                messageView = DBChatMessageView.fromCursor(cursor);
            }
            cursor.close();
        }
        // The message passed in overrides the one read from the cursor, so unsaved changes on it
        // are shown.
        messageView.setChatMessage(message);

        // Delete old message and append new message to the message list
        final List<DBChatMessageView> data = new ArrayList<>(messageViews);
        // Removing the old view first means an update to a message keeps a single entry rather
        // than a duplicate.
        for (Iterator<DBChatMessageView> iterator = data.iterator(); iterator.hasNext(); ) {
            DBChatMessageView view = iterator.next();
            if (TextUtils.equals(messageView.getChatMessage().getMessageId(), view.getChatMessage().getMessageId())) {
                iterator.remove();
                break;
            }
        }
        data.add(messageView);
        // Sorted ascending by date with MessageComparator; messages without a date sort first.
        Collections.sort(data, new MessageComparator());
        messageViews = data;
        // Passing true sets hasMoreMessages, so loadMore will submit a task after any append.
        onMessagesLoaded(null, type, true);
    }

    /**
     * Builds a query that returns at most one row per message id, with SMS, media item and
     * contact-message columns under fixed aliases.
     */
    private String buildMessageQuery() {
        String chatTable = DBChatMessage.table.name();
        String smsTable = DBSmsMessage.table.name();
        String mediaTable = DBMediaItem.table.name();
        String contactTable = DBContactMessage.table.name();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(smsTable).append(".smsCost AS smsCost,")
                .append(smsTable).append(".smsCount AS smsCount,")
                .append(smsTable).append(".smsErrorCode AS smsErrorCode,")
                .append(smsTable).append(".smsSuccessCount AS smsSuccessCount,");

        sb.append(mediaTable).append("._id AS mediaItem_columnId,")
                .append(mediaTable).append(".embeddedFile AS mediaItem_embeddedFile,")
                .append(mediaTable).append(".embeddedResource AS mediaItem_embeddedSource,")
                .append(mediaTable).append(".ephemeralTtl AS mediaItem_ephemeralTtl,");

        sb.append(contactTable).append(".phone AS phone,")
                .append(contactTable).append(".name AS name,")
                .append(contactTable).append(".jid AS jid,")
                .append(contactTable).append(".contactId AS contactId");

        // The subquery narrows the chat table to the one message before joining.
        sb.append(" FROM (");
        sb.append("SELECT * FROM ").append(chatTable);
        sb.append(" WHERE ").append(chatTable).append(".messageId=?) LEFT JOIN ").append(smsTable)
                .append(" ON ").append(smsTable).append(".messageId=?");

        // LEFT JOINs keep the row when a side table has no entry, leaving those alias columns
        // null.
        sb.append(" LEFT JOIN ").append(mediaTable).append(" ON ").append(mediaTable).append(".messageId=?")
                .append(" LEFT JOIN ").append(contactTable).append(" ON ")
                .append(contactTable).append(".messageId=?");

        return sb.toString();
    }

    /**
     * In NATIVE rooms, receipts go only to peers known as Elvavo users. Every other room type may
     * always send receipts. This performs a DB lookup on the calling thread.
     */
    private boolean canSendReceipt() {
        // NATIVE rooms look up the owner as a user by jid on the calling thread; a miss means no
        // receipt.
        if (chatRoom.getChatType() == ElvavoChatType.NATIVE) {
            if (ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(chatRoom.getOwnerJid()) == null) {
                Log.debug(TAG, "This message is from stranger, don't send displayed receipt");
                return false;
            }
        }
        return true;
    }

    /**
     * Orders views oldest first by message date, and equal dates compare as 0.
     */
    private static class MessageComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByTime((DBChatMessageView) o1, (DBChatMessageView) o2);
        }

        public int compareByTime(DBChatMessageView message1, DBChatMessageView message2) {
            // A missing date becomes -1, placing such messages before all dated ones.
            final long message1Time = message1.getChatMessage().getDateOrDefault(-1);
            final long message2Time = message2.getChatMessage().getDateOrDefault(-1);

            final long diff = message1Time - message2Time;
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
    }

    /**
     * Forwards download progress to whichever bubble listener is registered for the message id.
     * Both failure paths clear downloadingMessageId and unregister that listener. onError also
     * empties the play queue and clears the playing sender, so playback stops there.
     */
    private class AudioDownloadListener implements ProgressListener {
        private final String audioMessageId;

        AudioDownloadListener(String messageId) {
            this.audioMessageId = messageId;
        }

        /**
         * Logs the start and posts a UI_REFRESH, so the bubble can switch to its downloading state
         * without touching the counters.
         */
        @Override
        public void onStarted(String title, long size) {
            Log.info(TAG, "Start download Audio Msg " + audioMessageId);

            // Refresh the view
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    notifyMessagesChanged(LoadMsgsType.UI_REFRESH, null);
                }
            });
        }

        /**
         * Progress is forwarded only while a bubble listener is registered for the id; otherwise
         * it is dropped.
         */
        @Override
        public void onProgress(long downloadIndex) {
            ProgressListener listener = ChatRoomAudioBubble.getProgressListener(audioMessageId);
            if (listener != null) {
                listener.onProgress(downloadIndex);
            }
        }

        /**
         * Handles a finished download: clears the busy marker, stores the error message as the
         * media item description, forwards to the bubble, then unregisters it.
         */
        @Override
        public void onFailed(int statusCode, String errorTitle, String errorMessage) {
            Log.info(TAG, "Finish download Audio Msg " + audioMessageId);

            downloadingMessageId = null;

            // The errorMessage passed in is written as the media item description.
            TempFixUtils.updateMediaItemDescription(audioMessageId, errorMessage);

            ProgressListener listener = ChatRoomAudioBubble.getProgressListener(audioMessageId);
            if (listener != null) {
                listener.onFailed(statusCode, errorTitle, errorMessage);
            }

            // Unregistering means later callbacks for this id find no bubble and are dropped.
            ChatRoomAudioBubble.removeProgressListener(audioMessageId);
        }

        /**
         * Handles an error: clears the busy marker, posts a toast, ends the audio chain and
         * forwards the error before unregistering the bubble.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            downloadingMessageId = null;

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    view.showToast(R.string.DOWNLOAD_ERROR);
                }
            });

            //cannot download the file. Audio won't be displayed.
            playingSenderId = null;
            // After clearing, onAudioPlaybackStopped finds nothing to remove, so no further audio
            // is staged.
            pendingPlayViews.clear();

            ProgressListener listener = ChatRoomAudioBubble.getProgressListener(audioMessageId);
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }

            ChatRoomAudioBubble.removeProgressListener(audioMessageId);
        }
    }
}
