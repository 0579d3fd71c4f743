/*
 * Drives a call screen view from up to two M800 SDK call sessions, tracked as an active session
 * and a second session, plus a merged session when both are live. SDK callbacks for state, media,
 * video and remote-control keys arrive on this single object, which reads the active session and
 * pushes button, video, timer and status updates to the view. Lookups for names, images, the chat
 * room and the session list run on an IO thread through RxJava and deliver on the main thread, and
 * each subscription is kept so that release() can cancel it. A main-looper Handler runs a
 * one-second timer that restartTimer() starts and stopTimer() cancels.
 */
package com.elvavo.elvavo.ui.call.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.m800.sdk.call.IM800AudioController;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallSession.State;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.TerminateCodeEnum;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.elvavo.notification.NotificationHelper;
import com.elvavo.elvavo.ui.call.remotecontrol.RemoteControlReceiver;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.video.VideoUtil;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.RateTableManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * One instance serves as session state listener, media listener, video listener, presenter and
 * remote-control callback, so every event path below shares the same fields.
 */
public class CallScreenPresenterImpl implements IM800CallSession.Listener, IM800CallSession.MediaListener, IM800CallVideoController.Listener,
        CallScreenPresenter, RemoteControlReceiver.Callback {

    private static String TAG = "CallScreenPresenterImpl";
    private Context context;
    private CallScreenView view;
    private final IM800AudioController audioController;
    private IM800CallVideoController videoController;
    /**
     * Most methods dereference this without a null check, so they rely on the constructor having
     * received a non-null session. It is only reassigned, in switchActiveSession, and never set
     * back to null here.
     */
    private IM800CallSession activeCallSession;
    /**
     * Set by addCallSession only when the added session's call id differs from the active one.
     */
    private IM800CallSession secondCallSession;
    /**
     * Non-null only after mergeCalls returned a session; switchActiveSession hangs it up and
     * clears it.
     */
    private IM800MergedCallSession mergedCallSession;
    /**
     * Every session passed to addCallSession, in insertion order; nothing removes entries. It
     * feeds cost, balance, the session list and the offnet check.
     */
    private Set<IM800CallSession> callSessions;
    private ElvavoScheduler scheduler;
    private Uri localVideoUri;
    private String displayName;
    private boolean isOffnetCall;
    /**
     * Taken from the cached flag in onFileReady or the metaDataReady flag in onFailed;
     * loadVideoMedia uses it to choose which cached video to remove.
     */
    private boolean isLocalVideo;
    /**
     * Together with isParticipantsShown this selects the branch in refreshControls; each toggle
     * method clears the other flag, so toggles leave at most one of them true.
     */
    private boolean isDialpadShown;
    private boolean isParticipantsShown;
    /**
     * Guards showDialing so that it runs on the first Talking or Reconnecting only; it is reset
     * once every session has terminated.
     */
    private boolean hasStartedTalking;
    private final CompositeSubscription subscriptions;
    private VideoMediaUtilCallback videoMediaCallback;
    private RemoteControlReceiver remoteControlReceiver;
    /**
     * Flipped by toggleHold and set true on ForceHeld; refreshHoldState copies it to the hold
     * button.
     */
    private boolean isForceHeld = false;
    /**
     * Bound to the main looper and created only when the constructor gets a session; the duration
     * timer posts here.
     */
    private Handler handler;
    /**
     * True from an incoming Created until Answering, whether or not the debug auto-answer fired;
     * while true, updateAvatarVisibility skips the video branch.
     */
    private boolean autoAnswered;
    /**
     * Set by onPause and cleared by onResume; while true, updateVideoDisplay hides both video
     * surfaces for every state.
     */
    private boolean isPaused = false;
    /**
     * Captured from the active session in onConnected and read by updateTerminateMessage and
     * updatePaymentButton.
     */
    private TerminateCodeEnum terminateCode = TerminateCodeEnum.UNDEFINED;

    /**
     * Registers this object as state and media listener on the session and as listener on its
     * video controller, then builds the weak video callback, the handler and the offnet flag. The
     * audio controller and the remote-control receiver are set up even when the session is null.
     */
    public CallScreenPresenterImpl(Context context, CallScreenView view, IM800CallSession session, ElvavoScheduler scheduler) {
        this.context = context;
        this.view = view;
        this.activeCallSession = session;
        this.scheduler = scheduler;
        subscriptions = new CompositeSubscription();
        callSessions = new LinkedHashSet<>();

        // With a null session the video controller, video callback and handler stay null, as does
        // the offnet flag's computed value, so later calls that use them expect a session.
        if (activeCallSession != null) {
            this.activeCallSession.addListener(this);
            this.activeCallSession.addMediaListener(this);
            videoController = activeCallSession.getVideoController();
            videoController.addListener(this);
            videoMediaCallback = new VideoMediaUtilCallback(this);
            handler = new Handler(Looper.getMainLooper());
            isOffnetCall = activeCallSession.getCallType() == IM800CallControl.CallType.Offnet;
        }

        this.audioController = M800CallSessionManager.getInstance().getAudioController();
        initRemoteControl();
    }


    /**
     * Called for the active session and for any session added through addCallSession, but
     * hasVideo() and isIncomingCall() read the active session, not the one passed in. It first
     * updates video display, then applies the per-state UI, then retries the merge.
     */
    @Override
    public void onStateChanged(IM800CallSession iM800CallSession, State state) {
        Log.debug(TAG, "Call session id: " + iM800CallSession.getCallId() + ", state received: " + state);
        // Both flags are read once before the switch so every branch sees the same values, even if
        // the Terminated branch later changes the active session.
        boolean hasVideo = hasVideo();
        boolean isIncomingCall = isIncomingCall();
        updateVideoDisplay(state);
        view.updateSession(iM800CallSession.getCallId());

        switch (state) {
            case Created:
                view.setProximityState(hasVideo);
                view.setHoldButtonActivated(false);
                hideCallControls();

                // Prepare to handle incoming call
                if (isIncomingCall) {
                    // Auto-answer happens only in the debug auto-call-log mode, but autoAnswered
                    // is set for every incoming Created call either way.
                    if (DebugUtils.isAutoCallLogMode()) {
                        Log.debug(TAG, "Auto-Answer calls");
                        activeCallSession.answer();
                    }
                    autoAnswered = true;
                    updateAvatarVisibility();
                    view.setHoldAndMute(hasVideo, isOffnetCall);
                } else {
                    view.setRemoteVideoState(hasVideo, isOffnetCall);
                    updateCallButtons(hasVideo);
                }
                break;
            case Talking:
                // Shows the session list, since 0 equals View.VISIBLE, only when three-way calling
                // is enabled, a single session exists and the active call has no video.
                if (ConfigUtils.isThreeWayCallEnabled() && !hasMultipleSessions() && !hasVideo()) {
                    view.setCallSessionListVisibility(0);
                }

                if (!hasStartedTalking) {
                    view.showDialing();
                    hasStartedTalking = true;
                }

                // Set Video controls
                view.setVideoControls(hasVideo, isOffnetCall, isIncomingCall);
                // Display call duration
                restartTimer();
                updateCallButtons(hasVideo);
                break;
            case Held:
            case ForceHeld:
                // Only ForceHeld sets the flag; a plain Held leaves it as toggleHold already set
                // it.
                if (state == State.ForceHeld) {
                    isForceHeld = true;
                    refreshHoldState();
                }

                view.setButtonStates(hasVideo, isOffnetCall, isIncomingCall);
                view.setSpeakerAndMute(true, false);
                // Both panel flags are cleared here, but refreshControls is not called in this
                // branch, so the panels change on the next refreshControls.
                isDialpadShown = false;
                isParticipantsShown = false;
                restartTimer();
                break;
            case Reconnecting:
                if (!hasStartedTalking) {
                    view.showDialing();
                    hasStartedTalking = true;
                }

                // Set Video controls
                view.setVideoControls(hasVideo, isOffnetCall, isIncomingCall);
                view.setCallStatusText(context.getString(R.string.CALL_RECONNECTING));
                // Update call buttons
                updateCallButtons(hasVideo);
                break;
            case RemoteHeld:
                // With two sessions, one going RemoteHeld is ignored unless every session is
                // RemoteHeld. For example, active Talking with second RemoteHeld skips this block;
                // both RemoteHeld runs it.
                if (!hasMultipleSessions() || isAllRemoteHeld()) {
                    isDialpadShown = false;
                    isParticipantsShown = false;
                    refreshControls();
                    view.setButtonStates(hasVideo, isOffnetCall, isIncomingCall);
                    view.setSpeakerAndMute(true, false);
                    view.setHoldButtonEnabled(false);
                    restartTimer();
                }
                break;
            case Answering:
                // Clearing autoAnswered lets updateAvatarVisibility take its video branch for an
                // answered video call.
                autoAnswered = false;
                updateAvatarVisibility();
                view.setLocalVideoState(hasVideo, isOffnetCall);
                break;
            case
                    Terminated:
                if (isAllTerminated()) {
                    hasStartedTalking = false;
                    stopTimer();
                    // An incoming call that ends as Declined is shown with the NO_ERROR message
                    // instead.
                    TerminateCodeEnum tce = TerminateCodeEnum.fromCode(activeCallSession.getTerminateCode());
                    if (activeCallSession.getDirection() == IM800CallControl.Direction.Incoming
                            && tce == TerminateCodeEnum.Declined) {
                        tce = TerminateCodeEnum.NO_ERROR;
                    }

                    view.setCallStatusText(context.getString(tce.getMessageResourcesId()));
                    view.showCallScreen();
                    NotificationHelper.clearNotification(context, NormalNotificationID.ONGOING_CALL_ID);
                } else if (secondCallSession != null) {
                    showTerminateReason(iM800CallSession.getTerminateCode());
                    IM800CallSession activeCall = iM800CallSession.getCallId().equals(activeCallSession.getCallId()) ? secondCallSession : activeCallSession;
                    switchActiveSession(activeCall, iM800CallSession);
                }

                // Runs for each terminated session in either branch, so both calls of a two-call
                // screen are logged.
                logCallResult(iM800CallSession);
                break;
        }

        // The merge is retried after every state change until a merged session exists;
        // mergeCallSessions checks that both sessions are live.
        if (mergedCallSession == null) {
            mergeCallSessions();
        }
    }

    /**
     * Besides swapping the session, it recomputes the offnet flag and reloads the display name,
     * which re-runs onStateChanged for the new session. Clearing the merged session sends endCall,
     * toggleHold and hasActiveCall back to their single-session paths.
     */
    private void switchActiveSession(IM800CallSession activeCall, IM800CallSession iM800CallSession) {
        Log.debug(TAG, "active call session: " + activeCall.getCallId());
        activeCallSession = activeCall;
        isOffnetCall = activeCallSession.getCallType() == IM800CallControl.CallType.Offnet;
        refreshDisplay();
        view.setAnswerEnabled(false);
        view.showErrorText(iM800CallSession.getCallId());
        view.setHoldButtonEnabled(true);

        if (mergedCallSession != null) {
            // Destroy merged session object
            mergedCallSession.hangUp();
            mergedCallSession = null;
        }
    }

    /**
     * Requires both sessions in Talking, Held, ForceHeld or RemoteHeld with different call ids. If
     * mergeCalls returns null, the field stays null and the next state change tries again.
     */
    private void mergeCallSessions() {
        if (isSessionActive(activeCallSession)
                && isSessionActive(secondCallSession)
                && !activeCallSession.getCallId().equals(secondCallSession.getCallId())) {
            mergedCallSession = M800CallSessionManager.getInstance().mergeCalls(activeCallSession.getCallId(), secondCallSession.getCallId());
            Log.debug(TAG, "Merging call sessions: " + activeCallSession.getCallId() + " and "
                    + secondCallSession.getCallId() + ", merged=" + (mergedCallSession != null));
        }
    }

    /**
     * A null session counts as not live, so a missing second session blocks merging.
     */
    private boolean isSessionActive(IM800CallSession session) {
        if (session == null) {
            return false;
        }

        return session.getState() == State.Talking
                || session.getState() == State.Held
                || session.getState() == State.ForceHeld
                || session.getState() == State.RemoteHeld;
    }

    /**
     * With no sessions the loop never runs and the result is true.
     */
    private boolean isAllRemoteHeld() {
        for (IM800CallSession session : getCallSessions()) {
            if (session.getState() != State.RemoteHeld) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares ordinals, so any state declared at or after Terminated counts as ended; a session
     * in an earlier state makes the result false.
     */
    private boolean isAllTerminated() {
        for (IM800CallSession session : getCallSessions()) {
            if (session.getState().ordinal() < State.Terminated.ordinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fresh set from the two fields on every call, so it reflects the current active and
     * second sessions rather than callSessions. The set drops a duplicate if both fields hold
     * equal sessions.
     */
    private Set<IM800CallSession> getCallSessions() {
        Set<IM800CallSession> set = new CopyOnWriteArraySet<>();
        if (activeCallSession != null) {
            set.add(activeCallSession);
        }
        if (secondCallSession != null) {
            set.add(secondCallSession);
        }

        return set;
    }

    /**
     * True only when both fields are set to sessions that are not equal.
     */
    private boolean hasMultipleSessions() {
        return getCallSessions().size() > 1;
    }

    private boolean isIncomingCall() {
        return activeCallSession.getDirection() == IM800CallControl.Direction.Incoming;
    }

    /**
     * Checks the active session's current media list, not the session that raised an event.
     */
    private boolean hasVideo() {
        return activeCallSession.getMedia().contains(IM800CallSession.Media.VIDEO);
    }

    /**
     * Audio calls and a paused screen hide both surfaces. Otherwise the mode pair is picked by the
     * state's ordinal; ordinals 8 and 9 only set the status and leave the modes as they were.
     */
    private void updateVideoDisplay(State state) {
        if (!hasVideo() || isPaused) {
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.INVISIBLE, CallScreenPresenter.VideoDisplay.INVISIBLE);
        } else {
            // Cases are ordinals of IM800CallSession.State
            switch (state.ordinal()) {
                case 3:
                    // The pair for ordinal 3 depends on the camera: a selected camera with local
                    // video on gives SMALL and FULLSCREEN, a selected camera without local video
                    // gives INVISIBLE and FULLSCREEN, and no camera gives FULLSCREEN and
                    // INVISIBLE.
                    if (videoController.isCameraSelected()) {
                        if (videoController.isLocalVideoEnabled()) {
                            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.SMALL, CallScreenPresenter.VideoDisplay.FULLSCREEN);
                        } else {
                            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.INVISIBLE, CallScreenPresenter.VideoDisplay.FULLSCREEN);
                        }
                    } else {
                        view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.FULLSCREEN, CallScreenPresenter.VideoDisplay.INVISIBLE);
                    }
                    break;
                case 0:
                    view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.FULLSCREEN, CallScreenPresenter.VideoDisplay.INVISIBLE);
                    break;
                case 8:
                case 9:
                    view.setStatusResId(0, true);
                    break;
                default:
                    view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.SMALL, CallScreenPresenter.VideoDisplay.FULLSCREEN);
                    break;
            }
        }
    }

    /**
     * Only switches the proximity wake lock: released for video so the screen stays usable,
     * acquired for audio.
     */
    private void updateCallButtons(boolean hasVideo) {
        if (hasVideo) {
            view.releaseProximityWakeLock();
        } else {
            view.acquireProximityWakeLock();
        }
    }

    @Override
    public void onSpeakerChanged(boolean b) {
        view.setSpeakerButtonActivated(b);
    }

    @Override
    public void onMediaStarted(IM800CallSession.Media media, String s) {
        view.setStatusLabel(displayName);
    }

    /**
     * Returns the screen to audio mode, drops the upgrade state and re-enables the five controls
     * that hideCallControls disables.
     */
    @Override
    public void onMediaStopped(IM800CallSession.Media media, String s) {
        updateDisplayMediaType(IM800CallSession.Media.AUDIO);
        view.setUpgradeState(false);
        view.setHintText(displayName);
        showCallControls();
    }

    /**
     * Switches the UI to video layout, then re-runs onStateChanged for the active session so the
     * state-specific updates are applied again.
     */
    @Override
    public void onMediaPaused(IM800CallSession.Media media, String s) {
        updateDisplayMediaType(IM800CallSession.Media.VIDEO);
        onStateChanged(activeCallSession, activeCallSession.getState());
        view.setUpgradeState(false);
    }

    @Override
    public void onMediaResumed(IM800CallSession.Media media, String s) {
        updateDisplayMediaType(IM800CallSession.Media.AUDIO);
        view.showBusy();
        view.setNumberText(displayName);
    }

    @Override
    public void onMediaFailed(IM800CallSession.Media media, String s) {
        // Do nothing
    }

    @Override
    public void onMediaMuted(IM800CallSession.Media media, String s) {
        view.showMissed();
    }

    @Override
    public void onMediaUnmuted(IM800CallSession.Media media, String s) {
        // Do nothing
    }

    /**
     * Inverts the controller's current mute state, then reads the state back from the controller
     * to set the button; does nothing without a controller.
     */
    public void toggleMute() {
        if (audioController != null) {
            boolean isMute = audioController.isMuted();
            audioController.setMuted(!isMute);
            updateMuteState();
        }
    }

    /**
     * Same pattern as toggleMute, for the speaker.
     */
    public void toggleSpeaker() {
        if (audioController != null) {
            boolean isSpeakerOn = audioController.isSpeakerOn();
            audioController.setSpeakerOn(!isSpeakerOn);
            updateSpeakerState();
        }
    }

    /**
     * The flag is flipped before the SDK call, so the hold button shows the requested state at
     * once; a later ForceHeld event sets it true again.
     */
    public void toggleHold() {
        isForceHeld = !isForceHeld;
        // When calls are merged, hold is toggled on the merged session as a whole. Otherwise the
        // single-session path calls activeCallSession.toggleHold().
        if (mergedCallSession != null) {

            //Use merged one calls if available
            mergedCallSession.setOnHold(!mergedCallSession.isOnHold());
        } else {

            //Use single call for all other scenarios
            activeCallSession.toggleHold();
        }

        refreshHoldState();
    }

    /**
     * Panels are refreshed first, then the hold button copies isForceHeld.
     */
    private void refreshHoldState() {
        refreshControls();
        if (isForceHeld) {
            view.setHoldButtonActivated(true);
        } else {
            view.setHoldButtonActivated(false);
        }
    }

    private void updateMuteState() {
        if (audioController != null && audioController.isMuted()) {
            view.setMuteButtonActivated(true);
        } else {
            view.setMuteButtonActivated(false);
        }
    }

    private void updateSpeakerState() {
        if (audioController != null && audioController.isSpeakerOn()) {
            view.setSpeakerButtonActivated(true);
        } else {
            view.setSpeakerButtonActivated(false);
        }
    }

    /**
     * The name loads asynchronously and, once delivered, re-runs onStateChanged; avatar visibility
     * updates straight away.
     */
    public void refreshDisplay() {
        loadDisplayName();
        updateAvatarVisibility();
    }

    /**
     * On an IO thread, finds or builds the one-to-one room for the remote number, SMS for offnet
     * calls and NATIVE otherwise, and returns its JID. On the main thread the view opens the room
     * only for a non-empty id, so an empty number ends with nothing shown.
     */
    public void loadChatRoom(final IElvavoConnect connect) {
        Subscription subscription = Observable.fromCallable(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return resolveRoomId();
                    }

                    public String resolveRoomId() {
                        String number = activeCallSession.getRemoteNumber();
                        if (!TextUtils.isEmpty(number)) {
                            ElvavoChatType chatType = isOffnetCall ? ElvavoChatType.SMS : ElvavoChatType.NATIVE;
                            // A new context is created per lookup and saved, so whatever the
                            // factory changed in it is stored before the id is returned.
                            ManagedObjectContext objectContext = new ManagedObjectContext();
                            ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(number, chatType, objectContext, connect);
                            objectContext.save();
                            return room.getRoomJid();
                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String data) {
                        showChatRoom(data);
                    }

                    public void showChatRoom(String roomId) {
                        if (!TextUtils.isEmpty(roomId)) {
                            view.showChatRoom(roomId);
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Resolves the active session's name off the main thread, stores it in displayName for later
     * status and title calls, and then re-applies the current state.
     */
    private void loadDisplayName() {
        Subscription subscription = Observable.fromCallable(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return resolveDisplayName();
                    }

                    public String resolveDisplayName() {
                        return getDisplayName(activeCallSession);
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String data) {
                        showDisplayName(data);
                    }

                    public void showDisplayName(String name) {
                        displayName = name;
                        view.setDisplayName(name);
                        // Re-running the state handler applies the state-specific view updates
                        // again now that the name is known; switchActiveSession reaches this
                        // through refreshDisplay.
                        onStateChanged(activeCallSession, activeCallSession.getState());
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Offnet sessions look the number up as a phone number, others as a JID; both fall back to the
     * ANONYMOUS string, which a null session also returns.
     */
    private String getDisplayName(IM800CallSession session) {
        String anonymous = context.getString(R.string.ANONYMOUS);
        if (session != null) {
            String number = session.getRemoteNumber();
            return session.getCallType() == IM800CallControl.CallType.Offnet
                    ? ContactUtils.getDisplayNameByPhoneNumber(number, anonymous)
                    : ContactUtils.getDisplayNameByJid(number, anonymous);
        }
        return anonymous;
    }

    /**
     * The holder starts with the cover drawable and gets a URI only when MediaUrl returns a
     * non-null cover URL. For offnet calls the user id is the number followed by @ and the
     * carrier.
     */
    private void loadCoverImage() {
        Subscription subscription = Observable.fromCallable(
                new Callable<ImageHolder>() {
                    @Override
                    public ImageHolder call() throws Exception {
                        return resolveCoverImage();
                    }

                    public ImageHolder resolveCoverImage() {
                        ImageHolder holder = new ImageHolder(null, null, false, null, R.drawable.cover_elvavo);
                        if (activeCallSession != null) {
                            String number = activeCallSession.getRemoteNumber();
                            String userId = isOffnetCall ? number + "@" + M800ManagementImpl.getInstance().getCarrier() : number;
                            String url = new MediaUrl(userId).getImageUrl(UserProfile.ProfileImageType.profile_cover);
                            if (url != null) {
                                holder.setUri(url);
                            }
                        }
                        return holder;
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ImageHolder>() {
                    @Override
                    public void call(ImageHolder data) {
                        showCoverImage(data);
                    }

                    public void showCoverImage(ImageHolder holder) {
                        Log.debug(TAG, holder.getUri());
                        view.showCoverImage(holder);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Builds the same kind of user id as loadCoverImage but for the thumbnail. The offnet test
     * reads isOffnetCall, which belongs to the active session, not the session passed in.
     */
    private ImageHolder getProfileImage(IM800CallSession session) {
        ImageHolder holder = new ImageHolder(null, null, true, null, R.drawable.default_theme_ico_elvavo_user);
        if (session != null) {
            String number = session.getRemoteNumber();
            String userId = isOffnetCall ? number + "@" + M800ManagementImpl.getInstance().getCarrier() : number;
            String url = new MediaUrl(userId).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
            if (url != null) {
                holder.setUri(url);
            }
        }
        return holder;
    }

    /**
     * autoAnswered must be false for the first branch, so an incoming video call in Created keeps
     * its avatar until Answering clears the flag.
     */
    private void updateAvatarVisibility() {
        // Priority order: live video hides all avatars; an onnet call with ElvavoMe shows the video
        // avatar; otherwise the cover image is shown.
        if (!autoAnswered && hasVideo()) {
            view.setZOrder(View.GONE);
            view.setVideoAvatarVisibility(View.GONE);
            view.hideAvatars();
        } else if (!isOffnetCall && ConfigUtils.isMaaiimeEnabled()) {
            view.setZOrder(View.GONE);
            view.setVideoAvatarVisibility(View.VISIBLE);
            // Once setLocalVideo has stored a URI it is reused, so the video is fetched only until
            // the first file arrives.
            if (localVideoUri != null) {
                view.startElvavoMeVideo(localVideoUri);
            } else {
                loadElvavoMeVideo();
            }
        } else {
            view.setVideoAvatarVisibility(View.GONE);
            view.setZOrder(View.VISIBLE);
            loadCoverImage();
        }
    }

    /**
     * The result arrives through videoMediaCallback, which hands the file to setLocalVideo on the
     * scheduler. An empty remote number skips loading when the setting is on.
     */
    private void loadElvavoMeVideo() {
        if (SettingUtil.isElvavoMeEnabled()) {
            String number = activeCallSession.getRemoteNumber();
            if (!TextUtils.isEmpty(number)) {
                String url = new MediaUrl(number).getImageUrl(UserProfile.ProfileImageType.maaiime_video);
                Log.debug(TAG, "Elvavo Me URL :" + url);
                VideoUtil.getInstance().loadElvavoMeVideo(url, videoMediaCallback, true, true);
            }
        } else {
            // loadVideo is still called when ElvavoMe video is off, with a null URL and the flag
            // false.
            VideoUtil.getInstance().loadElvavoMeVideo(null, videoMediaCallback, false, true);
        }
    }

    /**
     * Digits go to the active session unchanged; without a session the call does nothing.
     */
    public void sendDtmf(String digits) {
        if (activeCallSession != null) {
            activeCallSession.sendDtmf(digits);
        }
    }

    /**
     * Dials through the session manager, audio-only when requested, then enables the answer button
     * and disables hold.
     */
    public void addCall(String number, boolean audioOnly) {
        if (audioOnly) {
            M800CallSessionManager.getInstance().dial(number, IM800CallSession.Media.AUDIO);
        } else {
            M800CallSessionManager.getInstance().dial(number);
        }
        view.setAnswerEnabled(true);
        view.setHoldButtonEnabled(false);
    }

    /**
     * Refreshes the three connected-screen texts in order: duration, cost, then balance.
     */
    public void updateCallInfo() {
        updateDuration();
        updateRate();
        updateBalance();
    }

    /**
     * Every added session gets this object as a state listener, so onStateChanged fires for it,
     * and it gets a view row and a place in callSessions. Only a session whose id differs from the
     * active one becomes secondCallSession. Only the state listener is added, not the media
     * listener, and activeCallSession must be non-null.
     */
    public void addCallSession(IM800CallSession session) {
        Log.debug(TAG, "Adding call session: " + session.getCallId());
        if (!session.getCallId().equals(activeCallSession.getCallId())) {
            secondCallSession = session;
        }

        session.addListener(this);
        addCallSessionView(session);
        callSessions.add(session);
    }

    /**
     * Name and thumbnail lookups run on the IO thread; the finished model is added to the view on
     * the main thread.
     */
    private void addCallSessionView(final IM800CallSession session) {
        Subscription subscription = Observable.fromCallable(
                new Callable<CallSessionViewModel>() {
                    @Override
                    public CallSessionViewModel call() throws Exception {
                        return resolveSessionModel();
                    }

                    public CallSessionViewModel resolveSessionModel() {
                        return new CallSessionViewModel(
                                session,
                                getDisplayName(session),
                                getProfileImage(session));
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CallSessionViewModel>() {
                    @Override
                    public void call(CallSessionViewModel data) {
                        showSessionModel(data);
                    }

                    public void showSessionModel(CallSessionViewModel data) {
                        view.addSession(data);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * A merged call is ended with one hangUp on the merged session; otherwise each non-null
     * session is hung up separately.
     */
    public void endCall() {
        Log.debug(TAG, "end call");
        if (mergedCallSession != null) {
            Log.debug(TAG, "end merged call session");
            mergedCallSession.hangUp();
        } else {
            if (activeCallSession != null) {
                Log.debug(TAG, "end call session");
                activeCallSession.hangUp();
            }
            if (secondCallSession != null) {
                Log.debug(TAG, "end unmerged call session");
                secondCallSession.hangUp();
            }
        }
    }

    /**
     * Unsubscribing cancels pending lookups so their results never reach the view, and any
     * subscription added afterwards is unsubscribed at once. Listeners are removed from the video
     * controller and the active session, then the remote-control receiver is released.
     */
    public void release() {
        subscriptions.unsubscribe();
        if (videoController != null) {
            videoController.removeListener(this);
            videoController = null;
        }

        if (activeCallSession != null) {
            activeCallSession.removeListener(this);
            activeCallSession.removeMediaListener(this);
        }

        releaseRemoteControl();
    }

    /**
     * The terminate code is read from the active session at this point and drives the warning and
     * payment UI. With more than one session recorded, the session list is loaded.
     */
    public void onConnected(IElvavoConnect connection) {
        view.releaseProximityWakeLock();
        view.showConnected();
        terminateCode = TerminateCodeEnum.fromCode(activeCallSession.getTerminateCode());
        updateTerminateMessage();
        updateCallInfo();

        if (callSessions.size() > 1) {
            view.setRotation(View.GONE);
            loadSessionList();
        }
    }

    private void logCallResult(IM800CallSession iM800CallSession) {
        // Only outgoing calls, and incoming calls for which isAnswered() returns true, are written
        // to the call log.
        if ((iM800CallSession.getDirection() == IM800CallControl.Direction.Incoming
                && iM800CallSession.isAnswered())
                || iM800CallSession.getDirection() == IM800CallControl.Direction.Outgoing) {
            CallResult result = CallResult.fromStatusCode(iM800CallSession.getTerminateCode());
            String userId = ManagedObjectFactory.UserProfile.getUserProfileText(iM800CallSession.getRemoteNumber());
            ElvavoConnectMassMarket connection = ApplicationClass.getInstance().getConnection();
            // getDuration() is logged in whole seconds, so 65,400 becomes 65, and the result code
            // comes from getTerminateCode(). The video flag reflects the active session.
            ElvavoCallLogHelper.logCallHistory(
                    iM800CallSession.getCallId(),
                    userId,
                    iM800CallSession.getRemoteNumber(),
                    null,
                    iM800CallSession.getStartTime().getTime(),
                    iM800CallSession.getDuration() / 1000,
                    result,
                    iM800CallSession.getDirection() == IM800CallControl.Direction.Incoming,
                    connection,
                    hasVideo(), // Either audio or video
                    false);
        }
    }

    /**
     * Posted back onto the handler by updateTimer, so it forms a one-second loop on the main
     * thread.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    /**
     * Duration text is skipped in Created, Terminated and Destroyed and darkened in the held
     * states. Sessions refresh on every tick, and the next tick is always posted, so the loop runs
     * until stopTimer or restartTimer removes it.
     */
    private void updateTimer() {
        if (!(activeCallSession.getState() == State.Terminated
                || activeCallSession.getState() == State.Destroyed
                || activeCallSession.getState() == State.Created)) {
            boolean isDarkened = activeCallSession.getState() == State.RemoteHeld
                    || activeCallSession.getState() == State.Held
                    || activeCallSession.getState() == State.ForceHeld;
            view.showNameText(getCallDurationText(), isDarkened);
        }

        view.refreshSessions();
        handler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Hours, minutes and seconds are each taken modulo their unit after integer division of the
     * milliseconds.
     */
    public String getCallDurationText() {
        // getDuration() is treated as elapsed milliseconds. For example, 3,725,000 ms gives
        // 01:02:05. Hours wrap at 24, so 90,000,000 ms (25 h) shows as 01:00:00. Locale.US keeps
        // the digits ASCII.
        long callDuration = activeCallSession.getDuration();
        int ss = (int) (callDuration / 1000) % 60;
        int mm = (int) ((callDuration / (60 * 1000)) % 60);
        int hh = (int) ((callDuration / (60 * 60 * 1000)) % 24);
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }

    /**
     * Removing first keeps at most one tick pending, because updateTimer posts another.
     */
    public void restartTimer() {
        handler.removeCallbacks(timerRunnable);
        updateTimer();
    }

    public void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Flips isParticipantsShown and clears isDialpadShown, so refreshControls takes its keypad
     * branch when the flag becomes true.
     */
    public void toggleDialpad() {
        isParticipantsShown = !isParticipantsShown;
        isDialpadShown = false;
        refreshControls();
    }

    /**
     * Flips isDialpadShown and clears isParticipantsShown, so refreshControls takes its sfx-panel
     * branch when the flag becomes true.
     */
    public void toggleParticipants() {
        isDialpadShown = !isDialpadShown;
        isParticipantsShown = false;
        refreshControls();
    }

    /**
     * isDialpadShown is tested first. Each panel is inflated before it is made visible, and with
     * neither flag set every panel is hidden.
     */
    public void refreshControls() {
        if (isDialpadShown) {
            view.inflateSfxPanel();
            view.setSfxPanelVisibility(View.VISIBLE);
            view.setWarningTextVisibility(View.VISIBLE);
            view.setExtendedState(View.GONE);
            view.setKeypadPanelVisibility(View.GONE);
        } else if (isParticipantsShown) {
            view.inflateKeypadPanel();
            view.setKeypadPanelVisibility(View.VISIBLE);
            view.setExtendedState(View.VISIBLE);
            view.setWarningTextVisibility(View.GONE);
            view.setSfxPanelVisibility(View.GONE);
        } else {
            resetControls();
        }
    }

    private void resetControls() {
        view.setExtendedState(View.GONE);
        view.setWarningTextVisibility(View.GONE);
        view.setKeypadPanelVisibility(View.GONE);
        view.setSfxPanelVisibility(View.GONE);
    }

    /**
     * Apart from narrowing the media to AUDIO, this matches answerCall: the accept button and
     * vibration are turned off before answering.
     */
    public void answerAudioOnly() {
        view.setAcceptVoiceCallEnabled(false);
        view.setVibrateState(false);
        // The media list must be narrowed to AUDIO before answer().
        activeCallSession.setMedia(new IM800CallSession.Media[]{IM800CallSession.Media.AUDIO});
        activeCallSession.answer();
    }

    public void answerCall() {
        view.setAcceptVoiceCallEnabled(false);
        view.setVibrateState(false);
        activeCallSession.answer();
    }

    /**
     * The cached flag is stored even when the file is null, but the URI is set and playback
     * started only for a real file.
     */
    private void setLocalVideo(File localVideo, boolean cached) {
        isLocalVideo = cached;
        if (localVideo != null) {
            localVideoUri = Uri.fromFile(localVideo);
            view.startElvavoMeVideo(localVideoUri);
        }
    }

    public void loadVideoMedia() {
        // Cached local video is cleared with a null URL. Otherwise the remote number's ElvavoMe
        // video URL is cleared.
        if (isLocalVideo) {
            VideoUtil.getInstance().removeCachedElvavoMeVideo(null);
        } else {
            MediaUrl url = new MediaUrl(activeCallSession.getRemoteNumber());
            VideoUtil.getInstance().removeCachedElvavoMeVideo(url.getImageUrl(UserProfile.ProfileImageType.maaiime_video));
        }
    }

    /**
     * Declines the offered video, re-applies the current state and leaves the upgrade state.
     */
    public void stopVideo() {
        activeCallSession.rejectMediaOffer(IM800CallSession.Media.VIDEO);
        onStateChanged(activeCallSession, activeCallSession.getState());
        view.setUpgradeState(false);
    }

    /**
     * Accepts the offered video, switches to video layout, then re-applies the current state.
     */
    public void startVideo() {
        activeCallSession.acceptMediaOffer(IM800CallSession.Media.VIDEO);
        updateDisplayMediaType(IM800CallSession.Media.VIDEO);
        onStateChanged(activeCallSession, activeCallSession.getState());
        view.setUpgradeState(false);
    }

    /**
     * Avatar visibility updates first, then one of two fixed sets of view calls runs. 0 equals
     * View.VISIBLE for the camera toggle. In video mode the audio-effects button shows only in
     * debug mode, and the proximity lock follows the same rule as updateCallButtons.
     */
    private void updateDisplayMediaType(IM800CallSession.Media media) {
        Log.debug(TAG, "updateDisplayMediaType media: " + media);

        updateAvatarVisibility();
        if (media == IM800CallSession.Media.VIDEO) {
            view.setStatusResId(0, false);
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.SMALL, CallScreenPresenter.VideoDisplay.FULLSCREEN);
            view.setToggleCameraButtonVisibility(0);
            view.setToggleCameraButtonActivated(true);
            view.setRetryCount(View.GONE);
            view.setAudioEffectsButtonVisibility(ConfigUtils.isDebugModeEnabled() ? View.VISIBLE : View.GONE);
            view.setVideoToggleButtonActivated(true);
            view.setAlertVisible(true);
            view.releaseProximityWakeLock();
        } else {
            view.setStatusResId(0, true);
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.INVISIBLE, CallScreenPresenter.VideoDisplay.INVISIBLE);
            view.setToggleCameraButtonVisibility(View.GONE);
            view.setRetryCount(ConfigUtils.isCallAudioEffectEnabled() ? View.VISIBLE : View.GONE);
            view.setVideoToggleButtonActivated(false);
            view.setAlertVisible(false);
            view.acquireProximityWakeLock();
        }
    }

    /**
     * Acts only for a Talking video call. The camera toggle button takes the result of
     * toggleVideo(). If afterwards local video is off and no camera is selected, video is removed
     * and the screen switches to audio.
     */
    public void handleVideoPlayback() {
        if (hasVideo() && isTalking()) {
            if (!videoController.isLocalVideoEnabled()) {
                view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.SMALL, CallScreenPresenter.VideoDisplay.FULLSCREEN);
            }
            view.setToggleCameraButtonActivated(videoController.toggleVideo());
            view.setSwitchCameraButtonActivated(videoController.isLocalVideoEnabled());
            if (!videoController.isLocalVideoEnabled() && !videoController.isCameraSelected()) {
                activeCallSession.removeMedia(IM800CallSession.Media.VIDEO, new IM800CallSession.Media[0]);
                updateDisplayMediaType(IM800CallSession.Media.AUDIO);
                view.showEnded();
            }
        }
    }

    /**
     * When remote video is on the pair is SMALL and FULLSCREEN; otherwise it is FULLSCREEN and
     * INVISIBLE.
     */
    @Override
    public void onVideoStateChanged(boolean remoteEnabled, String sessionId) {
        if (remoteEnabled) {
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.SMALL, CallScreenPresenter.VideoDisplay.FULLSCREEN);
        } else {
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.FULLSCREEN, CallScreenPresenter.VideoDisplay.INVISIBLE);
        }
    }

    @Override
    public void onMediaStateChanged(boolean enabled, String sessionId) {
    }

    /**
     * With video it removes video and switches to audio. Without video it adds video, shows the
     * upgrade state and hides the call controls, which onMediaStopped re-enables. The mute button
     * is refreshed in both cases.
     */
    public void toggleVideo() {
        if (hasVideo()) {
            activeCallSession.removeMedia(IM800CallSession.Media.VIDEO, new IM800CallSession.Media[0]);
            updateDisplayMediaType(IM800CallSession.Media.AUDIO);
            view.showEnded();
            view.setVideoToggleButtonActivated(true);
        } else {
            activeCallSession.addMedia(IM800CallSession.Media.VIDEO, new IM800CallSession.Media[0]);

            updateAvatarVisibility();
            view.setStatusResId(0, false);
            view.setVideoDisplayModes(CallScreenPresenter.VideoDisplay.FULLSCREEN, CallScreenPresenter.VideoDisplay.INVISIBLE);
            view.setTitleText(displayName);
            view.setVideoToggleButtonActivated(false);
            view.setSfxPanelVisibility(View.GONE);
            view.setUpgradeState(true);
            view.setZOrder(View.GONE);
            hideCallControls();
        }
        updateMuteState();
    }

    /**
     * A tap on the page flips the controls of a video call, and shows them on an audio call.
     */
    public void onPageClicked() {
        view.onControlsToggled(hasVideo());
    }

    /**
     * FRONT switches to BACK, and any other camera value switches to FRONT.
     */
    public void switchCamera() {
        if (videoController.getCaptureCamera() == IM800CallVideoController.CaptureCamera.FRONT) {
            videoController.setCaptureCamera(IM800CallVideoController.CaptureCamera.BACK);
        } else {
            videoController.setCaptureCamera(IM800CallVideoController.CaptureCamera.FRONT);
        }
    }

    /**
     * Initiates controls for remote buttons
     */
    public void initRemoteControl() {
        // The null check keeps one receiver at a time; releaseRemoteControl nulls it so a later
        // call can create a new one.
        if (remoteControlReceiver == null) {
            remoteControlReceiver = new RemoteControlReceiver(context);
            remoteControlReceiver.setCallback(this);
        }
    }

    /**
     * Release resources for remote buttons
     */
    public void releaseRemoteControl() {
        if (remoteControlReceiver != null) {
            remoteControlReceiver.release();
            remoteControlReceiver = null;
        }
    }

    /**
     * Headset hook and play/pause keys both go to handleVolumeKey; other codes are only logged.
     */
    @Override
    public void onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                handleVolumeKey();
                break;
            default:
                Log.debug(TAG, "Ignore key code: " + code);
                break;
        }
    }

    /**
     * Re-adds the video listener that onPause removed and clears isPaused so video surfaces can
     * show again.
     */
    public void onResume() {
        Log.debug(TAG, "Resume call screen presenter: " + context.getClass().getSimpleName());
        isPaused = false;
        if (videoController != null) {
            videoController.addListener(this);
        }
    }

    public void onPause() {
        Log.debug(TAG, "Pause call screen presenter: " + context.getClass().getSimpleName());
        isPaused = true;
        if (videoController != null) {
            videoController.removeListener(this);
        }
    }

    /**
     * activeCallSession is never set back to null here, so once the presenter has a session this
     * stays true.
     */
    public boolean hasActiveCall() {
        return mergedCallSession != null || activeCallSession != null;
    }

    public boolean hasConnectedOffnetCall() {
        for (IM800CallSession session : callSessions) {
            // An offnet session counts as connected once its getDuration() is non-zero.
            if (session.getCallType() == IM800CallControl.CallType.Offnet && session.getDuration() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBytesTransferred(long voiceQualityLevel, long videoQualityLevel) {
        Log.debug(TAG, "<onNetworkQualityReport> voiceQualityLevel = " + voiceQualityLevel
                + ", videoQualityLevel = " + videoQualityLevel);
    }

    /**
     * Holds the presenter weakly and forwards ready files to setLocalVideo on the scheduler rather
     * than on the calling thread.
     */
    private class VideoMediaUtilCallback implements VideoUtil.MediaUtilCallback {

        private WeakReference<CallScreenPresenterImpl> presenterRef;

        public VideoMediaUtilCallback(CallScreenPresenterImpl presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onFileReady(final File media, final boolean cached) {
            // The reference is checked here and read again inside the runnable.
            if (presenterRef.get() != null) {
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        presenterRef.get().setLocalVideo(media, cached);
                    }
                });
            }
        }

        @Override
        public void onFailed(boolean metaDataReady) {
            // Writes the outer presenter's flag directly, so a failure still records whether
            // metadata was ready.
            isLocalVideo = metaDataReady;
        }
    }

    private boolean isTalking() {
        return activeCallSession.getState() == State.Talking;
    }

    private boolean isHeld() {
        return activeCallSession.getState() == State.Held;
    }

    /**
     * Only Talking and Held pass, so ForceHeld and RemoteHeld calls do not update the transfer
     * state.
     */
    public void updateVideoFlag() {
        if (isTalking() || isHeld()) {
            boolean hasVideo = activeCallSession.getMedia().contains(IM800CallSession.Media.VIDEO);
            view.setTransferState(hasVideo);
        }
    }

    /**
     * Enables the same five controls that hideCallControls disables; onMediaStopped calls it.
     */
    private void showCallControls() {
        view.setHoldButtonEnabled(true);
        view.setQueuedState(true);
        view.setMuteButtonEnabled(true);
        view.setVideoToggleButtonEnabled(true);
        view.setAudioEffectsButtonEnabled(true);
    }

    /**
     * Called on Created and when a video upgrade starts, so these buttons stay disabled until
     * showCallControls runs.
     */
    private void hideCallControls() {
        view.setHoldButtonEnabled(false);
        view.setQueuedState(false);
        view.setMuteButtonEnabled(false);
        view.setVideoToggleButtonEnabled(false);
        view.setAudioEffectsButtonEnabled(false);
    }

    /**
     * Created answers only incoming calls. Talking and Held call toggleHold on the session
     * directly, so isForceHeld and the merged session are not touched on this path.
     */
    private void handleVolumeKey() {
        switch (activeCallSession.getState()) {
            case Created:
                if (isIncomingCall()) {
                    activeCallSession.answer();
                }
                break;
            case Talking:
                // For Talking and Held, the key only calls toggleHold() on the active session.
                activeCallSession.toggleHold();
                break;
            case Held:
                activeCallSession.toggleHold();
                break;
            default:
                Log.debug(TAG, "Ignore state: " + activeCallSession.getState());
                break;
        }
    }

    /**
     * A resource id of -1 leaves the message empty. With logging on it appends the enum name and
     * code in parentheses, and otherwise only failures get the code. The message reaches the view
     * only when logging is on or the code is Payment_required; in all other cases setMissedCount
     * gets GONE.
     */
    public void updateTerminateMessage() {
        String message = "";
        int resId = terminateCode.getMessageResourcesId();

        boolean isFailure = terminateCode.isFailure();
        if (resId != -1) {
            message = context.getString(resId);

            if (Log.isLogEnabled()) {
                message += String.format(Locale.US, "\n%s (%d)", terminateCode.name(), terminateCode.getCode());
            } else if (isFailure) {
                message += String.format(Locale.US, "\n(%d)", terminateCode.getCode());
            }
        }

        if (Log.isLogEnabled() || terminateCode == TerminateCodeEnum.Payment_required) {
            view.setWarningText(message);
            view.setMissedCount(View.VISIBLE);
        } else {
            view.setMissedCount(View.GONE);
        }
        updatePaymentButton();
    }

    /**
     * Uses DateUtil's clock format, separate from getCallDurationText.
     */
    private void updateDuration() {
        String text = DateUtil.formatMillisClock(activeCallSession.getDuration());
        view.setAddressText(text);
    }

    /**
     * The approximate cost across every recorded session is cast to float, and only the first
     * formatted string is shown.
     */
    private void updateRate() {
        String[] result = RateTableManager.formatCreditAmounts(context, (float) BalanceUtils.getApproximateCallCost(callSessions));
        view.setCreditUsedText(result[0]);
    }

    /**
     * Same approach as updateRate, using the approximate balance.
     */
    private void updateBalance() {
        String[] result = RateTableManager.formatCreditAmounts(context, (float) BalanceUtils.getApproximateBalance(callSessions));
        view.setCarrierText(result[0]);
    }

    /**
     * Models are built on the IO thread and the whole list is handed to the view on the main
     * thread.
     */
    private void loadSessionList() {
        Subscription subscription = Observable.fromCallable(
                new Callable<List<CallSessionViewModel>>() {
                    @Override
                    public List<CallSessionViewModel> call() throws Exception {
                        return buildSessionList();
                    }

                    public List<CallSessionViewModel> buildSessionList() {
                        List<CallSessionViewModel> sessionList = new ArrayList<>();
                        for (IM800CallSession session : callSessions) {
                            // Sessions whose getDuration() is 0 are left out of the list.
                            // hasConnectedOffnetCall() uses the same test.
                            if (session.getDuration() != 0) {
                                sessionList.add(new CallSessionViewModel(
                                        session,
                                        getDisplayName(session),
                                        getProfileImage(session)));
                            }
                        }
                        return sessionList;
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<CallSessionViewModel>>() {
                    @Override
                    public void call(List<CallSessionViewModel> data) {
                        showSessionList(data);
                    }

                    public void showSessionList(List<CallSessionViewModel> data) {
                        view.showSessionList(data);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Payment_required shows the incoming-count view and, only when the store menu is enabled, the
     * outgoing one. Other codes hide the incoming view and leave the outgoing view as it was.
     */
    private void updatePaymentButton() {
        switch (terminateCode) {
            case Payment_required:
                if (ConfigUtils.isStoreMenuItemEnabled()) {
                    view.setOutgoingCount(View.VISIBLE);
                }
                view.setIncomingCount(View.VISIBLE);
                break;
            default:
                view.setIncomingCount(View.GONE);
                break;
        }
    }

    /**
     * Used when one of two calls ends: the ended session's code is looked up and its message
     * passed to setDeviceName.
     */
    private void showTerminateReason(int code) {
        TerminateCodeEnum tce = TerminateCodeEnum.fromCode(code);
        String message = context.getString(tce.getMessageResourcesId());
        view.setDeviceName(message);
    }
}
