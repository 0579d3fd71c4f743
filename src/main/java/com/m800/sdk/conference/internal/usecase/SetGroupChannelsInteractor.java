/*
 * Turns group media channels on or off for a conference room. The caller must pass the admin-right
 * check. The participant limit is enforced only when channels are first created for a room that
 * has none stored. An empty channel list removes the channels, and any other list creates them,
 * each through a request to the service. When the server says the channels already exist, the
 * local group and room info is resynced and the call counts as a success. On success, perform
 * returns the conference id.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.ConferenceUserManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.IQException;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;
import com.elvavo.channel.packet.ElvavoIQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Returns the conference id on success. Failures are thrown as conference exceptions: 3002 for
 * missing rights, 3003 for the participant limit and 3004 for a failed request.
 */
public class SetGroupChannelsInteractor extends ConferenceInteractor<SetGroupChannelsInteractor.Params, String> {

    private final static String TAG = SetGroupChannelsInteractor.class.getSimpleName();
    private ConferenceUserManager conferenceUserManager;
    private GroupChatRoomManager groupChatRoomManager;
    private ConferenceConfiguration conferenceConfiguration;
    private DbMediaChannelManager dbMediaChannelManager;
    private MimsService mimsService;
    private IQRequestFactory iqRequestFactory;
    private ConferenceEventCenter conferenceEventCenter;
    private SyncConferenceInfoManager syncConferenceInfoManager;
    private SyncGroupInfoManager syncGroupInfoManager;
    private Executor executor;

    public SetGroupChannelsInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        conferenceUserManager = provider.getConferenceUserManager();
        groupChatRoomManager = provider.getGroupChatRoomManager();
        conferenceConfiguration = provider.getConfiguration();
        dbMediaChannelManager = provider.getDbMediaChannelManager();
        mimsService = provider.getMimsService();
        iqRequestFactory = provider.getIQRequestFactory();
        conferenceEventCenter = provider.getEventCenter();
        syncConferenceInfoManager = provider.getSyncConferenceInfoManager();
        syncGroupInfoManager = provider.getSyncGroupInfoManager();
        executor = provider.getExecutorService();
    }

    /**
     * Holds the conference id and the requested channels. Channels whose direction is NONE are
     * dropped when the object is built.
     */
    public static class Params {

        private String conferenceId;
        private List<DomainConferenceMediaChannel> channels;

        public Params(String conferenceId, List<DomainConferenceMediaChannel> channels) {
            // Copying into a new list means later changes to the caller's list do not affect the
            // request. A null channel list throws here.
            this.channels = new ArrayList<>();
            this.conferenceId = conferenceId;

            for (DomainConferenceMediaChannel channel : channels) {
                if (channel.getDirection() != DomainConferenceMediaDirection.NONE) {
                    this.channels.add(channel);
                }
            }
        }

        public String getConferenceId() {
            return conferenceId;
        }

        public List<DomainConferenceMediaChannel> getChannels() {
            // Callers get a read-only view, so they cannot change the stored channel list through
            // it.
            return Collections.unmodifiableList(channels);
        }
    }

    @Override
    protected String perform(final Params params) throws M800ConferenceException {
        if (!conferenceUserManager.canSetGroupChannels(params.getConferenceId())) {
            throw exceptionFactory.createException(
                    3002,
                    R.string.error_no_admin_right_to_change_channel);
        }

        // Channels stored locally before the request. An empty result means the room has had no
        // media channels so far.
        List<DomainConferenceMediaChannel> dbChannels = dbMediaChannelManager.getChannels(params.getConferenceId());
        // The limit is checked only when channels are requested and none are stored yet. For
        // example, a room with 12 members and a maximum of 10 fails with error 3003. A room that
        // already has channels can change them regardless of its size.
        if (params.getChannels().size() > 0 && dbChannels.size() == 0 &&
                groupChatRoomManager.getParticipantCount(params.getConferenceId()) > conferenceConfiguration.getMaxParticipants()) {
            throw exceptionFactory.createException(
                    3003,
                    R.string.error_exceed_participant_limit);
        }

        try {
            boolean removeChannels = params.getChannels().size() == 0;
            // When both the request and the store have channels, removal is chosen only if every
            // requested channel has direction NONE.
            if (!removeChannels && dbChannels.size() > 0) {
                // check direction is all none or not
                boolean allNone = true;
                for (DomainConferenceMediaChannel channel : params.getChannels()) {
                    if (channel.getDirection() != DomainConferenceMediaDirection.NONE) {
                        allNone = false;
                        break;
                    }
                }
                removeChannels = allNone;
            }
            if (removeChannels) {
                ConferenceRequest iq = iqRequestFactory.createRemoveGroupChannelsRequest(params.conferenceId);
                mimsService.sendIQ(iq).getResponse(ElvavoIQ.class);

            } else {
                ConferenceRequest iq = iqRequestFactory.createCreateGroupChannelsRequest(params.conferenceId, params.channels);
                mimsService.sendIQ(iq).getResponse(ElvavoIQ.class);

                // sync conference info once, when it is not synced before
                if (dbMediaChannelManager.getChannels(params.getConferenceId()).size() == 0) {
                    syncConferenceInfoManager.syncConferenceRoom(params.getConferenceId());
                }
            }
            return params.getConferenceId();
        } catch (MimsServiceException e) {
            logger.logWithException(TAG, e.getMessage(), e);

            if (e instanceof IQException) {
                IQException iqException = (IQException) e;
                // Only an IQ error whose condition contains "already-exist" is handled as success.
                // Every other service failure falls through to error 3004.
                if (iqException != null && iqException.getElvavoIQ() != null) {
                    XMPPError error = iqException.getElvavoIQ().getError();
                    if (error != null && error.getCondition() != null && error.getCondition().contains("already-exist")) {
                        // Synchronously sync group info, then sync conference room info
                        try {
                            // Waits up to 5 * 1000 = 5000 ms for the group sync. An interruption,
                            // failure or timeout is only logged, and the room sync below still
                            // runs.
                            syncGroupInfoManager.syncGroupInfo(params.getConferenceId(), executor, null)
                                    .get(5 * 1000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException | ExecutionException | TimeoutException e1) {
                            logger.logException(TAG, e1);
                        }
                        syncConferenceInfoManager.syncConferenceRoom(params.getConferenceId());
                        return params.getConferenceId();
                    }
                }
            }

            throw exceptionFactory.createExceptionWithCause(
                    3004,
                    R.string.error_change_conference_media_channel,
                    e);
        }
    }
}
