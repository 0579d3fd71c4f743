package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.ConferenceSessionParticipantsManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.session.ParticipantAvailableEvent;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

import java.util.ArrayList;
import java.util.List;

public class ParticipantAvailableInteractor extends EventInteractor<ParticipantAvailableEvent, ParticipantAvailableInteractor.Result> {

    private ConferenceSessionParticipantsManager participantsManager;
    private DbMediaChannelManager mediaChannelManager;

    /**
     * The participants manager comes from the caller, not from the provider, so each instance
     * works on the manager it was built with.
     */
    public ParticipantAvailableInteractor(ConferenceSessionParticipantsManager participantsManager,
                                          InteractorDependenciesProvider provider) {
        super(provider);

        this.participantsManager = participantsManager;
        this.mediaChannelManager = provider.getDbMediaChannelManager();
    }

    /**
     * Returns a Result even when nothing changed, with type 0 and the channels that were compared.
     */
    @Override
    protected Result handleEvent(ParticipantAvailableEvent event)
            throws M800ConferenceException {
        Result result;
        List<DomainConferenceMediaChannel> currentChannels =
                participantsManager.getParticipantChannels(event.getParticipantId());
        // Copied so that the addAll fallback below does not modify the event's own list.
        List<DomainConferenceMediaChannel> newChannels = new ArrayList<>(event.getMediaChannels());
        if (newChannels.isEmpty()) {
            // Falls back to the group channels stored for the manager's conference id, not the
            // event's group id.
            newChannels.addAll(mediaChannelManager.getChannels(participantsManager.getConferenceId()));
        }
        // 0: unchanged, 1: participant became available, 2: channels changed
        int changeType = 0;
        // A null list means the manager has no entry for this participant yet, which is the same
        // test ParticipantUnavailableInteractor uses.
        if (currentChannels == null) {
            changeType = 1;
        } else {
            // List equals depends on order: stored [A, B] and new [B, A] give type 2 and rewrite
            // the list.
            if (!currentChannels.equals(newChannels)) {
                changeType = 2;
            }
        }

        if (changeType != 0) {
            // Only a new or changed list is stored, so a type 0 result writes nothing.
            participantsManager.putParticipantChannels(event.getParticipantId(), newChannels);
        }

        result = new Result(changeType, event.getGroupId(), event.getParticipantId(), newChannels);

        return result;
    }

    /**
     * Holds the outcome for the caller. channels is a copy of the list given to the constructor,
     * and a null list becomes an empty one; getChannels returns that copy directly.
     */
    public static class Result {

        private int changeType;
        private String roomId;
        private String jid;
        private List<DomainConferenceMediaChannel> channels = new ArrayList<>();

        public Result(int changeType, String roomId, String jid,
                      List<DomainConferenceMediaChannel> channels) {
            this.changeType = changeType;
            this.roomId = roomId;
            this.jid = jid;
            if (channels != null) {
                this.channels = new ArrayList<>(channels);
            }
        }

        public int getChangeType() {
            return changeType;
        }

        public String getJid() {
            return jid;
        }

        public String getRoomId() {
            return roomId;
        }

        public List<DomainConferenceMediaChannel> getChannels() {
            return channels;
        }
    }
}
