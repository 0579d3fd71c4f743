/*
 * Handles sign-out and a few process-wide helpers. Logout starts in logoutWithOptions on the UI
 * thread. An unconfirmed call shows a dialog whose positive button calls back in with confirmed
 * set. A confirmed call hangs up calls, optionally uploads a placeholder push token, then runs
 * LogoutTask. LogoutTask backs up the database, calls clearUserData, signs out of the M800 SDK and
 * restarts at the splash screen through restartToSplash. The class also derives the user's domain,
 * checks for the Play Store and rate-limits garbage collection through the shared lastGcTime.
 */
package com.elvavo.elvavo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.launch.LaunchSplashActivity;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.File;

public class SystemTools {
    private static final String logTag = "SystemTools";
    /**
     * Epoch milliseconds of the last collection run by performGc, guarded by that method's
     * class-level lock; zero means none has run yet, so the first call proceeds.
     */
    private static long lastGcTime = 0L;

    public static String getUserDomain() {
        String userName = ElvavoDatabase.User.getCurrentUser();
        String domain = "im.example";
        if (!TextUtils.isEmpty(userName)) {
            int index = userName.indexOf("@");
            if (index >= 0) {
                domain = userName.substring(index + 1);
            }
        }
        return domain;
    }

    /**
     * Asks the user to confirm, then logs out with the placeholder push token upload.
     */
    public static void logout(final FragmentActivity activity) {
        logoutWithOptions(activity, false, true);
    }

    /**
     * Everything runs on the UI thread because it may build and show a dialog, and a null activity
     * makes this a no-op. With confirmed false only the dialog is shown, and nothing is torn down
     * until its positive button calls back in with confirmed true.
     */
    public static void logoutWithOptions(final FragmentActivity activity, final boolean confirmed, final boolean uploadFakeToken) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (confirmed) {
                        // Ends any active call and any merged call before the user's data is
                        // cleared.
                        IM800CallSession activeCall = M800CallSessionManager.getInstance().getActiveCall();
                        if (activeCall != null) {
                            activeCall.hangUp();
                        }

                        IM800MergedCallSession currentMergedCall = M800CallSessionManager.getInstance().getMergedCall();
                        if (currentMergedCall != null) {
                            currentMergedCall.hangUp();
                        }
                        // With uploadFakeToken the logout task starts only after the token upload
                        // succeeds; otherwise it starts at once on the shared thread pool.
                        if (uploadFakeToken) {
                            SystemTools.uploadFakePushTokenAndLogout(activity);
                        } else {
                            (new LogoutTask(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    } else {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(activity, R.string.ss_logout, R.string.ss_confirm_logout_message, 0);
                        // If the factory returns no builder, no dialog is shown and logout does
                        // not proceed.
                        if (builder != null) {
                            builder.setPositiveButton(R.string.ss_logout, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Calls back in with confirmed true and keeps the caller's
                                    // token choice.
                                    SystemTools.logoutWithOptions(activity, true, uploadFakeToken);
                                }
                            });
                            builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }

                }
            });
        }
    }

    /**
     * Backs up the user database and clears the user data in the background
     * while a progress dialog is shown.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held for the task's lifetime; it supplies the fragment manager, database path and
         * preferences, and it is the activity finished on completion.
         */
        private FragmentActivity activity;
        private ElvavoProgressDialog progressDialog;

        public LogoutTask(FragmentActivity activity) {
            this.activity = activity;
            this.progressDialog = new ElvavoProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible during the
            // backup and clearing.
            progressDialog.setFragmentManager(activity.getSupportFragmentManager());
            progressDialog.setMessageRes(R.string.ss_logout);
            progressDialog.showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read before clearUserData runs so the user and language can still be saved.
            String userName = ElvavoDatabase.User.getCurrentUser();
            String language = PrefStore.getString("com.elvavo.application.language.string", ConfigUtils.getDefaultLocale().name());

            File databasePath = activity.getDatabasePath("app.db");
            File bakFile = null;
            // Backup and saving are skipped when no user is signed in, but data is still cleared
            // below.
            if (!TextUtils.isEmpty(userName) && databasePath != null) {

                //Copy current database to a backup file
                bakFile = new File(databasePath.getPath() + ".bak");
                // Removes any previous backup so an old file cannot stand in for a failed copy.
                if (bakFile.exists()) {
                    bakFile.delete();
                }

                if (databasePath.exists()
                        && databasePath.isFile()) {
                    try {
                        // If the copy throws, a partly written backup is deleted and bakFile is
                        // set to null so nothing is saved to preferences.
                        FileUtil.copyFile(databasePath, bakFile, true);
                    } catch (Exception e) {
                        if (bakFile.exists()) {
                            bakFile.delete();
                            bakFile = null;
                        }
                    }
                } else {
                    // No database file means no backup and nothing saved.
                    bakFile = null;
                }

                //Save current user and language to shared preference
                if (bakFile != null
                        && bakFile.exists()
                        && bakFile.isFile()) {
                    // Written only when a backup file exists. "ElvavoImportantConfig" is not among
                    // the preference files clearUserData empties, so these values survive logout.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("ElvavoImportantConfig", Context.MODE_PRIVATE).edit();
                    editor.putString("com.elvavo.user.current.user", userName);
                    editor.putString("com.elvavo.user.current.user.language", language);
                    editor.apply();
                }
            }

            // Runs whether or not the backup succeeded, and the task always reports true.
            SystemTools.clearUserData();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Called from onPostExecute on the UI thread, so dismissing the dialog and starting
            // the splash activity happen there.
            onLogoutComplete(result);
        }

        protected void onLogoutComplete(Boolean logoutResult) {
            progressDialog.dismiss();
            // Signs out of the SDK only after local data has been cleared.
            M800SDK.getInstance().onSignOut();

            restartToSplash(activity);
        }
    }

    /**
     * Empties three preference files, then the SDK's stored user data, then the missed-call and
     * message notifications. Each editor uses apply, so the preference writes may finish after
     * this returns.
     */
    public static void clearUserData() {
        ApplicationClass app = ApplicationClass.getInstance();
        Log.info("Process status : ", "remove user data from SharedPreference start.");

        // Delete SharedPreference
        SharedPreferences.Editor editor = app.getSharedPreferences("ElvavoConfig", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        editor = app.getSharedPreferences("com.elvavo.setting.notification", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        //GA at sharedPreference level
        SharedPreferences prefs = app.getSharedPreferences("GA", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.clear();
        editor.apply();

        Log.info("Process status : ", "remove user data from SharedPreference end.");

        /**
         * Delete all User Data
         */
        Log.info("Process status : ", "remove Elvavo DB start.");
        M800ManagementImpl.getInstance().clearAllUserData();
        Log.info("Process status : ", "remove Elvavo DB end.");

        app.clearMissedCallNotification();
        app.clearMessageNotifications();

        Log.info("Process status : ", "End all process.");
    }

    public static void restartToSplash(Activity activity) {
        Intent intent = new Intent(activity, LaunchSplashActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so the splash screen starts
        // with an empty back stack and Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Looks up the Play Store package: true when its package info is found, false when the lookup
     * throws NameNotFoundException.
     */
    public static boolean isGooglePlayInstalled() {
        boolean isInstalled = false;

        Context context = ApplicationClass.getInstance().getApplicationContext();

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.android.vending", 0);

            isInstalled = (info != null) ? true : false;

        } catch (PackageManager.NameNotFoundException e) {
            Log.error(e.getLocalizedMessage());
            return false;
        }

        return isInstalled;
    }

    /**
     * Do System.gc(), but in a interval of 500 msec at least.
     */
    public static synchronized void performGc() {
        final long curTime = System.currentTimeMillis();

        // Runs only if more than 500 ms have passed: with lastGcTime at 1000, a call at 1400 gives
        // 900 > 1000, which is false, so it is skipped, while a call at 1600 gives 1100 > 1000 and
        // runs.
        if (curTime - 500 > lastGcTime) {
            Log.debug("Do system gc()");
            System.gc();
            // Stamped after System.gc returns, so the interval counts from the end of the last
            // request.
            lastGcTime = System.currentTimeMillis();
        } else {
            Log.warn("Already perform gc in a short time.");
        }
    }

    /**
     * Maximum heap size in bytes that the VM will attempt to use.
     */
    public static long getMaxMemory() {
        long v = Runtime.getRuntime().maxMemory();
        return v;
    }

    private static void uploadFakePushTokenAndLogout(final FragmentActivity activity) {
        // FCM when Google Play services report SUCCESS, JPUSH otherwise.
        IM800Management.PushType pushType = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) ==
                ConnectionResult.SUCCESS) ? IM800Management.PushType.FCM : IM800Management.PushType.JPUSH;
        // Replaces the registered push token with a placeholder before any data is cleared.
        M800ManagementImpl.getInstance().updatePushToken("FAKE_PUSH_TOKEN", pushType, new IM800Management.M800ManagementCallback() {
            @Override
            public void complete(boolean flag, M800Error error, Bundle bundle) {
                // Logout proceeds only after a successful upload; on failure a no-network dialog
                // is shown and no data is cleared.
                if (flag) {
                    Log.debug(logTag, "upload fake push token success");
                    (new LogoutTask(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    Log.debug(logTag, "upload fake push token error: " + error.getCode() + " " + error.getMessage());
                    ElvavoDialogFactory.createNoNetworkDialog(activity).show();
                }
            }
        });
    }
}
