/*
 * Wraps one VoIP call for the SIP engine, holding the remote party's number or JID, display name,
 * theme, call type and optional social identity. The call, accept, bye, hold and reject methods
 * each check that the number, type and engine are set and then issue one engine command under the
 * session id. Results come back asynchronously: SessionManager passes engine notifications to
 * callVoIPSessionListener, which resolves hold direction, stores the state and response code, and
 * then tells the registered listener. The hold methods and the hold resolution share mHoldState,
 * so a hold request must come before the engine's matching hold report.
 */
package com.qualador.service;

import android.os.Bundle;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.engine.jni.wrap.SipEngine;

import java.util.Map;

/**
 * main function is for VoIP call.
 */
public class Session {


    /**
     * HOLD is the raw hold report passed in by SessionManager; callVoIPSessionListener turns it
     * into one of the directional sender or receiver variants before storing or reporting it.
     */
    public enum State {
        CANCELED, INCOMING_CALL, CONNECTED, DISCONNECTED, OUT_CALLING, LOCAL_RINGBACK, SERVER_RINGBACK, ERROR,
        HOLD_ON_RECEIVER, HOLD_ON_SENDER,
        HOLD_OFF_RECEIVER, HOLD_OFF_SENDER, HOLD
    }

    public enum Reject {
        NOT_AVAILABLE, BUSY_HERE, NONE, NORMAL
    }

    public enum SessionType {
        ONNET, OFFNET, SOCIAL
    }


    public interface VoIPSessionListener {
        public void onChangeStatus(Session session, State state);
    }


    /**
     * Fixed at 1 and never reassigned, so every engine command uses id 1 and SessionManager stores
     * and finds sessions under that same key.
     */
    private int mSessionId = 1;
    private String mRemoteName;
    private String mNumberOrJid;
    private String mTheme;
    private SessionType mSessionType;
    private SipEngine mSipEngine;
    private String mWarning;
    private Reject mReject = Reject.NONE;
    private State mState = State.CANCELED;
    /**
     * Records which hold change this side last asked for. HOLD means nothing is pending, so the
     * next hold report is read as the remote side holding.
     */
    private State mHoldState = State.HOLD;
    private VoIPSessionListener mVoIPSessionListener;
    //-1 when the engine bundle carries no response code.
    private int mRespCode;

    private String mSocialType;
    private String mSocialId;
    private String mSocialName;
    

    /**
     * Leaves the social type, id and name null, so a SOCIAL call made through this constructor
     * passes nulls for them to the engine.
     */
    public Session(String profileName, String numberOrJid, String theme, SessionType type, SipEngine sipEngine) {
        this.mNumberOrJid = numberOrJid;
        this.mRemoteName = profileName;
        this.mTheme = theme;
        this.mSessionType = type;
        this.mSipEngine = sipEngine;
    }

    public Session(String profileName, String numberOrJid, String theme, String socialType, String socialId, String socialName, SessionType type, SipEngine sipEngine) {
        this.mNumberOrJid = numberOrJid;
        this.mRemoteName = profileName;
        this.mTheme = theme;
        this.mSessionType = type;
        this.mSipEngine = sipEngine;
        this.mSocialType = socialType;
        this.mSocialId = socialId;
        this.mSocialName = socialName;
    }

    public String getWarning() {
        return mWarning;
    }

    public void setVoIPSessionListener(VoIPSessionListener listener) {
        this.mVoIPSessionListener = listener;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    public String getNumberOrJid() {
        return mNumberOrJid;
    }

    public String getTheme() {
        return mTheme;
    }

    //Current is only for social call.
    public String getSocialId() {
        return mSocialId;
    }

    public String getSocialName() {
        return mSocialName;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public State getState() {
        return mState;
    }


    /**
     * Starts an outgoing call through the sip engine according to the session type.
     *
     * @return true if the call was handed to the engine.
     */
    public boolean call() {
        Log.d("Session", "call");
        boolean result = false;
        // If the number, type or engine is missing, nothing is sent to the engine and false is
        // returned. A true result only means the request was issued; progress arrives later
        // through callVoIPSessionListener.
        if (checksParameterForCall()) {
            switch (mSessionType) {
                case ONNET:
                    Log.d("Session", "call, OnNet");
                    mSipEngine.sipOnNetCall(mRemoteName, mNumberOrJid, mTheme);
                    result = true;
                    break;
                case OFFNET:
                    Log.d("Session", "call, OFFNET");
                    // Only the OFFNET branch turns ICE off, and it does so before dialling; the
                    // ONNET and SOCIAL branches leave the engine's ICE setting as it is.
                    mSipEngine.sipEnableICE(false);
                    mSipEngine.sipOffNetCall(mRemoteName, mNumberOrJid, mTheme);
                    result = true;
                    break;
                case SOCIAL:
                    Log.d("Session", "call, social call");
                    mSipEngine.sipOnSocialCall(mRemoteName, mNumberOrJid, mSocialType, mSocialId, mSocialName, mTheme);
                    result = true;
                    break;
            }
        }
        return result;
    }

    public boolean accept() {
        Log.d("Session", "accept");
        boolean result = false;
        if (checksParameterForCall()) {
            // Answering, ending and rejecting all target the fixed session id 1.
            mSipEngine.sipAnswerCall(mSessionId);
            result = true;
        }
        return result;
    }

    public boolean bye() {
        Log.d("Session", "bye");
        boolean result = false;
        if (checksParameterForCall()) {
            mSipEngine.sipEndCall(mSessionId);
            result = true;
        }
        return result;
    }

    public boolean holdOff() {
        Log.d("Session", "holdOff");
        boolean result = false;
        if (checksParameterForCall()) {
            // The direction is recorded before the switch, because the engine's later hold report
            // is turned into HOLD_OFF_SENDER only if this value is already set. sipSwitchHold is
            // the same call for hold on and hold off.
            mHoldState = State.HOLD_OFF_SENDER;
            // The map is empty, so unlike holdOn ("0") and holdOnNative ("1") no KNativeCallHold
            // entry is passed with the switch.
            Map<String, String> parameters = Maps.newHashMap();
            mSipEngine.setExtraParam(parameters);
            mSipEngine.sipSwitchHold(mSessionId);
            result = true;
        }
        return result;
    }

    public boolean holdOn() {
        Log.d("Session", "holdOn");
        boolean result = false;
        if (checksParameterForCall()) {
            mHoldState = State.HOLD_ON_SENDER;
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("KNativeCallHold", "0");
            mSipEngine.setExtraParam(parameters);
            mSipEngine.sipSwitchHold(mSessionId);
            result = true;
        }
        return result;
    }

    public boolean holdOnNative() {
        Log.d("Session", "holdOnNative");
        boolean result = false;
        if (checksParameterForCall()) {
            mHoldState = State.HOLD_ON_SENDER;
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("KNativeCallHold", "1");
            mSipEngine.setExtraParam(parameters);
            mSipEngine.sipSwitchHold(mSessionId);
            result = true;
        }
        return result;
    }

    public boolean reject() {
        Log.d("Session", "reject");
        boolean result = false;
        if (checksParameterForCall()) {
            mSipEngine.sipRejectCall(mSessionId);
            result = true;
        }
        return result;
    }

    private boolean checksParameterForCall() {
        boolean result = true;
        // The remote name and theme may be null; only these three values block a command.
        if (mNumberOrJid == null || mSessionType == null || mSipEngine == null) {
            Log.e("Session", "call parameter incomplete, mNumberOrJid: " + mNumberOrJid + ", mSessionType: " + mSessionType + ", mSipEngine:" + mSipEngine);
            result = false;
        }
        return result;
    }

    /**
     * To listen this event to update VoIP call status.
     *
     * @param state call state of this session.
     */
   protected void callVoIPSessionListener(State state, Bundle data) {
        // Only a raw HOLD report is resolved through mHoldState; every other state is stored and
        // reported as given.
        if (state == State.HOLD) {
            state = getHoldState();
        }
        // The state and response code are stored before the listener runs, so a listener reading
        // getState, getResponseCode or getWarning sees the values from this notification.
        this.mState = state;
        setErrorCode(data);
        Log.d("Session", "callVoIPSessionListener, state=" + state);
        if (mVoIPSessionListener != null) {
            mVoIPSessionListener.onChangeStatus(this, state);
        } else {
            Log.e("Session", "mVoIPSessionListener is null");
        }
    }

    private void setErrorCode(Bundle data) {
        try {
            // A null bundle leaves the previous response code and warning in place.
            if (data != null) {
                String respCode = data.getString("Code");
                if (respCode != null){
                    // A non-numeric Code throws and is caught below. The previous code is kept,
                    // and the warning is not updated from this bundle.
                    mRespCode = Integer.parseInt(respCode);
                    Log.d("Session", "respCode = " + mRespCode);
                } else {
                    mRespCode = -1;
                    Log.d("Session", "respCode = " + mRespCode);
                }
                // Overwritten on every non-null bundle, so it becomes null when the bundle has no
                // Warning entry.
                mWarning = data.getString("Warning");
            }
        } catch (Exception e){
            Log.e("Session", "getRegisteErrorCode", e);
        }
    }

    /**
     * Example: holdOn then a HOLD report gives HOLD_ON_SENDER, and that value is kept. holdOff
     * then a report gives HOLD_OFF_SENDER and resets to HOLD. A report with nothing pending gives
     * HOLD_ON_RECEIVER, and the next report gives HOLD_OFF_RECEIVER and resets to HOLD.
     */
    private State getHoldState() {
        State state;
        if (mHoldState == State.HOLD_ON_SENDER) {
            state = State.HOLD_ON_SENDER;
        } else if (mHoldState == State.HOLD_OFF_SENDER) {
            mHoldState = State.HOLD;
            state = State.HOLD_OFF_SENDER;
        } else if (mHoldState == State.HOLD) {
            mHoldState = State.HOLD_ON_RECEIVER;
            state = State.HOLD_ON_RECEIVER;
        } else if (mHoldState == State.HOLD_ON_RECEIVER) {
            mHoldState = State.HOLD;
            state = State.HOLD_OFF_RECEIVER;
        } else {
            state = State.HOLD;
        }
        return state;
    }

    public void setRejectType(Reject type) {
        this.mReject = type;
    }

    public Reject getRejectType() {
        return this.mReject;
    }

    /**
     * Returns the same value as getResponseCode.
     */
    public int getCallCommandError(){
        return mRespCode;
    }

    /**
     * Get the response code received with the last call state change.
     *
     * @return int response code, -1 if none was received;
     */
    public int getResponseCode() {
        return mRespCode;
    }

}
