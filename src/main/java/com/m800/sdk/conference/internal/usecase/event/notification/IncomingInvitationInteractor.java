/*
 * Turns an incoming conference invitation into a new incoming session for the room. The steps run
 * in a fixed order: reject a room that already has a session, sync group info if the user is not
 * known as an active member, and require active membership. It then marks the room ongoing,
 * publishing an activity event the first time, and stores the SBC info. It refuses if any session
 * is already active, and finally creates, registers and returns the session. Each refusal throws
 * an M800ConferenceException, and earlier steps keep their effects. A room can therefore end up
 * ongoing with SBC info stored but no session.
 */
package com.m800.sdk.conference.internal.usecase.event.notification;

import com.m800.sdk.M800SDK;
import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceSessionFactory;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.event.ConferenceActiveEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.notification.IncomingInvitationEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IncomingInvitationInteractor extends NotificationEventInteractor<IncomingInvitationEvent, ConferenceSessionInternal> {
    private ConferenceSessionManager conferenceSessionManager;
    private SyncGroupInfoManager syncGroupInfoManager;
    private OnGoingConferenceRoomStore onGoingConferenceRoomStore;
    private SbcInfoManager sbcInfoManager;
    private GroupChatRoomManager groupChatRoomManager;
    private ConferenceEventCenter conferenceEventCenter;
    private ConferenceSessionFactory conferenceSessionFactory;
    private InternalCallSessionStateListener internalCallSessionStateListener;
    private M800SDK sdk;
    /**
     * Executor handed to the group-info sync.
     */
    private Executor executor;

    public IncomingInvitationInteractor(InteractorDependenciesProvider dependenciesProvider) {
        super(dependenciesProvider);
        this.groupChatRoomManager = dependenciesProvider.getGroupChatRoomManager();
        this.sbcInfoManager = dependenciesProvider.getSbcInfoManager();
        this.onGoingConferenceRoomStore = dependenciesProvider.getOnGoingRoomStore();
        this.conferenceSessionManager = dependenciesProvider.getSessionManager();
        this.syncGroupInfoManager = dependenciesProvider.getSyncGroupInfoManager();
        this.conferenceSessionFactory = dependenciesProvider.getSessionFactory();
        this.conferenceEventCenter = dependenciesProvider.getEventCenter();
        this.internalCallSessionStateListener = dependenciesProvider.getCallSessionStateListener();
        this.sdk = dependenciesProvider.getSdkInternal().getSDK();
        this.executor = dependenciesProvider.getExecutorService();
    }

    @Override
    protected ConferenceSessionInternal handleEvent(IncomingInvitationEvent notificationEvent) throws M800ConferenceException {
        String roomJID = notificationEvent.getGroupId();

        //ignore duplicated ones.
        if (conferenceSessionManager.getSession(roomJID) != null) {
            // A repeat invitation for a room that already has a session is refused rather than
            // replacing it. The existing session and its listener registration stay as they are.
            throw exceptionFactory.createExceptionWithMessage("handled this incoming notification already");
        }

        //Sync the group info when the room or the user's membership in it is not known locally.
        if (!groupChatRoomManager.hasChatRoom(roomJID) || !groupChatRoomManager.isParticipantActive(roomJID, sdk.getUserJID())) {
            try {
                // Waits at most 5000 ms on the returned future, so a slow sync ends in a timeout
                // instead of holding this handler indefinitely.
                syncGroupInfoManager.syncGroupInfo(roomJID, executor, null).get(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Interruption, a failed sync and a timeout all map to this same message-only
                // exception.
                throw exceptionFactory.createExceptionWithMessage("group syn fail, cannot handle this incoming notification");
            }
        }

        // Checked again after the sync, since the sync may have changed the room or the user's
        // membership.
        if (!groupChatRoomManager.isParticipantActive(roomJID, sdk.getUserJID())) {
            throw exceptionFactory.createExceptionWithMessage("not a group member, cannot handle this incoming conference call");
        }

        //Notify others, the room becomes ongoing once receives the invitation notification.
        if (!onGoingConferenceRoomStore.isOngoing(roomJID)) {
            // Published only on the room's first transition to ongoing, so repeated invitations
            // for an ongoing room raise no extra ConferenceActiveEvent.
            conferenceEventCenter.publish(new ConferenceActiveEvent(roomJID));
            onGoingConferenceRoomStore.addRoom(roomJID);
        }

        // Stored before the active-session check, so the room keeps the invitation's SBC info even
        // when the user is refused below.
        sbcInfoManager.setSbcInfo(roomJID, notificationEvent.getSbcInfo());

        if (conferenceSessionManager.hasActiveSession()) {
            // Error 3022. The duplicate check above already excluded a session for this room, so
            // any active session belongs to another room.
            throw exceptionFactory.createException(3022, R.string.error_has_joined_another_room);
        }

        // Built from the room JID, the invitation's SBC region and the server's session id. Later
        // notifications are compared against that session id by checkNotOldEvent and
        // ConferenceTerminatedInteractor.
        ConferenceSessionInternal session = conferenceSessionFactory.createIncomingSession(
                roomJID,
                notificationEvent.getSbcInfo().getRegion(),
                notificationEvent.getSessionId());
        // The manager entry is what makes a repeat invitation for this room fail the duplicate
        // check at the top.
        conferenceSessionManager.putSession(roomJID, session);
        internalCallSessionStateListener.addSession(session);

        // Unlike the other notification interactors, which return the event, this one returns the
        // new session.
        return session;
    }
}
