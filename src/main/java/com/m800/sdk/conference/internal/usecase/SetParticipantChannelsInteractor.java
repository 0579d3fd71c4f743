/*
 * Sets the media channels of individual participants in a conference. It checks the caller's
 * rights, then sends one request carrying every participant's channels and the overwrite flag. A
 * request failure is logged and rethrown as a conference exception.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceUserManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetParticipantChannelsInteractor extends ConferenceInteractor<SetParticipantChannelsInteractor.Params, Void> {

    private static final String TAG = SetParticipantChannelsInteractor.class.getSimpleName();

    private ConferenceUserManager conferenceUserManager;
    private IQRequestFactory iqRequestFactory;
    private MimsService mimsService;

    /**
     * Keeps its own copy of the per-participant channel map, so changes the caller makes
     * afterwards do not reach the request.
     */
    public static class Params {
        private final String conferenceId;
        private final Map<String, List<DomainConferenceMediaChannel>> channelsByParticipant = new HashMap<>();
        private final boolean overwrite;

        public Params(
                String conferenceId,
                boolean overwrite,
                Map<String, List<DomainConferenceMediaChannel>> channelsByParticipant) {
            this.conferenceId = conferenceId;
            this.overwrite = overwrite;

            // Copy
            for (String participantId : channelsByParticipant.keySet()) {
                List<DomainConferenceMediaChannel> channels = null;
                // A participant mapped to null keeps a null entry, and the participant is still
                // included in the request.
                if (channelsByParticipant.get(participantId) != null) {
                    // Each list is copied into a new ArrayList. The channel objects inside are
                    // shared with the caller.
                    channels = new ArrayList<>(channelsByParticipant.get(participantId));
                }

                this.channelsByParticipant.put(participantId, channels);
            }
        }
    }

    public SetParticipantChannelsInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        conferenceUserManager = provider.getConferenceUserManager();
        mimsService = provider.getMimsService();
        iqRequestFactory = provider.getIQRequestFactory();
    }

    @Override
    protected Void perform(final Params params) throws M800ConferenceException {
        // Without the right to set participant channels, the call fails with error 3002 before any
        // request is built.
        if (!conferenceUserManager.canSetParticipantChannels(params.conferenceId)) {
            throw exceptionFactory.createException(
                    3002,
                    R.string.error_no_admin_right_to_change_channel);
        }
        // The request is built outside the try block. Only a MimsServiceException from sending is
        // converted to error 3013.
        ConferenceRequest iq = iqRequestFactory.createSetParticipantChannelsRequest(
                params.conferenceId,
                params.overwrite,
                params.channelsByParticipant);
        try {
            // The value returned by sendIQ is not read here, unlike the group channel request.
            mimsService.sendIQ(iq);
        } catch (MimsServiceException e) {
            logger.logWithException(TAG, e.getMessage(), e);
            // This exception does not carry the service exception as its cause. The details are
            // kept only in the log line above.
            throw exceptionFactory.createException(
                    3013,
                    R.string.error_cannot_set_participant_channels);
        }
        return null;
    }
}
