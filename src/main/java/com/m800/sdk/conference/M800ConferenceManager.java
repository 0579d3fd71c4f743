/*
 * Gives access to the single conference manager, built lazily on the first getInstance call from
 * the application context.
 */
package com.m800.sdk.conference;

import android.content.Context;

import com.m800.sdk.M800Module;
import com.m800.sdk.conference.internal.ConferenceDependenciesProviderImpl;
import com.m800.sdk.conference.internal.M800ConferenceManagerImpl;

/**
 * Entry point for voice conferences; a single instance is created lazily.
 */
public abstract class M800ConferenceManager implements M800Module, IM800ConferenceManager {
    private static M800ConferenceManager instance;


    public static M800ConferenceManager getInstance(Context context) {
        if (instance == null) {
            // The application context is passed so the stored singleton does not keep the caller's
            // own context.
            instance = new M800ConferenceManagerImpl(new ConferenceDependenciesProviderImpl(context.getApplicationContext()));
        }

        return instance;
    }

    protected M800ConferenceManager() {
        // Only M800ConferenceManagerImpl may extend this class; any other subclass fails in its
        // constructor.
        if (!(this instanceof M800ConferenceManagerImpl)) {
            throw new UnsupportedOperationException("you are not supposed to subclass this.");
        }
    }
}
