package com.m800.sdk.conference.internal.factory;

import com.elvavo.database.ManagedObjectContext;

/**
 * Factory to create instance of ManagedObjectContext
 */
public class ManagedObjectContextFactory {
    /**
     * Returns a new context on every call. This factory never reuses one.
     */
    public ManagedObjectContext createManagedObjectContext() {
        return new ManagedObjectContext();
    }
}
