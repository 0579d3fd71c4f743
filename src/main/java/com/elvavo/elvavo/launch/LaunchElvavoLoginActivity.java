/*
 * Logs a user in with a phone number and password through an asynchronous sign-up call. The
 * entered number gets a leading plus, and libphonenumber parses it to find its region code.
 * Sign-up then starts with a progress dialog showing. The SDK callback only posts messages to a
 * handler, and the handler either moves on to the intro or main screen or shows an error dialog.
 * Username, password and region are kept in fields that survive recreation through the saved
 * instance state.
 */
package com.elvavo.elvavo.launch;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.utils.ElvavoNetworkUtil;

import java.lang.ref.WeakReference;

/**
 * The Activity that collects credentials for login
 */
public class LaunchElvavoLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LaunchElvavoLoginActivity.class.getSimpleName();

    private EditText usernameField;
    private EditText passwordField;
    private TextView errorHint;

    private String username;
    private String password;
    private String countryCode;

    private final ElvavoProgressDialog progressDialog = new ElvavoProgressDialog();

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread.
     * It holds the activity weakly, so a late sign-up callback cannot keep a finished activity
     * alive; messages that arrive after the activity is gone are dropped.
     */
    private final Handler handler = new MyHandler(this);

    private static class MyHandler extends Handler {

        private final WeakReference<LaunchElvavoLoginActivity> activityRef;

        MyHandler(LaunchElvavoLoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LaunchElvavoLoginActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleResult(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtil.initLanguage(this, getConnectMassMarket());
        initViews();

        // Restores the values saved in onSaveInstanceState. On a first start they stay null, and
        // the fields below are set empty.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("extra_username");
            password = savedInstanceState.getString("extra_password");
            countryCode = savedInstanceState.getString("extra_countrycode");
        }

        usernameField.setText(username);
        passwordField.setText(password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            showNetworkError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These fields are set only by validateAndSignUp, so before the first login attempt null
        // values are saved.
        savedInstanceState.putString("extra_username", username);
        savedInstanceState.putString("extra_password", password);
        savedInstanceState.putString("extra_countrycode", countryCode);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    private void goToNextScreen() {
        hideProgress();

        Intent intent;

        // When tutorial pages exist, the user sees the introduction first, and it then opens
        // MainActivity.
        if (ConfigUtils.hasTutorialPages()) {
            intent = new Intent(this, LaunchIntroForUserActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // CLEAR_TOP removes anything above an existing target in the task, and finish removes this
        // screen, so Back does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        setContentView(R.layout.activity_launch_login);

        usernameField = (EditText) findViewById(R.id.et_username);
        passwordField = (EditText) findViewById(R.id.et_password);
        errorHint = (TextView) findViewById(R.id.tv_error_hint);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.btn_register:
            // Both buttons open the same registration page through a view intent.
            case R.id.btn_forgot_password:
                openRegistration();
                break;
        }
    }

    private void attemptLogin() {
        // Only checks that both fields are non-empty. The number format is checked later, in
        // validateAndSignUp.
        if (TextUtils.isEmpty(usernameField.getText()) || TextUtils.isEmpty(passwordField.getText())) {
            errorHint.setVisibility(View.VISIBLE);
        } else {
            errorHint.setVisibility(View.GONE);
            validateAndSignUp();
        }
    }

    private void openRegistration() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.registration_url))));
    }

    private void handleResult(Message message) {
        switch (message.what) {
            // 1000 is posted when sign-up succeeds, and 1001 when it fails, carrying the text to
            // show.
            case 1000:
                goToNextScreen();
                break;
            case 1001:
                hideProgress();

                Bundle data = message.getData();
                String errorMessage = data.getString("errorMessage");

                ElvavoDialogFactory.createTitledDialogBuilder(this, errorMessage).show();
                break;
        }
    }

    private void validateAndSignUp() {
        // The network is checked again here because it may have dropped since onResume.
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            showNetworkError();
            return;
        }

        username = usernameField.getText().toString();

        // get country code from username
        if (!username.contains("+")) {
            username = "+" + username;
        }

        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(username, null);
            countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
        } catch (NumberParseException e) {
            Log.warn(TAG, "parse phone number error ", e);
            ElvavoDialogFactory.createTitledDialogBuilder(this, getString(R.string.PHONENUMBER_WRONG)).show();
            return;
        }

        password = passwordField.getText().toString();

        signUp();
    }

    private void signUp() {
        // Starts an asynchronous sign-up. The normalised number is both the identity and the
        // display name, and the password is passed as both values of the validation token. The
        // callback only posts messages, so all UI work happens in handleResult.
        showProgress();

        M800UserIdentity userIdentity = new M800UserIdentity(username, countryCode, M800UserIdentity.Type.PhoneNumber);
        userIdentity.setDisplayName(username);

        M800ManagementImpl.getInstance().signup(userIdentity,
                new M800ValidationToken(password, password, M800ValidationToken.ValidationSource.Custom),
                IM800Management.M800Language.M800LanguageEnglish, new IM800Management.M800ManagementCallback() {
                    @Override
                    public void complete(boolean isSuccess, M800Error error, Bundle extra) {
                        Log.debug(TAG, "M800SDK sign up complete, isSuccess = " + isSuccess);

                        if (isSuccess) {
                            handler.sendEmptyMessage(1000);
                        } else {
                            Log.debug(TAG, "Sign up error, code = " + error.getCode() + " msg = " +
                                    error.getMessage());
                            final String errorMsg = error.getMessage();
                            // An empty SDK message falls back to the generic error string for
                            // display.
                            if (!TextUtils.isEmpty(errorMsg)) {
                                postMessage(1001, errorMsg, errorMsg);
                            } else {
                                postMessage(1001, getString(R.string.ERROR), errorMsg);
                            }
                        }
                    }
                }
        );
    }

    /**
     * handleResult reads only "errorMessage". At the call sites errorCode carries the sign-up
     * error's own text.
     */
    private void postMessage(int returnedStatus, String returnedMessage, String errorCode) {
        Message message = new Message();
        message.what = returnedStatus;
        Bundle b = new Bundle();
        b.putString("errorMessage", returnedMessage);
        b.putString("errorCode", errorCode);
        message.setData(b);
        handler.sendMessage(message);
    }

    private void showNetworkError() {
        AlertDialog.Builder alertBuilder = ElvavoDialogFactory.createOkDialogBuilder(this, R.string.ERROR,
                R.string.CONNECTION_REQUIRED_MESSAGE);
        // The factory can return null; in that case only a log line is written.
        if (alertBuilder != null) {
            AlertDialog alert = alertBuilder.create();
            alert.show();
        } else {
            Log.error(TAG, "Cannot create alert dialog!");
        }
    }

    private void showProgress() {
        // The showing check stops repeated taps from opening a second dialog while sign-up runs.
        if (!progressDialog.isShowing()) {
            progressDialog.setFragmentManager(getSupportFragmentManager());
            progressDialog.setMessageRes(R.string.PLEASE_WAIT);
            progressDialog.showProgress();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
