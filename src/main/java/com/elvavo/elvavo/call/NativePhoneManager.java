package com.elvavo.elvavo.call;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

/**
 * This class is designed to know the status of the native dialer of the device.
 * It can be used to know if the native dialer is busy or not.
 * 
 *
 */
public class NativePhoneManager extends PhoneStateListener {
	
	private final String DEBUG_TAG = NativePhoneManager.class.getSimpleName();
	
	private TelephonyManager telephonyManager;
	
	/**
	 * Registers itself with the platform on construction. If the application instance is null,
	 * telephonyManager stays null and isNativePhoneBusy cannot be used.
	 */
	public NativePhoneManager() {
		Context context = ApplicationClass.getInstance();
		if (context != null) {
	        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}
	
	public void onCallStateChanged(int state, String incomingNumber) {
		CallManager callManager = CallManager.getInstance();
		
		Log.d(DEBUG_TAG, "onCallStateChanged State -> " + state + " " + incomingNumber);
        // Ringing and off-hook both count as busy. Idle and any unrecognised state count as free.
        switch (state) {
           case TelephonyManager.CALL_STATE_RINGING:
        	   callManager.alertNativePhoneStateChange(true);
               break;
           case TelephonyManager.CALL_STATE_OFFHOOK:
        	   callManager.alertNativePhoneStateChange(true);
               break;
           case TelephonyManager.CALL_STATE_IDLE:
        	   callManager.alertNativePhoneStateChange(false);
               break;
           default:
        	   callManager.alertNativePhoneStateChange(false);
               break;
        }
     }
	
	/**
	* Handles event when data connection state changes
	*/
	public void onDataConnectionStateChanged(int state) {
		Log.d(DEBUG_TAG,"onDataConnectionStateChanged State -> " + state);
	}
	
	/**
	 * Reads the platform's current state directly, so the answer does not depend on any callback
	 * having arrived yet.
	 */
	public boolean isNativePhoneBusy() {
		// Get the "CALL_STATE_*" constant int from the TelephonyManager
        // and return true if it's not IDLE.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
	
}
