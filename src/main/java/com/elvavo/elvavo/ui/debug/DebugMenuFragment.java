/*
 * Shows a debug dialog that reports connection, Google Play services and rate table state. Its
 * buttons open other debug dialogs, export or rebuild database data, clear logs, save a browser
 * link and start a rate table update. Status values are computed on an RxJava io thread and
 * applied on the main thread. Every such subscription is kept in one CompositeSubscription that is
 * released in onDestroyView. A service listener re-queries connection status on each service
 * callback, and a rate table listener re-reads rate table status while the fragment is resumed.
 * Two actions go through a confirm dialog, and the rate table update then passes a storage
 * permission check whose result arrives as a local broadcast.
 */
package com.elvavo.elvavo.ui.debug;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvavo.Log;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBChatParticipantView;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.debug.Logback;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.RateTableManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Every action button is routed to the single onClick below through this class's
 * View.OnClickListener implementation; the two checkboxes use their own change listeners instead.
 */
public class DebugMenuFragment extends ElvavoDebugDialogFragment implements View.OnClickListener {
    private static final String TAG = DebugMenuFragment.class.getSimpleName();

    /**
     * Written by the connection status subscriber, which checks it for null because its result
     * arrives asynchronously on the main thread.
     */
    private ImageView connectStatusImage = null;
    private TextView connectStatusText = null;
    private TextView connectSettingsText = null;
    private Dialog dialog2;

    /**
     * Set only when a connection existed in onViewCreated; onDestroyView needs this exact instance
     * to unregister it.
     */
    private ElvavoServiceListener serviceListener = null;
    private EditText browserLinkField;
    private TextView rateTableStatusView;
    /**
     * Created in onViewCreated and unsubscribed in onDestroyView, so results from status queries
     * still running when the view goes away are dropped instead of touching old views.
     */
    private CompositeSubscription subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.debug_menu_layout, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Must exist before subscribeConnectStatus and refreshRateTableStatus run, since both add
        // their subscription to it.
        subscriptions = new CompositeSubscription();

        connectStatusImage = (ImageView) v.findViewById(R.id.elvavo_connect_status_image_view);
        connectStatusText = (TextView) v.findViewById(R.id.elvavo_connect_status_text_view);
        connectSettingsText = (TextView) v.findViewById(R.id.elvavo_connect_settings_text_view);

        // Both labels are format strings filled with the app name.
        connectStatusText.setText(getResources().getString(R.string.elvavo_connect, getResources().getString(R.string.app_name)));
        connectSettingsText.setText(getResources().getString(R.string.elvavo_connect_settings, getResources().getString(R.string.app_name)));
        // Starts the first status query; later queries come from the service listener callbacks.
        subscribeConnectStatus();

        // Without a connection no listener is registered, so the status shown stays at the result
        // of the first query.
        if (getConnection() != null) {
            serviceListener = new ElvavoServiceListener();
            getConnection().addServiceListener(serviceListener);
        }

        // Google play service
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, including states where Play services only need an update,
        // gets the expired icon.
        int status = apiAvailability.isGooglePlayServicesAvailable(getContext());
        boolean googleServiceOK = (status == ConnectionResult.SUCCESS);
        ((ImageView) v.findViewById(R.id.iv_google_play_service))
                .setImageResource(googleServiceOK ? R.drawable.icon_credit_activated : R.drawable.icon_credit_expired);

        // Browser
        browserLinkField = (EditText) v.findViewById(R.id.et_browser_link);
        // Same key the browser button writes in onClick, so the field shows the last saved link; a
        // null result leaves the field empty.
        String backdoorLink = PrefStore.getString("pref_store_debug_backdoor_browser_link", null);
        browserLinkField.setText(backdoorLink);

        rateTableStatusView = (TextView) v.findViewById(R.id.shatel_rate_table_status);

        v.findViewById(R.id.email_recent_logcat_button).setOnClickListener(this);
        v.findViewById(R.id.delete_logcat_button).setOnClickListener(this);
        v.findViewById(R.id.btn_browser).setOnClickListener(this);
        v.findViewById(R.id.app_settings).setOnClickListener(this);
        v.findViewById(R.id.server_settings).setOnClickListener(this);
        v.findViewById(R.id.voice_settings).setOnClickListener(this);
        v.findViewById(R.id.im_settings).setOnClickListener(this);
        v.findViewById(R.id.create_message_settings).setOnClickListener(this);
        v.findViewById(R.id.store_test).setOnClickListener(this);
        v.findViewById(R.id.maaiiconnect_settings).setOnClickListener(this);
        v.findViewById(R.id.video_compression_settings).setOnClickListener(this);
        v.findViewById(R.id.npe_button).setOnClickListener(this);

        v.findViewById(R.id.backup_db).setOnClickListener(this);
        v.findViewById(R.id.recreate_view_table_button).setOnClickListener(this);

        v.findViewById(R.id.update_shatel_rate_table_data_button).setOnClickListener(this);

        CheckBox cbVideo = (CheckBox) v.findViewById(R.id.cb_video_call);
        cbVideo.setChecked(ConfigUtils.isDebugModeEnabled());
        cbVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The box's starting state comes from ConfigUtils, while a change is stored
                // through DebugUtils.
                DebugUtils.setCallVideoDebugEnabled(isChecked);
            }
        });


        final CheckBox cbMenu = (CheckBox) v.findViewById(R.id.cb_menu_browser);
        cbMenu.setChecked(ConfigUtils.isDebugOptionEnabled());
        cbMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                DebugUtils.setBrowserMenuDebugEnabled(isChecked);

                // After saving the flag, the app's launch activity is started in a new, cleared
                // task and the current activity is finished, so the app comes back up from its
                // entry point.
                Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(mStartActivity);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the activity check, so the rate table text is refreshed on every resume.
        refreshRateTableStatus();

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Registered here and unregistered in onPause, so permission results are only received
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(permissionReceiver,
                new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        // A fresh listener is installed on each resume and cleared in onPause, so rate updates
        // refresh the text only while the fragment is resumed.
        RateTableManager.setListener(new RateTableUpdateListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        // A finishing activity still unregisters here, since onResume may have registered the
        // receiver before the activity began finishing.
        if (activity == null) return;

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(permissionReceiver);
        RateTableManager.setListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog2 != null) {
            dialog2.dismiss();
            dialog2 = null;
        }
        // Removes the same instance added in onViewCreated; both checks are needed because the
        // listener exists only if a connection did.
        if (serviceListener != null && getConnection() != null) {
            getConnection().removeServiceListener(serviceListener);
            serviceListener = null;
        }

        // An unsubscribed CompositeSubscription also unsubscribes anything added to it later, so
        // queries started after this point deliver nothing; onViewCreated makes a new one for a
        // new view.
        subscriptions.unsubscribe();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why this
        // happens while the dialog is being created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        Log.debug(TAG, "onClick");
        Activity activity = getActivity();
        // Every branch below may need a live activity, either directly or through
        // getFragmentManager and getString, so clicks are ignored once it is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            Log.debug(TAG, "activity is null or finishing");
            return;
        }

        final int id = v.getId();
        switch (id) {
            case R.id.email_recent_logcat_button:
                NavigationHelper.launchSendLog(activity);
                break;
            case R.id.delete_logcat_button:
                Logback.clearLogs(activity);
                // The merged log folder sits at the top of external storage and is named from the
                // app name plus a fixed suffix; it is deleted along with the logs Logback clears.
                final File mergedLogFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "_merge_log_folder");
                FileUtil.deleteRecursively2(mergedLogFolder);
                break;
            case R.id.btn_browser:
                String url = browserLinkField.getText().toString();
                // Saved without any check, so an empty field stores an empty string, which
                // onViewCreated shows again the next time the dialog opens.
                PrefStore.putString("pref_store_debug_backdoor_browser_link", url);
                break;
            case R.id.app_settings:
                // Each settings button opens its own debug dialog fragment, tagged with that
                // fragment's simple class name.
                new DebugAppFragment().show(getFragmentManager(), DebugAppFragment.class.getSimpleName());
                break;
            case R.id.server_settings:
                new DebugServerFragment().show(getFragmentManager(), DebugServerFragment.class.getSimpleName());
                break;
            case R.id.voice_settings:
                new DebugVoiceFragment().show(getFragmentManager(), DebugVoiceFragment.class.getSimpleName());
                break;
            case R.id.im_settings:
                new DebugAutoImFragment().show(getFragmentManager(), DebugAutoImFragment.class.getSimpleName());
                break;
            case R.id.create_message_settings:
                new DebugCreateMessageFragment().show(getFragmentManager(), DebugCreateMessageFragment.class.getSimpleName());
                break;
            case R.id.store_test:
                new DebugStoreFragment().show(getFragmentManager(), DebugStoreFragment.class.getSimpleName());
                break;
            case R.id.maaiiconnect_settings:
                new DebugElvavoConnectFragment().show(getFragmentManager(), DebugElvavoConnectFragment.class.getSimpleName());
                break;
            case R.id.video_compression_settings:
                new DebugConfigVideoCompressionFragment().show(getFragmentManager(), DebugConfigVideoCompressionFragment.class.getSimpleName());
                break;
            case R.id.npe_button:
                // Not run directly; onConfirm below handles this id together with the rate table
                // update id.
                showConfirmDialog(id);
                break;
            case R.id.backup_db:
                // Exporting runs off the main thread in doInBackground, and the toast is shown
                // from onPostExecute, which runs on the main thread.
                AsyncTask<Void, Void, Void> backupAsyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each database is exported on its own, so a failure on one does not skip
                        // the other. onPostExecute still runs afterwards and shows the toast.
                        try {
                            FileUtil.exportDatabase("call_log.db");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            FileUtil.exportDatabase("app.db");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        onBackupFinished(aVoid);
                    }

                    protected void onBackupFinished(Void aVoid) {
                        // Shown even when one or both exports failed, because each IOException is
                        // caught and only printed.
                        Toast.makeText(getActivity(), "Backup db finish.", Toast.LENGTH_SHORT).show();
                    }
                };
                backupAsyncTask.execute();

                break;
            case R.id.recreate_view_table_button:
                Log.debug(TAG, "Recreate view table now.");
                // Runs synchronously on the main thread, in the order participant view, message
                // view, then room view.
                DBChatParticipantView.recreateView(ElvavoDB.getDatabase());
                DBChatMessageView.recreateView(ElvavoDB.getDatabase());
                DBChatRoomView.recreateView(ElvavoDB.getDatabase());
                break;
            case R.id.update_shatel_rate_table_data_button:
                showConfirmDialog(id);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConfirm(int id) {
        // The exception is thrown out of onConfirm on purpose.
        if (id == R.id.npe_button) {
            throw new NullPointerException("Don't call 99 by Sampleco!");
        }
        else if (id == R.id.update_shatel_rate_table_data_button) {
            // The update does not start here; it first goes through the storage permission check.
            requestStoragePermission();
        }
    }

    private void subscribeConnectStatus() {
        // Encodes the state as an Integer: 1 for a connected connection, -1 for one that exists
        // but is not connected, and 0 when there is no connection. The subscriber turns that code
        // into an icon.
        Subscription subscription = Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return queryStatus();
            }

            public Integer queryStatus() {
                int status;
                if (getConnection() != null) {
                    // For example, a connection whose isConnected returns false gives -1, which
                    // shows the expired icon.
                    status = getConnection().isConnected() ? 1 : -1;
                } else {
                    status = 0;
                }
                return status;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer status) {
                updateStatusImage(status);
            }

            public void updateStatusImage(Integer status) {
                // Any code other than -1, 0 or 1 leaves the image unchanged.
                if (connectStatusImage != null) {
                    switch (status.intValue()) {
                        case -1:
                            connectStatusImage.setImageResource(R.drawable.icon_credit_expired);
                            break;
                        case 0:
                            connectStatusImage.setImageResource(R.drawable.select_country);
                            break;
                        case 1:
                            connectStatusImage.setImageResource(R.drawable.icon_credit_activated);
                            break;
                    }
                }
            }
        });

        // Each call adds another subscription, so repeated service callbacks can leave several
        // queries in flight; they all end when onDestroyView unsubscribes the composite.
        subscriptions.add(subscription);
    }

    private void requestStoragePermission() {
        // False means permission is not yet known, so the check runs first.
        handleStoragePermission(false);
    }

    private void handleStoragePermission(boolean permissionGranted) {
        Activity activity = getActivity();
        if (activity == null) return;


        if (!permissionGranted) {
            // Before Android M storage permission is granted at install time, so those devices,
            // and devices where it is already granted, skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 400 must match the value permissionReceiver checks for, or the
                // update never starts.
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        400);
            } else {
                // Recurses exactly once, with true, which goes straight to the update branch.
                handleStoragePermission(true);
            }
        } else {
            // Uses getContext and getConnection at call time, so the update runs against whatever
            // connection the fragment has at that moment.
            RateTableManager.updateRateTable(getContext(), getConnection());
        }
    }

    /**
     * Listens for the broadcast that reports a permission result; any broadcast carrying request
     * code 400 is taken as the go-ahead for the rate table update.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elvavo.elvavo.broadcast.permission_result".equals(intent.getAction())) {
                // A missing extra defaults to -1, which never matches 400, so such a broadcast is
                // ignored.
                int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
                if (requestCode == 400) {
                    handleStoragePermission(true);
                }
            }
        }
    };

    private void refreshRateTableStatus() {
        // Builds a multi-line report on the io scheduler and sets it on the status view on the
        // main thread, so it can be called from any thread, including rate listener callbacks.
        Subscription subscription = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return buildRateTableStatus();
            }

            public String buildRateTableStatus() {
                String originCountry = ElvavoDatabase.User.getIsoCountryCode();
                // When the stored code is empty, the same getter is called again and its result is
                // used as is.
                String homeCountry = TextUtils.isEmpty(originCountry) ? ElvavoDatabase.User.getIsoCountryCode() : originCountry;
                String[] currencyPair = RateTableManager.getCurrencyPair();

                // The Provision lines read values stored in ElvavoDatabase, and the RateTable lines
                // read values held by RateTableManager. Showing them side by side makes any
                // mismatch visible.
                String message = "Provision Country:" + ElvavoDatabase.RateTable.getOriginCountryCode() + '\n';
                message += "RateTable Country:" + RateTableManager.getOriginCountryCode() + '\n';
                message += "Home Country Code:" + homeCountry + '\n';
                message += '\n';
                message += "Provision Etag:" + '\n';
                message += ElvavoDatabase.RateTable.getChargingRateEtag() + '\n';
                message += ElvavoDatabase.RateTable.getExchangeRateEtag() + '\n';
                message += "RateTable Etag:" + '\n';
                message += RateTableManager.getChargingRateEtag() + '\n';
                message += RateTableManager.getExchangeRateEtag() + '\n';
                message += '\n';
                message += "Updating:" + RateTableManager.isUpdating() + '\n';
                message += '\n';
                // Reads index 0 as the home area and index 1 as the origin area, so
                // getCurrencyPair must return at least two entries.
                message += "HomeArea:" + currencyPair[0] + '\n';
                message += "OriginArea:" + currencyPair[1] + '\n';
                message += "isRoaming:" + RateTableManager.hasDifferentCurrencies();
                return message;
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<String>() {
            @Override
            public void call(String message) {
                updateStatusText(message);
            }

            public void updateStatusText(String message) {
                // Checked because the result is delivered asynchronously.
                if (rateTableStatusView != null) {
                    rateTableStatusView.setText(message);
                }
            }
        });

        // Added to the shared composite so a pending report is dropped when the view is destroyed.
        subscriptions.add(subscription);
    }

    /**
     * Static and holding only a WeakReference, so the reference RateTableManager keeps through
     * setListener does not by itself keep the fragment reachable.
     */
    private static class RateTableUpdateListener implements RateTableManager.RateListener {
        private WeakReference<DebugMenuFragment> fragmentRef;

        public RateTableUpdateListener(DebugMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onRateUpdated() {
            // Null once the fragment has been collected; the update is then simply skipped.
            DebugMenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshRateTableStatus();
            }
        }
    }

    /**
     * Inner class, so each callback can start a new status query on this fragment; it ignores
     * every argument and only re-reads the connection state.
     */
    private class ElvavoServiceListener implements IElvavoServiceListener {

        @Override
        public void onServiceStarted() {
            // Every callback below does the same thing: it starts a fresh status query, whatever
            // the event.
            subscribeConnectStatus();
        }

        @Override
        public void onMessageReceived(String aMessage) {
            subscribeConnectStatus();
        }

        @Override
        public void onProgress(int aState) {
            subscribeConnectStatus();
        }

        @Override
        public void onServiceStopped() {
            subscribeConnectStatus();
        }

        @Override
        public void onAccountChanged(String account) {
            subscribeConnectStatus();
        }

        @Override
        public void onStatusReceived(String imId, Date aTimeStamp, String status) {
            subscribeConnectStatus();
        }

        @Override
        public void onServiceError(ElvavoError aError, String aExtra) {
            subscribeConnectStatus();
        }

        @Override
        public void onServiceReset() {
            subscribeConnectStatus();
        }
    }
}
