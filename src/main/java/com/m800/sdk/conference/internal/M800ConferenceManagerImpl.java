/*
 * Implements the conference manager module: it takes a dependency provider, loads its
 * collaborators during initialize(), and then serves public calls by checking readiness,
 * converting public channel objects into domain ones through the mapper, and running interactors
 * whose results reach optional SDK callbacks. Incoming conference events flow from
 * ConferenceEventCenter through EventListener into a ConferenceEventHandler, which routes each
 * event class either to an interactor or to a direct listener. Results are fanned out to the
 * registered call listeners, in some cases on the shared executor. Connection events start and
 * stop the packet and notification services. Sign-out tears down sessions, the call engine and the
 * ongoing-room state in a fixed order.
 */
package com.m800.sdk.conference.internal;

import android.content.res.Resources;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.common.M800ModuleInternal;
import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.common.M800SDKInternalListener;
import com.m800.sdk.conference.IM800ConferenceCallListener;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceManager;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.M800ConferenceMediaDirection;
import com.m800.sdk.conference.M800ConferenceMediaType;
import com.m800.sdk.conference.callback.EndConferenceCallCallback;
import com.m800.sdk.conference.callback.SetMediaChannelsCallback;
import com.m800.sdk.conference.callback.SetParticipantMediaChannelsCallback;
import com.m800.sdk.conference.internal.call.CallManager;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ChatRoomsSyncedEvent;
import com.m800.sdk.conference.internal.event.ConferenceActiveEvent;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.ConferenceEventHandler;
import com.m800.sdk.conference.internal.event.ConferenceInfoEvent;
import com.m800.sdk.conference.internal.event.ConferenceSessionTalkingEvent;
import com.m800.sdk.conference.internal.event.CurrentUserLeftGroupEvent;
import com.m800.sdk.conference.internal.event.GroupChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.GroupDemotedEvent;
import com.m800.sdk.conference.internal.event.GroupPromotedEvent;
import com.m800.sdk.conference.internal.event.IncomingGsmCallEvent;
import com.m800.sdk.conference.internal.event.MediaChangedEvent;
import com.m800.sdk.conference.internal.event.OnEventListener;
import com.m800.sdk.conference.internal.event.OngoingConferenceEvent;
import com.m800.sdk.conference.internal.event.ParticipantPresetChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.UserLeftConferenceSessionEvent;
import com.m800.sdk.conference.internal.event.notification.CallTerminatedNotificationEvent;
import com.m800.sdk.conference.internal.event.notification.ConferenceTerminatedEvent;
import com.m800.sdk.conference.internal.event.notification.IncomingInvitationEvent;
import com.m800.sdk.conference.internal.event.notification.InvitationAnsweredEvent;
import com.m800.sdk.conference.internal.event.notification.MissedInvitationEvent;
import com.m800.sdk.conference.internal.factory.IQProviderFactory;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.factory.PacketExtensionProviderFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.m800.sdk.conference.internal.model.MediaChannelsMapper;
import com.m800.sdk.conference.internal.service.ConferenceNotificationService;
import com.m800.sdk.conference.internal.service.ConferencePacketService;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.usecase.ConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.CreateNewConferenceReadyMucInteractor;
import com.m800.sdk.conference.internal.usecase.InteractorResultListener;
import com.m800.sdk.conference.internal.usecase.InviteParticipantInteractor;
import com.m800.sdk.conference.internal.usecase.JoinConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.SetGroupChannelsInteractor;
import com.m800.sdk.conference.internal.usecase.SetParticipantChannelsInteractor;
import com.m800.sdk.conference.internal.usecase.SyncAllGroupsConferenceInfoInteractor;
import com.m800.sdk.conference.internal.usecase.TerminateConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.UpdateConferenceConfigurationInteractor;
import com.m800.sdk.conference.internal.usecase.event.ConferenceInfoInteractor;
import com.m800.sdk.conference.internal.usecase.event.ConferenceSessionTalkingInteractor;
import com.m800.sdk.conference.internal.usecase.event.CurrentUserLeftGroupInteractor;
import com.m800.sdk.conference.internal.usecase.event.GroupDemotedInteractor;
import com.m800.sdk.conference.internal.usecase.event.GroupPromotedInteractor;
import com.m800.sdk.conference.internal.usecase.event.IncomingGsmCallInteractor;
import com.m800.sdk.conference.internal.usecase.event.MediaChangedEventInteractor;
import com.m800.sdk.conference.internal.usecase.event.OnGoingInteractor;
import com.m800.sdk.conference.internal.usecase.event.UserLeftConferenceSessionInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.CallHandledInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.ConferenceTerminatedInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.IncomingInvitationInteractor;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.Preconditions;
import com.elvavo.database.M800DBModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * Most fields stay null until initialize() runs initDependencies. Only dependencies, dbModule,
 * logger, resources, executor, mediaChannelsMapper and callListeners are set in the constructor,
 * so getName, getVersion, getDbModule and listener add or remove can be used before
 * initialization, while the other members rely on initialize() having run.
 */
public class M800ConferenceManagerImpl extends M800ConferenceManager implements M800ModuleInternal {

    /**
     * Supplies every collaborator of the manager. The constructor reads five getters before
     * prepare() is ever called; initDependencies calls prepare() first and only then reads the
     * rest.
     */
    public interface DependenciesProvider {
        InteractorsFactory getInteractorsFactory();

        ConferenceEventCenter getEventCenter();

        ConferenceNotificationService getNotificationService();

        ConferencePacketService getPacketService();

        M800ConferenceModule getConferenceModule();

        Logger getLogger();

        Executor getExecutor();

        /**
         * Called at the start of initDependencies, before the interactor factory and the other
         * collaborators are fetched.
         */
        void prepare();

        MimsService getMimsService();

        IQProviderFactory getIqProviderFactory();

        PacketExtensionProviderFactory getPacketExtensionProviderFactory();

        Resources getResources();

        ConferenceConfiguration getConfiguration();

        ConferenceSessionManager getSessionManager();

        InternalCallSessionStateListener getCallSessionStateListener();

        MediaChannelsMapper getMediaChannelsMapper();

        SyncConferenceInfoManager getSyncConferenceInfoManager();

        OnGoingConferenceRoomStore getOnGoingRoomStore();

        CallManager getCallManager();

        ConferenceSessionFactory getSessionFactory();

        GroupChatRoomManager getGroupChatRoomManager();

        DbMediaChannelManager getDbMediaChannelManager();

        M800SDKInternal getSdkInternal();
    }

    /**
     * Tag shared by every log line from this class and its inner result listeners.
     */
    private static final String logTag = "M800ConferenceManagerImpl";

    private CreateNewConferenceReadyMucInteractor createNewConferenceReadyMucInteractor;
    private JoinConferenceInteractor joinConferenceInteractor;
    private SetGroupChannelsInteractor setGroupChannelsInteractor;
    private SetParticipantChannelsInteractor setParticipantChannelsInteractor;
    private SyncAllGroupsConferenceInfoInteractor syncAllGroupsInfoInteractor;
    private InviteParticipantInteractor inviteParticipantInteractor;
    private TerminateConferenceInteractor terminateConferenceInteractor;
    private UserLeftConferenceSessionInteractor userLeftSessionInteractor;
    private ConferenceSessionTalkingInteractor sessionTalkingInteractor;
    private OnGoingInteractor onGoingInteractor;
    private IncomingGsmCallInteractor incomingGsmCallInteractor;
    private ConferenceInfoInteractor conferenceInfoInteractor;
    private GroupDemotedInteractor groupDemotedInteractor;
    private GroupPromotedInteractor groupPromotedInteractor;
    private MediaChangedEventInteractor mediaChangedInteractor;
    private UpdateConferenceConfigurationInteractor updateConfigurationInteractor;
    private CurrentUserLeftGroupInteractor currentUserLeftGroupInteractor;
    private IncomingInvitationInteractor incomingInvitationInteractor;
    /**
     * Three separate CallHandledInteractor instances, one per notification event type, each
     * created by its own factory method and routed by its own event class.
     */
    private CallHandledInteractor<MissedInvitationEvent> missedInvitationInteractor;
    private CallHandledInteractor<InvitationAnsweredEvent> invitationAnsweredInteractor;
    private CallHandledInteractor<CallTerminatedNotificationEvent> callTerminatedInteractor;
    private ConferenceTerminatedInteractor conferenceTerminatedInteractor;

    private SyncConferenceInfoManager syncConferenceInfoManager;
    private OnGoingConferenceRoomStore onGoingRoomStore;
    private ConferenceConfiguration configuration;
    private ConferenceSessionManager sessionManager;
    private ConferenceSessionFactory sessionFactory;
    private InternalCallSessionStateListener callSessionStateListener;
    private M800DBModule dbModule;
    private Logger logger;
    private Resources resources;
    private Executor executor;
    private DbMediaChannelManager dbMediaChannelManager;
    private GroupChatRoomManager groupChatRoomManager;
    private M800SDKInternal sdkInternal;
    private CallManager callManager;

    private DependenciesProvider dependencies;
    /**
     * A CopyOnWriteArraySet lets the fan-out loops, some of which run on the executor, iterate a
     * snapshot while listeners are added or removed, without a ConcurrentModificationException.
     * Adding the same listener twice keeps one entry, so it is notified once.
     */
    private Set<IM800ConferenceCallListener> callListeners;

    private ConferenceEventCenter eventCenter;
    private ConferenceEventHandler eventHandler;
    private ConferencePacketService packetService;
    private ConferenceNotificationService notificationService;
    private MediaChannelsMapper mediaChannelsMapper;
    /**
     * Set to true at the very start of initialize(), before any dependency is loaded;
     * ensureInitialized checks only this flag.
     */
    private boolean initialized;

    /**
     * Base for the result listeners that notify call listeners. A failure is only logged, with the
     * error turned into a readable message through the resources; subclasses supply onSuccess. It
     * is a non-static inner class so subclasses can reach callListeners.
     */
    private abstract class EventResultListener<Result> implements InteractorResultListener<Result> {

        private Logger logger;
        private Resources resources;

        private EventResultListener(Logger logger, Resources resources) {
            this.logger = logger;
            this.resources = resources;
        }

        @Override
        public void onFailure(M800ConferenceException exception) {
            logger.logError(logTag, exception.getM800ConferenceError().getMessage(resources));
        }
    }

    /**
     * Static adapter that turns an event delivery into one interactor run with the same event as
     * its input. Many registrations pass a null resultListener, which is forwarded to execute as
     * it is.
     */
    private static class ConferenceUseCaseEventListener<Event extends ConferenceEvent, Result>
            implements OnEventListener<Event> {

        private ConferenceInteractor<Event, Result> interactor;
        private InteractorResultListener<Result> resultListener;

        public ConferenceUseCaseEventListener(ConferenceInteractor<Event, Result> interactor,
                                              InteractorResultListener<Result> resultListener) {
            this.interactor = interactor;
            this.resultListener = resultListener;
        }

        @Override
        public void onEvent(Event event) {
            interactor.execute(event, resultListener);
        }
    }

    /**
     * On demotion every call listener is told the group now has no media channels, through the
     * shared empty list, instead of a channel list mapped from the event.
     */
    private class GroupDemotedListener extends EventResultListener<GroupDemotedEvent> {

        private GroupDemotedListener(Logger logger, Resources resources) {
            super(logger, resources);
        }

        @Override
        public void onSuccess(GroupDemotedEvent event) {
            logger.logInfo(logTag, "group demoted.");
            for (IM800ConferenceCallListener listener : callListeners) {
                listener.onMediaChannelsUpdated(event.getGroupId(), Collections.EMPTY_LIST);
            }
        }
    }

    /**
     * The incoming-invitation interactor produces a session for the invitation, and each call
     * listener is told a session was added.
     */
    private class IncomingInvitationListener
            extends EventResultListener<ConferenceSessionInternal> {

        private IncomingInvitationListener(Logger logger, Resources resources) {
            super(logger, resources);
        }

        @Override
        public void onSuccess(ConferenceSessionInternal session) {
            for (IM800ConferenceCallListener listener : callListeners) {
                listener.onSessionAdded(session);
            }
        }
    }

    /**
     * Reports a missed invitation to every call listener with only the group id taken from the
     * event.
     */
    private class MissedInvitationListener extends EventResultListener<MissedInvitationEvent> {

        private MissedInvitationListener(Logger logger, Resources resources) {
            super(logger, resources);
        }

        @Override
        public void onSuccess(MissedInvitationEvent event) {
            for (IM800ConferenceCallListener listener : callListeners) {
                listener.onInvitationMissed(event.getGroupId());
            }
        }
    }

    /**
     * Reports the end of a conference to every call listener using the event's group id.
     */
    private class ConferenceTerminatedListener extends EventResultListener<ConferenceTerminatedEvent> {

        private ConferenceTerminatedListener(Logger logger, Resources resources) {
            super(logger, resources);
        }

        @Override
        public void onSuccess(ConferenceTerminatedEvent event) {
            for (IM800ConferenceCallListener listener : callListeners) {
                listener.onConferenceEnded(event.getGroupId());
            }
        }
    }

    /**
     * Handles group channel changes without an interactor. The channel list is mapped once on the
     * delivering thread, and the listener calls are then posted to the executor, unlike the
     * interactor-based listeners above, which notify directly from their result callback.
     */
    private class OnGroupMediaChangedListener implements OnEventListener<GroupChannelsChangedEvent> {

        @Override
        public void onEvent(final GroupChannelsChangedEvent event) {
            // Mapped before posting so the Runnable captures the already converted list, and every
            // listener receives the same list instance.
            final List<M800ConferenceMediaChannel> channels =
                    mediaChannelsMapper.toM800ConferenceMediaChannels(event.getChannels());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (final IM800ConferenceCallListener listener : callListeners) {
                        listener.onMediaChannelsUpdated(event.getGroupId(),
                                channels);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as the group case, but per participant: the event's group id, participant id
     * and mapped channels go to onParticipantMediaChannelsUpdated on the executor.
     */
    private class OnParticipantMediaChangedListener
            implements OnEventListener<ParticipantPresetChannelsChangedEvent> {

        @Override
        public void onEvent(final ParticipantPresetChannelsChangedEvent event) {
            final List<M800ConferenceMediaChannel> channels =
                    mediaChannelsMapper.toM800ConferenceMediaChannels(event.getChannels());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (IM800ConferenceCallListener listener : callListeners) {
                        listener.onParticipantMediaChannelsUpdated(event.getGroupId(),
                                event.getParticipantId(), channels);
                    }
                }
            });
        }
    }

    /**
     * Reports that a conference became active to every call listener, posted to the executor, with
     * nothing mapped and no interactor involved.
     */
    private class OnConferenceActiveListener implements OnEventListener<ConferenceActiveEvent> {

        @Override
        public void onEvent(final ConferenceActiveEvent event) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (IM800ConferenceCallListener listener : callListeners) {
                        listener.onConferenceActive(event.getGroupId());
                    }
                }
            });
        }
    }

    /**
     * Bridges the event center to the handler. matches lets the center skip events for which no
     * class is registered in eventHandler, and handle routes a matched event to its registered
     * listener.
     */
    private class EventListener implements ConferenceEventCenter.Listener {

        @Override
        public boolean matches(ConferenceEvent event) {
            return eventHandler.hasHandler(event);
        }

        @Override
        public void handle(ConferenceEvent event) {
            eventHandler.dispatch(event);
        }
    }

    /**
     * Registered with the SDK internals in initialize(), after initDependencies has set
     * sdkInternal and callManager.
     */
    private class InternalListener extends M800SDKInternalListener {

        /**
         * Order matters. Each session's call is terminated while the sessions are still registered,
         * then the engine stops, and only then are the sessions and ongoing rooms cleared.
         * Clearing first would leave running calls with no session to reach them.
         */
        @Override
        public void onSignOut() {
            stopAllSessions();
            callManager.stopEngine();
            resetSessions();
            stopPacketService();
        }

        @Override
        public void onAllocationUpdate() {
            // Same call as the one made at startup for a signed-up user: null parameters and no
            // result listener, so its outcome is not reported from here.
            updateConfigurationInteractor.execute(null, null);
        }
    }

    /**
     * Reads only what the members usable before initialization need; prepare() is not called here,
     * and the interactors and managers are fetched later in initDependencies.
     */
    public M800ConferenceManagerImpl(DependenciesProvider dependencies) {
        callListeners = new CopyOnWriteArraySet<>();
        initialized = false;
        this.dependencies = dependencies;
        this.dbModule = dependencies.getConferenceModule();
        this.logger = dependencies.getLogger();
        this.resources = dependencies.getResources();
        this.executor = dependencies.getExecutor();
        this.mediaChannelsMapper = dependencies.getMediaChannelsMapper();
    }

    /**
     * A null channel list becomes an empty domain list, so the request is sent with no channels.
     * The SDK callback still receives the original channels argument, which may be null. For
     * example, setMediaChannels passes one AUDIO/SEND_RECEIVE channel, which maps to a single
     * domain channel here.
     */
    public void setGroupChannels(final String conferenceId,
                                 final List<M800ConferenceMediaChannel> channels,
                                 final SetMediaChannelsCallback sdkCallback) {
        ensureInitialized();
        Preconditions.checkNotNull(conferenceId);

        List<DomainConferenceMediaChannel> domainChannels =
                channels == null ? Collections.<DomainConferenceMediaChannel>emptyList()
                        : mediaChannelsMapper.toDomainConferenceMediaChannels(channels);

        SetGroupChannelsInteractor.Params params =
                new SetGroupChannelsInteractor.Params(conferenceId,
                    domainChannels);

        // Without an SDK callback the interactor receives a null listener. Otherwise both outcomes
        // are translated back into the caller's conference id and public channel list.
        InteractorResultListener<String> listener;
        if (sdkCallback == null) {
            listener = null;
        } else {
            listener = new InteractorResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    sdkCallback.onSuccess(conferenceId, channels);
                }

                @Override
                public void onFailure(M800ConferenceException exception) {
                    sdkCallback.onError(conferenceId, channels, exception.getM800ConferenceError());
                }
            };
        }

        setGroupChannelsInteractor.execute(params, listener);
    }

    /**
     * Public shortcut that sets the room's group channels to exactly one AUDIO channel in
     * SEND_RECEIVE direction, with the room id used as the conference id.
     */
    @Override
    public void setMediaChannels(String roomId, SetMediaChannelsCallback callback) {
        List<M800ConferenceMediaChannel> channels = new ArrayList<>();
        channels.add(new M800ConferenceMediaChannel(M800ConferenceMediaType.AUDIO,
                M800ConferenceMediaDirection.SEND_RECEIVE));
        setGroupChannels(roomId, channels, callback);
    }

    /**
     * Public entry point. It requires a non-null room id and channel list. The participant list
     * must also be non-null, because setParticipantMediaChannels iterates it with a for-each loop.
     */
    public void setParticipantChannels(final String roomId,
                                       final List<String> participants,
                                       final List<M800ConferenceMediaChannel> channels,
                                       final SetParticipantMediaChannelsCallback sdkCallback) {
        ensureInitialized();
        Preconditions.checkNotNull(roomId);
        Preconditions.checkNotNull(channels);
        setParticipantMediaChannels(roomId, participants, channels, sdkCallback);
    }

    /**
     * Builds a map from each participant id to the given channels in domain form, calling the
     * mapper once per participant. Duplicate ids collapse into one entry, and an empty participant
     * list still sends a request with an empty map. For example, participants [a, b] with
     * [AUDIO/RECEIVE_ONLY] give {a: [AUDIO/RECEIVE_ONLY], b: [AUDIO/RECEIVE_ONLY]}.
     */
    void setParticipantMediaChannels(final String roomId,
                                     final List<String> participants,
                                     final List<M800ConferenceMediaChannel> channels,
                                     final SetParticipantMediaChannelsCallback sdkCallback) {
        ensureInitialized();
        Preconditions.checkNotNull(roomId);
        Map<String, List<DomainConferenceMediaChannel>> channelsMap = new HashMap<>();

        for (String participantId : participants) {
            channelsMap.put(participantId, mediaChannelsMapper.toDomainConferenceMediaChannels(channels));
        }

        SetParticipantChannelsInteractor.Params params =
                new SetParticipantChannelsInteractor.Params(roomId, true, channelsMap);

        // As in setGroupChannels, no SDK callback means a null interactor listener; the callback
        // gets back the caller's own arguments, not data from the result.
        InteractorResultListener<Void> listener;
        if (sdkCallback == null) {
            listener = null;
        } else {
            listener = new InteractorResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    sdkCallback.onSuccess(roomId, participants, channels);
                }

                @Override
                public void onFailure(M800ConferenceException exception) {
                    sdkCallback.onError(roomId, participants, channels,
                            exception.getM800ConferenceError());
                }
            };
        }

        setParticipantChannelsInteractor.execute(params, listener);
    }

    /**
     * Gives every listed participant a single AUDIO channel in RECEIVE_ONLY direction through the
     * checked setParticipantChannels path.
     */
    @Override
    public void setParticipantMediaChannels(String roomId, List<String> participants,
                                            SetParticipantMediaChannelsCallback callback) {
        List<M800ConferenceMediaChannel> channels = new ArrayList<>();
        channels.add(new M800ConferenceMediaChannel(M800ConferenceMediaType.AUDIO,
                M800ConferenceMediaDirection.RECEIVE_ONLY));
        setParticipantChannels(roomId, participants, channels, callback);
    }

    /**
     * Sets a single AUDIO channel in SEND_RECEIVE direction for every listed participant, through
     * the same path as the overload above.
     */
    @Override
    public void removeParticipantMediaChannels(String roomId, List<String> participants,
                                               SetParticipantMediaChannelsCallback callback) {
        List<M800ConferenceMediaChannel> channels = new ArrayList<>();
        channels.add(new M800ConferenceMediaChannel(M800ConferenceMediaType.AUDIO,
                M800ConferenceMediaDirection.SEND_RECEIVE));
        setParticipantChannels(roomId, participants, channels, callback);
    }

    /**
     * The conference id itself is the interactor input; the optional callback is wrapped the same
     * way as in the channel setters.
     */
    @Override
    public void endConferenceCall(final String conferenceId,
                                  final EndConferenceCallCallback sdkCallback) {
        Preconditions.checkNotNull(conferenceId);

        InteractorResultListener<Void> listener;
        if (sdkCallback == null) {
            listener = null;
        } else {
            listener = new InteractorResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    sdkCallback.onSuccess(conferenceId);
                }

                @Override
                public void onFailure(M800ConferenceException exception) {
                    sdkCallback.onError(conferenceId, exception.getM800ConferenceError());
                }
            };
        }

        terminateConferenceInteractor.execute(conferenceId, listener);
    }

    /**
     * When the room has media enabled but no stored channels, a sync of that room is requested
     * first. The method then returns the media-enabled flag, read a second time after the sync
     * request. For example, an enabled room with zero stored channels triggers a sync, and the
     * method returns whatever isMediaEnabled reports afterwards.
     */
    @Override
    public boolean isConferenceActive(String roomId) {
        ensureInitialized();
        Preconditions.checkNotNull(roomId);

        if (groupChatRoomManager.isMediaEnabled(roomId)
                && dbMediaChannelManager.getChannels(roomId).size() == 0) {
            syncConferenceInfoManager.syncConferenceRoom(roomId);
        }

        return groupChatRoomManager.isMediaEnabled(roomId);
    }

    /**
     * The stored channels are checked first; the short-circuit means isMediaEnabled is consulted
     * only for an empty store. For example, an enabled room with an empty store returns
     * [AUDIO/SEND_RECEIVE] and requests a sync, while a disabled room with an empty store returns
     * an empty list.
     */
    @Override
    public List<M800ConferenceMediaChannel> getMediaChannels(String roomId) {
        ensureInitialized();
        Preconditions.checkNotNull(roomId);

        // Nothing stored yet for an enabled room: use the default audio channel and sync.
        List<DomainConferenceMediaChannel> channels;
        if (dbMediaChannelManager.getChannels(roomId).size() == 0
                && groupChatRoomManager.isMediaEnabled(roomId)) {
            channels = createDefaultMediaChannels();
            syncConferenceInfoManager.syncConferenceRoom(roomId);
        } else {
            channels = dbMediaChannelManager.getChannels(roomId);
        }

        return mediaChannelsMapper.toM800ConferenceMediaChannels(channels);
    }

    /**
     * Builds the map in two passes. First, every chat-room participant, keyed by nickname, gets
     * the room-level channels, or the default audio channel when none are stored and media is
     * enabled. Then explicit per-participant entries from channelMap overwrite or add keys.
     * Reversing the loops would let room defaults overwrite presets. For example, participants
     * alice and bob, room [AUDIO/SEND_RECEIVE] and presets {bob: [AUDIO/RECEIVE_ONLY], carol:
     * [...]} give alice the room channel, bob RECEIVE_ONLY, and an entry for carol too.
     */
    @Override
    public Map<String, List<M800ConferenceMediaChannel>> getParticipantMediaChannels(
            String roomId) {
        ensureInitialized();
        Preconditions.checkNotNull(roomId);

        List<DomainConferenceMediaChannel> channels = dbMediaChannelManager.getChannels(roomId);

        if (channels.size() == 0 && groupChatRoomManager.isMediaEnabled(roomId)) {
            channels = createDefaultMediaChannels();
            syncConferenceInfoManager.syncConferenceRoom(roomId);
        }

        List<IM800MultiUserChatRoomParticipant> participants =
                groupChatRoomManager.getParticipants(roomId);

        Map<String, List<DomainConferenceMediaChannel>> channelMap =
                dbMediaChannelManager.getChannelMap(roomId);

        Map<String, List<M800ConferenceMediaChannel>> participantChannels = new HashMap<>();

        for (IM800MultiUserChatRoomParticipant participant : participants) {
            participantChannels.put(participant.getNickname(),
                    mediaChannelsMapper.toM800ConferenceMediaChannels(channels));
        }

        for (String participant : channelMap.keySet()) {
            participantChannels.put(participant,
                    mediaChannelsMapper.toM800ConferenceMediaChannels(channelMap.get(participant)));
        }

        return participantChannels;
    }

    @Override
    public IM800ConferenceSession createSession(final String confId) {
        ensureInitialized();
        Preconditions.checkNotNull(confId);
        ConferenceSessionInternal session = sessionManager.getSession(confId);

        // A new session is created when none exists or when the existing one has ended. It
        // is registered with the manager and the state listener before the join starts, so the
        // failure path can find it. The session is returned at once and the join result arrives
        // later.
        if (session == null || session.isEnded()) {
            session = sessionFactory.createJoinedSession(confId);
            sessionManager.putSession(confId, session);
            callSessionStateListener.addSession(session);
            // Success needs no work here. On failure the session is looked up again by id instead
            // of using the captured one, so the error lands on whichever session is registered at
            // that moment, and nothing happens if the sessions were cleared meanwhile.
            joinConferenceInteractor.execute(confId, new InteractorResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onFailure(M800ConferenceException exception) {
                    ConferenceSessionInternal sessionInternal = sessionManager.getSession(confId);
                    if (sessionInternal != null) {
                        sessionInternal.setError(exception.getM800ConferenceError());
                    }
                }
            });
        }

        return session;
    }

    @Override
    public IM800ConferenceSession getSession(String conferenceId) {
        ensureInitialized();
        ConferenceSessionInternal sessionInternal = sessionManager.getSession(conferenceId);

        // Never creates anything. This returns the registered session only while it has not
        // ended, and null otherwise, including when no session exists.
        if (sessionInternal != null && !sessionInternal.isEnded()) {
            return sessionInternal;
        }

        return null;
    }

    /**
     * Filters with isActive(), a separate check from the isEnded() test used by getSession and
     * createSession, and returns a new list on every call.
     */
    @Override
    public List<IM800ConferenceSession> getConferenceSessions() {
        List<IM800ConferenceSession> sessions = new ArrayList<>();

        for (ConferenceSessionInternal session : sessionManager.getSessions()) {
            if (session.isActive()) {
                sessions.add(session);
            }
        }

        return sessions;
    }

    @Override
    public int getMaxParticipants() {
        // Read from the ConferenceConfiguration obtained in initDependencies.
        return configuration.getMaxParticipants();
    }

    @Override
    public boolean isConferenceOngoing(String conferenceId) {
        ensureInitialized();
        // Answered from the in-memory ongoing-room store, without a server round trip.
        return onGoingRoomStore.isOngoing(conferenceId);
    }

    @Override
    public void addCallListener(IM800ConferenceCallListener listener) {
        // Set semantics: re-adding an existing listener changes nothing, and no initialization is
        // needed.
        callListeners.add(listener);
    }

    @Override
    public void removeCallListener(IM800ConferenceCallListener listener) {
        callListeners.remove(listener);
    }

    @Override
    public String getName() {
        // Delegates to the module fetched in the constructor, so getName, getVersion and
        // getDbModule all work before initialize().
        return dbModule.getName();
    }

    @Override
    public int getVersion() {
        return dbModule.getVersion();
    }

    @Override
    public M800DBModule getDbModule() {
        return dbModule;
    }

    /**
     * The order matters. initDependencies must run before anything that uses sdkInternal, the
     * interactors or eventHandler. The sign-out listener, the IQ and extension providers and the
     * connection listener are then attached. Event handlers are registered, and the configuration
     * update runs last.
     */
    @Override
    public void initialize() {
        initialized = true;
        initDependencies(dependencies);
        sdkInternal.addListener(new InternalListener());
        dependencies.getIqProviderFactory().createConferenceIQProvider().register(dependencies.getMimsService());
        dependencies.getPacketExtensionProviderFactory().createConferenceExtensionProvider()
                .register(dependencies.getPacketService());

        // On each connect the packet and notification services are fetched again from the provider
        // and both are started. A disconnect stops only the packet service, through the isStarted
        // guard.
        sdkInternal.getSDK().getManagement().addConnectionListener(
                new IM800Management.M800ManagementConnectionListener() {
                    @Override
                    public void onConnectedToM800() {
                        packetService = dependencies.getPacketService();
                        notificationService = dependencies.getNotificationService();
                        packetService.start();
                        notificationService.start();
                    }

                    @Override
                    public void onDisconnectedFromM800(M800Error error) {
                        stopPacketService();
                    }
                }
        );

        registerEventListeners();

        // The configuration update runs at startup only for a signed-up user. It runs again from
        // InternalListener.onAllocationUpdate.
        if (sdkInternal.getSDK().hasUserSignedUp()) {
            updateConfigurationInteractor.execute(null,null);
        }
    }

    /**
     * Returns a new list holding one AUDIO/SEND_RECEIVE channel. It serves as the fallback when a
     * media-enabled room has nothing stored.
     */
    private List<DomainConferenceMediaChannel> createDefaultMediaChannels() {
        List<DomainConferenceMediaChannel> channels = new ArrayList<>();
        channels.add(new DomainConferenceMediaChannel(DomainConferenceMediaType.AUDIO,
                DomainConferenceMediaDirection.SEND_RECEIVE));
        return channels;
    }

    /**
     * The generic bounds tie the event class to the interactor's input type, so each registration
     * is checked at compile time. The interactor is wrapped so the handler only ever sees an
     * OnEventListener.
     */
    private <Event extends ConferenceEvent, Result> void registerInteractorListener(
            Class<Event> eventClass,
            ConferenceInteractor<Event, Result> interactor,
            InteractorResultListener<Result> resultListener) {
        eventHandler.register(eventClass,
                new ConferenceUseCaseEventListener<>(interactor, resultListener));
    }

    /**
     * For events handled directly by a listener, with no interactor step.
     */
    private <Event extends ConferenceEvent> void registerEventListener(Class<Event> eventClass,
                                                                       OnEventListener<Event> listener) {
        eventHandler.register(eventClass, listener);
    }

    /**
     * Each event class is registered once. Registrations with a null result listener run their
     * interactor but send nothing to call listeners from here. It needs eventHandler and the
     * interactors built in initDependencies, so initialize() calls it only after that method.
     */
    private void registerEventListeners() {
        registerInteractorListener(ConferenceInfoEvent.class, conferenceInfoInteractor, null);

        registerInteractorListener(GroupDemotedEvent.class, groupDemotedInteractor,
                new GroupDemotedListener(logger, resources));

        registerInteractorListener(GroupPromotedEvent.class, groupPromotedInteractor, null);

        registerInteractorListener(MediaChangedEvent.class, mediaChangedInteractor, null);

        registerEventListener(GroupChannelsChangedEvent.class, new OnGroupMediaChangedListener());

        registerEventListener(ParticipantPresetChannelsChangedEvent.class,
                new OnParticipantMediaChangedListener());

        registerInteractorListener(CurrentUserLeftGroupEvent.class, currentUserLeftGroupInteractor,
                null);

        registerInteractorListener(UserLeftConferenceSessionEvent.class, userLeftSessionInteractor,
                null);

        registerInteractorListener(ConferenceSessionTalkingEvent.class, sessionTalkingInteractor,
                null);

        registerInteractorListener(IncomingGsmCallEvent.class, incomingGsmCallInteractor, null);

        registerInteractorListener(OngoingConferenceEvent.class, onGoingInteractor, null);

        registerInteractorListener(IncomingInvitationEvent.class, incomingInvitationInteractor,
                new IncomingInvitationListener(logger, resources));

        registerInteractorListener(MissedInvitationEvent.class, missedInvitationInteractor,
                new MissedInvitationListener(logger, resources));

        registerInteractorListener(ConferenceTerminatedEvent.class, conferenceTerminatedInteractor,
                new ConferenceTerminatedListener(logger, resources));

        registerInteractorListener(InvitationAnsweredEvent.class, invitationAnsweredInteractor,
                null);

        registerInteractorListener(CallTerminatedNotificationEvent.class, callTerminatedInteractor,
                null);

        registerInteractorListener(ChatRoomsSyncedEvent.class, syncAllGroupsInfoInteractor, null);

        registerEventListener(ConferenceActiveEvent.class, new OnConferenceActiveListener());
    }

    /**
     * Checks only the flag, which initialize() sets before loading dependencies. Every public
     * method that calls this fails with IllegalStateException until the module has been
     * initialized.
     */
    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("The conference SDK is not ready. Have you " +
                    "add the module to M800SDK before initializing M800SDK? " +
                    "\nFor example: \n" +
                    "//Add Conference module first.\n" +
                    "M800SDK.addModule(M800ConferenceManager.getInstance(mContext));\n\n" +
                    "//Then initialize M800SDK.\n" +
                    "M800SDK.initialize();");
        }
    }

    /**
     * prepare() runs first so the provider's getters are ready. The packet and notification
     * services are only fetched here; they are started later, on connection. Calling
     * groupChatRoomManager.registerListeners is part of loading, so it also happens once per
     * initialize().
     */
    private void initDependencies(DependenciesProvider dependencies) {
        dependencies.prepare();
        InteractorsFactory interactorsFactory = dependencies.getInteractorsFactory();
        this.createNewConferenceReadyMucInteractor =
                interactorsFactory.createCreateNewConferenceReadyMucInteractor();
        this.joinConferenceInteractor = interactorsFactory.createJoinConferenceInteractor();
        // Created before EventListener is attached on the next lines, so matches and handle always
        // have a handler to consult.
        this.eventHandler = new ConferenceEventHandler();
        this.eventCenter = dependencies.getEventCenter();
        packetService = dependencies.getPacketService();
        notificationService = dependencies.getNotificationService();
        this.eventCenter.addListener(new EventListener());
        setGroupChannelsInteractor = interactorsFactory.createSetGroupChannelsInteractor();
        setParticipantChannelsInteractor = interactorsFactory.createSetParticipantChannelsInteractor();
        setParticipantChannelsInteractor = interactorsFactory.createSetParticipantChannelsInteractor();
        syncAllGroupsInfoInteractor = interactorsFactory.createSyncAllGroupsConferenceInfoInteractor();
        userLeftSessionInteractor = interactorsFactory.createUserLeftConferenceSessionInteractor();
        inviteParticipantInteractor = interactorsFactory.createInviteParticipantInteractor();
        incomingInvitationInteractor = interactorsFactory.createIncomingInvitationInteractor();
        groupDemotedInteractor = interactorsFactory.createGroupDemotedInteractor();
        groupPromotedInteractor = interactorsFactory.createGroupPromotedInteractor();
        terminateConferenceInteractor = interactorsFactory.createTerminateConferenceInteractor();
        sessionTalkingInteractor = interactorsFactory.createConferenceSessionTalkingInteractor();
        mediaChangedInteractor = interactorsFactory.createMediaChangedEventInteractor();
        missedInvitationInteractor = interactorsFactory.createMissedInvitationCallHandledInteractor();
        invitationAnsweredInteractor = interactorsFactory.createInvitationAnsweredCallHandledInteractor();
        callTerminatedInteractor = interactorsFactory.createCallTerminatedCallHandledInteractor();
        conferenceTerminatedInteractor = interactorsFactory.createConferenceTerminatedInteractor();
        onGoingInteractor = interactorsFactory.createOnGoingInteractor();
        conferenceInfoInteractor = interactorsFactory.createConferenceInfoInteractor();
        updateConfigurationInteractor =
                interactorsFactory.createUpdateConferenceConfigurationInteractor();
        incomingGsmCallInteractor = interactorsFactory.createIncomingGsmCallInteractor();
        currentUserLeftGroupInteractor = interactorsFactory.createCurrentUserLeftGroupInteractor();
        sdkInternal = dependencies.getSdkInternal();
        dbMediaChannelManager = dependencies.getDbMediaChannelManager();
        groupChatRoomManager = dependencies.getGroupChatRoomManager();
        groupChatRoomManager.registerListeners();
        sessionManager = dependencies.getSessionManager();
        onGoingRoomStore = dependencies.getOnGoingRoomStore();
        configuration = dependencies.getConfiguration();
        sessionFactory = dependencies.getSessionFactory();
        callSessionStateListener = dependencies.getCallSessionStateListener();
        syncConferenceInfoManager = dependencies.getSyncConferenceInfoManager();
        callManager = dependencies.getCallManager();
    }

    /**
     * The notification service is left running here; only the packet service is stopped.
     */
    private void stopPacketService() {
        // The null check covers use before the service is fetched. isStarted() avoids stopping
        // again when both disconnect and onSignOut reach here.
        if (packetService != null && packetService.isStarted()) {
            packetService.stop();
        }
    }

    private void stopAllSessions() {
        // Only the calls are terminated. The sessions stay registered until resetSessions.
        for (ConferenceSessionInternal session : sessionManager.getSessions()) {
            // Each session's terminate() runs while sessionManager still holds it, as the sign-out
            // order requires.
            session.terminate();
        }
    }

    private void resetSessions() {
        // Clearing the ongoing room store makes isConferenceOngoing return false for every room
        // afterwards.
        sessionManager.clearSessions();
        // Runs after clearSessions, during sign-out, once the engine has stopped.
        onGoingRoomStore.clearRooms();
    }
}
