/*
 * Resolves an incoming Firebase Dynamic Link and, when it is an add-friend link carrying a pin,
 * asks a SearchFriendHelper to look that pin up and open the user it finds before finishing. Each
 * onResume creates a fresh helper and starts the lookup behind a modal wait dialog with a 5-second
 * fallback timer, and onPause releases the helper. The lookup listeners and TimeoutRunnable race
 * on the main thread. A lookup result clears the handler's queue, which cancels the timer. A
 * timeout sets timedOut, so any later lookup result is dropped. Helper callbacks are posted to the
 * same handler and show dialogs whose button finishes the activity.
 */
package com.elvavo.elvavo.receive;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.SearchFriendHelper;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.utils.UrlUtils;

import java.lang.ref.WeakReference;

public class DeepLinkActivity extends Activity implements SearchFriendHelper.ISearchCallback {
    private static final String TAG = "DeepLinkActivity";

    private SearchFriendHelper searchFriendHelper;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Set only by TimeoutRunnable; once true, late success or failure results from the lookup
     * return early so the link is never handled twice.
     */
    private boolean timedOut;
    /**
     * Shared by the error and status dialogs so that pressing a dialog button ends the activity.
     */
    private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishIfNotFinishing();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread, so every runnable posted here runs on the UI thread in
        // posting order, which the helper callbacks below rely on.
        handler = new Handler();
        progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        progressDialog.setMessage(getString(R.string.PLEASE_WAIT));
        // Not cancelable, so the wait can only end through a lookup result or the timeout.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any earlier helper is released before a new one takes the callback, so only one helper
        // reports to this activity at a time.
        if (searchFriendHelper != null) {
            searchFriendHelper.release();
            searchFriendHelper = null;
        }
        searchFriendHelper = new SearchFriendHelper(this);
        searchFriendHelper.setCallback(this);

        fetchDeepLink();
    }

    private void fetchDeepLink() {
        progressDialog.show();
        //Set timeout in case the dynamic link lookup does not return
        handler.postDelayed(new TimeoutRunnable(this), 5000);
        OnSuccessListener<PendingDynamicLinkData> onDeepLink = new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (timedOut) {
                    //Timeout may be triggered, ignore this result
                    return;
                }
                progressDialog.dismiss();
                handler.removeCallbacksAndMessages(null);
                Uri deepLink = null;
                // A null PendingDynamicLinkData means the intent carried no dynamic link, which is
                // treated like a null link: log and finish.
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                    Log.d(TAG, "Received deep link: " + deepLink);
                }

                if (deepLink != null) {
                    DeepLinkActivity.this.handleDeepLink(deepLink.toString());
                } else {
                    Log.e(TAG, "Deep link is null");
                    finishIfNotFinishing();
                }
            }
        };
        OnFailureListener onError = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (timedOut) {
                    return;
                }
                progressDialog.dismiss();
                handler.removeCallbacksAndMessages(null);
                Log.e(TAG, "Failed to get deep link", e);
                finishIfNotFinishing();
            }
        };
        // The link is read from the launch intent; the task's listeners run on the main thread,
        // the same thread as the timeout.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(onDeepLink).addOnFailureListener(onError);
    }

    @Override
    protected void onPause() {
        // The helper is nulled here, and handleDeepLink checks for null, so a link handled after
        // pausing starts no search.
        searchFriendHelper.release();
        searchFriendHelper = null;
        super.onPause();
    }

    @Override
    public void onError(int errorCode, final int title, final int messageRes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!DeepLinkActivity.this.isFinishing()) {
                    Dialog dialog = SearchFriendHelper.createDialog(DeepLinkActivity.this,
                            title, messageRes, closeListener);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onStatus(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!DeepLinkActivity.this.isFinishing()) {
                    Dialog dialog = ElvavoDialogFactory.createErrorDialogWithListener(DeepLinkActivity.this,
                            status, closeListener);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onSearching() {
    }

    @Override
    public void onUserFound(UserDetails user) {
        final UserDetails foundUser = user;
        handler.post(new Runnable() {
            @Override
            public void run() {
                searchFriendHelper.openFoundUser(foundUser);
            }
        });
        scheduleFinish();
    }

    /**
     * The pin is the text between the first and second '=': "…/addfriend?pin=1234" splits into
     * ["…/addfriend?pin", "1234"], giving "1234", which is searched together with the current
     * user's own pin from the database. Links without "/addfriend" simply finish.
     */
    private void handleDeepLink(String link) {
        if (link.contains("/addfriend")) {
            String[] urlParts = link.split("=");
            String pin = urlParts.length > 1 ? urlParts[1] : "";
            Log.d(TAG, "Launching add friend page, pin: " + pin);
            // A link with no '=' or nothing after it gives an empty pin, which shows a toast,
            // opens the user account screen and finishes.
            if (!TextUtils.isEmpty(pin)) {
                if (searchFriendHelper != null) {
                    searchFriendHelper.findFriend(ElvavoDatabase.User.getPin(),
                            pin);
                }
            } else {
                ToastUtil.showToastWithDuration(this, "Invalid pin: " + pin, Toast.LENGTH_SHORT);
                NavigationHelper.openUserAccount(this);
                finishIfNotFinishing();
            }
        } else {
            finishIfNotFinishing();
        }
    }

    /**
     * Posted rather than called directly so it runs after the openFoundUser runnable already
     * queued.
     */
    private void scheduleFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishIfNotFinishing();
            }
        });
    }

    private void finishIfNotFinishing() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Static with a weak reference so the pending 5-second post does not keep the activity
     * reachable; if the activity has been collected, the run does nothing.
     */
    private static class TimeoutRunnable implements Runnable {

        private WeakReference<DeepLinkActivity> activityRef;

        public TimeoutRunnable(DeepLinkActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            DeepLinkActivity activity = activityRef.get();
            if (activity != null) {
                // Set first so any lookup result that arrives later is ignored.
                activity.timedOut = true;
                Intent intent = activity.getIntent();
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // Fallback when the lookup has not answered: the decoded launch URI's
                        // "link" value is handled directly, e.g. "…?link=…/addfriend?pin=42&x=1"
                        // keeps the text after "link=" up to the first '&', giving
                        // "…/addfriend?pin=42".
                        String url = UrlUtils.decode(uri.toString(), "UTF-8");
                        //Take the deep link from the "link" parameter of the intent's URL
                        if (url != null && url.contains("link=")) {
                            String link = url.split("link=")[1].split("&")[0];
                            activity.handleDeepLink(link);
                            activity.progressDialog.dismiss();
                            return;
                        }
                    }
                }

                // No usable link in the intent: a not-found toast is shown and the activity
                // finishes.
                activity.progressDialog.dismiss();
                Toast.makeText(activity, R.string.elvavo_no_contact_found, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Timeout while loading deep link");
                activity.finishIfNotFinishing();
            }
        }
    }
}
