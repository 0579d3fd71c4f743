/*
 * Creates real outgoing engine calls into a conference. The conference id is dialled as the number
 * on the SDK's carrier, and its id and region are added as X-Conf-Id and X-Conf-Region headers
 * alongside any headers the caller supplies.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800SDKCallInternalAccessor;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.common.M800SDKInternal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OutgoingCallSessionFactory implements CallSessionFactory<InternalCallSession> {
    private M800SDKCallInternalAccessor accessor;
    private M800SDK sdk;

    public OutgoingCallSessionFactory(M800SDKCallInternalAccessor accessor, M800SDKInternal internal) {
        this.accessor = accessor;
        this.sdk = internal.getSDK();
    }

    @Override
    public InternalCallSession createSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet) {
        // Without extra headers a fresh map is created, so only the two conference headers are
        // sent.
        return createSession(conferenceId, region, mediaSet, null);
    }

    public InternalCallSession createSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        // A map given by the caller is changed in place, and these two keys overwrite any values
        // it already held for them.
        headers.put("X-Conf-Id", conferenceId);
        headers.put("X-Conf-Region", region);
        // The conference id serves as the dialled number, matching the base session's use of it as
        // the remote number.
        return accessor.getInternal().createOutgoingSession(conferenceId, sdk.getCarrier(), mediaSet, headers);
    }
}
