/*
 * Sets up the whole process when it starts (logging, image loading, properties, the SDK manager,
 * crash reporting, push fallback, notification channels) and then keeps the app-wide state that
 * screens and services share. The messaging connection arrives through a local broadcast, is
 * stored in `connection`, and is passed on to the registered binder listeners; process resume and
 * pause reconnect and disconnect it. Message events from `DBMessageListener` either play an
 * in-room sound or go into a one-second buffer that builds sorted status-bar notifications, while
 * a debounced stream rebuilds `notificationInboxLines` from unread messages. `backgroundExecutor`
 * and `sortExecutor` must exist before either stream is subscribed, and `inForeground` plus
 * `openChatRoomJid` decide which room is left out of notifications.
 */
package com.elvavo.elvavo.main;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.chat.message.DBMessageListener;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.json.ElvavoJsonMessageHelper;
import com.elvavo.elvavo.im.service.UpdateChatRoomListService;
import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.elvavo.notification.NotificationContent;
import com.elvavo.elvavo.notification.NotificationHelper;
import com.elvavo.elvavo.notification.StatusBarNotification;
import com.elvavo.elvavo.service.M800SdkManager;
import com.elvavo.elvavo.ui.calllog.CallLogFragment;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.PropertiesStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.appbadge.AppBadgeManager;
import com.elvavo.elvavo.utils.asset.ElvavoRingerUtils;
import com.elvavo.elvavo.utils.media.MediaCache;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Only one instance exists per process; `onCreate` stores it in `instance` so static callers can
 * reach it through `getInstance`.
 */
public class ApplicationClass extends MultiDexApplication {
    private static final String TAG = "ApplicationClass";

    /**
     * Null until the first line of `onCreate` runs, so `getInstance` gives null to anything that
     * runs earlier.
     */
    private static ApplicationClass instance;

    /**
     * Returns the value `onCreate` read from the manifest meta-data. It is null before that, or
     * when the meta-data has no such key.
     */
    public static String getAppIdentifier() {
        return appIdentifier;
    }

    private static String appIdentifier;

    /**
     * Written only by `AppLifecycleObserver` on process resume and pause. It is read on background
     * threads to decide whether the open room is left out when inbox lines are restored, and
     * whether an incoming message only plays a sound.
     */
    private static boolean inForeground = false;

    /**
     * Shared by `onActivityResume` and `onActivityPause`, which guard it with the class lock; it
     * never drops below zero.
     */
    private static int resumedActivityCount = 0;

    /**
     * The cast is unchecked, so the caller's target type decides it. Assigning the result to a
     * subclass type that the running instance is not throws `ClassCastException` at the call site.
     * A null instance is logged but still returned.
     */
    public static <T extends ApplicationClass> T getInstance() {
        if (instance == null) {
            Log.wtf(TAG, "_ElvavoClientPhoneApp is not set");
        }
        return (T) instance;
    }

    /**
     * Return the M800 connection object, or null if it has not been connected yet.
     * Triggers a connect when the user has signed up but no connection is available.
     */
    public ElvavoConnectMassMarket getConnection() {
        // The field stays null until `connectionReceiver` sets it, so this call returns null even
        // after it has started a connect. Callers that need the object later should register an
        // `IElvavoConnectBinderListener`.
        if (connection == null && M800ManagementImpl.getInstance().hasUserSignedUp()) {
            M800ManagementImpl.getInstance().connect();
        }

        return connection;
    }

    /**
     * Told when the M800 connection object becomes available.
     */
    public interface IElvavoConnectBinderListener {
        void onServiceConnected(IElvavoConnect elvavoConnect);

        void onServiceDisconnected();
    }

    /**
     * A copy-on-write list lets `notifyConnectBinderListeners` iterate a snapshot while a listener
     * unregisters itself inside its callback.
     */
    private final List<IElvavoConnectBinderListener> connectBinderListeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener for the connection object. When it is already there, the listener is told at
     * once.
     */
    public void registerElvavoConnectListener(IElvavoConnectBinderListener listener) {
        if (listener == null) {
            return;
        }
        // The `contains` check keeps each listener in the list once. A repeated registration still
        // gets the immediate callback below when a connection exists.
        if (!connectBinderListeners.contains(listener)) {
            connectBinderListeners.add(listener);
        }
        // A local copy keeps the null check and the callback on the same object, even if the
        // receiver replaces the field in between.
        ElvavoConnectMassMarket current = connection;
        if (current != null) {
            listener.onServiceConnected(current);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unRegisterElvavoConnectListener(IElvavoConnectBinderListener listener) {
        connectBinderListeners.remove(listener);
    }

    /**
     * Starts connecting: an existing connection reconnects, otherwise a signed-up user connects
     * through M800ManagementImpl, and the listeners are told once the connection is up.
     */
    public void initElvavoService() {
        // Uses the same branches as `AppLifecycleObserver.appOnForeground`. Listeners are told
        // only later, when the connected broadcast reaches `connectionReceiver`.
        if (connection != null) {
            connection.connect();
        } else if (M800ManagementImpl.getInstance().hasUserSignedUp()) {
            M800ManagementImpl.getInstance().connect();
        }
    }

    /**
     * Called only from `connectionReceiver`. Listeners get `onServiceDisconnected` only if
     * `getMassMarket()` gave null at that moment.
     */
    private void notifyConnectBinderListeners() {
        ElvavoConnectMassMarket current = connection;
        for (IElvavoConnectBinderListener listener : connectBinderListeners) {
            if (current != null) {
                listener.onServiceConnected(current);
            } else {
                listener.onServiceDisconnected();
            }
        }
    }

    /**
     * The app's version name from its package; empty when it cannot be read.
     */
    public String getVersionName() {
        try {
            // A null `versionName` in the package info is also turned into an empty string, so
            // callers never get null.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "Cannot read the version name", e);
            return "";
        }
    }

    public ElvavoStorefrontManager getStorefrontManager() {
        return ElvavoStorefrontManager.getInstance();
    }

    /**
     * Set only in `connectionReceiver`; every other method here reads it and checks it for null.
     */
    private ElvavoConnectMassMarket connection = null;
    private M800SdkManager sdkManager;

    /**
     * Filled by `restoreNotificationInboxLines` on `backgroundExecutor`, emptied by
     * `clearMessageNotifications`, and passed to each `StatusBarNotification`. Copy-on-write lets
     * the notification builder on `sortExecutor` iterate it while another thread adds lines.
     */
    private List<String> notificationInboxLines = new CopyOnWriteArrayList<>();

    /**
     * Each emission carries the room id to leave out of the restore, or null when no room is left
     * out.
     */
    private final PublishSubject<String> restoreSubject = PublishSubject.create();

    private Subscription restoreSubscription;

    /**
     * Messages that pass the mute check are pushed here and collected into one-second batches by
     * `initNotificationBuffer`.
     */
    private final PublishSubject<DBChatMessage> messageBufferSubject = PublishSubject.create();

    private Subscription bufferSubscription;

    /**
     * Holds the application only weakly; it is registered with `DBMessageListener` in `onCreate`.
     */
    private MessageViewListener messageViewListener = new MessageViewListener(this);

    /**
     * Sorts by ascending date, oldest first: messages dated 200 and 100 come out as 100, 200.
     */
    private Comparator<DBChatMessage> messageTimeComparator = new Comparator<DBChatMessage>() {
        @Override
        public int compare(DBChatMessage message1, DBChatMessage message2) {
            return Long.compare(message1.getDate(), message2.getDate());
        }
    };

    @Override
    public void onCreate() {
        // Set first so that everything called later in `onCreate`, and any static helper, can
        // already use `getInstance`.
        instance = this;

        warmUpLoader();

        Log.setLogLevel(100);

        Log.enabled = false;
        de.measite.smack.Log.c = false;

        Log.debug(TAG, "onCreate()");

        ElvavoServiceExecutor.init(this);

        // Initiate ImageDownloader
        ImageDownloader.init(this);

        // Glide stores its request under this resource id instead of the plain view tag, which
        // leaves `View.setTag(Object)` free for the app.
        ViewTarget.setTagId(R.id.glide_tag);

        PropertiesStore.load(this);

        // Load app identifier from the manifest meta-data
        try {
            PackageManager pm = getPackageManager();
            // `GET_META_DATA` is needed; without it `metaData` is not filled in.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                appIdentifier = applicationInfo.metaData.getString("com.elvavo.sdk.application.identifier");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.wtf("How come my package is not existed!!!");
        }

        ElvavoJsonMessageHelper.setImageCacheHelper(FileUtil.imageCacheHelper);

        // Created once here and released in `onTerminate`.
        sdkManager = new M800SdkManager();
        sdkManager.init(this);

        // Registered once for the life of the process; no code here unregisters it.
        registerConnectionReceiver();

        FileUtil.copyAssetsInBackground(this);

        super.onCreate();

        initCrashReporting();

        // Initialize previous selected items
        PrefStore.putStringSet("previous_selected_items", (Set<String>) null);

        // Fall back to JPush when Google Play services is not available
        GoogleApiAvailability gms = GoogleApiAvailability.getInstance();
        // Any result other than `SUCCESS`, such as services missing, outdated or disabled, sets up
        // JPush instead.
        if (gms.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            JPushInterface.init(this);
        }

        //init DBMessageListener
        DBMessageListener.getInstance().addListener(messageViewListener, null);

        // init notification channels, executors and notification streams
        createNotificationChannels();
        // Both executors must exist before the two subscriptions below, because `Schedulers.from`
        // captures them when each chain is built.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        sortExecutor = Executors.newSingleThreadExecutor();
        // Rebuilds the inbox lines from unread messages at startup. The open room is left out only
        // if `inForeground` is already true when the task runs.
        backgroundExecutor.submit(new RestoreNotificationInboxLineListTask());
        initNotificationBuffer();
        initRestoreDebounce();

        // Initialize MediaCache
        MediaCache.init(this);

        // Add handler for activity lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        FirebaseApp.initializeApp(this);
    }

    // Start an empty loader at application startup
    private void warmUpLoader() {
        // The anonymous loader is not attached to any `LoaderManager`. `forceLoad` runs
        // `loadInBackground` once on the loader's background executor, and it returns null.
        new AsyncTaskLoader<Void>(getApplicationContext()) {
            @Override
            public Void loadInBackground() {
                return loadData();
            }

            @Override
            public void reset() {
                super.reset();
            }

            @Override
            protected void onForceLoad() {
                Log.debug(TAG, "onForceLoad()");
                super.onForceLoad();
            }

            private Void loadData() {
                return null;
            }
        }.forceLoad();
    }

    /**
     * Protected so a subclass can replace the crash-reporting setup; it runs right after
     * `super.onCreate()`.
     */
    protected void initCrashReporting() {
        Fabric.with(this, new Crashlytics(), new Answers());
    }

    private void registerConnectionReceiver() {
        // A local broadcast stays inside this process and is delivered on the main thread, so
        // `connection` is assigned on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter(KEY_CONNECTION_CONNECTED));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.debug(TAG, "app on low memory()");
        // Both the media cache and the image loader's memory cache are emptied; disk caches are
        // left alone.
        MediaCache.getInstance().clear();
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.debug(TAG, "app on terminate()");
        MediaCache.getInstance().clear();
        // Releases the SDK manager created in `onCreate`.
        sdkManager.release();
    }

    public void clearMissedCallNotification() {
        // Clear the MISS CALL notification
        NotificationHelper.clearNotification(this,
                NormalNotificationID.MISSED_CALL_NOTIFICATION_ID);
    }

    public void clearMessageNotifications() {
        Log.debug(TAG, "ApplicationClass Clear all new message notifications in system status bar");
        NotificationHelper.clearNotification(this, NormalNotificationID.CHAT_MESSAGES_ID);

        // Only when lines exist are they dropped and a restore requested. The restore reads
        // still-unread messages from storage, so lines for messages that are still unread come
        // back, without the open room when the app is in the foreground.
        if (notificationInboxLines.size() > 0) {
            notificationInboxLines.clear();

            restoreSubject.onNext(inForeground ? openChatRoomJid : null);
        }
    }

    private void initNotificationBuffer() {
        Log.debug(TAG, "ApplicationClass initialize notification buffer");
        // `buffer` with a time span also emits empty lists every second, and the subscriber skips
        // them. Delivery is moved to `backgroundExecutor`, the single thread that also runs
        // restores, so batch handling and inbox-line rebuilding never run at the same time.
        bufferSubscription = messageBufferSubject.buffer(BUFFER_DURATION, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.from(backgroundExecutor))
                .observeOn(Schedulers.from(backgroundExecutor))
                .subscribe(new Action1<List<DBChatMessage>>() {
                    @Override
                    public void call(List<DBChatMessage> messages) {
                        showBufferedNotifications(messages);
                    }

                    private void showBufferedNotifications(final List<DBChatMessage> messages) {
                        if ((messages != null) && (messages.size() > 0)) {
                            Log.debug(TAG, "ApplicationClass start show notification get buffered notification");
                            // Sorting and posting run on `sortExecutor`, so `backgroundExecutor`
                            // is free for the next batch. Because that executor is
                            // single-threaded, batches are still posted one by one in arrival
                            // order.
                            sortExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    Log.debug(TAG, "ApplicationClass start show notification sort buffered notification");
                                    // Sorts the batch list in place; the buffer operator hands
                                    // over a new list for each batch.
                                    Collections.sort(messages, messageTimeComparator);
                                    showStatusBarNotification(messages);
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onBufferError(throwable);
                    }

                    // An error ends this subscription. A new chain is built on the same subject so
                    // that later messages are still batched.
                    private void onBufferError(Throwable throwable) {
                        Log.error(TAG, "ShowStatusBarNotification error in buffered notification observable " + throwable.toString());
                        bufferSubscription.unsubscribe();
                        initNotificationBuffer();
                    }
                });
    }

    private void initRestoreDebounce() {
        Log.debug(TAG, "ApplicationClass initialize restore notification debounce");
        // `debounce` lets a restore through only after 100 ms with no new emission. For example,
        // "a" at 0 ms and null at 50 ms give one restore with null at about 150 ms.
        restoreSubscription = restoreSubject.debounce(DEBOUNCE_DURATION, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.from(backgroundExecutor))
                .observeOn(Schedulers.from(backgroundExecutor))
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String roomId) {
                        restoreDebounced(roomId);
                    }

                    private void restoreDebounced(String roomId) {
                        Log.debug(TAG, "ApplicationClass restore notification debounced");
                        restoreNotificationInboxLines(roomId);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onRestoreError(throwable);
                    }

                    private void onRestoreError(Throwable throwable) {
                        Log.error(TAG, "ShowStatusBarNotification error in debounce for restore notification inbox line list observable " + throwable.toString());
                        restoreSubscription.unsubscribe();
                        initRestoreDebounce();
                    }
                });
    }

    /**
     * The startup restore, submitted directly to `backgroundExecutor` without going through the
     * debounce.
     */
    private class RestoreNotificationInboxLineListTask implements Runnable {

        @Override
        public void run() {
            restoreNotificationInboxLines(inForeground ? openChatRoomJid : null);
        }
    }

    private void bufferMessageForNotification(DBChatMessage message) {
        // A message whose room cannot be found is dropped without a notification.
        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(message.getRoomId(), new ManagedObjectContext(), null);
        if (chatRoom != null) {
            // Group rooms whose notification status is OFF are dropped before buffering.
            // One-to-one rooms, and groups with any other status, go on to the buffer.
            if (chatRoom.getChatType() == ElvavoChatType.GROUP && ((ElvavoMUC) chatRoom).getNotificationStatus() == ElvavoMUC.NotificationStatus.OFF) {
                //not showing notifications for muted groups
                Log.debug(TAG, "ApplicationClass start show notification is mute group message");
                return;
            }
            Log.debug(TAG, "ApplicationClass start show notification add message to notification buffer");
            messageBufferSubject.onNext(message);
        }
    }

    private void showStatusBarNotification(List<DBChatMessage> messages) {
        Log.debug(TAG, "ShowStatusBarNotification start show status bar notification");
        // The statistic comes from the unread-message store, not from the batch itself. A null
        // means nothing is unread, for example when the messages were read before the batch
        // arrived, and then no notification is posted.
        ManagedObjectFactory.ChatMessage.UnreadMessageStatistic statistic = TempFixUtils.getUnreadMessageStatistic((List) null);

        if (statistic == null) {
            Log.error("No unread message can be found but showNotification is invoked!");
            return;
        }

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this, CHANNEL_ID_MESSAGE);
        Intent intent = createChatIntent();

        Log.debug(TAG, "ShowStatusBarNotification new status bar notification");
        // Receives the shared `notificationInboxLines` list together with the sorted batch and the
        // unread statistic.
        StatusBarNotification statusBarNotification = new StatusBarNotification(this, messages, statistic, builder, intent, notificationInboxLines);
        statusBarNotification.buildStatusBarNotification();

        // The sound is attached only when the built notification reports itself as alerted;
        // otherwise the summary is posted silently.
        if (statusBarNotification.isAlerted()) {
            Log.debug(TAG, "ShowStatusBarNotification PlayNotificationSound");
            builder.setSound(ElvavoRingerUtils.getResourceUri(this, R.raw.dt_im));
        }
        // Vibration stays off when the preference has never been set.
        boolean vibration = PrefStore.getBoolean("app_setting_msg_vibration", false);

        if (vibration) {
            Log.debug(TAG, "notification vibration on");
            // In the standard vibration pattern, the first value is the delay and the second the
            // on-time: start at once and vibrate for 500 ms.
            builder.setVibrate(new long[]{0, 500});
        }

        // The summary is always posted under `CHAT_MESSAGES_ID` as the group summary, and each
        // content line is then posted through `showChatMessageNotification`.
        builder.setGroup("group_key_chat_message");
        builder.setGroupSummary(true);

        NotificationHelper.notify(this, NormalNotificationID.CHAT_MESSAGES_ID.ID, builder.build());

        for (NotificationContent notificationContent : statusBarNotification.getContentLines()) {
            NotificationHelper.showChatMessageNotification(this, notificationContent);
        }

        Log.debug(TAG, "ApplicationClass finish show merge notification");
    }

    private void restoreNotificationInboxLines(String selectedRoomId) {
        Log.debug(TAG, "ApplicationClass restore notification inbox line list");
        // Walks the unread messages outside `selectedRoomId` and adds one line per message. The
        // list is not cleared here, so lines are added to whatever it already holds.
        for (DBChatMessage unreadMessage : TempFixUtils.getUnreadMessagesExcludingRooms(Collections.singletonList(selectedRoomId))) {
            String inboxLine = "";
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(unreadMessage.getRoomId(), new ManagedObjectContext(), null);
            if (chatRoom == null) {
                continue;
            }
            // A one-to-one message always gets its formatted text. A group message gets text only
            // with smart notification on: a count of 1 gives the message text, a count of 2 gives
            // one new-messages line with the room name. Any other count, or smart notification
            // off, leaves the line as the empty string, which is still added.
            if (chatRoom.getChatType() == ElvavoChatType.GROUP) {
                ElvavoMUC mucRoom = (ElvavoMUC) chatRoom;

                if (mucRoom.isSmartNotificationOn()) {
                    int messageCount = TempFixUtils.countUnreadMessagesBefore(chatRoom.getDbRoom(), unreadMessage.getDate());

                    if (messageCount == 1) {
                        inboxLine = buildInboxLine(unreadMessage);
                    } else if (messageCount == 2) {
                        inboxLine = getResources().getString(R.string.smart_notifcation_new_message_shatel, Strings.nullToEmpty(mucRoom.getRoomName()));
                    }
                }
            } else { // no smart notification for 1:1 chat
                inboxLine = buildInboxLine(unreadMessage);
            }
            // The limit counts lines already in the list. With 10 lines present, at most 5 more
            // are added before the loop stops at 15.
            if (notificationInboxLines.size() >= DEFAULT_INBOX_LINE_LIMIT) {
                break;
            }
            Log.debug(TAG, "RestoreNotificationInboxLineListTask inboxLine " + inboxLine);
            notificationInboxLines.add(inboxLine);
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26. Older versions ignore the channel ids given to the
        // builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_ID_CALL_ONGOING, R.string.notification_channel_name_call_ongoing, R.string.notification_channel_description_call, NotificationManager.IMPORTANCE_LOW);
            createNotificationChannel(CHANNEL_ID_CALL, R.string.notification_channel_name_call, R.string.notification_channel_description_call, NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel(CHANNEL_ID_MESSAGE, R.string.notification_channel_name_message, R.string.notification_channel_description_message, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    @TargetApi(26)
    private void createNotificationChannel(String channelId, int name, int description, int importance) {
        // Creating a channel whose id already exists is allowed on every launch. Android then
        // updates the name and description but keeps the importance the user chose.
        NotificationChannel channel = new NotificationChannel(channelId, getString(name), importance);
        // Configure the notification channel
        channel.setDescription(getString(description));
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    private Intent createChatIntent() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The extra holds the enum's ordinal, so reordering `SwitchContentOptions` changes which
        // screen existing intents open.
        intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
        return intent;
    }

    private String buildInboxLine(DBChatMessage message) {
        // Formats the message with the notification text rules, limited by
        // `NOTIFICATION_LINE_LENGTH`.
        return ChatRoomUtil.formatMessage(this, message, ChatRoomUtil.TextUsage.Notification, "", NOTIFICATION_LINE_LENGTH);
    }

    public void broadcastMissedCallBadgeUpdate() {
        // Tells local receivers to refresh the missed-call badge; the intent carries no extras.
        broadcastIntent("com.elvavo.elvavo.main.broadcast.update.miss.call.badge");
    }

    public void broadcastMessageCountUpdate() {
        // Count in background, then broadcast the result
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final int unreadRooms = ManagedObjectFactory.ChatMessage.countUnreadRooms();
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.elvavo.elvavo.main.broadcast.update.msg.count.notification");
                        intent.putExtra("count", unreadRooms);
                        LocalBroadcastManager.getInstance(ApplicationClass.this).sendBroadcast(intent);
                    }
                });
            }
        });
    }

    private void broadcastIntent(String intentAction) {
        Intent intent = new Intent(intentAction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * With more than one missed-call name, the notification lists up to 15 names under a summary
     * of the total; 20 names give the count "20" and 15 lines. Otherwise it shows one caller,
     * looked up from `callerJid`, with free-call and free-chat actions.
     */
    public void showMissedCallNotification(String callerJid, String notificationTitle) {

        clearMissedCallNotification();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALL_HISTORY.ordinal());

        // `FLAG_CANCEL_CURRENT` cancels any earlier pending intent with this request code, so taps
        // use this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), NormalNotificationID.MISSED_CALL_NOTIFICATION_ID.ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this, CHANNEL_ID_CALL);
        builder.setContentIntent(pendingIntent);

        String contentTitle = getString(R.string.app_name);
        String summaryText = null;

        List<String> missedCallNames = ElvavoCallLogHelper.getMissedCallNames(getApplicationContext());
        // Zero or one names both take the single-caller branch, which names the caller from
        // `callerJid` and not from the list.
        if (missedCallNames.size() > 1) {

            summaryText = String.format(getResources().getString(R.string.MISSED_CALLS), String.valueOf(missedCallNames.size()));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; (i < DEFAULT_INBOX_LINE_LIMIT && i < missedCallNames.size()); i++) {
                inboxStyle.addLine(missedCallNames.get(i));
            }
            inboxStyle.setBigContentTitle(contentTitle);
            inboxStyle.setSummaryText(summaryText);
            builder.setStyle(inboxStyle);
        } else {
            // Falls back to the `UNKNOWN` string when the jid has no display name.
            String missedCallName = ContactUtils.getDisplayNameByJid(callerJid, getString(R.string.UNKNOWN));

            summaryText = String.format(getResources().getString(R.string.MISSED_CALL), missedCallName);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(contentTitle);
            bigTextStyle.bigText(summaryText);
            builder.setStyle(bigTextStyle);

            //add free call and free chat action
            //pendingIntent to open the call history for a free call back
            Intent intentFreeCall = new Intent(getApplicationContext(), MainActivity.class);
            intentFreeCall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intentFreeCall.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALL_HISTORY.ordinal());
            intentFreeCall.putExtra("com.elvavo.elvavo.missed_call.jid", callerJid);

            // Each pending intent uses its own request code. Pending intents that differ only in
            // extras count as equal, so sharing a code would merge the three.
            PendingIntent pendingFreeCallIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    NormalNotificationID.MISSED_CALL_NOTIFICATION_FREE_CALL_ID.ID,
                    intentFreeCall,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            //pendingIntent to open a chat room for a free chat
            Intent intentMsg = new Intent(getApplicationContext(), MainActivity.class);
            intentMsg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intentMsg.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
            intentMsg.putExtra("com.elvavo.elvavo.open_chatroom", "");
            intentMsg.putExtra("com.elvavo.elvavo.missed_call.jid", callerJid);

            PendingIntent pendingMsgIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    NormalNotificationID.MISSED_CALL_NOTIFICATION_FREE_CHAT_ID.ID,
                    intentMsg,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(android.R.drawable.ic_menu_call, getResources().getString(R.string.ss_free_call), pendingFreeCallIntent);
            builder.addAction(android.R.drawable.ic_menu_send, getResources().getString(R.string.ss_freechat), pendingMsgIntent);
        }

        Notification notification = builder.setContentTitle((CharSequence) contentTitle)
                .setContentText((CharSequence) summaryText)
                .setTicker((CharSequence) summaryText)
                .build();
        NotificationHelper.notify(this, NormalNotificationID.MISSED_CALL_NOTIFICATION_ID.ID, notification);
        // Plays the message sound with the default theme and incoming direction, with no chat
        // room.
        ElvavoRingerUtils.getInstance().playMessageNotification(getApplicationContext(), DEFAULT_THEME, IM800Message.MessageDirection.INCOMING, null);
    }

    private void onOutgoingMessage(DBChatMessage message, IMessageViewListener.MessageEvent event) {

        // Status-change events are ignored; only the other event kinds refresh the room list and
        // may play the sent sound.
        if (event == IMessageViewListener.MessageEvent.StatusChanged)
            return;
        UpdateChatRoomListService.startUpdateRoom(this, message.getRoomId());

        // No sound while a phone call is active. The room list is still refreshed.
        boolean onCall = CallHelper.isPhoneCallActive(getBaseContext());
        if (!onCall) {
            ElvavoServiceExecutor.submit(new OnOutgoingMessageTask(this, message));
        }
    }

    private void onIncomingMessage(DBChatMessage message, IMessageViewListener.MessageEvent event) {
        Log.debug(TAG, "incomingMessage: " + message.getMessageId() + " event " + event);
        if (event == IMessageViewListener.MessageEvent.StatusChanged)
            return;
        String roomId = message.getRoomId();
        if (roomId != null) {
            UpdateChatRoomListService.startUpdateRoom(this, roomId);
        }
        // A message notifies when its room id is set and it is either non-media with non-null
        // content or an always-notified type. A text message with null content is skipped; an
        // image notifies whatever its content is.
        if (roomId != null && ((!message.getContentType().isMediaContent() && message.getContent() != null) || isAlwaysNotified(message.getContentType()))) {
            // When the app is in the foreground with this room open, only a sound is played.
            // Otherwise the unread count is broadcast, the badge updated and the message buffered
            // for a status-bar notification.
            if (inForeground && TextUtils.equals(openChatRoomJid, roomId)) {
                notifyMessageForRoom(message, roomId);
            } else {
                Log.debug(TAG, "ApplicationClass can show notification");
                broadcastMessageCountUpdate();
                updateAppBadge();
                Log.debug(TAG, "ApplicationClass start show notification");
                bufferMessageForNotification(message);
            }
        }
    }

    /**
     * Content types that are notified even without a text body: media, locations and contact
     * cards, whose notification line is a label for the type.
     */
    private static boolean isAlwaysNotified(IM800Message.MessageContentType type) {
        return type != null && (type.isMediaContent()
                || type == IM800Message.MessageContentType.location
                || type == IM800Message.MessageContentType.contact);
    }

    private void notifyMessageForRoom(DBChatMessage message, String roomId) {
        boolean onCall = CallHelper.isPhoneCallActive(getApplicationContext());
        if (!onCall) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null);
            int soundSetting = SettingUtil.getChatNotification(getApplicationContext());
            // A chat-notification setting of 0 is changed to 1 for voice-sticker messages before
            // it is passed to the ringer.
            if (soundSetting == 0 &&
                    message.getContentType() == IM800Message.MessageContentType.voice_sticker)
                soundSetting = 1;
            // A room without a theme property uses `DEFAULT_THEME`.
            String theme = chatRoom.getRoomProperty(ElvavoChatRoomProperty.theme.getPropertyName());
            ElvavoRingerUtils.getInstance().playMessageNotificationForRoom(getApplicationContext(), theme == null ? DEFAULT_THEME : theme, message.getDirection(), chatRoom, soundSetting);
        }
    }

    /**
     * Whether the call screen shows the duration, cost and balance summary when a paid call ends.
     */
    public static boolean isCallSummaryEnabled() {
        // Needs `onCreate` to have run, since it reads the resource through the stored instance.
        return getInstance().getResources().getBoolean(R.bool.conf_enable_call_summary);
    }

    public static boolean isAppInForeground() {
        return inForeground;
    }

    /**
     * Counts the resumed tracked activities, for activities that pause and resume the connection
     * themselves.
     */
    public static synchronized void onActivityResume() {
        resumedActivityCount++;
    }

    /**
     * @return true when no tracked activity is resumed any more
     */
    public static synchronized boolean onActivityPause() {
        // The count is clamped at zero. From 1 it goes to 0 and returns true; an extra pause at 0
        // stays at 0 and also returns true.
        resumedActivityCount = Math.max(0, resumedActivityCount - 1);
        return resumedActivityCount == 0;
    }

    public void updateAppBadge() {
        AppBadgeManager.updateBadge(this);
    }

    /**
     * Does the database lookups for an outgoing-message event on the service executor, then posts
     * the sound. The weak reference keeps a queued task from holding the application.
     */
    private static class OnOutgoingMessageTask implements Runnable {

        private WeakReference<ApplicationClass> appRef;
        /**
         * Written in `run` before the post and read in the posted runnable. It starts false for
         * each task.
         */
        private boolean shouldNotify;

        private DBChatMessage message;

        private OnOutgoingMessageTask(ApplicationClass ac, DBChatMessage message) {
            appRef = new WeakReference<>(ac);
            this.message = message;
        }

        @Override
        public void run() {

            final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(message.getRoomId(), new ManagedObjectContext(), null);

            final String theme = chatRoom.getRoomProperty(ElvavoChatRoomProperty.theme.getPropertyName());

            // Outgoing video/audio/image messages only notify once their upload has a URL
            DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(message.getMessageId(), new ManagedObjectContext());

            // An outgoing video, audio or image plays a sound only once its media item has an
            // embedded file with a URL. Every other message type or direction always does.
            if (message.getDirection() == IM800Message.MessageDirection.OUTGOING
                    && (message.getContentType() == IM800Message.MessageContentType.video
                    || message.getContentType() == IM800Message.MessageContentType.audio
                    || message.getContentType() == IM800Message.MessageContentType.image)) {
                // silent sending message if the item has not been uploaded.
                if (mediaItem != null
                        && mediaItem.getEmbeddedFile(ElvavoJson.objectMapperWithNonNull()) != null
                        && mediaItem.getEmbeddedFile(ElvavoJson.objectMapperWithNonNull()).getUrl() != null) {
                    shouldNotify = true;
                }
            } else {
                shouldNotify = true;
            }

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ApplicationClass app = appRef.get();
                    if (app != null && shouldNotify) {
                        ElvavoRingerUtils.getInstance().playMessageNotification(app, theme == null ? DEFAULT_THEME : theme, message.getDirection(), chatRoom);
                    }
                }
            });
        }
    }

    /**
     * Passes `onMessageEvent` to `onIncomingMessage` and `onMessageStatusEvent` to
     * `onOutgoingMessage`. Media-SMS and chat-state events are ignored.
     */
    private static class MessageViewListener implements IMessageViewListener {

        private final WeakReference<ApplicationClass> appRef;

        public MessageViewListener(ApplicationClass ac) {
            appRef = new WeakReference<>(ac);
        }

        @Override
        public void onMessageEvent(DBChatMessage data, final MessageEvent event) {

            final ApplicationClass app = appRef.get();
            if (app != null) {
                app.onIncomingMessage(data, event);
            } else {
                Log.error(TAG, "ApplicationClass has been released!!!");
            }
        }

        @Override
        public void onMessageStatusEvent(DBChatMessage data, final MessageEvent event) {

            final ApplicationClass app = appRef.get();
            if (app != null) {
                app.onOutgoingMessage(data, event);
            } else {
                Log.error(TAG, "ApplicationClass has been released!!!");
            }
        }

        @Override
        public void onMediaSmsEvent(DBMediaItem data, DBSmsMessage sms) {
        }

        @Override
        public void onChatStateChanged(String threadId, String from, ChatState state) {
        }
    }

    /**
     * Volatile, so a list set on one thread is seen by readers on others. `getChatRoomViews`
     * returns a copy, while `getCallLogInfos` returns the stored list itself.
     */
    private volatile List<DBChatRoomView> chatRoomViews;
    private volatile List<CallLogFragment.CallLogInfo> callLogInfos;

    public void setChatRoomViews(List<DBChatRoomView> chatRoomViews) {
        this.chatRoomViews = chatRoomViews;
    }

    public List<DBChatRoomView> getChatRoomViews() {
        return chatRoomViews == null ? null : new ArrayList<>(chatRoomViews);
    }

    /**
     * A concurrent map, which rejects null keys and values with a `NullPointerException`. Here it
     * is only written, through `setMessagesCache`.
     */
    private final Map<String, ChatRoomFragment.CachedChatMessages> messagesCache = new ConcurrentHashMap<>();

    /**
     * Keeps a room's history loaded ahead of time, by room id; a newer load replaces the older.
     */
    public void setMessagesCache(String roomId, ChatRoomFragment.CachedChatMessages messages) {
        messagesCache.put(roomId, messages);
    }

    public void setCallLogInfos(List<CallLogFragment.CallLogInfo> callLogInfos) {
        this.callLogInfos = callLogInfos;
    }

    public List<CallLogFragment.CallLogInfo> getCallLogInfos() {
        return callLogInfos;
    }

    /**
     * Null when no room is open. It is compared with `TextUtils.equals`, so two nulls never meet
     * because the room id is checked for null first.
     */
    private String openChatRoomJid;

    public void setOpenChatRoomJid(String openChatRoomJid) {
        this.openChatRoomJid = openChatRoomJid;
    }

    public boolean isContactSyncRunning() {
        // False until the first connected broadcast has set `connection`.
        return (connection != null) && connection.isContactSyncRunning();
    }

    /**
     * Process-wide resume and pause update `inForeground` and connect or disconnect. A connect
     * when no connection object exists goes through `M800ManagementImpl` only for a signed-up
     * user.
     */
    public class AppLifecycleObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void appOnForeground() {
            Log.debug(TAG, "App is on foreground");
            inForeground = true;

            if (connection != null) {
                connection.connect();
            } else if (M800ManagementImpl.getInstance().hasUserSignedUp()) {
                M800ManagementImpl.getInstance().connect();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void appOnBackground() {
            Log.debug(TAG, "App is on background");
            inForeground = false;
            // Only an existing connection object is disconnected.
            if (connection != null)
                connection.disconnect();
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter already limits this receiver to this action; the check keeps any other
            // action from replacing `connection`.
            if (intent.getAction().equals(KEY_CONNECTION_CONNECTED)) {
                // This is the only place that sets connection, and the broadcast must arrive
                // before isContactSyncRunning can return true.
                connection = M800ManagementImpl.getInstance().getMassMarket();
                notifyConnectBinderListeners();
            }
        }
    };

    /**
     * Single-threaded: it runs the startup restore and delivers both the buffered batches and the
     * debounced restores, one at a time.
     */
    private ExecutorService backgroundExecutor;

    /**
     * Single-threaded: it sorts each batch and posts its notifications in arrival order.
     */
    private ExecutorService sortExecutor;

    private static final String CHANNEL_ID_CALL = "channel_id_call";
    private static final String CHANNEL_ID_CALL_ONGOING = "channel_id_call_ongoing";
    private static final String CHANNEL_ID_MESSAGE = "channel_id_message";
    private static final String KEY_CONNECTION_CONNECTED = "action_connection_connected";
    private static final String DEFAULT_THEME = "default";
    /**
     * Shared by the restored inbox lines and the missed-call name list.
     */
    private static final int DEFAULT_INBOX_LINE_LIMIT = 15;
    private static final int NOTIFICATION_LINE_LENGTH = 50;
    /**
     * Length of each batching window for message notifications, in milliseconds.
     */
    private static final long BUFFER_DURATION = 1_000L;
    /**
     * Quiet time in milliseconds before a restore request is acted on.
     */
    private static final long DEBOUNCE_DURATION = 100L;
}
