/*
 * Gets the engine client and a default client configuration from the factory. getClient turns on
 * the factory's audio controls only when isTestBuild is true, and sets that flag before the client
 * is created.
 */
package com.m800.sdk.call.internal;

import android.content.Context;

import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.audio.M800ClientFactory;

public class ClientProvider {
    public M800Client getClient(Context context, boolean isTestBuild) {
        M800ClientFactory.setAudioControlsEnabled(isTestBuild);
        return M800ClientFactory.createClient(context);
    }

    public M800ClientConfiguration getClientConfiguration() {
        return M800ClientFactory.createConfiguration();
    }
}
