package com.m800.sdk.conference.internal.service.iq.response;

import com.m800.sdk.conference.internal.service.error.InvalidResponseException;
import com.elvavo.channel.packet.ElvavoIQ;

/**
 * The result IQ of a conference request, with the id it answered.
 */
public class IQResponse {

    private final String id;
    private final ElvavoIQ packet;

    public IQResponse(String id, ElvavoIQ packet) {
        this.id = id;
        this.packet = packet;
    }

    public String getId() {
        return id;
    }

    /**
     * @throws InvalidResponseException when there is no result IQ or it is not of the expected
     *                                  type.
     */
    public <T extends ElvavoIQ> T castResponse(Class<T> responseClass) throws InvalidResponseException {
        if (!responseClass.isInstance(packet)) {
            throw new InvalidResponseException("Unexpected response to " + id + ": "
                    + (packet == null ? null : packet.getClass().getSimpleName()), packet);
        }
        return responseClass.cast(packet);
    }

    public <T extends ElvavoIQ> T getResponse(Class<T> responseClass) throws InvalidResponseException {
        return castResponse(responseClass);
    }
}
