/*
 * Coordinates the device's native telephony with the app's VoIP phone. A NativePhoneManager is
 * always created and reports native call-state changes back through alertNativePhoneStateChange.
 * That method hangs up or holds the VoIP call, and restores the call screen when the native call
 * ends. The VoIP phone and session manager exist only on armeabi-v7a devices and are null
 * elsewhere, so callers of getPhone and getVoipSessionManager must expect null. Country and region
 * codes are derived lazily from the user's phone number.
 */
package com.elvavo.elvavo.telephony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.PhoneUtil;

import java.util.List;

public class CallManager {
    final private NativePhoneManager mNativeCallManager;
	private final VOIPPhoneManager mVOIPPhone;
	private final VOIPSessionManager mSessionManager;

    private String mCountryCode;
    private String mRegionCode;

	public CallManager(Context context) {
        mNativeCallManager = new NativePhoneManager(this,context);
        Log.d("CallManager", "Build.CPU_ABI: " + Build.CPU_ABI);
        // The voice engine is enabled only when the primary ABI string is exactly armeabi-v7a. Any
        // other ABI, including arm64-v8a, leaves both VoIP fields null.
        if(Build.CPU_ABI.equals("armeabi-v7a")) {
            Log.d("CallManager", "enabling voice engine");
            mSessionManager = new VOIPSessionManager(this, context);
            mVOIPPhone = new VOIPPhoneManager(this, context);
        }
        else{
            Log.d("CallManager", "disabling voice engine");
            mSessionManager = null;
            mVOIPPhone = null;
        }
	}


    /**
     * Voice counts as enabled exactly when the VoIP phone manager exists, which the constructor
     * decides once.
     */
    public boolean isVoiceEnabled() {
        return getPhone() != null;
    }

    /**
     * True when either the VoIP phone or the native phone reports a call. The VoIP side counts as
     * idle when voice is disabled.
     */
    public boolean isPhoneBusy() {
        return isVOIPPhoneBusy() || isNativePhoneBusy();
    }


    public boolean isVOIPPhoneBusy() {
        return isVoiceEnabled() && getPhone().isPhoneBusy();
    }

    public boolean isNativePhoneBusy() { return getNativeCallManger().isNativePhoneBusy(); }


    public boolean isVOIPPhoneInCall() {
        return isVoiceEnabled() && getPhone().getActivePhoneCall() != null;
    }

    /**
     * True only when the active VoIP call is in the ringing state. Returns false when voice is
     * disabled or there is no active call.
     */
    public boolean isVoipPhoneRinging(){
        boolean inCall = false;
        VOIPPhoneManager mgr = getPhone();
        if(mgr != null) {
            VOIPPhoneCall call = mgr.getActivePhoneCall();
            if(call != null) {
                inCall = call.getPhoneCallState() == VOIPPhoneCall.PhoneCallState.ringing;
            }
        }
        return inCall;
    }

    public VOIPPhoneManager getPhone() {
        return mVOIPPhone;
    }

    public VOIPSessionManager getVoipSessionManager() {
        return mSessionManager;
    }

    protected NativePhoneManager getNativeCallManger() {
        return mNativeCallManager;
    }
    
    /**
     * Both getters trigger initialization only while the country code is empty. They return null
     * if no user number is available yet, so a later call retries.
     */
    public String getCallRegion() {
        if(Strings.isNullOrEmpty(mCountryCode))
            initializeCountryRegion();
        return mRegionCode;
    }

    public String getCountryCode() {
        if(Strings.isNullOrEmpty(mCountryCode))
            initializeCountryRegion();
        return mCountryCode;
    }

    /**
     * Needs the connection object and a non-empty user phone number. The list from
     * countryRegionPhoneNumber is read as index 0 for the country code and index 1 for the region
     * code. When either precondition fails, the fields keep their previous values.
     */
    public void initializeCountryRegion() {
        if(Strings.isNullOrEmpty(mRegionCode) || Strings.isNullOrEmpty(mCountryCode)) {
            final IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getElvavoConnect();
            if(elvavoConnect != null) {
               String userNumber = elvavoConnect.getUserPhoneNumber();

               if(!Strings.isNullOrEmpty(userNumber)) {
                   Log.d("CallManager", "initialize Country Code / Region code for number " + userNumber);
                   List<String> ccRc = PhoneUtil.countryRegionPhoneNumber(userNumber);
                   mCountryCode = ccRc.get(0);
                   mRegionCode  = ccRc.get(1);
               }
            }
        }
    }

    /**
     * A TSM can be created only with the voice engine present; otherwise only an error is logged.
     */
    public void callManagerCreateTSM(Activity activity, Context context){
        if(this.getVoipSessionManager() != null) {
            this.getVoipSessionManager().createTsm(activity, context);
        }
        else {
            Log.e("Cannot create TSM, Voip Session Manager is null");
        }
    }

    public void logOut(){
        if(getVoipSessionManager() != null) {
            getVoipSessionManager().logout();
        }
    }

    /**
     * These hooks do nothing, and onHandleHeadsetHook returns false, leaving the hook press
     * unhandled.
     */
    public void onActionHeadsetPlug() {}

    public void onActionBatteryLow() {}

    public boolean onHandleHeadsetHook() {
        return false;
    }

    /**
     * A push call is forwarded with its extras to the session manager. Without the voice engine it
     * is discarded.
     */
    public void handleInComingPushCall(Bundle bundle) {
        if(getVoipSessionManager() != null) {
            getVoipSessionManager().onInComingPushCall(bundle);
        }
        else {
            Log.e("CallManager", "Discarding PUSH CALL. VOIP Service NOT RUNNING");
        }
    }

    /**
     * nativeIsBusy is true while the native phone rings or is off hook. For a busy VoIP phone, a
     * ringing call is hung up, an active call is held when mayHoldCall allows, and any other busy
     * state is hung up. Example: a native call rings during an answered VoIP call with mayHoldCall
     * true, so the VoIP call is held.
     */
    public void alertNativePhoneStateChange(boolean nativeIsBusy, boolean mayHoldCall){
        Log.d("CallManager", "alertNativePhoneStateChange. NativeIsBusy == " + nativeIsBusy);
        if(nativeIsBusy){
            if(isVOIPPhoneBusy()) {

                if (isVoipPhoneRinging()) {
                    Log.d("CallManager", "cancel INCOMING but not yet took VOIP call for incoming native call");
                    getPhone().hangUpCall(getPhone().getActivePhoneCall());
                } else if (mayHoldCall && isVOIPPhoneInCall()) {
                    Log.d("CallManager", "holding VOIP call for incoming native call");
                    getPhone().toggleHold(getPhone().getActivePhoneCall(), true, true, true);
                } else {
                    Log.d("CallManager", "cancelling VOIP call for incoming native call");
                    getPhone().hangUpCall(getPhone().getActivePhoneCall());
                }
            }
        }else{
            // bring back the call screen while a VoIP call is still active
            Log.d("CallManager", "Bringing back elvavo callscreen after nativePhoneCall terminated");
            // MainActivity is brought forward only while a VoIP call is still active; otherwise
            // nothing happens.
            if(isVOIPPhoneInCall()) {
                if(getPhone().getActivePhoneCall() != null) {
                    Context context = ApplicationClass.getInstance();
                    Intent newIntent = new Intent(context,MainActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context. SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead
                    // of stacking a new one.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                       Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                       Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra carries the ordinal of the call-screen option, so the receiving
                    // side must map it back by ordinal.
                    newIntent.putExtra("com.elvavo.elvavo.OPEN_SLIDE_MENU",
                                       MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALLSCREEN.ordinal());

                    context.startActivity(newIntent);
                }
            }
        }
    }

}
