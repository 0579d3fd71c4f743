/*
 * Wraps a call session with a display name and avatar, reading state, direction, call type and
 * duration live from the session on each call. getDurationText formats elapsed milliseconds as
 * hours, minutes and seconds; for 3725000 ms it gives 1 h, 2 min, 5 s, so "01:02:05".
 */
package com.elvavo.elvavo.ui.call.presenter;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CallSessionViewModel {
    private final IM800CallSession session;
    private final String name;
    private final ImageHolder avatar;

    CallSessionViewModel(IM800CallSession session, String name, ImageHolder avatar) {
        this.session = session;
        this.name = name;
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public ImageHolder getAvatar() {
        return avatar;
    }

    public IM800CallSession.State getState() {
        return session.getState();
    }

    /**
     * The number shown to callers of this method is the session's call id.
     */
    public String getNumber() {
        return session.getCallId();
    }

    public boolean isOutgoing() {
        return IM800CallControl.Direction.Outgoing == session.getDirection();
    }

    public boolean isOnnet() {
        return IM800CallControl.CallType.Onnet == session.getCallType();
    }

    public String getDurationText() {
        long callDuration = session.getDuration();
        // Seconds and minutes wrap at 60, but hours do not wrap, so 90000000 ms (25 h) gives
        // "25:00:00".
        int s = (int) (TimeUnit.MILLISECONDS.toSeconds(callDuration) % 60);
        int m = (int) (TimeUnit.MILLISECONDS.toMinutes(callDuration) % 60);
        int h = (int) TimeUnit.MILLISECONDS.toHours(callDuration);
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }
}
