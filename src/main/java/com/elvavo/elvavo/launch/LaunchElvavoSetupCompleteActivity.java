/*
 * Shows the last signup step, which offers to connect Facebook or skip, then opens either the
 * tutorial or the main screen and finishes. Facebook results arrive as local broadcasts. The
 * receiver maps each of four actions to a message code and posts it to a handler. The handler's
 * callback then shows or hides the progress bar, launches the next screen, shows an error dialog
 * or restores the connect button. When Facebook is disabled, onCreate moves on to the next screen
 * at once.
 */
package com.elvavo.elvavo.launch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.social.FacebookHelper;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedBaseActivity;

public class LaunchElvavoSetupCompleteActivity extends TrackedBaseActivity implements View.OnClickListener {

    private String DEBUG_TAG = LaunchElvavoSetupCompleteActivity.class.getSimpleName();

    private View mFacebookProgressBar;
    private View mConnectToFacebookButton;
    private FacebookOperationReceiver mFacebookOperationReceiver;
    /**
     * The handler is created along with the activity on the main thread, so its callback runs
     * there and may touch views.
     */
    private Handler handler = new Handler(new MHandlerCallback());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ends the timing record for the signup process as soon as this screen opens.
        GoogleAnalyticsManager.getGoogleAnalyticsManager(this).endTimingRecord(GoogleAnalyticsEventCatagories.Application.TimedEvents.SignupProcessTime);

        LanguageUtil.initLanguage(this, getConnectMassMarket());

        if (ConfigUtils.isFacebookEnabled()) {
            FacebookHelper.initSdk();
        }

        setContentView(R.layout.launch_setup_complete);

        mFacebookProgressBar = findViewById(R.id.progress_bar);
        if (null != mFacebookProgressBar) {
            mFacebookProgressBar.setVisibility(View.GONE);
        }

        findViewById(R.id.elvavo_setup_complete_facebook_skip).setOnClickListener(this);
        mConnectToFacebookButton = findViewById(R.id.elvavo_setup_complete_facebook_connect);
        mConnectToFacebookButton.setOnClickListener(this);

        initActionBar();

        // When Facebook is disabled, the next screen starts at once and this one finishes.
        if (!ConfigUtils.isFacebookEnabled()) {
            launchNext();
        }

        //register receiver
        mFacebookOperationReceiver = new FacebookOperationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvavo.elvavo.social.facebook_login_complete.action");
        intentFilter.addAction("com.elvavo.elvavo.social.facebook_login_failure.action");
        intentFilter.addAction("com.elvavo.elvavo.social.start_upload_facebook_token.action");
        intentFilter.addAction("com.elvavo.elvavo.social.facebook_login_cancel.action");

        LocalBroadcastManager.getInstance(this).registerReceiver(mFacebookOperationReceiver, intentFilter);
    }

    protected void launchNext() {
        Intent intent;
        // The tutorial receives newUser set to true. CLEAR_TOP removes any activities above the
        // target if it is already in the task, and finish drops this screen from the back stack.
        if (ConfigUtils.hasTutorialPages()) {
            intent = new Intent(LaunchElvavoSetupCompleteActivity.this, LaunchIntroForUserActivity.class);
            intent.putExtra("newUser", true);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.elvavo_setup_complete_facebook_skip) {
            // Each button logs a single analytics event with the value 1 before it acts.
            GoogleAnalyticsManager.getGoogleAnalyticsManager(this).sendEvent(GoogleAnalyticsEventCatagories.Application.SingleEvents.SkipIllDoThisLater, 1L);

            launchNext();
        } else if (v.getId() == R.id.elvavo_setup_complete_facebook_connect) {
            GoogleAnalyticsManager.getGoogleAnalyticsManager(this).sendEvent(GoogleAnalyticsEventCatagories.Application.SingleEvents.ConnectToFacebook, 1L);

            FacebookHelper facebookHelper = FacebookHelper.getInstance();
            if (false == facebookHelper.isFacebookConnected()) {
                Log.d(DEBUG_TAG, "Facebook not Connected, login!");

                // Removing the listener blocks further connect taps while login runs. A cancel
                // broadcast (1011) puts the listener back, success launches the next screen, and
                // failure shows an error dialog first.
                mConnectToFacebookButton.setOnClickListener(null);
                facebookHelper.login(this);
            } else {
                Log.d(DEBUG_TAG, "Facebook already connected. Launching next");
                launchNext();
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //this will be received in facebookHelper
        FacebookHelper facebookHelper = FacebookHelper.getInstance();
        // Every result is forwarded to the helper, so the Facebook login started in onClick can
        // complete.
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed here, and registration happens on every
        // onCreate path, including the one that skips Facebook.
        super.onDestroy();

        //unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFacebookOperationReceiver);
    }
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.PHONENUMBER_TITLE);
        actionBar.setDisplayShowHomeEnabled(false);
    }
    private class FacebookOperationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(DEBUG_TAG, "<FacebookOperationREceiver> onReceive, action = " + action);

            // Each action becomes a message code for the handler, and any action not listed is
            // ignored.
            switch (action) {
                case "com.elvavo.elvavo.social.facebook_login_complete.action": {
                    handler.sendEmptyMessage(1008);
                    break;
                }
                case "com.elvavo.elvavo.social.facebook_login_failure.action": {
                    handler.sendEmptyMessage(1009);
                    break;
                }

                case "com.elvavo.elvavo.social.start_upload_facebook_token.action": {
                    handler.sendEmptyMessage(1010);
                    break;
                }

                case "com.elvavo.elvavo.social.facebook_login_cancel.action": {
                    handler.sendEmptyMessage(1011);
                    break;
                }
            }
        }
    }

    private class MHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // If operation is completed or failed, launch the next screen and finish this one
                case 1008: {
                    if (null != mFacebookProgressBar) {
                        mFacebookProgressBar.setVisibility(View.GONE);
                    }

                    launchNext();
                    break;
                }
                case 1009: {
                    Log.e(DEBUG_TAG, "operationFailed");
                    if (null != mFacebookProgressBar) {
                        mFacebookProgressBar.setVisibility(View.GONE);
                    }
                    // If no builder can be made, the failure is only logged and the screen stays
                    // open.
                    AlertDialog.Builder alertDialogOnlyOkButton = ElvavoDialogFactory.createOkDialogBuilder(LaunchElvavoSetupCompleteActivity.this, R.string.ERROR, R.string.ERROR_14);
                    if (alertDialogOnlyOkButton == null) {
                        Log.e("Cannot create alertDialogOnlyOkButton!");
                        break;
                    }

                    final Dialog creator = alertDialogOnlyOkButton.create();
                    // launchNext runs however the dialog is dismissed, so the user always moves
                    // on; the dialog is shown only while the activity is not finishing.
                    creator.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            launchNext();
                        }
                    });

                    if (!isFinishing()) {
                        creator.show();
                    }

                    break;
                }

                case 1010: {
                    // The token upload has started, so the progress bar stays visible until a
                    // completion message hides it.
                    if (null != mFacebookProgressBar) {
                        mFacebookProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 1011: {
                    // After a cancelled login, the connect button responds to taps again.
                    mConnectToFacebookButton.setOnClickListener(LaunchElvavoSetupCompleteActivity.this);
                    break;
                }

                default:
                    break;
            }

            // Returning true marks every message as handled, whether its code is known or not.
            return true;
        }
    }
}
