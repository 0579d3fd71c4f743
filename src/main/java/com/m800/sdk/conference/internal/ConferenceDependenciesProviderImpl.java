/*
 * Builds and holds the conference module's shared objects and hands them out through getters, so
 * this is the one place where the module's parts are wired together. Construction happens in two
 * phases. The constructor creates everything that needs only the Android context: tables, database
 * managers, executors, the event center and factories. prepare then creates everything that needs
 * the SDK internals, the call accessor or the multi-user chat room manager, and until it runs the
 * getters for those objects return null. Several instances are shared: one ConferenceEventCenter
 * goes to the packet, notification, call and sync objects, and the same table objects back both
 * the database module and the database managers.
 */
package com.m800.sdk.conference.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.M800SDKCallInternalAccessor;
import com.m800.sdk.common.ConferenceM800SDKInternalAccessor;
import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.conference.internal.call.CallManager;
import com.m800.sdk.conference.internal.call.CallManagerHelper;
import com.m800.sdk.conference.internal.call.DummyOutgoingCallSessionFactory;
import com.m800.sdk.conference.internal.call.GsmManager;
import com.m800.sdk.conference.internal.call.IncomingCallSessionFactory;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.call.JoinedCallSessionFactory;
import com.m800.sdk.conference.internal.call.OutgoingCallSessionFactory;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManagerImpl;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.database.DbConferenceRoomManager;
import com.m800.sdk.conference.internal.database.DbConferenceRoomManagerImpl;
import com.m800.sdk.conference.internal.database.DbConferenceSettingManager;
import com.m800.sdk.conference.internal.database.DbConferenceSettingManagerImpl;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManagerImpl;
import com.m800.sdk.conference.internal.database.table.ChatRoomConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ConferenceRoomTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelViewTable;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.PendingConferenceInfoEventStore;
import com.m800.sdk.conference.internal.factory.ChatRoomEntitiesFactory;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;
import com.m800.sdk.conference.internal.factory.EventMapperFactory;
import com.m800.sdk.conference.internal.factory.IQProviderFactory;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.factory.ElvavoSettingStoreFactory;
import com.m800.sdk.conference.internal.factory.ManagedObjectContextFactory;
import com.m800.sdk.conference.internal.factory.PacketExtensionProviderFactory;
import com.m800.sdk.conference.internal.factory.SessionParticipantsManagerFactory;
import com.m800.sdk.conference.internal.model.MediaChannelsMapper;
import com.m800.sdk.conference.internal.service.ConferenceNotificationService;
import com.m800.sdk.conference.internal.service.ConferencePacketService;
import com.m800.sdk.conference.internal.service.MimsErrorHandler;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.MimsServiceImpl;
import com.m800.sdk.conference.internal.service.extension.SessionExtension;
import com.m800.sdk.conference.internal.usecase.event.notification.NotificationEventHelper;
import com.m800.sdk.conference.internal.util.AndroidThreadPriority;
import com.m800.sdk.conference.internal.util.HandlerExecutor;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.ElvavoLogger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;
import com.m800.sdk.conference.internal.util.ThreadPriority;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.database.DBSetting;
import com.elvavo.database.ElvavoDatabase;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConferenceDependenciesProviderImpl implements ConferenceDependenciesProvider {

    /**
     * Its constructor is private, so only this outer class can create an instance; prepare passes
     * a new one to ConferenceM800SDKInternalAccessor.getInternal.
     */
    public static class M800SDKAccess {
        private M800SDKAccess() { }
    }

    /**
     * Same pattern as M800SDKAccess: only this outer class can construct it, and prepare hands one
     * to the M800SDKCallInternalAccessor constructor.
     */
    public static class M800SDKCallAccess {
        private M800SDKCallAccess () { }
    }

    private SessionExtension mSessionExtension;
    /**
     * Cached thread pool created in the constructor; getExecutorService returns it and prepare
     * gives it to SyncConferenceInfoManager.
     */
    private ExecutorService mExecutorService;
    /**
     * Wraps a Handler on the main looper and is returned by getExecutor; it is a separate object
     * from mainThreadExecutor.
     */
    private Executor mExecutor;

    private M800ConferenceModule m800ConferenceModule;

    /**
     * The fields from here to onGoingConferenceRoomStore mix both phases: sdkInternal,
     * mimsService, callManager, outgoingCallSessionFactory, gsmManager, syncGroupInfoManager,
     * syncConferenceInfoManager, notificationService, packetService, groupChatRoomManager and
     * conferenceSessionFactory stay null until prepare assigns them.
     */
    private M800SDKInternal sdkInternal;
    private MimsService mimsService;
    private CallManagerHelper callManagerHelper;
    private CallManager callManager;
    private OutgoingCallSessionFactory outgoingCallSessionFactory;
    private GsmManager gsmManager;
    private SyncGroupInfoManager syncGroupInfoManager;
    private SyncConferenceInfoManager syncConferenceInfoManager;
    private ConferenceNotificationService notificationService;
    private ConferencePacketService packetService;
    private MimsErrorHandler mimsErrorHandler;
    private SbcInfoManager sbcInfoManager;
    private ConferenceSessionManager conferenceSessionManager;
    private GroupChatRoomManager groupChatRoomManager;
    private ConferenceSessionFactory conferenceSessionFactory;
    private InternalCallSessionStateListener internalCallSessionStateListener;
    private ConferenceUserManager conferenceUserManager;
    private ChatRoomConferenceChannelTable chatRoomChannelTable;
    private ParticipantConferenceChannelTable participantChannelTable;
    private ParticipantConferenceChannelViewTable participantChannelViewTable;
    private ConferenceRoomTable conferenceRoomTable;
    private DbConferenceSettingManager dbConferenceSettingManager;
    /**
     * Assigned twice, once in the constructor and again in prepare, which replaces it with a new
     * store.
     */
    private OnGoingConferenceRoomStore onGoingConferenceRoomStore;

    private MediaChannelsMapper mediaChannelsMapper;
    private NotificationEventHelper notificationEventHelper;
    private ConferenceExceptionFactory conferenceExceptionFactory;
    private InteractorsFactory interactorsFactory;
    private ChatRoomEntitiesFactory chatRoomEntitiesFactory;
    private IQProviderFactory iqProviderFactory;
    private PacketExtensionProviderFactory packetExtensionProviderFactory;
    private IQRequestFactory iqRequestFactory;
    private ManagedObjectContextFactory managedObjectContextFactory;
    private ConferenceConfiguration conferenceConfiguration;
    private DbMediaChannelManager dbMediaChannelManager;
    private DbConferenceRoomManager dbConferenceRoomManager;
    /**
     * eventExecutor, backgroundExecutor and syncExecutor are three separate single-thread
     * executors. Tasks on any one of them run one at a time in submission order, while tasks on
     * different ones can run at the same time.
     */
    private Executor eventExecutor;
    private Executor backgroundExecutor;
    private Executor syncExecutor;
    private SessionParticipantsManagerFactory sessionParticipantsManagerFactory;
    private ConferenceEventCenter conferenceEventCenter;
    private PendingConferenceInfoEventStore pendingConferenceInfoEventStore;
    private Context context;
    private Logger logger;
    private EventMapperFactory eventMapperFactory;
    private MainThreadExecutor mainThreadExecutor;
    private ThreadPriority threadPriority;

    /**
     * Requires a non-null context, which is dereferenced for its Resources when the MIMS error
     * handler is built. Any line below that passes an earlier field relies on that field being
     * assigned above it; reordering would hand it null.
     */
    public ConferenceDependenciesProviderImpl(Context context) {
        this.context = context;
        callManagerHelper = new CallManagerHelper();
        // The four table objects are created once, and the same instances go to
        // M800ConferenceModule and to the two database managers below.
        chatRoomChannelTable = new ChatRoomConferenceChannelTable();
        participantChannelTable = new ParticipantConferenceChannelTable();
        participantChannelViewTable = new ParticipantConferenceChannelViewTable();
        conferenceRoomTable = new ConferenceRoomTable();
        m800ConferenceModule = new M800ConferenceModule(chatRoomChannelTable, participantChannelTable, participantChannelViewTable, conferenceRoomTable);
        logger = new ElvavoLogger();
        dbConferenceSettingManager = new DbConferenceSettingManagerImpl(new ElvavoSettingStoreFactory(), logger);
        mExecutorService = Executors.newCachedThreadPool();
        // The Handler is given the main looper explicitly rather than the calling thread's looper,
        // so the constructor can run on a thread that has no looper of its own.
        mExecutor = new HandlerExecutor(new Handler(Looper.getMainLooper()));

        conferenceExceptionFactory = new ConferenceExceptionFactory();
        // Receives this provider before the fields below are assigned and before prepare has run.
        interactorsFactory = new InteractorsFactory(this);
        chatRoomEntitiesFactory = new ChatRoomEntitiesFactory();
        // Takes chatRoomEntitiesFactory, so that factory has to be created on the line above.
        iqRequestFactory = new IQRequestFactory(chatRoomEntitiesFactory);
        managedObjectContextFactory = new ManagedObjectContextFactory();
        conferenceConfiguration = new ConferenceConfiguration();
        // Uses conferenceExceptionFactory and logger, both already assigned;
        // context.getResources() throws NullPointerException if the context is null.
        mimsErrorHandler = new MimsErrorHandler(conferenceExceptionFactory, context.getResources(), logger);
        conferenceSessionManager = new ConferenceSessionManager();
        // Shares the single conferenceConfiguration instance, which prepare also passes to the
        // notification service.
        sbcInfoManager = new SbcInfoManager(conferenceConfiguration);
        iqProviderFactory = new IQProviderFactory();
        packetExtensionProviderFactory = new PacketExtensionProviderFactory();
        mSessionExtension = new SessionExtension();
        conferenceUserManager = new ConferenceUserManager();
        // Shares the chat-room, participant and participant-view table instances with
        // M800ConferenceModule. It also shares managedObjectContextFactory with
        // dbConferenceRoomManager and, after prepare, with groupChatRoomManager.
        dbMediaChannelManager = new DbMediaChannelManagerImpl(chatRoomChannelTable, participantChannelViewTable, participantChannelTable, managedObjectContextFactory);
        // dbConferenceRoomManager receives the same ConferenceRoomTable already passed to
        // M800ConferenceModule.
        dbConferenceRoomManager = new DbConferenceRoomManagerImpl(conferenceRoomTable, managedObjectContextFactory);
        eventExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        syncExecutor = Executors.newSingleThreadExecutor();
        sessionParticipantsManagerFactory = new SessionParticipantsManagerFactory();
        // Event center built on eventExecutor, the same executor getEventExecutor returns.
        conferenceEventCenter = new ConferenceEventCenter(eventExecutor);
        pendingConferenceInfoEventStore = new PendingConferenceInfoEventStore();
        eventMapperFactory = new EventMapperFactory();
        onGoingConferenceRoomStore = new OnGoingConferenceRoomStore();
        mainThreadExecutor = new MainThreadExecutor();
        // Needs conferenceEventCenter, so it has to stay after the event center's creation.
        internalCallSessionStateListener = new InternalCallSessionStateListener(conferenceEventCenter);
        // Depends on conferenceSessionManager and conferenceExceptionFactory, both built above.
        notificationEventHelper = new NotificationEventHelper(conferenceSessionManager, conferenceExceptionFactory);
        threadPriority = new AndroidThreadPriority();
        mediaChannelsMapper = new MediaChannelsMapper();
    }

    /**
     * Returns null until prepare has run.
     */
    @Override
    public MimsService getMimsService() {
        return mimsService;
    }

    @Override
    public IQProviderFactory getIqProviderFactory() {
        return iqProviderFactory;
    }

    @Override
    public PacketExtensionProviderFactory getPacketExtensionProviderFactory() {
        return packetExtensionProviderFactory;
    }

    /**
     * Fetched from the context on each call rather than cached.
     */
    @Override
    public Resources getResources() {
        return context.getResources();
    }

    @Override
    public ConferenceExceptionFactory getConferenceExceptionFactory() {
        return conferenceExceptionFactory;
    }

    @Override
    public IQRequestFactory getIQRequestFactory() {
        return iqRequestFactory;
    }

    @Override
    public ConferenceConfiguration getConfiguration() {
        return conferenceConfiguration;
    }

    @Override
    public MimsErrorHandler getMimsErrorHandler() {
        return mimsErrorHandler;
    }

    @Override
    public ConferenceSessionManager getSessionManager() {
        return conferenceSessionManager;
    }

    @Override
    public InternalCallSessionStateListener getCallSessionStateListener() {
        return internalCallSessionStateListener;
    }

    @Override
    public MediaChannelsMapper getMediaChannelsMapper() {
        return mediaChannelsMapper;
    }

    @Override
    public SyncConferenceInfoManager getSyncConferenceInfoManager() {
        return syncConferenceInfoManager;
    }

    @Override
    public MainThreadExecutor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public NotificationEventHelper getNotificationEventHelper() {
        return notificationEventHelper;
    }

    /**
     * Returns whichever store was last assigned: the constructor's instance before prepare, and a
     * new one after it.
     */
    @Override
    public OnGoingConferenceRoomStore getOnGoingRoomStore() {
        return onGoingConferenceRoomStore;
    }

    @Override
    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    public SbcInfoManager getSbcInfoManager() {
        return sbcInfoManager;
    }

    @Override
    public ConferenceSessionFactory getSessionFactory() {
        return conferenceSessionFactory;
    }

    @Override
    public ConferenceUserManager getConferenceUserManager() {
        return conferenceUserManager;
    }

    @Override
    public GroupChatRoomManager getGroupChatRoomManager() {
        return groupChatRoomManager;
    }

    @Override
    public DbMediaChannelManager getDbMediaChannelManager() {
        return dbMediaChannelManager;
    }

    @Override
    public DbConferenceRoomManager getDbConferenceRoomManager() {
        return dbConferenceRoomManager;
    }

    /**
     * This is the same executor handed to conferenceEventCenter, so tasks posted here share its
     * single thread.
     */
    @Override
    public Executor getEventExecutor() {
        return eventExecutor;
    }

    /**
     * Backed by syncExecutor, so tasks submitted here run one after another on that executor's
     * single thread.
     */
    @Override
    public Executor getRoomEventExecutor() {
        return syncExecutor;
    }

    /**
     * Returns backgroundExecutor, a plain single-thread executor.
     */
    @Override
    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    @Override
    public M800SDKInternal getSdkInternal() {
        return sdkInternal;
    }

    @Override
    public DbConferenceSettingManager getDbConferenceSettingManager() {
        return dbConferenceSettingManager;
    }

    @Override
    public OutgoingCallSessionFactory getOutgoingCallSessionFactory() {
        return outgoingCallSessionFactory;
    }

    @Override
    public GsmManager getGsmManager() {
        return gsmManager;
    }

    @Override
    public ThreadPriority getThreadPriority() {
        return threadPriority;
    }

    @Override
    public SyncGroupInfoManager getSyncGroupInfoManager() {
        return syncGroupInfoManager;
    }

    @Override
    public InteractorsFactory getInteractorsFactory() {
        return interactorsFactory;
    }

    @Override
    public ConferenceEventCenter getEventCenter() {
        return conferenceEventCenter;
    }

    @Override
    public ConferenceNotificationService getNotificationService() {
        return notificationService;
    }

    @Override
    public ConferencePacketService getPacketService() {
        return packetService;
    }

    @Override
    public PendingConferenceInfoEventStore getPendingConferenceInfoEventStore() {
        return pendingConferenceInfoEventStore;
    }

    @Override
    public M800ConferenceModule getConferenceModule() {
        return m800ConferenceModule;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * A cached pool adds threads as needed, so tasks submitted here can run in parallel and in no
     * fixed order.
     */
    @Override
    public ExecutorService getExecutorService() {
        return mExecutorService;
    }

    /**
     * Runs tasks through the main-looper Handler wrapper created in the constructor.
     */
    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    /**
     * Second construction phase; it has to run before any getter for the SDK-dependent objects is
     * used. Each call builds fresh instances of all of them, so objects taken after an earlier
     * call are no longer the ones held here.
     */
    @Override
    public void prepare() {
        // Obtained first because the packet, notification, MIMS, session-factory, outgoing-call
        // and group-sync objects below all take it.
        sdkInternal = ConferenceM800SDKInternalAccessor.getInternal(new M800SDKAccess());
        packetService = new ConferencePacketService(sdkInternal, conferenceEventCenter, eventMapperFactory, logger);
        notificationService = new ConferenceNotificationService(sdkInternal.getSDK().getManagement(), conferenceEventCenter, conferenceConfiguration, logger);
        // Reads the chat room manager from M800SDK.getInstance() directly rather than through
        // sdkInternal. It has to exist before conferenceSessionFactory, which receives it.
        groupChatRoomManager = new GroupChatRoomManagerImpl(
                        conferenceEventCenter,
                        M800SDK.getInstance().getMultiUserChatRoomManager(),
                        DBSetting.table,
                        ElvavoDatabase.Chat.membershipSynced,
                        DBChatRoomListener.getInstance(),
                        managedObjectContextFactory,
                        conferenceExceptionFactory,
                        logger
                );
        // Built before syncConferenceInfoManager, which takes it as an argument.
        mimsService = new MimsServiceImpl(sdkInternal, mimsErrorHandler, logger);
        onGoingConferenceRoomStore = new OnGoingConferenceRoomStore();
        // One call accessor instance is shared by the dummy outgoing factory, the conference
        // session factory, the call manager and the outgoing call session factory.
        M800SDKCallInternalAccessor m800SDKCallInternalAccessor = new M800SDKCallInternalAccessor(new M800SDKCallAccess());
        // The same dummy factory backs both the incoming and the joined call session factories.
        DummyOutgoingCallSessionFactory dummyOutgoingCallSessionFactory = new DummyOutgoingCallSessionFactory(m800SDKCallInternalAccessor);
        IncomingCallSessionFactory incomingCallSessionFactory = new IncomingCallSessionFactory(dummyOutgoingCallSessionFactory, conferenceEventCenter, mainThreadExecutor, logger, interactorsFactory);
        JoinedCallSessionFactory joinedCallSessionFactory = new JoinedCallSessionFactory(dummyOutgoingCallSessionFactory, conferenceEventCenter, mainThreadExecutor, logger);
        // Receives the incoming and joined factories, so createIncomingSession and
        // createJoinedSession can be used only after prepare.
        conferenceSessionFactory = new ConferenceSessionFactory(
                m800SDKCallInternalAccessor,
                sdkInternal.getSDK(),
                logger,
                conferenceEventCenter,
                sessionParticipantsManagerFactory,
                interactorsFactory,
                incomingCallSessionFactory,
                joinedCallSessionFactory,
                mediaChannelsMapper,
                dbMediaChannelManager,
                groupChatRoomManager
        );
        callManager = new CallManager(m800SDKCallInternalAccessor, mainThreadExecutor, conferenceSessionManager, callManagerHelper);
        outgoingCallSessionFactory = new OutgoingCallSessionFactory(m800SDKCallInternalAccessor, sdkInternal);
        // Receives the Android context that was passed to this provider's constructor.
        gsmManager = new GsmManager(context, mainThreadExecutor, logger, conferenceEventCenter);
        syncGroupInfoManager = new SyncGroupInfoManager(sdkInternal, logger);
        // Uses mExecutorService, the cached pool, rather than syncExecutor or backgroundExecutor.
        syncConferenceInfoManager = new SyncConferenceInfoManager(mExecutorService, iqRequestFactory, mimsService, conferenceEventCenter, logger);
    }
}
