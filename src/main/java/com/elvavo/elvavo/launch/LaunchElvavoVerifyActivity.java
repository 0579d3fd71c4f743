/*
 * Runs the code-entry step of phone verification: it starts an SMS or IVR verification through the
 * M800 verification manager, takes the code typed into six boxes, and on success signs the user up
 * and opens the tutorial or main screen. onCreate reads the phone details from intent extras or
 * saved state, registers the verification callback and a permission-result receiver, then requests
 * permissions. Only a broadcast with request code 1201 and all permissions granted starts the
 * verification. The verification and signup callbacks turn each result into a message code from
 * 1000 to 1004, and handleResult acts on it on the handler's thread. The code entry, resend and
 * result handling share the progress timer, verificationType and the attempt counters kept in
 * SettingUtil.
 */
package com.elvavo.elvavo.launch;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationManager;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.AnswersUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.utils.ElvavoNetworkUtil;

import java.lang.ref.WeakReference;

/**
 * Serves as the click listener for both the resend and validate text views, and onClick tells them
 * apart by view id.
 */
public class LaunchElvavoVerifyActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = LaunchElvavoVerifyActivity.class.getSimpleName();

    /**
     * The six boxes are concatenated in this order into the code that validate submits.
     */
    private EditText firstCodeEditText;
    private EditText secondCodeEditText;
    private EditText thirdCodeEditText;
    private EditText fourthCodeEditText;
    private EditText fifthCodeEditText;
    private EditText sixthCodeEditText;
    /**
     * Each watcher is kept in a field so removeCodeWatchers and addCodeWatchers can detach and
     * reattach the same instance while moveFocusOnDelete clears a box.
     */
    private TextWatcher firstCodeWatcher;
    private TextWatcher secondCodeWatcher;
    private TextWatcher thirdCodeWatcher;
    private TextWatcher fourthCodeWatcher;
    private TextWatcher fifthCodeWatcher;
    private TextWatcher sixthCodeWatcher;

    private ProgressBar progressBar;
    private TextView resendTextView;
    private TextView validateTextView;

    /* data */
    private M800VerificationType verificationType;
    /**
     * Obtained in onCreate, and its callback is removed again in onDestroy through
     * unregisterListeners.
     */
    private M800VerificationManager verificationManager;

    private TextView hintsTextView;

    /**
     * These five values come from the launch extras, are replaced by saved state on recreation,
     * and are written back under the same keys in onSaveInstanceState.
     */
    private String username;
    private String phoneNumber;
    private String countryCode;
    private String countryCallCode;
    /**
     * Holds either "validation_type_sms" or "validation_type_ivr", which startSelectedVerification
     * maps to a verification type.
     */
    private String selectedValidationType;

    /**
     * A single shared countdown: showProgress creates it on first use, and onWaitingToReceiveCode
     * replaces it with a shorter one. Its onFinish hides the spinner and enables resend.
     */
    private ElvavoProgressDialogTimer progressDialogTimer;

    /**
     * Created while the activity is being constructed, so it runs on the main thread's looper, and
     * SDK callbacks route their results through it to update the UI.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Being static and holding the activity through a WeakReference, it does not keep a destroyed
     * activity alive while messages are pending. Messages that arrive after the activity has been
     * collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LaunchElvavoVerifyActivity> activityRef;

        public MyHandler(LaunchElvavoVerifyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LaunchElvavoVerifyActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleResult(msg);
            }
        }
    }

    /**
     * Set in initViews and used as the title of the retry and wrong-number dialogs.
     */
    private String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch extras are read first, so a fresh start gets its values from the caller.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            username = bundle.getString("extra_username");
            phoneNumber = bundle.getString("extra_phonenumber");
            countryCode = bundle.getString("extra_countrycode");
            countryCallCode = bundle.getString("extra_countrycallcode");
            selectedValidationType = bundle.getString("extra_selected_validation_type");
        }

        // On recreation the saved values overwrite the extras, and they use the same keys.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("extra_username");
            phoneNumber = savedInstanceState.getString("extra_phonenumber");
            countryCode = savedInstanceState.getString("extra_countrycode");
            countryCallCode = savedInstanceState.getString("extra_countrycallcode");
            selectedValidationType = savedInstanceState.getString("extra_selected_validation_type");
        }

        // Any verification left running is aborted before this screen attaches its callback, so
        // results from an earlier attempt do not arrive here.
        verificationManager = M800VerificationClient.getVerificationManager(this);
        verificationManager.abortPhoneVerification();
        verificationManager.addCallback(verificationCallback);

        // The views must exist before the receiver is registered, because a permission broadcast
        // leads to startVerification, which touches resendTextView and progressBar.
        initViews();
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionResultReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
        // Verification starts only when permissionResultReceiver gets this request code with every
        // permission granted. If any is denied, nothing starts.
        requestAppPermissions(PermissionRequestAction.VERIFICATION, 1201);
    }

    /**
     * Maps the selected string to SMS or IVR, stores the result in verificationType so resend can
     * reuse it, and starts that verification.
     */
    private void startSelectedVerification() {
        if (selectedValidationType.equals("validation_type_sms")) {
            verificationType = M800VerificationType.SMS;
        } else if (selectedValidationType.equals("validation_type_ivr")) {
            verificationType = M800VerificationType.IVR;
        }
        startVerification(verificationType);
    }

    private void initViews() {
        setContentView(R.layout.account_verify_keypad);

        hintsTextView = (TextView) findViewById(R.id.tv_verify_hints);
        // The hint text includes the configured limit on access-code attempts.
        hintsTextView.setText(getString(R.string.VALIDATION_SECOND, ConfigUtils.getAccessCodeVerifyLimit()));

        resendTextView = (TextView) findViewById(R.id.tv_resend);
        // Resend stays disabled until the progress timer finishes or handleResult re-enables it
        // after a rejected code.
        resendTextView.setEnabled(false);
        resendTextView.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the app's progress colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.horizontal_progress_bar), PorterDuff.Mode.SRC_IN);

        // Each watcher is given its own box so that afterTextChanged can tell which box changed.
        firstCodeEditText = (EditText) findViewById(R.id.et_firstCode);
        firstCodeWatcher = new MTextWatcher(firstCodeEditText);
        secondCodeEditText = (EditText) findViewById(R.id.et_secondCode);
        secondCodeWatcher = new MTextWatcher(secondCodeEditText);
        thirdCodeEditText = (EditText) findViewById(R.id.et_thirdCode);
        thirdCodeWatcher = new MTextWatcher(thirdCodeEditText);
        fourthCodeEditText = (EditText) findViewById(R.id.et_fourthCode);
        fourthCodeWatcher = new MTextWatcher(fourthCodeEditText);
        fifthCodeEditText = (EditText) findViewById(R.id.et_fifthCode);
        fifthCodeWatcher = new MTextWatcher(fifthCodeEditText);
        sixthCodeEditText = (EditText) findViewById(R.id.et_sixthCode);
        sixthCodeWatcher = new MTextWatcher(sixthCodeEditText);

        // The first box gets no key listener because there is no earlier box to step back to.
        firstCodeEditText.addTextChangedListener(firstCodeWatcher);
        secondCodeEditText.addTextChangedListener(secondCodeWatcher);
        // On a delete-key press, moveFocusOnDelete clears this box if it has text, or otherwise
        // steps back and clears the first box. Returning true consumes the key so the default
        // deletion does not also run.
        secondCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        moveFocusOnDelete(firstCodeEditText, secondCodeEditText);
                        return true;
                    }
                }
                return false;
            }
        });

        thirdCodeEditText.addTextChangedListener(thirdCodeWatcher);
        // Same delete handling, shifted by one box: it clears the third box, or steps back and
        // clears the second.
        thirdCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        moveFocusOnDelete(secondCodeEditText, thirdCodeEditText);
                        return true;
                    }
                }
                return false;
            }
        });

        fourthCodeEditText.addTextChangedListener(fourthCodeWatcher);
        // Same pattern: it clears the fourth box, or steps back and clears the third.
        fourthCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        moveFocusOnDelete(thirdCodeEditText, fourthCodeEditText);
                        return true;
                    }
                }
                return false;
            }
        });

        fifthCodeEditText.addTextChangedListener(fifthCodeWatcher);
        // Same pattern: it clears the fifth box, or steps back and clears the fourth.
        fifthCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        moveFocusOnDelete(fourthCodeEditText, fifthCodeEditText);
                        return true;
                    }
                }
                return false;
            }
        });

        sixthCodeEditText.addTextChangedListener(sixthCodeWatcher);
        // Same pattern: it clears the sixth box, or steps back and clears the fifth.
        sixthCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        moveFocusOnDelete(fifthCodeEditText, sixthCodeEditText);
                        return true;
                    }
                }
                return false;
            }
        });

        validateTextView = (TextView) findViewById(R.id.tv_validate);
        validateTextView.setOnClickListener(this);
        // Validate starts disabled, and MTextWatcher enables it only once all six boxes hold text.
        setVerifyEnabled(false);

        title = getString(R.string.VERIFICATION_TITLE);
    }

    /**
     * Clears the current box if it has text, or otherwise moves back one box and clears that one.
     * For example, with boxes "1", "2", "" and the delete key pressed in the empty third box, the
     * second box takes focus and "2" is removed. The watchers are detached during the clear so
     * that afterTextChanged's own focus rules do not move focus again.
     */
    private void moveFocusOnDelete(EditText first, EditText second) {
        if (!second.getText().toString().isEmpty()) {
            removeCodeWatchers();

            second.requestFocus();
            second.getText().clear();

            addCodeWatchers();
        } else {
            removeCodeWatchers();

            first.requestFocus();
            first.getText().clear();

            addCodeWatchers();
        }
    }

    /**
     * Detaches all six watchers so programmatic edits do not trigger the focus logic in
     * MTextWatcher.
     */
    private void removeCodeWatchers() {
        firstCodeEditText.removeTextChangedListener(firstCodeWatcher);
        secondCodeEditText.removeTextChangedListener(secondCodeWatcher);
        thirdCodeEditText.removeTextChangedListener(thirdCodeWatcher);
        fourthCodeEditText.removeTextChangedListener(fourthCodeWatcher);
        fifthCodeEditText.removeTextChangedListener(fifthCodeWatcher);
        sixthCodeEditText.removeTextChangedListener(sixthCodeWatcher);
    }

    /**
     * Called only after removeCodeWatchers, so each watcher is attached exactly once.
     */
    private void addCodeWatchers() {
        firstCodeEditText.addTextChangedListener(firstCodeWatcher);
        secondCodeEditText.addTextChangedListener(secondCodeWatcher);
        thirdCodeEditText.addTextChangedListener(thirdCodeWatcher);
        fourthCodeEditText.addTextChangedListener(fourthCodeWatcher);
        fifthCodeEditText.addTextChangedListener(fifthCodeWatcher);
        sixthCodeEditText.addTextChangedListener(sixthCodeWatcher);
    }

    /**
     * Moves forward on input and backward on clearing. For example, typing "5" in the third box
     * focuses the fourth, while clearing the third box focuses the second.
     */
    private void moveFocusAfterInput(String code, EditText first, EditText second) {
        if (!code.isEmpty()) {
            second.requestFocus();
        } else {
            first.requestFocus();
        }
    }

    /**
     * Removes the receiver and the verification callback, and hideProgress cancels the timer so
     * its onFinish cannot touch views after destruction.
     */
    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionResultReceiver);
        unregisterListeners();
        super.onDestroy();
    }

    /**
     * Saves the same five values under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("extra_username", username);
        savedInstanceState.putString("extra_phonenumber", phoneNumber);
        savedInstanceState.putString("extra_countrycode", countryCode);
        savedInstanceState.putString("extra_countrycallcode", countryCallCode);
        savedInstanceState.putString("extra_selected_validation_type", selectedValidationType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Hides the spinner and cancels any running timer before detaching the verification callback.
     */
    private void unregisterListeners() {
        hideProgress();

        verificationManager.removeCallback(verificationCallback);
    }

    /**
     * Clears the menu and reapplies the back-arrow action bar with the verification title each
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(com.elvavo.elvavo.R.drawable.bar_icon_back);
        actionBar.setTitle(getString(R.string.VERIFICATION_TITLE));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The action-bar home button behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_resend:
                // Resend reuses the type of the verification that is currently selected.
                resendCode(verificationType);
                break;
            case R.id.tv_validate:
                String firstCode = firstCodeEditText.getText().toString();
                String secondCode = secondCodeEditText.getText().toString();
                String thirdCode = thirdCodeEditText.getText().toString();
                String fourthCode = fourthCodeEditText.getText().toString();
                String fifthCode = fifthCodeEditText.getText().toString();
                String sixthCode = sixthCodeEditText.getText().toString();

                // The boxes are joined in order, so "1", "2", "3", "4", "5", "6" gives "123456".
                String finalCode = firstCode + secondCode + thirdCode + fourthCode + fifthCode + sixthCode;
                if (!TextUtils.isEmpty(finalCode)) {
                    // Once the access-code limit is reached, the code is not sent and the retry
                    // dialog closes the screen instead.
                    if (!SettingUtil.isAccessCodeLimitReached()) {
                        verifyCode(finalCode);
                    } else {
                        showRetryDialog(title);
                    }
                }
                break;
        }
    }

    /**
     * The OK button's click listener is replaced in onShow, so pressing OK runs
     * exitVerification(false) and finishes the screen.
     */
    private void showRetryDialog(String title) {
        // No dialog is shown while the activity is finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
            builder.setTitle(title);
            builder.setMessage(getString(R.string.PHONENUMBER_CLOSE, ConfigUtils.getAccessCodeVerifyLimit()));
            builder.setPositiveButton(R.string.ALERT_POPUP_OK, null);

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    Button okButton = ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitVerification(false);
                        }
                    });
                }
            });

            dialog.show();
        }
    }

    /**
     * On success it opens the tutorial pages if they are configured, or the main screen otherwise.
     * finishAffinity then closes this activity and those below it in the task. On failure it only
     * finishes this screen.
     */
    private void exitVerification(boolean signupSuccess) {
        if (signupSuccess) {
            Intent newIntent;
            if (ConfigUtils.hasTutorialPages()) {
                newIntent = new Intent(this, LaunchIntroForUserActivity.class);
            } else {
                newIntent = new Intent(this, MainActivity.class);
            }

            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Focuses the first box and asks the input method for the soft keyboard 200 ms later, after
     * the focus change has been processed.
     */
    private void showKeyboard() {
        firstCodeEditText.requestFocus();
        firstCodeEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(firstCodeEditText, 0);
            }
        }, 200);
    }

    /**
     * Resets the access-code, SMS and IVR attempt counters, and is called only after a successful
     * signup.
     */
    private void clearSettings() {
        SettingUtil.resetAccessCodeCount();
        SettingUtil.resetSmsCount();
        SettingUtil.resetIvrCount();
    }

    /**
     * Checks and records an attempt against the limit for the given type, then restarts
     * verification through a fresh permission request. A null type does nothing. The restart goes
     * through startSelectedVerification, so it uses selectedValidationType.
     */
    private void resendCode(M800VerificationType type) {
        Log.info(TAG, "resendAccessCode type = " + type);
        if (type != null) {
            // The SMS limit is the default, and the IVR case replaces it. The value is used only
            // in the message shown when the limit is reached.
            int attempts = ConfigUtils.getSmsVerifyLimit();
            boolean availableAttempts = true;
            switch (type) {
                case SMS:
                    if (!SettingUtil.isSmsLimitReached()) {
                        SettingUtil.recordSmsRequest();
                    } else {
                        availableAttempts = false;
                    }
                    break;
                case IVR:
                    attempts = ConfigUtils.getIvrVerifyLimit();
                    if (!SettingUtil.isIvrLimitReached()) {
                        SettingUtil.recordIvrRequest();
                    } else {
                        availableAttempts = false;
                    }
                    break;
            }

            if (availableAttempts) {
                // Store the selected type for later reference
                verificationType = type;

                // Verification restarts once the permission result is broadcast
                requestAppPermissions(PermissionRequestAction.VERIFICATION, 1201);

            } else {
                // When the limit is reached, a dialog shows it, and its OK button closes the
                // screen.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
                    builder.setTitle(null);
                    builder.setMessage(getString(R.string.ELVAVO_SETUP_MESSAGE_POPUP, attempts));
                    builder.setPositiveButton(R.string.ALERT_POPUP_OK, null);

                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dlg) {
                            Button okButton = ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    exitVerification(false);
                                }
                            });
                        }
                    });

                    dialog.show();
                }
            }
        }
    }

    /**
     * Without a network connection it shows a toast and stops. If no verification is in progress
     * it returns silently. Otherwise it shows the spinner and submits the code for both SMS and
     * IVR, and the outcome arrives through verificationCallback.
     */
    private void verifyCode(String code) {
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showToast(this, getString(R.string.CONNECTION_REQUIRED_MESSAGE));
            return;
        }

        if (!verificationManager.isPhoneVerificationInProgress()) {
            return;
        }

        showProgress();
        try {
            verificationManager.verifySmsCode(code);
        } catch (IllegalStateException e) {
            // If the manager throws here, the spinner stays visible until the 60-second timer
            // finishes.
            Log.d(TAG, "no SMS/IVR verification in progress error ", e);
        }
    }

    /**
     * Builds a phone-number identity with the display name and signs up, passing the verification
     * requestId as the validation token, or no token when it is null. The language is fixed to
     * English.
     */
    private void signUp(String validationCode) {
        M800UserIdentity identity = new M800UserIdentity(phoneNumber, countryCode, M800UserIdentity.Type.PhoneNumber);
        identity.setDisplayName(username);

        M800ManagementImpl.getInstance().signup(identity,
                validationCode != null ? new M800ValidationToken(validationCode, null,
                        M800ValidationToken.ValidationSource.M800VerificationSDK) : null,
                IM800Management.M800Language.M800LanguageEnglish, new IM800Management.M800ManagementCallback() {
                    @Override
                    public void complete(boolean isSuccess, M800Error error, Bundle info) {
                        Log.info(TAG, "M800SDK sign up complete, isSuccess = " + isSuccess);
                        // Success is posted as message 1000, and every failure is posted as 1004
                        // with a text for showErrorDialog.
                        if (isSuccess) {
                            handler.sendEmptyMessage(1000);

                        } else {
                            Log.info(TAG, "Sign up error, code = " + error.getCode()
                                    + " msg = " + error.getMessage());
                            // Error code 20102 is shown as a localized message that includes the
                            // remaining access-code attempts. Other errors show the SDK's own
                            // message.
                            if (error.getCode() == 20102) {
                                postResultMessage(1004,
                                        getString(R.string.NOT_ALLOW_SIGN_UP, SettingUtil.getRemainingAccessCodeAttempts()));
                            } else {
                                postResultMessage(1004, error.getMessage());
                            }
                        }
                        // The signup is logged for analytics whether it succeeded or failed.
                        trackSignUp(isSuccess, error);
                    }
                });
    }

    /**
     * When there is no error, it logs code 0 and a null message.
     */
    private void trackSignUp(boolean isSuccess, M800Error error) {
        AnswersUtil.logEvent("SignUp", "PhoneNumber", isSuccess,
                error == null ? 0 : error.getCode(),
                error == null ? null : error.getMessage());
    }

    /**
     * Puts the text under "errorMessage", which handleResult reads for codes 1002 and 1004, and
     * queues the message on the handler.
     */
    private void postResultMessage(int key, String value) {
        Message hMessage = new Message();
        hMessage.what = key;

        Bundle bundle = new Bundle();
        bundle.putString("errorMessage", value);
        hMessage.setData(bundle);

        handler.sendMessage(hMessage);
    }

    /**
     * Turns the call code and phone number into the SDK's country code and local number. For
     * example, "+852" becomes 852, and "+85212345678" loses its prefix to become "12345678". A
     * number without the prefix is passed unchanged. Resend stays disabled while the spinner's
     * timer runs.
     */
    private void startVerification(M800VerificationType type) {
        updateResendText(type);

        resendTextView.setEnabled(false);
        showProgress();

        int countryCallCodeInt = Integer.valueOf(countryCallCode.replace("+", ""));

        M800CountryCode m800CountryCode = new M800CountryCode();
        m800CountryCode.setCallCode(countryCallCodeInt);
        m800CountryCode.setCountryCode(countryCode);

        String tempNumber = phoneNumber;
        if (tempNumber.startsWith(countryCallCode)) {
            tempNumber = tempNumber.substring(countryCallCode.length());
        }
        // Aborting first means only one verification runs, even when this is a resend.
        verificationManager.abortPhoneVerification();
        switch (type) {
            case SMS:
                verificationManager.startSmsVerification(m800CountryCode, tempNumber);
                break;
            case IVR:
                verificationManager.startIvrVerification(m800CountryCode, tempNumber);
                break;
        }
    }

    /**
     * An enabled button is drawn at full opacity (255), and a disabled one at 80 of 255, which
     * dims it.
     */
    private void setVerifyEnabled(boolean isEnabled) {
        if (isEnabled) {
            validateTextView.setEnabled(true);
            validateTextView.getBackground().setAlpha(255);
        } else {
            validateTextView.setEnabled(false);
            validateTextView.getBackground().setAlpha(80);
        }
    }

    /**
     * Shown after an incorrect code together with the remaining attempts. Its button either
     * dismisses the dialog so the user can enter again, or closes the screen when SettingUtil says
     * no retry is allowed.
     */
    private void showMaxAttemptsDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(this,
                    getString(R.string.VALIDATION_ERR6_TITLE),
                    getString(R.string.VALIDATION_ERR6, SettingUtil.getRemainingAccessCodeAttempts()),
                    0);

            if (SettingUtil.canRetryVerification()) {
                builder.setNegativeButton(R.string.Try_Again, RetryClickListener);
            } else {
                builder.setNegativeButton(R.string.DISMISS, DismissClickListener);
            }

            builder.show();
        }
    }

    /**
     * Only dismisses the dialog, which leaves the user on the code boxes.
     */
    DialogInterface.OnClickListener RetryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Dismisses the dialog and then finishes the screen.
     */
    DialogInterface.OnClickListener DismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            exitVerification(false);
        }
    };

    /**
     * Runs on the handler's thread for each result code posted by the verification and signup
     * callbacks: 1000 for signup success, 1001 for wrong number, 1002 for a verification error,
     * 1003 for an incorrect code and 1004 for a signup failure.
     */
    private void handleResult(Message msg) {
        switch (msg.what) {
            case 1000:
                hideProgress();

                // Both buttons are disabled so nothing more can be submitted while the screen
                // hands over.
                setVerifyEnabled(false);
                resendTextView.setEnabled(false);

                clearSettings();

                LanguageUtil.detectSystemLocale();
                // The stored previous user is read so it can be compared with the user now signed
                // in.
                SharedPreferences prefs = getSharedPreferences("ElvavoImportantConfig", 0);
                String currentUser = ElvavoDatabase.User.getCurrentUser();
                String previousUser = prefs.getString("com.elvavo.user.current.user", "");

                // If login details are changed, call log need to be cleared
                if (TextUtils.isEmpty(currentUser) ||
                        TextUtils.isEmpty(previousUser) ||
                        !currentUser.equalsIgnoreCase(previousUser)) {
                    // The call log is cleared unless both names are present and match ignoring
                    // case, so "ABC" and "abc" keep it while an empty previous user clears it.
                    ElvavoCallLogHelper.clearCallLog(this);
                }

                // The stored user is removed after the check.
                prefs.edit().remove("com.elvavo.user.current.user").apply();

                exitVerification(true);
                break;
            case 1001:
                // The wrong-number dialog closes the screen when OK is pressed.
                hideProgress();
                showWrongNumberDialog();
                break;
            case 1002:
                hideProgress();
                // The failure is recorded before the limit check, so this attempt already counts
                // toward the limit.
                SettingUtil.recordAccessCodeFailure();

                if (!SettingUtil.isAccessCodeLimitReached()) {
                    String errorMsg = msg.getData().getString("errorMessage");
                    showErrorDialog(errorMsg);
                    // Resend is re-enabled so the user can request a new code.
                    resendTextView.setEnabled(true);
                } else {
                    showRetryDialog(title);
                }
                break;
            case 1003:
                hideProgress();
                // Same counting as 1002, but below the limit it shows the incorrect-code dialog.
                SettingUtil.recordAccessCodeFailure();
                if (!SettingUtil.isAccessCodeLimitReached()) {
                    showMaxAttemptsDialog();
                    resendTextView.setEnabled(true);
                } else {
                    showRetryDialog(title);
                }
                break;
            case 1004:
                // A signup failure shows its message and leaves the resend state unchanged.
                hideProgress();
                String errorMsg2 = msg.getData().getString("errorMessage");
                showErrorDialog(errorMsg2);
                break;
        }
    }

    private void showWrongNumberDialog() {
        if (!isFinishing()) {
            String message = getString(R.string.PHONENUMBER_WRONG);
            // Its OK button dismisses the dialog and then finishes the screen.
            AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(this, title, message);
            builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    exitVerification(false);
                }
            });
            builder.show();
        }
    }

    /**
     * Its OK button only dismisses the dialog, so the user stays on this screen.
     */
    private void showErrorDialog(String message) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createTitledDialogBuilder(this, message);
            builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Fills the resend label for the type. SMS gives the resend-SMS label wrapped in
     * VALIDATION_SAME_WAY, IVR gives the phone-call label, and any other type gives an empty inner
     * label.
     */
    private void updateResendText(M800VerificationType type) {
        Resources resources = getResources();
        String text = "";
        if (type == M800VerificationType.SMS) {
            text = resources.getString(R.string.VERIFICATION_RESEND_SMS);
        } else if (type == M800VerificationType.IVR) {
            text = resources.getString(R.string.VERIFICATION_RESEND_PHONE_CALL);
        }
        text = getString(R.string.VALIDATION_SAME_WAY, text);

        resendTextView.setText(text);
    }

    /**
     * Shows the spinner and restarts the existing timer, or creates a 60-second one when there is
     * none. If onWaitingToReceiveCode has already replaced it, the 15-second timer is the one that
     * restarts here.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        if (progressDialogTimer != null) {
            progressDialogTimer.cancel();
        } else {
            progressDialogTimer = new ElvavoProgressDialogTimer(60000, 1000);
        }
        progressDialogTimer.start();
    }

    /**
     * Hides the spinner and cancels the timer without discarding it, so showProgress can restart
     * it.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        if (progressDialogTimer != null) {
            progressDialogTimer.cancel();
        }
    }

    /**
     * Receives verification results from the SDK and passes UI work to the handler as message
     * codes or posted runnables.
     */
    private M800VerificationManagerCallback verificationCallback = new M800VerificationManagerCallback() {
        @Override
        public void onSuccess(M800VerificationType verificationType, String requestId) {
            Log.info(TAG, "<Verification.onSuccess> requestId = " + requestId);

            // The requestId becomes the validation token passed to signUp.
            signUp(requestId);
            AnswersUtil.logEvent("PhoneVerification", verificationType.name(), true, 0, null);
        }

        @Override
        public void onError(M800VerificationType verificationType, int errorCode, String errorMessage) {
            Log.e(TAG, "<Verification.onError> Verification failed, error: " + errorMessage);
            switch (errorCode) {
                // Error code 600 leaves the screen unchanged, with no dialog and no change to the
                // spinner.
                case 600:
                    // Ignored
                    break;
                case 106:
                    // Error code 106 is posted as 1001, the wrong-number case.
                    handler.sendEmptyMessage(1001);
                    break;
                default:
                    postResultMessage(1002, errorMessage);
                    // The keyboard runnable is queued after the 1002 message, so it runs after
                    // handleResult has handled that error.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard();
                        }
                    });
                    // Only this default branch logs the failed verification for analytics.
                    AnswersUtil.logEvent("PhoneVerification", verificationType.name(), false, errorCode, errorMessage);
                    break;
            }
        }

        @Override
        public void onCodeCheckedIncorrect(String code) {
            Log.e(TAG, "onCodeCheckedIncorrect  code = " + code);
            // An incorrect code is posted as 1003 and counted against the access-code limit in
            // handleResult.
            postResultMessage(1003, code);
        }

        // Called once the code has been sent: it hides the 60-second spinner, opens the keyboard
        // and starts a 15-second timer with no visible spinner. Resend becomes available when that
        // timer finishes.
        @Override
        public void onWaitingToReceiveCode(int pinLength) {
            Log.info(TAG, "onWaitingToReceiveCode  codeLength = " + pinLength);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showKeyboard();
                    // hideProgress has already cancelled the old timer, so replacing it here
                    // leaves only this one running.
                    progressDialogTimer = new ElvavoProgressDialogTimer(15 * 1000, 1000);
                    progressDialogTimer.start();
                }
            });
        }
    };

    /**
     * Starts the selected verification only for request code 1201 with every permission granted.
     * The defaults of -1 and false mean a broadcast missing these extras is ignored.
     */
    private BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean isAllPermissionsSuccessful = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if ((requestCode == 1201) && isAllPermissionsSuccessful) {
                startSelectedVerification();
            }
        }
    };

    /**
     * Its ticks only log the seconds left, for example 59999 ms logs 59. When it finishes, the
     * spinner is hidden and resend becomes available.
     */
    private class ElvavoProgressDialogTimer extends CountDownTimer {
        public ElvavoProgressDialogTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.info(TAG, "remain time :" + millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            hideProgress();
            resendTextView.setEnabled(true);
        }
    }

    /**
     * Only afterTextChanged does work. It re-reads all six boxes on every edit, moves focus, and
     * updates the validate button.
     */
    private class MTextWatcher implements TextWatcher {

        private EditText editText;

        public MTextWatcher(EditText view) {
            this.editText = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable s) {
            String firstCode = firstCodeEditText.getText().toString();
            String secondCode = secondCodeEditText.getText().toString();
            String thirdCode = thirdCodeEditText.getText().toString();
            String fourthCode = fourthCodeEditText.getText().toString();
            String fifthCode = fifthCodeEditText.getText().toString();
            String sixthCode = sixthCodeEditText.getText().toString();

            // The box is identified by reference, comparing it with the activity's fields.
            if (editText == firstCodeEditText) {
                // The first box only moves forward, because there is no box before it to step back
                // to.
                if (!firstCode.isEmpty()) {
                    secondCodeEditText.requestFocus();
                }
            } else if (editText == secondCodeEditText) { //if second
                moveFocusAfterInput(secondCode, firstCodeEditText, thirdCodeEditText);
            } else if (editText == thirdCodeEditText) { //if third
                moveFocusAfterInput(thirdCode, secondCodeEditText, fourthCodeEditText);
            } else if (editText == fourthCodeEditText) { //if fourth
                moveFocusAfterInput(fourthCode, thirdCodeEditText, fifthCodeEditText);
            } else if (editText == fifthCodeEditText) { //if fifth
                moveFocusAfterInput(fifthCode, fourthCodeEditText, sixthCodeEditText);
            } else if (editText == sixthCodeEditText) { //if sixth
                // The sixth box only moves back when cleared, because there is no box after it.
                if (sixthCode.isEmpty()) {
                    fifthCodeEditText.requestFocus();
                }
            }

            // Validate is enabled only when all six boxes are non-empty, and this is checked again
            // after every edit.
            if (!TextUtils.isEmpty(firstCode) && !TextUtils.isEmpty(secondCode)
                    && !TextUtils.isEmpty(thirdCode) && !TextUtils.isEmpty(fourthCode)
                    && !TextUtils.isEmpty(fifthCode) && !TextUtils.isEmpty(sixthCode)){
                setVerifyEnabled(true);
            } else {
                setVerifyEnabled(false);
            }
        }
    }
}
