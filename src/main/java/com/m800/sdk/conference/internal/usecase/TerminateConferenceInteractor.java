/*
 * Ends a conference. It first drops the conference's cached SBC info and then sends a terminate
 * request to the service. A failed send is thrown as error 3018 with the service exception as its
 * cause.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

public class TerminateConferenceInteractor extends ConferenceInteractor<String, Void> {

    private IQRequestFactory iqRequestFactory;
    private MimsService mimsService;
    private SbcInfoManager sbcInfoManager;

    public TerminateConferenceInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        iqRequestFactory = provider.getIQRequestFactory();
        mimsService = provider.getMimsService();
        sbcInfoManager = provider.getSbcInfoManager();
    }

    @Override
    protected Void perform(String conferenceId) throws M800ConferenceException {

        // The cached SBC info is cleared before sending, so it stays cleared even if the request
        // fails. The next join of this conference will then request fresh connection info.
        sbcInfoManager.setSbcInfo(conferenceId, null);

        ConferenceRequest iq = iqRequestFactory.createTerminateConferenceRequest(conferenceId);
        try {
            // Only an exception thrown by the send counts as failure. The reply is not read.
            mimsService.sendIQ(iq);
        } catch (MimsServiceException e) {
            throw exceptionFactory.createExceptionWithCause(
                    3018,
                    R.string.error_failed_to_termiante_conference,
                    e);
        }

        return null;
    }
}
