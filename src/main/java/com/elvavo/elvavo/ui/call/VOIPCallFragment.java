/*
 * Runs the in-call screen: it picks a tall or short layout from the display size, binds the remote
 * party's photos and a looping silent ElvavoMe video, and enables the mute, speaker, hold, keypad
 * and sound-effect controls to match the call state. Lifecycle and drawer callbacks go through
 * initialize, setCurrentCall, setUserProfile and enableValidCallOptions. enableValidCallOptions
 * maps each M800 call state to a CallStatus, sets the buttons, and starts a per-second timer.
 * invalidateUI then redraws panels and toggles from the tab flags and the session's mute and
 * speaker state. Timer ticks and ElvavoMe fetch results are posted to MHandler, so view work runs
 * on the handler's thread. ElvavoOut calls also track the balance, show a tiered top-up banner and
 * can buy credit through the storefront.
 */
package com.elvavo.elvavo.ui.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import com.elvavo.elvavo.widget.MaaiiDrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.base.Strings;
import com.m800.msme.api.M800Call;
import com.m800.sdk.IM800Message;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoURLSpan;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.call.CallSession;
import com.elvavo.elvavo.call.DTMFEnum;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoSurveyDialog;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.FileProvider;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.ElvavoMediaUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.image.Gender;
import com.elvavo.elvavo.utils.image.ImageDownloader;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.elvavo.utils.image.ImageRadius;
import com.elvavo.elvavo.widget.CompatOnLayoutChangeListener;
import com.elvavo.elvavo.widget.CustomHorizontalScrollView;
import com.elvavo.elvavo.widget.SaneCheckBoxView;
import com.elvavo.elvavo.widget.extended.InterceptFrameLayout;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.utils.RateTableManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Stack;
import java.util.Timer;

/**
 * Call screen fragment. It shows the remote party's photos and ElvavoMe video, drives the mute,
 * speaker, hold, keypad and sound-effect controls from the call state, and tracks call time and
 * the ElvavoOut balance with top-up prompts.
 */
public class VOIPCallFragment extends ElvavoFragmentBase implements
		View.OnClickListener,
		IDrawerAnimationCallbacks,
		ElvavoMediaUtil.MediaUtilCallback,
		CustomHorizontalScrollView.OnOverScrolledListener {

	/**
	 * Log tag; the simple class name.
	 */
	private static final String DEBUG_TAG = VOIPCallFragment.class.getSimpleName();
	/**
	 * Store item bought by topupDirectly. The static block below configures it once, at class
	 * load, as a consumable credit product.
	 */
	private final static ServerItem CREDIT_9_99 = new ServerItem();
	static {
		CREDIT_9_99.setConsumable(true);
		CREDIT_9_99.setIdentifier("credits_p002");
		CREDIT_9_99.setPrice("9.99");
		CREDIT_9_99.setIcon("xxx");
	}
	/**
	 * Progress counter for the direct top-up flow. It is static, so every instance shares it.
	 * createTopUpDirectDialog resets it to 0 and each step of topupDirectly adds to it. The fail
	 * dialog shows the value reached: 1 means no storefront, 3 means store setup failed, 5 means
	 * the purchase failed, and 6 is a completed purchase.
	 */
	private static int topUpProgress = -1;

	/**
	 * Session on screen. getDisplayedCallSession fills it lazily from CallManager, and
	 * resetCurrentCallSession clears it. Most handlers check it for null before touching call
	 * state.
	 */
	private CallSession mCurrentCallSession = null;
	/**
	 * Last M800 state fully handled by enableValidCallOptions. When the same state arrives again
	 * and no redraw is pending, the full recompute is skipped. The field is null after the call is
	 * dropped, and a null or Idle previous value makes the balance tracker restart from a fresh
	 * balance.
	 */
	private M800Call.M800CallState mCallStatusCache = null;
	/**
	 * Approximate ElvavoOut minutes left. The high start value lets the sound-effect check in
	 * enableValidCallOptions pass before the first balance read. startBalanceTracker and
	 * updateTopUpLayout replace it, and updateTopUpLayout treats -1.0 as unknown.
	 */
	private double mMinutesRemaining = 5000.0;
	/**
	 * Attached to the options frame in onViewCreated and detached in onDestroyView.
	 */
	private MLayoutChangeListener mLayoutChangeListener = new MLayoutChangeListener();

	private InterceptFrameLayout mCallOptionsFrame;
	private View mCallOptionsScrollViewContent;
	private CustomHorizontalScrollView mCallOptionsScrollView;

	private MenuItem mMessageMenuItem;
	private ImageView mCallParticipantProfilePhoto, mGlowImageView;
	private VideoView mVideoView;
	/**
	 * Stubs for the keypad and sound-effect panels. Each panel is inflated the first time its tab
	 * is opened, and the panel fields stay null until then.
	 */
	private ViewStub mKeypadPanelStub, mSfxPanelStub;
	private SfxPanelController mSfxPanelController;
	/**
	 * Sound-effect and keypad tabs exclude each other, because onClick clears the other one.
	 * invalidateUI shows panels from these flags. The speaker, mute and hold flags hold the state
	 * last drawn, so the glow plays only on an off-to-on change.
	 */
	private boolean mSfxTabSelected = false, mKeypadTabSelected = false,
			mSpeakerTabSelected = false, mMuteTabSelected = false,
			mHoldTabSelected = false;
	private View mSfxButtonFrame, mKeypadButtonFrame, mElvavoMeButtonFrame,
			mEndCall, mAnswerCall, mKeypadPanel = null,
			mSfxPanel = null;
	private SaneCheckBoxView mSfxButtonCheckBox, mKeypadButtonCheckBox,
			mElvavoMeButtonCheckBox, mSpeakerButtonCheckBox, mMuteButtonCheckBox,
			mHoldButtonCheckBox;
	private AlphaAnimation mAnimation, mOverscrollAnimation;
	private ImageView mCallParticipantCoverPhoto;

	private AudioManager audioManager;
	private EmojiImageGetter mImagerGetter;
	private Timer mCallDurationTimer;
	/**
	 * Written in onMediaFetchComplete and read by the player's error callback. It is volatile so
	 * the write is seen across threads.
	 */
	private volatile boolean mDefaultElvavoMePlaying;
	/**
	 * Jid whose ElvavoMe was last requested. setUserProfile fetches again only when the jid
	 * differs, and stopVideoPlayback clears it so the next profile setup refetches.
	 */
	private String mPlayingElvavoMeJid;
	/**
	 * Video that finished fetching while the drawer was animating. onDrawerIdle starts it and then
	 * clears it.
	 */
	private Uri mPendingAnimationCompleteElvavoMeVideo;

	/**
	 * Local broadcast for unread-message count changes. It is registered in initialize and
	 * unregistered in onPause, so the two stay paired on each resume.
	 */
	private IntentFilter mNewMessageIntentFilter = new IntentFilter("com.elvavo.elvavo.main.broadcast.update.msg.count.notification");
	private IntentFilter mHeadsetPlugIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	private BroadcastReceiver mNewMessageListener = new NewMessageBroadcastReceiver();
	/**
	 * Null means the headset receiver is not registered. initialize registers it at most once, and
	 * onDestroyView unregisters it and sets it back to null.
	 */
	private BroadcastReceiver mHeadsetPlugListener = null;

	/**
	 * Id of the call last shown. When setCurrentCall sees a different id, it resets the profile.
	 */
	private String mCallId;
	/**
	 * True while a wired headset is plugged in. setSpeakerButtonEnabled then keeps the speaker
	 * toggle disabled.
	 */
	private boolean isHeadsetPlug = false;
	/**
	 * mIsUserProfileSet is true once setUserProfile has loaded photos for a session. End-call
	 * cleanup, profile reset and view destruction clear it so the next pass reloads.
	 * mIsRedrawNeeded makes enableValidCallOptions recompute even when the call state is
	 * unchanged.
	 */
	private boolean mIsUserProfileSet, mIsRedrawNeeded;
	/**
	 * Global ElvavoMe setting, read once in onCreate.
	 */
	private boolean mShowElvavoMeSetting = true;
	/**
	 * Per-screen ElvavoMe toggle flipped by the ElvavoMe button. onCreate restores it from saved
	 * state when a value is present, and it is forced off after repeated playback errors.
	 */
	private boolean mTemporaryShowElvavoMeSetting = true;
	/**
	 * True while the video covers the cover photo. setUserProfile reads it to decide the cover
	 * photo's visibility.
	 */
	private boolean mHideCoverPhoto;
	/**
	 * Requested speaker-button state. The effective state also needs no headset plugged in.
	 */
	private boolean mSpeakerButtonEnabled = true;
	/**
	 * On the first keypad press the text already shown is saved into mOriginalNumber and cleared.
	 * restorePhoneNumber puts it back on hang-up.
	 */
	private boolean mIsFirstEnterKeypad = true;
	private TextView mDialedNumberTextView;
	private String mOriginalNumber = "";
	/**
	 * Only left and right are filled, in onDrawerIdle. Top and bottom keep the zeros from new
	 * Rect().
	 */
	private Rect mDeadZone = new Rect();
	/**
	 * Handler created when the fragment is constructed, so it uses that thread's looper. Timer
	 * ticks and media fetch results are posted here, so their view updates run on that thread.
	 */
	public MHandler mThreadHandler = new MHandler(this);

	private LinearLayout mLayout_Topup, mLayout_TopUpButtons;
	private RelativeLayout mLayout_TopupContent;
	private TextView mTextView_TopUpMessage, mTextView_TopUpRemark;
	/**
	 * Highest threshold below the balance when the tracker started. The banner appears only once
	 * the balance also falls to this value.
	 */
	private int mTopUpThreshold = CallSession.TopUpThreshold.TO_WARN.getThreshold();
	/**
	 * Page-scroll hints beside the options row. They also glow when the row is overscrolled.
	 */
	private View mScrollMoreLeftButton, mScrollMoreRightButton;

	/**
	 * Left empty; screen setup runs from onResume through initialize.
	 */
	@Override
	public void onElvavoServiceInitializeUI(IElvavoConnect connect) {

	}

	@Override
	public void onElvavoServiceResume(IElvavoConnect connect) {

	}

	/**
	 * initialize runs on every resume, so each step in it must be safe to repeat.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initialize();
	}

	/**
	 * After this, the next setCurrentCall or invalidateUI binds whatever session CallManager
	 * holds. The redraw flag makes the buttons recompute for it.
	 */
	public void resetCurrentCallSession() {
		stopTimer();
		mCurrentCallSession = null;
		mIsRedrawNeeded = true;
	}

	/**
	 * Order matters: setCurrentCall loads the session that setUserProfile and
	 * enableValidCallOptions read. Any exception is logged and dropped, because the same work runs
	 * again on the next resume.
	 */
	public void initialize() {
		try {
			setCurrentCall();
			setUserProfile();
			invalidateCallOptionsMenu();
			Activity activity = getActivity();
			if (activity != null) {
				LocalBroadcastManager.getInstance(activity).registerReceiver(mNewMessageListener, mNewMessageIntentFilter);

				if (mHeadsetPlugListener == null) {
					// The headset state is read from AudioManager before the receiver is
					// registered, so the speaker button can be gated before any broadcast arrives.
					isHeadsetPlug = audioManager.isWiredHeadsetOn();
					mSpeakerButtonCheckBox.setEnabled(mSpeakerButtonEnabled);
					mHeadsetPlugListener = new HeadsetPlugBroadcastReceiver();
					getActivity().registerReceiver(mHeadsetPlugListener, mHeadsetPlugIntentFilter);
				}
			}
			// Recomputes the controls only when a pause or reset asked for it, then clears the
			// request.
			if (mCurrentCallSession != null && mIsRedrawNeeded) {
				enableValidCallOptions(mCurrentCallSession.getM800Call());
				mIsRedrawNeeded = false;
			}
			// Runs last so the panels and toggles reflect the session state just bound.
			invalidateUI();
		} catch (Exception e) {
			Log.e("Error on initialize Call fragment. Maybe can ignore as it will redo on fragment resume", e);
		}
	}

	/**
	 * Leaving the screen disables every call control through cleanUpForEndCall. The redraw flag
	 * set in onPause lets the next resume enable them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		cleanUpForEndCall();
	}

	/**
	 * Pauses the video and stops listening for message-count updates while hidden.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pauseVideoPlayback();
		mIsRedrawNeeded = true;
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNewMessageListener);
		}

	}

	/**
	 * Clears the drawer dead zone and the headset receiver, but only when the host is
	 * MainActivity. It then drops the view references so a new view can be bound on the next
	 * onCreateView. mCallOptionsFrame is still needed here to remove its layout listener.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(DEBUG_TAG, "onDestroyView");
		stopVideoPlayback();

		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			MaaiiDrawerLayout mdl = mainActivity.getDrawerLayout();
			if (mdl != null) {
				mdl.setDeadZone(null);
			}

			if (mHeadsetPlugListener != null) {
				activity.unregisterReceiver(mHeadsetPlugListener);
				mHeadsetPlugListener = null;
			}
		}

		// Release view references
		mIsUserProfileSet = false;
		mDialedNumberTextView = null;
		mSfxButtonFrame = null;
		mKeypadButtonFrame = null;
		mEndCall = null;
		mAnswerCall = null;
		mSfxPanelStub = null;
		// The sound-effect controller is destroyed along with its panel. inflateSFXStub then
		// creates a fresh one from the next view's stub.
		if (mSfxPanelController != null) {
			mSfxPanelController.destroy();
			mSfxPanelController = null;
		}
		mSfxPanel = null;
		mKeypadPanelStub = null;
		mKeypadPanel = null;
		mCallParticipantProfilePhoto = null;
		mCallParticipantCoverPhoto = null;
		mCallOptionsScrollView = null;
		mCallOptionsFrame.removeOnLayoutChangeListener(mLayoutChangeListener);
	}

	/**
	 * Stops any call or balance timer that is still running when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		stopTimer();
	}

	/**
	 * Binds the call screen's views and listeners and applies the config switches for the
	 * sound-effect, ElvavoMe and top-up buttons. It ends by loading the profile.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSfxPanelStub = (ViewStub) view.findViewById(R.id.sfx_panel_stub);
		mKeypadPanelStub = (ViewStub) view.findViewById(R.id.keypad_panel_stub);

		mVideoView = (VideoView) view.findViewById(R.id.video_player);
		// One callback object serves prepare, completion and error for the player, so its error
		// budget is shared by everything this view plays.
		MediaPlayerCallbacks mediaPlayerCallbacks =
				new MediaPlayerCallbacks();
		mVideoView.setOnPreparedListener(mediaPlayerCallbacks);
		mVideoView.setOnCompletionListener(mediaPlayerCallbacks);
		mVideoView.setOnErrorListener(mediaPlayerCallbacks);

		mCallOptionsFrame = (InterceptFrameLayout) view.findViewById(R.id.call_options_frame);
		mCallOptionsScrollViewContent = mCallOptionsFrame.findViewById(R.id.call_option_menu_scrollview_content);
		mCallOptionsScrollView = (CustomHorizontalScrollView) mCallOptionsScrollViewContent.getParent();
		mCallParticipantProfilePhoto = (ImageView) view.findViewById(R.id.single_participant_photo);
		mCallParticipantCoverPhoto = (ImageView) view.findViewById(R.id.participant_cover_photo);
		mGlowImageView = (ImageView) view.findViewById(R.id.selection_glow);

		// Each option checkbox gets square mode capped at this size and a state-list background
		// from ImageUtils. setBackground exists only from API 16, so older releases use
		// setBackgroundDrawable.
		int callOptionsButtonMaxSize = this.getResources().getDimensionPixelSize(R.dimen.call_options_button_max_size);
		Activity activity;

		mMuteButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_mute);
		mMuteButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_mute_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mMuteButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mMuteButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mMuteButtonCheckBox.setOnClickListener(this);

		mSpeakerButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_speaker);
		mSpeakerButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_speaker_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mSpeakerButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mSpeakerButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mSpeakerButtonCheckBox.setChecked(false);
		mSpeakerButtonCheckBox.setOnClickListener(this);

		mHoldButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_hold);
		mHoldButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_hold_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mHoldButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mHoldButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mHoldButtonCheckBox.setChecked(false);
		mHoldButtonCheckBox.setOnClickListener(this);

		mSfxButtonFrame = view.findViewById(R.id.btn_audio_effects_frame);
		mSfxButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_audio_effects);
		mSfxButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_audio_effects_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mSfxButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mSfxButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mSfxButtonCheckBox.setOnClickListener(this);

		// When call audio effects are off in config, the sound-effect frame stays hidden. Nothing
		// else in this class shows it again.
		if (!ConfigUtils.isCallAudioEffectEnabled()) {
			mSfxButtonFrame.setVisibility(View.GONE);
		}

		mKeypadButtonFrame = view.findViewById(R.id.btn_keypad_frame);
		mKeypadButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_keypad);
		mKeypadButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_keypad_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mKeypadButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mKeypadButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mKeypadButtonCheckBox.setOnClickListener(this);

		mElvavoMeButtonFrame = view.findViewById(R.id.btn_maaiime_frame);
		mElvavoMeButtonCheckBox = (SaneCheckBoxView) view.findViewById(R.id.btn_maaiime);
		mElvavoMeButtonCheckBox.enabledSquareMode(callOptionsButtonMaxSize);
		activity = getActivity();
		if (activity != null) {
			StateListDrawable stateListDrawable;
			stateListDrawable = ImageUtils
					.getCallScreenSaneCheckBoxButton(activity, R.drawable.ico_maaiime_off);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mElvavoMeButtonCheckBox.setBackgroundDrawable(stateListDrawable);
			} else {
				mElvavoMeButtonCheckBox.setBackground(stateListDrawable);
			}
		}
		mElvavoMeButtonCheckBox.setOnClickListener(this);

		if (!SettingUtil.isElvavoMeEnabled()) {
			mElvavoMeButtonFrame.setVisibility(View.GONE);
		}

		// Only an explicit 0 in this preference hides the button. A missing value (-1) keeps it
		// whenever ElvavoMe may be shown, overriding the line above.
		int elvavoMeDisplayMode = PrefStore.getInt("c.m.m.maaiime.dm", -1);

		if ( elvavoMeDisplayMode != 0 && SettingUtil.isElvavoMeEnabled() ) {
			mElvavoMeButtonFrame.setVisibility(View.VISIBLE);
		} else {
			mElvavoMeButtonFrame.setVisibility(View.GONE);
		}

		mEndCall = view.findViewById(R.id.btn_endcall);
		mEndCall.setOnClickListener(this);

		mAnswerCall = view.findViewById(R.id.btn_answercall);
		mAnswerCall.setOnClickListener(this);

		mTextView_TopUpMessage = (TextView) view.findViewById(R.id.tv_topupMessage);
		mTextView_TopUpRemark = (TextView) view.findViewById(R.id.tv_topupRemark);

		Button btnTopupDirect = (Button) view.findViewById(R.id.btn_topup_direct);
		ImageButton btnTopupStore = (ImageButton) view.findViewById(R.id.btn_topup_store);

		// Top-up buttons get listeners only when the store menu is enabled and the layout shows
		// them. Otherwise both are hidden.
		if (ConfigUtils.isStoreMenuItemEnabled()) {
			if (btnTopupDirect.getVisibility() == View.VISIBLE) {
				btnTopupDirect.setOnClickListener(this);
			}
			if (btnTopupStore.getVisibility() == View.VISIBLE) {
				btnTopupStore.setOnClickListener(this);
			}
		} else {
			btnTopupDirect.setVisibility(View.GONE);
			btnTopupStore.setVisibility(View.GONE);
		}

		// The banner starts hidden; updateTopUpLayout shows it. Tapping it toggles its content
		// through onClick.
		mLayout_Topup = (LinearLayout) view.findViewById(R.id.layout_call_topup);
		mLayout_Topup.setVisibility(View.GONE);
		mLayout_Topup.setOnClickListener(this);

		mLayout_TopUpButtons = (LinearLayout) view.findViewById(R.id.ll_call_topup_buttons);
		mLayout_TopupContent = (RelativeLayout) view.findViewById(R.id.rl_call_topup_content);

		mCallParticipantCoverPhoto.setOnClickListener(this);
		mCallParticipantProfilePhoto.setOnClickListener(this);

		mScrollMoreLeftButton = view.findViewById(R.id.btn_more_left);
		mScrollMoreRightButton = view.findViewById(R.id.btn_more_right);
		mScrollMoreLeftButton.setOnClickListener(this);
		mScrollMoreRightButton.setOnClickListener(this);

		mCallOptionsFrame.addOnLayoutChangeListener(mLayoutChangeListener);

		// At first creation the session may still be null. setUserProfile then shows placeholder
		// images and leaves mIsUserProfileSet false, so a later pass loads the real photos.
		invalidateCallOptionsMenu();
		setUserProfile();
	}

	/**
	 * Reuses the existing view after detaching it from its old parent. A view that still has a
	 * parent cannot be added again. Otherwise it inflates the tall or short call layout.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getView();

		if (view == null) {

			int actionbarHeight = 0,
					statusbarHeight = 0,
					navigationbarheight = 0;

			int resourceId;
			// From API 11 the action-bar height comes from a framework dimen. Older releases look
			// up a prefixed dimen in the app's own package, and a missing id leaves the height at
			// 0.
			if(Build.VERSION.SDK_INT >= 11) {
				resourceId = getResources().getIdentifier("action_bar_default_height", "dimen", "android");
			}
			else {
				resourceId = getResources().getIdentifier("abs__action_bar_default_height", "dimen", getActivity().getPackageName());
			}
			if (resourceId > 0) {
				actionbarHeight = getResources().getDimensionPixelSize(resourceId);
			}

			//getStatusbarHeight
			resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusbarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			//getNavigationbarheight
			resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				navigationbarheight = getResources().getDimensionPixelSize(resourceId);
			}

			Log.d(DEBUG_TAG, String.format("actionbarHeight = %d statusbarHeight = %d navigationbarheight= %d", actionbarHeight, statusbarHeight,
					navigationbarheight));

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			final int RawDisplayWidth, RawDisplayHeight, RealWindowWidth, RealWindowHeight;

			// Display.getSize exists from API 13. Older releases use getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= 13) {
				Point sizePoint = new Point();
				display.getSize(sizePoint);
				RawDisplayWidth = sizePoint.x;
				RawDisplayHeight = sizePoint.y;
			} else {
				RawDisplayWidth = display.getWidth();
				RawDisplayHeight = display.getHeight();
			}

			RealWindowWidth = RawDisplayWidth;
			// Usable height is the display height minus the status and action bars. For example,
			// 1280 − (50 + 112) = 1118.
			RealWindowHeight = RawDisplayHeight - (statusbarHeight + actionbarHeight);

			// Minimum height is the width plus 160 dp. At 720 px wide and density 2.0 that is 720
			// + 320 = 1040, so a 1118 px window gets the normal layout. A 480×800 screen at
			// density 1.5 with 38 and 72 px bars gives 690 < 720 and gets the short layout.
			int minimumHeight = (int) (RealWindowWidth + (metrics.density * 160));

			Log.d(DEBUG_TAG, String.format("RawDisplayWidth=%d RawDisplayHeight=%d RealWindowWidth=%d RealWindowHeight=%d minimumHeight=%d", RawDisplayWidth,
					RawDisplayHeight, RealWindowWidth, RealWindowHeight, minimumHeight));

			boolean isVeryShortDisplay = (RealWindowHeight < minimumHeight);

			if (isVeryShortDisplay) {
				Log.d(DEBUG_TAG, "isVeryShort display == true");
				// Inflated without a parent; the fragment manager attaches the returned view.
				view = inflater.inflate(R.layout.call_screen_short, null);
			} else {
				Log.d(DEBUG_TAG, "isShort display == false");
				view = inflater.inflate(R.layout.call_screen, null);
			}
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}

		return view;
	}

	/**
	 * Runs once per fragment instance. It closes open survey dialogs and removes a keypad fragment
	 * from the back stack so the call screen replaces it. It also resolves the per-screen ElvavoMe
	 * toggle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(DEBUG_TAG, "onCreate");
		ElvavoSurveyDialog.dismissAllDialog();

		setHasOptionsMenu(true); // Inform activity that this fragment has an options menu

		Activity activity = getActivity();

		if ( activity instanceof MainActivity ) {

			MainActivity mainActivity = (MainActivity) activity;
			// The keypad gives way to the call screen.
			if (mainActivity.getContentFragment() instanceof KeyPadFragment) {
				mainActivity.popBackStack();
			}

		}

		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		mShowElvavoMeSetting = SettingUtil.isElvavoMeEnabled();
		if (mShowElvavoMeSetting) {
			// check for temporary preference
			int temporaryElvavoMeSetting = savedInstanceState == null ? -1 :
					savedInstanceState.getInt("com.elvavo.elvavo.VOIPCallFragment.tempElvavoMeSetting", -1);

			if (temporaryElvavoMeSetting == -1) {
				// no temporary values are saved, so use default
				mTemporaryShowElvavoMeSetting = mShowElvavoMeSetting;
			} else {
				mTemporaryShowElvavoMeSetting = temporaryElvavoMeSetting > 0;
			}
		} else {
			mTemporaryShowElvavoMeSetting = false;
		}

		// Builds the emoticon getter that setOptionMenu uses for the action-bar title.
		mImagerGetter = new EmojiImageGetter(20, ApplicationClass.getInstance());
	}

	/**
	 * Rebuilds the action bar for the current call. An off-net call gets an SMS item only when SMS
	 * is enabled and the rate table has a non-negative SMS rate for the number. An on-net call
	 * gets a chat item whose icon shows unread messages. Restricted mode gets neither item.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		Log.d(DEBUG_TAG, "onPrepareOptionsMenu");

		// The menu can be prepared before initialize has bound a session, so it tries to bind one
		// here.
		if (mCurrentCallSession == null) {
			setCurrentCall();
		}

		if (mCurrentCallSession != null) {

			if (shouldDisplayOptionsMenu()) {
				menu.clear();

				MainActivity activity = (MainActivity) getActivity();
				boolean isRestricted = false;
				if (activity != null && activity.isRestrictedMode()) {
					isRestricted = true;
				}

				if (!isRestricted) {
					if (mCurrentCallSession.isOffNetCall()) {
						if (ConfigUtils.isElvavoSmsEnabled()) {
							String remotePhoneNumber = mCurrentCallSession.getM800Call().getRemoteUsername();
							float[] rate = RateTableManager.getRateValues(remotePhoneNumber,
									RateTableManager.ChargingRateType.SMS);
							if (rate[0] >= 0) {
								menu.add(0, 6, 0, R.string.ss_sms_calls)
										.setIcon(R.drawable.bar_icon_maaiisms)
										.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							}
						}
					} else {
						int iconResId;
						if (hasNewMessageFromCaller()) {
							iconResId = R.drawable.btn_action_bar_chat_incoming;
						} else {
							iconResId = R.drawable.btn_action_bar_chat;
						}

						// The chat item is kept so NewMessageBroadcastReceiver can switch its icon
						// later.
						mMessageMenuItem = menu.add(0, 6, 0, R.string.chat_room)
								.setIcon(iconResId)
								.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
				} else {
					Log.d(DEBUG_TAG, "In restrictedMode, do not show menu button");
				}
			}

			// Runs even when no item was added, because setOptionMenu makes its own display check.
			setOptionMenu();
		}
	}

	/**
	 * Both menu items use id 6, so the session's off-net flag decides between opening the SMS room
	 * and opening the one-to-one chat room. It always returns false, so the selection is not
	 * marked as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Log.d(DEBUG_TAG, "onOptionsItemSelected");

		if (mCurrentCallSession != null) {
			switch (menuItem.getItemId()) {
			case 6:
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mCurrentCallSession.isOffNetCall()) {
					if (mainActivity != null) {
						mainActivity.openSmsChatRoom(null, mCurrentCallSession.getM800Call().getRemoteUsername());
					}
				} else {
					String remoteJid = mCurrentCallSession.getRemoteJid();

					if (Strings.isNullOrEmpty(remoteJid)) {
						Log.d(DEBUG_TAG, "no Jid. Can't open chatroom");
						break;
					}

					ElvavoChatMember chatMember = mCurrentCallSession
							.getElvavoChatMember();

					// The chat room may be created in this context. Saving it before opening makes
					// the room persist.
					ManagedObjectContext objectContext = new ManagedObjectContext();
					com.elvavo.chat.room.ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(
							chatMember.getJid(), com.elvavo.chat.room.ElvavoChatType.NATIVE, objectContext, ApplicationClass.getInstance().getConnection());
					objectContext.save();

					if (mainActivity != null) {
						mainActivity.openChatRoom(room);
					}
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Binds the session for display and registers this fragment with it. With no session it asks
	 * CallManager to clean up the call.
	 */
	private void setCurrentCall() {

		getDisplayedCallSession();

		if (mCurrentCallSession != null) {
			mCurrentCallSession.setVOIPCallFragment(this);
			String newCallId = CallManager.getCallId(mCurrentCallSession.getM800Call());
			// A different call id means a new call, so the photos and the ElvavoMe state are loaded
			// again.
			if (mCallId != null && !mCallId.equals(newCallId)) {
				resetUserProfile();
			}
			mCallId = newCallId;
		} else {
			Log.e(DEBUG_TAG, "No active Call Session, should not be in this case.");
			CallManager.getInstance().cleanUpCall();
		}
	}

	/**
	 * Keeps the first non-null session from CallManager until resetCurrentCallSession clears it.
	 */
	public CallSession getDisplayedCallSession() {
		// Fall back to the call session held by CallManager
		if (mCurrentCallSession == null) {
			mCurrentCallSession = CallManager.getInstance().getCallSession();
		}
		return mCurrentCallSession;
	}

	/**
	 * Sets the action-bar title to the remote party's name with emoticons rendered. In restricted
	 * mode the home button is also disabled and hidden.
	 */
	public void setOptionMenu() {
		Log.d(DEBUG_TAG, "Displaying options Menu");
		if (shouldDisplayOptionsMenu()) {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			final ActionBar actionBar = activity
					.getSupportActionBar();

			if (mCurrentCallSession != null) {
				String titleDisplay = mCurrentCallSession.getDisplayName();
				actionBar.setTitle(ElvavoEmoticonUtils.toSpannable(titleDisplay, mImagerGetter));
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
			} else {
				Log.e(DEBUG_TAG, "Cannot update title, CallSession is null");
			}

			MainActivity mainActivity = (MainActivity) getActivity();

			boolean isRestricted = (mainActivity != null && mainActivity.isRestrictedMode());
			if (isRestricted) {
				Log.d(DEBUG_TAG, "This is in restrict mode");

				actionBar.setDisplayShowCustomEnabled(false);

				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);

			}
		}
	}

	/**
	 * Calls enableValidCallOptions with no call. While a session exists that reloads the photos
	 * first, then disables the controls until the next state update.
	 */
	public void resetUserProfile() {
		mIsUserProfileSet = false;
		enableValidCallOptions(null);
	}

	/**
	 * Builds image holders for the profile and cover photos and loads them. It does this only when
	 * the view is attached and the profile is not yet set. The type stack lists the image sources
	 * to try. The cover holder is a clone of the profile holder with the cover display type and
	 * its own default image. It also starts or stops the ElvavoMe fetch for the remote jid.
	 */
	private void setUserProfile() {
		// Update header bar with new profile
		if (getView() != null && isAdded() && !mIsUserProfileSet) {
			setOptionMenu();
			Stack<ImageDownloader.UserType> userTypeStack = new Stack<ImageDownloader.UserType>();
			ImageHolder profileHolder = new ImageHolder();
			ImageHolder coverHolder;

			if (mCurrentCallSession != null) {
				String jid = mCurrentCallSession.getRemoteJid();

				profileHolder.jid = jid;
				profileHolder.gender = Gender.UNDEFINED;

				// ELVAVO is pushed first and SOCIAL last, so SOCIAL is on top of the stack.
				if (mCurrentCallSession.isSocialCall()) {
					userTypeStack.push(ImageDownloader.UserType.ELVAVO);
					userTypeStack.push(ImageDownloader.UserType.SOCIAL);
					profileHolder.userTypeStack = userTypeStack;

					profileHolder.socialId = mCurrentCallSession.getSocialId();
					DBSocialContact socialContact;
					// Without a social id, the Facebook contact is looked up by jid; otherwise by
					// social id. A found contact supplies the gender and the cover URL.
					if (Strings.isNullOrEmpty(profileHolder.socialId)) {
						socialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(jid, SocialNetworkType.FACEBOOK);
					} else {
						socialContact = ManagedObjectFactory.SocialContact.getSocialContact(profileHolder.socialId, SocialNetworkType.FACEBOOK);
					}

					if (socialContact != null) {
						profileHolder.gender = Gender.getGenderByName(socialContact.getSex());
					}

					coverHolder = profileHolder.clone();
					coverHolder.displayType = ImageDownloader.DisplayType.COVER_PHOTO;
					coverHolder.defaultImage = R.drawable.cover_elvavo;

					if (socialContact != null) {
						coverHolder.imageTag = socialContact.getCoverUrl();
						coverHolder.defaultImage = R.drawable.cover_facebook;
					}
				} else {
					DBUserProfile dbUserProfile = null;
					if (!TextUtils.isEmpty(jid)) {
						dbUserProfile = ManagedObjectFactory.UserProfile
								.getUserProfile(jid);
						profileHolder.jid = jid;
					}

					// A known Elvavo profile gives the gender and image tag. NATIVE is pushed on
					// top of ELVAVO when the user is also a phonebook contact.
					if (dbUserProfile != null) {
						profileHolder.gender = Gender.getGenderByIndex(dbUserProfile.getGender());
						profileHolder.imageTag = dbUserProfile.getImage();

						userTypeStack.push(ImageDownloader.UserType.ELVAVO);

						DBElvavoUser dbElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid);
						if (dbElvavoUser != null) {
							if (dbElvavoUser.isNativeContact()) {
								profileHolder.contactId = dbElvavoUser.getContactId();
								userTypeStack.push(ImageDownloader.UserType.NATIVE);
							}
						}
					} else if (mCurrentCallSession.isOffNetCall()) {
						userTypeStack.add(ImageDownloader.UserType.NATIVE);

						profileHolder.defaultImage = R.drawable.ico_landline;

						DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getByPhoneNumber(
								mCurrentCallSession.getM800Call().getRemoteUsername());
						if (nativeContact != null) {
							profileHolder.contactId = nativeContact.getContactId();
						}
					}

					profileHolder.userTypeStack = userTypeStack;
					coverHolder = profileHolder.clone();
					coverHolder.displayType = ImageDownloader.DisplayType.COVER_PHOTO;

					if (mCurrentCallSession.isOffNetCall()) {
						coverHolder.defaultImage = R.drawable.cover_phonebook;
					} else {
						coverHolder.defaultImage = R.drawable.cover_elvavo;
					}

					if (dbUserProfile != null) {
						coverHolder.imageTag = dbUserProfile.getCoverImage();
					}
				}

				// ElvavoMe is used only for on-net calls with a jid. A new fetch is started only
				// when the jid changes, so repeated profile setups do not refetch.
				if (!Strings.isNullOrEmpty(jid) && !mCurrentCallSession.isOffNetCall()
						&& SettingUtil.isElvavoMeEnabled()) {
					if (mPlayingElvavoMeJid == null || !mPlayingElvavoMeJid.equals(jid)) {
						mPlayingElvavoMeJid = jid;
						Log.d(DEBUG_TAG, "play ElvavoMe for " + jid);
						ElvavoMediaUtil.getSharedUtilInstance()
								.getElvavoMeVideo(jid, this, false, true);
					}
				} else {
					stopVideoPlayback();
				}

				if (mHideCoverPhoto) {
					mCallParticipantCoverPhoto.setVisibility(View.GONE);
				} else {
					mCallParticipantCoverPhoto.setVisibility(View.VISIBLE);
				}

				// Set only when a session was present, so a pass without a session runs the
				// loading again next time.
				mIsUserProfileSet = true;
			} else { // No call session
				profileHolder.defaultImage = Gender.UNDEFINED.getIcon();
				coverHolder = profileHolder.clone();
				coverHolder.displayType = ImageDownloader.DisplayType.COVER_PHOTO;
				coverHolder.defaultImage = R.drawable.cover_phonebook;
			}

			if (getActivity() != null) {
				RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.CallIcon.getRadius(getActivity()));
				// When loadPicture returns false, a resource image is shown instead. The holder's
				// defaultImage is used when set (not -1); otherwise the gender icon. For an
				// off-net number with no profile this is the landline icon.
				if (!ImageDownloader.getInstance().loadPicture(mCallParticipantProfilePhoto, profileHolder, bitmapDisplayer)) {
					int resId = -1;
					if (profileHolder.defaultImage != -1) {
						resId = profileHolder.defaultImage;
					} else {
						resId = profileHolder.gender.getIcon();
					}
					if (resId > -1) {
						Log.d(DEBUG_TAG, "Load profile photo by resources " + resId);
						ImageDownloader.getInstance().displayImageResource(
								profileHolder.displayType, resId,
								new ImageViewAware(mCallParticipantProfilePhoto), bitmapDisplayer);
					}
				}
				// The cover falls back the same way, to its default image or else the phonebook
				// cover. It uses the same rounded displayer.
				if (!ImageDownloader.getInstance().loadPicture(mCallParticipantCoverPhoto, coverHolder)) {
					int resId = -1;
					if (coverHolder.defaultImage != -1) {
						resId = coverHolder.defaultImage;
					} else {
						resId = R.drawable.cover_phonebook;
					}
					if (resId > -1) {
						Log.d(DEBUG_TAG, "Load cover photo by resources " + resId);
						ImageDownloader.getInstance().displayImageResource(
								coverHolder.displayType, resId, new ImageViewAware(mCallParticipantCoverPhoto), bitmapDisplayer);
					}
				}
			}

		}
	}

	/**
	 * Asks the options frame and its scroll content to measure again after button visibility
	 * changes.
	 */
	private void invalidateCallOptionsMenu() {
		Log.d(DEBUG_TAG, "invalidateCallOptionsMenu");
		if (mCallOptionsFrame != null) {
			mCallOptionsFrame.requestLayout();
		}
		if (mCallOptionsScrollViewContent != null) {
			mCallOptionsScrollViewContent.requestLayout();
		}
	}

	/**
	 * Puts back the number saved on the first keypad press. If no key was pressed, the text is
	 * left as it is.
	 */
	private void restorePhoneNumber() {
		if (!mIsFirstEnterKeypad) {
			mDialedNumberTextView.setText(mOriginalNumber);
		}
	}

	/**
	 * For example, an off-net call to 12345 shows "12345" when the keypad opens. The first press
	 * of 1 saves "12345", clears the field and then shows "1".
	 */
	private void checkFirstClickKeypad() {
		if (mIsFirstEnterKeypad) {
			mOriginalNumber = mDialedNumberTextView.getText().toString();
			mDialedNumberTextView.setText("");
			mIsFirstEnterKeypad = false;
		}
	}

	/**
	 * Redraws the screen from the tab flags and the session's mute and speaker state. The
	 * sound-effect tab wins if both tab flags are set. An open panel hides the photo, collapses
	 * the top-up content and disables the banner tap. The banner is enabled again only if it is
	 * still visible.
	 */
	public void invalidateUI() {
		if (getView() != null) {
			if (mCurrentCallSession == null) {
				setCurrentCall();
			}

			if (mCurrentCallSession == null) {
				Log.d(DEBUG_TAG, "NO CALLSESSION FOUND when trying to invalidateUI");
			} else {
				Log.v(DEBUG_TAG, "invalidateUI");
				boolean isMute_MuteButton = mCurrentCallSession.isMuted();
				boolean isSpeakerOn_SpeakerButton = mCurrentCallSession.isSpeakerOn();

				if (mSfxTabSelected) {

					if (mSfxPanel == null) {
						inflateSFXStub();
					}

					mSfxPanel.setVisibility(View.VISIBLE);
					mSfxButtonCheckBox.setChecked(true);
					mKeypadButtonCheckBox.setChecked(false);
					if (mKeypadPanel != null) {
						mKeypadPanel.setVisibility(View.GONE);
					}

					if (mLayout_TopupContent.getVisibility() == View.VISIBLE) {
						mLayout_TopupContent.setVisibility(View.INVISIBLE);
						mLayout_TopUpButtons.setVisibility(View.GONE);
					}
					mLayout_Topup.setEnabled(false);

				} else if (mKeypadTabSelected) {

					if (mKeypadPanel == null) {
						inflateKeypadStub();
					}

					mKeypadPanel.setVisibility(View.VISIBLE);
					mKeypadButtonCheckBox.setChecked(true);
					mSfxButtonCheckBox.setChecked(false);
					if (mSfxPanel != null) {
						mSfxPanel.setVisibility(View.GONE);
					}

					if (mLayout_TopupContent.getVisibility() == View.VISIBLE) {
						mLayout_TopupContent.setVisibility(View.INVISIBLE);
						mLayout_TopUpButtons.setVisibility(View.GONE);
					}
					mLayout_Topup.setEnabled(false);

				} else {
					mKeypadButtonCheckBox.setChecked(false);
					mSfxButtonCheckBox.setChecked(false);
					if (mKeypadPanel != null) {
						mKeypadPanel.setVisibility(View.GONE);
					}
					if (mSfxPanel != null) {
						mSfxPanel.setVisibility(View.GONE);
					}
					if (mLayout_Topup.getVisibility() == View.VISIBLE) {
						mLayout_Topup.setEnabled(true);
					}
				}

				int photo_visibility = View.VISIBLE;
				if (mSfxTabSelected || mKeypadTabSelected) {
					photo_visibility = View.GONE;
				}

				mCallParticipantProfilePhoto.setVisibility(photo_visibility);

				// The glow plays only on an off-to-on change. Turning mute on gives isMuted true
				// with mMuteTabSelected false, so the glow plays once, and later redraws see both
				// true and skip it.
				if (isSpeakerOn_SpeakerButton) {
					mSpeakerButtonCheckBox.setChecked(true);
					if (!mSpeakerTabSelected) {
						glowCallOptionDrawable(R.drawable.image_speaker);
					}
				} else {
					mSpeakerButtonCheckBox.setChecked(false);
				}
				mSpeakerTabSelected = isSpeakerOn_SpeakerButton;

				if (isMute_MuteButton) {
					mMuteButtonCheckBox.setChecked(true);
					if (!mMuteTabSelected) {
						glowCallOptionDrawable(R.drawable.image_mute);
					}
				} else {
					mMuteButtonCheckBox.setChecked(false);
				}
				mMuteTabSelected = isMute_MuteButton;

				// Off-net calls can send tones, so they get the keypad and no ElvavoMe. On-net
				// calls get the reverse.
				if (mCurrentCallSession.isOffNetCall()) { // Off Net Call
					mKeypadButtonFrame.setVisibility(View.VISIBLE);
					mElvavoMeButtonFrame.setVisibility(View.GONE);
				} else { // On Net Call
					mKeypadButtonFrame.setVisibility(View.GONE);
					if (SettingUtil.isElvavoMeEnabled()) {
						mElvavoMeButtonFrame.setVisibility(View.VISIBLE);
						// ElvavoMe is paused while the sound-effects panel covers it. Otherwise it
						// follows the per-screen ElvavoMe toggle.
						if (mSfxTabSelected) {
							pauseVideoPlayback(); // pause ElvavoMe while the
													// sfx panel is shown
						} else if (mTemporaryShowElvavoMeSetting) {
							mElvavoMeButtonCheckBox.setChecked(true);
							resumeVideoPlayback(); // resume ElvavoMe
						} else {
							mElvavoMeButtonCheckBox.setChecked(false);
							pauseVideoPlayback();
						}
					} else {
						mElvavoMeButtonFrame.setVisibility(View.GONE);
					}
				}

			}
		}
	}

	/**
	 * Drops the loaded profile and disables every control, but only when the view exists.
	 */
	public void cleanUpForEndCall() {
		Log.d(DEBUG_TAG, "cleanUpForEndCall");

		if (getView() != null) {
			mIsUserProfileSet = false;
			enableValidCallOptions(null);
		}
	}

	/**
	 * A ViewStub can be inflated only once, so the controller's presence guards a second inflate.
	 */
	private void inflateSFXStub() {
		Log.d(DEBUG_TAG, "inflateSFXStub");
		if (mSfxPanelController == null) {
			mSfxPanel = mSfxPanelStub.inflate();

			mSfxPanelController = new SfxPanelController(mSfxPanel);
		}
	}

	/**
	 * Binds the twelve keys to onClick: 10 is *, 11 is 0 and 12 is #. Off-net calls start with the
	 * dialled number shown.
	 */
	private void inflateKeypadStub() {
		mKeypadPanel = mKeypadPanelStub.inflate();
		mDialedNumberTextView = (TextView) mKeypadPanel.findViewById(R.id.dialer_number);
		mKeypadPanel.findViewById(R.id.keyPad1).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad2).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad3).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad4).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad5).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad6).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad7).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad8).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad9).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad10).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad11).setOnClickListener(this);
		mKeypadPanel.findViewById(R.id.keyPad12).setOnClickListener(this);

		if (mCurrentCallSession.isOffNetCall()) {
			mDialedNumberTextView.setText(mCurrentCallSession.getM800Call().getRemoteUsername());
		} else {
			mDialedNumberTextView.setText("");
		}
	}

	/**
	 * Sets the call controls for the state of the given call. A null call disables everything and
	 * drops the cached state. A state equal to the cache, with no redraw pending, only repairs the
	 * answer button. Any other state is mapped to a CallStatus and applied in full.
	 */
	public void enableValidCallOptions(M800Call call) {

		if (isAdded()) {

			Log.d(DEBUG_TAG, "enableValidCallOptions");
			CallSession callSession = mCurrentCallSession;

			// The click goes through onClick, the same path as a user tap on end call.
			if (callSession == null) {
				Log.e("Call session is null!!!");
				// No call session to display, end the call
				mEndCall.performClick();

			} else {

				if (!mIsUserProfileSet) {
					setUserProfile();
				}

				if (call != null) {
					invalidateCallOptionsMenu();

					// ////// Determine which State is the call in
					CallStatus myCallStatus = null;
					M800Call.M800CallState callStatus = call.getState();

					Log.d(DEBUG_TAG, "callState : " + mCallStatusCache + " -> " + callStatus);

					// With an unchanged state, two mismatches are still repaired. An answer button
					// still visible once talking has started switches the screen to talking. An
					// incoming call still Idle without the button brings the button back.
					if (callStatus == mCallStatusCache && !mIsRedrawNeeded) { // Check the status of mAnswerCall, if it is missing, add it to screen.

						if (mAnswerCall.getVisibility() == View.VISIBLE && ( callStatus == M800Call.M800CallState.Talking || callSession.hasTalkingBeenStarted() ) ) {

							Log.e( DEBUG_TAG, "Although callState hasn't change, the call is ready talking but mAnswerCall is still visible. Update the call screen to TALKING ");
							// Update the Call Screen State to TALKING
							boolean enableSfx = true;

							mAnswerCall.setVisibility(View.GONE);

							if (callSession.isElvavoOut()) {
								// Coming from no state or Idle means a fresh call, so the tracker
								// reloads the balance. Otherwise startBalanceTracker leaves a
								// running tracker alone.
								boolean shouldReset = mCallStatusCache == null || mCallStatusCache == M800Call.M800CallState.Idle;
								startBalanceTracker(shouldReset);
								// Sound effects and keypad stay off once the balance is at or
								// below the termination threshold.
								enableSfx = mMinutesRemaining >= CallSession.TopUpThreshold.TO_TERMINATE.getThreshold();
							} else {
								startTimer();
							}

							mMuteButtonCheckBox.setEnabled(true);

							mHoldButtonCheckBox.setEnabled(true);
							mHoldButtonCheckBox.setChecked(false);

							setSpeakerButtonEnabled(true);

							mSfxButtonCheckBox.setEnabled(enableSfx);
							mKeypadButtonCheckBox.setEnabled(enableSfx);
						} else if (mAnswerCall.getVisibility() == View.GONE && callStatus == M800Call.M800CallState.Idle
								&& !callSession.hasTalkingBeenStarted() && call.getDirection() == M800Call.M800CallDirection.Incoming) {
							Log.e(DEBUG_TAG, "Although callState hasn't change, the call is ready talking but mAnswerCall is still visible. Update the call screen to TALKING ");
							// Update the Call Screen State to INCOMING_CALL
							mAnswerCall.setVisibility(View.VISIBLE);
							mSfxButtonCheckBox.setEnabled(false);
							mKeypadButtonCheckBox.setEnabled(false);
						} else {
							// Do nothing
							Log.d(DEBUG_TAG, "CallState unchanged, no update to UI");
						}

					} else {
						// Cached Call State is different , invalidate

						Log.d(DEBUG_TAG, "invalidate layout by call");

						boolean invalidateCallOptions = false;
						boolean startedTalking = false;

						// Idle is ambiguous. Before talking it means the call is still waiting,
						// split by direction; after talking it means the call ended.
						if (callStatus == M800Call.M800CallState.Idle) {

							if ( !callSession.hasTalkingBeenStarted()) {

								if (call.getDirection() == M800Call.M800CallDirection.Incoming) {
									myCallStatus = CallStatus.INCOMING_CALL_WAITING_TO_ANSWER;
								} else {
									myCallStatus = CallStatus.OUTGOING_CALL_WAITING_TO_ANSWER;
								}
							} else {
								myCallStatus = CallStatus.TERMINATED;
							}
						} else if (callStatus == M800Call.M800CallState.Incoming) {
							myCallStatus = CallStatus.INCOMING_CALL_WAITING_TO_ANSWER;
						} else if (callStatus == M800Call.M800CallState.Answering) {
							myCallStatus = CallStatus.ANSWERING;
						} else if (callStatus == M800Call.M800CallState.Terminated) {
							myCallStatus = CallStatus.TERMINATED;
						} else if (callStatus == M800Call.M800CallState.Talking) {
							myCallStatus = CallStatus.TALKING;
						} else if (callStatus == M800Call.M800CallState.LocalHeld) {
							myCallStatus = CallStatus.LOCAL_HELD;
						} else if (callStatus == M800Call.M800CallState.RemoteHeld) {
							myCallStatus = CallStatus.REMOTE_HELD;
						} else if (callStatus == M800Call.M800CallState.Outgoing) {
							myCallStatus = CallStatus.OUTGOING_CALL_WAITING_TO_ANSWER;
						}

						Log.d(DEBUG_TAG, "Analysed myCallState : " + myCallStatus);

						mEndCall.setEnabled(true);

						// The answer button shows only while an incoming call waits.
						if (myCallStatus == CallStatus.INCOMING_CALL_WAITING_TO_ANSWER) {
							mAnswerCall.setVisibility(View.VISIBLE);
							mAnswerCall.setEnabled(true);
						} else {
							mAnswerCall.setVisibility(View.GONE);
						}

						// Sound effects are disabled here and set again after the switch from
						// whether talking started.
						if (mSfxButtonCheckBox != null) {
							mSfxButtonCheckBox.setEnabled(false);
						}

						// With an unmapped state the cache is not updated, so the same state is
						// fully recomputed next time.
						if (myCallStatus == null) {
							Log.wtf("myCallState is null!! Please check! callState - " + callStatus);
						} else {
							switch (myCallStatus) {
							case INCOMING_CALL_WAITING_TO_ANSWER:

								mMuteButtonCheckBox.setEnabled(false);
								mMuteButtonCheckBox.setChecked(false);

								mHoldButtonCheckBox.setChecked(false);
								mHoldButtonCheckBox.setEnabled(false);

								setSpeakerButtonEnabled(false);
								mSpeakerButtonCheckBox.setChecked(false);

								// In auto call-log debug mode, incoming calls are answered without
								// a tap.
								if (DebugUtils.isAutoCallLogMode()) {
									Log.d(DEBUG_TAG, "Auto-Answer calls");
									callSession.answer();
								}

								break;
							// Before the call connects only the speaker can be used. Mute and hold
							// stay off and unchecked.
							case OUTGOING_CALL_WAITING_TO_ANSWER:
							case ANSWERING:

								mMuteButtonCheckBox.setEnabled(false);
								mMuteButtonCheckBox.setChecked(false);

								mHoldButtonCheckBox.setChecked(false);
								mHoldButtonCheckBox.setEnabled(false);

								setSpeakerButtonEnabled(true);
								mSpeakerButtonCheckBox.setChecked(false);

								break;
							// Talking starts the call timer, or the balance tracker for ElvavoOut
							// calls. It also enables mute, hold and speaker.
							case TALKING:

								startedTalking = true;

								if (callSession.isElvavoOut()) {
									boolean shouldReset = mCallStatusCache == null || mCallStatusCache == M800Call.M800CallState.Idle;
									startBalanceTracker(shouldReset);
								} else {
									startTimer();
								}

								mMuteButtonCheckBox.setEnabled(true);

								mHoldButtonCheckBox.setEnabled(true);
								mHoldButtonCheckBox.setChecked(false);

								setSpeakerButtonEnabled(true);

								mHoldTabSelected = false;
								invalidateUI();

								break;
							// On local hold the open panel closes and mute is disabled. Hold stays
							// checked and enabled so the user can resume the call. The hold glow
							// plays only on entering hold.
							case LOCAL_HELD:

								mSfxTabSelected = false;
								mKeypadTabSelected = false;

								if (mKeypadPanel != null) {
									mKeypadPanel.setVisibility(View.GONE);
								}

								if (mSfxPanel != null) {
									mSfxPanel.setVisibility(View.GONE);
								}

								mHoldButtonCheckBox.setChecked(true);
								mHoldButtonCheckBox.setEnabled(true);

								mMuteButtonCheckBox.setEnabled(false);

								if (!mHoldTabSelected) {
									if (mHoldButtonCheckBox.isChecked()) {
										glowCallOptionDrawable(R.drawable.image_hold);
									}
								}
								mHoldTabSelected = mHoldButtonCheckBox.isChecked();

								invalidateUI();

								break;
							// On remote hold the local hold toggle is cleared and disabled,
							// because the hold was not placed here.
							case REMOTE_HELD:

								mSfxTabSelected = false;
								mKeypadTabSelected = false;

								if (mKeypadPanel != null) {
									mKeypadPanel.setVisibility(View.GONE);
								}

								if (mSfxPanel != null) {
									mSfxPanel.setVisibility(View.GONE);
								}

								mHoldButtonCheckBox.setChecked(false);
								mHoldButtonCheckBox.setEnabled(false);

								mMuteButtonCheckBox.setEnabled(false);

								invalidateUI();

								break;
							// TERMINATED stops the timer and then falls through into the default
							// teardown.
							case TERMINATED:
								stopTimer();
							default:
								Log.d(DEBUG_TAG, "Have undetermined state");

								mEndCall.setEnabled(false);
								stopVideoPlayback();
								// cleanUpForEndCall runs this method again with a null call, which
								// clears the cache and disables the controls. The cache is then
								// set to the terminated state below, so a repeated terminated
								// update takes the unchanged path.
								cleanUpForEndCall();

								if (mKeypadPanel != null) {
									mKeypadPanel.setVisibility(View.GONE);
								}

								if (mSfxPanel != null) {
									mSfxPanel.setVisibility(View.GONE);
								}

								mEndCall.setEnabled(false);

								mMuteButtonCheckBox.setEnabled(false);
								mMuteButtonCheckBox.setChecked(false);

								mHoldButtonCheckBox.setChecked(false);
								mHoldButtonCheckBox.setEnabled(false);

								setSpeakerButtonEnabled(false);
								mSpeakerButtonCheckBox.setChecked(false);

								mSfxButtonCheckBox.setEnabled(false);
								mKeypadButtonCheckBox.setEnabled(false);

								break;
							}

							// Sound-effect and keypad buttons are enabled exactly when this update
							// started talking. The options row is laid out again only if a button
							// actually changed.
							if (startedTalking != mSfxButtonCheckBox.isEnabled()) {
								invalidateCallOptions = true;
								mSfxButtonCheckBox.setEnabled(startedTalking);
							}
							if (startedTalking != mKeypadButtonCheckBox.isEnabled()) {
								invalidateCallOptions = true;
								mKeypadButtonCheckBox.setEnabled(startedTalking);
							}

							if (!callSession.isOffNetCall()) {
								// -1 means the ElvavoMe frame already has the right visibility and
								// is left unchanged.
								int elvavoMeButtonFrameVisibility = -1;
								if (mShowElvavoMeSetting && SettingUtil.isElvavoMeEnabled()) {
									if (mElvavoMeButtonFrame.getVisibility() != View.VISIBLE) {
										elvavoMeButtonFrameVisibility = View.VISIBLE;
									}
								}
								else {
									if (mElvavoMeButtonFrame.getVisibility() != View.GONE) {
										elvavoMeButtonFrameVisibility = View.GONE;
									}
								}
								if (elvavoMeButtonFrameVisibility != -1) {
									invalidateCallOptions = true;
									mElvavoMeButtonFrame.setVisibility(elvavoMeButtonFrameVisibility);
								}
							} else {
								mElvavoMeButtonFrame.setVisibility(View.GONE);
							}

							if (invalidateCallOptions) {
								invalidateCallOptionsMenu();
							}

							// The cache is updated only after a mapped state has been applied.
							mCallStatusCache = callStatus;
						}
					}
				} else {

					// With no call, every control and panel is turned off and the top-up banner is
					// hidden.
					Log.d(DEBUG_TAG, "Since call is null, disable everything.");
					mCallStatusCache = null;
					if (mKeypadPanel != null) {
						mKeypadPanel.setVisibility(View.GONE);
					}

					if (mSfxPanel != null) {
						mSfxPanel.setVisibility(View.GONE);
					}

					mMuteButtonCheckBox.setEnabled(false);
					mHoldButtonCheckBox.setEnabled(false);
					mSfxButtonCheckBox.setEnabled(false);
					mKeypadButtonCheckBox.setEnabled(false);
					mEndCall.setEnabled(false);
					mAnswerCall.setVisibility(View.GONE);

					mHoldButtonCheckBox.setChecked(false);

					mSpeakerButtonCheckBox.setChecked(false);

					mLayout_Topup.setVisibility(View.GONE);

				}
			}
		}
	}

	private void cancelCallOptionAnimation() {
		mGlowImageView.clearAnimation();
	}

	/**
	 * Fade from opaque to clear over 2.5 s, created once and reused.
	 */
	private Animation getCallOptionAnimation() {
		if (mAnimation == null) {
			mAnimation = new AlphaAnimation(1, 0);
			mAnimation.setInterpolator(new DecelerateInterpolator(1.0f));
			mAnimation.setDuration(2500);// set animation duration
		}

		return mAnimation;
	}

	/**
	 * Fade-in over 1.5 s for the scroll hints, created once and reused.
	 */
	private Animation getOverScrollAnimation() {
		if (mOverscrollAnimation == null) {
			mOverscrollAnimation = new AlphaAnimation(0, 1);
			mOverscrollAnimation
					.setInterpolator(new DecelerateInterpolator(1.0f));
			mOverscrollAnimation.setDuration(1500);// set animation duration
		}

		return mOverscrollAnimation;
	}

	/**
	 * The glow view is set INVISIBLE before the fade starts, so it shows only while the animation
	 * runs and is gone once it ends. Cancelling first restarts the glow if another one is running.
	 */
	private void glowCallOptionDrawable(int resId) {
		cancelCallOptionAnimation();
		mGlowImageView.setImageDrawable(getResources().getDrawable(resId));
		mGlowImageView.setVisibility(View.INVISIBLE);
		mGlowImageView.startAnimation(getCallOptionAnimation());
	}

	/**
	 * Clearing first lets a repeated overscroll restart the fade from the beginning.
	 */
	private void glowOverScroll(View view) {
		if (view != null) {
			Log.d(DEBUG_TAG, "glowOverScroll");
			view.clearAnimation();
			view.startAnimation(getOverScrollAnimation());
		}
	}

	/**
	 * Setting the URI starts preparation, and MediaPlayerCallbacks.onPrepared starts playback. If
	 * the sound-effect panel is open, the video is paused and hidden straight away.
	 */
	private void startVideoPlayback(Uri videoFilePath) {
		if (videoFilePath != null) {
			Log.d(DEBUG_TAG, "startVideoPlayback of -> " + videoFilePath);
			mVideoView.setVideoURI(videoFilePath);
			if (mSfxTabSelected) { // sfxPanel is displayed, pause ElvavoMe
				pauseVideoPlayback();
			}
		}
	}

	/**
	 * Releases the current video and clears the playing jid, so the next profile setup fetches
	 * ElvavoMe again. Setting the URI to null is guarded because its failure is only logged.
	 */
	private void stopVideoPlayback() {
		Log.d(DEBUG_TAG, "stopVideoPlayback");
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			try {
				mVideoView.setVideoURI(null);
			} catch ( Exception e ) {
				Log.e("Error on set video URI as null.", e);
			}
		}
		mHideCoverPhoto = false;
		mPlayingElvavoMeJid = null;
	}

	/**
	 * Shows the cover photo in place of the video. mHideCoverPhoto is cleared so setUserProfile
	 * keeps the cover visible.
	 */
	private void pauseVideoPlayback() {
		Log.d(DEBUG_TAG, "pauseVideoPlayback");
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		mHideCoverPhoto = false;
		mCallParticipantCoverPhoto.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);
	}

	/**
	 * Hides the cover photo and shows the video. Playback resumes only when it is not already
	 * playing.
	 */
	private void resumeVideoPlayback() {
		Log.d(DEBUG_TAG, "resumeVideoPlayback");
		mHideCoverPhoto = true;
		mCallParticipantCoverPhoto.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		if (!mVideoView.isPlaying()) { // ignore if already playing
			mVideoView.resume();
		}
	}

	/**
	 * Runs on the Timer's thread and posts a TIMER_TICK carrying its task kind to the fragment's
	 * handler, which does the UI work. The weak reference lets a finished fragment be collected
	 * while the timer is still scheduled.
	 */
	private static class MyTimerTask extends java.util.TimerTask {
		public enum TimerTask {
			UpdateBalance,
			UpdateTimeOnly
		}

		private final TimerTask mTimerTask;
		private final WeakReference<VOIPCallFragment> mFragmentRef;

		public MyTimerTask(TimerTask timerTask, VOIPCallFragment fragment) {
			mTimerTask = timerTask;
			mFragmentRef = new WeakReference<VOIPCallFragment>(fragment);
		}

		@Override
		public void run() {
			VOIPCallFragment fragment = mFragmentRef.get();
			if (fragment != null && fragment.isAdded()) {
				fragment.mThreadHandler.obtainMessage(MHandlerEnum.TIMER_TICK.ordinal(), mTimerTask).sendToTarget();
			} else {
				Log.i("VOIPCallFragment has been detached from screen.");
			}
		}
	}

	private void startTimer() {
		// No-op if any timer is already running, including the balance tracker, so a ElvavoOut call
		// is never downgraded to time-only updates.
		if (mCallDurationTimer == null) {
			mCallDurationTimer = new Timer();
			// Fixed-rate ticks every 1000 ms, the first one at once.
			mCallDurationTimer.scheduleAtFixedRate(new MyTimerTask(MyTimerTask.TimerTask.UpdateTimeOnly, this),
					0, 1000);

		}
	}

	/**
	 * Creates a balance timer when forced or when no timer runs. It replaces any time-only timer
	 * and reloads the balance. The warning threshold becomes the first TopUpThreshold, in
	 * declaration order, that lies below the balance; it stays TO_WARN when none does.
	 */
	private void startBalanceTracker(boolean forceRestart) {
		if (forceRestart || mCallDurationTimer == null) {
			stopTimer();
			mMinutesRemaining = BalanceUtils.getApproximateCallTimeLeft();
			mTopUpThreshold = CallSession.TopUpThreshold.TO_WARN.getThreshold();
			for (CallSession.TopUpThreshold threshold : CallSession.TopUpThreshold.values() ) {
				if (mMinutesRemaining > threshold.getThreshold()) {
					mTopUpThreshold = threshold.getThreshold();
					break;
				}
			}
			mCallDurationTimer = new Timer();
			mCallDurationTimer.scheduleAtFixedRate(new MyTimerTask(MyTimerTask.TimerTask.UpdateBalance, this),
					0, 1000);
		}
	}

	/**
	 * Cancels the running timer and clears the field, so startTimer or startBalanceTracker can
	 * create a new one.
	 */
	public void stopTimer() {
		if (mCallDurationTimer != null) {
			mCallDurationTimer.cancel();
			mCallDurationTimer = null;
		}
	}

	/**
	 * Forwards the tick to the session's call action bar, which updates the call time.
	 */
	private void updateTime() {
		CallActionBar actionBar = mCurrentCallSession.getCallActionBar();
		if (actionBar != null) {
			actionBar.onTimerTick();
		} else {
			Log.e("CallActionBar is null. Fragment released.");
		}
	}

	/**
	 * Runs on each balance tick. It updates the call time, rereads the balance and chooses the
	 * banner from three nested tiers: reminder, warning and termination. Each tier marks itself in
	 * the session's ringing map, so its notice sound plays at most once per session. A balance of
	 * -1.0 (unknown) leaves the banner hidden.
	 */
	private void updateTopUpLayout() {
		int layout_Topup_Visibility = View.GONE;
		int layout_TopupButton_Visibility = View.VISIBLE;
		int textColor = getResources().getColor(R.color.incall_topup_message);
		boolean playNoticeSound = false;
		String topUpMessage = "";
		String topUpRemark = "";
		boolean dismissSfxButtonCheckBox = false;
		boolean dismissKeypadButtonCheckBox = false;

		updateTime();
		mMinutesRemaining = BalanceUtils.getApproximateCallTimeLeft();
		Log.d(DEBUG_TAG, "Approx. Time Remaining: " + mMinutesRemaining + "min");

		if (mMinutesRemaining != -1.0 && mMinutesRemaining <= CallSession.TopUpThreshold.TO_SHOW_REMINDER.getThreshold() && mMinutesRemaining <= mTopUpThreshold) {
			layout_Topup_Visibility = View.VISIBLE;

			if (!mCurrentCallSession.getTopUpRingingStack().get(
					CallSession.TopUpThreshold.TO_SHOW_REMINDER)) {
				playNoticeSound = true;
				mCurrentCallSession.getTopUpRingingStack().put(
						CallSession.TopUpThreshold.TO_SHOW_REMINDER, true);
			}
			// Minutes left are rounded up, so 2.3 shows as 3.
			topUpRemark = String.format(getString(R.string.REMINDER_REMAINING_TALKTIME), (int) Math.ceil(mMinutesRemaining));
			topUpMessage = getString(R.string.REMINDER_LOW_BALANCE);

			if (mMinutesRemaining <= CallSession.TopUpThreshold.TO_WARN.getThreshold()) {
				if (!mCurrentCallSession.getTopUpRingingStack().get(
						CallSession.TopUpThreshold.TO_WARN)) {
					playNoticeSound = true;
					mCurrentCallSession.getTopUpRingingStack().put(
							CallSession.TopUpThreshold.TO_WARN, true);
				}
				textColor = getResources().getColor(R.color.incall_topup_warning);

				// At the termination tier the top-up buttons are hidden and the message changes.
				// Any open sound-effect or keypad panel is closed below.
				if (mMinutesRemaining <= CallSession.TopUpThreshold.TO_TERMINATE.getThreshold()) {
					if (!mCurrentCallSession.getTopUpRingingStack().get(
							CallSession.TopUpThreshold.TO_TERMINATE)) {
						playNoticeSound = true;
						mCurrentCallSession.getTopUpRingingStack().put(
								CallSession.TopUpThreshold.TO_TERMINATE, true);
					}
					layout_TopupButton_Visibility = View.GONE;
					topUpMessage = getString(R.string.REMINDER_LOW_BALANCE_2);

					dismissSfxButtonCheckBox = true;
					dismissKeypadButtonCheckBox = true;
				}
			}
		}

		// The banner and its content change together, and only when the visibility actually
		// differs.
		if (mLayout_Topup.getVisibility() != layout_Topup_Visibility) {
			mLayout_Topup.setVisibility(layout_Topup_Visibility);
			mLayout_TopupContent.setVisibility(layout_Topup_Visibility);
		}
		if (mLayout_TopUpButtons.getVisibility() != layout_TopupButton_Visibility) {
			mLayout_TopUpButtons.setVisibility(layout_TopupButton_Visibility);
		}

		mTextView_TopUpMessage.setText(topUpMessage);
		mTextView_TopUpRemark.setText(topUpRemark);
		mTextView_TopUpMessage.setTextColor(textColor);
		mTextView_TopUpRemark.setTextColor(textColor);

		if (dismissSfxButtonCheckBox && mSfxButtonCheckBox.isChecked()) {
			mSfxTabSelected = false;
			mSfxButtonCheckBox.setChecked(false);
			if (mSfxPanel != null) {
				mSfxPanel.setVisibility(View.GONE);
			}
		}

		if (dismissKeypadButtonCheckBox && mKeypadButtonCheckBox.isChecked()) {
			mKeypadTabSelected = false;
			mKeypadButtonCheckBox.setChecked(false);
			if (mKeypadPanel != null) {
				mKeypadPanel.setVisibility(View.GONE);
			}
		}

		// The sound plays after the layout is updated and only when a tier was newly reached.
		if (playNoticeSound) {
			playNoticeSound();
		}
	}

	/**
	 * Uses the low-credit sound copied to the cache. Nothing plays if the copy cannot be made.
	 */
	private void playNoticeSound() {
		String filePath = prepareNoticeSound("low_credit.raw", R.raw.low_credit);
		if (filePath == null) {
			Log.e(DEBUG_TAG, "Cannot play TopUpNoticSound since file path cannot be found");
		} else {
			Log.d(DEBUG_TAG, "Play notice sound: " + filePath);
			mCurrentCallSession.playTopUpNotice(filePath);
		}
	}

	/**
	 * Each key's tone resource is cached as a file named after its resource entry. The tone and
	 * the path, which may be null, go to the session.
	 */
	private void sendDTMF(DTMFEnum key) {
		String filePath = prepareNoticeSound(getResources().getResourceEntryName(key.getSoundId()) + ".raw", key.getSoundId());
		Log.d(DEBUG_TAG, "Play notice sound: " + (Strings.isNullOrEmpty(filePath) ? "" : filePath));
		mCurrentCallSession.sendDTMF(key.getDTMF(), filePath);
	}

	/**
	 * Returns the cached file's path. A directory in its place is deleted and the raw resource is
	 * copied in. It returns null when no file can be obtained or the copy fails.
	 */
	private String prepareNoticeSound(String targetPath, int soundId) {
		File noticeSound = FileUtil.getFile(FileUtil.FileType.Cache,
				targetPath);

		if (noticeSound != null) {
			if (noticeSound.isFile()) {
				return noticeSound.getAbsolutePath();
			} else {
				if (noticeSound.isDirectory()) {
					FileUtil.deleteRecursively2(noticeSound);
				}

				InputStream soundInputStream = this.getResources().openRawResource(soundId);
				boolean exportState = FileUtil.copyStreamToFile(
						soundInputStream, noticeSound);

				if (exportState) {
					return noticeSound.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Opens the store's credit section through an in-app link, then shows drawer 1 of the host.
	 */
	private void goElvavoStore() {

		String urlTopup = "inapp://store#credit";

		ElvavoURLSpan.doInApp(urlTopup);
		((MainActivity) getActivity()).showDrawer(1);
	}

	/**
	 * Sets up the Google Play store and, on success, buys the credit item. Both steps report back
	 * through callbacks. If the fragment is detached when setup finishes, no purchase starts and
	 * no dialog appears.
	 */
	private void topupDirectly(final DialogInterface dialog) {

		final ElvavoStorefrontManager elvavoStore = ApplicationClass.getInstance().getStorefrontManager();

		topUpProgress++;

		if (elvavoStore == null) {
			Log.e("ElvavoStore is not available");
			createTopUpFailDialog(topUpProgress).show();
		} else {
			topUpProgress++;

			elvavoStore.setupStore(StoreType.GooglePlay,
					new IInAppBillingHelper.OnIabSetupFinishedListener() {

						@Override
						public void onSetupFinished(IabResult result) {

							topUpProgress++;
							if (result.isSuccess()) {

								topUpProgress++;
								if (getActivity() != null) {
									elvavoStore.purchaseItem(CREDIT_9_99, getActivity(),
											new ElvavoStorefrontManager.OnPurchaseFinishedListener() {
												@Override
												public void onPurchaseFinished(Boolean isSuccess,
														String transactionId,
														String message) {
													topUpProgress++;
													if (isSuccess != null
															&& isSuccess) {
														// SUCCESS PURCHASE
														topUpProgress++;
														createTopUpSuccessDialog(
																dialog).show();
													} else {
														// FAILS PURCHASE
														Log.e(DEBUG_TAG,
																"elvavoStore.purchaseItem FAIL ");
														createTopUpFailDialog(
																topUpProgress)
																.show();
													}
												}
											});
								}
							} else {
								Log.e(DEBUG_TAG,
										"elvavoStore.enterPaymentService FAIL ");
								createTopUpFailDialog(topUpProgress).show();
							}
						}
					});
		}

	}

	/**
	 * Confirmation dialog for buying credit. OK starts topupDirectly and Cancel dismisses it. It
	 * returns null when the fragment is detached.
	 */
	private AlertDialog createTopUpDirectDialog() {

		topUpProgress = 0;

		AlertDialog dialog = null;
		if (getActivity() != null) {
			AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(
					getActivity(), R.string.account_buy_credit,
					R.string.account_buy_credit, R.drawable.store_tab_credits);

			builder.setPositiveButton(R.string.ALERT_POPUP_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							topupDirectly(dialog);

						}
					});

			builder.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});
			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Its OK button refreshes the banner from the new balance and closes both this dialog and the
	 * top-up dialog.
	 */
	private AlertDialog createTopUpSuccessDialog(final DialogInterface topUpDialog) {
		AlertDialog dialog = null;
		if (getActivity() != null) {
			AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilderWithListener(
					getActivity(), R.string.EarnCredit,
					R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// refresh balance
							updateTopUpLayout();

							topUpDialog.dismiss();
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Reports the progress value the top-up flow reached.
	 */
	private AlertDialog createTopUpFailDialog(int result) {
		AlertDialog dialog = null;
		if (getActivity() != null) {
			AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilderWithListener(
					getActivity(), getResources().getString(R.string.CREATE_GROUP_FAIL),
					"Fail On TopUpProgess " + result, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * While the drawer is dragged, the call action bar shows the status name and the dead zone is
	 * cleared.
	 */
	@Override
	public void onDrawerDragging() {
		Log.d(DEBUG_TAG, "onDrawerDragging");
		if (mCurrentCallSession != null) {
			CallActionBar actionBar = mCurrentCallSession.getCallActionBar();
			if (actionBar != null) {
				actionBar.setShowCallStatusName(true);
			}
		}

		Activity host = getActivity();
		// The dead zone is cleared while the drawer animates and set again in
		// onDrawerIdle.
		if (host != null) {
			((MainActivity) host).getDrawerLayout().setDeadZone(null);
		}
	}

	/**
	 * When the drawer settles, it checks sound-effect packages and hides the status name. It then
	 * starts any parked ElvavoMe video and passes the options frame's horizontal span to the
	 * drawer layout as its dead zone. Last, it refreshes the profile and the call controls from
	 * the session.
	 */
	@Override
	public void onDrawerIdle() {
		Log.d(DEBUG_TAG, "onDrawerIdle");
		if (mSfxPanelController != null) {
			mSfxPanelController.checkPackagesValidation();
		}

		if (mCurrentCallSession != null) {
			CallActionBar actionBar = mCurrentCallSession.getCallActionBar();
			if (actionBar != null) {
				actionBar.setShowCallStatusName(false);
			}
		}

		if (mPendingAnimationCompleteElvavoMeVideo != null) {
			startVideoPlayback(mPendingAnimationCompleteElvavoMeVideo);
			mPendingAnimationCompleteElvavoMeVideo = null;
		}

		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MaaiiDrawerLayout mdl = ((MainActivity) getActivity()).getDrawerLayout();
			if (mdl != null && mDeadZone != null) {
				int[] values = new int[2];
				mCallOptionsFrame.getLocationInWindow(values);
				mDeadZone.left = values[0];
				mDeadZone.right = values[0] + mCallOptionsFrame.getWidth();

				mdl.setDeadZone(mDeadZone);
			}
		}

		if (getDisplayedCallSession() != null) {
			setUserProfile();
			enableValidCallOptions(getDisplayedCallSession().getM800Call());
		}

	}

	@Override
	public void onOverScrolled() {
		Log.d(DEBUG_TAG, "onOverscrolled ");
		// A scroll offset of 0 means the options sit at the start, so the left hint glows;
		// otherwise the right one does.
		if ( mCallOptionsScrollView.getScrollX() == 0 ) {
			glowOverScroll(mScrollMoreLeftButton);
		} else {
			glowOverScroll(mScrollMoreRightButton);
		}
	}

	/**
	 * Routes every tap on the screen and does nothing without a session. Any running glow is
	 * cancelled first. Hold only toggles the session; its checkbox follows the call state in
	 * enableValidCallOptions.
	 */
	@Override
	public void onClick(View v) {

		Log.d(DEBUG_TAG, "onClick " + v);

		if (mCurrentCallSession == null) {
			Log.wtf("In call the phone became null!!!");
		} else {

			cancelCallOptionAnimation();

			final int vid = v.getId();

			if (vid == R.id.btn_endcall) {
				Log.d(DEBUG_TAG, "End Call");
				// The number shown before keypad use is restored before hanging up.
				restorePhoneNumber();
				mCurrentCallSession.hangup();
			} else if (vid == R.id.btn_answercall) {
				Log.d(DEBUG_TAG, "Answer Call");
				// Disabled until a new incoming state enables it, so a second tap cannot answer
				// again.
				mAnswerCall.setEnabled(false);
				mCurrentCallSession.answer();
			} else if (vid == R.id.btn_mute) {
				Log.d(DEBUG_TAG, "Toggle Mute");
				mCurrentCallSession.toggleMute();

				invalidateUI();
			} else if (vid == R.id.btn_keypad) {
				mKeypadTabSelected = !mKeypadTabSelected;
				mSfxTabSelected = false;

				invalidateUI();
			} else if (vid == R.id.btn_maaiime) {
				mTemporaryShowElvavoMeSetting = !mTemporaryShowElvavoMeSetting;
				invalidateUI();
			} else if (vid == R.id.btn_audio_effects) {
				mSfxTabSelected = !mSfxTabSelected;
				mKeypadTabSelected = false;
				invalidateUI();
			} else if (vid == R.id.btn_hold) {
				mCurrentCallSession.toggleHold();
			} else if (vid == R.id.btn_speaker) {
				mCurrentCallSession.toggleSpeaker();
				invalidateUI();
			} else if (vid == R.id.btn_more_right) {
				mCallOptionsScrollView.pageScroll(View.FOCUS_RIGHT);
			} else if (vid == R.id.btn_more_left) {
				mCallOptionsScrollView.pageScroll(View.FOCUS_LEFT);
			} else if (vid == R.id.keyPad1) {
				// Each key saves and clears the initial text on first use, then appends its symbol
				// and sends the tone.
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "1");
				sendDTMF(DTMFEnum.KEY_1);
			} else if (vid == R.id.keyPad2) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "2");
				sendDTMF(DTMFEnum.KEY_2);
			} else if (vid == R.id.keyPad3) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "3");
				sendDTMF(DTMFEnum.KEY_3);
			} else if (vid == R.id.keyPad4) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "4");
				sendDTMF(DTMFEnum.KEY_4);
			} else if (vid == R.id.keyPad5) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "5");
				sendDTMF(DTMFEnum.KEY_5);
			} else if (vid == R.id.keyPad6) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "6");
				sendDTMF(DTMFEnum.KEY_6);
			} else if (vid == R.id.keyPad7) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "7");
				sendDTMF(DTMFEnum.KEY_7);
			} else if (vid == R.id.keyPad8) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "8");
				sendDTMF(DTMFEnum.KEY_8);
			} else if (vid == R.id.keyPad9) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "9");
				sendDTMF(DTMFEnum.KEY_9);
			} else if (vid == R.id.keyPad10) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "*");
				sendDTMF(DTMFEnum.KEY_star);
			} else if (vid == R.id.keyPad11) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "0");
				sendDTMF(DTMFEnum.KEY_0);
			} else if (vid == R.id.keyPad12) {
				checkFirstClickKeypad();
				mDialedNumberTextView.setText(mDialedNumberTextView.getText()
						+ "#");
				sendDTMF(DTMFEnum.KEY_hash);
			} else if (vid == R.id.layout_call_topup) {
				// Tapping the banner toggles its content. Buy buttons show only while the balance
				// is above the termination threshold.
				boolean setVisible = mLayout_TopupContent.getVisibility() != View.VISIBLE;
				if (setVisible) {
					mLayout_TopupContent.setVisibility(View.VISIBLE);
					if (mMinutesRemaining > CallSession.TopUpThreshold.TO_TERMINATE.getThreshold()) {
						mLayout_TopUpButtons.setVisibility(View.VISIBLE);
					} else {
						mLayout_TopUpButtons.setVisibility(View.GONE);
					}
				} else {
					mLayout_TopupContent.setVisibility(View.INVISIBLE);
					mLayout_TopUpButtons.setVisibility(View.GONE);
				}
			} else if (vid == R.id.btn_topup_direct) {
				createTopUpDirectDialog().show();
			} else if (vid == R.id.btn_topup_store) {
				goElvavoStore();
			}
		}
	}

	/**
	 * Converts the fetched file to a content URI that the player can open, then posts it to the
	 * handler so playback starts on the handler's thread.
	 */
	@Override
	public void onMediaFetchComplete(Uri videoPath, boolean isDefaultElvavoMe) {
		Log.d(DEBUG_TAG, "onMediaFetchComplete");
		mDefaultElvavoMePlaying = isDefaultElvavoMe;
		Uri playableVideoPath = FileProvider.getContentUriForFile(videoPath, FileProvider.MediaType.video);
		Message msg = mThreadHandler.obtainMessage(MHandlerEnum.MEDIA_FETCH_COMPLETE.ordinal(), playableVideoPath);
		mThreadHandler.sendMessage(msg);
	}

	/**
	 * Nothing is retried. The playing jid stays set, so the same jid is not fetched again until
	 * stopVideoPlayback clears it.
	 */
	@Override
	public void onMediaFetchFailure(boolean isDefaultElvavoMe) {
		Log.d(DEBUG_TAG, "onVideoFailure.");
		// do nothing
	}

	/**
	 * Only logs layout changes of the options frame.
	 */
	private class MLayoutChangeListener implements View.OnLayoutChangeListener {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
								   int oldLeft, int oldTop, int oldRight, int oldBottom) {
			Log.d(DEBUG_TAG, "onLayoutChanged");
		}
	}

	/**
	 * Runs posted work only while the fragment exists and has an activity that is not finishing
	 * and a view. Messages that fail these checks are dropped.
	 */
	private static class MHandler extends Handler {

		private WeakReference<VOIPCallFragment> fragmentReference;
		public MHandler(VOIPCallFragment fragment) {
			fragmentReference = new WeakReference<VOIPCallFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			VOIPCallFragment fragment = fragmentReference.get();

			if (fragment != null) {
				Activity activity = fragment.getActivity();
				boolean canDoUIWork = activity != null && fragment.getView() != null && !activity.isFinishing();

				// Message.what holds an MHandlerEnum ordinal. A value outside the enum would
				// throw, so only messages built from these ordinals may be sent here.
				switch (MHandlerEnum.values()[msg.what]) {
					case MEDIA_FETCH_COMPLETE:
						if (canDoUIWork) {
							Uri playableVideoUri = (Uri) msg.obj;

							// While the drawer is still animating, the video is parked and started
							// from onDrawerIdle instead.
							if (fragment.isDrawerAnimationComplete()) {
								fragment.startVideoPlayback(playableVideoUri);
								// With the ElvavoMe toggle off, the video is paused at once and
								// the cover stays visible.
								if (!fragment.mTemporaryShowElvavoMeSetting) {
									fragment.pauseVideoPlayback();
								}
							} else {
								fragment.mPendingAnimationCompleteElvavoMeVideo = playableVideoUri;
							}
						}
						break;
					case TIMER_TICK:
						if (canDoUIWork) {
							MyTimerTask.TimerTask task = (MyTimerTask.TimerTask) msg.obj;
							switch (task) {
								case UpdateBalance:
									fragment.updateTopUpLayout();
									break;
								case UpdateTimeOnly:
									fragment.updateTime();
									break;
								default:
									break;
							}
						}
						break;
				}
			} else {
				Log.d(DEBUG_TAG, "Fragment has been released. Do nothing.");
			}
		}
	}


	/**
	 * Screen-level states derived from the M800 call state. Idle maps to a waiting state or to
	 * TERMINATED.
	 */
	private static enum CallStatus {
		INCOMING_CALL_WAITING_TO_ANSWER,
		OUTGOING_CALL_WAITING_TO_ANSWER,
		ANSWERING,
		TALKING,
		LOCAL_HELD,
		REMOTE_HELD,
		TERMINATED
	}

	private static enum MHandlerEnum {
		MEDIA_FETCH_COMPLETE,
		TIMER_TICK
	}

	/**
	 * Handles the ElvavoMe player. It starts silent looping playback once prepared, and on errors
	 * it evicts the cached video and counts down an error budget.
	 */
	private class MediaPlayerCallbacks implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener {

		/**
		 * Error budget for ElvavoMe playback. Each error evicts the cached video. On the third
		 * error ElvavoMe is switched off for this screen and the counter goes back to 3.
		 */
		private int mCount = 3;

		/**
		 * Returning true marks the error as handled, so VideoView neither shows its own error
		 * dialog nor calls the completion listener. With a budget of 3, the first two errors stop
		 * the video and clear the jid so the next profile setup fetches again. The third switches
		 * ElvavoMe off for the screen.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(DEBUG_TAG, "<MediaPlayer> Error: " + what + " " + extra);
			Log.d(DEBUG_TAG, "requesting cache invalidation for unplayable video");

			if (mDefaultElvavoMePlaying) {
				// A default ElvavoMe is evicted with a null jid; otherwise the video of the jid
				// being played is evicted.
				ElvavoMediaUtil.getSharedUtilInstance().removeElvavoMeFromCache(null);
			} else {
				ElvavoMediaUtil.getSharedUtilInstance()
						.removeElvavoMeFromCache(mPlayingElvavoMeJid);
			}

			if (--mCount == 0) {
				mCount = 3;
				Log.d(DEBUG_TAG, "Failed to play elvavoMe after 3 attempts. Will default to displaying cover photo");
				mTemporaryShowElvavoMeSetting = false;
				invalidateUI();
			} else if (mPlayingElvavoMeJid != null) {
				stopVideoPlayback();
				invalidateUI();
			}

			return true;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(DEBUG_TAG, "<MediaPlayer> onCompletion Callback");
		}

		/**
		 * Playback starts only while the ElvavoMe toggle is on. The cover photo stays visible if
		 * the sound-effect panel is open.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(DEBUG_TAG, "<MediaPlayer> onPrepared Callback");
			if (mTemporaryShowElvavoMeSetting) {
				mHideCoverPhoto = true;
				if (!mSfxTabSelected) {
					mCallParticipantCoverPhoto.setVisibility(View.GONE);
				}
				// The ElvavoMe video loops silently so it never adds sound over the call audio.
				mp.setLooping(true);
				mp.setVolume(0f, 0f);
				mVideoView.start();
			}
		}
	}

	/**
	 * A non-zero "state" extra means a headset is plugged in. The stored speaker request is then
	 * applied again under the new headset state.
	 */
	private class HeadsetPlugBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isHeadsetPlug = intent.getIntExtra("state", 0) != 0 ? true
					: false;
			setSpeakerButtonEnabled(mSpeakerButtonEnabled);
		}
	}

	/**
	 * Switches the chat icon to the incoming style when the caller has unread messages. It never
	 * switches back; onPrepareOptionsMenu picks the icon again when the menu is rebuilt.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elvavo.elvavo.main.broadcast.update.msg.count.notification")) {
				if (mMessageMenuItem != null) {
					if (hasNewMessageFromCaller()) {
						Log.d(DEBUG_TAG, "Have new message from caller!");
						mMessageMenuItem
								.setIcon(R.drawable.btn_action_bar_chat_incoming);
					}
				}
			}
		}
	}

	/**
	 * Finds the caller's native chat participant and counts the unread incoming messages in that
	 * room. It returns false when there is no participant or no cursor, and closes the cursor
	 * after counting.
	 */
	private boolean hasNewMessageFromCaller() {
		if (mCurrentCallSession != null) {
			DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(
					mCurrentCallSession.getElvavoChatMember().getJid(), ElvavoChatType.NATIVE, false);
			if (participant != null) {

				String[] columns = new String[] { "date" };
				String selection = "status=? and roomId=?";
				String[] selectionArgs = new String[] { IM800Message.MessageStatus.INCOMING_UNREAD.name(), participant.getRoomId() };

				Cursor nativeMessageCursor = ElvavoCursorFactory.queryTable(
						ElvavoTable.ChatMessage, columns, selection, selectionArgs, null, null, null, null);

				if (nativeMessageCursor != null) {
					boolean hasMessage = nativeMessageCursor.getCount() != 0;
					nativeMessageCursor.close();
					return hasMessage;
				}
			}
		}
		return false;
	}

	/**
	 * The effective state is the request and no headset. It acts only when the effective state
	 * differs from the current one. If the button must be disabled while checked, it is clicked
	 * first so onClick turns the speaker off, and only then disabled, because a disabled view
	 * would not take the click.
	 */
	private void setSpeakerButtonEnabled(boolean enabled) {
		mSpeakerButtonEnabled = enabled;
		boolean shouldBeEnabled = !isHeadsetPlug && mSpeakerButtonEnabled;
		if (mSpeakerButtonCheckBox != null && mSpeakerButtonCheckBox.isEnabled() != shouldBeEnabled) {
			if (!shouldBeEnabled && mSpeakerButtonCheckBox.isChecked()) {
				mSpeakerButtonCheckBox.performClick();
			}
			mSpeakerButtonCheckBox.setEnabled(shouldBeEnabled);
		}
	}
}
