package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.service.ConferenceIQProvider;

/**
 * Factory to create iq (info/query) providers
 */
public class IQProviderFactory {

    /**
     * Every call returns a new provider. Nothing is cached here.
     */
    public ConferenceIQProvider createConferenceIQProvider() {
        return new ConferenceIQProvider();
    }
}
