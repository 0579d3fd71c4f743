/*
 * Applies a versioned conference info event for a group to local storage and publishes change
 * events when the stored channels differ. handleEvent compares the event version with the stored
 * room version and drops older events. When the group is not known yet, it parks the event in the
 * pending store and starts a group sync; a successful sync republishes the parked events through
 * the event center. For an accepted event it records the new version and replaces the group's
 * channels if they changed. It then filters each active participant's channels by the group's
 * channel types and replaces any participant list that changed.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.database.ConferenceDbException;
import com.m800.sdk.conference.internal.database.DbConferenceRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.ConferenceInfoEvent;
import com.m800.sdk.conference.internal.event.GroupChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.ParticipantPresetChannelsChangedEvent;
import com.m800.sdk.conference.internal.event.PendingConferenceInfoEventStore;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

public class ConferenceInfoInteractor extends EventInteractor<ConferenceInfoEvent, Void> {
    private static final String TAG = "ConferenceInfoInteractor";

    private DbMediaChannelManager mediaChannelManager;
    private DbConferenceRoomManager conferenceRoomManager;
    private GroupChatRoomManager groupChatRoomManager;
    private ConferenceEventCenter eventCenter;
    private IQRequestFactory iqRequestFactory;
    private MimsService mimsService;
    private SyncGroupInfoManager syncGroupInfoManager;
    private Executor executor;
    private SyncConferenceInfoManager syncConferenceInfoManager;
    private PendingConferenceInfoEventStore pendingEventStore;

    public ConferenceInfoInteractor(InteractorDependenciesProvider provider) {
        // Runs on the room event executor instead of the general event executor used by the
        // one-argument constructor.
        super(provider.getRoomEventExecutor(), provider);
        this.mediaChannelManager = provider.getDbMediaChannelManager();
        this.conferenceRoomManager = provider.getDbConferenceRoomManager();
        this.groupChatRoomManager = provider.getGroupChatRoomManager();
        this.eventCenter = provider.getEventCenter();
        this.pendingEventStore = provider.getPendingConferenceInfoEventStore();
        // The general event executor, which is handed to the group sync in ensureGroupReady; this
        // interactor itself runs on the room executor given to super.
        this.executor = provider.getEventExecutor();
        this.mimsService = provider.getMimsService();
        this.iqRequestFactory = provider.getIQRequestFactory();
        this.syncGroupInfoManager = provider.getSyncGroupInfoManager();
        this.syncConferenceInfoManager = provider.getSyncConferenceInfoManager();
    }

    /**
     * Drains every event parked for groupId and republishes each one whose group now exists, so it
     * can be handled again. An event whose group is still missing is only logged; drain has
     * already taken it out of the store, so it is not retried.
     */
    private void processPendingEvents(String groupId) {
        Queue<ConferenceInfoEvent> pendingEvents = pendingEventStore.drain(groupId);
        // peek returns null on an empty queue, so the loop ends once every drained event is
        // polled, and an empty drain does nothing.
        while (pendingEvents.peek() != null) {
            final ConferenceInfoEvent event = pendingEvents.poll();
            if (event.checkGroupExists(groupChatRoomManager, logger)) {
                eventCenter.publish(event);
            } else {
                logger.logInfo(TAG,
                        "Still cannot process conference info version:" + event.getVersion() + " roomId:" + event.getGroupId());
            }
        }
    }

    @Override
    protected Void handleEvent(ConferenceInfoEvent event)
            throws M800ConferenceException {
        final String groupId = event.getGroupId();
        final int timelineTo = event.getVersion();

        // The value compared here is the one stored by createRoom for the last accepted event of
        // this group.
        int roomVersion = conferenceRoomManager.getRoomVersion(groupId);
        logger.logInfo(TAG, "Received update of conference group:" + groupId + " from:" + roomVersion + " to:" + timelineTo);

        // An older count than the stored version is ignored. An equal count is applied again, so a
        // repeat of the latest version still refreshes the channels.
        if (timelineTo >= roomVersion) {
            logger.logInfo(TAG, "Process conference group update now:" + groupId + " from:" + roomVersion + " to:" + timelineTo);

            // On false the event is parked and the stored version is left unchanged, so a replay
            // later compares against the old value.
            if (!ensureGroupReady(event)) {
                return null;
            }

            // A gap larger than one triggers a full room sync. For example, stored 5 and received
            // 8 means 6 and 7 never arrived. Events where isFullState() is true skip this check.
            if (!event.isFullState() && timelineTo - roomVersion > 1) {
                //we missed some messages
                logger.logInfo(TAG, "missed some old messages update, sync conference now.");
                // The sync is started, but the current event is still applied below, so the stored
                // version moves straight to timelineTo.
                syncConferenceInfoManager.syncConferenceRoom(event.getGroupId());
            }

            // Records timelineTo for the group; the next event's getRoomVersion call reads it, and
            // anything lower is dropped.
            conferenceRoomManager.createRoom(groupId, timelineTo);

            // Group channels are saved before participants are handled because
            // updateParticipantChannels reads them back from the database as the allowed set.
            updateChannels(event);
            updateParticipantChannels(event);
        } else {
            return null;
        }

        return null;
    }

    /**
     * Returns true when the group exists. Otherwise it parks the event, starts a group sync and
     * returns false. On a successful sync, all events parked for the group are processed. On a
     * failed sync they stay in the store until a later successful sync drains them.
     */
    private boolean ensureGroupReady(ConferenceInfoEvent event) {
        final String groupId = event.getGroupId();

        if (!event.checkGroupExists(groupChatRoomManager, logger)) {
            logger.logInfo(TAG, "group not ready, sync group:" + groupId);

            // Added before the sync starts, so the callback's drain finds it even if the sync
            // finishes right away.
            pendingEventStore.add(event);

            syncGroupInfoManager.syncGroupInfo(groupId, executor, new SyncGroupInfoManager.SyncGroupInfoCallback() {
                @Override
                public void onSyncFinished(boolean success) {
                    if (success) {
                        logger.logInfo(TAG, "handle the event again");
                        processPendingEvents(groupId);
                    }
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Replaces the stored group channels with the event's list when they differ, then publishes a
     * GroupChannelsChangedEvent. A null list in the event leaves storage alone and publishes
     * nothing. The test is size plus containsAll, so order is ignored: stored [A, B] and received
     * [B, A] count as equal, while stored [A, B] and received [A] differ by size.
     */
    private void updateChannels(ConferenceInfoEvent event) {
        final String groupId = event.getGroupId();
        List<DomainConferenceMediaChannel> currentChannel = event.getChannels();
        List<DomainConferenceMediaChannel> dbChannels = mediaChannelManager.getChannels(groupId);

        if (currentChannel != null &&
            (currentChannel.size() != dbChannels.size() || !dbChannels.containsAll(currentChannel))) {
            mediaChannelManager.saveChannels(groupId, currentChannel);

            logger.logInfo(TAG, "Conference changed, room:" + groupId);

            if (currentChannel != null) {
                for (DomainConferenceMediaChannel channel :
                        currentChannel) {
                    logger.logInfo(TAG, "Conference channel is " + channel.getType().getName() + " direction:" + channel.getDirection().getName());
                }
            } else {
                logger.logInfo(TAG, "Conference channel is null.");
            }

            GroupChannelsChangedEvent channelsChangedEvent = new GroupChannelsChangedEvent(groupId, currentChannel);
            eventCenter.publish(channelsChangedEvent);
        }
    }

    /**
     * For each participant in the event that the group reports as active, keeps only the event
     * channels whose type is among the group's stored channels. It compares that list with the
     * participant's stored list and, when they differ, replaces it and publishes a
     * ParticipantPresetChannelsChangedEvent. A null participant set does nothing.
     */
    private void updateParticipantChannels(ConferenceInfoEvent event) {
        final String groupId = event.getGroupId();
        // Read after updateChannels has saved, so it holds this event's group channels whenever
        // the event carried a list.
        List<DomainConferenceMediaChannel> enabledChannels = mediaChannelManager.getChannels(groupId);
        Set<String> participantJids = event.getParticipantIds();

        if (participantJids != null) {
            for (String participantJid : participantJids) {

                // Participants that groupChatRoomManager does not report as active are skipped.
                boolean isEntityInGroup = groupChatRoomManager.isParticipantActive(groupId, participantJid);
                if (!isEntityInGroup) {
                    continue;
                }

                // A database failure for one participant is logged and the loop goes on with the
                // next participant.
                try {
                    List<DomainConferenceMediaChannel> dbParticipantChannels =
                            mediaChannelManager.getParticipantChannels(groupId, participantJid);
                    List<DomainConferenceMediaChannel> currentParticipantChannels = new ArrayList<>();
                    for (DomainConferenceMediaChannel channel :
                            event.getChannelsFor(participantJid)) {
                        boolean isChannelEnabled = false;
                        for (DomainConferenceMediaChannel enabledChannel :
                                enabledChannels) {
                            // Only the type is compared, not the direction. If the group has type
                            // A, a participant channel of type A in any direction is kept, and a
                            // type B channel is dropped.
                            if (enabledChannel.getType() == channel.getType()) {
                                isChannelEnabled = true;
                                break;
                            }
                        }
                        if (isChannelEnabled) {
                            currentParticipantChannels.add(channel);
                        }
                    }

                    // Same order-insensitive size and containsAll test as updateChannels; an empty
                    // filtered list against a non-empty stored one counts as a change.
                    if (dbParticipantChannels.size() != currentParticipantChannels.size() ||
                        !dbParticipantChannels.containsAll(currentParticipantChannels)) {
                        mediaChannelManager.replaceParticipantChannels(groupId, participantJid, currentParticipantChannels);

                        logger.logInfo(TAG, "Conference participant changed, room:" + groupId + " jids: " + participantJid);

                        for (DomainConferenceMediaChannel channel : currentParticipantChannels) {
                            logger.logInfo(TAG, "Conference participant channel is " + channel.getType().getName() + " direction:" + channel.getDirection().getName());
                        }

                        ParticipantPresetChannelsChangedEvent participantPresetChannelsChangedEvent =
                                new ParticipantPresetChannelsChangedEvent(groupId, participantJid, currentParticipantChannels);

                        eventCenter.publish(participantPresetChannelsChangedEvent);
                    }
                } catch (ConferenceDbException e) {
                    logger.logException(TAG, e);
                }
            }
        }
    }
}
