/*
 * Supplies platform services for the call layer: building and wrapping sessions, telephony and
 * permission checks, broadcast and phone-state registration, Base64 encoding, and a microphone
 * probe. It keeps no state besides the logger, and the platform name and device model are read
 * from SDK singletons on each call.
 */
package com.m800.sdk.call.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.internal.CallEnvironment;
import com.m800.sdk.call.internal.CallSessionWrapper;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.media.AudioControllerImpl;
import com.m800.sdk.call.internal.media.CallVideoControllerImpl;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

class CallHelper implements CallEnvironment {

    /**
     * A plus sign followed by 1 to 50 digits and nothing else: +85212345678 matches, while
     * 85212345678 and +852 1234 do not.
     */
    private static final Pattern phoneNumberPattern = Pattern.compile("^\\+[0-9]{1,50}$");

    private AbstractLogger logger;

    public CallHelper(AbstractLogger logger) {
        this.logger = logger;
    }

    @Override
    public String getPlatformName() {
        return M800SDK.getInstance().getDisplayName();
    }

    @Override
    public InternalCallSession createSession(M800Call call, Set<IM800CallSession.Media> mode, CallVideoControllerImpl videoController, AudioControllerImpl audioController, Executor executor, AbstractLogger logger) {
        return new CallSessionImpl(call, mode, videoController, audioController, executor, logger);
    }

    @Override
    public String getDeviceModel() {
        // The value reported as device model is the user agent from the engine configuration, not
        // a hardware model name.
        return M800CallSessionManager.getInstance().getEngineConfiguration().getUserAgent();
    }

    @Override
    public boolean isValidPhoneNumber(String value) {
        // A null value throws NullPointerException from Pattern.matcher.
        return phoneNumberPattern.matcher(value).matches();
    }

    @Override
    public boolean isCellularActive(Context context) {
        // Ringing and off-hook both count as active.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public boolean hasPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(permission);
            logger.logDebug("CallHelper", "permission:" + permission + " result:" + result);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @Override
    public InternalCallSession wrapSession(InternalCallSession session) {
        return new CallSessionWrapper(session);
    }

    @Override
    public void registerPhoneListener(Context context, PhoneStateListener listener) {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The flags are OR-ed so one listen call covers both call state and data activity.
        mgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    @Override
    public void registerReceiver(Context context, BroadcastReceiver receiver) {
        // One receiver gets both airplane-mode and connectivity broadcasts.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public Bundle getExtras() {
        // A new empty Bundle on every call, so callers may fill it freely.
        return new Bundle();
    }

    @Override
    public String encodeBase64(String value) {
        // Base64 of the value's bytes in the platform default charset, with no line breaks. For
        // example, "abc" gives "YWJj". The value must not be null.
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Probes the microphone by preparing, but never starting, a recorder that would write to a
     * file in the app's files directory. Any IOException or RuntimeException while configuring or
     * preparing is read as the microphone being in use, and the recorder is released in every
     * case.
     */
    @Override
    public boolean isMicrophoneOccupied(Context context) {
        String WorkingFileName = context.getFilesDir().getAbsolutePath() + "/acmeDownload.3gp";
        MediaRecorder myRecorder = new MediaRecorder();
        boolean isMicOccupiedFlag = false;
        try {
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            myRecorder.setOutputFile(WorkingFileName);
            myRecorder.prepare();
        } catch (IOException | RuntimeException ioe) {
            isMicOccupiedFlag = true;
            Log.error("CallHelper", "device microphone is occupied.", ioe);
        } finally {
            myRecorder.release();
        }
        return isMicOccupiedFlag;
    }
}
