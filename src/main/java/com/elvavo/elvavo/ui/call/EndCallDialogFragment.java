/*
 * Shows a full-screen summary after a call ends: the callee's name and picture, a message derived
 * from the termination code, and, for phone-number calls with a positive duration, the time, cost
 * and remaining balance. Call data arrives only through the arguments bundle built by newInstance
 * and is read back in onCreateDialog; onViewCreated then fills the views and picks which action
 * buttons to reveal. A countdown timer started in onResume dismisses the screen unless the call
 * failed, a click cancelled it, or a video upload is in progress, and secondary dialogs restart it
 * when they are cancelled. Actions cover redialling, topping up credit, inviting by SMS or email,
 * and sending an audio or video message, with permission results arriving over a local broadcast.
 * On dismissal it either shows a user survey or sends a call error log, depending on the duration
 * and the call result.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.NativeContactDisplayInfo;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.json.ElvavoURLSpan;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.call.CallReport;
import com.elvavo.elvavo.call.TerminateCodeEnum;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.dialog.AudioRecordDialog;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoSurveyDialog;
import com.elvavo.elvavo.dialog.ElvavoSurveyUtil;
import com.elvavo.elvavo.launch.AndroidSystemInfo;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedDialogFragment;
import com.elvavo.elvavo.utils.PhoneUtil;
import com.elvavo.elvavo.utils.image.ImageDownloader;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.elvavo.utils.image.ImageRadius;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.utils.RateTableManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener, so every button and the root view route into onClick, which
 * tells them apart by comparing the clicked view with the stored fields.
 */
public class EndCallDialogFragment extends TrackedDialogFragment implements View.OnClickListener {
    private static final String DEBUG_TAG = EndCallDialogFragment.class.getSimpleName();

    /**
     * Options offered by the reinvite list; the adapter and the item click handler both index
     * values(), so a list position maps to the constant declared at that position, and mResId is
     * the label shown in that row.
     */
    protected enum InvitationType {
        SMS(R.string.ss_sms_calls), Email(R.string.EMAIL);

        private final int mResId;

        private InvitationType(int resId) {
            mResId = resId;
        }
    }

    /**
     * Key used in onDismiss to fetch the CallReport for the survey or the error log.
     */
    private String mCallId;
    /**
     * Peer id; an empty value makes the reinvite button visible and blocks voice mail, and a value
     * containing "@" selects the unknown-name fallback for the title.
     */
    private String mJid;
    /**
     * Non-empty only for calls to a phone number: it selects the PSTN redial, the off-net survey
     * type and the summary panel, and keeps the send-message row hidden.
     */
    private String mPhoneNumber;
    private String mSocialId;
    /**
     * Passed to DateUtil.formatMillisClock for display; zero means no summary and no survey,
     * sending onDismiss down the error-log path instead.
     */
    private long mDuration = 0;
    private double mCreditUsed = 0;

    private ImageView mIcon;
    private TextView mTextView_Title = null;
    private TextView mTextView_Message = null;
    private TextView mTextView_Balance = null;
    private TextView mTextView_CallDuration = null;
    private TextView mTextView_CreditUsed = null;
    private TextView mLocalCurrencyCostTextView;
    private TextView mLocalCurrencyBalanceTextView;
    private ImageView mButton_Close = null;
    private ImageView mButton_Credit = null;
    private ImageView mButton_Retry = null;
    private ImageView mButton_Reinvite = null;
    private ImageView mButton_AudioMsg = null;
    private ImageView mButton_VideoMsg = null;
    private RelativeLayout mLayout_sendMessage = null;
    private RelativeLayout mLayoutSummary = null;

    private ElvavoChatRoom mChatRoom = null;
    /**
     * Null when the stored auto-destroy time is zero or negative, and set to null again by
     * clearViews, so every use checks for null first.
     */
    private DestroyTimer mDestroyTimer = null;

    /**
     * Kept in a field because the item click handler, attached before show(), must dismiss this
     * same dialog.
     */
    private Dialog mInvitationOptionDialog = null;

    /**
     * Set true by MediaProgressListener.onStarted and cleared by onFailed or onError; while true
     * the timer's onFinish leaves the screen open.
     */
    private boolean mIsSendingMessage = false;

    private TerminateCodeEnum mTerminateCodeEnum;

    /**
     * Set in setMessage from the termination code; true keeps onResume from starting the
     * auto-dismiss timer, so a failure message stays on screen.
     */
    private boolean isCallFailed;

    public EndCallDialogFragment() {
    }

    /**
     * Packs all call data into the arguments bundle, which the framework restores when it
     * re-creates the fragment, so the values are read from arguments rather than kept only in
     * fields. The keys here must match the ones read in onCreateDialog.
     */
    public static EndCallDialogFragment newInstance(String jid, String number, String socialId, int terminateReason, long duration,
                                                    double creditUsed, String callId) {
        EndCallDialogFragment fragment = new EndCallDialogFragment();

        Bundle args = new Bundle();
        args.putString("jid", jid);
        args.putString("number", number);
        args.putString("social_id", socialId);
        args.putLong("duration", duration);
        args.putDouble("credit_used", creditUsed);
        args.putInt("terminate_code", terminateReason);
        args.putString("call_id", callId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All fields are filled from the arguments before any view setup, since setUserProfile,
        // setMessage, setSummary and switchButtonVisibility read them.
        mJid = getArguments().getString("jid");
        mPhoneNumber = getArguments().getString("number");
        mSocialId = getArguments().getString("social_id");
        mDuration = getArguments().getLong("duration", 0L);
        mCreditUsed = getArguments().getDouble("credit_used", 0L);
        mCallId = getArguments().getString("call_id");

        int terminateReason = getArguments().getInt("terminate_code", 0);
        // The enum is dereferenced right below and throughout the class, so fromCode must map
        // any code, including the default 0, to a constant.
        mTerminateCodeEnum = TerminateCodeEnum.fromCode(terminateReason);

        Log.d(DEBUG_TAG, "mJid: " + mJid);
        Log.d(DEBUG_TAG, "callId: " + mCallId);
        Log.d(DEBUG_TAG, "mPhoneNumber: " + mPhoneNumber);
        Log.d(DEBUG_TAG, "mSocialId: " + mSocialId);
        Log.d(DEBUG_TAG, "mDuration: " + mDuration);
        Log.d(DEBUG_TAG, "mCreditUsed: " + mCreditUsed);
        Log.d(DEBUG_TAG, "terminateReason: " + terminateReason);
        Log.d(DEBUG_TAG, "TERMINATE_REASON: " + mTerminateCodeEnum.name());

        // Without an attached activity no dialog is built and null is returned. The window is made
        // title-less and stretched to match_parent in both directions over a secondary in-call
        // background colour.
        Dialog dialog = null;
        if (getActivity() != null) {
            final RelativeLayout root = new RelativeLayout(getActivity());
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            dialog.getWindow().setBackgroundDrawableResource(R.color.incall_background_secondary);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        // Reads the auto-dismiss delay, defaulting to 4000 when unset. The total and the tick
        // interval are both set to this value, so the empty onTick barely runs and onFinish does
        // the work. A stored value of 0 or less disables auto-dismiss entirely.
        int destroyTime = PrefStore.getInt("end_call.dialog.auto.destroy_time", 4000);
        mDestroyTimer = destroyTime <= 0 ? null : new DestroyTimer(destroyTime, destroyTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_screen_end, container, false);

        // registerViews must run first: it finds and hides the optional buttons, which
        // onViewCreated later reveals as needed.
        registerViews(v);

        // A listener on the root turns a tap anywhere outside the buttons into the final else
        // branch of onClick, which dismisses the screen.
        v.setOnClickListener(this);

        // Paired with the unregister in onDestroyView; permission results for request codes 501
        // and 502 come back through this receiver.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPermissionResultReceiver,
                    new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All three fill views found in onCreateView; setMessage also sets isCallFailed, which
        // onResume reads afterwards.
        setUserProfile();
        setMessage();
        setSummary();

        switchButtonVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");

        // Skipped for failed calls so the failure text and its code stay until the user closes
        // them. start() here, unlike myStart, leaves isRunning unchanged.
        if (mDestroyTimer != null && !isCallFailed) {
            mDestroyTimer.start();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // View references are dropped and the timer is cancelled before the survey logic, so no
        // auto-dismiss fires after the dialog has gone.
        clearViews();

        Log.d(DEBUG_TAG, "onDismiss");

        // A positive duration means the call connected, so the user is asked for feedback;
        // otherwise the call report decides whether an error log is sent without showing anything.
        if (ElvavoDatabase.Survey.isEnabled()) {

            // Pop-up survey for user
            if (mDuration > 0) {
                Log.d("Show Survey dialog.");

                ElvavoSurveyUtil.SurveyType surveyType;
                // No phone number means a peer-to-peer call, surveyed as on-net; a phone-number
                // call is surveyed as off-net.
                if (mPhoneNumber == null) {
                    surveyType = ElvavoSurveyUtil.SurveyType.CallOnnet;
                } else {
                    surveyType = ElvavoSurveyUtil.SurveyType.CallOffnet;
                }

                CallReport callReport = BalanceUtils.getCallReport(mCallId);
                if (callReport != null) {
                    // The survey dialog needs a live activity as its context; without one it is
                    // skipped even though the report was found.
                    if (getActivity() != null) {
                        ElvavoSurveyDialog surveyDialog = new ElvavoSurveyDialog(getActivity(), surveyType, callReport);
                        surveyDialog.show();
                    }
                } else {
                    Log.wtf("Cannot get call report for survey!!");
                }
            }

            // Automatic call error report
            else {
                Log.d("Call duration is 0, not showing user survey.");

                ElvavoSurveyUtil.SurveyType surveyType = ElvavoSurveyUtil.SurveyType.Log;

                CallReport callReport = BalanceUtils.getCallReport(mCallId);
                if (callReport != null) {
                    // Normal and Missed results count as expected outcomes and are not reported;
                    // any other result with zero duration is uploaded with the Log survey type.
                    switch (callReport.getCallResult()) {
                        case Normal:
                        case Missed:
                            Log.d("Normal call not going to report");
                            break;
                        default:
                            ElvavoSurveyUtil.sendCallErrorLogAsync(surveyType, callReport);
                    }
                } else {
                    Log.wtf("Cannot get call report for survey!!");
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView; both calls are guarded by the same
        // activity check.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPermissionResultReceiver);
        }

        super.onDestroyView();
    }

    /**
     * Finds every view and hides top-up, retry, reinvite, the send-message row and the summary, so
     * the screen starts with only close visible and later steps only reveal.
     */
    private void registerViews(View view) {
        mTextView_Title = (TextView) view.findViewById(R.id.tv_title);
        mTextView_Message = (TextView) view.findViewById(R.id.tv_message);
        mIcon = (ImageView) view.findViewById(R.id.iv_endCallIcon);

        mButton_Close = (ImageView) view.findViewById(R.id.btn_close);
        mButton_Credit = (ImageView) view.findViewById(R.id.btn_topup);
        mButton_Credit.setVisibility(View.GONE);
        mButton_Retry = (ImageView) view.findViewById(R.id.btn_retry);
        mButton_Retry.setVisibility(View.GONE);
        mButton_Reinvite = (ImageView) view.findViewById(R.id.btn_reinvite);
        mButton_Reinvite.setVisibility(View.GONE);
        mLayout_sendMessage = (RelativeLayout) view.findViewById(R.id.rl_sendButtons);
        mLayout_sendMessage.setVisibility(View.GONE);
        mButton_AudioMsg = (ImageView) view.findViewById(R.id.btn_send_audio);
        mButton_VideoMsg = (ImageView) view.findViewById(R.id.btn_send_video);

        mButton_Close.setOnClickListener(this);
        mButton_Credit.setOnClickListener(this);
        mButton_Retry.setOnClickListener(this);
        mButton_Reinvite.setOnClickListener(this);
        mButton_AudioMsg.setOnClickListener(this);
        mButton_VideoMsg.setOnClickListener(this);

        mLayoutSummary = (RelativeLayout) view.findViewById(R.id.rl_summary);
        mLayoutSummary.setVisibility(View.GONE);
        mTextView_CallDuration = (TextView) view.findViewById(R.id.tv_callDuration);
        mTextView_CreditUsed = (TextView) view.findViewById(R.id.tv_creditUsed);
        mTextView_Balance = (TextView) view.findViewById(R.id.tv_balance);

        mLocalCurrencyCostTextView = (TextView) view.findViewById(R.id.tv_creditUsed_local_currency);
        mLocalCurrencyBalanceTextView = (TextView) view.findViewById(R.id.tv_balance_local_currency);
    }

    /**
     * Cancelling through myCancel and then nulling mDestroyTimer means onResume, onClick and every
     * restart path find no timer afterwards.
     */
    private void clearViews() {
        mButton_Close = null;
        mButton_Credit = null;
        mButton_Retry = null;
        mButton_Reinvite = null;
        mButton_AudioMsg = null;
        mButton_VideoMsg = null;

        mIcon = null;
        mTextView_Title = null;
        mTextView_Message = null;
        mTextView_CallDuration = null;
        mTextView_CreditUsed = null;
        mTextView_Balance = null;
        mLayout_sendMessage = null;
        mLayoutSummary = null;

        if (mDestroyTimer != null) {
            mDestroyTimer.myCancel();
            mDestroyTimer = null;
        }
    }

    /**
     * Builds the picture request and the title name. With a known user, the picture lookup tries
     * the ELVAVO source and then either the SOCIAL source (when a social id exists) or native
     * contacts; with only a phone number it tries native contacts, with a landline icon as the
     * default image.
     */
    private void setUserProfile() {
        DBElvavoUser user = getElvavoUser();
        String name = null;

        ImageHolder imageHolder = new ImageHolder();
        imageHolder.jid = mJid;
        imageHolder.displayType = ImageDownloader.DisplayType.PROFILE;

        if (user != null) {
            if (!Strings.isNullOrEmpty(mSocialId)) {
                imageHolder.socialId = mSocialId;
                imageHolder.userTypeStack.add(ImageDownloader.UserType.ELVAVO);
                imageHolder.userTypeStack.add(ImageDownloader.UserType.SOCIAL);
            } else {
                imageHolder.userTypeStack.add(ImageDownloader.UserType.ELVAVO);
                imageHolder.userTypeStack.add(ImageDownloader.UserType.NATIVE);
            }

            name = user.getDisplayName();
        } else if (!Strings.isNullOrEmpty(mPhoneNumber)) {
            imageHolder.defaultImage = R.drawable.ico_landline;
            imageHolder.userTypeStack.add(ImageDownloader.UserType.NATIVE);
            // For a phone number, the number itself becomes the name only when it matches a native
            // contact; otherwise name stays null and the fallbacks below apply.
            DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getByPhoneNumber(mPhoneNumber);
            if (nativeContact != null) {
                imageHolder.contactId = nativeContact.getContactId();
                name = mPhoneNumber;
            }
        }

        // The stored user profile is the second source for the name, used for any call with a peer
        // id when the first lookup gave nothing.
        if (Strings.isNullOrEmpty(name) && mJid != null) {
            DBUserProfile userProfile = ManagedObjectFactory.UserProfile.getUserProfile(mJid);
            if (userProfile != null) {
                name = userProfile.getName();
            }
        }

        // Last resort: a peer id containing "@" shows the localized unknown text, otherwise the
        // raw phone number, which may itself be null or empty. Example: no peer id and a number
        // that matches no contact gives that number as the title.
        if (Strings.isNullOrEmpty(name)) {
            if (mJid != null && mJid.contains("@")) {
                name = getString(R.string.UNKNOWN);
            } else {
                name = mPhoneNumber;
            }
        }

        // The picture is drawn with rounded corners using the end-call radius from ImageRadius.
        ImageDownloader.getInstance().loadPicture(mIcon, imageHolder, new RoundedBitmapDisplayer(ImageRadius.EndCallIcon.getRadius(
                ApplicationClass.getInstance())));
        mTextView_Title.setText(name);
    }

    /**
     * A message resource id of -1 means the code has no message, leaving the text empty and
     * isCallFailed false. Otherwise, with logging on, the enum name and numeric code are appended
     * on a new line; with logging off, only failures get the numeric code in parentheses.
     */
    private void setMessage() {

        String message = "";
        if (mTerminateCodeEnum.getMessageResourcesId() != -1) {
            message = getString(mTerminateCodeEnum.getMessageResourcesId());
            if (Log.isLogEnabled()) {
                message += String.format("\n%s (%d)", mTerminateCodeEnum.name(), mTerminateCodeEnum
                        .getTerminateCode());
            } else if (mTerminateCodeEnum.isFailure()) {
                message += String.format("\n(%d)", mTerminateCodeEnum.getTerminateCode());
            }

            // Do not auto end this dialogue when failed, need to show extra information to user.
            isCallFailed = mTerminateCodeEnum.isFailure();
        }

        mTextView_Message.setText(message);
    }

    private void setSummary() {
        // The summary appears only for phone-number calls that lasted longer than zero.
        if (!Strings.isNullOrEmpty(mPhoneNumber) && mDuration > 0.0) {
            Log.d(DEBUG_TAG, "Show call summary");
            mLayoutSummary.setVisibility(View.VISIBLE);

            String duration = DateUtil.formatMillisClock(mDuration);

            // formatCreditAmounts returns one or two strings. The first fills the main cost field;
            // the optional second, wrapped by formatApproximate, fills the local-currency field,
            // which stays empty when absent. The balance below follows the same pattern.
            String[] creditUsed = RateTableManager.formatCreditAmounts(ApplicationClass.getInstance(), (float) mCreditUsed);

            final String creditUsedInUSD = creditUsed[0];

            String creditUsedInLocalCurrency = "";
            if (creditUsed.length >= 2) {
                creditUsedInLocalCurrency = RateTableManager.formatApproximate(creditUsed[1]);
            }
            // The balance shown is the approximate one from BalanceUtils, cast to float like the
            // cost.
            String[] balance = RateTableManager.formatCreditAmounts(ApplicationClass.getInstance(), (float) BalanceUtils.getApproximateBalance());

            String balanceInUSD = balance[0];

            String balanceInLocalCurrency = "";
            if (balance.length >= 2) {
                balanceInLocalCurrency = RateTableManager.formatApproximate(balance[1]);
            }

            mTextView_CallDuration.setText(duration);
            mTextView_CreditUsed.setText(creditUsedInUSD);
            mTextView_Balance.setText(balanceInUSD);

            mLocalCurrencyCostTextView.setText(creditUsedInLocalCurrency);
            mLocalCurrencyBalanceTextView.setText(balanceInLocalCurrency);
        } else {
            Log.d(DEBUG_TAG, "Is not an offnet call/ call not placed, will not show call summary");
        }

    }

    /**
     * The audio and video message row is offered only for calls to a peer, never for calls to a
     * phone number.
     */
    private void setMessageButtonVisibility() {
        if (Strings.isNullOrEmpty(mPhoneNumber)) {
            mLayout_sendMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * tempBtnCount counts the visible round buttons, starting at 1 for close. The first group of
     * codes can add top-up, codes not listed add retry and the message row check, and the reinvite
     * check below can add one more.
     */
    private void switchButtonVisibility() {
        int tempBtnCount = 1;

        switch (mTerminateCodeEnum) {
            case NO_ERROR:
            case UNDEFINED:
            // These codes never show retry; top-up appears only when the store menu item is
            // enabled in the configuration.
            case Payment_required:
                if (ConfigUtils.isStoreMenuItemEnabled()) {
                    // ++the btn display count for aligning UI
                    tempBtnCount++;
                    mButton_Credit.setVisibility(View.VISIBLE);
                }
                break;

            // These situations don't show the retry button
            // 1. Application not installed
            // 2. Application not installed but it's ElvavoUser
            // 3. Incoming call caller has gone
            // 4. User not found
            // 5. Incomplete number
            // 6. Service unavailable
            // 7. New Elvavo version is available
            // 8. Not an authorised number
            case Outgoing_call_Application_uninstalled:
            case Outgoing_call_Application_uninstalled_not_native:
            case Incoming_call_Caller_has_gone:
            case User_not_found:
            case Incomplete_number:
            case Service_unavailable:
            case New_Elvavo_version_is_available:
            case Not_an_authorised_number:
                break;

            default:
                setMessageButtonVisibility();
                mButton_Retry.setVisibility(View.VISIBLE);
                tempBtnCount++;
                break;

        }
        // if there's a case that has possibility to be an app RE-install, then we also allow user to
        // reinvite also, ex: application not installed
        // or there's no peer ID found
        if (mTerminateCodeEnum == TerminateCodeEnum.Outgoing_call_Application_uninstalled
                || Strings.isNullOrEmpty(mJid)) {
            mButton_Reinvite.setVisibility(View.VISIBLE);
            tempBtnCount++;
        }

        // Only with exactly two visible buttons does close get a right margin equal to one circle
        // button's width. Example: Payment_required with the store enabled and a non-empty peer id
        // gives 2, so close shifts; a default code with an empty peer id shows retry and reinvite
        // for 3, and the margins stay as laid out.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mButton_Close.getLayoutParams();
        if (tempBtnCount == 2) {
            final int rightMargin = (int) getResources().getDimension(R.dimen.end_call_call_circle_button_width);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin,
                    layoutParams.bottomMargin);
            mButton_Close.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click stops the auto-dismiss; paths that open a secondary dialog restart it through
        // myStart when that dialog is cancelled or closed.
        if (mDestroyTimer != null) {
            mDestroyTimer.myCancel();
        }

        if (v == mButton_Retry) {
            retryDial();
        } else if (v == mButton_Reinvite) {
            createInvitationDialog();
        } else if (v == mButton_Credit) {
            // Navigation to the credit store happens before dismiss; isAdded avoids dismissing a
            // fragment that is already removed.
            earnCredit();
            if (isAdded()) {
                dismiss();
            }
        } else if (v == mButton_VideoMsg) {
            sendVideoMsg();
        } else if (v == mButton_AudioMsg) {
            // Code 502 comes back through mPermissionResultReceiver, which opens the voice mail
            // recorder only if the permission was granted. The activity is cast to MainActivity,
            // so this screen must be hosted there.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).requestAppPermissions(PermissionRequestAction.RecordAudio,
                        502);
            }
        } else {
            Log.d(DEBUG_TAG, "Click any space, just dismiss");
            if (isAdded()) {
                dismiss();
            }
        }
    }

    /**
     * A non-empty phone number redials through the phone network; otherwise the call goes to the
     * peer id together with the social id.
     */
    private void retryDial() {
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            // Retry with PSTN call
            CallManager.getInstance().offNetCallToPhoneNumber(mPhoneNumber, mJid, true);
        } else {
            // Retry with voip call
            CallManager.getInstance().onNetCallToUserWithJID(mJid, mSocialId, true);
        }

    }

    private void earnCredit() {
        // Opens the credit section of the in-app store through ElvavoURLSpan's in-app link
        // handling.
        final String target = "inapp://store#credit";
        ElvavoURLSpan.doInApp(target);
    }

    /**
     * Its only caller is the granted-permission broadcast for code 502. The social network label
     * is passed only when a social id exists. Closing the recorder restarts the timer, and a
     * recorded message is reported through onMessageSent as sent audio.
     */
    private void sendVoiceMail() {

        if (Strings.isNullOrEmpty(mJid)) {
            Log.e(DEBUG_TAG, "no Jid. Cannot send voice mail");

        } else {

            if (getActivity() != null) {
                AudioRecordDialog audioRecodeDialog = new AudioRecordDialog(getActivity(), mJid, mSocialId,
                                Strings.isNullOrEmpty(mSocialId) ? null : "Facebook");
                audioRecodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        boolean isAudioRecorded = ((AudioRecordDialog) dialog).getIsRecorded();
                        if (isAudioRecorded) {
                            onMessageSent(true, true);
                        }
                        if (mDestroyTimer != null) {
                            mDestroyTimer.myStart();
                        }
                    }
                });
                audioRecodeDialog.show();
            }
            Log.d(DEBUG_TAG, "Going to open chat room for sendMsg");
        }
    }

    private void sendVideoMsg() {
        // When the phone is not busy, the user picks camera or library; when busy, the gallery
        // picker opens directly and the camera is not offered.
        if (!CallManager.getInstance().isPhoneBusy()) {
            showVideoOption();
        } else {
            if (getActivity() != null) {
                GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                        GoogleAnalyticsEventCatagories.Chat.SingleEvents.VideoShareGallery, 1);
            }

            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType("video/*");
            startActivityForResult(gallery, 120);
        }
    }

    /**
     * The request code extra defaults to -1 and the result to false, so a broadcast missing its
     * extras does nothing. A granted 501 leads to the video recorder and a granted 502 to voice
     * mail; other codes are ignored.
     */
    private BroadcastReceiver mPermissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            final boolean permissionsGranted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if (permissionsGranted) {
                switch (requestCode) {
                    case 501:
                        takeVideo();
                        break;

                    case 502:
                        sendVoiceMail();
                        break;
                }
            }
        }
    };

    /**
     * Item index 0 is camera and 1 is library, matching the order of the item array. Camera asks
     * for permission with code 501; library starts the gallery picker with request code 120, which
     * onActivityResult handles. Cancelling the chooser restarts the timer.
     */
    private void showVideoOption() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getActivity(),
                    R.string.SELECT_ACTION, 0, 0);

            String[] item = {getActivity().getString(R.string.ss_camera),
                    getActivity().getString(R.string.ss_photo_library)};
            builder.setItems(item, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                                    GoogleAnalyticsEventCatagories.Chat.SingleEvents.VideoShareCamera, 1);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).requestAppPermissions(PermissionRequestAction.UseCamera,
                                        501);
                            }
                            break;

                        case 1:
                            GoogleAnalyticsManager.getGoogleAnalyticsManager(getActivity()).sendEvent(
                                    GoogleAnalyticsEventCatagories.Chat.SingleEvents.VideoShareGallery, 1);
                            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                            gallery.setType("video/*");
                            startActivityForResult(gallery, 120);
                            break;
                    }
                    dialog.dismiss();
                }

            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mDestroyTimer != null) {
                        mDestroyTimer.myStart();
                    }

                }
            });
            builder.show();
        }
    }

    /**
     * Returns early if the fragment is detached. The recorder is launched with this fragment, so
     * its result returns to onActivityResult here. Without a camera an alert is shown and the
     * timer restarted, since no result will follow.
     */
    private void takeVideo() {
        FragmentActivity activtiy = getActivity();
        if (activtiy == null) {
            Log.w("Chatroom fragment has been released from activity.");
            return;
        }

        if (VideoCameraHelper.hasCamera(activtiy)) {
            VideoCameraHelper.launchVideoRecorder(activtiy, this);
        } else {
            AlertDialog.Builder dialog = ElvavoDialogFactory.createOkDialogBuilder(activtiy,
                    R.string.reminder, R.string.CAMERA_NONE_AVAILABLE);

            if (dialog == null) {
                Log.e("Cannot create alert dialog!");
            } else {
                dialog.create().show();
            }

            if (mDestroyTimer != null) {
                mDestroyTimer.myStart();
            }
        }
    }

    /**
     * Shows the SMS and email choices in a plain ListView inside an alert dialog. Cancelling
     * restarts the timer; choosing a row dismisses the dialog and hands the matching
     * InvitationType to sendInvitation.
     */
    private void createInvitationDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder invitationDialog = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());
            if (invitationDialog == null) {
                Log.e("Cannot create invitationDialog!!!");
            } else {
                invitationDialog.setTitle(R.string.ss_invite_via);

                final ListView invitationOptionListView = new ListView(getActivity());
                invitationOptionListView.setCacheColorHint(0);
                invitationDialog.setView(invitationOptionListView);
                CustomInvitationAdapter adapter = new CustomInvitationAdapter(getActivity(), android.R.layout.simple_list_item_1);

                // The divider is one density-independent pixel: 1 times the display density,
                // truncated, so density 2.75 gives 2 pixels.
                final int dividerHeight = (int) (1 * adapter.getDeviceScale());
                invitationOptionListView.setDividerHeight(dividerHeight);

                invitationOptionListView.setAdapter(adapter);
                mInvitationOptionDialog = invitationDialog.create();
                mInvitationOptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mDestroyTimer != null) {
                            mDestroyTimer.myStart();
                        }

                    }
                });

                invitationOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int selectedInvitationType, long arg3) {
                        mInvitationOptionDialog.dismiss();
                        // The row position is used as an index into values(), which matches
                        // because the adapter lists InvitationType.values() in the same order.
                        sendInvitation(InvitationType.values()[selectedInvitationType]);
                    }
                });

                mInvitationOptionDialog.show();
            }
        }
    }

    private void sendInvitation(InvitationType type) {
        if (getActivity() != null) {
            // A toast shows the constant's name before the invitation intent starts.
            Toast.makeText(getActivity(), type.name(), Toast.LENGTH_LONG).show();
        }

        switch (type) {
            case SMS:
                sendInvitationBySMS();
                break;

            case Email:
                sendInvitationByMail();
                break;

            default:
                dismiss();
                break;
        }
    }

    /**
     * Looks up the contact's email addresses through the phone number, falling back to the number
     * stored for the peer id.
     */
    private void sendInvitationByMail() {

        String phoneNumber = mPhoneNumber;
        if (phoneNumber == null) {
            phoneNumber = ManagedObjectFactory.ElvavoUser.getPhoneNumberByJid(mJid);
        }

        List<String> userMailAddress = null;

        DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getByPhoneNumber(phoneNumber);
        if (nativeContact != null) {
            NativeContactDisplayInfo userInfo = NativeContactHelper.getInfoForContactIdWithOutImage(nativeContact
                    .getContactId());
            userMailAddress = userInfo.getEmailAddress();
        }

        try {
            // Each address is followed by a comma, so two addresses A and B give "A,B,", and the
            // result is used as the mailto recipient; with none found the recipient is empty and
            // the user fills it in.
            StringBuilder mailListBuilder = new StringBuilder();
            if (userMailAddress != null) {
                for (String email : userMailAddress) {
                    mailListBuilder.append(email);
                    mailListBuilder.append(",");
                }
            }
            if (getActivity() != null) {
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                        mailListBuilder.toString(), null));
                String subject = getString(R.string.elvavo_right_now);
                String body = String.format(getActivity().getResources().getString(R.string.ss_hi_i_am),
                        ApplicationClass.getInstance().getString(R.string.conf_company_mobile_url));

                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                // A chooser lets the user pick the mail app. Any exception while building or
                // launching the intent is logged and the timer restarted, so the screen can still
                // close itself.
                getActivity().startActivity(Intent.createChooser(mailIntent, getString(R.string.ss_invite_friends)));
            }
        } catch (Exception e) {
            Log.e("Unable to send Mail invitation to friend");
            if (mDestroyTimer != null) {
                mDestroyTimer.myStart();
            }
        }
    }

    private void sendInvitationBySMS() {

        String phoneNumber = mPhoneNumber;
        if (phoneNumber == null) {
            phoneNumber = ManagedObjectFactory.ElvavoUser.getPhoneNumberByJid(mJid);
        }

        DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getByPhoneNumber(phoneNumber);

        if (getActivity() != null) {
            FragmentActivity activity = getActivity();
            // The number is passed to the SMS helper only when it matches a native contact;
            // otherwise null is passed.
            PhoneUtil.inviteFriendsBySMS(activity, nativeContact == null ? null : phoneNumber);
        }
    }

    private DBElvavoUser getElvavoUser() {
        // A null or empty peer id skips the database lookup and returns null.
        return Strings.isNullOrEmpty(mJid) ? null : ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(mJid);
    }

    /**
     * Source order: a Facebook social contact for the social id, then the Elvavo user record (its
     * contact id as a string), then the stored chat participant for the id.
     */
    public ElvavoChatMember getElvavoChatMember() {
        ElvavoChatMember chatMember;

        if (!Strings.isNullOrEmpty(mSocialId)) {
            DBSocialContact socialContact = ManagedObjectFactory.SocialContact.getSocialContact(mSocialId,
                    SocialNetworkType.FACEBOOK);

            if (socialContact != null) {
                chatMember = new ElvavoChatMember(mJid, mSocialId, ElvavoChatType.FACEBOOK,
                        socialContact.getName());
                return chatMember;
            }
        }

        DBElvavoUser elvavoUser = getElvavoUser();
        if (elvavoUser != null) {
            // A known user becomes a native chat member keyed by its contact id as a string and
            // shown with its display name.
            chatMember = new ElvavoChatMember(mJid, String.valueOf(elvavoUser.getContactId()), ElvavoChatType.NATIVE,
                    elvavoUser.getDisplayName());
        } else {
            // With no known user, the stored participant for the peer id is looked up as native
            // type and converted with fromDB.
            DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(mJid,
                    ElvavoChatType.NATIVE, true);
            chatMember = ElvavoChatMember.fromDB(participant);
        }

        return chatMember;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "onActivityResult");
        // Only successful results are handled here; cancelled results and unknown request codes
        // fall through to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 112:
                // 112 and 114 are camera results parsed by VideoCameraHelper; a null result shows
                // a generic error toast and stops.
                case 114: {
                    if (getActivity() != null) {
                        VideoCameraHelper.CameraHelperResult result = VideoCameraHelper.processActivityResult(getActivity(), requestCode,
                                resultCode, data);
                        if (result == null) {
                            Log.e("Got null data!!!");
                            Toast.makeText(getActivity(), getResources().getString(R.string.ERROR), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        final int videoSource = result.getVideoSource();
                        final Bitmap thumbnail = result.getVideoThumbnail();

                        // A video source of 0 makes the chat room ask about compression before
                        // sending; other sources send without asking.
                        boolean isAskCompress = (videoSource == 0);
                        final String filePath = result.getVideoPath();
                        final long videoDuration = (long) result.getVideoDuration();

                        sendVideoMsgToChatRoom(filePath, thumbnail, videoDuration, isAskCompress);
                    }
                }
                return;

                // 120 is the gallery pick started by showVideoOption or sendVideoMsg. The returned
                // URI is resolved to a file path, and only files typed as video are sent; anything
                // else shows the unsupported-file dialog.
                case 120: {
                    Log.d(DEBUG_TAG, "Resuming from Gallery Intent");
                    if (data == null) {
                        Log.e("Got null data!!!");
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.ERROR), Toast.LENGTH_LONG)
                                    .show();
                        }
                        return;
                    }

                    Uri originalUri = data.getData();
                    if (originalUri != null) {

                        String mediaFilePath = getPath(originalUri);
                        if (mediaFilePath == null) {
                            Log.e(DEBUG_TAG, "Returned path is null");
                            return;
                        }
                        File mediaFile = new File(mediaFilePath);
                        FileUtil.FileType mediaFileType = FileUtil.getFileType(mediaFile);

                        switch (mediaFileType) {
                            case Video:
                                String videoFilePath = mediaFile.getAbsolutePath();
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFilePath,
                                        MediaStore.Video.Thumbnails.MINI_KIND);

                                // A null thumbnail is treated as a corrupt or unsupported video
                                // and stops the send.
                                if (thumb == null) {
                                    Log.e(DEBUG_TAG,
                                            "Returned file is corrupt OR in a unsupported format !! Cancelling send");
                                    showUnsupportedFileDialog();
                                    return;
                                } else {
                                    // Portrait frames (taller than wide) are cropped to
                                    // smaller-by-larger dimensions, and landscape or square frames
                                    // to larger-by-smaller, so the thumbnail keeps its
                                    // orientation.
                                    if (thumb.getHeight() > thumb.getWidth()) {
                                        thumb = ThumbnailUtils.extractThumbnail(thumb,
                                                VideoCameraHelper.THUMBNAIL_SMALLER_DIM,
                                                VideoCameraHelper.THUMBNAIL_LARGER_DIM);
                                    } else {
                                        thumb = ThumbnailUtils.extractThumbnail(thumb,
                                                VideoCameraHelper.THUMBNAIL_LARGER_DIM,
                                                VideoCameraHelper.THUMBNAIL_SMALLER_DIM);
                                    }
                                }

                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(videoFilePath);
                                // The duration metadata is milliseconds as text; it is divided by
                                // 1000 and truncated to whole seconds, so "61500" gives 61.
                                // Missing metadata leaves the duration at 0.
                                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                try {
                                    retriever.release();
                                } catch (IOException e) {
                                    Log.w("Cannot release the retriever: " + e);
                                }
                                Long duration = 0L;
                                if (time != null) {
                                    duration = Long.parseLong(time) / 1000L;
                                }
                                Log.d(DEBUG_TAG, "Duration of media File: " + duration);

                                // Gallery videos always ask about compression, unlike camera
                                // videos, where the source decides.
                                sendVideoMsgToChatRoom(mediaFile.getAbsolutePath(), thumb, duration, true);

                                return;
                            default:
                                showUnsupportedFileDialog();
                                return;
                        }
                    }
                }
                return;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the content URI to a file path through PictureCameraHelper; a null result makes the
     * gallery branch log and return.
     */
    private String getPath(Uri uri) {
        return PictureCameraHelper.getRealPathFromUri(ApplicationClass.getInstance(), uri);
    }

    /**
     * Rebuilt before each send from the member chosen by getElvavoChatMember, so mChatRoom targets
     * the peer of this call.
     */
    private void setElvavoChatRoom() {
        ElvavoChatMember member = getElvavoChatMember();
        mChatRoom = ElvavoChatRoom.createChatRoom(member);
    }

    private void sendVideoMsgToChatRoom(String filePath, Bitmap videoThumbnail, long videoDuration,
                                        boolean isAskCompress) {
        setElvavoChatRoom();

        // A null path, a missing file or a file over the limit each stop the send; only the
        // over-limit case tells the user.
        if (filePath != null) {
            File storeVideo = new File(filePath);
            Log.d(DEBUG_TAG, filePath);
            long fileSize = storeVideo.length();

            // Maximum size is 200 MB
            if (fileSize > 209715200L) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(
                            activity, activity.getResources().getString(R.string.reminder),
                            activity.getResources().getString(R.string.video_exceed_max_msg,
                                    200));

                    if (builder == null) {
                        Log.e("Cannot create dialog!");
                    } else {
                        builder.create().show();
                    }
                }
            } else if (storeVideo.exists()) {
                final String fileSizeFormatted = FileUtil.formatFileSize(fileSize);

                String.format(getResources().getString(R.string.file_sharing_file_size_notifaction), fileSizeFormatted);

                if (getActivity() != null) {
                    ApplicationClass appCon = ApplicationClass.getInstance();
                    MediaProgressListener ipl = new MediaProgressListener(appCon);
                    // Maintain a reference to the view for Progress Bar that will be needed to update the progress
                    ipl.bindView(new ProgressBar(appCon));
                    // The listener's onStarted marks the fragment as sending, so the auto-dismiss
                    // waits for the upload. The duration is narrowed to int for the call.
                    mChatRoom.sendVideo(storeVideo, videoThumbnail, (int) videoDuration, isAskCompress, true, ipl,
                            null);
                }

            } else {
                Log.e(DEBUG_TAG, "File does not exist");
            }
        } else {
            Log.e(DEBUG_TAG, "Error retrieving returned Data. String extra is null");
        }
    }

    /**
     * Chooses the audio-sent, video-sent or generic error text. A toast is posted only for
     * non-audio results, through runOnUiThread, so it shows on the main thread whatever thread
     * calls this.
     */
    private void onMessageSent(final boolean success, final boolean isAudio) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        final int message = success ? (isAudio ? R.string.AUDIO_SENT : R.string.VIDEO_SENT) : R.string.error_generic;

        if (mainActivity != null && !isAudio) {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shared by the gallery path for files that are not video and for videos that yield no
     * thumbnail.
     */
    private void showUnsupportedFileDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder dialog = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.ERROR, R.string.CHATROOM_UNSUPPORTED_FILE);

            if (dialog == null) {
                Log.e("Cannot make dialog!");
            } else {
                dialog.create().show();
            }
        }
    }

    /**
     * Adapter for the invitation list: one row per InvitationType, each a text view from the given
     * layout, sized by display density.
     */
    protected class CustomInvitationAdapter extends BaseAdapter {
        private double mScale = 0;
        private Context mContext = null;
        private int mLayout = 0;

        /**
         * The density is read once here and reused for every row height.
         */
        public CustomInvitationAdapter(Context context, int layout) {
            super();
            mLayout = layout;
            mContext = context;
            mScale = getDeviceScale();
        }

        @Override
        public int getCount() {
            return InvitationType.values().length;
        }

        @Override
        public InvitationType getItem(int position) {
            return InvitationType.values()[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler relies on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder = null;

            // New rows are sized to 45 times the density in pixels, such as 135 at density 3.0,
            // with text size 20 sp, and keep their holder in the tag; recycled rows reuse that
            // holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // The layout's root must be a TextView, since it is cast directly into the holder.
                // Inflating with a null parent is why layout params are set explicitly below.
                convertView = inflater.inflate(mLayout, null);
                holder = new Holder();
                holder.tv = (TextView) convertView;
                int height = (int) (45 * mScale);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, height);
                holder.tv.setLayoutParams(layoutParams);
                holder.tv.setTextSize(20);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }
            // Text is set only for positions within the enum's range.
            if (holder != null && this.getCount() > position) {
                holder.tv.setText(getItem(position).mResId);
            }

            return convertView;
        }

        /**
         * Also used by createInvitationDialog for the divider height.
         */
        public double getDeviceScale() {
            AndroidSystemInfo systemInfo = new AndroidSystemInfo();
            return systemInfo.getDisplayDensity();
        }

        private class Holder {
            TextView tv;
        }
    }

    /**
     * Countdown that dismisses the screen when it ends; myStart and myCancel wrap start and cancel
     * and keep isRunning in step.
     */
    private class DestroyTimer extends CountDownTimer {

        private boolean isRunning = false;

        public DestroyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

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
        }

        @Override
        public void onFinish() {
            // rely on the DestroyTimer to selfDestroy
            Log.d(DEBUG_TAG, "timer finish, dismiss EndCallDialogFragment");
            isRunning = false;
            // Dismisses only when the dialog is visible and resumed and no upload is running.
            // Otherwise the screen stays open, and onResume starts the timer again unless the call
            // failed.
            if (isVisible() && isResumed()) {
                if (!mIsSendingMessage) {
                    dismiss();
                } else {
                    Log.d(DEBUG_TAG, "Is sending message, will destroy EndCallDialogFragment when sending finish");
                }
            } else {
                Log.d(DEBUG_TAG,
                        "Current EndCallDialogFragment is not visible, will start destroy timer again at next \"onResume()\"");
            }
        }

    }

    /**
     * Receives upload callbacks for a video sent from this screen. It holds the fragment and the
     * progress bar only weakly, so it does not keep them alive after the screen closes, and its
     * callbacks set or clear mIsSendingMessage.
     */
    private class MediaProgressListener implements ProgressListener {
        long fileSize = 0;
        int transferred = 0;
        String filePath;
        WeakReference<ProgressBar> progressBarRef;
        WeakReference<EndCallDialogFragment> fragmentRef;
        private final Context context;

        public MediaProgressListener(Context con) {
            context = con;
            fragmentRef = new WeakReference<>(EndCallDialogFragment.this);
        }

        public void bindView(ProgressBar progressBar) {
            Log.d(DEBUG_TAG, "Binding progress Listener");
            // The bar is seeded with the last percentage, so a newly bound bar shows the progress
            // already made.
            progressBar.setProgress(transferred);
            progressBarRef = new WeakReference<>(progressBar);
        }

        @Override
        public void onProgress(long bytesTransferred) {
            // update progress bar
            if (progressBarRef != null) {
                ProgressBar progressBar = progressBarRef.get();
                if (progressBar != null) {
                    // Progress is a whole percentage of the size given to onStarted; 2500000 of
                    // 10000000 bytes gives 25. Before onStarted the size is 0 and updates are
                    // skipped; a zero byte count is shown as 1 so the bar visibly begins.
                    if (fileSize != 0) {
                        int progress = (int) ((bytesTransferred / (double) fileSize) * 100);
                        if (bytesTransferred == 0) {
                            // Show some progress when transfer initiates
                            progress = 1;
                        }
                        Log.d("progress", " " + String.valueOf(progress));
                        progressBar.setProgress(progress);
                        transferred = progress;
                    }
                }
            }
        }

        @Override
        public void onFailed(int code, String url, String localPath) {

            // Clears the sending flag so the next timer finish can dismiss, then reports through
            // onMessageSent.
            EndCallDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.mIsSendingMessage = false;
                fragment.onMessageSent(true, false);
            }
        }

        @Override
        public void onError(int code, String message) {
            // Records an upload-failure analytics event, clears the sending flag and reports a
            // failed video send.
            GoogleAnalyticsManager gaManager = GoogleAnalyticsManager.getGoogleAnalyticsManager(context);
            if (gaManager != null) {
                gaManager.sendEvent(GoogleAnalyticsEventCatagories.FileSharing.SingleEvents.FileUploadFailure,
                        1L);
            }
            Log.d(DEBUG_TAG, "Send file: " + message);
            EndCallDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.mIsSendingMessage = false;
                fragment.onMessageSent(false, false);
            }
        }

        @Override
        public void onStarted(String filePath, long fileSize) {
            // Stores the path and total size used for percentages, and marks the fragment as
            // sending, so the auto-dismiss holds off until a failure or error callback clears the
            // flag.
            this.filePath = filePath;
            this.fileSize = fileSize;

            EndCallDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.mIsSendingMessage = true;
            }
        }
    }
}
