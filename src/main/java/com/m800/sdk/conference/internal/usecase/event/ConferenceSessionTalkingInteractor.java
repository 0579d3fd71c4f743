/*
 * Marks a group's conference as ongoing when a talking event arrives for it. The first such event
 * for a room publishes a ConferenceActiveEvent and adds the room to the ongoing store. Later
 * events for a room already in the store do nothing until the room is removed, which
 * GroupDemotedInteractor does.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.event.ConferenceActiveEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.ConferenceSessionTalkingEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class ConferenceSessionTalkingInteractor extends EventInteractor<ConferenceSessionTalkingEvent, Void> {

    private ConferenceEventCenter eventCenter;
    private OnGoingConferenceRoomStore ongoingRoomStore;

    public ConferenceSessionTalkingInteractor(InteractorDependenciesProvider provider) {
        // Uses the provider's general event executor through the one-argument constructor.
        super(provider);
        ongoingRoomStore = provider.getOnGoingRoomStore();
        eventCenter = provider.getEventCenter();
    }

    @Override
    protected Void handleEvent(ConferenceSessionTalkingEvent event)
            throws M800ConferenceException {
        String roomId = event.getGroupId();
        if (!ongoingRoomStore.isOngoing(roomId)) {
            eventCenter.publish(new ConferenceActiveEvent(event.getGroupId()));
            ongoingRoomStore.addRoom(roomId);
        }
        return null;
    }
}
