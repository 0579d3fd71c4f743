/*
 * Copies the stored maximum participant count into the shared conference configuration. It falls
 * back to the default maximum when the stored value is 0.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.database.DbConferenceSettingManager;

public class UpdateConferenceConfigurationInteractor extends ConferenceInteractor<Void, Void> {

    private DbConferenceSettingManager dbConferenceSettingManager;
    private ConferenceConfiguration conferenceConfiguration;

    public UpdateConferenceConfigurationInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        dbConferenceSettingManager = provider.getDbConferenceSettingManager();
        conferenceConfiguration = provider.getConfiguration();
    }

    @Override
    protected Void perform(Void input) throws M800ConferenceException {
        int maxParticipant = dbConferenceSettingManager.getMaxParticipants();
        // Only 0 selects the default. A stored 20 sets the maximum to 20, and any other nonzero
        // value is applied as it is.
        if (maxParticipant == 0) {
            conferenceConfiguration.setMaxParticipants(ConferenceConfiguration.defaultMaxParticipants);
        } else {
            conferenceConfiguration.setMaxParticipants(maxParticipant);
        }
        return null;
    }
}
