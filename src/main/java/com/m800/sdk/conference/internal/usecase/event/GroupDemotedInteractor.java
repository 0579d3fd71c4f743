/*
 * Clears local conference data for a group whose media has been turned off. On a GroupDemotedEvent
 * it asks the group chat room manager whether media is still enabled. Only when it is not does it
 * delete the group channels, the participant channels, the stored room record and the room's
 * ongoing mark. It returns the same event in both cases.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbConferenceRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.GroupDemotedEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class GroupDemotedInteractor extends EventInteractor<GroupDemotedEvent, GroupDemotedEvent> {

    private static final String TAG = "GroupDemotedInteractor";

    private DbMediaChannelManager mediaChannelManager;
    private DbConferenceRoomManager conferenceRoomManager;
    private GroupChatRoomManager groupChatRoomManager;
    private OnGoingConferenceRoomStore ongoingRoomStore;

    public GroupDemotedInteractor(InteractorDependenciesProvider provider) {
        // Shares the room event executor with ConferenceInfoInteractor, which writes the same room
        // and channel records.
        super(provider.getRoomEventExecutor(), provider);
        this.conferenceRoomManager = provider.getDbConferenceRoomManager();
        this.mediaChannelManager = provider.getDbMediaChannelManager();
        this.ongoingRoomStore = provider.getOnGoingRoomStore();
        this.groupChatRoomManager = provider.getGroupChatRoomManager();
    }

    @Override
    protected GroupDemotedEvent handleEvent(final GroupDemotedEvent event)
            throws M800ConferenceException {
        String roomId = event.getGroupId();
        // Media state is read from the manager, not from the event, so a demotion that arrives
        // after media was enabled again deletes nothing.
        if (!groupChatRoomManager.isMediaEnabled(roomId)) {
            logger.logInfo(TAG, "Group demoted, removing channels for room:" + roomId);

            mediaChannelManager.deleteChannels(roomId);
            mediaChannelManager.deleteParticipantChannels(roomId);
            // Deleting the room record removes the version that ConferenceInfoInteractor compares
            // incoming events against.
            conferenceRoomManager.deleteRoom(roomId);
            ongoingRoomStore.removeRoom(roomId);
        }

        return event;
    }
}
