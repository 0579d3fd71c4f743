/*
 * Runs phone-number verification on a screen with three access-code boxes. If retries are allowed,
 * it starts either an MT in-call check through M800VerificationManager or an options dialog for
 * SMS and IVR. An SMS or IVR request goes through ElvavoConnectMassMarketImpl.validateNumber and
 * stores validationRequestID. The typed code, or a successful MT record, then leads to verify or
 * signup, depending on whether the EventListener reports the user as signed up. Every asynchronous
 * result is turned into a numbered Message on uiHandler, and MHandler shows errors, retry
 * suggestions or the congratulations dialog on the handler's thread. A CountDownTimer runs
 * alongside the progress dialog, ends each wait, and offers the suggestion list or the MT error
 * path on timeout.
 */
package com.elvavo.elvavo.ui.profile;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.elvavo.Log;
import com.elvavo.account.Authenticator;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.dialog.ElvavoVerifyOptionsDialog;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.verify.ElvavoVerifyOptionsAdapter;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.M800PhoneVerificationUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedFragment;
import com.elvavo.elvavo.utils.PhoneUtil;
import com.elvavo.management.messages.MUMSNumberValidationResponse;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.elvavo.utils.NetWorkManager;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment listens for clicks only from the validate button. A host may inject an
 * EventListener to supply the user's identity and to handle leaving; without one, the fragment
 * reads the current user from ElvavoDatabase and pops the back stack itself. onPrepareOptionsMenu
 * casts the host to AppCompatActivity, so the host must be one.
 */
public class AccountVerificationFragment extends TrackedFragment implements View.OnClickListener {
    private final static String TAG = AccountVerificationFragment.class.getSimpleName();

    /**
     * Hint text above the boxes, filled in initUI with the configured access-code attempt limit.
     */
    private TextView mTextViewVerifyHints;
    /**
     * The three boxes are read in order and concatenated in onClick to form the access code sent
     * to verify or signup.
     */
    private EditText mEditText1stValidationNo;
    private EditText mEditText2ndValidationNo;
    private EditText mEditText3rdValidationNo;
    /**
     * The watchers are kept in fields so removeAllEditTextListener and addAllEditTextListener can
     * detach and reattach the very same instances around a programmatic clear.
     */
    private TextWatcher m1stTextWatcher;
    private TextWatcher m2ndTextWatcher;
    private TextWatcher m3rdTextWatcher;
    /**
     * Enabled by MTextWatcher only while all three boxes hold text, and disabled again after a
     * verify or signup success.
     */
    private View verifyButton;
    /**
     * There is only one timer at a time. startProgressDialogTimer cancels the previous one before
     * it creates a replacement, so only the latest wait can fire onFinish.
     */
    private ElvavoProgressDialogTimer dialogTimer;
    /**
     * Replaced on every startProgressDialog call; the old instance is dismissed first.
     */
    private ElvavoProgressDialog progressDialog;
    private Button noCodeButton;

    /**
     * Kept so onExit can dismiss it when the view is destroyed while it is still showing.
     */
    private Dialog mCongratulationDialog = null;
    /**
     * Callback of the latest MT attempt. Once it is set, the timeout of inCallValidation reports
     * an MT timeout error through it instead of showing the suggestion list.
     */
    private InCallValidationCallback mInCallValidationCallback;
    /**
     * Set to true by InCallValidationCallback.handleError. After that,
     * showSelectAccessCodeOptionDialog stops forcing MT and shows the code prompt message instead.
     */
    private boolean mTriedInCallValidation = false;

    /**
     * Holds the options dialog shown most recently. Both show paths overwrite it, and the dismiss
     * paths null it.
     */
    private ElvavoVerifyOptionsDialog elvavoVerifyOptionsDialog;
    /**
     * Backs the inline suggestion list. Its first item is also what the No Code menu item
     * launches.
     */
    private ElvavoVerifyOptionsAdapter elvavoVerifyOptionsAdapter;
    /**
     * Channel of the attempt in progress. showValidateSuggestion moves this channel to the front
     * after a failure or timeout.
     */
    private ValidationType mSelectedValidationType = null;

    private ListView elvavoVerifyOptionsListView;

    /**
     * When null, the fragment is in standalone mode: user data comes from ElvavoDatabase,
     * isCurrentUserSignedUp answers true, and exit pops the back stack.
     */
    private EventListener mEventListener = null;

    /**
     * Request id returned by validateNumber or by a successful MT record. It is passed to every
     * signup and verify call, and stays null until one of those sources sets it.
     */
    private String validationRequestID;

    /**
     * Network and M800 callbacks hand their UI work to this handler by message or post, instead of
     * touching views directly.
     */
    private Handler uiHandler = new MHandler();

    /**
     * Title set through setTitle; onPrepareOptionsMenu uses it, or the verification title when it
     * is empty.
     */
    private String mTitle = null;

    /**
     * Recreated on every options-menu prepare pass; showValidateSuggestion and
     * hideValidateSuggestion null-check it because it may not exist yet.
     */
    private MenuItem noCodeMenuItem;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onPrepareOptionsMenu, which builds the No Code item and
        // the action bar title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_verify_keypad, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views must exist before any dialog opens, because the dialog callbacks and timers
        // below use the boxes, the button and the suggestion list.
        initUI();
        // Choice of the first step. If retries are left and MT is enabled and under its limit, the
        // MT confirmation opens with finishIfCancel true, so cancelling it leaves the screen. If
        // retries are left but MT is unavailable, the SMS/IVR options dialog opens. If no retries
        // are left, a dialog explains this and closes the screen when dismissed.
        if (SettingUtil.canRetryVerification()) {
            if (ConfigUtils.isMTEnable() && !SettingUtil.isReachMtVerifyLimit()) {
                showConfirmAccessOptionDialog(ValidationType.MT, false, true);
            } else {
                showSelectAccessCodeOptionDialog();
            }
        } else {
            onVerificationUnAvailable(getString(R.string.VERIFICATION));
        }
    }

    /**
     * Does nothing if the activity is gone or finishing, which leaves every view field null.
     */
    private void initUI() {
        final Activity activity = getAvailableActivity();
        if (activity != null) {
            mTextViewVerifyHints = (TextView) rootView.findViewById(R.id.verify_hints);
            // Example: with an access-code limit of 3, the hint string is formatted with 3.
            mTextViewVerifyHints.setText(getString(R.string.VALIDATION_SECOND,
                    ConfigUtils.getAccessCodeVerifyLimit()));

            mEditText1stValidationNo = (EditText) rootView.findViewById(R.id.tv_firestCode);
            m1stTextWatcher = new MTextWatcher(mEditText1stValidationNo);
            mEditText2ndValidationNo = (EditText) rootView.findViewById(R.id.tv_secondCode);
            m2ndTextWatcher = new MTextWatcher(mEditText2ndValidationNo);
            mEditText3rdValidationNo = (EditText) rootView.findViewById(R.id.tv_thirdCode);
            m3rdTextWatcher = new MTextWatcher(mEditText3rdValidationNo);

            // The first box gets only a watcher and no key listener, so DEL there keeps its
            // default behaviour.
            mEditText1stValidationNo.addTextChangedListener(m1stTextWatcher);

            mEditText2ndValidationNo.addTextChangedListener(m2ndTextWatcher);
            // DEL on the second box is consumed here and handled in a posted runnable. If the box
            // has text, only that box is cleared and it keeps focus. If it is already empty, the
            // first box is cleared and focused, so backspace walks backwards through the code.
            mEditText2ndValidationNo.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mEditText2ndValidationNo.getText().toString().isEmpty()) {
                                        Log.d("!mEditText2ndValidationNo.getText().toString().isEmpty()");
                                        // The watchers are detached during the clear so that
                                        // MTextWatcher.afterTextChanged does not move focus on its
                                        // own; the explicit requestFocus below decides where focus
                                        // ends up.
                                        removeAllEditTextListener();
                                        mEditText2ndValidationNo.getText().clear();
                                        addAllEditTextListener();
                                        mEditText2ndValidationNo.requestFocus();
                                    } else {
                                        Log.d("mEditText2ndValidationNo.getText().toString().isEmpty()");
                                        removeAllEditTextListener();
                                        mEditText1stValidationNo.getText().clear();
                                        addAllEditTextListener();
                                        mEditText1stValidationNo.requestFocus();
                                    }
                                }
                            });

                        // Returning true stops the EditText from applying its own delete, so the
                        // posted runnable is the only thing that changes the text.
                        return true;
                    }
                }
                return false;
            }
        });

        mEditText3rdValidationNo.addTextChangedListener(m3rdTextWatcher);
        // Same backspace handling for the third box: clear it if it has text, otherwise clear the
        // second box and move focus back there.
        mEditText3rdValidationNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mEditText3rdValidationNo.getText().toString().isEmpty()) {
                                    Log.d("!mEditText3rdValidationNo.getText().toString().isEmpty()");
                                    removeAllEditTextListener();
                                    mEditText3rdValidationNo.requestFocus();
                                    mEditText3rdValidationNo.getText().clear();
                                    addAllEditTextListener();
                                } else {
                                    Log.d("mEditText3rdValidationNo.getText().toString().isEmpty()");
                                    removeAllEditTextListener();
                                    mEditText2ndValidationNo.requestFocus();
                                    mEditText2ndValidationNo.getText().clear();
                                    addAllEditTextListener();
                                }
                            }
                        });

                        return true;
                    }
                }
                return false;
        }
    });

    verifyButton =

            rootView.findViewById(R.id.btn_validate);
            // This fragment's onClick handles only the btn_validate id.
            verifyButton.setOnClickListener(this);

            noCodeButton =(Button)

            rootView.findViewById(R.id.btn_nocode);
            noCodeButton.setVisibility(View.GONE);

            elvavoVerifyOptionsAdapter =new

            ElvavoVerifyOptionsAdapter(activity);
            // Picking a suggestion goes through launchValidation, so the per-channel limits are
            // checked again before any request is made.
            elvavoVerifyOptionsAdapter.setCallback(new ElvavoVerifyOptionsAdapter.Callback() {
                @Override
                public void onSelect(ValidationType type){
                    launchValidation(type);
                }
            });

            elvavoVerifyOptionsListView = (ListView)rootView.findViewById(android.R.id.list);
            elvavoVerifyOptionsListView.setAdapter(elvavoVerifyOptionsAdapter);
            // The list starts hidden and with no item listeners; the adapter's own callback
            // handles selection, and showValidateSuggestion makes the list visible after a failure
            // or timeout.
            elvavoVerifyOptionsListView.setOnItemClickListener(null);
            elvavoVerifyOptionsListView.setOnLongClickListener(null);
            elvavoVerifyOptionsListView.setVisibility(View.INVISIBLE);

            // The button starts disabled until MTextWatcher sees all three boxes filled.
            enableButton(verifyButton, false);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroy");

        // Cleans up the timer, the dialogs and any pending MT request before the view goes away,
        // so no countdown fires against a destroyed view.
        onExit();

        super.onDestroyView();
    }

    /**
     * Shared cleanup for onDestroyView and exit. Each dialog is dismissed only if its reference is
     * non-null, and is then nulled.
     */
    private void onExit() {
        cancelProgressDialogTimer();
        if (mCongratulationDialog != null) {
            mCongratulationDialog.dismiss();
            mCongratulationDialog = null;
        }

        if (elvavoVerifyOptionsDialog != null) {
            elvavoVerifyOptionsDialog.dismiss();
            elvavoVerifyOptionsDialog = null;
        }

        M800VerificationManager verificationManager = M800VerificationManager.getInstance();
        // Abandons any MT verification in progress on the shared M800VerificationManager
        // singleton.
        verificationManager.abortRequest();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each prepare pass clears the menu and adds a fresh, hidden No Code item, which
        // showValidateSuggestion and hideValidateSuggestion then toggle. The host activity must be
        // an AppCompatActivity for the cast below.
        menu.clear();
        noCodeMenuItem = menu.add(R.string.NO_CODE);
        noCodeMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        noCodeMenuItem.setVisible(false);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Uses the title given to setTitle if there is one; otherwise it shows the generic
        // verification title.
        if(TextUtils.isEmpty(mTitle)) {
            actionBar.setTitle(getString(R.string.VERIFICATION));
        } else {
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The No Code item runs the first channel in the suggestion adapter. Example: after an SMS
        // timeout with IVR enabled, the adapter holds [SMS, IVR], so No Code asks for SMS again.
        if (noCodeMenuItem == item) {
            launchValidation(elvavoVerifyOptionsAdapter.getItem(0));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        // Clicks are ignored while the activity is detached or finishing.
        FragmentActivity activity = getAvailableActivity();

        if (activity != null) {
            if
            (v.getId() ==

        R.id.btn_validate)

        {
            String n1stCharacter =
                    mEditText1stValidationNo.getText().toString();

            String n2ndCharacter =
                    mEditText2ndValidationNo.getText().toString();

            String n3rdCharacter =
                    mEditText3rdValidationNo.getText().toString();

            // Example: the boxes hold "4", "7" and "1", so the code is "471". The result is empty
            // only when all three boxes are empty.
            String validateCode = n1stCharacter + n2ndCharacter + n3rdCharacter;

            if (!TextUtils.isEmpty(validateCode)) {
                // The limit is checked before the attempt; failures are counted later, in
                // MHandler's 1010 case.
                if (!SettingUtil.isAccessCodeLimitReached()) {
                    // Users who are already signed up verify with the code; others sign up with
                    // it.
                    if (isCurrentUserSignedUp()) {
                        verify(validateCode);
                    } else {
                        signupToElvavo(validateCode);
                    }
                } else {
                    onVerificationUnAvailable(getString(R.string.PHONENUMBER_TITLE));
                }
            }
        }
    }

    }

    /**
     * Returns null when the fragment is detached or the activity is finishing. Every UI entry
     * point in this class checks the result before touching views or dialogs.
     */
    private FragmentActivity getAvailableActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            activity = null;
        }

        return activity;
    }

    /**
     * Returns null when the application has no connection; callers then show the
     * service-unavailable dialog. The cast assumes getAsMassMarket returns an
     * ElvavoConnectMassMarketImpl.
     */
    private ElvavoConnectMassMarketImpl getElvavoConnectMassMarketImpl() {
        ElvavoConnectMassMarketImpl massMarket = null;
        ApplicationClass appClass = ApplicationClass.getInstance();
        IElvavoConnect elvavoConnect = appClass.getConnection();
        if (elvavoConnect != null) {
            massMarket = (ElvavoConnectMassMarketImpl) elvavoConnect.getAsMassMarket();
        }

        return massMarket;
    }

    /**
     * A null title falls back to the phone number title. The message includes the access-code
     * limit, and pressing OK closes the screen through exit().
     */
    private void onVerificationUnAvailable(final String title) {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            final String title_final = title == null ? getString(R.string.PHONENUMBER_TITLE) : title;

            AlertDialog.Builder alertDialogOnlyOkButton = null;
            alertDialogOnlyOkButton = ElvavoDialogFactory.createTextDialogBuilderWithListener(activity, title_final, getString(R.string.PHONENUMBER_CLOSE, ConfigUtils.getAccessCodeVerifyLimit()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            if (alertDialogOnlyOkButton == null) {
                Log.e("Error on create alertDialogOnlyOkButton!!!");
            } else {
                alertDialogOnlyOkButton.show();
            }
        }
    }

    /**
     * Shown when a request could not be sent; the factory may return null, in which case nothing
     * is shown.
     */
    private void onNetWorkUnavailable() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            Dialog dialog = null;
            dialog = ElvavoDialogFactory.createNoNetworkDialog(activity);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Leaving without success: this path is used by cancel and limit dialogs.
     */
    private void exit() {
        exit(false);
    }

    /**
     * isDone is true only on the success paths, namely the congratulations OK button and the
     * signup success message. With a listener, the listener decides where to go; without one, the
     * fragment pops itself off the back stack.
     */
    private void exit(boolean isDone) {
        onExit();

        if (mEventListener != null) {
            mEventListener.onExit(isDone);
        } else {
            FragmentActivity activity = getAvailableActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Defaults to true without a listener, so standalone use only verifies an existing account and
     * never signs up.
     */
    private boolean isCurrentUserSignedUp() {
        boolean isSignedUp = true;

        if (mEventListener != null) {
            isSignedUp = mEventListener.isSignedUp();
        }

        return isSignedUp;
    }

    /**
     * Normalises null or empty names from either source to "".
     */
    private String getCurrentUserName() {
        String username = "";

        if (mEventListener != null) {
            username = mEventListener.getCurrentUserName();
        } else {
            username = ElvavoDatabase.User.getCurrentUserName();
        }

        if (TextUtils.isEmpty(username)) username = "";

        return username;
    }

    /**
     * In standalone mode, the country is element 0 of the list from
     * PhoneUtil.countryRegionPhoneNumber for the current user name; without a current user it
     * stays "".
     */
    private String getCurrentUserCountry() {
        String country = "";

        if (mEventListener != null) {
            country = mEventListener.getCurrentUserCountry();
        } else {
            String currentUser = ElvavoDatabase.User.getCurrentUserName();
            if (!TextUtils.isEmpty(currentUser)) {
                country = (String) PhoneUtil.countryRegionPhoneNumber(currentUser).get(0);
            }
        }

        return country;
    }

    /**
     * Same split as getCurrentUserCountry, but using element 1.
     */
    private String getCurrentUserRegionCode() {
        String regionCode = "";

        if (mEventListener != null) {
            regionCode = mEventListener.getCurrentUserRegionCode();
        } else {
            String currentUser = ElvavoDatabase.User.getCurrentUserName();
            if (!TextUtils.isEmpty(currentUser)) {
                regionCode = (String) PhoneUtil.countryRegionPhoneNumber(currentUser).get(1);
            }
        }

        return regionCode;
    }

    /**
     * Same split again, using element 2 as the phone number.
     */
    private String getCurrentUserPhoneNumber() {
        String phoneNumber = "";

        if (mEventListener != null) {
            phoneNumber = mEventListener.getCurrentUserPhoneNumber();
        } else {
            String currentUser = ElvavoDatabase.User.getCurrentUserName();
            if (!TextUtils.isEmpty(currentUser)) {
                phoneNumber = (String) PhoneUtil.countryRegionPhoneNumber(currentUser).get(2);
            }
        }

        return phoneNumber;
    }

    private String getSuitableLanguage() {
        // Java reports Indonesian under the legacy code "in", so it is sent as "id"; every other
        // language code is sent lowercased.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("in") ? "id" : Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * If IVR is under its limit, a confirmation dialog opens. Otherwise a message shows the IVR
     * limit, and OK closes the screen only when SettingUtil says no channel can retry.
     */
    private void launchIvrValidation() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!SettingUtil.isIvrLimitReached()) {
                showConfirmAccessOptionDialog(ValidationType.IVR);
            } else {
                AlertDialog.Builder alertDialogOnlyOkButton = ElvavoDialogFactory.createTextDialogBuilderWithListener(activity, null, getString(R.string.ELVAVO_SETUP_MESSAGE_POPUP, ConfigUtils.getIvrVerifyLimit()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!SettingUtil.canRetryVerification()) {
                            exit();
                        }
                    }
                });
                if (alertDialogOnlyOkButton == null) {
                    Log.e("Error on create alertDialogOnlyOkButton!!!");
                } else {
                    alertDialogOnlyOkButton.show();
                }
            }
        }
    }

    /**
     * Same pattern as launchIvrValidation, using the SMS limit and counter.
     */
    private void launchSmsValidation() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!SettingUtil.isSmsLimitReached()) {
                showConfirmAccessOptionDialog(ValidationType.SMS);
            } else {
                AlertDialog.Builder alertDialogOnlyOkButton = ElvavoDialogFactory.createTextDialogBuilderWithListener(activity, null, getString(R.string.ELVAVO_SETUP_MESSAGE_POPUP, ConfigUtils.getSmsVerifyLimit()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!SettingUtil.canRetryVerification()) {
                            exit();
                        }
                    }
                });
                if (alertDialogOnlyOkButton == null) {
                    Log.e("Error on create alertDialogOnlyOkButton!!!");
                } else {
                    alertDialogOnlyOkButton.show();
                }
            }
        }
    }

    /**
     * MT also needs ConfigUtils.isMTEnable. The confirmation opens with finishIfCancel false, so
     * cancelling keeps the screen open.
     */
    private void launchMtValidation() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (ConfigUtils.isMTEnable() && !SettingUtil.isReachMtVerifyLimit()) {
                showConfirmAccessOptionDialog(ValidationType.MT, false);
            } else {
                AlertDialog.Builder alertDialogOnlyOkButton = ElvavoDialogFactory.createTextDialogBuilderWithListener(activity, null, getString(R.string.ELVAVO_SETUP_MESSAGE_POPUP, ConfigUtils.getMtVerifyLimit()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!SettingUtil.canRetryVerification()) {
                            exit();
                        }
                    }
                });
                if (alertDialogOnlyOkButton == null) {
                    Log.e("Error on create alertDialogOnlyOkButton!!!");
                } else {
                    alertDialogOnlyOkButton.show();
                }
            }
        }
    }

    private void requestFocusKeyboard() {
        final FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            // Focus is set at once, but the soft keyboard is requested 200 ms later. The activity
            // is checked again inside the runnable because it may have finished during the delay.
            mEditText1stValidationNo.requestFocus();
            mEditText1stValidationNo.postDelayed(new Runnable() {
                public void run() {
                    FragmentActivity activity = getAvailableActivity();
                    if (activity != null) {
                        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(mEditText1stValidationNo, 0);
                    }
                }
            }, 200);
        }
    }

    /**
     * Called only after a verify or signup success, so that a later verification on this device
     * starts with full attempt allowances.
     */
    private void resetAllCounterAndTimeLimit() {
        SettingUtil.resetAccessCodeCount();
        SettingUtil.resetSmsCount();
        SettingUtil.resetIvrCount();
        SettingUtil.resetMtVerifyReachCounter();
    }

    /**
     * A null type, or any type other than SMS, IVR or MT, is ignored.
     */
    private void launchValidation(ValidationType type) {
        if (type != null) {
            switch (type) {
                case SMS:
                    launchSmsValidation();
                    break;
                case IVR:
                    launchIvrValidation();
                    break;
                case MT:
                    launchMtValidation();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests an SMS or IVR code for the current user. The progress dialog uses the default
     * timeout with no callback, so if nothing arrives the timer shows the suggestion list.
     */
    public void numberValidation(ValidationType type) {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            hideValidateSuggestion();

            mSelectedValidationType = type;

            startProgressDialog();

            ElvavoConnectMassMarketImpl massMarket = getElvavoConnectMassMarketImpl();
            if (massMarket != null) {
                String regionCode = getCurrentUserRegionCode();
                String phoneNumber = getCurrentUserPhoneNumber();
                String language = getSuitableLanguage();
                // The return value only says whether the request was sent; the server's answer
                // arrives later through the callback.
                int result = massMarket.validateNumber(phoneNumber, regionCode, language, type, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String packetId, ElvavoIQ response) {
                        // A request is counted against the SMS or IVR limit only when the server
                        // answers successfully; errors do not count.
                        if (type.equals(ValidationType.SMS)) {
                            SettingUtil.recordSmsRequest();
                        } else if (type.equals(ValidationType.IVR)) {
                            SettingUtil.recordIvrRequest();
                        }

                        // If the body cannot be read, the exception is logged and
                        // validationRequestID keeps its earlier value. A body read without an id
                        // sets it to null.
                        try {
                            ElvavoResponse elvavoResponse = (ElvavoResponse) response;
                            MUMSNumberValidationResponse numberValidationResponse =
                                    elvavoResponse.getBodyAs(MUMSNumberValidationResponse.class);

                            String validationRequestId = numberValidationResponse.getValidationRequestId();
                            if (validationRequestId != null) {
                                validationRequestID = validationRequestId;
                            } else {
                                validationRequestID = null;
                            }
                        } catch (Exception e) {
                            Log.e(e.getLocalizedMessage());
                        }

                        // UI work is posted to uiHandler. The progress dialog closes but the timer
                        // keeps running, so if the user never enters a code the timeout still
                        // offers other channels.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Keep the timer running while waiting for the code
                                dismissProgressDialog(true);
                                requestFocusKeyboard();
                                // Only for the VERIFICATION_SDK type does a request id alone lead
                                // straight to passive verify or signup, with no typed code.
                                if (validationRequestID != null && type.equals(ValidationType.VERIFICATION_SDK)) {
                                    if (isCurrentUserSignedUp()) {
                                        verify();
                                    } else {
                                        signupToElvavo();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onIQError(ElvavoIQ response) {
                        // With no packet error, no message is sent and only the keyboard is
                        // refocused; the progress dialog is then closed by the timer.
                        ElvavoPacketError error = response.getPacketError();
                        if (error != null) {
                            int code = error.getErrorCode();
                            Message msg = new Message();
                            // Handled by MHandler's 1050 case, which shows an error dialog and the
                            // suggestion list.
                            msg.what = 1050; //error from server
                            Bundle data = new Bundle();
                            data.putInt("errorCode", code);
                            msg.setData(data);
                            uiHandler.sendMessage(msg);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestFocusKeyboard();
                            }
                        });
                    }
                });

                // The request never left the device, so the dialog is closed at once and the
                // no-network dialog is shown.
                if (ElvavoError.NO_ERROR.getCode() != result) {
                    dismissProgressDialog();
                    onNetWorkUnavailable();
                }
            } else {
                // No connection object exists, so the service is reported as unavailable.
                dismissProgressDialog();
                ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
            }
        }
    }

        /**
         * Starts an MT in-call verification. The progress timer gets 5000 ms more than the M800
         * call timeout. Example: with the default 20000 ms, the call times out at 20000 ms and the
         * dialog timer at 25000 ms. If the timer wins, the attempt is ended through
         * mInCallValidationCallback.handleError with the MT timeout error.
         */
        public void inCallValidation() {
            FragmentActivity activity = getAvailableActivity();
            if (activity != null) {
                hideValidateSuggestion();

                mSelectedValidationType = ValidationType.MT;

                long expireTime = getRecommendExpireTime();
                startProgressDialog(5000L + expireTime, new ElvavoProgressDialogTimerCallback() {
                    @Override
                    public void onTimeout() {
                        if (mInCallValidationCallback != null) {
                            ElvavoError elvavoError = ElvavoError.PHONE_VERIFICATION_MT_CALL_TIMEOUT;
                            mInCallValidationCallback.handleError(elvavoError.getCode(), elvavoError.getDescription());
                        } else {
                            showValidateSuggestion(mSelectedValidationType);
                        }
                    }
                });

                M800VerificationManager verificationManager = M800VerificationManager.getInstance();
                // The call timeout is set before any init or start, so this attempt uses it.
                verificationManager.setMTCallTimeout(expireTime);

                // The singleton is set up lazily, the first time, with the application and
                // developer credentials stored in ElvavoDatabase.System and the current locale
                // name.
                if (!verificationManager.isInitialized()) {
                    String applicationKey = ElvavoDatabase.System.applicationKey.getString();
                    String deverloperKey = ElvavoDatabase.System.developerKey.getString();
                    String applicationSecret = ElvavoDatabase.System.applicationSecret.getString();
                    String deverloperSecret = ElvavoDatabase.System.developerSecret.getString();
                    verificationManager.init(applicationKey,
                            deverloperKey,
                            applicationSecret,
                            deverloperSecret,
                            LanguageUtil.getCurrentLocale(ApplicationClass.getInstance(), ApplicationClass.getInstance().getConnection()).name(),
                            null);
                }

                // Each attempt gets a fresh callback, so the finished flag of an earlier attempt
                // has no effect on this one.
                mInCallValidationCallback = new InCallValidationCallback();

                // Initialisation can still fail; in that case the attempt ends at once through
                // handleError with code -1, which opens the options dialog.
                if (verificationManager.isInitialized()) {
                    String country = getCurrentUserCountry();

                    String regionCode = getCurrentUserRegionCode();
                    String phoneNumber = getCurrentUserPhoneNumber();

                    ApplicationClass appClass = ApplicationClass.getInstance();

                    // A leading "+" is removed from the country calling code before it is passed,
                    // e.g. "+852" becomes "852".
                    M800VerificationError verificationError = verificationManager.startMTVerification(appClass,
                            regionCode,
                            country.startsWith("+") ? country.substring(1) : country,
                            phoneNumber,
                            mInCallValidationCallback);
                    // A null error means the call flow started, and only then is an MT attempt
                    // counted against the MT limit. Any error goes through handleError instead.
                    if (verificationError == null) {
                        SettingUtil.recordRequestMtVerifyAction();
                    } else {
                        mInCallValidationCallback.handleError(verificationError);
                    }
                } else {
                    mInCallValidationCallback.handleError(-1, "createElvavoServicesNotAvailableDialog");
                }
            }
        }

    /**
     * Signs up with the typed access code. When offline, only a toast is shown and no progress
     * dialog or request is started.
     */
    public void signupToElvavo(final String validateCode) {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
                ToastUtil.showToast(activity, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
            } else {
                startProgressDialog();

                ElvavoConnectMassMarketImpl massMarket = getElvavoConnectMassMarketImpl();

                // A username stored under "oldmaaiiusername" in these preferences is sent in place
                // of the current user name, if present.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("signup_proferences", Activity.MODE_PRIVATE);

                if (massMarket != null) {
                    String username = getCurrentUserName();
                    String phoneNumber = getCurrentUserPhoneNumber();
                    String regionCode = getCurrentUserRegionCode();

                    int result = massMarket.signup(phoneNumber, regionCode, validationRequestID, validateCode, getSuitableLanguage(), sharedPreferences.getString("oldmaaiiusername", username), new ElvavoIQCallback() {
                        private void handleError(int code, String message) {
                            Message msg = new Message();
                            // MHandler counts 1010 as a failed access-code attempt before it
                            // decides whether to allow another try.
                            msg.what = 1010; //signup error
                            Bundle data = new Bundle();
                            data.putInt("errorCode", code);
                            data.putString("message", message);
                            msg.setData(data);
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onIQResultForId(String packetId, ElvavoIQ response) {
                            // Only a ElvavoResponse is handled. Any other type sends no message,
                            // and the progress timer then ends the wait.
                            if (response instanceof ElvavoResponse) {
                                ElvavoResponse elvavoResponse = (ElvavoResponse) response;
                                MUMSUserSignupResponse userSignupResponse = null;

                                try {
                                    userSignupResponse = elvavoResponse.getBodyAs(MUMSUserSignupResponse.class);
                                } catch (Exception e) {
                                    Log.e("Error on getting elvavo response on signup!", e);
                                }

                                if (userSignupResponse != null) {
                                    // The new username, country and carrier name are saved to
                                    // PrefStore before the success message is posted.
                                    PrefStore.putString("username", userSignupResponse.getUsername());
                                    PrefStore.putString("countryCode", getCurrentUserCountry());
                                    PrefStore.putString("resource", userSignupResponse.getCarrierName());

                                    // The username travels in msg.obj so that case 1150 can return
                                    // it to the account authenticator.
                                    Message msg = uiHandler.obtainMessage(1150); //signup successfull

                                    msg.obj = userSignupResponse.getUsername();
                                    uiHandler.sendMessage(msg);
                                } else {
                                    // A body that could not be read is reported as error -1
                                    // carrying the raw XML.
                                    handleError(-1, "Response format is not correct:" + response.toXML());
                                }
                            }
                        }

                        @Override
                        public void onIQError(ElvavoIQ response) {
                            ElvavoPacketError error = response.getPacketError();
                            if (error != null) {
                                int code = error.getErrorCode();
                                String message = error.getMessage();

                                handleError(code, message);
                            }
                        }
                    });

                    // A request that could not be sent closes the progress dialog and shows the
                    // no-network dialog.
                    if (ElvavoError.NO_ERROR.getCode() != result) {
                        dismissProgressDialog();
                        onNetWorkUnavailable();
                    } else {
                        ElvavoDialogFactory.createErrorDialog(activity, result);
                    }
                } else {
                    dismissProgressDialog();
                    ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
                }
            }
        }
    }

    /**
     * Passive signup, used after MT success or a VERIFICATION_SDK request. It sends
     * validationRequestID without a typed code. Its errors use code 1000, which MHandler does not
     * count against the access-code limit.
     */
    private void signupToElvavo() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
                ToastUtil.showToast(activity, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
            } else {
                startProgressDialog();

                ElvavoConnectMassMarketImpl massMarket = getElvavoConnectMassMarketImpl();

                SharedPreferences sharedPreferences = activity.getSharedPreferences("signup_proferences", Activity.MODE_PRIVATE);

                if (massMarket != null) {
                    String username = getCurrentUserName();
                    String phoneNumber = getCurrentUserPhoneNumber();
                    String regionCode = getCurrentUserRegionCode();

                    // The argument order differs from signup: here the old username comes before
                    // the language.
                    int result = massMarket.signupPassively(phoneNumber, regionCode, validationRequestID, sharedPreferences.getString("oldmaaiiusername", username), getSuitableLanguage(), new ElvavoIQCallback() {
                        private void handleError(int code, String message) {
                            Message msg = new Message();
                            msg.what = 1000; //signup error
                            Bundle data = new Bundle();
                            data.putInt("errorCode", code);
                            data.putString("message", message);
                            msg.setData(data);
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onIQResultForId(String packetId, ElvavoIQ response) {
                            if (response instanceof ElvavoResponse) {
                                ElvavoResponse elvavoResponse = (ElvavoResponse) response;
                                MUMSUserSignupResponse userSignupResponse = null;

                                try {
                                    userSignupResponse = elvavoResponse.getBodyAs(MUMSUserSignupResponse.class);
                                } catch (Exception e) {
                                    Log.e("Error on getting elvavo response on signup!", e);
                                }

                                // Same success handling as the code-based signup: save to
                                // PrefStore, then post 1150 with the username.
                                if (userSignupResponse != null) {
                                    PrefStore.putString("username", userSignupResponse.getUsername());
                                    PrefStore.putString("countryCode", getCurrentUserCountry());
                                    PrefStore.putString("resource", userSignupResponse.getCarrierName());

                                    Message msg = uiHandler.obtainMessage(1150); //signup successfull

                                    msg.obj = userSignupResponse.getUsername();
                                    uiHandler.sendMessage(msg);
                                } else {
                                    handleError(-1, "Response format is not correct:" + response.toXML());
                                }
                            }
                        }

                        @Override
                        public void onIQError(ElvavoIQ response) {
                            ElvavoPacketError error = response.getPacketError();
                            if (error != null) {
                                int code = error.getErrorCode();
                                String message = error.getMessage();
                                handleError(code, message);
                            }
                        }
                    });

                    // Same send-failure handling as the code-based signup.
                    if (ElvavoError.NO_ERROR.getCode() != result) {
                        dismissProgressDialog();
                        onNetWorkUnavailable();
                    } else {
                        ElvavoDialogFactory.createErrorDialog(activity, result);
                    }
                } else {
                    dismissProgressDialog();
                    ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
                }
            }
        }
    }

    /**
     * Verifies an existing account with the typed code. The username is also used as the client
     * id, and the server part is parsed from the full current user id.
     */
    private void verify(String accessCode) {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
                ToastUtil.showToast(activity, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
            } else {
                startProgressDialog();

                String user = ElvavoDatabase.User.getCurrentUser();
                String username = getCurrentUserName();
                String clientId = username;
                String server = ElvavoStringUtils.parseServer(user);
                String regionCode = getCurrentUserRegionCode();

                ElvavoConnectMassMarketImpl massMarket = getElvavoConnectMassMarketImpl();

                if (massMarket != null) {
                    int result = massMarket.verifyUser(username, server, clientId, validationRequestID, accessCode, regionCode, getSuitableLanguage(), NetWorkManager.getCurrentIpAddress(), new ElvavoIQCallback() {
                        private void handleError(int code, String message) {
                            Message msg = new Message();
                            msg.what = 1010; //verify error
                            Bundle data = new Bundle();
                            data.putInt("errorCode", code);
                            data.putString("message", message);
                            msg.setData(data);
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onIQResultForId(String packetId, ElvavoIQ response) {
                            Log.i(TAG, "complete....");
                            // The result is taken as success without reading the response body;
                            // MHandler's 1100 case then finishes the flow.
                            dismissProgressDialog();
                            Message msg = uiHandler.obtainMessage(1100); //verify successful
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onIQError(ElvavoIQ response) {
                            ElvavoPacketError error = response.getPacketError();
                            if (error != null) {
                                int code = error.getErrorCode();
                                String message = error.getMessage();
                                handleError(code, message);
                            }
                        }
                    });

                    // A send failure here shows a reminder that a connection is required, rather
                    // than the no-network dialog.
                    if (ElvavoError.NO_ERROR.getCode() != result) {
                        dismissProgressDialog();
                        AlertDialog.Builder builder
                                = ElvavoDialogFactory.createOkDialogBuilder(activity, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);

                        if (builder != null) {
                            builder.create().show();
                        }
                    }
                } else {
                    dismissProgressDialog();
                    ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
                }
            }
        }
    }

    /**
     * Passive verify for an existing account. It relies on validationRequestID from an MT record
     * or a VERIFICATION_SDK request, and no code is sent.
     */
    private void verify() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (!ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance())) {
                ToastUtil.showToast(activity, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
            } else {
                startProgressDialog();

                String user = ElvavoDatabase.User.getCurrentUser();
                String username = getCurrentUserName();
                String clientId = username;
                String server = ElvavoStringUtils.parseServer(user);
                String regionCode = getCurrentUserRegionCode();

                ElvavoConnectMassMarketImpl massMarket = getElvavoConnectMassMarketImpl();
                if (massMarket != null) {
                    int result = massMarket.verifyUserPassivly(username, server, clientId, validationRequestID,
                            regionCode, getSuitableLanguage(), NetWorkManager.getCurrentIpAddress(), new ElvavoIQCallback() {
                                private void handleError(int code, String message) {
                                    Message msg = new Message();
                                    msg.what = 1010; //verify error
                                    Bundle data = new Bundle();
                                    data.putInt("errorCode", code);
                                    data.putString("message", message);
                                    msg.setData(data);
                                    uiHandler.sendMessage(msg);
                                }

                                @Override
                                public void onIQResultForId(String packetId, ElvavoIQ response) {
                                    Log.i(TAG, "complete....");
                                    dismissProgressDialog();
                                    Message msg = uiHandler.obtainMessage(1100); //verify successful
                                    uiHandler.sendMessage(msg);
                                }

                                @Override
                                public void onIQError(ElvavoIQ response) {
                                    ElvavoPacketError error = response.getPacketError();
                                    if (error != null) {
                                        int code = error.getErrorCode();
                                        String message = error.getMessage();
                                        handleError(code, message);
                                    }
                                }
                            });

                    if (ElvavoError.NO_ERROR.getCode() != result) {
                        dismissProgressDialog();
                        AlertDialog.Builder builder
                                = ElvavoDialogFactory.createOkDialogBuilder(activity, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);

                        if (builder != null) {
                            builder.create().show();
                        }
                    }
                } else {
                    dismissProgressDialog();
                    ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
                }
            }
        }
    }

    /**
     * MT is forced as the required type while it has not yet been tried and is enabled and under
     * its limit. Otherwise the message depends on whether MT was tried, and a listener that
     * reports the verification as confirmed turns off the SMS and IVR confirmations. Cancelling
     * this dialog closes the screen.
     */
    private void showSelectAccessCodeOptionDialog() {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            elvavoVerifyOptionsDialog = new ElvavoVerifyOptionsDialog();
            elvavoVerifyOptionsDialog.setCallCode(getCurrentUserCountry());
            elvavoVerifyOptionsDialog.setPhoneNumber(getCurrentUserPhoneNumber());
            elvavoVerifyOptionsDialog.setFragmentManager(activity.getSupportFragmentManager());

            if (!mTriedInCallValidation && ConfigUtils.isMTEnable() && !SettingUtil.isReachMtVerifyLimit()) {
                elvavoVerifyOptionsDialog.setRequiredValidationType(ValidationType.MT);
            } else {
                if (mTriedInCallValidation) {
                    elvavoVerifyOptionsDialog.setChooseActionMessage(getString(R.string.PHONENUMBER_VERTIFICATION_CODE));
                } else {
                    elvavoVerifyOptionsDialog.setChooseActionMessage(getString(R.string.VERIFICATION_MESSAGE));
                }


                if (mEventListener != null) {
                    elvavoVerifyOptionsDialog.setSmsVerifyConfirmationEnabled(!mEventListener.isVerifyConfirmed());
                    elvavoVerifyOptionsDialog.setIvrVerifyConfirmationEnabled(!mEventListener.isVerifyConfirmed());
                }
            }

            elvavoVerifyOptionsDialog.setCallback(new ElvavoVerifyOptionsDialogCallback(true));
            elvavoVerifyOptionsDialog.show();
        }
    }

    /**
     * The dialog is dismissed and the reference cleared only if it is showing; a dialog that is
     * not showing keeps its reference.
     */
    private void dismissSelectAccessCodeOptionDialog() {
        if (elvavoVerifyOptionsDialog != null && elvavoVerifyOptionsDialog.isShowing()) {
            elvavoVerifyOptionsDialog.dismiss();
            elvavoVerifyOptionsDialog = null;
        }
    }

    private void showConfirmAccessOptionDialog(final ValidationType type) {
        // Defaults confirmed to false, so a confirmation dialog opens first.
        showConfirmAccessOptionDialog(type, false);
    }

    private void showConfirmAccessOptionDialog(final ValidationType type, boolean confirmed) {
        // Defaults finishIfCancel to false, so cancelling keeps the screen open.
        showConfirmAccessOptionDialog(type, confirmed, false);
    }

    /**
     * Two-step flow. With confirmed false, a dialog for the given type opens, and its onSelect
     * calls back here with confirmed true. With confirmed true, any open options dialog is closed
     * and SMS or IVR starts numberValidation, while MT starts inCallValidation.
     */
    private void showConfirmAccessOptionDialog(final ValidationType type, boolean confirmed, boolean finishIfCancel) {
        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (confirmed) {
                dismissSelectAccessCodeOptionDialog();

                if (type != null) {
                    switch (type) {
                        case SMS:
                            numberValidation(ValidationType.SMS);
                            break;
                        case IVR:
                            numberValidation(ValidationType.IVR);
                            break;
                        case MT:
                            inCallValidation();
                            break;
                        default:
                            break;
                    }
                }

            } else {
                elvavoVerifyOptionsDialog = new ElvavoVerifyOptionsDialog();
                elvavoVerifyOptionsDialog.setCallCode(getCurrentUserCountry());
                elvavoVerifyOptionsDialog.setPhoneNumber(getCurrentUserPhoneNumber());
                elvavoVerifyOptionsDialog.setRequiredValidationType(type);
                elvavoVerifyOptionsDialog.setFragmentManager(activity.getSupportFragmentManager());
                elvavoVerifyOptionsDialog.setCallback(new ElvavoVerifyOptionsDialogCallback(finishIfCancel));
                elvavoVerifyOptionsDialog.show();
            }
        }
    }

    /**
     * A disabled view gets background alpha 80 out of 255, about 31% opacity; an enabled one gets
     * full opacity. The view must have a background drawable.
     */
    private void enableButton(View view, boolean flag) {
        if (view != null) {
            if (flag) {
                view.setEnabled(true);
                view.getBackground().setAlpha(255);
            } else {
                view.setEnabled(false);
                view.getBackground().setAlpha(80);
            }
        }
    }

    /**
     * Code 2 gets a dialog with the remaining attempt count; its button either just dismisses (Try
     * Again) or dismisses and closes the screen, depending on SettingUtil.canRetryVerification.
     * Every other code goes to the factory's error dialog, and any exception from creating or
     * showing it is logged.
     */
    public void initVerifyErrorDialog(int errorCode) {
        final FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            switch (errorCode) {
                case 2:
                    AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(activity, getString(R.string.PHONENUMBER_TITLE), getString(R.string.VALIDATION_ERR6, SettingUtil.getRemainingAccessCodeAttempts()), 0);
                    if (SettingUtil.canRetryVerification()) {
                        builder.setNegativeButton(R.string.Try_Again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                arg0.dismiss();
                            }
                        });
                    } else {
                        builder.setNegativeButton(R.string.DISMISS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                arg0.dismiss();
                                exit();
                            }
                        });
                    }
                    builder.show();
                    break;
                default:
                    try {
                        Dialog dialog = ElvavoDialogFactory.createErrorDialog(activity, errorCode);
                        dialog.show();
                    } catch (Exception e) {
                        Log.w(e.toString());
                    }
                    break;
            }

        }
    }

    /**
     * Timeout -1 means the default from getRecommendExpireTime. A null callback means that on
     * timeout the suggestion list is shown for mSelectedValidationType.
     */
    public void startProgressDialog() {
        startProgressDialog(-1, null);
    }

    /**
     * Replaces any progress dialog and restarts the timer, but only while the activity is
     * available. The dialog can be cancelled by the user, which does not stop the timer.
     */
    public void startProgressDialog(long timeout, ElvavoProgressDialogTimerCallback callback) {

        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = ElvavoDialogFactory.createElvavoProgressDialog(activity);
            if (progressDialog != null) {
                progressDialog.setMessageRes(R.string.PLEASE_WAIT);
                progressDialog.setCancelable(true);
                progressDialog.showProgress();
            }

            startProgressDialogTimer(timeout, callback);
        }
    }

    public void dismissProgressDialog() {
        dismissProgressDialog(false);
    }
    /**
     * keepDialogTimer true leaves the countdown running. numberValidation uses this so the timeout
     * still fires while the user waits for a code.
     */
    public void dismissProgressDialog(boolean keepDialogTimer) {

        // Dismissing a dialog whose window is no longer attached throws IllegalArgumentException;
        // it is logged here so that cleanup can continue.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e(e.toString());
        }

        if(! keepDialogTimer) {
            cancelProgressDialogTimer();
        }
    }

    /**
     * Any running countdown is cancelled first, so an old timeout cannot fire after a new wait
     * begins.
     */
    private void startProgressDialogTimer(long expireTime, ElvavoProgressDialogTimerCallback callback) {
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }

        initProgressDialogTimer(expireTime, callback);

        dialogTimer.start();
    }

    private void cancelProgressDialogTimer() {
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }
    }

    private void initProgressDialogTimer(long expireTime, ElvavoProgressDialogTimerCallback callback) {
        // -1 is the marker for the default time. The 1000 ms tick only logs the seconds remaining.
        expireTime = expireTime == -1 ? getRecommendExpireTime() : expireTime;
        dialogTimer = new ElvavoProgressDialogTimer(expireTime, 1000, callback);
    }

    /**
     * Reads the timeout in milliseconds from the manifest meta-data entry "ivrTimeoutPeriod". It
     * falls back to 20000 when the entry is empty or missing, when the package lookup fails, or
     * when the activity is gone. Example: a value of "30000" gives 30000 ms.
     */
    private long getRecommendExpireTime() {
        long expireTime = 0;

        FragmentActivity activity = getAvailableActivity();
        if (activity != null) {

            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
                        activity.getPackageName(), PackageManager.GET_META_DATA);

                String ivrPeriod = null;

                if(ai != null) {
                    ivrPeriod = ai.metaData.getString("ivrTimeoutPeriod");
                }

                if(TextUtils.isEmpty(ivrPeriod)) {
                    expireTime = 20000;
                } else {
                    expireTime = Long.parseLong(ivrPeriod);
                }
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                Log.d(getClass().getName(), "ivrTimeoutPeriod in manifast not found");
                expireTime = 20000;
            }
        } else {
            expireTime = 20000;
        }
        return expireTime;
    }

    /**
     * Pairs with addAllEditTextListener around programmatic text changes. Removing a watcher that
     * is not attached has no effect, so the pair can be called in any state.
     */
    private void removeAllEditTextListener() {
        mEditText1stValidationNo.removeTextChangedListener(m1stTextWatcher);
        mEditText2ndValidationNo.removeTextChangedListener(m2ndTextWatcher);
        mEditText3rdValidationNo.removeTextChangedListener(m3rdTextWatcher);
    }

    private void addAllEditTextListener() {
        mEditText1stValidationNo.addTextChangedListener(m1stTextWatcher);
        mEditText2ndValidationNo.addTextChangedListener(m2ndTextWatcher);
        mEditText3rdValidationNo.addTextChangedListener(m3rdTextWatcher);
    }

    /**
     * Builds the retry list. SMS is always included, and IVR only when it is enabled. The channel
     * just used goes to the front, and the No Code item becomes visible. Examples: IVR with IVR
     * enabled gives [IVR, SMS]; MT gives [SMS, IVR]; with IVR disabled the list is [SMS].
     */
    private void showValidateSuggestion(final ValidationType type) {
        if (noCodeMenuItem != null) {
            noCodeMenuItem.setVisible(true);
        }

        List<ValidationType> availableVerifyOptions = new ArrayList<ValidationType>();

        if (type == ValidationType.SMS) {
            availableVerifyOptions.add(0, ValidationType.SMS);
        } else {
            availableVerifyOptions.add(ValidationType.SMS);
        }

        if (ConfigUtils.isIvrVerificationEnabled()) {
            if (type == ValidationType.IVR) {
                availableVerifyOptions.add(0, ValidationType.IVR);
            } else {
                availableVerifyOptions.add(ValidationType.IVR);
            }
        }

        elvavoVerifyOptionsAdapter.setVerifyOptions(availableVerifyOptions.toArray(new ValidationType[availableVerifyOptions.size()]));
        elvavoVerifyOptionsListView.setVisibility(View.VISIBLE);
    }

    /**
     * Called when a new request starts and on success, so stale suggestions are not shown during a
     * wait.
     */
    private void hideValidateSuggestion() {
        if (noCodeMenuItem != null) {
            noCodeMenuItem.setVisible(false);
        }
        elvavoVerifyOptionsListView.setVisibility(View.INVISIBLE);
    }

    /**
     * The dialog cannot be cancelled by the back key or an outside touch; its OK button calls
     * exit(true). If the layout has no btn_ok, no listener is attached.
     */
    private void showCongratulationsDialog() {
        final FragmentActivity activity = getAvailableActivity();

        if (activity != null) {
            mCongratulationDialog = ElvavoDialogFactory.createLayoutDialog(activity, R.layout.account_verify_congradulation_poup);

            mCongratulationDialog.setCanceledOnTouchOutside(false);
            mCongratulationDialog.setCancelable(false);
            mCongratulationDialog.show();

            ImageButton okBtn = (ImageButton) mCongratulationDialog.findViewById(R.id.btn_ok);
            if (okBtn != null) {
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exit(true);
                    }
                });
            }
        }
    }

    /**
     * Read in onPrepareOptionsMenu, so it should be set before the menu is prepared.
     */
    public void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * Should be set before onViewCreated, because the first dialog and the signed-up check already
     * consult the listener.
     */
    public void setEventListener(final EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Contract a host implements to supply the user's identity and signup state, and to decide
     * what happens when verification ends, with isDone true on success.
     */
    public interface EventListener {
        void onExit(boolean isDone);
        boolean  isSignedUp();
        boolean  isVerifyConfirmed();

        String getCurrentUserName();
        String getCurrentUserCountry();
        String getCurrentUserRegionCode();
        String getCurrentUserPhoneNumber();
    }

    /**
     * Replaces the default timeout action of showing the suggestion list.
     */
    public interface ElvavoProgressDialogTimerCallback {
        void onTimeout();
    }

    /**
     * Inner timer that reaches into the fragment's dialog and suggestion state when the wait
     * expires.
     */
    class ElvavoProgressDialogTimer extends CountDownTimer {
        private ElvavoProgressDialogTimerCallback mCallback;

        public ElvavoProgressDialogTimer(long millisInFuture, long countDownInterval, ElvavoProgressDialogTimerCallback callback) {
            super(millisInFuture, countDownInterval);

            mCallback = callback;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "remain time :" + millisUntilFinished / 1000);
        }

        /**
         * Does nothing if the activity has gone. Otherwise it closes the progress dialog, then
         * runs the callback if one was given, or shows the suggestion list for the current
         * channel.
         */
        @Override
        public void onFinish() {
            FragmentActivity activity = getAvailableActivity();

            if (activity != null) {
                dismissProgressDialog();

                if (mCallback != null) {
                    mCallback.onTimeout();
                } else {
                    showValidateSuggestion(mSelectedValidationType);
                }
            }
        }
    }

    /**
     * Bridges the options dialog back into the two-step confirmation flow; mFinishIfCancel decides
     * whether cancelling leaves the screen.
     */
    private class ElvavoVerifyOptionsDialogCallback implements ElvavoVerifyOptionsDialog.Callback {
        private boolean mFinishIfCancel = false;

        public ElvavoVerifyOptionsDialogCallback(boolean finishIfCancel) {
            mFinishIfCancel =  finishIfCancel;
        }

        @Override
        public void onCancel() {
            if (mFinishIfCancel) {
                exit();
            }
        }

        @Override
        public void onSelect(ValidationType type) {
            // The user has already chosen in the dialog, so the request starts at once with
            // confirmed true.
            showConfirmAccessOptionDialog(type, true);
        }
    }

    /**
     * Receives M800 MT progress for one attempt. mFinished makes sure only the first outcome
     * counts, whether that is an error, the dialog timeout or the verification record.
     */
    private class InCallValidationCallback extends M800VerificationProgressCallback {

        private boolean mFinished = false;

        public InCallValidationCallback() {
        }

        /**
         * A null M800 error is mapped to PHONE_VERIFICATION_NULL_ERROR, so a code and description
         * are always available.
         */
        public void handleError(M800VerificationError m800VerificationError) {
            ElvavoError elvavoError;

            if (m800VerificationError != null) {
                elvavoError = M800PhoneVerificationUtil.convertToElvavoError(m800VerificationError);
            } else {
                elvavoError = ElvavoError.PHONE_VERIFICATION_NULL_ERROR;
            }
            handleError(elvavoError.getCode(), elvavoError.getDescription());
        }

        /**
         * Also called from the dialog timeout and from init failure. It marks the attempt finished
         * so that a later onVerificationFinished is ignored, flags MT as tried so the options
         * dialog stops forcing it, and posts that dialog.
         */
        public void handleError(final int code, final String message) {
            mFinished = true;
            Log.i(TAG, "MT Error code:" + code + " message:" + message);
            dismissProgressDialog();

            mTriedInCallValidation = true;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSelectAccessCodeOptionDialog();
                }
            });
        }

        @Override
        public void startWaitingVerificationCode(M800FlowMode mode, String requestId, int codeLength) {
        }

        @Override
        public Context getContextToMakeMOCall() {
            return ApplicationClass.getInstance();
        }

        @Override
        public void onVerificationFinished(M800VerificationRecord record) {
            Log.i("onVerificationFinished");
            Log.i("mFinished:" + mFinished);
            // Runs only if no error or timeout has already ended this attempt.
            if (!mFinished) {
                mFinished = true;

                Log.i("record.isSuccess():" + record.isSuccess());
                if (record.isSuccess()) {
                    // A successful record supplies the request id that the passive verify or
                    // signup sends.
                    validationRequestID = record.getRequestId();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCurrentUserSignedUp()) {
                                verify();
                            } else {
                                signupToElvavo();
                            }
                        }
                    });
                } else {
                    Log.i("record.getError():" + record.getError());
                    Log.i("record.getFailureReason():" + record.getFailureReason());

                    handleError(record.getError());
                }
            }
        }

        @Override
        public void onSMSReceived(String code) {
        }
    }

    /**
     * Turns the numbered messages from network callbacks into UI changes. All messages are dropped
     * once the activity is gone or finishing.
     */
    private class MHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            final FragmentActivity activity = getAvailableActivity();
            if (activity != null) {
                switch (msg.what) {
                    case 1000: //passive signup error
                    case 1010: //signup or verify error
                        // only a failed access code attempt counts against the limit
                        if (msg.what == 1010) {
                            SettingUtil.recordAccessCodeFailure();
                        }
                        dismissProgressDialog();
                        // The limit is checked after the failure has been recorded. Example: with
                        // a limit of 3, the third failed code opens the unavailable dialog instead
                        // of the error dialog and suggestions.
                        if (!SettingUtil.isAccessCodeLimitReached()) {
                            int errorCode = msg.getData().getInt("errorCode");
                            initVerifyErrorDialog(errorCode);

                            showValidateSuggestion(mSelectedValidationType);
                        } else {
                            onVerificationUnAvailable(getString(R.string.PHONENUMBER_TITLE));
                        }
                        break;

                    case 1050: //error from server
                        dismissProgressDialog();
                        // The server error code goes to the factory's error dialog, and the
                        // suggestion list offers another channel.
                        int errorCode = msg.getData().getInt("errorCode");

                        Dialog dialog = ElvavoDialogFactory.createErrorDialog(activity, errorCode);
                        dialog.show();

                        showValidateSuggestion(mSelectedValidationType);
                        break;

                    case 1100: //verify successful
                        dismissProgressDialog();
                        //in order to disable verification button on this screen
                        enableButton(verifyButton, false);
                        hideValidateSuggestion();
                        // Counters are reset only after a success.
                        resetAllCounterAndTimeLimit();

                        showCongratulationsDialog();
                        break;
                    case 1150: //signup successful
                        dismissProgressDialog();
                        //in order to disable verification button on this screen
                        enableButton(verifyButton, false);
                        hideValidateSuggestion();
                        resetAllCounterAndTimeLimit();

                        String username = (String)msg.obj;

                        String accountType = Authenticator.getAccountType(activity);
                        // When the screen was started for an account authenticator request, the
                        // new account name and type are returned through it before leaving.
                        AccountAuthenticatorResponse response = activity.getIntent().getParcelableExtra("com.elvavo.elvavo.ACCOUNT_AUTHENTICATION_RESPONSE");

                        if (response != null) {
                            Log.d(TAG, "signalling account authentication complete");
                            Bundle result = new Bundle();
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                            response.onResult(result);

                        }

                        // Unlike verify success, signup success leaves at once without the
                        // congratulations dialog.
                        exit(true);
                        break;
                    case 1200:
                        // Only hides the suggestion list.
                        hideValidateSuggestion();
                        break;
                    case 1900:
                        // Closes the wait, reports the service as unavailable and offers the other
                        // channels.
                        dismissProgressDialog();
                        ElvavoDialogFactory.createServiceUnavailableDialog(activity).show();
                        showValidateSuggestion(mSelectedValidationType);
                        break;
                }
            }
        }
    }

    /**
     * One instance is bound to each box. It reads all three boxes on every change so it can move
     * focus and turn the verify button on or off.
     */
    private class MTextWatcher implements TextWatcher {
        private EditText mSelf;

        public MTextWatcher(EditText self) {
            mSelf = self;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String firstChar = mEditText1stValidationNo.getText().toString();
            String secondChar = mEditText2ndValidationNo.getText().toString();
            String thirdChar = mEditText3rdValidationNo.getText().toString();

            // Move focus to the next box when one is filled, back to the previous one when it is emptied
            if (mSelf == mEditText1stValidationNo && !firstChar.isEmpty()) {
                mEditText2ndValidationNo.requestFocus();
            } else if (mSelf == mEditText2ndValidationNo && !secondChar.isEmpty()) {
                mEditText3rdValidationNo.requestFocus();
            } else if (mSelf == mEditText2ndValidationNo && secondChar.isEmpty()) {
                mEditText1stValidationNo.requestFocus();
            } else if (mSelf == mEditText3rdValidationNo && thirdChar.isEmpty()) {
                mEditText2ndValidationNo.requestFocus();
            }

            // The button is enabled only when all three boxes are non-empty; clearing any box
            // disables it again.
            if (!TextUtils.isEmpty(firstChar) && !TextUtils.isEmpty(secondChar) && !TextUtils.isEmpty(thirdChar)) {
                enableButton(verifyButton, true);
            } else {
                enableButton(verifyButton, false);
            }
        }
    }
}
