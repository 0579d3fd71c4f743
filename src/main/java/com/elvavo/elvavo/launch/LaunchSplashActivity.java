/*
 * Entry screen that sets up crash reporting, language and push, then routes the user. A signed-up
 * user is connected and asked for launch permissions, and only a granted result moves on to the
 * intro or main screen; anyone else goes to LearnMoreActivity. The permission outcome arrives as a
 * local broadcast from BaseActivity, and a receiver registered from onCreate until onDestroy
 * listens for it. Because startApp runs in onResume, the sign-up check and the permission request
 * repeat every time the activity returns to the foreground.
 */
package com.elvavo.elvavo.launch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.crashlytics.android.Crashlytics;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import io.fabric.sdk.android.Fabric;

public class LaunchSplashActivity extends BaseActivity {

    private static final String logTag = LaunchSplashActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Marks the first launch in a separate "GA" preferences file by changing 0 to 1; this
        // activity never reads the flag back.
        SharedPreferences prefs = getSharedPreferences("GA", MODE_PRIVATE);
        int isFirstTime = prefs.getInt("key_first_time_launch", 0);
        if (isFirstTime == 0) {
            SharedPreferences.Editor updater = prefs.edit();
            updater.putInt("key_first_time_launch", 1);
            updater.apply();
        }
        // When no language is stored, detectSystemLocale is called and the key is read again. If
        // the key is still empty, null is passed to fromServerString.
        String strLanguage = PrefStore.getString("com.elvavo.application.language.string", null);
        if (strLanguage == null) {
            LanguageUtil.detectSystemLocale();
            strLanguage = PrefStore.getString("com.elvavo.application.language.string", null);
        }
        LanguageUtil.setCurrentLocale(LanguageUtil.AVAILABLE_LOCALE.fromServerString(strLanguage));
        LanguageUtil.initLanguage(this, getConnectMassMarket());
        // The receiver stays registered while the activity exists, paused or not, and onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(permissionResultReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }
    
    @Override
    protected void onResume() {
        Log.debug(logTag, "onResume");
        super.onResume();
        // JPush resume and pause calls are paired with this activity's own onResume and onPause.
        JPushInterface.onResume(this);

        startApp();
    }
    
    @Override
    protected void onPause() {
        Log.debug(logTag, "onPause");
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.debug(logTag, "onDestroy");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionResultReceiver);
    }

    private void startApp() {
        if (M800ManagementImpl.getInstance().hasUserSignedUp()) {
            M800ManagementImpl.getInstance().connect();

            // The outcome is not returned here. BaseActivity broadcasts it with code 1202, which
            // the receiver below matches, and it broadcasts true straight away when no permission
            // is missing.
            requestAppPermissions(PermissionRequestAction.LAUNCH, 1202);
        } else {
            startActivity(new Intent(this, LearnMoreActivity.class));
            // The splash is finished so that back from LearnMoreActivity does not return to it.
            finish();
        }
    }
   
    private BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            int requestCode = broadcast.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean permissionResult = broadcast.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            // Only code 1202 is handled. A denial does nothing, so the splash stays on screen
            // until it resumes and asks again.
            switch (requestCode) {
                case 1202:
                    if (permissionResult) {
                        launchMainScreen();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void launchMainScreen() {
        Log.debug(logTag, "launch()");
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        int currentAppVersionCode = getAppVersionCode();
        // Defaults to 0 when no version was stored; nothing in this activity writes the key.
        int lastVersionCode = PrefStore.getInt("com.elvavo.application.lastversion", 0);
        // launch Intro screen after an update (if enabled) or when no last version is stored
        boolean isLaunchIntro = (ConfigUtils.isTutorialAfterUpdateEnabled()
                                    && currentAppVersionCode > lastVersionCode)
                                || (lastVersionCode <= 0);

        // The intro is only chosen when there are tutorial pages to show; otherwise MainActivity
        // is used even when isLaunchIntro is true.
        if (isLaunchIntro && ConfigUtils.hasTutorialPages()) {
            mainActivityIntent = new Intent(this, LaunchIntroForUserActivity.class);
        }
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * @return int version code of current Android app
     */
    private int getAppVersionCode() {
        // Stays 0 if the package lookup fails, so the after-update test is false unless the stored
        // version is negative.
        int versionCode = 0;
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            com.elvavo.Log.error(logTag, "not found the package name", e);
        }

        return versionCode;
    }

}
