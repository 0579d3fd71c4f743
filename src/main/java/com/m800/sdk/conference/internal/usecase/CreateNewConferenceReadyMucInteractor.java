/*
 * Builds a ConferenceGroupCreateRequest through the IQ request factory from the Params, sends it
 * with MimsService.sendIQ and returns the IQ response's id wrapped in a Response. A
 * MimsServiceException from the send is turned by the inherited exceptionFactory into the
 * M800ConferenceException that perform declares, so callers see one exception type.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceGroupCreateRequest;
import com.m800.sdk.conference.internal.service.iq.response.IQResponse;

import java.util.List;

/**
 * Creates a group chat room that is ready for conferences: the group create request carries the
 * subject, the members and the preset media channels. A failed request is reported as the
 * service's exception.
 */
public class CreateNewConferenceReadyMucInteractor
        extends ConferenceInteractor<CreateNewConferenceReadyMucInteractor.Params, CreateNewConferenceReadyMucInteractor.Response> {

    private IQRequestFactory iqRequestFactory;
    private MimsService mimsService;

    public CreateNewConferenceReadyMucInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        iqRequestFactory = provider.getIQRequestFactory();
        mimsService = provider.getMimsService();
    }

    @Override
    protected Response perform(Params params) throws M800ConferenceException {
        // Subject, member array and channel list reach the factory as given; the Params hold the
        // caller's array and list references.
        ConferenceGroupCreateRequest request = iqRequestFactory.createConferenceGroupCreateRequest(
                params.subject, params.participants, params.channels);
        try {
            IQResponse response = mimsService.sendIQ(request);
            // The id returned is the IQ response's id, which Response exposes as the request id.
            return new Response(response.getId());
        } catch (MimsServiceException e) {
            // The exception thrown is built from the service exception.
            throw exceptionFactory.createExceptionFromCause(e);
        }
    }

    public static class Params {
        private final String subject;
        private final String[] participants;
        private final List<DomainConferenceMediaChannel> channels;

        public Params(String subject, String[] participants, List<DomainConferenceMediaChannel> channels) {
            this.subject = subject;
            this.participants = participants;
            this.channels = channels;
        }
    }

    public static class Response {
        private final String requestId;

        public Response(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
