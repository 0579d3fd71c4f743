/*
 * Turns push notifications into conference events. After start registers a listener with the
 * management object, each notification is offered to a fixed set of five mappers. The first event
 * any of them produces is published to the event center.
 */
package com.m800.sdk.conference.internal.service;

import com.m800.sdk.IM800Management;
import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.service.notification.CallTerminatedNotificationEventMapper;
import com.m800.sdk.conference.internal.service.notification.ConferenceTerminatedEventMapper;
import com.m800.sdk.conference.internal.service.notification.IncomingInvitationEventMapper;
import com.m800.sdk.conference.internal.service.notification.InvitationAnsweredEventMapper;
import com.m800.sdk.conference.internal.service.notification.MissedInvitationEventMapper;
import com.m800.sdk.conference.internal.service.notification.NotificationEventMapper;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.notification.M800PushNotification;

import java.util.HashSet;
import java.util.Set;

public class ConferenceNotificationService {

    private static final String TAG = ConferenceNotificationService.class.getSimpleName();

    private IM800Management management;
    private ConferenceConfiguration configuration;
    private Logger logger;
    private ConferenceEventCenter eventCenter;
    /**
     * This is a HashSet, so mappers are tried in hash order rather than in the order they are
     * added. If two mappers would match one notification, this code does not fix which one wins.
     */
    private Set<NotificationEventMapper> eventMappers;
    private Listener listener;
    private boolean started;

    public ConferenceNotificationService(IM800Management management,
                                         ConferenceEventCenter eventCenter,
                                         ConferenceConfiguration configuration,
                                         Logger logger) {

        this.eventCenter = eventCenter;
        this.logger = logger;
        listener = new Listener();
        this.management = management;
        this.configuration = configuration;

        eventMappers = new HashSet<>();
        eventMappers.add(new IncomingInvitationEventMapper());
        eventMappers.add(new CallTerminatedNotificationEventMapper());
        eventMappers.add(new ConferenceTerminatedEventMapper());
        eventMappers.add(new InvitationAnsweredEventMapper());
        eventMappers.add(new MissedInvitationEventMapper());
    }

    /**
     * Registers the listener only once, and repeated calls do nothing. Nothing in this class
     * resets started, so the listener stays registered.
     */
    public void start() {
        if (!started) {
            started = true;
            management.addPushNotificationListener(listener);
        }
    }

    void handlePushNotification(M800PushNotification pushNotification) {
        logger.logInfo(TAG, "pushNotification:" + pushNotification.getBody());

        ConferenceEvent event = null;

        // Stops at the first non-null event, so a notification yields at most one published event.
        for (NotificationEventMapper eventMapper : eventMappers) {
            try {
                event = eventMapper.toConferenceEvent(pushNotification);

                if (event != null) {
                    eventCenter.publish(event);
                    break;
                }
            } catch (Exception e) {
                logger.logException(TAG, e);
            }
        }
    }

    private class Listener implements IM800Management.M800PushNotificationListener {

        @Override
        public boolean onPushNotification(M800PushNotification pushNotification) {
            handlePushNotification(pushNotification);
            // Returns false for every notification, after handling it on the caller's thread.
            return false;
        }
    }
}
