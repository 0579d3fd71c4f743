/*
 * Tracks the app's VoIP calls in a FIFO queue whose head is treated as the active call, and turns
 * session events (takeCall, onOutgoingRinging, onConnected, onHoldChanged, onDisconnected) into
 * call-state changes, UI refreshes, status-bar notifications, ringing, and error or voicemail
 * dialogs. User actions such as placing, accepting, ending, muting, holding or sending DTMF are
 * passed to the VOIPSessionManager obtained from the CallManager. The call screen fragment and
 * call action bar are held weakly and refreshed after each change. While calls exist, the
 * proximity sensor can dim and touch-lock the screen. When the queue empties, a three-second timer
 * tears the call screen down and may ask the user to rate the call.
 */
package com.elvavo.elvavo.telephony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MenuListFragment;
import com.elvavo.elvavo.ui.ElvavoPopupActivity;
import com.elvavo.elvavo.ui.call.CallActionBar;
import com.elvavo.elvavo.ui.call.VOIPCallFragment;
import com.elvavo.elvavo.ui.profile.AccountFragment;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ElvavoImageUtil;
import com.elvavo.elvavo.utils.NetWorkManager;
import com.elvavo.elvavo.utils.PhoneUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.asset.ElvavoRingerUtils;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.utils.ElvavoStringUtils;
import com.qualador.service.Session;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Acts as its own proximity SensorEventListener. registerProxySensor and unregisterProxySensor add
 * and remove this instance, and onSensorChanged uses the readings to dim or restore the screen.
 */
public class VOIPPhoneManager implements SensorEventListener {

    private String DEBUG_TAG = "CallManager-VOIPPhoneManager";
    /**
     * Weak references let the fragment and action bar be collected when their screens go away.
     * Each getter treats a cleared reference as "no UI", so callers must null-check before
     * refreshing.
     */
    private WeakReference<VOIPCallFragment> callFragmentReference;
    private WeakReference<CallActionBar> mCallActionBarReference;
    private CallManager mCallManager;
    /**
     * Static and shared by every instance. placeCall maps the displayed number or jid to the name
     * passed in, and the entry is written even when the call is later cancelled for verification.
     */
    protected static final HashMap<String, String> PHONE_NAME_MAP = new HashMap<String, String>();
    /**
     * Stays null when the device model is in the exclusion list in isProxySensorAvailable;
     * mSensorManager is then null too, which turns sensor registration into a no-op.
     */
    private Sensor mProxiSensor;
    private SensorManager mSensorManager;
    /**
     * Set by toggleProximityScreenLock. While false, onSensorChanged keeps the screen undimmed
     * whenever elvavoConnect is available.
     */
    private boolean mProximityScreenLockEnabled;
    private boolean isRinging;
    /**
     * Counts down 3000 ms with a 3000 ms interval, so the only useful callback is onFinish. It
     * tears the call screen down after the last call leaves the queue.
     */
    private CallScreenDestroyerTimer mCallScreenDestroyerTimer = new CallScreenDestroyerTimer(3000, 3000);
    /**
     * Calls are appended in takeCall and removed in onDisconnected. peek() returns the oldest
     * remaining call, which getActivePhoneCall reports as active.
     */
    private Queue<VOIPPhoneCall> phoneCalls = new LinkedList<VOIPPhoneCall>();
    /**
     * Both are set in onDisconnected on every fifth connected outgoing call, and read and cleared
     * when the destroyer timer finishes, so the rating dialog appears after the call screen is
     * removed.
     */
    private CallType mCallTypeToRate;
    private boolean displayCallQualityDialog = false;

    public enum CallType {
        ONNET,
        OFFNET,
        ONNET_FACEBOOK
    }

    public enum CallTypeDirection {
        OUTGOING_CALL,
        INCOMING_CALL,
        GROUP_OUTGOING_CALL,
        GROUP_INCOMING_CALL
    }

    /**
     * The proximity sensor is looked up only for models that are not excluded. getDefaultSensor
     * may still return null on hardware without one; registerListener then returns false and
     * nothing is registered.
     */
    protected VOIPPhoneManager(CallManager mgr, Context context) {
        mCallManager = mgr;

        // proxiSensor
        if (isProxySensorAvailable(Build.MODEL)) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mProxiSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            Log.d(DEBUG_TAG, "possible proxiSensor");
        } else {
            Log.e(DEBUG_TAG, "No proxiSensor");
        }
    }

    /**
     * Busy means a call is already queued or the session manager reports a pending call that has
     * not reached takeCall yet. Calling getActivePhoneCall here may start the destroyer timer as a
     * side effect.
     */
    public boolean isPhoneBusy() {
        return (getActivePhoneCall() != null || mCallManager.getVoipSessionManager().hasPendingCall());
    }

    public boolean isCallScreenAlive() {
        return (getCallScreenFragment() != null);
    }

    /**
     * Returns false, and logs, when the session manager or the active call is missing, so callers
     * cannot tell "not muted" from "no call".
     */
    public boolean isPhoneMuted() {
        boolean isMuted = false;
        VOIPSessionManager mgr = mCallManager.getVoipSessionManager();
        if (mgr == null) {
            Log.e("VOIPSessionManager is not ready");
        } else {
            VOIPPhoneCall call = getActivePhoneCall();
            if (call == null) {
                Log.e("No active phone call");
            } else {
                isMuted = mgr.isMuted(call.getSession());
            }
        }
        return isMuted;

    }

    /**
     * Reads the speaker state directly from the session manager without a null check, so it needs
     * the session manager to exist.
     */
    public boolean isSpeakerOn() {
        return mCallManager.getVoipSessionManager().isOnSpeaker();
    }

    /**
     * Returns false only for an exact, case-sensitive match of Build.MODEL against the listed
     * model names; every other model is treated as having a usable proximity sensor.
     */
    private boolean isProxySensorAvailable(String modelNumber) {
        String[] phoneNumList = new String[]{"SKY IM-A630K", "EV-S100"};

        boolean valid = true;
        for (String str : phoneNumList) {
            if (str.equals(modelNumber)) {
                valid = false;
                break;
            }
        }

        return valid;

    }

    /**
     * Returns the VOIPPhoneCall object that has the session as part of it.
     * If no matching VOIPPhoneCall can be found, this function returns null.
     */
    private VOIPPhoneCall getVOIPPhoneCall(Session session) {
        VOIPPhoneCall result = null;

        Iterator<VOIPPhoneCall> iter = phoneCalls.iterator();
        while (iter.hasNext()) {
            VOIPPhoneCall c = iter.next();
            Session s = c.getSession();
            // Queued calls whose session is null are skipped, and the first call whose session
            // equals the argument wins.
            if (s != null) {
                if (s.equals(session)) {
                    result = c;
                    break;
                }

            }
        }

        return result;
    }

    /**
     * Displays a notification telling the user that a voip call is in progress.
     * Tapping the notification will open up the voip call screen.
     */
    private void displayCallStatusInNotificationBar(final VOIPPhoneCall voipCall) {
        // The notification id is the session id plus 44, so posting again for the same call
        // replaces its existing notification instead of adding a new one.
        Log.d(DEBUG_TAG, "displayCallStatusInNotificationBar");
        ApplicationClass app = ApplicationClass.getInstance();
        if (app == null) {
            Log.wtf("Application Class is null!!!");
            return;
        }
        Intent intent = new Intent(app, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the extra through
        // onNewIntent instead of stacking a second copy. The extra's ordinal tells MainActivity to
        // open the call screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);						// Use singleTop
        intent.putExtra("com.elvavo.elvavo.OPEN_SLIDE_MENU", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALLSCREEN.ordinal());

        // Request code 0 with FLAG_UPDATE_CURRENT means every call's notification shares one
        // PendingIntent, whose extras are refreshed on each post.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String displayName = voipCall.getName();

        Resources res = app.getResources();
        String message = null;

        // Picks the notification title from the call state. States that are not listed leave
        // message null, as does ringing with a group direction, and the notification then has no
        // title.
        switch (voipCall.getPhoneCallState()) {
            case onhold_firstparty:
            case onhold_thirdparty:
                message = res.getString(R.string.HOLD_TXT);
                break;
            case new_call:
                message = res.getString(R.string.INCOMING_CALL);
                break;
            case connected:
                message = res.getString(R.string.ONGOING_CALL);
                break;
            case ringing: {
                if (voipCall.getCallDirection().equals(CallTypeDirection.INCOMING_CALL))
                    message = res.getString(R.string.INCOMING_CALL);
                else if (voipCall.getCallDirection().equals(CallTypeDirection.OUTGOING_CALL))
                    message = res.getString(R.string.CALLING);
            }
            break;
            case disconnected:
                message = res.getString(R.string.CALL_ENDED);
                break;
        }

        // The notification is posted once at once without a photo; the image callback below posts
        // it again under the same id, adding the large icon when the picture arrives.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.conf_app_icon)
                .setContentTitle(message)
                .setContentText(displayName)
                .setContentIntent(pendingIntent);

        Log.d(DEBUG_TAG, "Starting SDK in Foreground");
        mCallManager.getVoipSessionManager().showNotification(voipCall.getSession().getSessionId() + 44, builder.build());

        final ElvavoImageUtil.ImageUtilCallback callback = new ElvavoImageUtil.ImageUtilCallback() {
            @Override
            public void onImageSuccess(Bitmap bm) {
                // The state is checked when the image arrives, not when it was requested, so a
                // picture that loads after the call has ended does not re-post the notification
                // with a photo.
                if (voipCall.getPhoneCallState() != VOIPPhoneCall.PhoneCallState.disconnected) {
                    builder.setLargeIcon(bm);
                    mCallManager.getVoipSessionManager().showNotification(voipCall.getSession().getSessionId() + 44, builder.build());
                }
            }

            @Override
            public void onImageFailure() {
                Log.d(DEBUG_TAG, "image failed to load");
            }
        };

        // Falls back to the generic avatar when there is no jid, no stored profile, no gender, or
        // a gender value other than 0 or 1.
        int defaultImage = R.drawable.default_theme_ico_elvavo_user;
        String jid = voipCall.getJid();
        DBUserProfile dBUserProfile = null;

        if (jid != null) {
            dBUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(jid);
        }

        if (dBUserProfile != null && dBUserProfile.getGender() != null) {
            // 0 = male, 1 = female
            switch (dBUserProfile.getGender()) {
                case 0:
                    defaultImage = R.drawable.default_theme_ico_elvavo_user_male;
                    break;
                case 1:
                    defaultImage = R.drawable.default_theme_ico_elvavo_user_female;
                    break;
            }
        }

        // A null jid is passed as an empty string, so the loader is expected to fall back to
        // defaultImage.
        ElvavoImageUtil.getSharedUtilInstance().getImageNativePriorityForCallNotification(
                callback,
                jid == null ? "" : jid,
                defaultImage,
                ElvavoImageUtil.RequestType.ProfileFull);
    }

    /**
     * When no call is left but a call screen is still alive, this getter starts the destroyer
     * timer. Because many methods call it, merely asking for the active call can schedule the call
     * screen's removal.
     */
    public VOIPPhoneCall getActivePhoneCall() {

        if (phoneCalls.size() == 0 && isCallScreenAlive()) {
            startCallScreenDestroyerTimer();
        }
        VOIPPhoneCall call = phoneCalls.peek();
        return call;
    }

    public VOIPCallFragment getCallScreenFragment() {
        VOIPCallFragment frag = null;
        if (callFragmentReference != null) {
            frag = callFragmentReference.get();
            // A fragment that is still referenced but already destroyed is reported as absent, so
            // invalidateUI is not called on a dead screen.
            if (frag != null && frag.isDestroyed()) {
                frag = null;
            }
        }

        return frag;
    }

    public CallActionBar getCallActionBar() {
        CallActionBar callActionBar = null;
        if (mCallActionBarReference != null) {
            callActionBar = mCallActionBarReference.get();
        }

        return callActionBar;
    }

    /**
     * Voice-call volume applies while the active call is in progress or while an outgoing call
     * rings; in every other case, including an incoming call ringing, the default stream type is
     * restored. Nothing happens when MainActivity has no instance.
     */
    protected void configureVolumeControlStream() {
        Log.d(DEBUG_TAG, "configureVolumeControlStream");
        Activity mainActivity = MainActivity.getInstance();

        if (mainActivity != null) {
            VOIPPhoneCall vpc = getActivePhoneCall();

            if (vpc != null
                    && (vpc.isCallActive() || ((vpc.getPhoneCallState() == VOIPPhoneCall.PhoneCallState.ringing) && (vpc.getCallDirection() == CallTypeDirection.OUTGOING_CALL)))) {
                Log.d(DEBUG_TAG, "settingVolumeControlStream to AudioManager.STREAM_VOICE_CALL");
                mainActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } else {
                Log.d(DEBUG_TAG, "settingVolumeControlStream to AudioManager.USE_DEFAULT_STREAM_TYPE");
                mainActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }

        }

    }

    /**
     * Registering a fragment also updates the volume stream for the current call; passing null
     * forgets the fragment without touching the stream.
     */
    public void registerCallScreenFragment(VOIPCallFragment frag) {
        if (frag != null) {
            callFragmentReference = new WeakReference<VOIPCallFragment>(frag);
            configureVolumeControlStream();
        } else {
            callFragmentReference = null;
        }

    }

    /**
     * The bar is refreshed before it is stored, so a newly attached bar shows the current call
     * state immediately.
     */
    public void registerCallActionBar(CallActionBar callActionBar) {
        if (callActionBar != null) {
            callActionBar.invalidateUI();
            mCallActionBarReference = new WeakReference<CallActionBar>(callActionBar);
        } else {
            mCallActionBarReference = null;
        }
    }

    /**
     * Entry point for a session that has reached this manager, for both sides. calleeSide picks
     * incoming or outgoing for a call that is not yet queued, and an already queued session is
     * reused with its existing direction.
     */
    protected void takeCall(Session session, boolean calleeSide) {
        Log.d(DEBUG_TAG, "takeCall " + session);
        String completeTheme = ElvavoRingerUtils.getCompleteThemeByAbbreviatedTheme(session.getTheme());
        String phoneNum = session.getNumberOrJid();
        String name = session.getRemoteName();

        Log.d(DEBUG_TAG, "takeCall " + phoneNum + " " + name + " completeTheme");
        // Looking the session up first makes repeated takeCall events for the same session update
        // the existing call instead of queuing a duplicate.
        VOIPPhoneCall voipCall = getVOIPPhoneCall(session);

        if (voipCall == null) {
            voipCall = new VOIPPhoneCall(session, (calleeSide) ? CallTypeDirection.INCOMING_CALL : CallTypeDirection.OUTGOING_CALL, completeTheme);
            // The new session is hung up, and never queued, when two or more calls are already
            // queued; with zero or one queued call it is added.
            if (phoneCalls.size() > 1) {
                Log.e(DEBUG_TAG, "phone is busy. Hanging up call");
                hangUpCall(voipCall);
                return;
            }

            phoneCalls.add(voipCall);
        }

        // Only incoming directions play the themed ringer; outgoing calls register the proximity
        // sensor at once, since the phone is expected at the ear while dialling.
        if (voipCall.getCallDirection() == CallTypeDirection.INCOMING_CALL || voipCall.getCallDirection() == CallTypeDirection.GROUP_INCOMING_CALL) {
            startRinging(completeTheme);
        } else {
            registerProxySensor();
        }

        voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.ringing);

        // Stops a pending teardown left by an earlier call, so the call screen is not removed just
        // after this new call starts.
        stopCallScreenDestroyerTimer();

        if (getCallScreenFragment() != null) {
            getCallScreenFragment().invalidateUI();
        }

        CallActionBar callActionBar = getCallActionBar();
        if (callActionBar != null) {
            callActionBar.invalidateUI();
        }

        if (!isCallScreenAlive()) {
            Log.d(DEBUG_TAG, "call screen not created.");
        } else {
            Log.d(DEBUG_TAG, "CallScreen already created.");
        }

        // reset speaker
        if (isSpeakerOn()) {
            // Each new call starts with the speaker off, whatever the previous call left behind.
            toggleSpeaker(false);
        }

        // display MainActivity with Elvavo Icon on top.
        Log.d(DEBUG_TAG, "takeCall -> Launching MainActivity");
        Context context = ApplicationClass.getInstance();
        if (context == null) {
            Log.wtf("How come ApplicationClass can be null!");
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        // The context is the application, not an activity, so FLAG_ACTIVITY_NEW_TASK is required
        // to start an activity from it; the other flags and the extra match the notification
        // intent above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.elvavo.elvavo.OPEN_SLIDE_MENU", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALLSCREEN.ordinal());
        context.startActivity(intent);

        // Runs after the call is queued and marked ringing, so the notification shows "incoming
        // call" or "calling" for this call's direction.
        displayCallStatusInNotificationBar(voipCall);
        configureVolumeControlStream();
    }

    /**
     * Places an on-net call to a Elvavo user looked up by contact id or jid.
     *
     * @param contactId saved contact id, may be null
     * @param jid       user's jid
     */
    public void placeCall(CallType callType, String contactId, String jid) {
        // The off-net branch only logs. Off-net calls have to use the six-argument overload with a
        // phone number.
        if (callType == CallType.OFFNET) {// Offnet call -> always place call
            // using
            // phoneNumber
            Log.wtf("What are you doing? OFFNET call with JID!!");
        } else { // Onnet call
            DBElvavoUser dbUser = null;
            // find user by contactId
            if (contactId != null) {
                // Long.parseLong throws NumberFormatException for a contactId that is not numeric.
                // When the query returns several users, the first one is used.
                final List<DBElvavoUser> elvavoUsers = ManagedObjectFactory.ElvavoUser.queryElvavoUsersByContactId(Long.parseLong(contactId), jid);
                if (!elvavoUsers.isEmpty()) {
                    dbUser = elvavoUsers.get(0);
                }
            }
            // Falls back to a jid lookup when there is no contactId or the contact query found
            // nothing.
            if (dbUser == null) {
                // find elvavo user by jid
                dbUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid);
            }
            // place call
            if (dbUser != null) {
                // The theme and social fields are passed as null; only the stored user name, the
                // jid and the call type are forwarded.
                placeCall(dbUser.getElvavoName(), jid, callType, null, null, null);
            } else {
                Log.wtf(DEBUG_TAG, "unable to find the specified contact!");
            }
        }
    }

    public void placeCall(String theElvavoName, String numOrJid, CallType callType, @Deprecated String theme) {
        placeCall(theElvavoName, numOrJid, callType, theme, null, null);
    }

    /**
     * Social-call entry point. Any type other than ONNET_FACEBOOK is logged and dropped, and the
     * call is placed with no user name.
     */
    public void placeCall(String numOrJid, CallType callType, @Deprecated String theme, String socialId, String socialName) {
        if (callType != CallType.ONNET_FACEBOOK) {
            Log.wtf("What are you doing? This is a social call! - " + callType);
            return;
        }
        placeCall(null, numOrJid, callType, theme, socialId, socialName);
    }

    /**
     * Runs its checks in a fixed order: jid used with OFFNET, call to self, no network, phone
     * busy, then unverified off-net; only a call that passes all of them reaches requestDialOut.
     * numOrJid must not be null, because contains is called on it directly.
     */
    public void placeCall(String theElvavoName, String numOrJid, CallType callType, @Deprecated String theme, String socialId, String socialName) {
        Log.d(DEBUG_TAG, String.format("placeCall Number: %s CallType: %s Theme: %s SocialId: %s SocialName: %s",
                numOrJid, callType.name(), theme, socialId, socialName));
        ApplicationClass app = ApplicationClass.getInstance();
        IElvavoConnect elvavoConnect = app == null ? null : app.getElvavoConnect();

        if (elvavoConnect == null) {
            Log.e(DEBUG_TAG, "elvavoConnect is null");
            return;
        }

        CallManager callmgr = app.getCallManager();
        if (callmgr == null) {
            Log.e(DEBUG_TAG, "callManager is null");
            return;
        }

        String selfJid = ElvavoDatabase.User.getCurrentUser();
        String selfNumber = ElvavoStringUtils.parseName(selfJid);

        // Any value containing '@' is treated as a jid; anything else is a phone number to
        // normalise.
        boolean isCallToJid = numOrJid.contains("@");

        if (isCallToJid && (callType == CallType.OFFNET)) {// Offnet call -> always place call using phoneNumber
            Log.wtf("What are you doing? OFFNET call with JID!!");
        } else { // Onnet call
            // 1. isCallToSelf == true -> don't let users call themselves
            // 2. noNetwork = true -> don't let users make call without network
            // 3. placeCall

            String uiNumber;
            String compareNumber;
            // For a jid, only the part returned by parseName is compared with the user's own
            // number, while the full jid is used for display and dialling. A phone number is
            // normalised using the call region, and that normalised form is used for both.
            if (isCallToJid) {
                compareNumber = ElvavoStringUtils.parseName(numOrJid);
                uiNumber = numOrJid;
            } else {
                compareNumber = PhoneUtil.normalizePhoneNumber(numOrJid, callmgr.getCallRegion());
                uiNumber = compareNumber;
            }

            MainActivity mainActivity = MainActivity.getInstance();
            AlertDialog.Builder alertBuilder;

            // Dialogs in this chain are shown only when MainActivity has an instance; without one,
            // the call is still cancelled, silently apart from the log.
            if (PhoneUtil.isPhoneNumberIdentical(compareNumber, selfNumber)) {
                if (null != mainActivity) {
                    Log.e(DEBUG_TAG, "ignoring call to self");
                    alertBuilder = ElvavoDialogFactory.getDialogFactory().createAlertDialogOnlyOkButton(mainActivity, R.string.ERROR, R.string.CALL_TO_SELF_ERROR);
                    if (alertBuilder == null) {
                        Log.e("Cannot create a dialog!!!");
                    } else {
                        alertBuilder.show();
                    }
                }
            } else if (NetWorkManager.networkStatusIsNone()) {
                if (null != mainActivity) {
                    Log.e(DEBUG_TAG, "No network connection. Cancelling call");
                    alertBuilder = ElvavoDialogFactory.getDialogFactory().createAlertDialogOnlyOkButton(mainActivity, R.string.ERROR, R.string.CONNECTION_REQUIRED_MESSAGE);
                    if (alertBuilder == null)
                        Log.e("Cannot create a dialog!!!");
                    else
                        alertBuilder.show();
                }
            } else if (mCallManager.isPhoneBusy()) {// If call is already in progress.
                // If the current call ISN'T the one that has same phone number, then show error
                if (getActivePhoneCall() != null && getActivePhoneCall().getNumberOrJid().equals(uiNumber)) {
                    // The active call is already to the same number or jid, so the drawer is
                    // switched to show the existing call instead of reporting busy.
                    Log.d(DEBUG_TAG, "Call to this guy already in progress. Toggling to the callscreen");
                    if (mainActivity != null) {
                        mainActivity.showDrawerContent(2);
                    }
                } else {
                    Log.e(DEBUG_TAG, "Phone BUSY. Cancelling call");
                    if (mainActivity != null) {

                        alertBuilder = ElvavoDialogFactory.getDialogFactory().createAlertDialogOnlyOkButton(mainActivity, R.string.ERROR, R.string.ONLY_ONE_CALL);
                        if (alertBuilder == null)
                            Log.e("Cannot create a dialog!!!");
                        else
                            alertBuilder.show();
                    }

                }
            } else {

                // Add entry to phone_name_map
                PHONE_NAME_MAP.put(uiNumber, theElvavoName);

                // Only off-net calls need a verified account. For an unverified user, the verify
                // popup is shown and nothing is dialled.
                if (callType == CallType.OFFNET && !elvavoConnect.isVerifiedAccount()) {
                    Log.d(DEBUG_TAG, "User not verified. Cancelling offNet call");
                    ElvavoPopupActivity.createVerifyDialog(ApplicationClass.getInstance());
                } else {
                    final VOIPSessionManager.CalleeInfo callee;
                    // Maps the app call type to a session type: ONNET to ONNET, ONNET_FACEBOOK to
                    // SOCIAL with the social fields, and any other type to OFFNET.
                    if (callType == CallType.ONNET) {
                        callee = new VOIPSessionManager.CalleeInfo(uiNumber, Session.SessionType.ONNET, theme, null, null, null);
                    } else if (callType == CallType.ONNET_FACEBOOK) {
                        // Fall back to an on-net call when no Facebook account is linked
                        if (Strings.isNullOrEmpty(ElvavoDatabase.Social.FacebookId.value())) {
                            callee = new VOIPSessionManager.CalleeInfo(uiNumber, Session.SessionType.ONNET, theme, null, null, null);
                        } else {
                            callee = new VOIPSessionManager.CalleeInfo(uiNumber, Session.SessionType.SOCIAL, theme,
                                    SocialNetworkType.FACEBOOK, socialId, socialName);
                        }
                    } else {
                        callee = new VOIPSessionManager.CalleeInfo(uiNumber, Session.SessionType.OFFNET, theme, null, null, null);
                    }

                    // Only requests the dial; the call enters the queue later, when the session
                    // manager calls takeCall for the new session.
                    mCallManager.getVoipSessionManager().requestDialOut(callee);
                }
            }
        }
    }


    /**
     * Only asks the session manager to accept; the call's state changes when onConnected reports
     * the result.
     */
    public void acceptCall(final VOIPPhoneCall phoneCall) {
        Log.d(DEBUG_TAG, "accept call");
        mCallManager.getVoipSessionManager().requestAcceptCall(phoneCall.getSession());
    }


    public void hangUpCall(final VOIPPhoneCall phoneCall) {
        // A null call cannot name a session, so every call still being set up is aborted instead.
        if (phoneCall == null) {
            Log.e(DEBUG_TAG, "hangUpCall: phoneCall is null. Attempting to terminate all calls that are currently being setup");
            mCallManager.getVoipSessionManager().requestCallZygoteAbortion();
        } else {
            // A call ended while still ringing is flagged as rejected before termination, so later
            // handling of the call can tell a rejection from an ordinary hang-up.
            if (phoneCall.getPhoneCallState() == VOIPPhoneCall.PhoneCallState.ringing) {
                phoneCall.mWasRejected = true;
            }
            mCallManager.getVoipSessionManager().requestTerminateCall(phoneCall.getSession());
        }
    }

    /**
     * Sends the digit over the session and plays the local DTMF tone, so the user hears feedback
     * for each key.
     */
    public void sendDTMF(final String keyToPress) {
        mCallManager.getVoipSessionManager().requestDTMF(keyToPress);
        SoundManager.getInstance().playDtmf();
    }

    public boolean isSFXLoading(String sfxId) {
        return AssetUtils.isAssetLoading(AssetUtils.AssetType.VoiceSticker, sfxId);
    }

    /**
     * The file must exist, be a regular file and be readable before playback is requested;
     * otherwise the callback, if any, gets error() and no request is sent.
     */
    public void playSFX(final String sfxPath, final long sfxDurationMs, VOIPSessionManager.SFXCallback callback) {

        // Basic check to prevent crashes from user
        File f = sfxPath == null ? null : new File(sfxPath);
        if (f == null || !f.isFile() || !f.canRead()) {
            Log.e(DEBUG_TAG, "Learn to read");
            if (callback != null)
                callback.error();
        } else {
            Log.d(DEBUG_TAG, "Requesting play sfx for: " + sfxPath);
            mCallManager.getVoipSessionManager().requestSFX(sfxPath, sfxDurationMs, callback);
        }

    }

    /**
     * Only requests the new mute state from the session manager, then refreshes both UIs, which
     * read the state back from it.
     */
    public void toggleMute(boolean newState) {
        Log.d(DEBUG_TAG, "Setting Mute " + newState);
        mCallManager.getVoipSessionManager().requestMuteCall(newState);
        if (isCallScreenAlive()) {
            getCallScreenFragment().invalidateUI();
        }
        CallActionBar callActionBar = getCallActionBar();
        if (callActionBar != null) {
            callActionBar.invalidateUI();
        }
    }


    /**
     * Also used internally to turn the speaker off at the start of a call and when it ends.
     */
    public void toggleSpeaker(boolean newState) {
        Log.d(DEBUG_TAG, "Setting Speaker " + newState);
        mCallManager.getVoipSessionManager().requestSpeakerCall(newState);
        if (isCallScreenAlive()) {
            getCallScreenFragment().invalidateUI();
        }
        CallActionBar callActionBar = getCallActionBar();
        if (callActionBar != null) {
            callActionBar.invalidateUI();
        }
    }


    /**
     * The request is skipped while a native phone call is busy, unless force is set.
     * hasOngoingNativeCall is forwarded unchanged to the session manager.
     */
    public void toggleHold(final VOIPPhoneCall displayedCall, final boolean newState, final boolean force, final boolean hasOngoingNativeCall) {
        if (displayedCall == null) {
            Log.e(DEBUG_TAG, "BAD BAD BAD!");
            return;
        }


        if (force || !mCallManager.isNativePhoneBusy()) {
            mCallManager.getVoipSessionManager().requestToggleHoldCall(displayedCall.getSession(), newState, hasOngoingNativeCall);
        }
    }

    /**
     * Disabling restores the screen at once. Enabling has no immediate effect; the next proximity
     * reading decides whether to dim.
     */
    public void toggleProximityScreenLock(boolean newState) {
        Log.d(DEBUG_TAG, "toggleProximityScreenLock " + newState);
        mProximityScreenLockEnabled = newState;

        if (!mProximityScreenLockEnabled) {
            setScreenDimAndTouchLock(false);
        }
    }

    protected void onConnected(Session session) {
        Log.d(DEBUG_TAG, "onConnected");

        // isRinging is set only for incoming calls, so this stops the ringer and registers the
        // proximity sensor when an incoming call is answered; outgoing calls already registered it
        // in takeCall.
        if (isRinging) {
            stopRinging();
            registerProxySensor();
        }

        VOIPPhoneCall voipCall = getVOIPPhoneCall(session);
        if (voipCall != null) {
            // onStartCall runs before the state becomes connected, and the notification is
            // refreshed after both, so it shows "ongoing call".
            voipCall.onStartCall();
            voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.connected);
            if (isCallScreenAlive()) {
                getCallScreenFragment().invalidateUI();
            } else {
                Log.wtf(DEBUG_TAG, "Where is the callscreen!!!");
            }

            CallActionBar callActionBar = getCallActionBar();
            if (callActionBar != null) {
                callActionBar.invalidateUI();
            }
            displayCallStatusInNotificationBar(voipCall);
        }
        configureVolumeControlStream();
    }

    /**
     * Records the ring start time. showVoiceMailDialogIfNecessary later uses it to decide whether
     * an unanswered outgoing call rang long enough to offer voicemail.
     */
    protected void onOutgoingRinging(Session session) {

        Log.d(DEBUG_TAG, "onOutgoingRinging");

        VOIPPhoneCall vpc = getVOIPPhoneCall(session);
        if (vpc != null) {
            // Remember when we began ringing
            vpc.onStartRing();
            vpc.setPhoneCallState(VOIPPhoneCall.PhoneCallState.ringing);
        }

        if (isCallScreenAlive()) {
            getCallScreenFragment().invalidateUI();
        } else {
            Log.d(DEBUG_TAG, "callscreen not around");
        }

        CallActionBar callActionBar = getCallActionBar();
        if (callActionBar != null) {
            callActionBar.invalidateUI();
        }
    }

    /**
     * The order matters: the dialogs and the success counter read the call's state before it is
     * set to disconnected, and the call is removed from the queue before checking whether the
     * teardown timer should start.
     */
    protected void onDisconnected(Session session) {
        Log.d(DEBUG_TAG, "onDisconnected");

        VOIPPhoneCall voipCall = getVOIPPhoneCall(session);
        if (voipCall != null) {
            Log.d(DEBUG_TAG, "onDisconnected. RejectType == " + session.getRejectType());
            // reset speaker
            if (isSpeakerOn()) {
                toggleSpeaker(false);
            }

            // The generic SIP error dialog is skipped whenever the voicemail check returns true,
            // even if the voicemail dialog itself is disabled in the user's settings.
            if (!(showVoiceMailDialogIfNecessary(voipCall, session))) {
                showVoipErrorDialog(session.getResponseCode());
            }

            // Only outgoing calls that were connected when they ended count as successful.
            if (voipCall.getPhoneCallState() == VOIPPhoneCall.PhoneCallState.connected && voipCall.getCallDirection() == CallTypeDirection.OUTGOING_CALL) {
                int value = PrefStore.getIntValue("com.elvavo.elvavo.telephony.successful_call_count", 0);
                // The stored counter wraps modulo 5, and the dialog is armed when it reaches 4.
                // Example: stored 3 gives 4, which arms the dialog and stores 4; the next success
                // gives 0. One in every five successful calls therefore arms the rating prompt.
                value = (value + 1) % 5;
                if (value == 4) {
                    displayCallQualityDialog = true;
                    mCallTypeToRate = voipCall.getCallType();
                }
                PrefStore.setIntValue("com.elvavo.elvavo.telephony.successful_call_count", value);
            }

            voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.disconnected);

            if (isCallScreenAlive()) {
                getCallScreenFragment().invalidateUI();
            }

            CallActionBar callActionBar = getCallActionBar();
            if (callActionBar != null) {
                callActionBar.invalidateUI();
            }

            // stopRinging does nothing unless the ringer is playing, so calling it for every
            // disconnect is harmless and also covers an incoming call that ended before it was
            // answered.
            stopRinging();
            phoneCalls.remove(voipCall);
            if (phoneCalls.size() == 0) {
                startCallScreenDestroyerTimer();
            }
            // These run after the call has left the queue, and the final notification shows "call
            // ended" because the state is now disconnected.
            voipCall.onEndCall();
            voipCall.toCallLog();
            displayCallStatusInNotificationBar(voipCall);
        } else {
            Log.e(DEBUG_TAG, "onDisconnected. Session isn't managed by PhoneManager. THis shouldn't happen");
        }

        // The sensor is released and the screen undimmed once no call is queued, including when
        // the session was unknown to this manager.
        if (phoneCalls.size() == 0) {
            unregisterProxySensor();
        }

        configureVolumeControlStream();
    }

    /**
     * Maps the session's hold status to a call state: held by this side, held by the other side,
     * or back to connected for any other status.
     */
    protected void onHoldChanged(Session session) {
        VOIPPhoneCall voipCall = getVOIPPhoneCall(session);

        if (voipCall != null) {
            if (voipCall.getInternalSessionStatus() == Session.State.HOLD_ON_SENDER) {
                voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.onhold_firstparty);
            } else if (voipCall.getInternalSessionStatus() == Session.State.HOLD_ON_RECEIVER) {
                voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.onhold_thirdparty);
            } else {
                voipCall.setPhoneCallState(VOIPPhoneCall.PhoneCallState.connected);
            }

            if (isCallScreenAlive()) {
                getCallScreenFragment().invalidateUI();
            }

            CallActionBar callActionBar = getCallActionBar();
            if (callActionBar != null) {
                callActionBar.invalidateUI();
            }

            displayCallStatusInNotificationBar(voipCall);
        }
    }

    /**
     * Returns a localised message for the listed SIP codes and null for any other code. 408 and
     * 480 share one text.
     */
    public String getStringFromSipResponseCode(Context context, int responseCode) {
        String resultString;

        switch (responseCode) {
            case 404:
                resultString = context.getString(R.string.VOIP_ERROR_404);
                break;
            case 408:
                resultString = context.getString(R.string.VOIP_ERROR_408_480);
                break;
            case 480:
                // With logging on, " (480)" is appended so a 480 can be told apart from a 408,
                // which uses the same text.
                resultString = context.getString(R.string.VOIP_ERROR_408_480) + (Log.isLogEnabled() ? " (480)" : "");
                break;
            case 484:
                resultString = context.getString(R.string.VOIP_ERROR_484);
                break;
            case 486:
                resultString = context.getString(R.string.VOIP_ERROR_486);
                break;
            case 503:
                resultString = context.getString(R.string.VOIP_ERROR_503_Service_Unavailable);
                break;
            case 505:
                resultString = context.getString(R.string.VOIP_ERROR_505);
                break;
            case 603:
                resultString = context.getString(R.string.VOIP_ERROR_603);
                break;
            case 604:
                resultString = context.getString(R.string.VOIP_ERROR_604);
                break;
            default:
                resultString = null;
                break;
        }
        return resultString;
    }

    /**
     * -1 and 402 get dedicated dialogs. Codes 408, 486, 603 and 903 show nothing here, and every
     * other code gets a popup with its mapped text or a generic message.
     */
    private void showVoipErrorDialog(int responseCode) {

        Context context = ApplicationClass.getInstance();

        if (responseCode == -1) {
            if (context == null) {
                Log.wtf("ApplicationClass is null!!!");
            } else {
                ElvavoPopupActivity.createPopUp(context, 100, context.getString(R.string.ERROR), context.getString(R.string.block_ongoing_call));
            }
        } else if (responseCode == 402) {
            // CreditStatus 1 leads to the insufficient-credit popup, which links to the in-app
            // credit store only when the store page is enabled in the menu; any other status leads
            // to the account-failure dialog with a button that opens the credit page in the
            // browser.
            if (ElvavoDatabase.UserCredit.CreditStatus.intValue() == 1) {
                String buyCreditUrl = null;
                if (ConfigUtils.slideMenuPage("store")) {
                    buyCreditUrl = "inapp://store#credit";
                }
                ElvavoPopupActivity.createElvavoPathPopup(context, 500, context.getString(R.string.ERROR), context.getString(R.string.VOIP_ERROR_402), buyCreditUrl, context.getString(R.string.account_buy_credit));
            } else {
                String title = context.getString(R.string.ERROR);
                String content = context.getString(R.string.ACCOUNT_FAILURE);
                String negativeStr = context.getString(R.string.CANCEL);
                String positiveStr = context.getString(R.string.ACCOUNT_GONOW);

                final MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity == null) {
                    Log.e("MainActivity is null!");
                    return;
                }

                // This branch uses an AlertDialog on MainActivity and returns early when there is
                // no instance, while the other branches use popup activities started from the
                // application context.
                final AlertDialog.Builder builder = ElvavoDialogFactory.getDialogFactory().createBaseAlertDialog(mainActivity, title, content, 0);

                builder.setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AccountFragment.openBrowser(AccountFragment.getViewCrediturl(), mainActivity);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        } else if (responseCode != 408 && responseCode != 486 && responseCode != 603 && responseCode != 402 && responseCode != 408 && responseCode != 903) {
            String message;
            // When the code has no mapping, the generic block_ongoing_call text is used, and the
            // numeric code is appended only when logging is enabled.
            if (context == null) {
                message = String.valueOf(responseCode);
            } else {
                message = getStringFromSipResponseCode(context, responseCode);
            }

            if (message == null) {
                String msg = context.getString(R.string.block_ongoing_call);

                if (Log.isLogEnabled())
                    msg += " (" + responseCode + ")";

                ElvavoPopupActivity.createPopUp(context, 100, context.getString(R.string.ERROR), msg);
            } else {
                ElvavoPopupActivity.createPopUp(context, 100, context.getString(R.string.ERROR), message);
            }

        }

    }

    /**
     * Returns true when the voicemail path applies: an outgoing on-net or Facebook call that ended
     * while still ringing, either with code 603 or 486, or after ringing for more than 8000 ms.
     */
    private boolean showVoiceMailDialogIfNecessary(VOIPPhoneCall voipCall, Session session) {
        boolean result = true;
        boolean isOnNet = (voipCall.getCallType() == CallType.ONNET || voipCall.getCallType() == CallType.ONNET_FACEBOOK);


        if (isOnNet
                && voipCall.getPhoneCallState() == VOIPPhoneCall.PhoneCallState.ringing
                && voipCall.getCallDirection() == CallTypeDirection.OUTGOING_CALL) {
            Context context = ApplicationClass.getInstance();
            if (session.getResponseCode() == 603 || session.getResponseCode() == 486) {

                // Example: a 486 reply shows the 486 text in the voicemail offer instead of the
                // generic error dialog.
                int stringResource = (session.getResponseCode() == 603) ? R.string.VOIP_ERROR_603 : R.string.VOIP_ERROR_486;
                showVoiceMailDialog(voipCall.getNumberOrJid(), context.getString(stringResource));
            } else if (voipCall.getRingStartTime() > 0
                    && System.currentTimeMillis() - voipCall.getRingStartTime() > 8000) {
                // Example: ringing began at t and the disconnect arrived at t+9000 ms; 9000 >
                // 8000, so the voicemail offer appears with the 408/480 text. A ring start time of
                // 0 means onOutgoingRinging never recorded one, and this branch is skipped.
                showVoiceMailDialog(voipCall.getNumberOrJid(), context.getString(R.string.VOIP_ERROR_408_480));
            } else {
                // An outgoing on-net call that ended early with another code falls through to the
                // generic SIP error dialog in onDisconnected.
                result = false;
            }
        } else {
            result = false;
        }
        return result;

    }

    private void showVoiceMailDialog(String numOrJid, String message) {
        String jid;
        // A bare number is turned into a jid by appending the current user's domain, so the
        // voicemail popup always receives a jid.
        if (numOrJid.contains("@")) {
            jid = numOrJid;
        } else {
            jid = numOrJid + "@" + SystemTools.getDomainFromCurrentUser();
        }
        // The dialog is suppressed only when the voicemail notification setting is DISABLED; every
        // other notification type shows it.
        boolean showDialog = ElvavoConnectMassMarketImpl.ClientPreference.NotificationVoicemailSetting.getNotificationType() != ElvavoConnectMassMarketImpl.ClientPreference.Notification.NotificationType.DISABLED;
        if (showDialog) {
            Log.d(DEBUG_TAG, "Showing dialog");
            ApplicationClass app = ApplicationClass.getInstance();
            if (app == null) {
                Log.wtf("Application Class is null!!!");
            } else {
                ElvavoPopupActivity.createVoiceMailDialog(app, message, jid);
            }
        } else {
            Log.d(DEBUG_TAG, "Not showing dialog");
        }
    }

    /**
     * Sets isRinging before playing, so onConnected and stopRinging know there is a ringer to
     * stop.
     */
    private void startRinging(String completeTheme) {
        Log.d(DEBUG_TAG, "startRing with theme -> " + completeTheme);

        isRinging = true;

        ElvavoRingerUtils.getInstance().playThemedRinger(ApplicationClass.getInstance(), completeTheme);
    }

    private void stopRinging() {
        // The flag makes repeated calls cheap and ensures stopThemedRinger runs only once per
        // ring.
        if (isRinging) {
            isRinging = false;
            ElvavoRingerUtils.getInstance().stopThemedRinger(ApplicationClass.getInstance());
        }
    }

    /**
     * Touch lock and brightness change together, so a dimmed screen also ignores touches until it
     * is restored.
     */
    private void setScreenDimAndTouchLock(boolean enabled) {
        Log.d(DEBUG_TAG, "Set screenlock: " + enabled);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            Window window = mainActivity.getWindow();
            mainActivity.setTouchLock(enabled);
            if (enabled) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // 0.01 keeps the screen just above off, and 0 turns the button backlight off.
                lp.screenBrightness = 0.01f;
                lp.buttonBrightness = 0f;
                window.setAttributes(lp);
            } else {
                WindowManager.LayoutParams lp = window.getAttributes();
                // -1 removes the window's override, so brightness follows the system setting
                // again.
                lp.screenBrightness = -1f;
                lp.buttonBrightness = -1f;
                window.setAttributes(lp);
            }
        }
    }

    private void registerProxySensor() {
        Log.d(DEBUG_TAG, "try registerFor ProxySensor");
        // With mSensorManager null (an excluded model) nothing happens, and registerListener
        // returns false when the sensor itself is null, so the success log runs only after a real
        // registration.
        if ((mSensorManager != null) && (mSensorManager.registerListener(this, mProxiSensor, SensorManager.SENSOR_DELAY_NORMAL))) {
            Log.d(DEBUG_TAG, "ProxySensor registered. Range ->" + mProxiSensor.getMaximumRange() + " Resolution ->" + mProxiSensor.getResolution());
        }
    }

    private void unregisterProxySensor() {
        Log.d(DEBUG_TAG, "unregisterFor ProxySensor");

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mProxiSensor);
        }
        // The screen is restored even when no sensor was registered, so ending the last call
        // cannot leave the screen dim and locked.
        setScreenDimAndTouchLock(false);
    }

    private void startCallScreenDestroyerTimer() {
        Log.d(DEBUG_TAG, "startCallScreenDestroyerTimer");

        // CountDownTimer.start restarts the countdown, so the flag keeps repeated requests, such
        // as those from getActivePhoneCall, from pushing the teardown further out.
        if (!mCallScreenDestroyerTimer.isRunning()) {
            Log.d(DEBUG_TAG, "startCallScreenDestroyerTimer -> not currently Running. starting");
            mCallScreenDestroyerTimer.myStart();
        } else {
            Log.d(DEBUG_TAG, "startCallScreenDestroyerTimer -> Already running.");
        }
    }

    /**
     * Cancelling a timer that is not running is harmless, so takeCall can call this
     * unconditionally.
     */
    private void stopCallScreenDestroyerTimer() {
        Log.d(DEBUG_TAG, "stopCallScreenDestroyerTimer");
        if (mCallScreenDestroyerTimer != null) {
            mCallScreenDestroyerTimer.myCancel();
        }

    }

    /**
     * Runs for every proximity event while registered. Each reading either dims and touch-locks
     * the screen or restores it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.d(DEBUG_TAG, "<onSensorChanged> Activity is null");
            return;
        }
        ApplicationClass app = ApplicationClass.getInstance();
        IElvavoConnect elvavoConnect = app == null ? null : app.getElvavoConnect();

        // Outside the foreground, with a wired headset, or with the lock turned off, every event
        // forces the screen back to normal. When elvavoConnect is null these checks are skipped and
        // the reading is used as is.
        if (elvavoConnect != null && (!elvavoConnect.getApplicationDaemon().isAppRunningOnForeground() || (((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) || !mProximityScreenLockEnabled)) {
            Log.d(DEBUG_TAG, "Ignore sensor change (force screenlock to false). App is not in foreground || wired headset is plugged in || proximityScreenLock is Disabled");
            setScreenDimAndTouchLock(false);
        } else {

            final int sensor = event.sensor.getType();
            if (sensor == Sensor.TYPE_PROXIMITY) {
                Log.d(DEBUG_TAG, "<onSensorChanged> Proxi sensor test x : " + event.values[SensorManager.DATA_X]);

                // A reading above zero counts as nothing near the sensor, so the screen is
                // restored; zero counts as something close, such as the user's ear, and dims it.
                if (event.values[SensorManager.DATA_X] > 0) {
                    Log.d(DEBUG_TAG, "<onSensorChanged> Restoring screen brightness");
                    setScreenDimAndTouchLock(false);
                } else {
                    Log.d(DEBUG_TAG, "<onSensorChanged> Dimming screen");
                    setScreenDimAndTouchLock(true);
                }
            }
        }
    }

    /**
     * Accuracy changes do not affect the near-or-far decision, so they are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // N/A
    }

    /**
     * An inner class, so onFinish can reach the manager's call manager and rating fields. It keeps
     * its own running flag, which myStart and myCancel maintain, because CountDownTimer does not
     * report whether it is running.
     */
    private class CallScreenDestroyerTimer extends CountDownTimer {

        /**
         * True from myStart until myCancel or onFinish; startCallScreenDestroyerTimer checks it to
         * avoid restarting the countdown.
         */
        private boolean isRunning = false;

        public CallScreenDestroyerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Start and cancel must go through these wrappers; calling start or cancel directly would
         * leave isRunning out of date.
         */
        public CountDownTimer myStart() {
            isRunning = true;
            return start();
        }

        public void myCancel() {
            isRunning = false;
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ignore ticks
        }

        @Override
        public void onFinish() {
            Log.d(DEBUG_TAG, "removing VOIPCallScreenFragment");

            // Cleared first, so a new call arriving during teardown can start a fresh countdown.
            isRunning = false;

            // All call notifications are hidden, including the "call ended" one posted by
            // onDisconnected.
            mCallManager.getVoipSessionManager().hideNotifications();

            // The flag is cleared before the dialog is created, so a prompt armed by one call is
            // shown at most once.
            if (displayCallQualityDialog) {
                displayCallQualityDialog = false;

                ElvavoPopupActivity.createRateCallDialog(ApplicationClass.getInstance(), mCallTypeToRate);
            }

            MainActivity mainActivity = MainActivity.getInstance();
            if (null != mainActivity) {

                // Undoes the call screen's window state: restricted mode, keyguard and
                // keep-screen-on flags. It then empties the right-hand content and the call action
                // bar, which removes the call screen.
                mainActivity.setIsRestrictedMode(false);

                Window window = mainActivity.getWindow();
                if (null != window) {
                    // Clear flags that were set by VoIP screen
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                mainActivity.setRightContentView(null, true);
                mainActivity.setCallActionBarView(null);

                // Switches the left menu to the keypad item, as if the user had tapped it, when
                // the callback is available.
                MainActivity.LeftMenuListCallBack leftMenuCallBack = mainActivity.getLeftMenuListCallBack();
                if (leftMenuCallBack != null) {
                    leftMenuCallBack.onNotificationClick(MenuListFragment.KEYPAD);
                }

            }
        }
    }
}
