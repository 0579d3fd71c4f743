/*
 * Reads call push notifications held in Bundles. The notification type comes from key t, or from
 * key type when t is missing or empty; video media from key media, or m when media is absent; the
 * caller from caller, or f. Pending-call info is always built as an incoming on-net call.
 */
package com.m800.sdk.call.internal.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.M800CallNotification;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.call.internal.CallBundleReader;

import java.util.EnumSet;
import java.util.Set;

class CallNotificationParser implements CallBundleReader {

    @Override
    public boolean isVideoCall(Bundle bundle) {
        return M800CallNotification.isIncomingCall(bundle);
    }

    @Override
    public boolean isMissedCall(Bundle bundle) {
        return M800CallNotification.isMissedCall(bundle);
    }

    @Override
    public boolean isHeldCall(Bundle bundle) {
        // True when the type equals either of the two values given.
        return matchesNotification(bundle, "com.elvavo.notification.answered.call", "c.m.n.a.c");
    }

    @Override
    public boolean isPendingCall(Bundle bundle) {
        return matchesNotification(bundle, "com.elvavo.notification.terminated.call", "c.m.n.t.c");
    }

    @Override
    public M800PendingCallInfo readPendingCallInfo(Bundle bundle) {
        String userId = bundle.getString("caller");
        // When both keys are missing the remote user id is null.
        if (userId == null) {
            userId = bundle.getString("f");
        }

        return new M800PendingCallInfo.Builder()
                .setDirection(IM800CallControl.Direction.Incoming)
                .setCallType(IM800CallControl.CallType.Onnet)
                .setMediaSet(readMediaSet(bundle))
                .setRemoteUserId(userId)
                .build();
    }

    @Override
    public Set<IM800CallSession.Media> readMediaSet(Bundle bundle) {
        // EnumSet.of returns a modifiable set, so VIDEO can be added; AUDIO is always present.
        Set<IM800CallSession.Media> mediaSet = EnumSet.of(IM800CallSession.Media.AUDIO);
        if (hasVideoMedia(bundle)) {
            mediaSet.add(IM800CallSession.Media.VIDEO);
        }

        return mediaSet;
    }

    private static boolean matchesNotification(Bundle bundle, String type, String extraType) {
        String notificationType = getNotificationType(bundle);
        return notificationType != null && (notificationType.equals(type) || notificationType.equals(extraType));
    }

    private static String getNotificationType(Bundle bundle) {
        // A null bundle gives a null type, so both type checks return false.
        if (bundle == null) {
            return null;
        }

        String type = bundle.getString("t");
        if (TextUtils.isEmpty(type)) {
            type = bundle.getString("type");
        }

        return type;
    }

    private boolean hasVideoMedia(Bundle bundle) {
        // A substring test: media value audio,video gives true. The bundle must not be null.
        String media = bundle.getString("media", bundle.getString("m", null));
        return media != null && media.contains("video");
    }
}
