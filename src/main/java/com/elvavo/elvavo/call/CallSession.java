/*
 * Wraps one M800 voice call for its whole life, from creation to the end-of-call screen. The
 * constructor works out the call flags and display name, registers a delegate with the call and
 * starts the balance record. User actions such as dial, answer, hang-up, hold, speaker, mute, DTMF
 * and sound playback go straight to the M800Call and the shared M800Audio. The nested delegate
 * gets engine callbacks, looks the session up in CallManager by call id and remaps terminate codes
 * before calling the session's private updateStatus. That method either refreshes the UI on the
 * handler or, once only, runs onCallEnded, which logs history, shows the end-call screen or survey
 * and cleans the call up in CallManager.
 */
package com.elvavo.elvavo.call;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.google.common.base.Strings;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.impl.M800Factory;
import com.m800.msme.jni.EMsmeMediaType;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.dialog.ElvavoSurveyUtil;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.call.CallActionBar;
import com.elvavo.elvavo.ui.call.VOIPCallFragment;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CallSession {

    private static final String DEBUG_TAG = CallSession.class.getSimpleName();
    /**
     * Bound to the looper of the thread that constructs the session; runnables that touch the
     * action bar or fragment are posted here, because delegate callbacks and timers may run on
     * other threads.
     */
    private final Handler mHandler = new Handler();
    private final M800Call mM800Call;
    /**
     * Shared audio controller from M800Factory, used for communication mode, speaker routing, mute
     * and the tone played on connect and terminate.
     */
    private final M800Audio mM00Audio;
    private boolean mIsSocialCall = false;
    private boolean mIsOffnetCall = false;
    private boolean mIsElvavoOut = false;

    /**
     * Volatile because the dial-out timer thread reads it while answer, hangup and the delegate's
     * onCallTalking write it from other threads.
     */
    private volatile boolean mHaveTalkingBeenStarted = false;
    /**
     * Set just before onCallEnded runs; after that, every updateStatus call takes the UI-refresh
     * branch, so the end-of-call work cannot run twice.
     */
    private boolean mIsCallTerminated = false;
    private String mRemoteJid = null;
    private String mDisplayName = null;
    private String mDefaultDisplayName = null;

    private String mRemoteNumber;
    private String mRemoteCarrier;

    public void setDefaultDisplayName(String defaultDisplayName) {
        mDefaultDisplayName = defaultDisplayName;
    }

    private boolean mIsMute = false;
    private boolean mIsSpeakerOn = false;
    private boolean mIsPendingToAnswer = false;
    /**
     * Null while the call is open. The delegate sets Result_HangUp for a NO_ERROR terminate code
     * and Result_SIPError for any other real code, and hangup sets Result_HangUp. Once it is
     * non-null, the delegate ignores further status updates for this session.
     */
    private RESULT mResult = null;
    /**
     * Set by resumeAudioChannel and cleared by toggleHold when it unholds, which then re-applies
     * the speaker setting.
     */
    private boolean mIsResumedFromNativeCall = false;
    /**
     * While true, toggleHold does nothing, and a remote unhold makes the delegate hold the call
     * again.
     */
    private boolean mForceHold;
    /**
     * Volatile because the delegate writes it on reconnect callbacks and clears it when the state
     * is Talking, while UI code reads it through isReconnecting.
     */
    private volatile boolean isReconnecting;
    private String mSocialId;
    /**
     * Last network level forwarded to the action bar; starts at 0, so a first report of level 0 is
     * not forwarded.
     */
    private long mNetworkStateCache;

    /**
     * -1000 means dial() has not run yet. dial records the wall-clock milliseconds once, and
     * hangup and onCallEnded test it against -1000.
     */
    private long mOutgoingCallStartTime = -1000;
    /**
     * Fires 120 seconds after the first dial; onCallEnded cancels it for outgoing calls and clears
     * it to null.
     */
    private Timer mDialOutTimer = null;

    /**
     * Weak references let the session outlive its screen without holding it in memory; the getters
     * return null once the UI objects are collected or were never set.
     */
    private WeakReference<VOIPCallFragment> mVOIPCallFragmentReference;
    private WeakReference<CallActionBar> mCallActionBarReference;
    /**
     * Snapshot of the call state taken on the handler thread just before each UI refresh.
     * toggleHold decides from this snapshot, not from the live state.
     */
    private M800Call.M800CallState mCallStateCache;
    private ElvavoChatMember mElvavoChatMember;
    /**
     * Set when updateUI finds no fragment; setVOIPCallFragment then repeats updateUI so the new
     * fragment gets the current call options.
     */
    private boolean isPendingUIUpdate;

    /**
     * Built lazily by getTopUpRingingStack with one boolean per TopUpThreshold level, all starting
     * false.
     */
    private HashMap<TopUpThreshold, Boolean> mTopupRingingStack;

    /**
     * Three levels, each carrying a number through getThreshold; callers track which levels have
     * already fired in the map from getTopUpRingingStack.
     */
    public enum TopUpThreshold {
        TO_SHOW_REMINDER(15),
        TO_WARN(10),
        TO_TERMINATE(5);

        final int threshold;

        TopUpThreshold(int threshold) {
            this.threshold = threshold;
        }

        public int getThreshold() {
            return threshold;
        }
    }

    /**
     * Order matters here. The fields are filled before setDisplayName and updateStatus read them.
     * mDefaultDisplayName is still null at this point because its setter can only run after
     * construction, so the fallback in setDisplayName uses the remote username or the UNKNOWN
     * string.
     */
    public CallSession(M800Call m800Call, String jid, String socialId, String defaultDisplayName) {
        // ElvavoOut means an off-net call placed by this side; an off-net incoming call is off-net
        // but not ElvavoOut.
        mIsElvavoOut = (m800Call.getType() == M800Call.M800CallType.Offnet && m800Call.getDirection() == M800Call.M800CallDirection.Outgoing);
        // Off-net covers both directions, unlike mIsElvavoOut, which needs an outgoing direction
        // too.
        mIsOffnetCall = (m800Call.getType() == M800Call.M800CallType.Offnet);
        mRemoteJid = jid;
        mDisplayName = defaultDisplayName;

        mM800Call = m800Call;
        mRemoteNumber = m800Call.getRemoteUsername();
        mRemoteCarrier = m800Call.getRemoteCarrier();
        mSocialId = socialId;
        // A social call is recognised only by a non-empty social id passed in; the jid plays no
        // part.
        mIsSocialCall = !Strings.isNullOrEmpty(mSocialId);
        mCallStateCache = null;

        mM00Audio = M800Factory.getAudio();

        Log.d(DEBUG_TAG, "Add delegate to the M800Call");
        // The delegate holds no reference to this session; each callback finds it again through
        // CallManager by call id. A callback that finds no session there makes the delegate call
        // cleanUpCall for that id.
        mM800Call.addDelegate(new MyM800CallDelegate());
        // Opens the balance record keyed by call id; onCallEnded later reads duration and cost
        // from it and closes it with setCallResult.
        BalanceUtils.startCallRecord(CallManager.getCallId(m800Call), m800Call);

        Log.d(DEBUG_TAG, "CreateSession:------ ");
        Log.d(DEBUG_TAG, "mRemoteJid"
                + jid);
        Log.d(DEBUG_TAG, "displayName"
                + defaultDisplayName);

        // Re-runs the lookup chain even though mDisplayName is already set, so an empty default
        // name falls through to the database, native contact and fallback steps.
        setDisplayName(defaultDisplayName);
        Log.d(DEBUG_TAG, "mSocialId"
                + mSocialId);
        // Renders the starting state. With code -1000 and mResult still null, this always takes
        // the UI-refresh branch of updateStatus.
        updateStatus(m800Call.getState());
        Log.d(DEBUG_TAG, "CallSession Created");
        // Only on-net calls with a jid but no stored profile trigger the asynchronous server
        // query, whose result re-resolves the name and refreshes the fragment.
        if (!isOffNetCall() && getElvavoUserProfile() == null) {
            Log.d(DEBUG_TAG, "Unknown elvavoUser, have to get elvavo user info.");
            getUserProfileInfo();
        }
    }

    /**
     * The display name is resolved in order. First the passed name. Otherwise by jid: the social
     * contact name for social calls, the Elvavo user name, or the user profile name when no Elvavo
     * user exists. Off-net calls then try the native contact, then the raw number. Finally the
     * default name, the remote number, or the UNKNOWN string. If a lookup finds nothing, the
     * earlier mDisplayName is kept.
     */
    private void setDisplayName(String strDisplayName) {
        // set passed display name on the start when display name is not null
        if (!Strings.isNullOrEmpty(strDisplayName)) {
            mDisplayName = strDisplayName;
        }
        else if(!Strings.isNullOrEmpty(mRemoteJid)) {
            // An Elvavo user record decides between the social, Elvavo-user and profile branches;
            // the social branch needs both the user record and a social call.
            DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(mRemoteJid);

            if (elvavoUser != null) {
                // If social call, try to get the display name from social local database
                if (mIsSocialCall) {
                    DBSocialContact socialContact = null;

                    if (Strings.isNullOrEmpty(mSocialId)) {
                        socialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(mRemoteJid, SocialNetworkType.FACEBOOK);
                    } else {
                        socialContact = ManagedObjectFactory.SocialContact.getSocialContact(mSocialId, SocialNetworkType.FACEBOOK);
                    }

                    if (socialContact != null) {
                        mDisplayName = socialContact.getName();

                        if (Strings.isNullOrEmpty(mSocialId)) {
                            // Fills in the social id from the contact found by jid, so later
                            // getSocialId and getElvavoChatMember calls see it.
                            mSocialId = socialContact.getSocialId();
                        }
                    }
                }
                else {
                    mDisplayName = elvavoUser.getDisplayName();
                }
            }
            else {
                DBUserProfile elvavoUserProfile = getElvavoUserProfile();
                if (elvavoUserProfile != null) {
                    mDisplayName = elvavoUserProfile.getName();
                }
            }
        }
        // set native contact display name on 3rd step
        if (mIsOffnetCall && Strings.isNullOrEmpty(mDisplayName)) {
            // The remote username is treated as a phone number here. For example, an off-net call
            // to a number with no native contact ends with that number as the display name.
            DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getByPhoneNumber(mM800Call.getRemoteUsername());

            if (nativeContact != null) {
                mDisplayName = nativeContact.getDisplayName();
            }
            else {
                mDisplayName = mM800Call.getRemoteUsername();
            }
        }

        // Runs when every earlier step left the name empty, for example an on-net call whose jid
        // has no user or profile yet; getUserProfileInfo later calls setDisplayName(null) to try
        // again.
        if(Strings.isNullOrEmpty(mDisplayName)) {
            mDisplayName = !TextUtils.isEmpty(mDefaultDisplayName) ? mDefaultDisplayName :
                    !TextUtils.isEmpty(mM800Call.getRemoteUsername()) ? mM800Call.getRemoteUsername() :
                            ApplicationClass.getInstance().getResources().getString(R.string.UNKNOWN);
        }

        Log.d(DEBUG_TAG, "Current DisplayName" + mDisplayName);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public M800Call getM800Call() {
        return mM800Call;
    }

    public boolean isOffNetCall() {
        return mIsOffnetCall;
    }

    public boolean isElvavoOut() {
        return mIsElvavoOut;
    }

    public boolean isSocialCall() {
        return mIsSocialCall;
    }

    public String getSocialId() {
        return mSocialId;
    }

    public String getRemoteJid() {
        return mRemoteJid;
    }

    public boolean hasTalkingBeenStarted() {
        return mHaveTalkingBeenStarted;
    }

    /**
     * Reads the live engine state, not mCallStateCache, so it is current even before the next UI
     * refresh has run.
     */
    public boolean isInTalk() {
        M800Call.M800CallState state = mM800Call.getState();

        return state == M800Call.M800CallState.Talking ||
                state == M800Call.M800CallState.LocalHeld ||
                state == M800Call.M800CallState.RemoteHeld;
    }

    public boolean isPendingToAnswer() {
        return mIsPendingToAnswer;
    }

    public boolean isReconnecting() {
        return isReconnecting;
    }

    public void setIsReconnecting(boolean isReconnecting) {
        this.isReconnecting = isReconnecting;
    }

    /**
     * Returns null both when no action bar was ever set and when the one that was set has been
     * garbage-collected.
     */
    public CallActionBar getCallActionBar() {
        CallActionBar retVal = null;
        if (mCallActionBarReference != null) {
            retVal = mCallActionBarReference.get();
        }
        return retVal;
    }

    public void setCallActionBar(CallActionBar callActionBar) {
        mCallActionBarReference = callActionBar == null ? null : new WeakReference<CallActionBar>(callActionBar);
    }

    public VOIPCallFragment getCallFragment() {
        VOIPCallFragment retVal = null;
        if (mVOIPCallFragmentReference != null) {
            retVal = mVOIPCallFragmentReference.get();
        }
        return retVal;
    }

    /**
     * A UI refresh that happened before any fragment was attached is replayed here, so the
     * fragment enables the right call options at once.
     */
    public void setVOIPCallFragment(VOIPCallFragment VOIPCallFragment) {
        mVOIPCallFragmentReference = new WeakReference<VOIPCallFragment>(VOIPCallFragment);
        if (isPendingUIUpdate) {
            updateUI();
        }
    }

    /**
     * Only outgoing calls can be dialled. Communication mode is set before dial so audio routing
     * is ready when media starts. The start time and the 120-second timer are set only on the
     * first dial, because later calls find mOutgoingCallStartTime already changed from -1000.
     */
    public void dial() {
        if (mM800Call instanceof M800OutgoingCall) {
            mM00Audio.setCommunicationMode(true, true, mM800Call.getCallId());
            ((M800OutgoingCall) mM800Call).dial();
            if (mOutgoingCallStartTime == -1000) {
                mOutgoingCallStartTime = System.currentTimeMillis();
                Log.d(DEBUG_TAG, "call start dial time:" + mOutgoingCallStartTime);
                TimerTask dialOutTask = new TimerTask() {
                    public void run() {
                        // Runs on the Timer's own thread. If talking has not started 120 seconds
                        // after the first dial, the call is hung up through onOutgoingCallLost.
                        mDialOutTimer = null;
                        if (mHaveTalkingBeenStarted) {
                            Log.d(DEBUG_TAG, "Talk have beeen started, do nth");
                        } else {
                            onOutgoingCallLost();
                        }
                    }
                };
                mDialOutTimer = new Timer();
                mDialOutTimer.schedule(dialOutTask, 120 * 1000);
            }
        } else {
            Log.wtf("Something wrong with code!!!");
        }
    }

    /**
     * The proximity lock is switched on before the type check, so a non-incoming call also gets it
     * but is not answered.
     */
    public void answer() {
        CallManager callManager = CallManager.getInstance();
        callManager.toggleProximityScreenLock(true);
        if (mM800Call instanceof M800IncomingCall) {
            callManager.onUserResponseToIncomingCall();
            mM00Audio.setCommunicationMode(true, true, mM800Call.getCallId());
            Log.d(DEBUG_TAG, "Answer incoming call:" + mM800Call.getCallId());
            // A normal incoming call is answered at once. For a push call, answering waits until
            // CallManager reports it can answer; otherwise mIsPendingToAnswer stays true and this
            // method does not retry by itself.
            if (!mM800Call.isPushCall()) {
                ((M800IncomingCall) mM800Call).answer();
                mHaveTalkingBeenStarted = true;
                mIsPendingToAnswer = false;
            } else {
                mIsPendingToAnswer = !callManager.canAnswerCall();
                if (!mIsPendingToAnswer) {
                    ((M800IncomingCall) mM800Call).answer();
                    mHaveTalkingBeenStarted = true;
                } else {
                    Log.e(DEBUG_TAG, "Is push incoming call but M800Client is not ready, will answer if M800Client is ready");
                }
            }
        }
    }

    public void hangup() {
        // An incoming call that was never answered is rejected rather than hung up. The reject is
        // skipped when mResult shows the call already ended by hang-up or SIP error.
        if (mM800Call.getDirection() == M800Call.M800CallDirection.Incoming && !mHaveTalkingBeenStarted) {
            if (mResult != RESULT.Result_HangUp && mResult != RESULT.Result_SIPError) {
                Log.d(DEBUG_TAG, "reject incoming call");
                ((M800IncomingCall) mM800Call).reject("USER REJECT");
            } else {
                Log.d("This call has been hang up. - " + mM800Call.getCallId());
            }
            CallManager.getInstance().onUserResponseToIncomingCall();
            CallManager.getInstance().hideCallStateNotification();
        } else {
            // When dial() never ran on this session, the call is marked as talking before the
            // hang-up request.
            if (mOutgoingCallStartTime == -1000) {
                mHaveTalkingBeenStarted = true;
            }
            Log.d(DEBUG_TAG, "hangup call");
            mM800Call.hangup();
        }
        Log.d(DEBUG_TAG, "Update call statue Terminated by manual");
        // Setting Result_HangUp before updateStatus forces its termination branch whatever code is
        // passed, and it makes the delegate ignore the engine's own terminate callback for this
        // call.
        mResult = RESULT.Result_HangUp;
        updateStatus(M800Call.M800CallState.Terminated, TerminateCodeEnum.NO_ERROR.getCode());
    }


    /**
     * Decides from mCallStateCache. Talking leads to hold and LocalHeld leads to unhold;
     * RemoteHeld or any other state only logs.
     */
    public void toggleHold() {
        if (!mForceHold) {
            if (mCallStateCache == M800Call.M800CallState.Talking) {
                mM800Call.hold();
            } else if (mCallStateCache == M800Call.M800CallState.LocalHeld) {
                mM800Call.unhold();
                if (mIsResumedFromNativeCall) {
                    Log.d(DEBUG_TAG, "toggle speaker to resume to bluetooth,");
                    mIsResumedFromNativeCall = false;
                    // Toggling twice leaves mIsSpeakerOn unchanged but calls setSpeaker twice,
                    // re-applying the routing after a native call. For example, with the speaker
                    // off, this calls setSpeaker(true) and then setSpeaker(false).
                    toggleSpeaker();
                    toggleSpeaker();
                }
            } else {
                Log.d(DEBUG_TAG, "Cannot toggle hold, not in an available state:" + mCallStateCache);
            }
        } else {
            Log.d(DEBUG_TAG, "Currently Forced hold, do nothing");
        }
    }

    /**
     * Passing false only clears the flag and does not unhold. Passing true holds only when the
     * live state is Talking.
     */
    public void forceHold(boolean willHold) {
        mForceHold = willHold;
        if (mForceHold && mM800Call.getState() == M800Call.M800CallState.Talking) {
            mM800Call.hold();
        }
    }

    /**
     * Marks the session so that the next unhold in toggleHold re-applies speaker routing, and
     * restores communication mode for this call id.
     */
    public void resumeAudioChannel() {
        mIsResumedFromNativeCall = true;
        if (mM00Audio != null) {
            mM00Audio.setCommunicationMode(true, true, mM800Call.getCallId());
        }
    }

    /**
     * Synchronized so that the flag flip and the setSpeaker call pair up when toggled from
     * different threads, as with the double toggle in toggleHold.
     */
    public synchronized void toggleSpeaker() {
        mIsSpeakerOn = !mIsSpeakerOn;
        if (mM00Audio != null) {
            mM00Audio.setSpeaker(mIsSpeakerOn);
        } else {
            Log.e(DEBUG_TAG, "Cannot find M800Audio");
        }
    }

    public boolean isSpeakerOn() {
        return mIsSpeakerOn;
    }

    /**
     * The local flag flips first and then decides between mute and unmute, so isMuted reports what
     * was last requested.
     */
    public void toggleMute() {
        mIsMute = !mIsMute;
        if (mIsMute) {
            Log.d(DEBUG_TAG, "Toggle mute: mute");
            mM00Audio.mute();
        } else {
            Log.d(DEBUG_TAG, "Toggle mute: unmute");
            mM00Audio.unmute();
        }
    }

    public boolean isMuted() {
        return mIsMute;
    }


    /**
     * Queries the database on every call, with no caching. It returns null for an empty jid or
     * when no profile is stored.
     */
    private DBUserProfile getElvavoUserProfile() {
        DBUserProfile mElvavoUserProfile = null;
        if (!Strings.isNullOrEmpty(mRemoteJid)) {
            Log.d(DEBUG_TAG, "getElvavoUserProfile for jid " + mRemoteJid);
            mElvavoUserProfile = ManagedObjectFactory.UserProfile.getUserProfile(mRemoteJid);
            if (mElvavoUserProfile == null) {
                Log.d(DEBUG_TAG, "couldn't find elvavoUser");
            }
        }
        return mElvavoUserProfile;
    }

    /**
     * Built once and cached, so later display name changes are not reflected. For non-social calls
     * with no Elvavo user, the chat participant record is used.
     */
    public ElvavoChatMember getElvavoChatMember() {
        if (mElvavoChatMember == null) {
            if (isSocialCall()) {
                mElvavoChatMember = new ElvavoChatMember(mRemoteJid, mSocialId, ElvavoChatType.FACEBOOK, mDisplayName);
            } else {
                DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(mRemoteJid);
                if (elvavoUser != null) {
                    mElvavoChatMember = new ElvavoChatMember(mRemoteJid, String.valueOf(elvavoUser.getContactId()), ElvavoChatType.NATIVE, elvavoUser.getDisplayName());
                } else {
                    DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(mRemoteJid, ElvavoChatType.NATIVE, true);
                    mElvavoChatMember = ElvavoChatMember.fromDB(participant);
                }
            }
        }
        return mElvavoChatMember;
    }

    /**
     * The DTMF tone is always sent to the call. Local playback uses the same arguments as
     * playTopUpNotice and happens only when a file name is given.
     */
    public void sendDTMF(String value, String soundPlaybackFileName) {
        mM800Call.sendDtmf(value);
        if (!Strings.isNullOrEmpty(soundPlaybackFileName)) {
            mM800Call.startFilePlayback(soundPlaybackFileName, false, 1, false, 1);
        } else {
            Log.d(DEBUG_TAG, String.format("Will not play DTMF %s  sound since filepath is not provided.", value));
        }
    }

    /**
     * Returns true when a VoiceSticker asset with this id is present in AssetUtils; the call makes
     * no other check.
     */
    public boolean isSFXLoading(String sfxID) {
        return AssetUtils.hasAsset(AssetUtils.AssetType.VoiceSticker, sfxID);
    }

    public void playSFX(String path) {
        Log.d(DEBUG_TAG, "Requesting play sfx for: " + path);
        // Play for both remote and local hear's
        mM800Call.startFilePlayback(path, true, 1, false, 1);
        // Two playbacks of the same file that differ only in the second argument, which per the
        // comment above gives one for the remote side and one for the local side.
        mM800Call.startFilePlayback(path, false, 1, false, 1);
    }

    private void updateStatus(M800Call.M800CallState callState) {
        // -1000 stands for no terminate code and is what routes ordinary state changes to the
        // UI-refresh branch.
        updateStatus(callState, -1000);
    }

    private synchronized void updateStatus(final M800Call.M800CallState callState, final int terminateCode) {
        Log.d(DEBUG_TAG, "Call Status: " + mCallStateCache + " --> " + callState);
        // && binds tighter than ||. The refresh branch runs when the session is already
        // terminated, or when there is no terminate code and no local hang-up. A real code, or
        // mResult equal to Result_HangUp, ends the call here.
        if (mIsCallTerminated || terminateCode == -1000 && mResult != RESULT.Result_HangUp) {
            CallManager.getInstance().displayCallStateNotification(callState, null);
            // The proximity sensor is registered for outgoing calls right away, but for incoming
            // calls only once talking has started.
            if (mM800Call.getDirection() == M800Call.M800CallDirection.Outgoing ||
                    hasTalkingBeenStarted()) {
                CallManager.getInstance().registerProxySensor();
            }
            Log.d(DEBUG_TAG, "updateStatus - update UI");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the state again when the runnable runs instead of using callState, so
                    // the cache holds the latest state even when several posts are queued.
                    mCallStateCache = mM800Call.getState();
                    updateUI();
                }
            });
        } else {
            // Set before onCallEnded so that any updateStatus call made during or after it takes
            // the first branch.
            mIsCallTerminated = true;
            CallManager.getInstance().hideCallStateNotification();
            Log.d(DEBUG_TAG, "updateStatus - update UI, on CallEnded");
            onCallEnded(terminateCode);
        }
    }

    private void onOutgoingCallLost() {
        Log.d(DEBUG_TAG, "onOutgoingCallLost");
        // Called from the dial-out timer thread once the 120-second limit passes without talk
        // starting.
        mM800Call.hangup("Outgoing call is lost", true);
    }

    /**
     * Runs once per session. It stops the sensors, works out the CallResult, closes the balance
     * record, writes call history, and then on the handler either opens the end-call screen or
     * handles the survey.
     */
    private void onCallEnded(int terminateCode) {
        final String callId = CallManager.getCallId(mM800Call);
        Log.d(DEBUG_TAG, "onCallEnded() callId = " + callId + "   terminateCode = " + terminateCode);
        final CallManager callManager = CallManager.getInstance();
        // FIXME: Revisit why we unregister here
        callManager.unregisterProxySensor();
        callManager.unregisterProximityWakeLock();
        TerminateCodeEnum terminateEnum = TerminateCodeEnum.fromCode(terminateCode);
        CallResult result = CallResult.getCallResult(terminateEnum);
        // Duration and cost come from the balance record opened in the constructor; duration only
        // grows after onCallTalking has started the call timer.
        final long time = BalanceUtils.getCallTotalTimeInMs(callId);
        final double credit = BalanceUtils.getCallTotalCost(callId);


        // A normal end with zero talk time is reclassified. For example, an outgoing call hung up
        // while ringing logs as Canceled, and an incoming call not answered logs as Missed.
        if (time == 0 && result == CallResult.Normal) {
            if (mM800Call.getDirection() == M800Call.M800CallDirection.Outgoing) {
                result = CallResult.Canceled;
            } else {
                result = CallResult.Missed;
            }
        }
        Log.d(DEBUG_TAG, "Call result : " + result);
        // Lets CallManager clear its pending-incoming handling on every end, not only for incoming
        // calls.
        callManager.onUserResponseToIncomingCall();

        final boolean isIncoming;
        switch (mM800Call.getDirection()) {
            case Incoming:
                isIncoming = true;
                break;

            case Outgoing:
                // Cancelling here keeps the 120-second task from hanging up a call that has
                // already ended.
                if (mDialOutTimer != null) {
                    Log.d(DEBUG_TAG, "cancel dialOutTimer ");
                    mDialOutTimer.cancel();
                    mDialOutTimer = null;
                }
                isIncoming = false;
                break;

            default:
                isIncoming = false;
                Log.wtf("New case! Please handle it!!! - " + mM800Call.getDirection());
                break;
        }

        // Closes the balance record with the original terminate code. A null report makes the
        // history entry use the current time as its create time.
        final CallReport callReport = BalanceUtils.setCallResult(callId, result, terminateCode);

        // Duration is passed in whole seconds. For example, 65400 ms is logged as 65.
        ElvavoCallLogHelper.logCallHistory(
                callId,
                mDisplayName,
                mRemoteNumber,
                mRemoteCarrier,
                callReport == null ? System.currentTimeMillis() : callReport.getCallCreateTime(),
                time / 1000,
                result,
                isIncoming,
                ApplicationClass.getInstance().getConnection(),
                false, false);

        // Caller hung up an unanswered on-net call after more than 5 seconds of dialing: show the end call page
        if (mOutgoingCallStartTime != -1000 &&
                (System.currentTimeMillis() - mOutgoingCallStartTime) > 5 * 1000 &&
                mResult == RESULT.Result_HangUp &&
                !mHaveTalkingBeenStarted && !isOffNetCall()
                ) {
            // The override comes after history and balance logging, so only the end-call screen
            // sees the new code. For example, dialling for 7 seconds on-net and then hanging up
            // before answer gives this code.
            terminateEnum=TerminateCodeEnum.CALLER_HANG_UP_AFTER_5SEC;
            terminateCode=terminateEnum.getCode();
            Log.d(DEBUG_TAG, "the mOutgoingCallStartTime > 5 secs ,set the sip code to CALLER_HANG_UP_AFTER_5SEC to show end call dialog");
        }


        // The end-call screen shows for a ElvavoOut call that lasted any time, or for a real error
        // code that has a message resource. NO_ERROR, CallEngineMissed and the -1000 "no code"
        // value never show it.
        final boolean showEndCall = (isElvavoOut() && time > 0)
                || (terminateCode != -1000 && terminateEnum !=
                TerminateCodeEnum.NO_ERROR && terminateEnum !=
                TerminateCodeEnum.CallEngineMissed && terminateEnum.getMessageResourcesId() != -1);


        // Copied into a final local because terminateCode may be reassigned above and the runnable
        // can only capture final values.
        final int finalTerminateCode = terminateCode;
        // Cleaned up before the posted runnable runs; the runnable then uses only this session's
        // own fields and the captured values.
        callManager.cleanUpCall(callId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallStateCache = mM800Call.getState();
                updateUI();
                if (showEndCall) {
                    Log.d(DEBUG_TAG, "Start startEndCallScreen()");
                    // Off-net calls pass the remote number to the end-call screen, and on-net
                    // calls pass null for it and rely on the jid.
                    callManager.startEndCallScreen(mRemoteJid,
                            mIsOffnetCall ? mM800Call.getRemoteUsername() : null,
                            mSocialId, finalTerminateCode, time, credit, callId);
                } else {
                    // The survey path is taken only when no end-call screen is shown and surveys
                    // are enabled. A call with talk time opens the survey, and a zero-length call
                    // may send an error log instead.
                    if (ElvavoDatabase.Survey.isEnabled()) {
                        if (time > 0) {
                            Log.d("Show Survey dialog.");

                            // Gets an instance of the Elvavo Application.
                            ApplicationClass app = ApplicationClass.getInstance();

                            // Prepare to open the survey dialog.
                            Intent newIntent = new Intent(app, MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the Application context, not from an Activity. CLEAR_TOP and
                            // SINGLE_TOP let a running MainActivity get the intent instead of
                            // stacking a new copy.
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            newIntent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity
                                    .SwitchContentOptions.OPEN_SURVEY_DIALOG.ordinal());
                            newIntent.putExtra("com.elvavo.elvavo.call.id", callId);

                            // Is it an on-net call?
                            if (mRemoteCarrier == null) {
                                // No, it is an off-net call.
                                newIntent.putExtra("com.elvavo.elvavo.open_survey_dialog.type", ElvavoSurveyUtil.SurveyType.CallOffnet.ordinal());
                            } else {
                                // Yes, it is an on-net call.
                                newIntent.putExtra("com.elvavo.elvavo.open_survey_dialog.type", ElvavoSurveyUtil.SurveyType.CallOnnet.ordinal());
                            }

                            // Launch the main activity and display the survey dialog.
                            app.startActivity(newIntent);
                        } else {
                            Log.d("Call duration is 0, not showing user survey.");
                            ElvavoSurveyUtil.SurveyType type = ElvavoSurveyUtil.SurveyType.Log;

                            if (callReport != null) {
                                // Only ends other than Normal or Missed, such as Canceled or an
                                // error result, send the call report as an error log.
                                switch (callReport.getCallResult()) {
                                    case Normal:
                                    case Missed:
                                        Log.d("Normal call not going to report");
                                        break;
                                    default:
                                        ElvavoSurveyUtil.sendCallErrorLogAsync(type, callReport);
                                }
                            } else {
                                Log.wtf("Cannot get call report for survey!!");
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Created on first use with every threshold set to false. The same live map is returned each
     * time, so callers mark fired levels by putting true into it.
     */
    public HashMap<TopUpThreshold, Boolean> getTopUpRingingStack() {
        if (mTopupRingingStack == null) {
            mTopupRingingStack = new HashMap<TopUpThreshold, Boolean>();
            for (TopUpThreshold topUpThreshold : TopUpThreshold.values()) {
                mTopupRingingStack.put(topUpThreshold, false);
            }
        }
        return mTopupRingingStack;
    }

    private void playConnectedSound() {
        // Plays M800Audio's disconnect tone; the delegate calls this both when talking starts and
        // when the call terminates.
        mM00Audio.playDisconnect();
    }

    public void playTopUpNotice(String filePath) {
        Log.d(DEBUG_TAG, "playTopUpNotice" + filePath);
        mM800Call.startFilePlayback(filePath, false, 1, false, 1);
    }

    /**
     * Asks the server about the remote jid. On success the name is re-resolved on the callback
     * thread and the fragment refresh is posted to the handler. A return code other than NO_ERROR
     * means the query was not issued; errors are only logged.
     */
    private void getUserProfileInfo() {
        final IElvavoConnect connect = ApplicationClass.getInstance().getConnection();

        if (connect == null) {
            Log.e("elvavoConnect is null, can not init user profile");
        } else {
            Log.d(DEBUG_TAG, "Starts elvavo user info.");
            int result = connect.queryUsers(
                    new String[] {mRemoteJid},
                    new ElvavoIQCallback() {
                        @Override
                        public void onIQError(ElvavoIQ response) {
                            Log.e(getClass().getName(), response.getError().toString());
                        }

                        @Override
                        public void onIQResultForId(String requestId, ElvavoIQ response) {
                            try {
                                Log.d(DEBUG_TAG, "ElvavoUserInfo got.");
                                // Passing null skips the first step, so the name comes from the
                                // database records that the query result may have filled.
                                setDisplayName(null);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProfile();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(getClass().getName(), "An exception occur", e);
                            }
                        }
                    }
            );
            if(ElvavoError.NO_ERROR.getCode() != result){
                Log.d("No network can not request user profile.");
            }
        }
    }

    /**
     * Unlike updateUI, this sets no pending flag, so a profile refresh is lost if no fragment is
     * attached yet.
     */
    private void updateProfile(){
        final VOIPCallFragment voipCallFragment = getCallFragment();
        if (voipCallFragment != null) {
            Log.d(DEBUG_TAG, "Update VOIPCallFragment UI");
            voipCallFragment.resetUserProfile();
        } else {
            Log.d(DEBUG_TAG, "Cannot find VOIPCallFragment to update UI");
        }
    }

    /**
     * Must run on the handler thread because it touches views. The local broadcast is sent even
     * when neither UI object is present, so other listeners still hear about the change.
     */
    private void updateUI() {
        final CallActionBar callActionBar = getCallActionBar();
        if (callActionBar != null) {
            Log.d(DEBUG_TAG, "Update CallActionBar UI");
            callActionBar.invalidateUI();
        } else {
            Log.d(DEBUG_TAG, "Cannot find CallActionBar to update UI");
        }

        final VOIPCallFragment voipCallFragment = getCallFragment();
        if (voipCallFragment != null) {
            Log.d(DEBUG_TAG, "Update VOIPCallFragment UI");
            voipCallFragment.enableValidCallOptions(mM800Call);
        } else {
            Log.d(DEBUG_TAG, "Cannot find VOIPCallFragment to update UI");
            isPendingUIUpdate = true;
        }

        Intent notifyCallSession = new Intent("action_update_call_session_ui");
        LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(notifyCallSession);
    }

    private void updateNetworkState(final long level) {
        // The comparison and cache update run on the caller's thread, and only the UI call is
        // posted. For example, levels 3, 3, 2 post twice.
        if (level != mNetworkStateCache) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final CallActionBar callActionBar = getCallActionBar();
                    if (callActionBar != null) {
                        Log.d(DEBUG_TAG, "Update CallActionBar network " + level);
                        callActionBar.updateNetworkState(level);
                    } else {
                        Log.e(DEBUG_TAG, "Cannot find CallActionBar to update network");
                    }
                }
            });
            mNetworkStateCache = level;
        }
    }

    /**
     * Records how the call ended. It is checked by hangup, the termination test in updateStatus
     * and the 5-second test in onCallEnded.
     */
    private enum RESULT {
        Result_HangUp,
        Result_SIPError,
        Result_Network
    }

    /**
     * Static, with no outer instance. Every callback finds its session through CallManager by call
     * id, and as a nested class it can read and write the session's private fields.
     */
    private static class MyM800CallDelegate implements M800CallDelegate {

        /**
         * Terminate codes with no message resource; onCallTerminated maps these to NO_ERROR, so they
         * end as an ordinary hang-up.
         */
        private static final ArrayList<Integer> IGNORED_ERROR_CODES;

        static {
            // Built once at class load from every TerminateCodeEnum value whose message resource
            // id is -1.
            IGNORED_ERROR_CODES = new ArrayList<Integer>();
            for (TerminateCodeEnum termCode : TerminateCodeEnum.values()) {
                if (termCode.getMessageResourcesId() == -1) {
                    Log.d("Ignore call error code : " + termCode.getCode());
                    IGNORED_ERROR_CODES.add(termCode.getCode());
                }
            }
        }

        public MyM800CallDelegate() {
        }

        /**
         * Treated the same as onCallReconnecting: it sets the reconnecting flag and broadcasts a
         * connecting state for the call id.
         */
        public void callWillResume(M800Call m800Call, int i) {
            Log.d("callWillResume");
            setCallSessionStatus(m800Call, true);
            broadcastConnectingState(CallManager.getCallId(m800Call));
        }

        @Override
        public void onCallReconnecting(M800Call m800Call, int i, boolean automatic) {
            Log.d("callResuming");
            setCallSessionStatus(m800Call, true);
            broadcastConnectingState(CallManager.getCallId(m800Call));
        }

        @Override
        public void onCallHoldByLocal(M800Call m800Call) {
            Log.d("callHoldByLocal");
            updateStatus(m800Call);
        }

        @Override
        public void onCallUnholdByLocal(M800Call m800Call) {
            Log.d("callUnholdByLocal");
            updateStatus(m800Call);
        }

        @Override
        public void onCallHoldByRemote(M800Call m800Call) {
            Log.d("callHoldByRemote");
            updateStatus(m800Call);
        }

        @Override
        public void onCallUnholdByRemote(M800Call m800Call) {
            Log.d("callUnHoldByRemote");

            CallSession callSession = CallManager.getInstance().getCallSessionById(CallManager.getCallId(m800Call));

            // Honours a forced hold by holding again when the remote side unholds; forceHold(true)
            // only holds if the live state is Talking.
            if (callSession != null && callSession.mForceHold) {
                callSession.forceHold(true);
            }

            updateStatus(m800Call);
        }

        @Override
        public void onFilePlaybackStarted(M800Call m800Call) {
            Log.d("callStartPlayingFilePlayback");
            updateStatus(m800Call);
        }

        @Override
        public void onFilePlaybackRestarted(M800Call m800Call) {
            Log.d("callRestartPlayingFilePlayback");
            updateStatus(m800Call);
        }

        @Override
        public void onFilePlaybackFailed(M800Call m800Call) {
            Log.d("callFailedToPlayFilePlayback");
            updateStatus(m800Call);
        }

        @Override
        public void onCallDial(M800Call m800Call) {
            Log.d("callDial");
            updateStatus(m800Call);
        }

        @Override
        public void onCallTalking(M800Call m800Call) {
            Log.d("callBeginTalking");
            // Marks talking before updateStatus so that the proximity sensor registers for
            // incoming calls too. It also starts the balance timer that onCallEnded reads as
            // duration.
            CallSession callSession = CallManager.getInstance().getCallSessionById(CallManager.getCallId(m800Call));
            if (callSession != null) {
                callSession.mHaveTalkingBeenStarted = true;
                BalanceUtils.startCallTimer(CallManager.getCallId(m800Call));
                callSession.playConnectedSound();
            }
            updateStatus(m800Call);
        }

        @Override
        public void onCallTerminated(M800Call m800Call, int code, Map<String, String> userInfo) {
            Log.d("callTerminated raw code : " + code);

            // Codes without a message resource become NO_ERROR, so updateStatus records
            // Result_HangUp and no end-call screen is shown for them.
            if (IGNORED_ERROR_CODES.contains(code)) {
                code = TerminateCodeEnum.NO_ERROR.getCode();
            }

            Log.d("CallTerminated updated code: " + code);

            // The Reason entry, when present, is used only by the Payment_required remapping in
            // updateStatus.
            String reason =
                    (userInfo == null
                            || !userInfo.containsKey("Reason"))
                            ? null
                            : userInfo.get("Reason");

            Log.d("CallTerminated updated reason: " + reason);

            CallSession callSession = CallManager.getInstance().getCallSessionById(CallManager.getCallId(m800Call));
            if (callSession != null) {
                callSession.playConnectedSound();
            }
            updateStatus(m800Call, code, reason);
        }

        @Override
        public void onCallProgress(M800Call m800Call, int code, Map<String, String> userInfo) {
            Log.d("callProgress code : " + code);

            // This code reports a second caller rejected during this call, not a change to this
            // call. It is logged as a missed call and this session's status is left alone.
            if (code == TerminateCodeEnum.CallEngineIncomingCallRejected.getCode()) {
                // The rejected caller has no session or M800 call id here, so its history entry
                // gets the current wall-clock milliseconds as its id.
                String callId = String.valueOf(System.currentTimeMillis());
                String displayName = "";
                String number = "";
                String carrier = null;
                SocialNetworkType socialNetwork = null;
                String socialId = userInfo.get("X-Social-Identity");
                String jidOrNumber = null;
                jidOrNumber = userInfo.get("CallRejectedCallerInfo");

                if (!TextUtils.isEmpty(socialId)) {
                    socialNetwork = SocialNetworkType.FACEBOOK;
                    DBSocialContact socialContact = ManagedObjectFactory.SocialContact.getSocialContact(socialId, socialNetwork);
                    if (socialContact != null) {
                        displayName = socialContact.getName();
                    }
                }

                if (jidOrNumber != null) {
                    // An "@" marks a jid: the number comes from the Elvavo user table and the
                    // carrier from the jid's server part. Anything else is used as a plain number
                    // with no carrier.
                    if (jidOrNumber.contains("@")) {
                        number = ManagedObjectFactory.ElvavoUser.getPhoneNumberByJid(jidOrNumber);
                        carrier = ElvavoStringUtils.parseServer(jidOrNumber);
                    } else {
                        number = jidOrNumber;
                        carrier = null;
                    }
                } else {
                    Log.wtf("How come jidOrNumber is null!!! -- Sam");
                }

                if (number == null) {
                    number = "";
                    Log.wtf("How come number is null!!! -- Sam");
                }

                // A carrier is set only for a jid, so the stored profile name replaces any social
                // contact name only for on-net callers.
                if (carrier != null) {
                    DBUserProfile up = ManagedObjectFactory.UserProfile.getUserProfile(jidOrNumber);
                    if (up != null) {
                        displayName = up.getName();
                    }
                }

                Log.d("Rejected an incoming call during call. - " + callId);
                ElvavoCallLogHelper.logCallHistory(callId,
                        displayName,
                        number,
                        carrier,
                        System.currentTimeMillis(),
                        0,
                        CallResult.Missed,
                        true,
                        ApplicationClass.getInstance().getConnection(),
                        false, false);
            } else {
                updateStatus(m800Call);
            }
        }

        @Override
        public void onCallEstablishing(M800Call m800Call) {
            Log.d("callEstablishing");
            updateStatus(m800Call);
        }

        @Override
        public void onCallWillStartMedia(M800Call m800Call, long timestamp) {
            Log.d("callWillStartMedia");
            updateStatus(m800Call);
        }

        @Override
        public void onCallWillDestroy(M800Call m800Call) {
            Log.d("callWillDestroy");
        }

        @Override
        public void onNewMediaOffer(M800Call m800Call, M800Call.M800CallMediaType mediaType) {

        }

        @Override
        public void onRemoteSurfaceViewCreated(M800Call m800Call, SurfaceView surfaceView) {

        }

        @Override
        public void onLocalSurfaceViewCreated(M800Call m800Call, SurfaceView surfaceView) {

        }

        @Override
        public void onCallFailedToReconnect(M800Call m800Call, int errorType) {

        }

        @Override
        public void onMediaAccepted(M800Call m800Call, M800Call.M800CallMediaType mediaType, long value) {

        }

        @Override
        public void onMediaRemoved(M800Call m800Call, M800Call.M800CallMediaType mediaType, long value) {

        }

        @Override
        public void onMediaRejected(M800Call m800Call, M800Call.M800CallMediaType mediaType, long value) {

        }

        @Override
        public void onMediaStreamLost(M800Call m800Call, M800Call.M800CallMediaType mediaType, long value) {

        }

        @Override
        public void onMediaStreamResumed(M800Call m800Call, M800Call.M800CallMediaType mediaType, long value) {

        }

        @Override
        public void onPeerCameraStatusChanged(M800Call m800Call, M800Client.M800VideoCameraSelection cameraSel) {

        }

        @Override
        public void onMediaSecurityChanged(M800Call m800Call, boolean mute) {

        }

        @Override
        public void onNetworkQualityReport(M800Call m800Call, long timestamp, long level) {
            // Network quality reports go to the session's cache check, so only changes reach the
            // action bar.
            final String callId = CallManager.getCallId(m800Call);
            Log.d(DEBUG_TAG, String.format("networkQualityReport callId: %s, level: %d", callId, level));
            final CallSession scs = CallManager.getInstance().getCallSessionById(callId);

            if (scs != null) {
                scs.updateNetworkState(level);
            } else {
                Log.e(DEBUG_TAG, "No active call session");
            }
        }

        private void updateStatus(M800Call m800Call) {
            // -1000 marks a plain state change with no terminate code.
            updateStatus(m800Call, -1000);
        }

        private void updateStatus(final M800Call m800Call, final int terminateCode) {
            updateStatus(m800Call, terminateCode, null);
        }

        /**
         * Synchronized on the delegate, one per session, so terminate and state callbacks for the
         * call are handled one at a time. The first real terminate code sets mResult, and later
         * callbacks for the session are ignored.
         */
        private synchronized void updateStatus(final M800Call m800Call, final int terminateCode, final String reason) {
            final String callId = CallManager.getCallId(m800Call);
            Log.d("Call [" + callId + "] update status : " + terminateCode + " " + reason);
            CallManager callManager = CallManager.getInstance();
            final CallSession scs = callManager.getCallSessionById(callId);
            if (scs != null) {
                Log.d(DEBUG_TAG, String.format("Delegate to update status of call callId: %s", callId));
                // Already handled this call, no need to anything.
                if (scs.mResult == null) {
                    int finalTerminateCode = terminateCode;
                    // mResult is set from the raw code, while the code passed on may be remapped
                    // below to a more specific variant for the end-call screen.
                    if (terminateCode == TerminateCodeEnum.NO_ERROR.getCode()) {
                        scs.mResult = RESULT.Result_HangUp;
                    } else if (terminateCode != -1000) {
                        scs.mResult = RESULT.Result_SIPError;
                        boolean isIncomingCall = m800Call.getDirection() == M800Call.M800CallDirection.Incoming;
                        if (terminateCode == TerminateCodeEnum.Request_terminated_outgoing.getCode()) {
                            if (isIncomingCall) {
                                // The same engine code is relabelled by direction so the incoming
                                // side gets its own message.
                                finalTerminateCode = TerminateCodeEnum.Request_terminated_incoming.getCode();
                            }
                        } else if (terminateCode == TerminateCodeEnum.Outgoing_call_Application_uninstalled.getCode()) {
                            // Then we have to detect if the number is native contact
                            if (isIncomingCall) {
                                finalTerminateCode = TerminateCodeEnum.Incoming_call_Caller_has_gone.getCode();
                            } else {
                                // A null remote number or a contact id of 0 or less counts as not
                                // a native contact. For example, an outgoing call to a number
                                // missing from contacts gets the not_native variant.
                                boolean isNativeContact = false;
                                if (scs.mRemoteNumber != null) {
                                    int contactId = 0;
                                    contactId = ElvavoCallLogHelper.getContactIdByNumber(ApplicationClass.getInstance(), scs.mRemoteNumber);
                                    if (contactId > 0) {
                                        isNativeContact = true;
                                    } else {
                                        isNativeContact = false;
                                    }
                                }

                                if (!isNativeContact) {
                                    finalTerminateCode = TerminateCodeEnum.Outgoing_call_Application_uninstalled_not_native.getCode();
                                }
                            }
                        } else if (terminateCode == TerminateCodeEnum.Request_timeout_CANNOT_FIND_USER.getCode()) {
                            if (isIncomingCall) {
                                //The caller may cancel the out going call during ringing
                                finalTerminateCode = TerminateCodeEnum.Request_timeout_CANNOT_ANSWER_CALL.getCode();
                            }
                        } else if (terminateCode == TerminateCodeEnum.Payment_required.getCode()) {
                            // The Reason text picks the variant. The credit-limit text keeps
                            // Payment_required, the rating-failure text gives
                            // Diameter_Rating_Failed, and with neither text an inactive account
                            // gives the credit-expired code.
                            if (!TextUtils.isEmpty(reason) &&
                                    reason.contains(TerminateCodeEnum.Payment_required.getTerminateReason())) {
                                Log.d("Diameter_Credit_Limit_Reached");
                                finalTerminateCode = TerminateCodeEnum.Payment_required.getCode();
                            } else if (!TextUtils.isEmpty(reason) &&
                                    reason.contains(TerminateCodeEnum.Diameter_Rating_Failed.getTerminateReason())) {
                                Log.d("Diameter_Rating_Failed");
                                finalTerminateCode = TerminateCodeEnum.Diameter_Rating_Failed.getCode();
                            } else {
                                if (!ElvavoDatabase.UserCredit.isAccountActive()) {
                                    Log.d("Credit expired");
                                    finalTerminateCode = TerminateCodeEnum.Payment_required_Credit_Expired.getCode();
                                }
                            }
                        } else if (terminateCode == TerminateCodeEnum.Service_unavailable.getCode()) {
                            // Service_unavailable is narrowed to the unsupported-destination
                            // variant only when ElvavoOutHelper rejects the remote number;
                            // otherwise the original code is kept.
                            if (!ElvavoOutHelper.isSupportedDestination(m800Call.getRemoteUsername())) {
                                Log.d("Cannot found rate table : destination not support");
                                finalTerminateCode = TerminateCodeEnum.Service_unavailable_not_supported_destination.getCode();
                            }
                        }
                    }
                    // The Talking state is how the delegate learns a reconnect finished; it clears
                    // the flag set by the reconnect callbacks.
                    if (m800Call.getState() == M800Call.M800CallState.Talking) {
                        //clear is reconnect flag after reconnected
                        scs.setIsReconnecting(false);
                    }
                    // Passes the live engine state. With a real code this ends the session, and
                    // with -1000 it only refreshes the UI.
                    scs.updateStatus(m800Call.getState(), finalTerminateCode);
                } else {
                    Log.d("The call result is already handled, no need to anything.");
                }
            } else {
                Log.e("No CallSession is found in callManager.getCallSessionById");
                // A callback for a call with no session still triggers cleanUpCall for its id.
                callManager.cleanUpCall(callId);
            }
        }

        private void setCallSessionStatus(M800Call m800Call, boolean isReconnecting) {
            CallManager callManager = CallManager.getInstance();
            final CallSession scs = callManager.getCallSessionById(CallManager.getCallId(m800Call));

            if (scs != null) {
                //cache reconnect flag for UI to decide call should connecting
                scs.setIsReconnecting(isReconnecting);
            } else {
                Log.e("No CallSession is found in callManager.getCallSessionById");
                callManager.cleanUpCall(CallManager.getCallId(m800Call));
            }
        }

        private void broadcastConnectingState(String callId) {
            // Send Local Intent
            Intent broadcastIntent = new Intent("com.elvavo.elvavo.event.call_state_connecting");
            broadcastIntent.putExtra("com.elvavo.elvavo.call.id", callId);
            LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(broadcastIntent);
        }
    }
}
