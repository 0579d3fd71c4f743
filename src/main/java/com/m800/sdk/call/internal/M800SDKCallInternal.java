/*
 * Internal call SDK entry points: set the engine user, create outgoing sessions, turn an engine
 * call and media set into a session, get or create the engine configuration, and release.
 */
package com.m800.sdk.call.internal;

import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;

import java.util.Map;
import java.util.Set;

public interface M800SDKCallInternal {
    void setEngineUser(CallEngineUser user);
    InternalCallSession createOutgoingSession(String remoteNumber, String callId, Set<IM800CallSession.Media> media,
                                              Map<String, String> extras);
    M800CallEngineConfiguration getEngineConfiguration();
    M800CallEngineConfiguration createEngineConfiguration();
    InternalCallSession createSession(M800Call call, Set<IM800CallSession.Media> mediaSet);
    void release();
}
