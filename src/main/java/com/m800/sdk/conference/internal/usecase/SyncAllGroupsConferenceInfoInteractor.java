/*
 * Reconciles local conference info with every group chat room. Rooms with media enabled are
 * synced. Rooms that are no longer media-enabled but still have stored channels trigger a demotion
 * event on the event center. Rooms with neither are skipped.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ChatRoomsSyncedEvent;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.GroupDemotedEvent;

public class SyncAllGroupsConferenceInfoInteractor extends ConferenceInteractor<ChatRoomsSyncedEvent, Void> {

    private final static String TAG = SyncAllGroupsConferenceInfoInteractor.class.getSimpleName();
    private GroupChatRoomManager groupChatRoomManager;
    private ConferenceEventCenter conferenceEventCenter;
    private DbMediaChannelManager dbMediaChannelManager;
    private SyncConferenceInfoManager syncConferenceInfoManager;

    public SyncAllGroupsConferenceInfoInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        groupChatRoomManager = provider.getGroupChatRoomManager();
        conferenceEventCenter = provider.getEventCenter();
        dbMediaChannelManager = provider.getDbMediaChannelManager();
        syncConferenceInfoManager = provider.getSyncConferenceInfoManager();
    }

    @Override
    protected Void perform(ChatRoomsSyncedEvent input) throws M800ConferenceException {
        for (IM800MultiUserChatRoom chatRoom : groupChatRoomManager.getChatRooms()) {
            // Checked once per room, so a cancelled run stops between rooms. It logs error 3014
            // and returns without throwing. Rooms already processed keep their synced state.
            if (Thread.currentThread().isInterrupted()) {
                logError(TAG,
                        3014,
                        R.string.error_failed_to_sync_conference);
                return null;
            }

            // A media-enabled room is always synced, whether or not channels are already stored
            // for it.
            if (groupChatRoomManager.isMediaEnabled(chatRoom.getName())) {
                syncConferenceInfoManager.syncConferenceRoom(chatRoom.getName());

            } else if (dbMediaChannelManager.getChannels(chatRoom.getName()).size() > 0) {
                GroupDemotedEvent groupDemotedEvent = new GroupDemotedEvent(chatRoom.getName());
                conferenceEventCenter.publish(groupDemotedEvent);
            }
        }
        return null;
    }
}
