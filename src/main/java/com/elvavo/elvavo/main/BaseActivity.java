/*
 * Common base for the app's activities. On creation it sends the user to LaunchSplashActivity when
 * the M800 SDK or its call-session manager is not initialized. It turns every permission request
 * and its outcome into one local broadcast that carries the request code and a single granted
 * flag, and subclasses such as LaunchSplashActivity listen for it. requestAppPermissions asks only
 * for permissions that are missing, and when none are missing it broadcasts success at once.
 */
package com.elvavo.elvavo.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.launch.LaunchSplashActivity;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String logTag = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash is excluded so that it does not redirect to itself. finish only schedules
        // closing, so a subclass's onCreate keeps running after this returns.
        if (!(this instanceof LaunchSplashActivity) && (!M800SDK.isInitialized() || !M800CallSessionManager.isInitialized())) {
            Log.debug(logTag, "start LaunchSplashActivity");
            Intent splash = new Intent(this, LaunchSplashActivity.class);
            startActivity(splash);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        Log.debug(logTag, "onRequestPermissionsResult requestCode: " + requestCode +
                " permissions: " + Arrays.toString(permissions) +
                " grantResults: " + Arrays.toString(grantResults));

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays leave the result false, so an interrupted request counts as denied.
        boolean permissionGranted = false;

        if (permissions.length > 0 &&
                grantResults.length > 0) {

            permissionGranted = true;

            // A single denial fails the whole request; for example {GRANTED, DENIED} gives false,
            // and only all-granted gives true.
            for (int result: grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    break;
                }
            }
        }

        sendPermissionResult(requestCode, permissionGranted);
    }

    private void sendPermissionResult(int requestCode, boolean permissionGranted) {
        Intent permissionResult = new Intent("com.elvavo.elvavo.broadcast.permission_result");
        permissionResult.putExtra("com.elvavo.elvavo.broadcast.extra.request_code", requestCode);
        permissionResult.putExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", permissionGranted);
        // LocalBroadcastManager delivers the broadcast later on the main thread, and only to
        // receivers registered in this process, so listeners get it after requestAppPermissions
        // has returned.
        LocalBroadcastManager.getInstance(this).sendBroadcast(permissionResult);
    }

    public void requestAppPermissions(PermissionRequestAction action, int requestCode) {
        String[] permissions = action.getPermissions();
        Log.debug(logTag, "requestAppPermissions requestCode: " + requestCode +
                " permissions: " + Arrays.toString(permissions));

        // On API 23 and above, only the missing permissions are requested. If none are missing,
        // the code falls through to the success broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestedPermissions.add(permission);
                }
            }
            int permissionsToRequest = requestedPermissions.size();
            if (permissionsToRequest > 0) {
                // Returns early; the result arrives later through onRequestPermissionsResult with
                // the same request code.
                requestPermissions(requestedPermissions.toArray(new String[permissionsToRequest]), requestCode);
                return;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            int[] permissionCodes = action.getPermissionCodes();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first missing permission: it shows a dialog pointing to
                    // settings and reports failure without checking the rest.
                    createDialog(permissionCodes[i]);
                    sendPermissionResult(requestCode, false);
                    return;
                }
            }
        }

        // Reached when nothing needed asking, so callers get a granted result without a system
        // prompt.
        sendPermissionResult(requestCode, true);
    }

    private void createDialog(int id) {
        // The message format is filled with three arguments in order: the permission's name, the
        // app name and the permission's detail text.
        String strMessage = String.format(Locale.getDefault(),
                getString(R.string.permission_request_message),
                getString(PermissionRequestAction.getNameResId(id)),
                getString(R.string.app_name),
                getString(PermissionRequestAction.getDetailResId(id)));

        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(this,
                getString(R.string.elvavo_permission, getString(R.string.app_name)),
                strMessage,
                0)
                .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (builder != null) {
            builder.show();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings, where the user can grant the
        // permission by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Return ElvavoConnectMassMarket object
     *
     * @return ElvavoConnectMassMarket
     */
    protected ElvavoConnectMassMarket getConnectMassMarket() {
        // This cast requires the application class to be ApplicationClass, or it throws
        // ClassCastException.
        ApplicationClass app = (ApplicationClass) this.getApplication();
        return app.getConnection();
    }
}
