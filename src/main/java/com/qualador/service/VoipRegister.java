/*
 * Drives SIP registration for a VoIP account by walking an ordered list of SBC servers until the
 * engine reports success or the list runs out. login() validates the credentials and the network,
 * then posts a register task to the main thread; that task starts a timeout timer and calls
 * connect(), which sends the next SBC's parameters to the engine. Engine callbacks arrive through
 * SelfRegisterListener. A success cancels the timer. A new failure schedules the timeout task at
 * once, and that task logs out and re-posts the register task after a delay, so each retry moves
 * one step down the SBC list. The shared state is the current SBC index, the last callback code
 * and the last error; login() resets all three.
 */
package com.qualador.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.engine.jni.wrap.IElvavoSipRegistStateListener;
import com.elvavo.engine.jni.wrap.ElvavoSipEngine;
import com.elvavo.engine.sip.ElvavoSipLocalState;
import com.qualador.service.VoipRegister.RegisterListener.RegisterError;
import com.qualador.service.VoipRegister.RegisterListener.RegistrationState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoipRegister {

    /**
     * Runs on the Timer's background thread, either after mRegisterTimeout or at once when
     * sipRegFailed schedules it. It only re-posts mRegisterTask, so it does nothing until login()
     * has created that task.
     */
    private class SelfRegisterTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Registration time-out.");

            // mCurrentSbc already points past the SBC just tried, so this is true once every entry
            // has been used. For example, with two SBCs, the second attempt leaves the index at 2,
            // and the next timeout ends the retries.
            if (VoipRegister.this.mSbcList.size() <= VoipRegister.this.mCurrentSbc) {
                Log.i(LOG_TAG, "No more SBC for connection");
                cancelRegisterTimeoutTimer();
                updateRegisterState(RegistrationState.NOT_REGISTERED);
            } else {
                if (mRegisterTask != null) {
                    mCurrentRegistrationState =
                            RegisterListener.RegistrationState.NOT_REGISTERED;

                    Log.i(LOG_TAG, "Connecting to next SBC after " +
                            mReconnectAfterFailure + "ms");
                    // logout() also unregisters and switches the engine resource, so each retry
                    // starts from a clean engine state. It is skipped, and returns false, while a
                    // call is active.
                    logout();
                    mMainHandler.postDelayed(mRegisterTask, mReconnectAfterFailure);
                }
            }
        }
    }

    private class RegisterErrorImpl implements RegisterError {

        private boolean mIsError = false;
        private int mCode = 0;
        private String mDomain = "Fake";
        private String mMessage = "Error";

        /**
         * A missing "Error" key leaves hasError null, and null is not "0", so the result counts as
         * an error. Only an explicit "0" clears the flag.
         */
        private RegisterErrorImpl(Bundle bundle) {
            Preconditions.checkNotNull(bundle);
            try {
                String hasError = bundle.getString("Error");
                this.mIsError = !"0".equals(hasError);
            } catch (Exception ex) {
                mIsError = false;
            }
            // These overwrite the field defaults with whatever the bundle holds, including null
            // when a key is absent.
            this.mDomain = bundle.getString("Domain");
            this.mMessage = bundle.getString("Message");

            // A missing, empty or non-numeric code leaves mCode at 0; a non-numeric one is also
            // logged.
            String sCode = bundle.getString("Code");
            if (!Strings.isNullOrEmpty(sCode)) {
                try {
                    this.mCode = Integer.parseInt(sCode);
                } catch (NumberFormatException ex) {
                    Log.e(LOG_TAG, "failed to convert to integer: " + sCode);
                }
            }
        }

        @Override
        public String getDomain() {
            return mDomain;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public boolean isError() {
            return mIsError;
        }
    }

    public class SelfRegisterListener implements IElvavoSipRegistStateListener {
        @Override
        public void onChangeRegistStatus(int what, Bundle bundle) {
            Log.d(LOG_TAG, "onChangeRegistStatus from: " + mLastWhat + " to: " + what + ", bundle:" + bundle);

            if (mLastWhat == what) {
                return;
            }
            mLastWhat = what;

            switch (what) {
                case 16:
                    sipRegOK(bundle);
                    break;
                case 18:
                    sipRegFailed(bundle);
                    break;
                default:
                    break;
            }
        }

        private void sipRegOK(Bundle bundle) {
            cancelRegisterTimeoutTimer();
            // On success, this stores the error object from the bundle, or null when it has no
            // domain. That value becomes the baseline for duplicate detection in checkBundleError.
            mLastRegisterError = errorFromBundle(bundle);
            updateRegisterState(RegisterListener.RegistrationState.REGISTERED);
        }

        /**
         * Returns true only when the bundle holds a domain, its error flag is set, and its code,
         * domain and flag are not all the same as the last stored error. For example, two failures
         * with the same code and domain in a row cause only one retry.
         */
        private boolean checkBundleError(Bundle bundle) {
            boolean needProcess = false;

            if (bundle == null) {
                Log.e(LOG_TAG, "sigRegFailed, bundle is null, ignored!");
            } else {
                RegisterError error = errorFromBundle(bundle);

                if (error == null) {
                    Log.e(LOG_TAG, "sigRegFailed NO ERROR! ignored! bundle:" + bundle);
                } else if (!error.isError()) {
                    Log.e(LOG_TAG, "sigRegFailed bundle's error is not an error...:" + bundle);
                } else {
                    if (mLastRegisterError != null &&
                            mLastRegisterError.getCode() == error.getCode() &&
                            mLastRegisterError.getDomain().equals(error.getDomain()) &&
                            mLastRegisterError.isError() == error.isError()
                            ) {
                        //Error event repeated, just ignored
                        Log.e(LOG_TAG, "sipRegFailed, Detected duplicated error event with code " + error.getCode());
                    } else {
                        // New Error
                        needProcess = true;
                    }
                }
            }
            return needProcess;
        }

        private void sipRegFailed(Bundle bundle) {
            // The state is set directly, without telling the listener; the listener hears
            // NOT_REGISTERED only when the retries run out or connect() fails.
            mCurrentRegistrationState =
                    RegisterListener.RegistrationState.NOT_REGISTERED;

            if (isInCall()) {
                Log.w(LOG_TAG, "sipRegFailed, but we are in a call, nothing we should do.");
            } else {
                if (checkBundleError(bundle)) {
                    mLastRegisterError = errorFromBundle(bundle);
                    // Failure codes build up as a space-separated trail for this login, such as
                    // "403 486 ". The trail is cleared only by login().
                    mLastError += (mLastRegisterError.getCode() + " ");

                    // 486 Busy Here: drop the current registration
                    if (mLastRegisterError.getCode() == 486 &&
                            mLastRegisterError.isError()) {
                        mSipEngine.sipUnRegist();
                    }

                    // Try other SBC resource
                    mSipEngine.switchSipResource(!mSipEngine.isCurrentUsedPrimaryEngine(), mContext);

                    cancelRegisterTimeoutTimer();

                    // Trigger timer for re-register event
                    mRegisterTimeoutTimer = new Timer();
                    // A zero delay runs the timeout task at once on a fresh Timer, so a reported
                    // failure moves on to the next SBC without waiting for the full timeout.
                    mRegisterTimeoutTimer.schedule(new SelfRegisterTimeoutTask(), 0);
                }
            }
        }
    }

    private static final String LOG_TAG = "VoipRegister2";
    /**
     * Milliseconds a registration attempt may take before the timeout task moves on to the next
     * SBC.
     */
    private int mRegisterTimeout = 7000;
    /**
     * Milliseconds to wait after a timeout or failure before the next SBC is tried.
     */
    private int mReconnectAfterFailure = 3000;

    private SelfRegisterListener mSelfRegisterListener;
    private int mLastWhat = 0;

    private String mLastError = "";

    private RegisterError mLastRegisterError;
    private Context mContext;
    private ElvavoSipEngine mSipEngine;
    private RegistrationState mCurrentRegistrationState =
            RegistrationState.NOT_REGISTERED;
    private RegisterListener mRegisterListener = null;
    private Timer mRegisterTimeoutTimer;
    private Handler mMainHandler;
    private Runnable mRegisterTask;
    private boolean mIceEnable = false;
    private List<SbcInfo> mSbcList = new ArrayList<>();
    /**
     * Index of the next SBC that connect() will use. connect() increments it and login() resets it
     * to 0.
     */
    private int mCurrentSbc = 0;
    private MKConnectivityManager mConnectivityManager;
    private String mUsername;
    private String mPassword;
    private String mCarrierName;

    public VoipRegister(Context context, ElvavoSipEngine sipEngine) {
        init(context, sipEngine, new MKConnectivityManager(context));
    }

    private void init(Context context, ElvavoSipEngine sipEngine,
                      MKConnectivityManager connectivityManager) {
        mContext = context;
        mSipEngine = sipEngine;
        // Register attempts are posted to this handler, so connect() runs on the main thread even
        // when the timeout task starts the retry from the Timer thread.
        mMainHandler = new Handler(context.getMainLooper());
        mConnectivityManager = connectivityManager;

        mSelfRegisterListener = new SelfRegisterListener();
        // The listener is added here, in the constructor path, so engine callbacks reach this
        // object before any login.
        mSipEngine.addRegistListener(mSelfRegisterListener);
        mSipEngine.updateDeviceInfo(context);
    }

    public VoipRegister setIce(boolean enable) {
        this.mIceEnable = enable;
        return this;
    }

    public List<SbcInfo> getSbcList() {
        return mSbcList;
    }

    /**
     * The given list is stored itself, not a copy. Changing it later also changes the SBCs that
     * the next retries will use.
     */
    public VoipRegister setSbcList(List<SbcInfo> sbcList) {
        this.mSbcList = sbcList;
        return this;
    }

    public VoipRegister setUsername(String username) {
        this.mUsername = username;
        return this;
    }

    public VoipRegister setPassword(String password) {
        this.mPassword = password;
        return this;
    }

    public VoipRegister setCarrierName(String carrierName) {
        this.mCarrierName = carrierName;
        return this;
    }

    /**
     * The checks run in order and only the first failure is logged. An unreachable network blocks
     * login even when the credentials are present.
     */
    private boolean loginParametersCheck() {

        boolean valid = true;

        if (TextUtils.isEmpty(mUsername)) {
            Log.e(LOG_TAG, "Username is null. Cancel Login");
            valid = false;
        } else if (TextUtils.isEmpty(mPassword)) {
            Log.e(LOG_TAG, "Password is null. Cancel Login");
            valid = false;
        } else if (!mConnectivityManager.isNetworkReachable()) {
            // Network is unreachable.
            Log.w(LOG_TAG, "Network is unreachable.");
            valid = false;
        }

        return valid;
    }

    /**
     * Uses only the local state. isVoipRegistered() also checks the engine state.
     */
    public boolean isRegistered() {
        return mCurrentRegistrationState.equals(RegisterListener.RegistrationState.REGISTERED);
    }

    /**
     * Login VoIP with predefined account information
     *
     * @return False - Invalid login parameters or another registration is running.
     */
    synchronized public boolean login(final Bundle pushInfo) {
        // Being already registered counts as success, so this returns true without starting a new
        // registration.
        boolean result = true;
        if (this.isVoipRegistered()) {
            Log.w(LOG_TAG, "Already login");
        } else if (!loginParametersCheck()) {
            result = false;
        } else if (mCurrentRegistrationState == RegistrationState.REGISTERING) {
            Log.w(LOG_TAG, "Another registration is running, ignore this.");
            result = false;
        } else {
            mCurrentRegistrationState =
                    RegisterListener.RegistrationState.REGISTERING;

            mCurrentSbc = 0;
            mLastWhat = 0;
            mLastError = "";

            // The task is kept in a field so that the timeout task can post the same task again
            // for each next SBC, reusing the pushInfo captured here.
            mRegisterTask = new Runnable() {
                @Override
                public void run() {
                    mSipEngine.updateDeviceInfo(mContext);
                    mLastRegisterError = null;
                    mLastWhat = 0;
                    // The timer starts before connect(), so an attempt that gets no callback still
                    // moves on after mRegisterTimeout.
                    startRegisterTimeoutTimer();
                    // connect() returns false only when the SBC list is empty or already used up;
                    // then the listener gets NOT_REGISTERED at once.
                    if (!connect(pushInfo)) {
                        updateRegisterState(RegistrationState.NOT_REGISTERED);
                    }
                }
            };

            mMainHandler.post(mRegisterTask);
        }

        return result;
    }

    /**
     * Logout from VoIP
     *
     * @return False - Failed to logout due to there is a voice call.
     */
    synchronized public boolean logout() {
        boolean result = false;
        // An active call blocks logout. In that case the state, the timer and the registration are
        // all left as they are.
        if (isInCall() == true) {
            Log.e(LOG_TAG, "Currently in active call, cannot logout.");
        } else {
            mLastRegisterError = null;
            mCurrentRegistrationState = RegistrationState.NOT_REGISTERED;
            cancelRegisterTimeoutTimer();
            mSipEngine.sipUnRegist();
            mSipEngine.switchSipResource(!mSipEngine.isCurrentUsedPrimaryEngine(), mContext);
            result = true;
        }

        return result;
    }

    /**
     * The listener always gets a null error, so callers that need details cannot get them from
     * this callback.
     */
    public void updateRegisterState(RegisterListener.RegistrationState state) {
        Log.d(LOG_TAG, "Update new status to the app: " + state.name());
        mCurrentRegistrationState = state;
        if (mRegisterListener != null) {
            mRegisterListener.onChangeStatus(mCurrentRegistrationState, null);
        }
    }

    /**
     * Set event listener for VoIP Login status.
     *
     * @param listener
     */
    public void setRegisterListener(RegisterListener listener) {
        this.mRegisterListener = listener;
    }

    public boolean isInCall() {
        if (mContext instanceof ElvavoVoipService) {
            // When the context is the service and has a session manager, any open session counts
            // as a call, and the engine-state fallback below is not used.
            SessionManager sessionManager = ((ElvavoVoipService) mContext).getSessionManager();

            if (sessionManager != null) {
                return sessionManager.getSessionCount() > 0;
            }
        }

        ElvavoSipLocalState state = mSipEngine.sipGetEngineState();
        // Fallback when no session count is available: true when the engine state precedes REGIST
        // in ElvavoSipLocalState order.
        boolean result = ElvavoSipLocalState.REGIST.compareTo(state) > 0;

        return result;
    }

    /**
     * Returns null when the bundle is null or has no domain. Callers treat null as "no error
     * information".
     */
    private RegisterError errorFromBundle(Bundle bundle) {
        RegisterError error = null;
        if (bundle != null) {
            String errDomain = bundle.getString("Domain");
            if (!Strings.isNullOrEmpty(errDomain)) {
                error = new RegisterErrorImpl(bundle);
            }
        }

        return error;
    }


    private boolean connect(Bundle pushInfo) {

        boolean result = false;

        if (mSbcList.size() == 0) {
            Log.e(LOG_TAG, "SBC list hasn't set");
            assert (false);
        } else if (mSbcList.size() <= mCurrentSbc) {
            Log.e(LOG_TAG, "No SBC for connection");
            assert (false);
        } else {
            // The SBC is read and the index is advanced before registering. If this attempt fails,
            // the next run takes the following entry.
            SbcInfo sbc = mSbcList.get(mCurrentSbc);

            mCurrentSbc++;

            Log.d(LOG_TAG, "VoipRegister2.connect :" + mUsername +
                    " carrierName:" + mCarrierName +
                    " sbc addr: " + sbc);

            HashMap<String, String> paramas = Maps.newHashMap();
            paramas.put("KSipServer", mCarrierName);
            paramas.put("KUserName", mUsername);
            paramas.put("KUserPwd", mPassword);
            paramas.put("KOutbound_proxy", sbc.getServer());

            if (pushInfo != null) {
                // Values from the push bundle keys "f", "c" and "s" are copied into the engine
                // parameters. A key that is absent gives null.
                paramas.put("KCommingCall", pushInfo.getString("f"));
                paramas.put("KX-Call-Answer", pushInfo.getString("c"));
                paramas.put("KMCCSID", pushInfo.getString("s"));
            }

            if (mIceEnable) {
                paramas.put("EnableICE", "1");
                if (pushInfo == null) {
                    // not push message, processing outgoing call
                    paramas.put("KStunServer", sbc.getServer().split(":")[0] + ":3478");
                } else {
                    paramas.put("KStunServer", "");
                }
            } else {
                paramas.put("EnableICE", "0");
                paramas.put("KStunServer", "");
            }

            // The transport depends only on the SBC's TLS flag: "tls" when it is set, otherwise
            // "tcp".
            if (sbc.getUseTls()) {
                paramas.put("KNetTransportType", "tls");
            } else {
                paramas.put("KNetTransportType", "tcp");
            }

            // Mask the password before logging the parameters
            HashMap<String, String> loggedParamas = new HashMap<>(paramas);
            loggedParamas.put("KUserPwd", "***");
            Log.d(LOG_TAG, "sipRegister with params:" + loggedParamas);

            result = true;

            // The result is true once the request has been handed to the engine. Whether
            // registration succeeded is known only later, through the listener callback or the
            // timeout.
            mSipEngine.sipRegister(paramas);
        }
        return result;
    }

    public RegistrationState getRegistrationState() {
        return mCurrentRegistrationState;
    }

    private void startRegisterTimeoutTimer() {
        cancelRegisterTimeoutTimer();

        Log.d(LOG_TAG, "start register timeout timer");
        // A new Timer is made each time because a cancelled java.util.Timer cannot schedule tasks
        // again.
        mRegisterTimeoutTimer = new Timer();
        mRegisterTimeoutTimer.schedule(new SelfRegisterTimeoutTask(), mRegisterTimeout);
    }

    /**
     * The reference is kept after cancelling, and calling this again on a cancelled Timer is
     * harmless.
     */
    private void cancelRegisterTimeoutTimer() {
        Log.d(LOG_TAG, "cancel register timeout timer");
        if (mRegisterTimeoutTimer != null) {
            mRegisterTimeoutTimer.cancel();
        }
    }

    /**
     * @return The VoIP status. True = Registered.
     */
    public boolean isVoipRegistered() {
        // Both must hold: the local state is REGISTERED and, when the engine reports a state, that
        // state is at or after REGIST in enum order. A null engine state falls back to the local
        // state alone.
        boolean ret = RegistrationState.REGISTERED.equals(mCurrentRegistrationState);
        ElvavoSipLocalState state = mSipEngine.sipGetEngineState();
        if (state != null) {
            ret &= ElvavoSipLocalState.REGIST.compareTo(state) <= 0;
        }

        return ret;
    }

    public static interface RegisterListener {

        public static enum RegistrationState {

            REGISTERING("Registering"),
            REGISTERED("Registered"),
            NOT_REGISTERED("Error/Not registrated");

            private String displayStr = "";

            RegistrationState(String desc) {
                this.displayStr = desc;
            }

            @Override
            public String toString() {
                // The display text is returned instead of the constant name, so string joins and
                // logs show "Registered" rather than "REGISTERED".
                return this.displayStr;
            }
        }

        public interface RegisterError {

            String getDomain();

            int getCode();

            boolean isError();
        }

        void onChangeStatus(RegistrationState state, RegisterError error);
    }
}
