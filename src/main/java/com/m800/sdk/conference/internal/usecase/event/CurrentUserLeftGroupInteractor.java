/*
 * Ends the local conference for a room after the current user leaves its group. Using the user's
 * JID from the SDK, it checks that the group no longer lists the user as active. If so, it posts
 * terminate for that room's session, if one exists, to the main thread and publishes a
 * ConferenceTerminatedEvent with a null second argument. When no session exists only the event is
 * published, and when the user is still active nothing happens.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.M800SDK;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.CurrentUserLeftGroupEvent;
import com.m800.sdk.conference.internal.event.notification.ConferenceTerminatedEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

public class CurrentUserLeftGroupInteractor extends EventInteractor<CurrentUserLeftGroupEvent, Void> {

    private ConferenceEventCenter eventCenter;
    private ConferenceSessionManager conferenceSessionManager;
    private M800SDK sdk;
    private GroupChatRoomManager groupChatRoomManager;
    /**
     * Lets session.terminate run on the main thread instead of the event executor this interactor
     * runs on.
     */
    private MainThreadExecutor mainThreadExecutor;

    public CurrentUserLeftGroupInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        eventCenter = provider.getEventCenter();
        conferenceSessionManager = provider.getSessionManager();
        sdk = provider.getSdkInternal().getSDK();
        groupChatRoomManager = provider.getGroupChatRoomManager();
        mainThreadExecutor = provider.getMainThreadExecutor();
    }

    @Override
    protected Void handleEvent(CurrentUserLeftGroupEvent event)
            throws M800ConferenceException {
        final String roomId = event.getGroupId();
        // Proceeds only if groupChatRoomManager no longer reports the current user as active in
        // the room. Otherwise the event is ignored.
        if (!groupChatRoomManager.isParticipantActive(roomId, sdk.getUserJID())) {
            ConferenceSessionInternal session = conferenceSessionManager.getSession(roomId);
            if (session != null) {
                // terminate is posted to the main thread. The termination event below is published
                // without waiting for it.
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // session is effectively final, which is what allows the anonymous
                        // Runnable to capture it.
                        session.terminate();
                    }
                });
            }
            eventCenter.publish(new ConferenceTerminatedEvent(roomId, null));
        }
        return null;
    }
}
