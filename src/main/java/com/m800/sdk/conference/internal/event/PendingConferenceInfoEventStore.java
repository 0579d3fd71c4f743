/*
 * Buffers ConferenceInfoEvents in arrival order, keyed by group id, until a caller drains a group.
 * add and drain lock the same map, so a drain returns everything added before it and removes that
 * group's entry, and later adds start a fresh queue.
 */
package com.m800.sdk.conference.internal.event;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Holds pending ConferenceInfoEvents per group until they are drained.
 */
public class PendingConferenceInfoEventStore {
    private final Map<String, Queue<ConferenceInfoEvent>> pendingByGroup =
            new HashMap<>();

    public void add(ConferenceInfoEvent conferenceInfoEvent) {
        String groupId = conferenceInfoEvent.getGroupId();
        synchronized (pendingByGroup) {
            if (pendingByGroup.get(groupId) == null) {
                pendingByGroup.put(groupId, new ArrayDeque<ConferenceInfoEvent>());
            }
            pendingByGroup.get(groupId).add(conferenceInfoEvent);
        }
    }

    public Queue<ConferenceInfoEvent> drain(String groupId) {
        Queue<ConferenceInfoEvent> conferenceInfoEvents = new ArrayDeque<>();
        synchronized (pendingByGroup) {
            // An unknown group, or one already drained, yields an empty queue rather than null.
            if (pendingByGroup.get(groupId) != null) {
                conferenceInfoEvents.addAll(pendingByGroup.get(groupId));
                pendingByGroup.remove(groupId);
            }
        }
        return conferenceInfoEvents;
    }
}
