/*
 * Wraps a call session as one conference session, tracking who is in it and which media channels
 * each participant uses, and passes participant events on to registered listeners. Events come in
 * through matches and handle: matches accepts the four participant and channel event types only
 * when their group id equals conferenceId, and handle routes each one to an on-method that runs an
 * interactor asynchronously. Interactor results come back through callbacks, and the inner
 * ParticipantStateChangeListener passes them to every listener in participantStateListeners.
 * Channel lookups fall back from live participant state to stored presets, and then to one default
 * audio channel. Join, decline and terminate go straight to the wrapped call session.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.internal.call.BaseConferenceCallSession;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.ConferenceGroupEvent;
import com.m800.sdk.conference.internal.event.GroupChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.ParticipantPresetChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.session.ParticipantAvailableEvent;
import com.m800.sdk.conference.internal.event.session.ParticipantUnavailableEvent;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.m800.sdk.conference.internal.model.MediaChannelsMapper;
import com.m800.sdk.conference.internal.usecase.ConferenceSessionGroupChannelsChangedInteractor;
import com.m800.sdk.conference.internal.usecase.ConferenceSessionPresetChannelsChangedInteractor;
import com.m800.sdk.conference.internal.usecase.InteractorResultListener;
import com.m800.sdk.conference.internal.usecase.SetParticipantChannelsInteractor;
import com.m800.sdk.conference.internal.usecase.event.Interactor;
import com.m800.sdk.conference.internal.usecase.event.ParticipantAvailableInteractor;
import com.m800.sdk.conference.internal.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class M800ConferenceSessionImpl extends BaseConferenceCallSession
    implements ConferenceSessionInternal {

    private static final String logTag = "M800ConferenceSessionImpl";

    private String conferenceSessionId;

    /**
     * Copy-on-write set: the dispatch loops iterate a snapshot, so a listener may add or remove
     * listeners from inside a callback, and adding the same listener twice registers it once.
     */
    private Set<IM800ConferenceSession.ParticipantStateListener> participantStateListeners = new CopyOnWriteArraySet<>();

    /**
     * Stays null until setError is called; getError returns it as is.
     */
    private M800ConferenceError error;

    /**
     * Set only by setLocalMediaEnabled; isActive also requires the call state to be neither
     * Terminated nor Destroyed.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    private ConferenceSessionParticipantsManager participantsManager;

    private MediaChannelsMapper mediaChannelsMapper;

    private DbMediaChannelManager dbMediaChannelManager;

    private GroupChatRoomManager groupChatRoomManager;

    /**
     * Each interactor runs asynchronously and reports back through an InteractorResultListener;
     * the on-handlers below turn those results into listener notifications.
     */
    private Interactor<ParticipantAvailableEvent, ParticipantAvailableInteractor.Result> participantAvailableInteractor;

    private Interactor<ParticipantUnavailableEvent, Boolean> participantUnavailableInteractor;

    private Interactor<SetParticipantChannelsInteractor.Params, Void> setParticipantChannelsInteractor;

    private Interactor<ConferenceSessionPresetChannelsChangedInteractor.Params, Boolean>
        presetChannelsChangedInteractor;

    private Interactor<ConferenceSessionGroupChannelsChangedInteractor.Params, Set<String>>
        groupChannelsChangedInteractor;

    /**
     * Every notification goes through this one object, so each registered listener receives the
     * same calls in the same order.
     */
    private ParticipantStateChangeListener participantStateChangeListener;

    public M800ConferenceSessionImpl(String conferenceId, String conferenceSessionId,
                                     InternalCallSession session,
                                     InteractorsFactory interactorsFactory,
                                     ConferenceSessionParticipantsManager participantsManager,
                                     MediaChannelsMapper mediaChannelsMapper,
                                     DbMediaChannelManager dbMediaChannelManager,
                                     GroupChatRoomManager groupChatRoomManager,
                                     Logger logger) {
        // conferenceId, logger and wrappedSession are not declared in this class; they come from
        // the base class, which receives session, conferenceId and logger here.
        super(session, conferenceId, logger);
        this.conferenceSessionId = conferenceSessionId;
        // The availability and unavailability interactors get the same participantsManager that
        // getParticipantMediaChannels and getInvitees read from.
        participantAvailableInteractor = interactorsFactory.createParticipantAvailableInteractor(
            participantsManager);
        participantUnavailableInteractor = interactorsFactory
            .createParticipantUnavailableInteractor(participantsManager);
        setParticipantChannelsInteractor
            = interactorsFactory.createSetParticipantChannelsInteractor();
        presetChannelsChangedInteractor
            = interactorsFactory.createConferenceSessionPresetChannelsChangedInteractor();
        this.groupChatRoomManager = groupChatRoomManager;
        participantStateChangeListener = new ParticipantStateChangeListener();
        groupChannelsChangedInteractor
            = interactorsFactory.createConferenceSessionGroupChannelsChangedInteractor();

        this.participantsManager = participantsManager;
        this.mediaChannelsMapper = mediaChannelsMapper;
        this.dbMediaChannelManager = dbMediaChannelManager;
    }

    @Override
    public String getConferenceId() {
        return conferenceId;
    }

    @Override
    public void addParticipantStateListener(ParticipantStateListener listener) {
        participantStateListeners.add(listener);
    }

    @Override
    public void removeParticipantStateListener(ParticipantStateListener listener) {
        participantStateListeners.remove(listener);
    }

    @Override
    public List<M800ConferenceMediaChannel> getParticipantMediaChannels(String nickname) {
        List<DomainConferenceMediaChannel> channels
            = participantsManager.getParticipantChannels(nickname);

        // Only a null from participantsManager triggers the database fallback; an empty live list
        // is mapped and returned as it is.
        if (channels == null) {
            // cannot find a channel from participants
            // search db manager for preset channel
            channels = dbMediaChannelManager.getParticipantChannels(conferenceId, nickname);

            if (channels.size() == 0) {
                // cannot find preset channel for that participant
                channels
                    = dbMediaChannelManager.getChannels(conferenceId);

                // use group preset channels or default channel
                if (channels.size() == 0
                    && groupChatRoomManager.isMediaEnabled(conferenceId)) {

                    // use default media setting which only contains one default channel
                    channels = new ArrayList<>();
                    channels.add(new DomainConferenceMediaChannel(
                        DomainConferenceMediaType.AUDIO,
                        DomainConferenceMediaDirection.SEND_RECEIVE
                    ));
                }
            }
        }

        // Every branch ends here, so callers get the public channel type, never the domain model.
        return mediaChannelsMapper.toM800ConferenceMediaChannels(channels);
    }

    @Override
    public List<String> getParticipants() {
        List<IM800MultiUserChatRoomParticipant> imParticipants
            = groupChatRoomManager.getParticipants(conferenceId);

        List<String> ids = new ArrayList<>();
        for (IM800MultiUserChatRoomParticipant participant : imParticipants) {
            ids.add(participant.getNickname());
        }
        return ids;
    }

    @Override
    public List<String> getInvitees() {
        return participantsManager.getParticipantIds();
    }

    @Override
    public M800ConferenceError getError() {
        return error;
    }

    @Override
    public boolean isActive() {
        return active.get() && getState() != IM800CallSession.State.Terminated
            && getState() != IM800CallSession.State.Destroyed;
    }

    /**
     * Returns the conference session id, which may stay null until the first ParticipantAvailableEvent arrives.
     */
    @Override
    public String getConferenceSessionId() {
        return conferenceSessionId;
    }

    @Override
    public void setConferenceSessionId(String sessionId) {
        // Overwrites any id, including one taken from an earlier ParticipantAvailableEvent;
        // passing null lets the next such event supply the id again.
        conferenceSessionId = sessionId;
    }

    @Override
    public void setLocalMediaEnabled(boolean enabled) {
        // Only flips the flag that isActive reads; it makes no call on the wrapped session.
        active.set(enabled);
    }

    /**
     * Setting any error also terminates the call, so call this only when the session should
     * end.
     */
    @Override
    public void setError(M800ConferenceError error) {
        this.error = error;
        terminate();
    }

    @Override
    public ConferenceSessionParticipantsManager getParticipantsManager() {
        return participantsManager;
    }

    /**
     * The session id is taken from the event only while it is still null, that is, not given at
     * construction or through setConferenceSessionId.
     */
    void onParticipantAvailable(ParticipantAvailableEvent event) {
        if (conferenceSessionId == null) {
            conferenceSessionId = event.getSessionId();
        }

        logger.logInfo(logTag, "onParticipantAvailable:" + event.getGroupId() + " " + event.getParticipantId());
        // The interactor decides the change type; its callback may run later than this method's
        // return.
        participantAvailableInteractor.execute(event,
            new InteractorResultListener<ParticipantAvailableInteractor.Result>() {
                @Override
                public void onSuccess(ParticipantAvailableInteractor.Result result) {
                    // Change type 1 fires onParticipantJoined before the channel notice and
                    // reports under the result's room id; type 2 goes through
                    // notifyChannelsChanged and so reports under conferenceId; any other value
                    // notifies nobody.
                    switch (result.getChangeType()) {
                        case 1:
                            // trigger on joined first, then change channels
                            participantStateChangeListener.onParticipantJoined(
                                result.getRoomId(), result.getJid());
                            // notify changes
                            participantStateChangeListener.onParticipantMediaChannelsChanged(
                                result.getRoomId(), result.getJid(),
                                mediaChannelsMapper.toM800ConferenceMediaChannels(
                                    result.getChannels()));
                            break;

                        case 2:
                            notifyChannelsChanged(result.getJid(), result.getChannels());
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onFailure(M800ConferenceException e) {
                    // A failure is only logged; listeners hear nothing about it.
                    logger.logException(logTag, e);
                }
            });
    }

    void onPresetChannelsChanged(final ParticipantPresetChannelsChangedEvent event) {
        // The interactor decides whether this participant's preset change affects the session; a
        // true result notifies listeners with the event's own channel list.
        presetChannelsChangedInteractor.execute(
            new ConferenceSessionPresetChannelsChangedInteractor.Params(
                event.getGroupId(), event.getParticipantId()
            ), new InteractorResultListener<Boolean>() {
                @Override
                public void onSuccess(Boolean triggered) {
                    if (triggered) {
                        notifyChannelsChanged(event.getParticipantId(), event.getChannels());
                    }
                }

                @Override
                public void onFailure(M800ConferenceException e) {

                }
            }
        );
    }

    void onGroupChannelsChanged(final GroupChannelsChangedEvent event) {
        // The interactor returns the ids of the participants the group-wide change affects; each
        // one is notified with the same event channel list, and an empty set notifies nobody.
        groupChannelsChangedInteractor.execute(
            new ConferenceSessionGroupChannelsChangedInteractor.Params(
                event.getGroupId(), event.getChannels()
            ), new InteractorResultListener<Set<String>>() {
                @Override
                public void onSuccess(Set<String> triggeredParticipants) {
                    for (String participantId : triggeredParticipants) {
                        notifyChannelsChanged(participantId, event.getChannels());
                    }
                }

                @Override
                public void onFailure(M800ConferenceException e) {

                }
            }
        );
    }

    /**
     * Always reports under conferenceId, never the session id.
     */
    private void notifyChannelsChanged(String participantId,
                                       List<DomainConferenceMediaChannel> channels) {
        // Maps the domain channels once per call, so every listener in the fan-out receives the
        // same list object.
        participantStateChangeListener.onParticipantMediaChannelsChanged(
            conferenceId,
            participantId,
            mediaChannelsMapper.toM800ConferenceMediaChannels(channels)
        );
    }

    void onParticipantUnavailable(final ParticipantUnavailableEvent event) {
        logger.logInfo(logTag, "onParticipantUnavailable:" + event.getGroupId() + " " + event.getParticipantId());
        // Listeners hear about an unavailable participant only through this callback; a failure is
        // logged and nothing is sent.
        participantUnavailableInteractor.execute(
            event,
            new InteractorResultListener<Boolean>() {
                @Override
                public void onSuccess(Boolean wasTracked) {
                    // Only a true result notifies listeners, and it is reported as
                    // onParticipantLeft for the event's group id.
                    if (wasTracked) {
                        participantStateChangeListener
                            .onParticipantLeft(event.getGroupId(), event.getParticipantId());
                    }
                }

                @Override
                public void onFailure(M800ConferenceException e) {
                    logger.logException(logTag, e);
                }
            }
        );
    }

    @Override
    public boolean matches(ConferenceEvent event) {
        // The cast to ConferenceGroupEvent runs only after one of the instanceof tests passes,
        // because && short-circuits; an event for any other group id returns false.
        return (
               event instanceof ParticipantUnavailableEvent
            || event instanceof ParticipantAvailableEvent
            || event instanceof ParticipantPresetChannelsChangedEvent
            || event instanceof GroupChannelsChangedEvent
        ) && ((ConferenceGroupEvent) event).getGroupId().equals(conferenceId);
    }

    @Override
    public void handle(ConferenceEvent event) {
        // Uses the same type order as matches; an event of any other type is ignored, and the
        // group id is not checked here, so callers are expected to check matches first.
        if (event instanceof ParticipantUnavailableEvent) {
            onParticipantUnavailable((ParticipantUnavailableEvent) event);
        } else if (event instanceof ParticipantAvailableEvent) {
            onParticipantAvailable((ParticipantAvailableEvent) event);
        } else if (event instanceof ParticipantPresetChannelsChangedEvent) {
            onPresetChannelsChanged((ParticipantPresetChannelsChangedEvent) event);
        } else if (event instanceof GroupChannelsChangedEvent) {
            onGroupChannelsChanged((GroupChannelsChangedEvent) event);
        }
    }

    @Override
    protected void joinConference() {
        // Joining answers the wrapped call, declining hangs it up, and terminating terminates it.
        wrappedSession.answer();
    }

    @Override
    protected void declineCall() {
        wrappedSession.hangUp();
    }

    @Override
    protected void terminateCall() {
        wrappedSession.terminate();
    }

    /**
     * Calls each registered listener in turn on the calling thread; a listener that throws stops
     * delivery to the listeners after it.
     */
    private class ParticipantStateChangeListener
        implements IM800ConferenceSession.ParticipantStateListener {

        @Override
        public void onParticipantMediaChannelsChanged(String conferenceId, String nickname,
                                List<M800ConferenceMediaChannel> channels) {
            for(IM800ConferenceSession.ParticipantStateListener listener : participantStateListeners) {
                listener.onParticipantMediaChannelsChanged(conferenceId, nickname, channels);
            }
        }

        @Override
        public void onParticipantJoined(String conferenceId, String participantId) {
            for(IM800ConferenceSession.ParticipantStateListener listener : participantStateListeners) {
                listener.onParticipantJoined(conferenceId, participantId);
            }
        }

        @Override
        public void onParticipantLeft(String conferenceId, String participantId) {
            for(IM800ConferenceSession.ParticipantStateListener listener : participantStateListeners) {
                listener.onParticipantLeft(conferenceId, participantId);
            }
        }
    }

    /**
     * Adapts an interactor result to a SetParticipantChannelsCallback, passing the owning
     * session's conferenceId first, then this relay's own conferenceId field and the channel list
     * given at construction.
     */
    private static class SetParticipantChannelsResultRelay implements InteractorResultListener<Void> {
        IM800ConferenceSession.SetParticipantChannelsCallback callback;
        String conferenceId;
        List channels;
        M800ConferenceSessionImpl conferenceSession;
        SetParticipantChannelsResultRelay(M800ConferenceSessionImpl conferenceSession, IM800ConferenceSession.SetParticipantChannelsCallback callback, String conferenceId, List channels) {
            this.conferenceSession = conferenceSession;
            this.callback = callback;
            this.conferenceId = conferenceId;
            this.channels = channels;
        }
        @Override
        public void onSuccess(Void result) {
            callback.onSuccess(conferenceSession.conferenceId, conferenceId, channels);
        }

        @Override
        public void onFailure(M800ConferenceException exception) {
            // On failure, the conference error carried by the exception is passed to onError.
            callback.onError(conferenceSession.conferenceId,
                    conferenceId, channels, exception.getM800ConferenceError());
        }
    }
}
