package com.m800.sdk.conference.internal.factory;

import com.elvavo.database.ElvavoSettingStore;

/**
 * Factory to create instance of ElvavoSettingStore
 */
public class ElvavoSettingStoreFactory {
    /**
     * Each call builds a new store for the given key.
     */
    public ElvavoSettingStore createElvavoSettingStore(String key) {
        return new ElvavoSettingStore(key);
    }
}
