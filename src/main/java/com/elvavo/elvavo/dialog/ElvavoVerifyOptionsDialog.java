/*
 * Offers the user a choice of phone-number verification methods (SMS, or IVR when enabled by
 * config) and an optional confirmation page, then reports the outcome through Callback. show()
 * adds the fragment and sets shown, onActivityCreated hides the window and waits for the first
 * layout, and initUI then picks the starting page; switchPage animates between the two pages and
 * resizes the root to the new page's measured height. While shown, a broadcast receiver re-checks
 * whether a phone or VoIP call is active and closes the dialog if so. The dialog cannot be
 * cancelled by back or outside touch, so it closes only through its buttons or that call check.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.management.messages.enums.ValidationType;

/**
 *     Dialog with two layers. Different layers with different options to verify phone number.
 *     First Page (Layer 0) - Allow user to choose verification type.
 *     Second Page (Layer 1) - A confirmation to keep verification type.
 */

public class ElvavoVerifyOptionsDialog extends DialogFragment {

    /**
     * Serves both as the log tag and as the fragment tag that show() uses to find and replace an
     * earlier instance.
     */
    private static final String TAG = ElvavoVerifyOptionsDialog.class.getSimpleName();

    /**
     * Set in onCreateDialog from getActivity(); used to register and unregister the receiver and
     * to build main-looper handlers, so it is null until the dialog has been created.
     */
    private Context mContext;
    private FragmentManager mFragmentManager;

    private Callback mCallback;

    private Dialog mDialog;

    private ViewGroup rootView;
    private ViewGroup chooseActionPage;
    private ViewGroup confirmActionPage;
    /**
     * Page currently on screen; null until the first switchPage reaches step 2, and switchPage
     * uses that null to show the first page instantly instead of animating.
     */
    private ViewGroup selectedPage;

    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    /**
     * When set, initUI opens straight on the confirmation page, and cancelling there closes the
     * dialog instead of returning to the choice page.
     */
    private ValidationType requiredValidationType = null;
    private ValidationType selectedValidationType = null;

    private String mCallCode = null;
    private String mPhoneNumber = null;

    private String mChooseActionMessage = null;

    private boolean mDismissWhenUrgentNeedEnabled = true;
    /**
     * Set by show() and cleared in onDismiss; onActivityCreated builds the pages only when it is
     * true, so the dialog must be opened through show() to get any content.
     */
    private boolean shown = false;
    /**
     * Each flag decides whether tapping that method goes to the confirmation page (true) or closes
     * the dialog and reports the choice at once (false).
     */
    private boolean mSmsVerifyConfirmationEnabled = true;
    private boolean mIvrVerifyConfirmationEnabled = true;
    private boolean mMtVerifyConfirmationEnabled = true;

    /**
     * Registered in onActivityCreated for the call-session UI action; set to null whenever it was
     * not registered so onDestroyView skips unregistering it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (needUrgentDismiss()) {
                Log.i(TAG, "Dismiss dialog due to urgent reason");
                dismiss();
            }
        }
    };

    public void setCallCode(String callCode) {
        this.mCallCode = callCode;
    }

    public void setPhoneNumber(String number) {
        this.mPhoneNumber = number;
    }

    public void setRequiredValidationType(ValidationType type) {
        requiredValidationType = type;
    }

    /**
     * Must be set before show(); with a null manager show() throws inside its try, logs the error
     * and leaves shown false.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    /**
     * True only when urgent dismissal is enabled and a phone (GSM) or VoIP call is going on.
     */
    private boolean needUrgentDismiss() {
        // Falls back to the application instance when the fragment is not attached, so the check
        // also works from the receiver after detachment.
        boolean result = false;

        if (mDismissWhenUrgentNeedEnabled) {
            Context context = getActivity() != null ? getActivity() : ApplicationClass.getInstance();
            if (CallHelper.isPhoneCallActive(context) || CallHelper.isCallInProgress()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();

        mDialog = ElvavoDialogFactory.createLayoutDialog(mContext, R.layout.elvavo_verify_dialog);

        // Init views
        rootView = (ViewGroup) mDialog.findViewById(R.id.root_view);
        // Both pages are looked up under the root view and are later measured to size it.
        chooseActionPage = (ViewGroup) rootView.findViewById(R.id.page_choose_action);
        confirmActionPage = (ViewGroup) rootView.findViewById(R.id.page_confirm_action);

        // Init animations
        fadeInAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        // Fades are 100 ms, the same as the delay the page-switch methods wait before calling
        // switchPage.
        fadeInAnim.setDuration(100);

        fadeOutAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        fadeOutAnim.setDuration(100);

        // Return dialog
        return mDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With cancelling off, back presses and outside touches do nothing, so only the buttons or
        // the urgent-dismiss path close the dialog.
        setCancelable(false);

        // Uncancelable and dismiss if necessary
        if (mDismissWhenUrgentNeedEnabled) {
            if (needUrgentDismiss()) {
                Log.i(TAG, "Dismiss dialog due to urgent reason");
                // Cleared because the receiver was never registered on this path, so onDestroyView
                // must not unregister it.
                mBroadcastReceiver = null;
                dismiss();
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("action_update_call_session_ui");
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        } else {
            mBroadcastReceiver = null;
        }

        if (shown) {
            // Hide dialog before data ready
            mDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);

            // Disable all pages at the beginning
            setPageEnabled(chooseActionPage, false);
            setPageEnabled(confirmActionPage, false);

            // Pages have no measured height until the first layout pass, and switchPage sizes the
            // root from it; the wrapper removes itself so initUI runs only once.
            SingleGlobalLayoutListener singleGlobalLayoutListener = new SingleGlobalLayoutListener(
                    rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    initUI();
                }
            });
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(singleGlobalLayoutListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering a receiver that is no longer registered throws; the exception is swallowed
        // and the reference dropped.
        if (mBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception ex) {
                mBroadcastReceiver = null;
            }
        }
    }

    private void initUI() {
        if (requiredValidationType != null) {
            selectedValidationType = requiredValidationType;

            switchToConfirmActionPage();
        } else {
            switchToChooseActionPage();
        }
    }

    /**
     * The shown flag stops a second show while open; any fragment already under TAG is removed
     * first so two copies never stack. Errors such as a state-loss exception from show() are
     * logged and leave shown false.
     */
    public void show() {
        boolean showing = shown;
        try {
            if (!showing) {
                Fragment prev = mFragmentManager.findFragmentByTag(TAG);
                if (null != prev) {
                    if (prev instanceof ElvavoVerifyOptionsDialog) {
                        ((ElvavoVerifyOptionsDialog) prev).dismissAllowingStateLoss();
                    } else {
                        mFragmentManager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                }

                this.show(mFragmentManager, TAG);
                shown = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    public boolean isShowing() {
        return shown;
    }

    @Override
    public void dismiss() {
        // Prefers the fragment's own context, falling back to the main activity if it is not
        // finishing; with neither, nothing happens. The work is posted to the main looper, so
        // callers that report through Callback right after dismiss() run before the dialog
        // actually closes.
        Context context = mContext;
        MainActivity activity = MainActivity.getInstance();

        if (context == null && activity != null && !activity.isFinishing()) {
            context = activity;
        }

        if (context != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != mDialog) {
                        try {
                            // Closing the Dialog reaches onDismiss, which clears shown.
                            mDialog.dismiss();
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to dismiss dialog!", ex);
                        }
                    }

                    if (null != mFragmentManager) {
                        try {
                            // State loss is allowed so removal still works after the activity has
                            // saved its state.
                            mFragmentManager.beginTransaction().remove(ElvavoVerifyOptionsDialog.this).commitAllowingStateLoss();
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to remove dialog!", ex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setSmsVerifyConfirmationEnabled(boolean enabled) {
        this.mSmsVerifyConfirmationEnabled = enabled;
    }

    public boolean isSmsVerifyConfirmationEnabled() {
        return this.mSmsVerifyConfirmationEnabled;
    }

    public void setIvrVerifyConfirmationEnabled(boolean enabled) {
        this.mIvrVerifyConfirmationEnabled = enabled;
    }

    public boolean isIvrVerifyConfirmationEnabled() {
        return this.mIvrVerifyConfirmationEnabled;
    }

    public void setChooseActionMessage(String message) {
        this.mChooseActionMessage = message;
    }

    /**
     * Rebuilds labels, counts and listeners on every entry, so returning from the confirmation
     * page shows current remaining counts; the previous page is disabled first and the visual
     * switch follows 100 ms later.
     */
    private void switchToChooseActionPage() {
        if (null != chooseActionPage) {
            // Disable selected page at beginning
            setPageEnabled(selectedPage, false);

            TextView titleView = (TextView) chooseActionPage.findViewById(R.id.title);

            Button smsBtn = (Button) chooseActionPage.findViewById(R.id.btn_sms);
            Button ivrBtn = (Button) chooseActionPage.findViewById(R.id.btn_ivr);
            Button cancelBtn = (Button) chooseActionPage.findViewById(R.id.btn_close);

            if (null != mChooseActionMessage) {
                titleView.setText(mChooseActionMessage);
            }

            smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the page before acting stops a second tap from firing another
                    // selection.
                    setPageEnabled(chooseActionPage, false);

                    selectedValidationType = ValidationType.SMS;

                    if (isSmsVerifyConfirmationEnabled()) {
                        switchToConfirmActionPage();
                    } else {
                        dismiss();

                        if (mCallback != null) {
                            mCallback.onSelect(selectedValidationType);
                        }
                    }
                }
            });

            // With counting by request on, the label gets a suffix and a count of 0 disables the
            // button, for example "(0)" with the button dimmed; with it off there is no suffix and
            // the button is always enabled.
            int smsCount = SettingUtil.getSmsVerifyRemainingCount();
            String smsVerifyText = getString(R.string.VERIFICATION_SMS);
            if (ConfigUtils.isVerifyCodeCountByRequest()) {
                smsVerifyText = smsVerifyText + " (" + smsCount + ")";
            }
            smsBtn.setText(smsVerifyText);
            setButtonEnabled(smsBtn, !ConfigUtils.isVerifyCodeCountByRequest() || smsCount > 0);

            if (ConfigUtils.isIvrVerificationEnabled()) {
                ivrBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setPageEnabled(chooseActionPage, false);

                        selectedValidationType = ValidationType.IVR;

                        if (isIvrVerifyConfirmationEnabled()) {
                            switchToConfirmActionPage();
                        } else {
                            dismiss();

                            if (mCallback != null) {
                                mCallback.onSelect(selectedValidationType);
                            }
                        }
                    }
                });
                ivrBtn.setVisibility(View.VISIBLE);

                int ivrCount = SettingUtil.getIvrVerifyRemainingCount();

                String ivrVerifyText = getString(R.string.VERIFICATION_PHONE_CALL);
                if (ConfigUtils.isVerifyCodeCountByRequest()) {
                    ivrVerifyText = ivrVerifyText + " (" + ivrCount + ")";
                }
                ivrBtn.setText(ivrVerifyText);
                setButtonEnabled(ivrBtn, !ConfigUtils.isVerifyCodeCountByRequest() || ivrCount > 0);
            } else {
                // Listener, visibility and text are reset so a hidden IVR button cannot be tapped
                // and carries no stale count.
                ivrBtn.setOnClickListener(null);
                ivrBtn.setVisibility(View.GONE);
                ivrBtn.setText(R.string.VERIFICATION_PHONE_CALL);
            }

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPageEnabled(chooseActionPage, false);
                    dismiss();

                    if (mCallback != null) {
                        mCallback.onCancel();
                    }
                }
            });
            setButtonEnabled(cancelBtn, true);

            Handler handler = new Handler(mContext.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchPage(chooseActionPage);
                }
            }, 100);
        }
    }

    /**
     * Does nothing unless a method has been selected, since the title and button text depend on
     * it.
     */
    private void switchToConfirmActionPage() {
        if (null != confirmActionPage && selectedValidationType != null) {
            // Disable selected page at beginning
            setPageEnabled(selectedPage, false);

            TextView titleView = (TextView) confirmActionPage.findViewById(R.id.title);
            Button okBtn = (Button) confirmActionPage.findViewById(R.id.btn_ok);
            Button cancelBtn = (Button) confirmActionPage.findViewById(R.id.btn_close);

            // Joins call code and number without a separator, for example "44" and "7000" give
            // "447000"; if both are empty the localized unknown text is shown instead.
            String phoneNumber = "";

            if (!TextUtils.isEmpty(mCallCode)) {
                phoneNumber += mCallCode;
            }

            if (!TextUtils.isEmpty(mPhoneNumber)) {
                phoneNumber += mPhoneNumber;
            }

            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = getString(R.string.UNKNOWN);
            }

            // Types not covered here leave the title empty, which hides the title view below.
            String title = "";
            switch (selectedValidationType) {
                case SMS:
                    title = getString(R.string.PHONENUMBER_VERTIFICATION, phoneNumber);
                    break;
                case IVR:
                    title = getString(R.string.ELVAVO_CALL_NUMBER, phoneNumber);
                    break;
                case MT:
                    title = getString(R.string.PHONENUMBER_VERTIFICATION_CALL_IN, phoneNumber);
                    break;
            }

            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPageEnabled(confirmActionPage, false);
                    dismiss();

                    if (mCallback != null) {
                        mCallback.onSelect(selectedValidationType);
                    }
                }
            });

            int okBtnTextId = 0;
            switch (selectedValidationType) {
                case SMS:
                    okBtnTextId = R.string.PHONENUMBER_APPROVE;
                    break;
                case IVR:
                    okBtnTextId = R.string.GET_CODE;
                    break;
                case MT:
                    okBtnTextId = R.string.PHONENUMBER_APPROVE;
                    break;
                default:
                    okBtnTextId = R.string.PHONENUMBER_APPROVE;
                    break;
            }

            okBtn.setText(getString(okBtnTextId));
            setButtonEnabled(okBtn, true);

            // With a required type there is no choice page to go back to, so cancel closes and
            // reports onCancel; otherwise the selection is cleared and the choice page shown
            // again.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPageEnabled(confirmActionPage, false);
                    if (requiredValidationType != null) {
                        selectedValidationType = null;
                        dismiss();

                        if (mCallback != null) {
                            mCallback.onCancel();
                        }
                    } else {
                        selectedValidationType = null;
                        switchToChooseActionPage();
                    }
                }
            });
            setButtonEnabled(cancelBtn, true);

            Handler handler = new Handler(mContext.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchPage(confirmActionPage);
                }
            }, 100);
        }
    }

    private void switchPage(ViewGroup page) {
        switchPage(page, 0);
    }

    /**
     * Runs as a chain of steps: 0 fades out the current page's parent, 1 sets the root's height to
     * the new page's measured height (instantly on first display, animated otherwise), 2 shows the
     * page and records it as selectedPage. Each step starts the next from an animation end or
     * directly, and stops if the fragment has been detached.
     */
    private void switchPage(final ViewGroup page, final int step) {
        if (null != page && isAdded()) {
            if (step == 0) {
                if (selectedPage != null) {
                    final View parentView = (View) selectedPage.getParent();
                    parentView.clearAnimation();

                    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            selectedPage.setVisibility(View.INVISIBLE);
                            switchPage(page, step + 1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    parentView.startAnimation(fadeOutAnim);
                    // Marked invisible straight away so the parent stays hidden once the fade
                    // finishes; step 1 makes it visible again.
                    parentView.setVisibility(View.INVISIBLE);
                } else {
                    // Step 1
                    switchPage(page, step + 1);
                }
            } else if (step == 1) {
                if (selectedPage == null) {
                    // First display: height is set directly, then the window hidden in
                    // onActivityCreated is revealed.
                    rootView.getLayoutParams().height = page.getMeasuredHeight();
                    rootView.requestLayout();

                    View parentView = (View) page.getParent();
                    parentView.setVisibility(View.VISIBLE);

                    mDialog.getWindow().getDecorView().setVisibility(View.VISIBLE);

                    switchPage(page, step + 1);
                } else {
                    rootView.clearAnimation();
                    ResizeLayoutTask resizeLayoutTask = new ResizeLayoutTask(rootView, page.getMeasuredHeight());
                    resizeLayoutTask.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            switchPage(page, step + 1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    rootView.startAnimation(resizeLayoutTask);

                    View parentView = (View) page.getParent();
                    parentView.setVisibility(View.VISIBLE);
                }
            } else if (step == 2) {
                if (selectedPage == null) {
                    page.setVisibility(View.VISIBLE);
                } else {
                    page.clearAnimation();
                    page.setVisibility(View.VISIBLE);
                    page.startAnimation(fadeInAnim);
                }

                // Recorded only at the end, so steps 0 and 1 still see the previous page.
                selectedPage = page;
            }
        }
    }

    /**
     * Only direct Button children are toggled; buttons nested deeper are left as they are. A null
     * page, as before the first switch, is ignored.
     */
    private void setPageEnabled(ViewGroup page, boolean enabled) {
        if (null != page) {
            int childCount = page.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = page.getChildAt(i);
                if (childView instanceof Button) {
                    setButtonEnabled((Button) childView, enabled);
                }
            }
        }
    }

    /**
     * Disabled buttons are dimmed to alpha 80 out of 255 so the state is visible.
     */
    private void setButtonEnabled(Button button, boolean isEnabled) {
        if (null != button) {
            if (isEnabled) {
                button.setEnabled(true);
                button.getBackground().setAlpha(255);
            } else {
                button.setEnabled(false);
                button.getBackground().setAlpha(80);
            }
        }
    }

    /**
     * Animates a view's layout height from its current measured height to a target, with the
     * duration in milliseconds equal to the pixel difference, for example 400 to 250 gives 150 ms.
     */
    private class ResizeLayoutTask extends Animation {
        private View mView;
        private int mFromHeight;
        private int mToHeight;
        private int mHeightDiff;

        public ResizeLayoutTask(View view, int height) {
            this.mView = view;
            mFromHeight = mView.getMeasuredHeight();
            mToHeight = height;

            mHeightDiff = mFromHeight - mToHeight;

            this.setDuration(Math.abs(mHeightDiff));
            this.setInterpolator(mContext, android.R.anim.decelerate_interpolator);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1; with 400 to 250 at 0.5 the height is 400 - 75 =
            // 325, clamped to no less than 0.
            int currentHeight = mFromHeight - (int) (mHeightDiff * interpolatedTime);
            mView.getLayoutParams().height = currentHeight < 0 ? 0 : currentHeight;
            mView.requestLayout();
        }
    }

    /**
     * Forwards only the first global layout callback, removing itself beforehand; versions before
     * Jelly Bean only have the older removal method.
     */
    private class SingleGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View mView;
        private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

        public SingleGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
            this.mView = view;
            this.mOnGlobalLayoutListener = onGlobalLayoutListener;
        }

        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            if (null != mOnGlobalLayoutListener) {
                mOnGlobalLayoutListener.onGlobalLayout();
            }
        }
    }

    /**
     * onSelect receives the chosen method after confirmation or a direct choice; onCancel follows
     * a close button. Both run after dismiss() has been posted but before the dialog is gone.
     */
    public static interface Callback {
        public void onSelect(ValidationType validationType);

        public void onCancel();
    }

}
