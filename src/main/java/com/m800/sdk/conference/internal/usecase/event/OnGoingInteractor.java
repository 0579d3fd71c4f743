/*
 * Marks a group's conference as ongoing when an ongoing notification arrives. If the group chat
 * room is not known locally, it first runs a group sync and blocks up to 3000 ms for it. Failure,
 * interruption or timeout aborts with an exception from exceptionFactory. After that, it publishes
 * a ConferenceActiveEvent and adds the room to the ongoing store only when the room is not already
 * marked, so repeated notifications for one room publish once.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.event.ConferenceActiveEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.OngoingConferenceEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;
import com.m800.sdk.conference.internal.usecase.event.notification.NotificationEventInteractor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OnGoingInteractor extends NotificationEventInteractor<OngoingConferenceEvent, Void> {
    private ConferenceEventCenter eventCenter;
    private OnGoingConferenceRoomStore ongoingRoomStore;
    private GroupChatRoomManager groupChatRoomManager;
    private SyncGroupInfoManager syncGroupInfoManager;

    /**
     * The general event executor, passed to the group sync as the thread it works on.
     */
    private Executor executor;

    public OnGoingInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        this.eventCenter = provider.getEventCenter();
        this.ongoingRoomStore = provider.getOnGoingRoomStore();
        this.groupChatRoomManager = provider.getGroupChatRoomManager();
        this.executor = provider.getEventExecutor();
        this.syncGroupInfoManager = provider.getSyncGroupInfoManager();
    }

    @Override
    protected Void handleEvent(OngoingConferenceEvent event)
            throws M800ConferenceException {
        final String roomId = event.getGroupId();

        // if group not exists yet, we are unable to proceed, do group sync first
        if (!groupChatRoomManager.hasChatRoom(roomId)) {
            try {
                // No callback is given because the outcome is read through the returned future;
                // get only has to complete within 3000 ms, and its value is not used.
                syncGroupInfoManager.syncGroupInfo(roomId, executor, null)
                        .get(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // All three failures end handling with this same message, and the room is not
                // marked ongoing.
                throw exceptionFactory.createExceptionWithMessage("group syn fail, cannot handle this incoming " +
                        "notification");
            }
        }

        if (!ongoingRoomStore.isOngoing(roomId)) {
            eventCenter.publish(new ConferenceActiveEvent(roomId));
            ongoingRoomStore.addRoom(roomId);
        }
        return null;
    }
}
