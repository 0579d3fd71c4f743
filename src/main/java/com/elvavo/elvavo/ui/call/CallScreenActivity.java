/*
 * Runs the voice and video call screen. It binds one call session, builds a presenter around it,
 * and exposes an inner view object that the presenter uses to drive the widgets. Startup goes from
 * onCreate through the permission-result broadcast to checkOverlayPermission and then startCall.
 * startCall registers this activity as the call listener and either handles the incoming-call
 * notification or dials out. With no call bundle, the screen instead rebinds to a call already in
 * progress. onCallStarted and onCallEnded bind the first session they see and pass each session on
 * to the presenter. Leaving the screen hands the call to CallControlService, and resuming asks
 * that service to release it back.
 */
package com.elvavo.elvavo.ui.call;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.constraint.Group;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.VideoCallRequestDialog;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.notification.NotificationHelper;
import com.elvavo.elvavo.service.CallControlService;
import com.elvavo.elvavo.ui.call.presenter.CallScreenPresenter;
import com.elvavo.elvavo.ui.call.presenter.CallScreenPresenterImpl;
import com.elvavo.elvavo.ui.call.presenter.CallScreenView;
import com.elvavo.elvavo.ui.call.presenter.CallSessionViewModel;
import com.elvavo.elvavo.ui.contacts.ContactSelectionActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.DragViewHelper;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.utils.ElvavoSchedulerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CallScreenActivity extends BaseActivity implements View.OnClickListener, M800CallListener {
    private static final String TAG = CallScreenActivity.class.getSimpleName();

    private ImageView acceptVideoCallButton;
    private CallPanelButton keypadButton;
    private TextView callStatusText;

    private CallPanelButton switchToChatButton;
    private CallPanelButton switchToSmsButton;
    private CallPanelButton videoToggleButton;
    private CallPanelButton holdButton;
    private CallPanelButton toggleCameraButton;
    private CallPanelButton speakerButton;
    private ViewGroup speakerContainer;
    private CallPanelButton muteButton;
    private ViewGroup muteContainer;
    private CallPanelButton audioEffectsButton;
    private ImageView endCallButton;
    private ImageView switchCameraButton;
    private TextView endCallLabel;
    private View acceptVoiceCallButton;
    private ImageView addCallButton;
    private ViewGroup panel;
    private ViewGroup fullVideoContainer;
    private ViewGroup smallVideoContainer;
    private ViewGroup dragContainer;
    private ViewGroup pageContainer;
    private ViewGroup profileContainer;
    private ProgressBar progressBar;
    private ViewGroup userDetailContainer;
    private ViewGroup callStatusContainer;
    private ViewGroup videoIncomingContainer;
    private ViewGroup answerCallContainer;
    private ViewStub callEndStub;
    private RecyclerView callSessionList;

    private View sfxPanelView;
    private ViewStub sfxPanelStub;
    private View keypadPanelView;
    private ViewStub keypadPanelStub;
    private View videoMediaCallbackView;


    private CallSessionAdapter callSessionAdapter;
    private TextView nameText;
    private TextView callSessionsText;
    private ImageView callTypeIcon;
    private ImageView callInOutIcon;

    private VideoView elvavoVideoView;
    private ImageView coverImage;
    private TextView creditUsedText;
    private TextView balanceText;
    private TextView warningText;
    private TextView closeText;
    private RelativeLayout closeContainer;
    private RelativeLayout buyCreditContainer;
    private RecyclerView terminatedCallList;

    private CallScreenCallView callView;
    private KeypadController keypadController;
    private TextView callDurationText;
    private TextView callDurationLabelText;
    private SfxPanelController sfxPanelController;
    private ValueAnimator sizeAnimator;
    private PowerManager.WakeLock proximityWakeLock;
    private ImageView elvavoLogoImage;
    private EmojiImageGetter emojiImageGetter;

    private CallScreenPresenterImpl presenter;
    private IM800CallVideoController videoController;
    private VideoCallRequestDialog videoCallRequestDialog;
    /**
     * Set to true only by the one-shot layout listener in initViews, after the small window has
     * been placed. Until then, setVideoDisplayModes cannot attach remote video to the small
     * container and keeps the small container GONE.
     */
    private boolean smallVideoReady = false;
    /**
     * Records that setVideoDisplayModes asked for remote video in the small window before it was
     * ready. The first layout pass then attaches the video and clears this flag.
     */
    private boolean pendingSmallVideo = false;
    /**
     * Written by setStatusResId and setSpeakerAndMute. While true, onControlsToggled ignores taps,
     * so the controls stay as they were last set.
     */
    private boolean videoMuted;

    private String titleText;
    private boolean isIncomingCall;
    /**
     * The first session bound by resumeExistingCall, onCallStarted or onCallEnded.
     * initCallPresenter reads it, and most click and view handlers check it for null before
     * acting.
     */
    protected IM800CallSession callSession;
    /**
     * True while the panel and user detail are hidden. updateDragBounds then lets the small video
     * window move up to the top edge instead of stopping below the user detail.
     */
    private boolean controlsHidden;
    private boolean isVideoCall;
    private IM800CallControl.CallType callType;
    private String remoteJidOrPhoneNumber;
    /**
     * Set only by endCall. onDestroy uses it to decide whether to release the video views, and
     * checkOverlayPermission uses it to avoid starting a call after the call has ended.
     */
    private boolean callEnded = false;

    /**
     * Makes the small video window draggable. Its bounds are recomputed by updateDragBounds
     * whenever the window is placed or re-clamped.
     */
    private DragViewHelper dragHelper = new DragViewHelper();


    /**
     * Digits typed on the keypad are forwarded to the presenter. The keypad only exists after the
     * presenter has called inflateKeypadPanel.
     */
    private KeypadController.KeypadSendDMFValueListener keypadListener = new KeypadController.KeypadSendDMFValueListener() {
        @Override
        public void onDtmfSent(String value) {
            presenter.sendDtmf(value);
        }
    };

    /**
     * Receives the permission result as a local broadcast. Only the request code passed to
     * requestAppPermissions at the end of onCreate is handled, and any other code falls through
     * the switch and is ignored.
     */
    private BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing request code reads as -1, which matches no case, so such a broadcast does
            // nothing.
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean permissionsResult = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
            switch (requestCode) {
                case 300:
                    // On a grant, startup continues to the overlay check. On a denial, a dialog is
                    // shown whose button finishes the activity.
                    if (permissionsResult) {
                        Log.info(TAG, "grant CameraRecordAudio permission for call");
                        checkOverlayPermission();
                    } else {
                        Log.info(TAG, "not grant CameraRecordAudio permission for call");
                        showPermissionDeniedDialog();
                    }
                    break;
            }
        }
    };

    /**
     * Lets another component close this screen by sending the matching local broadcast. Both
     * receivers are unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The window flags let the call screen appear over the lock screen and wake the display. The
     * receivers are registered before requestAppPermissions, so that the permission-result
     * broadcast has a listener by the time it arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.call_screen);

        // callView must exist before the setup calls below use it, such as setProximityState,
        // setHoldAndMute and setRemoteVideoState.
        callView = new CallScreenCallView();
        FileUtil.copyAssetsInBackground(this);
        emojiImageGetter = new EmojiImageGetter(20, this);
        // This must run before anything can reach acquireProximityWakeLock or
        // releaseProximityWakeLock, because both use proximityWakeLock without a null check.
        // onDestroy always calls releaseProximityWakeLock, even when onCreate finishes early.
        initProximityWakeLock();
        initViews();
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionResultReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("action_remove_existing_end_call_event"));
        // With no call bundle, this screen was opened to return to a running call. If no call is
        // in progress, there is nothing to show and the activity finishes right away.
        Bundle args = getIntent().getBundleExtra("extra_call_bundle");
        if (args == null) {
            if (CallHelper.isCallInProgress()) {
                Log.info(TAG, "startExistedCallScreen");
                resumeExistingCall();
            } else {
                Log.info(TAG, "not in active call, finish call screen");
                finish();
            }
        } else {
            // setProximityState(false) shows the "calling" status and hides the switch-camera
            // button. It also clears the video toggle's activated state.
            callView.setProximityState(false);
            isIncomingCall = args.getBoolean("extra_is_incoming_call");
            if (isIncomingCall) {
                Log.info(TAG, "onStageInComingCallWaitingToAnswer");
                // An incoming call gets the answer layout, with hold and mute disabled and the
                // panel buttons hidden. Only the bundle's incoming flag is read on this path.
                callView.setHoldAndMute(false, false);
            } else {
                Log.info(TAG, "onStageOutGoingCallWaitingToAnswer");
                // An outgoing call gets the in-call layout for an audio, on-net call. The call
                // type, video flag and target are then read from the bundle, and startCall uses
                // them to choose how to dial.
                callView.setRemoteVideoState(false, false);

                callType = (IM800CallControl.CallType) args.getSerializable("extra_call_type");
                isVideoCall = args.getBoolean("extra_is_video_call");
                remoteJidOrPhoneNumber = args.getString("extra_jid_or_phone_number");
            }
            // No call starts here. The dial or answer happens only after the permission broadcast
            // grants access and checkOverlayPermission succeeds.
            requestAppPermissions(PermissionRequestAction.CAMERA_RECORD_AUDIO_REQUEST_CODE, 300);
        }
    }

    /**
     * Handles two results. The first is the return from the overlay settings screen opened by
     * checkOverlayPermission. The second is the contact picked in openContactSelectionForAddCall
     * for adding a participant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info(TAG, "onActivityResult");
        switch (requestCode) {
            case 301:
                // Below Android M, checkOverlayPermission never launches the settings screen, so
                // this code path only matters from M onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(CallScreenActivity.this)) {
                        startCall();
                    } else {
                        Log.info(TAG, "not grant draw overlays permission for call");
                        showPermissionDeniedDialog();
                    }
                }
                break;
            case 2000:
                // A cancelled contact picker returns a result other than RESULT_OK and adds
                // nothing. On OK, the picked number and network type go to presenter.addCall.
                if (resultCode == RESULT_OK) {
                    String jidOrPhoneNumber = data.getStringExtra("extra_jid_or_phone_number");
                    boolean isCallToOnnet = data.getBooleanExtra("extra_is_onnet_call", false);
                    Log.info(TAG, "Inviting user: " + jidOrPhoneNumber + " to three way call, isOnNetCall = " + isCallToOnnet);
                    presenter.addCall(jidOrPhoneNumber, isCallToOnnet);
                }
                break;
        }
    }


    /**
     * Looks up every widget, wires all panel buttons to onClick, and prepares the small video
     * window and the session list. It also installs the listeners for the looping intro video.
     * Nothing here depends on a call session.
     */
    private void initViews() {
        acceptVoiceCallButton = findViewById(R.id.iv_btn_accept_voice_call);
        sfxPanelStub = (ViewStub) findViewById(R.id.sfx_panel_stub);
        keypadPanelStub = (ViewStub) findViewById(R.id.keypad_panel_stub);
        switchToChatButton = (CallPanelButton) findViewById(R.id.btn_switch_to_chat);
        switchToSmsButton = (CallPanelButton) findViewById(R.id.btn_switch_to_sms);
        videoToggleButton = (CallPanelButton) findViewById(R.id.btn_turn_video_on_off);
        holdButton = (CallPanelButton) findViewById(R.id.btn_hold);
        toggleCameraButton = (CallPanelButton) findViewById(R.id.btn_toggle_camera);
        speakerButton = (CallPanelButton) findViewById(R.id.btn_speaker);
        speakerContainer = (ViewGroup) findViewById(R.id.rl_speaker);
        muteButton = (CallPanelButton) findViewById(R.id.btn_mute);
        muteContainer = (ViewGroup) findViewById(R.id.rl_mute);
        audioEffectsButton = (CallPanelButton) findViewById(R.id.btn_audio_effects);
        panel = (ViewGroup) findViewById(R.id.panel);
        callSessionList = (RecyclerView) findViewById(R.id.rv_call_session);
        addCallButton = (ImageView) findViewById(R.id.iv_add_call);
        endCallButton = (ImageView) findViewById(R.id.iv_btn_end_call);
        switchCameraButton = (ImageView) findViewById(R.id.iv_switch_camera);
        acceptVideoCallButton = (ImageView) findViewById(R.id.iv_btn_accept_video_call);
        endCallLabel = (TextView) findViewById(R.id.tv_end_call);
        nameText = (TextView) findViewById(R.id.tv_name);
        fullVideoContainer = (ViewGroup) findViewById(R.id.full_video_container);
        smallVideoContainer = (ViewGroup) findViewById(R.id.small_video_container);
        dragContainer = (ViewGroup) findViewById(R.id.drag_container);
        pageContainer = (ViewGroup) findViewById(R.id.page_container);
        userDetailContainer = (ViewGroup) findViewById(R.id.rl_user_detail);
        callStatusContainer = (ViewGroup) findViewById(R.id.rl_call_status);
        callSessionsText = (TextView) findViewById(R.id.tv_call_sessions);
        callStatusText = (TextView) findViewById(R.id.tv_call_status);
        callTypeIcon = (ImageView) findViewById(R.id.iv_call_type);
        callInOutIcon = (ImageView) findViewById(R.id.iv_call_in_out);
        videoIncomingContainer = (ViewGroup) findViewById(R.id.rl_btn_video_incoming);
        answerCallContainer = (ViewGroup) findViewById(R.id.rl_btn_answercall);
        keypadButton = (CallPanelButton) findViewById(R.id.btn_keypad);
        progressBar = (ProgressBar) findViewById(R.id.call_screen_progress_bar);
        profileContainer = (ViewGroup) findViewById(R.id.rl_profile);
        elvavoVideoView = (VideoView) findViewById(R.id.vv_maaiime);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        elvavoLogoImage = (ImageView) findViewById(R.id.iv_elvavo_logo);

        switchToChatButton.setOnClickListener(this);
        switchToSmsButton.setOnClickListener(this);
        videoToggleButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        toggleCameraButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        addCallButton.setOnClickListener(this);
        endCallButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        acceptVoiceCallButton.setOnClickListener(this);
        acceptVideoCallButton.setOnClickListener(this);
        pageContainer.setOnClickListener(this);
        audioEffectsButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);

        // The small window starts hidden. It is positioned and shown only by the one-shot layout
        // listener below, once dragContainer has real dimensions.
        dragHelper.attachTo(smallVideoContainer);
        smallVideoContainer.setVisibility(View.GONE);

        callSessionAdapter = new CallSessionAdapter(this);
        callSessionList.setAdapter(callSessionAdapter);
        callSessionList.setLayoutManager(new LinearLayoutManager(this));
        callEndStub = (ViewStub) findViewById(R.id.call_screen_end_stub);

        View.OnLayoutChangeListener l;
        // Runs once, on the first layout of dragContainer, when its size is known. It places the
        // small window in the top-right corner and marks it ready. If remote video was requested
        // earlier, it attaches that video now.
        dragContainer.addOnLayoutChangeListener(l = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSmallVideoLayout();
                // Removes itself, so the initial placement happens only once. Later size changes
                // go to the listener added just below.
                dragContainer.removeOnLayoutChangeListener(this);
                smallVideoContainer.setVisibility(View.VISIBLE);
                smallVideoReady = true;
                if (pendingSmallVideo) {
                    videoController.setRemoteView(true, smallVideoContainer);
                }
                pendingSmallVideo = false;

                // After the first placement, a change in the container's bottom edge re-clamps the
                // small window into the allowed vertical range. For example, this happens when the
                // panel or the keyboard changes the height.
                dragContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (oldBottom != bottom) {
                            animateSmallVideoTop();
                        }
                    }
                });
            }
        });

        // The clip loops with volume at zero. The view becomes visible only once the first video
        // frame renders, which avoids showing an empty surface.
        elvavoVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mediaPlayer) {

                Log.info(TAG, "MediaPlayer onPrepared");
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);
                elvavoVideoView.start();

                mediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                        if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            elvavoVideoView.setVisibility(View.VISIBLE);
                            return true;
                        }

                        return false;
                    }
                });
            }
        });

        // Playback errors ask the presenter to load the media again. Returning true marks the
        // error as handled, so the player does not report it any further.
        elvavoVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                Log.info(TAG, String.format("MediaPlayer onError what: %s, extra: %s", what, extra));
                presenter.loadVideoMedia();
                return true;
            }
        });
    }

    /**
     * Requires callSession to be set. The presenter and the video controller both come from that
     * one session, so each binding path assigns callSession first.
     */
    private void initCallPresenter() {
        videoController = callSession.getVideoController();
        presenter = new CallScreenPresenterImpl(this, callView, callSession, new ElvavoSchedulerImpl());
    }

    /**
     * When a presenter exists, resumes it and asks it to redraw the whole display. Before a
     * session is bound, this does nothing.
     */
    private void stopPresenter() {
        if (presenter != null) {
            presenter.onResume();
            presenter.refreshDisplay();
        }

    }

    /**
     * Rebinds to a call that was already running. For a merged call, the first child session
     * builds the presenter and each child is added, and the session list layout is then shown.
     * Otherwise the single active call is used.
     */
    private void resumeExistingCall() {

        IM800MergedCallSession mergedSession = M800CallSessionManager.getInstance().getMergedCall();
        if (mergedSession != null) {
            Log.info(TAG, "Resuming three way call, merged call session id: " + mergedSession.getCallId());

            for (IM800CallSession childSession : mergedSession.getCallSessions()) {
                // Only the first child creates the presenter. Later children join it through
                // addCallSession, so the presenter exists before the first addCallSession call.
                if (callSession == null) {
                    callSession = childSession;
                    initCallPresenter();
                }

                presenter.addCallSession(childSession);
            }

            // setAnswerEnabled(true) switches to the multi-session layout. That layout shows the
            // session list, hides the profile and name, and disables the chat and SMS buttons.
            callView.setAnswerEnabled(true);
        } else {
            // This branch assumes the call manager reports an active call, because its session id
            // is logged straight away.
            callSession = M800CallSessionManager.getInstance().getActiveCall();
            Log.info(TAG, "Resuming call, call session id: " + callSession.getCallId());
            initCallPresenter();
            presenter.addCallSession(callSession);
        }
    }


    /**
     * Places the small window against the right edge, below the top margin. For example, a screen
     * 1080 px wide with a 360 px window gives leftMargin 1080 - 360 = 720.
     */
    private void updateSmallVideoLayout() {
        int leftOffset = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.small_video_window_width);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) smallVideoContainer.getLayoutParams();
        layoutParams.leftMargin = leftOffset;
        layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.small_video_margin_top);
        smallVideoContainer.setLayoutParams(layoutParams);
        updateDragBounds();
    }

    private void updateDragBounds() {
        // With the controls visible, the window cannot be dragged above the bottom of the user
        // detail block. With them hidden, it may go up to the top of the container.
        int top = controlsHidden ? 0 : userDetailContainer.getBottom();
        Rect bounds = new Rect(0, top, dragContainer.getWidth(), top + dragContainer.getHeight());
        dragHelper.setBounds(bounds);
    }

    /**
     * Moves the small window back into the vertical range after the container changes size. For
     * example, with a container 1600 px high and a window 400 px high, bottomOffset is 1200. A
     * topMargin of 1300 animates to 1200, a topMargin of 100 below a detail bottom of 300 animates
     * to 300, and a topMargin of 500 stays put.
     */
    private void animateSmallVideoTop() {
        updateDragBounds();
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) smallVideoContainer.getLayoutParams();
        int bottomOffset = dragContainer.getHeight() - smallVideoContainer.getHeight();
        int topOffset = userDetailContainer.getBottom();
        // -1 means the small video window is already inside the allowed area
        int targetTop = layoutParams.topMargin > bottomOffset ? bottomOffset : layoutParams.topMargin < topOffset ? topOffset : -1;
        if (targetTop != -1) {
            // A new clamp cancels any running animation, so that two animators do not write the
            // same margin at once.
            if (sizeAnimator != null) {
                sizeAnimator.cancel();
            }
            sizeAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetTop);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes into the same layout params object and reapplies it, which
                    // moves the window step by step.
                    layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                    smallVideoContainer.setLayoutParams(layoutParams);
                }
            });
            sizeAnimator.start();
        }
    }

    /**
     * Each resume asks the service to give the call back to this screen. When a presenter is
     * bound, it also resumes the presenter, restarts its timer and refreshes the display.
     */
    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();
        onDialogDismissed();
        stopPresenter();
    }

    /**
     * Sends the release action to CallControlService. This undoes the hand-off that
     * restoreCallSession starts when the screen goes to the background. It then resumes the
     * presenter and restarts its timer, if a presenter exists.
     */
    protected void onDialogDismissed() {
        Intent intent = new Intent(this, CallControlService.class);
        intent.setAction("action_call_session_release");
        startService(intent);

        if (presenter != null) {
            presenter.onResume();
            presenter.restartTimer();
        }
    }

    /**
     * Formats the string resource with the given arguments and shows it as a short snackbar
     * anchored to the page container.
     */
    private void showSnackbar(int messageId, Object... formatArgs) {
        String messageText = getString(messageId, formatArgs);
        Snackbar.make(pageContainer, messageText, Snackbar.LENGTH_SHORT).setActionTextColor(Color.WHITE).show();
    }


    /**
     * Any request dialog already on screen is dismissed first, and the field then points at the
     * new dialog. Confirm asks the presenter to start video, and cancel asks it to stop video.
     */
    private void showVideoCallRequestDialog(String remoteName) {
        if (videoCallRequestDialog != null && videoCallRequestDialog.isShowing()) {
            videoCallRequestDialog.dismiss();
        }

        String requestErrorMsg = String.format(getResources().getString(R.string.video_call_request_message), remoteName);
        videoCallRequestDialog = new VideoCallRequestDialog(this);
        videoCallRequestDialog.setInvitesMessage(requestErrorMsg);
        videoCallRequestDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startVideo();
                videoCallRequestDialog.dismiss();
            }
        });
        videoCallRequestDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.stopVideo();
                videoCallRequestDialog.dismiss();
            }
        });

        videoCallRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                presenter.stopVideo();
                videoCallRequestDialog.dismiss();
            }
        });
        videoCallRequestDialog.show();
    }

    /**
     * Does nothing when no dialog was created or the dialog is already closed.
     */
    private void dismissVideoCallRequestDialog() {
        if (videoCallRequestDialog != null && videoCallRequestDialog.isShowing()) {
            videoCallRequestDialog.dismiss();
        }
    }

    /**
     * Teardown runs in this order: release the sfx panel, stop video only for an ended call,
     * destroy the presenter, release the wake lock through releaseProximityWakeLock, then detach the call
     * listener and both receivers.
     */
    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        if (sfxPanelController != null) {
            sfxPanelController.destroy();
        }
        if (videoController != null) {
            // When the screen closes with the call still running, the local and remote views are
            // left in place for the call to keep using.
            if (callEnded) {
                videoController.releaseLocalView();
                videoController.releaseRemoteView();
            }
        }
        if (presenter != null) {
            presenter.release();
        }
        if (callView != null) {
            callView.releaseProximityWakeLock();
        }
        M800CallSessionManager.getInstance().removeCallListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.info(TAG, "onPause");
        super.onPause();
    }

    /**
     * Every button routes here. Without a bound session there is no presenter to act on, so the
     * screen closes instead of handling the click.
     */
    @Override
    public void onClick(View v) {
        if (callSession == null) {
            Log.e(TAG, "mCallSession is null when onClick");
            finish();
            return;
        }
        switch (v.getId()) {
            case R.id.btn_switch_to_chat:
            case R.id.btn_switch_to_sms:
                // The chat and SMS buttons share one action. Which of them is visible depends on
                // the network type, as set by the layout methods of the inner view.
                presenter.loadChatRoom(getConnectMassMarket());
                break;
            case R.id.btn_turn_video_on_off:
                presenter.toggleVideo();
                break;
            case R.id.btn_keypad:
                presenter.toggleDialpad();
                break;
            case R.id.btn_hold:
                presenter.toggleHold();
                break;
            case R.id.btn_audio_effects:
                presenter.toggleParticipants();
                break;
            case R.id.btn_toggle_camera:
                presenter.handleVideoPlayback();
                break;
            case R.id.btn_speaker:
                presenter.toggleSpeaker();
                break;
            // The keypad is closed before ending the call, so its panel does not stay over the
            // end-of-call screen.
            case R.id.iv_btn_end_call:
                if (keypadController != null) {
                    keypadController.dismiss();
                }
                presenter.endCall();
                break;
            case R.id.btn_mute:
                presenter.toggleMute();
                break;
            case R.id.iv_btn_accept_voice_call:
                presenter.answerAudioOnly();
                break;
            case R.id.iv_btn_accept_video_call:
                presenter.answerCall();
                break;
            case R.id.page_container: {
                presenter.onPageClicked();
                break;
            }
            case R.id.iv_switch_camera: {
                presenter.switchCamera();
                break;
            }
            case R.id.iv_add_call:
                openContactSelectionForAddCall();
                break;
            // rl_close and rl_buy_credit live in the end-of-call summary. They only receive clicks
            // after showConnected has inflated that summary and registered this listener.
            case R.id.rl_close: {
                if (keypadController != null) {
                    keypadController.dismiss();
                }
                finish();
                break;
            }
            case R.id.rl_buy_credit: {
                // The keypad is dismissed through a local broadcast. The credit store is opened
                // and this screen closes.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_dismiss_keypad_event"));
                openCreditStore();
                finish();
                break;
            }
        }
    }

    /**
     * Excludes every current call's remote number from the picker, so the same party cannot be
     * invited twice. The picked result comes back through onActivityResult under the same request
     * code.
     */
    private void openContactSelectionForAddCall() {
        // Check the jid/phone number to exclude in the contact selection
        ArrayList<String> excludeList = new ArrayList<>();
        for (IM800CallSession callSession : M800CallSessionManager.getInstance().getCallSessions()) {
            excludeList.add(callSession.getRemoteNumber());
        }

        Intent intent = new Intent(this, ContactSelectionActivity.class);
        intent.putExtra("extra_action", 3);
        intent.putStringArrayListExtra("extra_excluded_jids_or_phone_numbers", excludeList);
        startActivityForResult(intent, 2000);
    }

    private void openCreditStore() {
        ElvavoURLSpan.handleInAppUrl("inapp://store#credit");
    }

    /**
     * Does nothing until a video controller exists. When visible, the switch-camera button shows
     * only if local video is on. The panel and user detail are then removed from layout, or
     * restored.
     */
    protected void setControlsVisible(boolean visibility) {
        if (videoController != null) {
            controlsHidden = !visibility;
            callView.setSwitchCameraButtonVisibility(videoController.isLocalVideoEnabled() && visibility ? View.VISIBLE : View.INVISIBLE);
            panel.setVisibility(visibility ? View.VISIBLE : View.GONE);
            userDetailContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sent from setVideoControls when the in-call controls are enabled, so that other components
     * can react to the call starting.
     */
    public void sendStartCallEvent() {
        Intent intent = new Intent("action_start_call_event");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * If an off-net call connected and call summaries are on, the screen stays open to show the
     * summary. Otherwise it finishes. In both cases, the end event is broadcast and call callbacks
     * stop.
     */
    private void endCall() {
        if (presenter.hasConnectedOffnetCall() && ApplicationClass.isCallSummaryEnabled()) {
            presenter.onConnected(getConnectMassMarket());
        } else {
            finish();
        }

        Intent intent = new Intent("action_end_call_event");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Stops further call callbacks from reaching this screen once the call is over.
        M800CallSessionManager.getInstance().removeCallListener(this);

        // Later read by onDestroy to release the video views, and by checkOverlayPermission to
        // avoid dialling again.
        callEnded = true;
    }

    /**
     * Closes the panel through the presenter's own toggle, so the presenter's record of whether
     * the panel is open stays in step with the view.
     */
    private void hideSfxPanelIfShown() {
        if (sfxPanelView != null && sfxPanelView.getVisibility() == View.VISIBLE) {
            presenter.toggleParticipants();
        }
    }

    @Override
    public void onPendingCall(M800PendingCallInfo h, String[] c) {
    }

    /**
     * The first session to arrive binds the presenter and refreshes it. Every session, including
     * the first, is then added to the presenter.
     */
    @Override
    public void onCallStarted(IM800CallSession session) {
        Log.info(TAG, "Incoming Call");
        if (callSession == null) {
            callSession = session;
            initCallPresenter();
            stopPresenter();
        }
        presenter.addCallSession(session);
    }

    /**
     * Handled the same way as onCallStarted. If nothing is bound yet, this session binds the
     * presenter, and the session is then added to it.
     */
    @Override
    public void onCallEnded(IM800CallSession session) {
        Log.info(TAG, "Outgoing Call");
        if (callSession == null) {
            callSession = session;
            initCallPresenter();
            stopPresenter();
        }
        presenter.addCallSession(session);
    }

    @Override
    public void onMessageReceived(String from, String message) {
    }

    /**
     * Finishes the screen when no session is bound, or when the bound session's call id equals the
     * given jid. Otherwise the screen stays.
     */
    @Override
    public void onCallInvited(String jid, String name, Set<IM800CallSession.Media> flags, long expiredTimestampMs) {
        Log.info(TAG, "Missed Call: " + jid + " " + name + " " + flags + " " + expiredTimestampMs);
        if (callSession == null || callSession.getCallId().equals(jid)) {
            finish();
        }
    }

    /**
     * Keeps the screen open only while a bound session, a presenter and an active call all exist.
     * If any of them is missing, it finishes.
     */
    @Override
    public void onCallFailed(int code, String jid, String phoneNumber, IM800CallControl.Direction direction) {
        Log.e(TAG, "Failed to create call: " + code + " " + jid + " " + phoneNumber + " " + direction);
        if (callSession == null || presenter == null || !presenter.hasActiveCall()) {
            finish();
        }
    }

    /**
     * super.onBackPressed finishes the activity. restoreCallSession then hands a still-running
     * call to the service, so the call continues without this screen.
     */
    @Override
    public void onBackPressed() {
        Log.info(TAG, "onBackPressed");
        super.onBackPressed();
        restoreCallSession();
    }

    /**
     * Reads the proximity wake-lock level from PowerManager by reflection. If the lookup fails, it
     * uses the fallback value. The lock is created here but not acquired, because acquiring is up
     * to the presenter through the inner view.
     */
    private void initProximityWakeLock() {
        Log.info(TAG, "registerForProximityWakeLock");
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        int field;
        try {
            // getField finds public fields only. The field is static, so getInt is given no
            // receiver.
            Field proximityField = powerManager.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            field = proximityField.getInt(null /* static field */);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.d(TAG, "registerForProximityWakeLock error", e);
            // value of PROXIMITY_SCREEN_OFF_WAKE_LOCK
            field = 32;
        }

        // The wake-lock tag is this activity's local class name.
        proximityWakeLock = powerManager.newWakeLock(field, getLocalClassName());
    }

    /**
     * From M onward, drawing over other apps needs explicit consent. Without it, the settings
     * screen opens and onActivityResult continues. With it, or below M, the call starts at once,
     * unless the call has already ended.
     */
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(i, 301);
        } else {
            if (!callEnded) {
                startCall();
            }
        }
    }

    /**
     * The listener is registered before dialling, so the first session callbacks from the new call
     * reach onCallStarted.
     */
    private void startCall() {
        M800CallSessionManager.getInstance().addCallListener(this);

        if (isIncomingCall) {
            Log.info(TAG, "handleIncomingCallNotification");
            M800ManagementImpl.getInstance().handleIncomingCallNotification();
        } else {
            Log.info(TAG, "make outgoing call");
            // An on-net call dials the target with audio, and adds video when isVideoCall is set.
            // Any other call type goes through dialWithHeaders with no headers.
            if (callType == IM800CallControl.CallType.Onnet) {
                if (isVideoCall) {
                    M800CallSessionManager.getInstance().dial(remoteJidOrPhoneNumber, IM800CallSession.Media.AUDIO, IM800CallSession.Media.VIDEO);
                } else {
                    M800CallSessionManager.getInstance().dial(remoteJidOrPhoneNumber, IM800CallSession.Media.AUDIO);
                }
            } else {
                M800CallSessionManager.getInstance().dialWithHeaders(remoteJidOrPhoneNumber, null);
            }
        }
    }

    /**
     * The dialog's button finishes the activity, so the call does not start. If the factory
     * returns no builder, nothing is shown and the screen stays open.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder dialog = ElvavoDialogFactory.createTextDialogBuilderWithListener(this, getString(R.string.elvavo_permission, getString(R.string.app_name)),
                getString(R.string.call_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The call is handed to CallControlService with its id and the presenter is moved to the
     * background, but only while the session is neither Terminated nor Destroyed. Stopping the
     * avatar video through stopElvavoMeVideo happens for any bound session.
     */
    protected void restoreCallSession() {
        if (callSession != null) {
            callView.stopElvavoMeVideo();
            if (callSession.getState() != IM800CallSession.State.Terminated
                    && callSession.getState() != IM800CallSession.State.Destroyed) {
                Intent intent = new Intent(this, CallControlService.class);
                intent.setAction("action_call_session_init");
                intent.putExtra("callSessionId", callSession.getCallId());
                startService(intent);

                // Pausing the presenter and its timer here is undone by onDialogDismissed when the
                // screen resumes.
                if (presenter != null) {
                    presenter.onPause();
                    presenter.stopTimer();
                }
            }
        }
    }

    /**
     * Runs when the user leaves for another task, for example by pressing Home. Any open panel is
     * closed, and a live call is handed to the service.
     */
    @Override
    public void onUserLeaveHint() {
        hideSfxPanelIfShown();
        restoreCallSession();
    }


    /**
     * The view that the presenter drives. Each method reads or writes the activity's widgets and
     * fields directly. Panels and the end-of-call summary are inflated on demand, so several
     * setters check for null first.
     */
    private class CallScreenCallView extends CallScreenView {

        /**
         * Inflates the panel once on first use and keeps its controller. Later calls reuse the
         * same view.
         */
        @Override
        public void inflateSfxPanel() {
            if (sfxPanelView == null) {
                sfxPanelView = sfxPanelStub.inflate();
                sfxPanelController = new SfxPanelController(sfxPanelView);
            }
        }

        /**
         * Inflates the keypad once and connects its digit listener, which forwards tones to the
         * presenter.
         */
        @Override
        public void inflateKeypadPanel() {
            if (keypadPanelView == null) {
                keypadPanelView = keypadPanelStub.inflate();
                keypadController = new KeypadController(keypadPanelView);
                keypadController.setListener(keypadListener);
            }
        }

        /**
         * Emoticon codes in the name become spannable text. titleText keeps the plain string,
         * which the call notifications use.
         */
        @Override
        public void showStatusText(String name) {
            if (callSession != null) {
                CharSequence titleText = ElvavoEmoticonUtils.toSpannable(name, emojiImageGetter);
                CallScreenActivity.this.titleText = titleText.toString();
                if (nameText != null) {
                    CallScreenActivity.this.nameText.setText(CallScreenActivity.this.titleText);
                }
            } else {
                Log.e(TAG, "Cannot update title, CallSession is null");
            }
        }

        /**
         * Updates the call notification with the current title and the ongoing-call text, but only
         * while a session is bound.
         */
        @Override
        public void showDialing() {
            if (callSession != null) {
                NotificationHelper.sendCallNotificationUpdate(CallScreenActivity.this, titleText, getString(R.string.ONGOING_CALL));
            }
        }

        /**
         * Clears the request dialog, the keypad and the effects panel before endCall. This way
         * none of them is left over the summary screen or the finished activity.
         */
        @Override
        public void hideCallScreen() {
            dismissVideoCallRequestDialog();
            setKeypadPanelVisibility(View.GONE);
            hideSfxPanelIfShown();
            CallScreenActivity.this.endCall();
        }

        /**
         * The call's local and remote video views are released before the clip plays. This leaves
         * the video view as the only video on screen. It is shown only after the first frame
         * renders, through the listener set in initViews.
         */
        @Override
        public void startElvavoMeVideo(Uri videoUri) {
            Log.info(TAG, "startElvavoMeVideo videoUri " + videoUri);
            if (videoController != null) {
                videoController.releaseLocalView();
                videoController.releaseRemoteView();
            }
            elvavoVideoView.setVideoURI(videoUri);
            elvavoVideoView.start();
        }

        @Override
        public void stopElvavoMeVideo() {
            Log.info(TAG, "stopElvavoMeVideo");
            elvavoVideoView.stopPlayback();
        }

        /**
         * Enabled buttons draw at full opacity, and disabled ones at half opacity. The other
         * enable setters below follow the same pattern.
         */
        @Override
        public void setHoldButtonEnabled(boolean flag) {
            holdButton.setEnabled(flag);
            holdButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setMuteButtonEnabled(boolean flag) {
            muteButton.setEnabled(flag);
            muteButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setSpeakerButtonEnabled(boolean flag) {
            speakerButton.setEnabled(flag);
            speakerButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setAudioEffectsButtonEnabled(boolean flag) {
            audioEffectsButton.setEnabled(flag);
            audioEffectsButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setAcceptVoiceCallEnabled(boolean flag) {
            acceptVoiceCallButton.setEnabled(flag);
            acceptVoiceCallButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setMuteButtonActivated(boolean activated) {
            muteButton.setActivated(activated);
        }

        @Override
        public void setSpeakerButtonActivated(boolean activated) {
            speakerButton.setActivated(activated);
        }

        @Override
        public void setHoldButtonActivated(boolean activated) {
            holdButton.setActivated(activated);
        }

        @Override
        public void setCallStatusContainerVisibility(int visibility) {
            callStatusContainer.setVisibility(visibility);
        }

        @Override
        public void setNameTextVisibility(int visibility) {
            nameText.setVisibility(visibility);
        }

        @Override
        public void setSfxPanelVisibility(int visibility) {
            if (sfxPanelView != null) {
                sfxPanelView.setVisibility(visibility);
            }
        }

        @Override
        public void setAnswerCallContainerVisibility(int visibility) {
            answerCallContainer.setVisibility(visibility);
        }

        @Override
        public void setEndCallButtonVisibility(int visibility) {
            endCallButton.setVisibility(visibility);
        }

        @Override
        public void setEndCallLabelVisibility(int visibility) {
            endCallLabel.setVisibility(visibility);
        }

        @Override
        public void setSwitchToChatButtonVisibility(int visibility) {
            switchToChatButton.setVisibility(visibility);
        }

        @Override
        public void setSwitchToSmsButtonVisibility(int visibility) {
            switchToSmsButton.setVisibility(visibility);
        }

        @Override
        public void setHoldButtonVisibility(int visibility) {
            holdButton.setVisibility(visibility);
        }

        /**
         * The container is hidden together with the button, so that no empty slot remains in the
         * panel.
         */
        @Override
        public void setSpeakerButtonVisibility(int visibility) {
            speakerButton.setVisibility(visibility);
            speakerContainer.setVisibility(visibility);
        }

        @Override
        public void setMuteButtonVisibility(int visibility) {
            muteButton.setVisibility(visibility);
            muteContainer.setVisibility(visibility);
        }

        @Override
        public void setVideoIncomingContainerVisibility(int visibility) {
            videoIncomingContainer.setVisibility(visibility);
        }

        @Override
        public void setCallTypeIconVisibility(int visibility) {
            callTypeIcon.setVisibility(visibility);
        }

        @Override
        public void setCallDirectionIconVisibility(int visibility) {
            callInOutIcon.setVisibility(visibility);
        }

        @Override
        public void setCallStatusTextVisibility(int visibility) {
            callStatusText.setVisibility(visibility);
        }

        @Override
        public void setCallStatusText(String text) {
            callStatusText.setText(text);
        }

        /**
         * Opens the main screen on the chat list for the given token, then hands the running call
         * to the service, as leaving the screen does.
         */
        @Override
        public void setCallerName(String senderToken) {
            Intent intent = new Intent(CallScreenActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
            intent.putExtra("com.elvavo.elvavo.open_chatroom", senderToken);
            startActivity(intent);
            restoreCallSession();
        }

        /**
         * After inflation, a ViewStub passes visibility on to the inflated keypad view. Before
         * inflation, GONE has no effect, while VISIBLE or INVISIBLE inflates the stub without
         * creating a keypad controller.
         */
        @Override
        public void setKeypadPanelVisibility(int visibility) {
            if (keypadPanelStub != null) {
                keypadPanelStub.setVisibility(visibility);
            }
        }

        @Override
        public void setAudioEffectsButtonVisibility(int visibility) {
            audioEffectsButton.setVisibility(visibility);
        }

        /**
         * The header shows the adapter's count after the add. For example, adding a second session
         * sets the text from the resource with "2".
         */
        @Override
        public void addSession(CallSessionViewModel model) {
            callSessionAdapter.addSession(model);
            callSessionsText.setText(getString(R.string.calling_call_sessions, String.valueOf(callSessionAdapter.getItemCount())));
        }

        @Override
        public void removeSession(String name) {
            callSessionAdapter.removeSession(name);
        }

        @Override
        public void updateSession(String name) {
            callSessionAdapter.updateSession(name);
        }

        @Override
        public void refreshSessions() {
            callSessionAdapter.refreshAll();
        }

        /**
         * When on hold, the hold string is appended to the elapsed time. Otherwise only the time
         * is shown.
         */
        @Override
        public void showNameText(String talkingTime, boolean isHold) {
            Log.info(TAG, "talkingTime:" + talkingTime);
            if (callStatusText != null && isHold) {
                callStatusText.setText(talkingTime + getString(R.string.hold));
            } else {
                callStatusText.setText(talkingTime);
            }
        }

        /**
         * The holder is pointed at the cover image view, and the image loader fills that view.
         */
        @Override
        public void showAvatarImage(ImageHolder imageHolder) {
            imageHolder.setImageView(coverImage);
            GlideLoader.getInstance().load(CallScreenActivity.this, imageHolder);
        }

        /**
         * Builds the end-of-call summary only when summaries are enabled and only once. Before
         * that call, or when summaries are disabled, the summary fields stay null, and the
         * null-checked setters below do nothing.
         */
        @Override
        public void showConnected() {
            if (ApplicationClass.isCallSummaryEnabled() && videoMediaCallbackView == null) {
                videoMediaCallbackView = callEndStub.inflate();
                Group balanceGroup = (Group) videoMediaCallbackView.findViewById(R.id.group_balance);
                // The balance group follows the config flag.
                balanceGroup.setVisibility(ConfigUtils.isBalanceShown() ? View.VISIBLE : View.GONE);
                callDurationLabelText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_callDurationLabel);
                callDurationText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_callDuration);
                creditUsedText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_creditUsed);
                balanceText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_balance);
                warningText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_warning_msg);
                closeText = (TextView) videoMediaCallbackView.findViewById(R.id.tv_close);

                closeContainer = (RelativeLayout) videoMediaCallbackView.findViewById(R.id.rl_close);
                buyCreditContainer = (RelativeLayout) videoMediaCallbackView.findViewById(R.id.rl_buy_credit);
                terminatedCallList = (RecyclerView) videoMediaCallbackView.findViewById(R.id.rv_terminated_call_sessions);

                closeContainer.setOnClickListener(CallScreenActivity.this);
                buyCreditContainer.setOnClickListener(CallScreenActivity.this);
            }
        }

        /**
         * Precondition: showConnected must have inflated the summary. Both fields are null before
         * that.
         */
        @Override
        public void setDurationVisibility(int visibility) {
            callDurationLabelText.setVisibility(visibility);
            callDurationText.setVisibility(visibility);
        }

        /**
         * Precondition as above: the list is part of the summary. A new layout manager and adapter
         * are set on each call.
         */
        @Override
        public void showSessionList(List<CallSessionViewModel> sessionList) {
            terminatedCallList.setVisibility(View.VISIBLE);
            terminatedCallList.setLayoutManager(new LinearLayoutManager(CallScreenActivity.this));
            terminatedCallList.setAdapter(new TerminatedCallSessionAdapter(sessionList));
        }

        @Override
        public void setVideoToggleButtonEnabled(boolean flag) {
            videoToggleButton.setEnabled(flag);
            videoToggleButton.setAlpha(flag ? 1f : 0.5f);
        }

        /**
         * Unlike the enable setters, this dims the button when it is not activated, while leaving
         * it clickable.
         */
        @Override
        public void setToggleCameraButtonActivated(boolean activated) {
            toggleCameraButton.setActivated(activated);
            toggleCameraButton.setAlpha(activated ? 1f : 0.5f);
        }

        @Override
        public void setSwitchCameraButtonActivated(boolean activated) {
            switchCameraButton.setActivated(activated);
            switchCameraButton.setAlpha(activated ? 1f : 0.5f);
        }

        @Override
        public void setVideoToggleButtonActivated(boolean activated) {
            videoToggleButton.setActivated(activated);
        }

        @Override
        public void setAddCallButtonVisibility(int visibility) {
            addCallButton.setVisibility(visibility);
        }

        /**
         * The session header, the list and the logo always share one visibility.
         */
        @Override
        public void setCallSessionListVisibility(int visibility) {
            callSessionsText.setVisibility(visibility);
            callSessionList.setVisibility(visibility);
            elvavoLogoImage.setVisibility(visibility);
        }

        @Override
        public void setProfileVisibility(int visibility) {
            profileContainer.setVisibility(visibility);
        }

        /**
         * True switches to the multi-session layout, and false to the single-caller layout. For
         * example, true shows the list, hides profile and name, keeps the add button's space and
         * disables chat and SMS.
         */
        @Override
        public void setAnswerEnabled(boolean flag) {
            setCallSessionListVisibility(flag ? View.VISIBLE : View.GONE);
            setProfileVisibility(flag ? View.GONE : View.VISIBLE);
            setNameTextVisibility(flag ? View.GONE : View.VISIBLE);
            setCallStatusContainerVisibility(!flag ? View.VISIBLE : View.GONE);
            setAddCallButtonVisibility(flag ? View.INVISIBLE : View.VISIBLE);
            setSwitchToChatEnabled(!flag);
            setSwitchToSmsEnabled(!flag);
        }

        @Override
        public void setVideoToggleButtonVisibility(int visibility) {
            videoToggleButton.setVisibility(visibility);
        }

        @Override
        public void setToggleCameraButtonVisibility(int visibility) {
            toggleCameraButton.setVisibility(visibility);
        }

        @Override
        public void setSwitchCameraButtonVisibility(int visibility) {
            switchCameraButton.setVisibility(visibility);
        }

        /**
         * Stores the flag that onControlsToggled checks, then shows or hides the controls
         * according to the visibility given.
         */
        @Override
        public void setStatusResId(int visibility, boolean videoMuted) {
            CallScreenActivity.this.videoMuted = videoMuted;
            setControlsVisible(visibility == View.VISIBLE);
        }

        /**
         * Attaches remote and local video to the full-screen or small container according to the
         * two display modes. It then shows only the containers in use. If remote SMALL is
         * requested before the small window is ready, the request waits for the first layout pass
         * in initViews.
         */
        @Override
        public void setVideoDisplayModes(CallScreenPresenter.VideoDisplay remoteVideoDisplay, CallScreenPresenter.VideoDisplay localVideoDisplay) {
            boolean fullscreenVisible = false;
            boolean smallWindowVisible = false;

            switch (remoteVideoDisplay) {
                case SMALL:
                    if (smallVideoReady) {
                        videoController.setRemoteView(true, smallVideoContainer);
                    } else {
                        pendingSmallVideo = true;
                    }
                    smallWindowVisible = true;
                    break;
                case FULLSCREEN:
                    // The boolean given to setRemoteView depends only on whether local video is
                    // hidden. It is true when local video is INVISIBLE.
                    if (localVideoDisplay == CallScreenPresenter.VideoDisplay.INVISIBLE) {
                        videoController.setRemoteView(true, fullVideoContainer);
                    } else {
                        videoController.setRemoteView(false, fullVideoContainer);
                    }
                    fullscreenVisible = true;
                    break;
                default:
                    break;
            }

            switch (localVideoDisplay) {
                case SMALL:
                    videoController.setLocalView(true, smallVideoContainer);
                    smallWindowVisible = true;
                    break;
                case FULLSCREEN:
                    videoController.setLocalView(false, fullVideoContainer);
                    fullscreenVisible = true;
                    break;
                default:
                    break;
            }

            // The small container is shown only once it is ready. Until then it stays GONE even
            // when a stream was assigned to it.
            smallVideoContainer.setVisibility(smallWindowVisible && smallVideoReady ? View.VISIBLE : View.GONE);
            fullVideoContainer.setVisibility(fullscreenVisible ? View.VISIBLE : View.GONE);
        }

        /**
         * This method and the ones up to setStatusLabel each only show a snackbar or dismiss the
         * request dialog. The string resource and arguments used are chosen by each one.
         */
        @Override
        public void setTitleText(String name) {
            showSnackbar(R.string.you_sent_video_call_request, name);
        }

        @Override
        public void showEnded() {
            showSnackbar(R.string.you_switched_voice_call);
        }

        @Override
        public void showBusy() {
            dismissVideoCallRequestDialog();
        }

        @Override
        public void setNumberText(String name) {
            showSnackbar(R.string.peer_switched_voice_call, name);
        }

        @Override
        public void showMissed() {
            showSnackbar(R.string.video_call_paused);
        }

        @Override
        public void setHintText(String name) {
            showSnackbar(R.string.peer_cancelled_video_request, name);
        }

        /**
         * Shows the request dialog with the given name and closes the effects panel, so the panel
         * is not left open behind the dialog.
         */
        @Override
        public void setStatusLabel(String name) {
            showVideoCallRequestDialog(name);
            hideSfxPanelIfShown();
        }

        /**
         * Stores the mute flag for onControlsToggled and sets the controls' visibility from the
         * first flag.
         */
        @Override
        public void setSpeakerAndMute(boolean speaker, boolean mute) {
            videoMuted = mute;
            controlsHidden = !speaker;
            setControlsVisible(speaker ? true : false);
        }

        /**
         * Updates the notification text only while a session is bound. The in/out icon is updated
         * in every case.
         */
        @Override
        public void setConferenceState(boolean incoming) {
            if (callSession != null) {
                NotificationHelper.sendCallNotificationUpdate(CallScreenActivity.this, titleText, getString(incoming ? R.string.ss_incoming_calls : R.string.ss_outgoing_calls));
            }
            callInOutIcon.setImageResource(incoming ? R.drawable.icon_calling_big_white_in : R.drawable.icon_calling_big_white_out);
        }

        @Override
        public void setAlertVisible(boolean isVideo) {
            callTypeIcon.setImageResource(isVideo ? R.drawable.icon_calling_big_white_video : R.drawable.icon_call_log_big_white_freecall);
        }

        /**
         * Resets the status line to "calling". Both the switch-camera visibility and the video
         * toggle's activated state follow the flag.
         */
        @Override
        public void setProximityState(boolean mute) {
            setCallStatusTextVisibility(View.VISIBLE);
            setCallStatusText(getString(R.string.CALLING));
            setSwitchCameraButtonVisibility(mute ? View.VISIBLE : View.INVISIBLE);
            setVideoToggleButtonActivated(mute);
        }

        /**
         * The incoming-call layout. The panel is hidden, and the answer area and end button are
         * shown. The first flag selects between the video answer container and the voice one.
         */
        @Override
        public void setHoldAndMute(boolean flag, boolean flag2) {
            setHoldButtonEnabled(false);
            setMuteButtonEnabled(false);
            setMuteButtonActivated(false);
            setAcceptVoiceCallEnabled(true);
            setCallTypeIconVisibility(View.VISIBLE);
            setCallDirectionIconVisibility(View.VISIBLE);
            setCallStatusTextVisibility(View.VISIBLE);
            setSwitchToChatButtonVisibility(View.GONE);
            setSwitchToSmsButtonVisibility(View.GONE);
            setVideoToggleButtonVisibility(View.GONE);
            setKeypadButtonVisibility(View.GONE);
            setHoldButtonVisibility(View.GONE);
            setMuteButtonVisibility(View.GONE);
            setAudioEffectsButtonVisibility(View.GONE);
            setSpeakerButtonVisibility(View.GONE);
            setAnswerCallContainerVisibility(View.VISIBLE);
            setEndCallButtonVisibility(View.VISIBLE);
            setToggleCameraButtonVisibility(View.GONE);
            setEndCallLabelVisibility(View.VISIBLE);
            setVideoIncomingContainerVisibility(flag ? View.VISIBLE : View.GONE);
            setConferenceState(true);
            setAlertVisible(flag);
            videoIncomingContainer.setVisibility(flag ? View.VISIBLE : View.GONE);
            answerCallContainer.setVisibility(flag ? View.GONE : View.VISIBLE);
        }

        @Override
        public void showCallScreen() {
            hideCallScreen();
        }

        /**
         * The outgoing-call layout. Off-net calls show SMS and keypad, while on-net calls show
         * chat and the video toggle. With isVideo true, videoController must be set, because the
         * toggle-camera state is read from it.
         */
        @Override
        public void setRemoteVideoState(boolean isVideo, boolean isOffnet) {
            setVideoToggleButtonEnabled(false);
            setSwitchToChatButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setSwitchToSmsButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setVideoToggleButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setKeypadButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setHoldButtonVisibility(View.VISIBLE);
            setSpeakerButtonVisibility(View.VISIBLE);
            setMuteButtonVisibility(View.VISIBLE);
            setAnswerCallContainerVisibility(View.GONE);
            setEndCallButtonVisibility(View.VISIBLE);
            setVideoIncomingContainerVisibility(View.GONE);
            setConferenceState(false);
            setAlertVisible(isVideo);
            if (isVideo) {
                setAudioEffectsButtonVisibility(View.GONE);
                setToggleCameraButtonVisibility(View.VISIBLE);
                setToggleCameraButtonActivated(videoController.isLocalVideoEnabled());
            } else {
                setAudioEffectsButtonVisibility(View.VISIBLE);
                setToggleCameraButtonVisibility(View.GONE);
            }
        }

        /**
         * Like setRemoteVideoState, but it also disables mute, hold and keypad and hides the
         * end-call label. The same videoController precondition applies when isVideo is true.
         */
        @Override
        public void setLocalVideoState(boolean isVideo, boolean isOffnet) {
            setMuteButtonEnabled(false);
            setMuteButtonActivated(false);
            setHoldButtonEnabled(false);
            setHoldButtonActivated(false);
            setKeypadButtonEnabled(false);
            setCallTypeIconVisibility(View.VISIBLE);
            setCallDirectionIconVisibility(View.VISIBLE);
            setCallStatusTextVisibility(View.VISIBLE);
            setSwitchToChatButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setSwitchToSmsButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setVideoToggleButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setKeypadButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setHoldButtonVisibility(View.VISIBLE);
            setSpeakerButtonVisibility(View.VISIBLE);
            setMuteButtonVisibility(View.VISIBLE);
            setAnswerCallContainerVisibility(View.GONE);
            setEndCallButtonVisibility(View.VISIBLE);
            setVideoIncomingContainerVisibility(View.GONE);
            setEndCallLabelVisibility(View.GONE);
            if (isVideo) {
                setAudioEffectsButtonVisibility(View.GONE);
                setToggleCameraButtonVisibility(View.VISIBLE);
                setToggleCameraButtonActivated(videoController.isLocalVideoEnabled());
            } else {
                setAudioEffectsButtonVisibility(View.VISIBLE);
                setToggleCameraButtonVisibility(View.GONE);
            }
        }

        /**
         * Sets up buttons for a call that is not fully live yet. Hold is activated, while keypad,
         * video toggle and effects are disabled. The speaker state is read from the bound session,
         * so callSession must be set.
         */
        @Override
        public void setButtonStates(boolean isVideo, boolean isOffnet, boolean incoming) {
            setSfxPanelVisibility(View.GONE);
            setKeypadPanelVisibility(View.GONE);
            setHoldButtonActivated(true);
            setKeypadButtonEnabled(false);
            setVideoToggleButtonEnabled(false);
            setAudioEffectsButtonEnabled(false);
            setCallTypeIconVisibility(View.VISIBLE);
            setCallDirectionIconVisibility(View.VISIBLE);
            setCallStatusTextVisibility(View.VISIBLE);
            setSwitchToChatButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setSwitchToSmsButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setVideoToggleButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setKeypadButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setHoldButtonVisibility(View.VISIBLE);
            setSpeakerButtonVisibility(View.VISIBLE);
            setMuteButtonVisibility(View.VISIBLE);
            setAnswerCallContainerVisibility(View.GONE);
            setEndCallButtonVisibility(View.VISIBLE);
            setVideoIncomingContainerVisibility(View.GONE);
            if (isVideo) {
                setAudioEffectsButtonVisibility(View.GONE);
                setToggleCameraButtonVisibility(View.VISIBLE);
                setVideoToggleButtonActivated(true);
                setToggleCameraButtonActivated(videoController.isLocalVideoEnabled());
            } else {
                setAudioEffectsButtonVisibility(View.VISIBLE);
                setToggleCameraButtonVisibility(View.GONE);
                setVideoToggleButtonActivated(false);
            }
            setSpeakerButtonActivated(callSession.isSpeakerOn());
            setMuteButtonActivated(callSession.isAnswered());
            setConferenceState(incoming);
            setAlertVisible(isVideo);
        }

        /**
         * Enables the full in-call panel and broadcasts the call-start event. Visibility rules for
         * off-net and video calls match the other layout methods. The cover image is shown only
         * for off-net calls.
         */
        @Override
        public void setVideoControls(boolean isVideo, boolean isOffnet, boolean incoming) {
            CallScreenActivity.this.sendStartCallEvent();
            setHoldButtonEnabled(true);
            setMuteButtonEnabled(true);
            setSpeakerButtonEnabled(true);
            setAudioEffectsButtonEnabled(true);
            setKeypadButtonEnabled(true);
            setVideoToggleButtonEnabled(true);
            setCallTypeIconVisibility(View.VISIBLE);
            setCallDirectionIconVisibility(View.VISIBLE);
            setCallStatusTextVisibility(View.VISIBLE);
            setSwitchToChatButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setSwitchToSmsButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setVideoToggleButtonVisibility(isOffnet ? View.GONE : View.VISIBLE);
            setKeypadButtonVisibility(isOffnet ? View.VISIBLE : View.GONE);
            setHoldButtonVisibility(View.VISIBLE);
            setSpeakerButtonVisibility(View.VISIBLE);
            setMuteButtonVisibility(View.VISIBLE);
            setAnswerCallContainerVisibility(View.GONE);
            setEndCallButtonVisibility(View.VISIBLE);
            setVideoIncomingContainerVisibility(View.GONE);
            if (isVideo) {
                setAudioEffectsButtonVisibility(View.GONE);
                setToggleCameraButtonVisibility(View.VISIBLE);
                setVideoToggleButtonActivated(true);
                setSwitchCameraButtonVisibility(View.VISIBLE);
                setToggleCameraButtonActivated(videoController.isLocalVideoEnabled());
            } else {
                setAudioEffectsButtonVisibility(View.VISIBLE);
                setToggleCameraButtonVisibility(View.GONE);
                setVideoToggleButtonActivated(false);
                setSwitchCameraButtonVisibility(View.INVISIBLE);
            }
            setHoldButtonActivated(false);
            setSpeakerButtonActivated(callSession.isSpeakerOn());
            setMuteButtonActivated(callSession.isAnswered());
            setConferenceState(incoming);
            setAlertVisible(isVideo);
            setCoverImageVisibility(!isOffnet ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setElvavoMeVideoVisibility(int visibility) {
            elvavoVideoView.setVisibility(visibility);
        }

        @Override
        public void setCoverImageVisibility(int visibility) {
            coverImage.setVisibility(visibility);
        }

        @Override
        public void setKeypadButtonVisibility(int visibility) {
            keypadButton.setVisibility(visibility);
        }

        @Override
        public void setKeypadButtonEnabled(boolean flag) {
            keypadButton.setEnabled(flag);
            keypadButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setSwitchToChatEnabled(boolean flag) {
            switchToChatButton.setEnabled(flag);
            switchToChatButton.setAlpha(flag ? 1f : 0.5f);
        }

        @Override
        public void setSwitchToSmsEnabled(boolean flag) {
            switchToSmsButton.setEnabled(flag);
            switchToSmsButton.setAlpha(flag ? 1f : 0.5f);
        }

        /**
         * Only acts while video is not muted. A true flag flips the controls: controlsHidden false
         * calls setSpeakerAndMute(false, false), which hides them, and true shows them. A false
         * flag shows the controls and sets videoMuted, so later toggles are ignored until the flag
         * is cleared.
         */
        @Override
        public void onControlsToggled(boolean flag) {
            if (!videoMuted) {
                if (flag) {
                    setSpeakerAndMute(controlsHidden, false);
                } else {
                    setSpeakerAndMute(true, true);
                }
            }
        }

        @Override
        public void acquireProximityWakeLock() {
            Log.info(TAG, "acquireProximityWakeLock");
            // Acquire and release are both guarded by isHeld, so the lock is held at most once. A
            // repeated acquireProximityWakeLock takes no extra reference, and a
            // releaseProximityWakeLock without a prior acquire does not release an unheld wake
            // lock, which would throw. onDestroy always reaches the release through
            // releaseProximityWakeLock.
            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
        }

        @Override
        public void releaseProximityWakeLock() {
            Log.info(TAG, "releaseProximityWakeLock");
            if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        }

        /**
         * Shows or removes the progress bar.
         */
        @Override
        public void setProgressVisible(boolean visible) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The summary setters from here on do nothing until showConnected has inflated the
         * summary, because their fields are null before that.
         */
        @Override
        public void setWarningText(String text) {
            if (warningText != null) {
                warningText.setText(text);
            }
        }

        @Override
        public void setWarningTextVisibility(int visibility) {
            if (warningText != null) {
                warningText.setVisibility(visibility);
            }
        }

        @Override
        public void setCloseTextVisibility(int visibility) {
            if (closeText != null) {
                closeText.setVisibility(visibility);
            }
        }

        @Override
        public void setExtendedState(int visibility) {
            if (buyCreditContainer != null) {
                buyCreditContainer.setVisibility(visibility);
            }
        }

        @Override
        public void setCarrierText(String text) {
            if (balanceText != null) {
                balanceText.setText(text);
            }
        }

        @Override
        public void setAddressText(String text) {
            if (callDurationText != null) {
                callDurationText.setText(text);
            }
        }

        @Override
        public void setCreditUsedText(String text) {
            // The text is prefixed with " - ". For example, "1.20" becomes " - 1.20".
            if (creditUsedText != null) {
                creditUsedText.setText(" - " + text);
            }
        }

        /**
         * The name is shown as a short toast.
         */
        @Override
        public void setDeviceName(String deviceName) {
            ToastUtil.showToastWithDuration(CallScreenActivity.this, deviceName, Toast.LENGTH_SHORT);
        }
    }
}
