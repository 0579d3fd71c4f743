/*
 * Starts and stops the app's messaging and calling SDK for the process. init opens the database
 * with the conference and core modules, sets up file transfer and components, then attaches SDK
 * listeners and two broadcast receivers; release detaches them again. SDK connection events are
 * rebroadcast locally. Only the first connection after start runs a full contact sync, while every
 * connection uploads the push token, forwards push notifications and refreshes the storefront and
 * rate table when needed. A network that comes up reconnects a signed-up user only while the app
 * is in the foreground, and contact changes seen after the permission broadcast start full syncs.
 */
package com.elvavo.elvavo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.sdk.common.M800ModuleInternal;
import com.m800.sdk.conference.M800ConferenceManager;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.DBModule;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.conference.helper.ConferenceListener;
import com.elvavo.elvavo.im.fragment.chatRoom.message.MessageFileTransferListenersWrapper;
import com.elvavo.elvavo.im.fragment.chatRoom.message.OutgoingVideoCompressor;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.elvavo.push.UploadPushTokenTask;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.StoreType;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.RateTableManager;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Added to the call session manager in initManagers and removed in release. Of its call callbacks,
 * only onCallInvited does more than log or nothing.
 */
public class M800SdkManager implements M800CallListener {

    private static final String TAG = M800SdkManager.class.getSimpleName();

    private Context context;
    /**
     * Stays null until the contact-permission broadcast arrives, so release unregisters it only
     * when it was set.
     */
    private ContactContentObserver contactObserver;
    /**
     * A single thread, so push-token uploads from repeated connects run one after another, never
     * in parallel. It is created in init before initManagers, because onConnected submits to it.
     */
    private ExecutorService executor;

    private M800ManagementImpl managementImpl;
    private M800CallSessionManager callSessionManager;
    private M800ConferenceManager conferenceManager;

    private UploadPushTokenTask uploadPushTokenTask;

    /**
     * Cleared by the first onConnected of this instance and not stored anywhere, so a new instance
     * syncs contacts again on its first connect.
     */
    private boolean firstConnect = true;

    private ConferenceListener conferenceListener;

    /**
     * Registered for both airplane-mode and connectivity actions, but the action check below drops
     * everything except CONNECTIVITY_ACTION.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

                // getActiveNetworkInfo returns null when there is no network at all. Only the
                // CONNECTED state counts, so connecting or suspended networks are ignored.
                if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    Log.debug(TAG, "Network connected, reconnect if now is disconnected in foreground.");
                    // We have connected to the network
                    if (ApplicationClass.isAppInForeground()) {     // App in foreground
                        // Reconnects only when all three hold: app in foreground, SDK not
                        // connected, and a user signed up. A network change in the background does
                        // nothing here.
                        if (!managementImpl.isConnected()) {        // SDK disconnect from server
                            if (managementImpl.hasUserSignedUp()) { // Signed up
                                managementImpl.connect();           // Reconnect
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * A local broadcast receiver, so only this app's own permission-granted event creates and
     * registers the observer.
     */
    private BroadcastReceiver contactPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Callbacks run on ElvavoServiceExecutor's handler. notifyForDescendants is false, so
            // only changes reported on ContactsContract.Data.CONTENT_URI itself arrive.
            contactObserver = new ContactContentObserver(ElvavoServiceExecutor.getHandler());
            M800SdkManager.this.context.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, contactObserver);
        }
    };

    /**
     * Turns SDK connection changes into local broadcasts. On connect, the broadcast goes out
     * before onConnected runs its follow-up work. On disconnect, the SDK error code is added under
     * the extra key.
     */
    private IM800Management.M800ManagementConnectionListener connectionListener = new IM800Management.M800ManagementConnectionListener() {
        @Override
        public void onConnectedToM800() {
            Log.debug(TAG, "Connected to M800!");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_connection_connected"));
            onConnected();
        }

        @Override
        public void onDisconnectedFromM800(M800Error m800Error) {
            Log.debug(TAG, "Disconnected from M800, error msg: " + m800Error.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_connection_disconnected")
                    .putExtra("extra_connection_disconnected_error", m800Error.getCode()));
        }
    };

    /**
     * Each system push notification is re-sent locally, with its type alias as the intent action.
     * One instance, so adding it again on each connect leaves the listener set unchanged.
     */
    private ElvavoPushNotificationListener pushNotificationListener = new ElvavoPushNotificationListener() {
        @Override
        public boolean processSystemNotification(ElvavoNotification systemNotification) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(systemNotification.getNotificationType().getAlias()));
            return false;
        }
    };

    /**
     * If an app call or a phone call is already in progress, the notification goes back to the SDK
     * through handleIncomingCallNotification. Otherwise the app's own incoming-call screen is
     * opened to take the call.
     */
    private IM800Management.IncomingCallNotificationListener incomingCallListener = new IM800Management.IncomingCallNotificationListener() {
        @Override
        public void onIncomingCallNotificationReceived() {
            Log.debug(TAG, "onIncomingCallNotificationReceived");

            if (CallHelper.isCallInProgress() || CallHelper.isPhoneCallActive(context)) {
                //We have an active call
                managementImpl.handleIncomingCallNotification();
            } else {
                //No active call, so start our call activity to handle it
                CallHelper.startIncomingCallScreen(context);
            }
        }
    };

    /**
     * Order matters here. The conference and core DB modules must be added before initialize(),
     * and ElvavoDB must be open before config and component setup. Receivers are registered last,
     * so none can fire before initManagers has set managementImpl.
     */
    public void init(Context context) {
        Log.debug(TAG, "init");
        this.context = context;
        M800DBModuleManager m800DBModuleManager = new M800DBModuleManager(new DBModule());
        M800SDKCoreModule m800SDKCoreModule = new M800SDKCoreModule();
        M800ConferenceManager m800ConferenceManager = M800ConferenceManager.getInstance(this.context);

        // The cast reaches the conference manager's database module. If the instance does not
        // implement M800ModuleInternal, the cast throws ClassCastException and init stops here.
        m800DBModuleManager.addModule(((M800ModuleInternal) m800ConferenceManager).getDbModule());
        m800DBModuleManager.addModule(m800SDKCoreModule);
        m800DBModuleManager.initialize();

        ElvavoDB.open(this.context, m800DBModuleManager);
        ConfigUtils.applyAppConfig();
        M800ImageCacheManager.getInstance().setCacheDirectory(this.context.getCacheDir());
        M800ForegroundTaskManager.init(this.context, NormalNotificationID.FOREGROUND_TASK_ID.ID);
        M800MessageFileManager m800MessageFileManager = M800MessageFileManager.getInstance();
        // Downloads go into a "Downloads" folder under the external storage root.
        m800MessageFileManager.setDownloadDirectory(new File(Environment.getExternalStorageDirectory(), "Downloads"));

        MessageFileTransferListenersWrapper listenerWrapper = MessageFileTransferListenersWrapper.getInstance();
        m800MessageFileManager.addFileTransferListener(listenerWrapper, null);

        m800MessageFileManager.addOutgoingFileProcessor(new OutgoingVideoCompressor());

        executor = Executors.newSingleThreadExecutor();
        uploadPushTokenTask = new UploadPushTokenTask(this.context);

        M800ComponentsInitHelper m800ComponentsInitHelper = new M800ComponentsInitHelper(this.context, m800DBModuleManager);
        m800ComponentsInitHelper.initialize();

        initManagers();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in release. The same receiver instance must be passed there.
        this.context.registerReceiver(connectivityReceiver, intentFilter);

        //To prevent from initialize contact observer before contact permission is granted
        LocalBroadcastManager.getInstance(this.context).registerReceiver(contactPermissionReceiver, new IntentFilter("com.elvavo.elvavo.event.contact_permission_granted"));

        Log.debug(TAG, "init done");
    }

    /**
     * Listeners are added each time this runs; release removes the connection, call and conference
     * listeners.
     */
    private void initManagers() {
        managementImpl = M800ManagementImpl.getInstance();
        managementImpl.addConnectionListener(connectionListener);
        managementImpl.setIncomingCallNotificationListener(incomingCallListener);

        callSessionManager = M800CallSessionManager.getInstance();
        callSessionManager.addCallListener(this);

        conferenceManager = M800ConferenceManager.getInstance(context);
        conferenceListener = new ConferenceListener(context);
        conferenceManager.addCallListener(conferenceListener);
    }

    /**
     * Tears down what init and initManagers set up: it disconnects, stops the executor, removes
     * the call and conference listeners, removes the contact observer if one exists, unregisters
     * both receivers and destroys the storefront manager. executor.shutdown lets uploads already
     * queued still run but accepts no new ones.
     */
    public void release() {
        Log.debug(TAG, "release");

        if (managementImpl != null) {
            managementImpl.disconnect();
            managementImpl.removeConnectionListener(connectionListener);
        }

        if (executor != null) {
            executor.shutdown();
        }

        if (callSessionManager != null) {
            callSessionManager.removeCallListener(this);
        }

        if (conferenceManager != null) {
            conferenceManager.removeCallListener(conferenceListener);
        }

        if (contactObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactObserver);
        }

        context.unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(contactPermissionReceiver);

        ElvavoStorefrontManager.destroy();
    }

    /**
     * Runs on every successful connection, through the connection listener.
     */
    private void onConnected() {
        final ElvavoConnectMassMarket elvavoConnect = managementImpl.getMassMarket();

        //Only reset session when connect to server first time after app start
        if (firstConnect) {
            firstConnect = false;

            // Zero is set before startFullSync so that the first sync after start is not held back
            // by an earlier minimum interval.
            elvavoConnect.setMinContactSyncInterval(0);
            ContactSyncService.startFullSync(context, elvavoConnect, false);
        }

        if (ConfigUtils.isStoreMenuItemEnabled()) {
            // A new storefront manager is created and given its key on each connect while the
            // store menu item is enabled.
            ElvavoStorefrontManager storefrontManager = ElvavoStorefrontManager.create(elvavoConnect, context);
            configureStorefront(storefrontManager);
        }

        // If this runs after release has shut the executor down, submit throws
        // RejectedExecutionException.
        executor.submit(uploadPushTokenTask);

        elvavoConnect.addPushNotificationListener(pushNotificationListener);

        // The rate table is fetched only when RateTableManager reports that it needs an update.
        if (RateTableManager.needsRateTableUpdate()) {
            RateTableManager.updateRateTable(context, elvavoConnect);
        }

        TempFixUtils.resendDisplayedReceipts(elvavoConnect);
    }

    /**
     * Builds the Google Play public key from five literal segments, joined in order. The order and
     * the reverse() on the third segment are part of the value, so changing either gives a
     * different key.
     */
    private void configureStorefront(ElvavoStorefrontManager storefrontManager) {
        StringBuilder builder = new StringBuilder();
        //App RSA public key, one part of it is stored reversed
        builder.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzIolrxgkRx3yfsW3AgISq4xNKSHSI/t1QG")
                .append("XVC+VMjK8cdd56Z6kzP3R6vZy9kq0c/PWXNT6HdhQk44zG1G3NHUciWiWyTTY2UwWsfiHaGkzM6O/f")
                .append(new StringBuilder("hzygawBmL5Nz10kABBCXxbimfeM2P8+rxN1CJcCR+vjlI+UomXebGe/t5Nds+vBsfD1Pez4mu8Xqkz").reverse())
                .append("CiuGsvxvp/IgFwtzoebyxjOtbbRVdUVkJbVHvOHjGduLvRCJjJuLHfasYQKt4Q+r9kfDTor3nVLKG1")
                .append("RTESIEvcCcCJu9tDWXZgKQ0c0tLOq81/mNn+AksuosKI+BBwvCyQeGrU7r3PUG5gsn+/vQvUCwIDAQAB");

        storefrontManager.setPublicKey(StoreType.GooglePlay, builder.toString());
    }

    @Override
    public void onCallStarted(IM800CallSession iM800CallSession) {
        Log.debug(TAG, "Incoming Call");
    }

    @Override
    public void onCallEnded(IM800CallSession iM800CallSession) {
        Log.debug(TAG, "Outgoing Call");
    }

    @Override
    public void onCallInvited(String s, String from, Set<IM800CallSession.Media> set, long inviteTime) {
        Log.debug(TAG, "Missed Call");
        boolean withVideo = set.contains(IM800CallSession.Media.VIDEO);
        ElvavoCallLogHelper.logMissedCall(s, from, managementImpl.getMassMarket(), withVideo, false, inviteTime);
        ApplicationClass.getInstance().updateAppBadge();
    }

    @Override
    public void onMessageReceived(String s, String s1) {

    }

    @Override
    public void onCallFailed(int code, String s1, String s2, IM800CallControl.Direction direction) {
        // Writes the failure code, both strings and the direction into a single error line.
        Log.error(TAG, "Failed to create call: " + code + " " + s1 + " " + s2 + " " + direction);
    }

    @Override
    public void onPendingCall(M800PendingCallInfo iM800PendingCallInfo, String[] strings) {

    }

    /**
     * Its callbacks run on the handler given to the constructor; here that is the
     * ElvavoServiceExecutor handler.
     */
    private class ContactContentObserver extends ContentObserver {

        ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.debug(TAG, "onChange. SelfChange = " + selfChange);
            // Changes flagged as self changes are ignored, so only changes from other sources
            // start a sync.
            if (selfChange) {
                return;
            }

            // If getMassMarket returns null, this change is dropped and not retried. Only a later
            // change or the first connect will sync.
            ElvavoConnectMassMarket elvavoConnect = managementImpl.getMassMarket();
            if (elvavoConnect != null) {

                //Reset session expire time before syncing
                elvavoConnect.setMinContactSyncInterval(0);

                ContactSyncService.startFullSync(context, elvavoConnect, false);
            }
        }
    }
}
