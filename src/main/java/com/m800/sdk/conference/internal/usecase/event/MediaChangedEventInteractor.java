/*
 * Turns a media changed event into a demotion or promotion event for the same group. When
 * isEnabled is false it publishes GroupDemotedEvent; otherwise it publishes GroupPromotedEvent.
 * These are the event types GroupDemotedInteractor and GroupPromotedInteractor take.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.GroupDemotedEvent;
import com.m800.sdk.conference.internal.event.GroupPromotedEvent;
import com.m800.sdk.conference.internal.event.MediaChangedEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class MediaChangedEventInteractor extends EventInteractor<MediaChangedEvent, Void> {
    private ConferenceEventCenter eventCenter;

    public MediaChangedEventInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        eventCenter = provider.getEventCenter();
    }

    @Override
    protected Void handleEvent(MediaChangedEvent event)
            throws M800ConferenceException {
        String roomId = event.getGroupId();
        if (!event.isEnabled()) {
            eventCenter.publish(new GroupDemotedEvent(roomId));
        } else {
            eventCenter.publish(new GroupPromotedEvent(roomId));
        }

        return null;
    }
}
