package com.m800.sdk.conference.internal.usecase.event.notification;

import com.m800.sdk.conference.internal.event.notification.NotificationEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;
import com.m800.sdk.conference.internal.usecase.event.EventInteractor;

/**
 * Handling notification from server.
 */
public abstract class NotificationEventInteractor<Event extends NotificationEvent, R> extends EventInteractor<Event, R> {
    /**
     * Hands the provider's room event executor to EventInteractor, so every notification
     * interactor gets it from the same source.
     */
    public NotificationEventInteractor(InteractorDependenciesProvider dependenciesProvider) {
        super(dependenciesProvider.getRoomEventExecutor(), dependenciesProvider);
    }
}
