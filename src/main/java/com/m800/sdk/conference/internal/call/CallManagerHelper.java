/*
 * Implements CallManager.Helper on top of the static M800CallSessionManager singleton. Every
 * method except isInitialized goes through getInstance().
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.M800CallSessionManager;

public class CallManagerHelper implements CallManager.Helper {
    @Override
    public boolean isInitialized() {
        return M800CallSessionManager.isInitialized();
    }

    @Override
    public IM800CallSession getSession() {
        // The active call may be null; CallManager.hasSession treats null as having no session.
        return M800CallSessionManager.getInstance().getActiveCall();
    }

    @Override
    public void addStateListener(M800CallEngineStateListener listener) {
        M800CallSessionManager.getInstance().addEngineStateListener(listener);
    }

    @Override
    public void removeStateListener(M800CallEngineStateListener listener) {
        M800CallSessionManager.getInstance().removeEngineStateListener(listener);
    }

    @Override
    public void startEngine(M800CallEngineConfiguration configuration) {
        // Starting the engine here means handing the configuration to updateEngineConfiguration;
        // CallManager learns of the start only through the STARTED state sent to its listeners.
        M800CallSessionManager.getInstance().updateEngineConfiguration(configuration);
    }

    @Override
    public M800CallEngineConfiguration getConfiguration() {
        return M800CallSessionManager.getInstance().getEngineConfiguration();
    }
}
