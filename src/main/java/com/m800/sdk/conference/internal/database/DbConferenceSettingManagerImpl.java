/*
 * Reads the maximum participant count from a setting store bound to one fixed key. The stored
 * number is read as a double and cast to int, which drops any fraction; for example, 8.9 becomes
 * 8.
 */
package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.factory.ElvavoSettingStoreFactory;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.database.ElvavoSettingStore;

public class DbConferenceSettingManagerImpl implements DbConferenceSettingManager {
    private static final String logTag = DbConferenceSettingManagerImpl.class.getSimpleName();
    private ElvavoSettingStore settingStore;
    private Logger logger;

    public DbConferenceSettingManagerImpl(ElvavoSettingStoreFactory settingStoreFactory, Logger logger) {
        this.settingStore = settingStoreFactory.createElvavoSettingStore("com.elvavo.conference.participant.max");
        this.logger = logger;
    }

    @Override
    public int getMaxParticipants() {
        int numParticipants = (int) settingStore.getDouble();
        return numParticipants;
    }
}
