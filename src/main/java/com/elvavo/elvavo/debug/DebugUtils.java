/*
 * Gathers developer-only switches and actions: two lazily loaded log-mode flags, camera and
 * chat-room test modes kept in PrefStore, media-cache maintenance, dial-code commands, account
 * deactivation and a theme-deletion picker. Most settings are read and written straight through
 * PrefStore on each call; only the two log modes are cached in static fields, each guarded by its
 * own lock. Deactivation is asynchronous: the server reply arrives on a callback, which posts the
 * dialog and process exit through ElvavoServiceExecutor.
 */
package com.elvavo.elvavo.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.PictureCameraHelper;
import com.elvavo.elvavo.camera.VideoCameraHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.MediaCache;
import com.elvavo.utils.ElvavoServiceExecutor;

public class DebugUtils {
    private static final String TAG = "DebugUtils";

    /**
     * Both modes use -1 for not yet loaded from PrefStore, 0 for off and 1 for on.
     */
    private static int logMode = -1;
    private static int autoCallLogMode = -1;

    private static final Object logModeLock = new Object();
    private static final Object autoCallLogModeLock = new Object();

    protected DebugUtils() {
    }

    /**
     * Turn on/off auto call test log mode.
     */
    public static void setAutoCallLogMode(boolean enable) {
        Log.debug(TAG, "setAutoCallLogMode " + enable);

        synchronized (autoCallLogModeLock) {
            // Enabling yields 1. Disabling yields 0 when the mode is currently on or not yet
            // loaded, and -1 otherwise.
            int logMode = -1;

            if (enable) {
                logMode = 1;
            } else {
                if (autoCallLogMode != 0) {
                    logMode = 0;
                }
            }

            // PrefStore is written only when the value changes. Disabling twice from on stores 0
            // first, then -1, since -1 differs from the cached 0; isAutoCallLogMode then rereads
            // that stored -1 on each call and reports off.
            if (logMode != autoCallLogMode) {
                PrefStore.putInt("com.elvavo.elvavo.debug.DebugUtils.am", logMode);
                autoCallLogMode = logMode;
            }
        }
    }

    /**
     * Check if auto call log mode is on.
     *
     * @return Whether auto call log mode is on.
     */
    public static boolean isAutoCallLogMode() {
        // Loaded on the first query, defaulting to off when nothing is stored.
        if (autoCallLogMode == -1) {
            synchronized (autoCallLogModeLock) {
                autoCallLogMode = PrefStore.getInt("com.elvavo.elvavo.debug.DebugUtils.am", 0);
            }
        }

        return autoCallLogMode == 1;
    }

    /**
     * Turn on/off log mode.
     *
     * @param enable Turn on/off the log mode.
     */
    public static void setLogMode(boolean enable) {
        Log.debug(TAG, "setAutoCallLogMode " + enable);

        synchronized (logModeLock) {
            // Same rule as the auto call mode: 1 when enabling, 0 when disabling from on or not
            // yet loaded, and -1 otherwise.
            int logModeValue = -1;

            if (enable) {
                logModeValue = 1;
            } else {
                if (logMode != 0) {
                    logModeValue = 0;
                }
            }

            if (logModeValue != logMode) {
                PrefStore.putInt("com.elvavo.elvavo.debug.DebugUtils.lm", logModeValue);
                logMode = logModeValue;
            }
        }
    }

    /**
     * Check if log mode is on.
     *
     * @return Whether log mode is on.
     */
    public static boolean isLogMode() {
        // Same lazy load as isAutoCallLogMode, using the lm key instead of am.
        if (logMode == -1) {
            synchronized (logModeLock) {
                logMode = PrefStore.getInt("com.elvavo.elvavo.debug.DebugUtils.lm", 0);
            }
        }

        return logMode == 1;
    }

    /**
     * Display device information
     */
    public static Dialog showDeviceInfo(Context context) {
        
        String title = "Device Information";
        String msg = String.format("Build.Manufacturer: %1$s\nBuild.Device: %2$s\nBuild.Product: %3$s",
                Build.MANUFACTURER, Build.DEVICE, Build.PRODUCT);
        // The shown dialog is returned so the caller can keep or dismiss it.
        return ElvavoDialogFactory.createTextDialogBuilder(context, title, msg).show();

    }

    public static VideoCameraHelper.VideoMode getVideoMode() {
        // The mode is stored by ordinal, defaulting to the first constant, so reordering the
        // VideoMode constants changes what saved values mean.
        int inx = PrefStore.getInt("VIDEO_BLACKLIST", 0);
        return VideoCameraHelper.VideoMode.values()[inx];
    }

    public static void setVideoMode(VideoCameraHelper.VideoMode mode) {
        PrefStore.putInt("VIDEO_BLACKLIST", mode.ordinal());
    }

    public static PictureCameraHelper.ImageMode getImageMode() {
        // Same ordinal storage as the video mode, under its own key.
        int inx = PrefStore.getInt("com.elvavo.elvavo.camera.PREFS_IMAGE_MODE", 0);
        return PictureCameraHelper.ImageMode.values()[inx];
    }

    public static void setImageMode(PictureCameraHelper.ImageMode imageMode) {
        PrefStore.putInt("com.elvavo.elvavo.camera.PREFS_IMAGE_MODE", imageMode.ordinal());
    }

    public static void setChatRoomTestMode(int mode){
        // Mode 0 turns on the YouTube-link flag and clears the plain test flag, 1 does the
        // reverse, 2 clears both, and any other value changes nothing.
        switch (mode){
            case 0:
                PrefStore.putBoolean("com.elvavo.elvavo.test.chatroom.youtube", true);
                PrefStore.remove("com.elvavo.elvavo.test.chatroom.");
                break;
            case 1:
                PrefStore.putBoolean("com.elvavo.elvavo.test.chatroom.", true);
                PrefStore.remove("com.elvavo.elvavo.test.chatroom.youtube");
                break;
            case 2:
                PrefStore.remove("com.elvavo.elvavo.test.chatroom.");
                PrefStore.remove("com.elvavo.elvavo.test.chatroom.youtube");
                break;

        }
    }

    public static int getChatRoomTestMode(){
        boolean isYoutubeLinkMode = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.youtube", false);
        boolean isChatRoomTestMode = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.", false);

        // The YouTube flag is checked first, so with both flags set this reports 0; with neither
        // set it reports 2, matching the codes of setChatRoomTestMode.
        if(isYoutubeLinkMode){
            return 0;
        } else if (isChatRoomTestMode){
            return 1;
        }
        return 2;
    }

    public static void clearMediaCache(int mode){
        // Codes outside 0 to 2 do nothing.
        switch (mode){
            case 0:{ //clear
                MediaCache.getInstance().clear();
                break;
            }
            case 1: { //close
                MediaCache.getInstance().close();
                break;
            }
            case 2: { //delete
                MediaCache.getInstance().delete();
                break;
            }
        }
    }

    public static boolean isDatabaseDisabled() {
        // The stored flag is inverted on both read and write, so setDatabaseDisabled(true) stores
        // false and isDatabaseDisabled then returns true.
        return !ElvavoDatabase.System.voipIceDisabled.getBoolean();
    }

    public static void setDatabaseDisabled(boolean disabled) {
        ElvavoDatabase.System.voipIceDisabled.setBoolean(!disabled);
    }

    public static boolean handleDebugCommand(String phoneNumber) {
        // Returns true only for the four codes below, false for any other input.
        switch (phoneNumber) {
            case "1128":
                ElvavoURLSpan.handleInAppUrl("inapp://" + "rate_table#offnet");
                return true;
            case "1118":
                ElvavoURLSpan.handleInAppUrl("inapp://" + "rate_table#sms");
                return true;
            case "1119":
                ElvavoSettingStore store = new ElvavoSettingStore("com.elvavo.application.credit.upperlimit");
                // When the stored value, or 0.1 if none is stored, is positive, the limit is set
                // to -1; otherwise it is set to 0.1.
                if (store.getDoubleOrDefault(0.1d) > 0) {
                    store.setInt(-1);
                } else {
                    store.setDouble(0.1d);
                }
                return true;
            case "3000":
                // Rebuilds the user view on the open database.
                DBElvavoUserView.recreateView(ElvavoDB.getDatabase());
                return true;
        }

        return false;
    }

    public static void deactivateUser(final Activity activity) {
        ApplicationClass ac = ApplicationClass.getInstance();
        // Without a connection nothing is sent and only a log line is written.
        if (ac.getConnection() != null) {
            String currentUser = ElvavoDatabase.User.getCurrentUser();
            ac.getConnection().deactivateUser(currentUser, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String imid, ElvavoIQ iq) {
                    // The reply callback posts the follow-up through ElvavoServiceExecutor instead
                    // of running it inline.
                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            showDeactivatedAndExit(activity);
                        }
                    });
                }

                @Override
                public void onIQError(ElvavoIQ iq) {
                    // Errors are only logged; no dialog appears and the app keeps running.
                    String desc = iq.getError().getMessage();
                    Log.debug(TAG, String.format("User(%s) deactivate failuer:%s", ElvavoDatabase.User.getCurrentUser(), desc));
                }
            });
        } else {
            Log.debug(TAG, "elvavoConnect is null, cannot userDeactiviation");
        }
    }

    private static void showDeactivatedAndExit(Activity activity){
        // User data is cleared before the activity check, so it is wiped even when no dialog can
        // be shown, and the process then keeps running.
        SystemTools.clearUserData();
        if(activity != null && !activity.isFinishing()) {
            Dialog dialog = ElvavoDialogFactory.createTextDialogBuilderWithListener(activity,
                    "User Deactivated", "Sucess!!\n\nExamplechat i going to shutdown.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping the button posts System.exit(0), which ends the whole
                            // process.
                            ElvavoServiceExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            });
                        }
                    }).create();
            dialog.show();
        }
    }

    public static void showThemePicker(Activity activity) {
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(activity, "delete theme", null, 0);
        builder.setItems(new String[] {"beach", "candy", "forest", "space battle", }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes map to the four theme asset names; the empty default means any other
                // index deletes nothing.
                String name = "";
                switch (which) {
                    case 0:
                        name = "beach_android";
                        break;
                    case 1:
                        name = "candy_android";
                        break;
                    case 2:
                        name = "forest_android";
                        break;
                    case 3:
                        name = "space_battle_android";
                        break;
                }
                if (!Strings.isNullOrEmpty(name)) {
                    AssetUtils.deleteTheme(name);
                }
            }
        });
        builder.show();
    }

    public static void setCallVideoDebugEnabled(boolean isEnabled) {
        PrefStore.putBoolean("com.elvavo.elvavo.debug.call.video.enable", isEnabled);
    }

    public static void setBrowserMenuDebugEnabled(boolean isEnabled) {
        PrefStore.putBoolean("com.elvavo.elvavo.debug.menu.browser.enable", isEnabled);
    }

    public static boolean isCallVideoDebugEnabled() {
        // With no saved choice the default comes from the call_onnet_video boolean resource; the
        // setter's value overrides it.
        return PrefStore.getBoolean("com.elvavo.elvavo.debug.call.video.enable", ApplicationClass.getInstance()
                .getApplicationContext().getResources().getBoolean(R.bool.call_onnet_video));
    }

    public static boolean isBrowserMenuDebugEnabled() {
        // The default follows whether the browser menu item is available in the configuration.
        return PrefStore.getBoolean("com.elvavo.elvavo.debug.menu.browser.enable", ConfigUtils.isMenuItemAvailable(MainActivity.ElvavoMenuItem.browser));
    }
}
