package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800SDKCallInternalAccessor;
import com.m800.sdk.call.internal.EmptyCall;
import com.m800.sdk.call.internal.InternalCallSession;

import java.util.Set;

/**
 * Backs conference sessions with an EmptyCall-based engine session; conferenceId and region
 * play no part in the result, only mediaSet is passed on.
 */
public class DummyOutgoingCallSessionFactory implements CallSessionFactory<InternalCallSession> {
    private M800SDKCallInternalAccessor accessor;

    public DummyOutgoingCallSessionFactory(M800SDKCallInternalAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public InternalCallSession createSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet) {
        EmptyCall call = new EmptyCall();
        InternalCallSession session = accessor.getInternal().createSession(call, mediaSet);
        return session;
    }
}
