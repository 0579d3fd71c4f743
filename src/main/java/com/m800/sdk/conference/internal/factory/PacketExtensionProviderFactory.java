/*
 * Creates a new ConferenceExtensionProvider on each call, so sharing one provider is up to the
 * caller.
 */
package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.service.extension.ConferenceExtensionProvider;

/**
 * Factory to create PacketExtensionProvider.
 */
public class PacketExtensionProviderFactory {

    public ConferenceExtensionProvider createConferenceExtensionProvider() {
        return new ConferenceExtensionProvider();
    }

}
