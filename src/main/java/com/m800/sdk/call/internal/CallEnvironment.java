/*
 * Platform access for the call layer, plus two session factories. createSession builds an internal
 * session from an engine call, and wrapSession takes an existing session and returns an internal
 * session.
 */
package com.m800.sdk.call.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;

import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.media.AudioControllerImpl;
import com.m800.sdk.call.internal.media.CallVideoControllerImpl;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Puts platform access behind one interface: receivers, phone listeners, permissions, cellular and
 * microphone state, phone number checks, device details and Base64 encoding.
 */
public interface CallEnvironment {
    String getPlatformName();
    void registerReceiver(Context context, BroadcastReceiver receiver);
    void registerPhoneListener(Context context, PhoneStateListener listener);
    boolean hasPermission(Context context, String permission);
    /**
     * Takes the engine call, the media set it starts with, the video and audio controllers, an
     * executor and a logger, and returns one internal session built from them.
     */
    InternalCallSession createSession(M800Call call, Set<IM800CallSession.Media> media,
                                      CallVideoControllerImpl controller,
                                      AudioControllerImpl audioController,
                                      Executor executor, AbstractLogger logger);
    boolean isCellularActive(Context context);
    boolean isValidPhoneNumber(String number);
    boolean isMicrophoneOccupied(Context context);
    Bundle getExtras();
    String getDeviceModel();
    String encodeBase64(String value);
    /**
     * Takes one internal session and returns an internal session of the same interface, which
     * CallSessionWrapper also implements.
     */
    InternalCallSession wrapSession(InternalCallSession session);
}
