/*
 * Joins an existing conference session through a fixed sequence of steps. First it checks that the
 * session may join and registers it for events. Then it syncs room info if needed, looks up SBC
 * connection info (cached or requested from the server), and builds a call engine configuration
 * from it. Next it starts the engine and swaps in an outgoing audio call session. The last step,
 * dialing on the main thread, is posted there. Between these steps it checks whether the session
 * has ended. Errors after the join checks are set on the session through reportError, not thrown,
 * so perform returns null on every path.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SbcInfo;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.call.CallManager;
import com.m800.sdk.conference.internal.call.GsmManager;
import com.m800.sdk.conference.internal.call.OutgoingCallSessionFactory;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;
import com.m800.sdk.conference.internal.service.iq.response.data.SbcConnection;
import com.m800.sdk.conference.internal.service.iq.response.data.SbcInfoResponse;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;
import com.elvavo.channel.packet.ElvavoResponse;

import java.util.EnumSet;

public class JoinConferenceInteractor extends ConferenceInteractor<String, Void> {

    private final static String TAG = JoinConferenceInteractor.class.getSimpleName();

    private CallManager callManager;
    private SbcInfoManager sbcInfoManager;
    private MimsService mimsService;
    private IQRequestFactory iqRequestFactory;
    private ConferenceEventCenter conferenceEventCenter;
    private OutgoingCallSessionFactory outgoingCallSessionFactory;
    private ConferenceSessionManager conferenceSessionManager;
    private ConferenceConfiguration conferenceConfiguration;
    private SyncConferenceInfoManager syncConferenceInfoManager;
    private GroupChatRoomManager groupChatRoomManager;
    private GsmManager gsmManager;
    private MainThreadExecutor mainThreadExecutor;
    private DbMediaChannelManager dbMediaChannelManager;
    private M800SDK m800Sdk;

    public JoinConferenceInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        outgoingCallSessionFactory = provider.getOutgoingCallSessionFactory();
        callManager = provider.getCallManager();
        sbcInfoManager = provider.getSbcInfoManager();
        mimsService = provider.getMimsService();
        iqRequestFactory = provider.getIQRequestFactory();
        conferenceEventCenter = provider.getEventCenter();
        groupChatRoomManager = provider.getGroupChatRoomManager();
        mainThreadExecutor = provider.getMainThreadExecutor();
        dbMediaChannelManager = provider.getDbMediaChannelManager();

        outgoingCallSessionFactory = provider.getOutgoingCallSessionFactory();
        conferenceSessionManager = provider.getSessionManager();
        conferenceConfiguration = provider.getConfiguration();
        syncConferenceInfoManager = provider.getSyncConferenceInfoManager();
        gsmManager = provider.getGsmManager();
        m800Sdk = provider.getSdkInternal().getSDK();
    }

    /**
     * An unknown conference id yields a null session. checkJoinable then returns false, and
     * nothing is reported or started.
     */
    @Override
    protected Void perform(final String conferenceId) throws M800ConferenceException {
        final ConferenceSessionInternal conferenceSession = conferenceSessionManager.getSession(conferenceId);

        boolean canJoin = checkJoinable(conferenceSession);
        if (!canJoin) {
            return null;
        }

        // Local media is enabled and the session registered for conference events before any
        // network work, so it sees the room's updates even if later steps fail.
        conferenceSession.setLocalMediaEnabled(true);
        conferenceEventCenter.addListener(conferenceSession);

        // The wrapped session is captured before it is replaced further down. The ended checks
        // below watch this original session.
        InternalCallSession callSession = conferenceSession.getWrappedSession();

        // GSM listening starts before any network work. It is not stopped again on the early
        // returns below.
        gsmManager.startListening();

        // The room is synced when media is not enabled locally or no channels are stored for it.
        // Either gap means the local room info cannot be relied on for the join.
        if (!groupChatRoomManager.isMediaEnabled(conferenceId) ||
                dbMediaChannelManager.getChannels(conferenceId).size() == 0) {
            syncConferenceInfoManager.syncConferenceRoom(conferenceId);
        }

        SbcInfo sbcInfo = null;

        // Failing to get SBC info is not fatal. The exception is only logged, and with sbcInfo
        // null the code falls back to the helper configuration and a null region.
        try {
            sbcInfo = querySbcInfo(conferenceId);
        } catch (M800ConferenceException e) {
            logger.logException(TAG, e);
        }

        // The session may have ended while the sync and SBC query ran. In that case stop here
        // rather than start the engine.
        if (callSession.isEnded()) {
            return null;
        }

        M800CallEngineConfiguration configuration;

        if (sbcInfo != null) {
            // The session takes the session id that querySbcInfo read from the response.
            conferenceSession.setConferenceSessionId(sbcInfo.getSessionId());
            // The SBC allocations are layered onto the accessor configuration. If no accessor
            // configuration is available, the join stops with error 3012 before the engine starts.
            M800CallEngineConfiguration callConfig = callManager.getAccessorConfiguration();
            if (callConfig == null) {
                reportError(conferenceSession,
                        exceptionFactory.createException(3012,
                                R.string.error_build_call_configuration_failed));
                return null;
            }
            configuration = new M800CallEngineConfiguration.Builder(callConfig)
                    .setAllocations(sbcInfo.getAllocations())
                    .build();
        } else {
            configuration = callManager.getHelperConfiguration();
        }

        try {
            // If the engine fails to start, it is stopped again, so a partly started engine is not
            // left running, and error 3015 is reported on the session.
            callManager.startEngine(configuration);

        } catch (CallManager.CallException e) {
            callManager.stopEngine();
            reportError(conferenceSession,
                    exceptionFactory.createException(3015,
                            R.string.error_cannot_start_call_engine));
            return null;
        }

        // Checked again after starting. If the session ended in the meantime, the just-started
        // engine is stopped again.
        if (callSession.isEnded()) {
            callManager.stopEngine();
            return null;
        }

        // The join is placed as an audio-only outgoing call. The region comes from the SBC info,
        // or is null when the query failed.
        conferenceSession.replaceSession(outgoingCallSessionFactory.createSession(
                conferenceId,
                sbcInfo != null ? sbcInfo.getRegion() : null,
                EnumSet.of(IM800CallSession.Media.AUDIO)));

        // Dialing runs on the main thread and passes the call manager's ICE setting. The call
        // itself begins only after perform has returned.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                conferenceSession.dial(callManager.isIceEnabled());
            }
        });

        return null;
    }

    /**
     * Reads the SBC info cached for this conference. If none is cached, it sends a join request,
     * builds SbcInfo from the reply and caches it, so later joins of the same conference skip the
     * request until the entry is cleared. A service failure becomes error 3005 with its cause. A
     * missing body or an empty connection list becomes error 100.
     */
    private SbcInfo querySbcInfo(String conferenceId) throws M800ConferenceException {
        SbcInfo sessionInfo = sbcInfoManager.getSbcInfo(conferenceId);
        if (sessionInfo == null) {
            SbcInfoResponse sbcInfoResponse = null;
            try {
                final ConferenceRequest iq = iqRequestFactory.createJoinConferenceRequest(conferenceId);
                // The join request waits up to 10000 ms, that is 10 seconds, for its reply.
                iq.setCustomTimeout(10000L);
                ElvavoResponse iqResponse = mimsService.sendIQ(iq).getResponse(ElvavoResponse.class);
                if (iqResponse.getBody() != null) {
                    sbcInfoResponse = iqResponse.getBodyAs(SbcInfoResponse.class);
                }
            } catch (MimsServiceException e) {
                logger.logWithException(TAG, e.getMessage(), e);
                throw exceptionFactory.createExceptionWithCause(
                        3005,
                        R.string.error_query_sbc_info,
                        e);
            }
            if (sbcInfoResponse == null ||
                    sbcInfoResponse.getSbcConnections() == null ||
                    sbcInfoResponse.getSbcConnections().isEmpty()) {
                throw exceptionFactory.createException(
                        100,
                        R.string.error_empty_response);
            }
            String region = sbcInfoResponse.getRegion();
            // When the reply lists several connections, only the first is used for the
            // allocations.
            SbcConnection allocation = sbcInfoResponse.getSbcConnections().get(0);

            sessionInfo = new SbcInfo.Builder()
                    .setRegion(region)
                    .setSessionId(sbcInfoResponse.getSessionId())
                    .addAllAllocations(
                            allocation.getAddress(),
                            allocation.getPort(),
                            allocation.getProtocol())
                    .build();
            sbcInfoManager.setSbcInfo(conferenceId, sessionInfo);
        }

        return sessionInfo;
    }

    /**
     * Decides whether the session may join. A null or ended session returns false without
     * reporting anything. Otherwise the checks run in order and the first that matches is
     * reported. For example, if another call is in progress and this session is already active,
     * error 3006 is reported, not 3020. The participant check is strict, so with a maximum of 10,
     * a session with exactly 10 participants may still join.
     */
    private boolean checkJoinable(final ConferenceSessionInternal conferenceSession) {
        M800ConferenceException exception = null;
        if (conferenceSession == null) {
            return false;
        }

        if (conferenceSession.isEnded()) {
            return false;
        }

        if (callManager.hasSession()) {
            exception = exceptionFactory.createException(3006,
                    R.string.error_call_rejected_busy);
        } else if (conferenceSession.isActive()) {
            exception = exceptionFactory.createException(3020,
                    R.string.error_has_joined_already);
        } else if (conferenceSessionManager.hasActiveSession()) {
            exception = exceptionFactory.createException(3022,
                    R.string.error_has_joined_another_room);
        } else if (!groupChatRoomManager.isParticipantActive(conferenceSession.getConferenceId(),
                m800Sdk.getUserJID())) {
            // user account is not member of the conference
            exception = exceptionFactory.createException(3024,
                    R.string.error_not_group_member);
        } else if (conferenceSession.getParticipants().size() > conferenceConfiguration.getMaxParticipants()) {
            // cannot join the conference if current participant count is more than max number of participants
            exception = exceptionFactory.createException(3003,
                    R.string.error_exceed_participant_limit);
        }

        if (exception != null) {
            reportError(conferenceSession, exception);
            return false;
        }
        return true;
    }

    /**
     * Errors reach the session through setError on the main thread. An error found after the
     * session has ended is dropped.
     */
    private void reportError(final ConferenceSessionInternal conferenceSession,
            final M800ConferenceException exception) {
        // No error is set once the session has ended, so a late failure does not overwrite the
        // state of an ended call.
        if (conferenceSession.isEnded()) {
            return;
        }

        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                conferenceSession.setError(exception.getM800ConferenceError());
            }
        });
    }
}
