/*
 * Reads call facts from an Android Bundle: missed, held, pending and video flags, the pending call
 * details and the media set.
 */
package com.m800.sdk.call.internal;

import android.os.Bundle;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800PendingCallInfo;

import java.util.Set;

public interface CallBundleReader {
    boolean isMissedCall(Bundle bundle);
    boolean isHeldCall(Bundle bundle);
    boolean isPendingCall(Bundle bundle);
    boolean isVideoCall(Bundle bundle);
    M800PendingCallInfo readPendingCallInfo(Bundle bundle);
    Set<IM800CallSession.Media> readMediaSet(Bundle bundle);
}
