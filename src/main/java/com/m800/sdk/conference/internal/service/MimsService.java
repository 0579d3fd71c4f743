/*
 * Abstracts the connection used for conference IQ traffic behind a provider hook and two send
 * styles. MimsServiceImpl implements it here.
 */
package com.m800.sdk.conference.internal.service;

import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.response.IQResponse;
import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.provider.IQProvider;

/**
 * Registers IQ parsers and sends Elvavo IQs, either blocking or with a callback.
 */
public interface MimsService {

    void registerProvider(String name, String namespace, IQProvider iqProvider);

    /**
     * Blocks until a response or an error arrives. Failures surface as MimsServiceException.
     */
    IQResponse sendIQ(ElvavoIQ iq) throws MimsServiceException;

    void sendIQAsync(ElvavoIQ iq, IQCallback callback);

    /**
     * Receives the outcome of sendIQAsync, either a response or an error.
     */
    interface IQCallback {
        void onResponse(IQResponse response);

        void onError(MimsServiceException error);
    }
}
