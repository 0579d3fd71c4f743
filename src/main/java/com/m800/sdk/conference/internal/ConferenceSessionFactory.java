/*
 * Creates conference sessions that begin before the call is joined. A call-session factory makes
 * an audio-only pre-join call session and a new participants manager is made for the conference
 * id. Both are then wrapped in an M800ConferenceSessionImpl together with the interactors factory,
 * media-channel mapper, database media-channel manager, group chat room manager and logger. The
 * two public methods differ only in which call-session factory they pass and in the session id and
 * region they supply.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800SDKCallInternalAccessor;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.call.CallSessionFactory;
import com.m800.sdk.conference.internal.call.IncomingCallSessionFactory;
import com.m800.sdk.conference.internal.call.JoinedCallSessionFactory;
import com.m800.sdk.conference.internal.call.PreJoinConferenceCallSession;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.factory.SessionParticipantsManagerFactory;
import com.m800.sdk.conference.internal.model.MediaChannelsMapper;
import com.m800.sdk.conference.internal.util.Logger;

import java.util.EnumSet;

public class ConferenceSessionFactory {

    private M800SDK m800SDK;

    private M800SDKCallInternalAccessor sdkCallAccessor;

    private Logger logger;

    private ConferenceEventCenter conferenceEventCenter;

    private SessionParticipantsManagerFactory sessionParticipantsManagerFactory;

    private InteractorsFactory interactorsFactory;

    private IncomingCallSessionFactory incomingCallSessionFactory;

    private JoinedCallSessionFactory joinedCallSessionFactory;

    private MediaChannelsMapper mediaChannelsMapper;

    private DbMediaChannelManager dbMediaChannelManager;

    private GroupChatRoomManager groupChatRoomManager;

    public ConferenceSessionFactory(
            M800SDKCallInternalAccessor sdkCallAccessor,
            M800SDK m800SDK,
            Logger logger,
            ConferenceEventCenter conferenceEventCenter,
            SessionParticipantsManagerFactory sessionParticipantsManagerFactory,
            InteractorsFactory interactorsFactory,
            IncomingCallSessionFactory incomingCallSessionFactory,
            JoinedCallSessionFactory joinedCallSessionFactory,
            MediaChannelsMapper mediaChannelsMapper,
            DbMediaChannelManager dbMediaChannelManager,
            GroupChatRoomManager groupChatRoomManager
    ) {
        this.sdkCallAccessor = sdkCallAccessor;
        this.m800SDK = m800SDK;
        this.logger = logger;
        this.conferenceEventCenter = conferenceEventCenter;
        this.sessionParticipantsManagerFactory = sessionParticipantsManagerFactory;
        this.interactorsFactory = interactorsFactory;
        this.incomingCallSessionFactory = incomingCallSessionFactory;
        this.joinedCallSessionFactory = joinedCallSessionFactory;
        this.mediaChannelsMapper = mediaChannelsMapper;
        this.dbMediaChannelManager = dbMediaChannelManager;
        this.groupChatRoomManager = groupChatRoomManager;
    }

    /**
     * Passes its parameters through, except mediaChannelsMapper, which comes from the field. Every
     * caller in this class passes the matching fields, so the result is the same as using the
     * fields directly.
     */
    private ConferenceSessionInternal createSessionInternal(
            String conferenceId,
            String sessionId,
            InternalCallSession session,
            InteractorsFactory interactorsFactory,
            ConferenceSessionParticipantsManager participantsManager,
            DbMediaChannelManager dbMediaChannelManager,
            GroupChatRoomManager groupChatRoomManager,
            Logger logger) {
        return new M800ConferenceSessionImpl(
                conferenceId,
                sessionId,
                session,
                interactorsFactory,
                participantsManager,
                mediaChannelsMapper,
                dbMediaChannelManager,
                groupChatRoomManager,
                logger
        );
    }

    private ConferenceSessionInternal createPreJoinSession(
            String conferenceId,
            String sessionId,
            String region,
            CallSessionFactory<? extends PreJoinConferenceCallSession> sessionCreator) {
        // Only AUDIO is requested when the call session is created. The region goes to the
        // call-session factory, but sessionId does not.
        PreJoinConferenceCallSession session = sessionCreator.createSession(conferenceId, region, EnumSet.of(IM800CallSession.Media.AUDIO));

        // A new participants manager is created on every call, so each session gets participant
        // state separate from any earlier session for the same conference.
        ConferenceSessionParticipantsManager participantsManager = sessionParticipantsManagerFactory.createConferenceSessionParticipantsManager(conferenceId);
        return createSessionInternal(conferenceId, sessionId, session, interactorsFactory, participantsManager, dbMediaChannelManager, groupChatRoomManager, logger);
    }

    /**
     * Joined sessions are created with both session id and region null.
     */
    public ConferenceSessionInternal createJoinedSession(String conferenceId) {
        // Example: createJoinedSession("c1") asks joinedCallSessionFactory for an audio-only
        // session with conference "c1" and region null, and the wrapper is built with a null
        // session id.
        return createPreJoinSession(conferenceId, null, null, joinedCallSessionFactory);
    }

    /**
     * Parameter order differs from createPreJoinSession: region comes before sessionId here,
     * after it there.
     */
    public ConferenceSessionInternal createIncomingSession(String conferenceId, String region, String sessionId) {
        // Example: createIncomingSession("c1", "r1", "s1") calls createPreJoinSession("c1", "s1",
        // "r1", ...), so the call-session factory gets "c1" and "r1" and only the wrapper receives
        // "s1".
        return createPreJoinSession(conferenceId, sessionId, region, incomingCallSessionFactory);
    }
}
