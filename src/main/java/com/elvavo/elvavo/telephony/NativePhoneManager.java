/*
 * Listens to the device's call state and forwards each change to the owning CallManager. When a
 * native call starts to ring, a still-ringing VoIP call is hung up directly. isNativePhoneBusy
 * queries the telephony service's current state rather than a stored value.
 */
package com.elvavo.elvavo.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvavo.Log;

public class NativePhoneManager extends PhoneStateListener {

    private final String DEBUG_TAG = "CallManager-NativePhoneManager";
    private CallManager mCallManager;
    private TelephonyManager telephonyManager;

    public NativePhoneManager(CallManager callManager,Context context) {
        mCallManager = callManager;
        telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The listener is registered as soon as the object is built, so callbacks can arrive right
        // after construction. Data connection changes are only logged.
        telephonyManager.listen(this,
                LISTEN_CALL_STATE | LISTEN_DATA_CONNECTION_STATE);
    }


    /**
     * Does nothing beyond logging when the voice engine is disabled or no VoIP call is active.
     */
    private void hangUpVoipCall() {
        Log.i(DEBUG_TAG, "trying to hangup voip call");
        VOIPPhoneManager mgr = mCallManager.getPhone();
        if(mgr == null){
            Log.e(DEBUG_TAG, "failed to get phone manager");
            return;
        }

        final VOIPPhoneCall call = mgr.getActivePhoneCall();
        if(call != null)
            mgr.hangUpCall(call);
        else
            Log.e(DEBUG_TAG, "failed to get call manager");

    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d(DEBUG_TAG, "onCallStateChanged State -> " + state);
        // OFFHOOK is reported to CallManager as busy, IDLE as not
        // busy.
        if(state == TelephonyManager.CALL_STATE_RINGING) {
            // A still-ringing VoIP call is hung up here. Otherwise the native ring is reported as
            // busy with holding allowed, so CallManager can hold an active VoIP call.
            if(mCallManager.isVoipPhoneRinging()){
                // a still ringing VoIP call gives way to the incoming native call
                hangUpVoipCall();
            }else {
                mCallManager.alertNativePhoneStateChange(true, true);
            }
        } else {
            mCallManager.alertNativePhoneStateChange(state != TelephonyManager.CALL_STATE_IDLE, true);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        Log.d(DEBUG_TAG, "onDataConnectionStateChanged State -> " + state);
    }

    public boolean isNativePhoneBusy() {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
