/*
 * Starts a full conference room sync when a group gains media and no channels are stored for it
 * yet; if any channel is already stored, it does nothing. It returns null.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.GroupPromotedEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class GroupPromotedInteractor extends EventInteractor<GroupPromotedEvent, GroupPromotedEvent> {

    private SyncConferenceInfoManager syncConferenceInfoManager;
    private DbMediaChannelManager mediaChannelManager;

    public GroupPromotedInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        this.mediaChannelManager = provider.getDbMediaChannelManager();
        this.syncConferenceInfoManager = provider.getSyncConferenceInfoManager();
    }

    @Override
    protected GroupPromotedEvent handleEvent(GroupPromotedEvent event)
            throws M800ConferenceException {
        // A size of 0 means nothing is stored for the group, so the sync fetches it; a list of one
        // or more channels skips the sync.
        if (mediaChannelManager.getChannels(event.getGroupId()).size() == 0) {
            syncConferenceInfoManager.syncConferenceRoom(event.getGroupId());
        }
        return null;
    }
}
