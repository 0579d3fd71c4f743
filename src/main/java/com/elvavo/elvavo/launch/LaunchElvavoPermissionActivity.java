/*
 * Explains and requests the startup permissions. A green or grey tick for the phone and contact
 * permissions is refreshed on every resume. The continue button stores the policy acceptance and
 * requests permissions with code 1203. The outcome comes back as a local broadcast, and on success
 * the receiver opens sign-up or login according to the configured flow type.
 */
package com.elvavo.elvavo.launch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

public class LaunchElvavoPermissionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LaunchElvavoPermissionActivity.class.getSimpleName();

    private TextView continueButton;
    private ImageView phoneStatusIcon;
    private ImageView contactStatusIcon;

    /**
     * Handles the permission result broadcast. It acts only on request code 1203 with success,
     * opening sign-up for flow types zero and one and login for flow type two. Any other result
     * leaves this screen as it is. This activity does not finish itself, so it stays on the back
     * stack.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean isSuccess = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if (requestCode == 1203 && isSuccess) {
                if (ConfigUtils.isSignUpFlowTypeZero() || ConfigUtils.isSignUpFlowTypeOne()) {
                    startActivity(new Intent(LaunchElvavoPermissionActivity.this, LaunchElvavoSignupActivity.class));
                } else if (ConfigUtils.isSignUpFlowTypeTwo()) {
                    startActivity(new Intent(LaunchElvavoPermissionActivity.this, LaunchElvavoLoginActivity.class));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_permission);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(R.string.title_permission);

        continueButton = (TextView) findViewById(R.id.tv_continue);
        continueButton.setOnClickListener(this);

        phoneStatusIcon = (ImageView) findViewById(R.id.iv_status_phone);
        contactStatusIcon = (ImageView) findViewById(R.id.iv_status_contact);

        // Registered in onCreate and removed in onDestroy, so results still arrive while another
        // activity covers this one.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(permissionReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));
    }

    @Override
    protected void onDestroy() {
        Log.debug(TAG, "onDestroy");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_continue) {
            // Acceptance is stored before the request, so it stays recorded even if the
            // permissions are then denied.
            PrefStore.putKeepBoolean("com.elvavo.policy.accepted", true);
            // permissionReceiver acts only on this same request code, 1203.
            requestAppPermissions(PermissionRequestAction.STARTUP, 1203);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "onOptionsItemSelected");
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // The superclass is called for every item, including home after onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.debug(TAG, "onResume");
        super.onResume();

        // Refreshed on every resume, so coming back from the permission dialog or the system
        // settings updates the ticks.
        if (hasPhonePermissions()) {
            phoneStatusIcon.setImageResource(R.drawable.cell_icon_tick_green);
        } else {
            phoneStatusIcon.setImageResource(R.drawable.cell_icon_tick_grey);
        }

        if (hasContactPermissions()) {
            contactStatusIcon.setImageResource(R.drawable.cell_icon_tick_green);
        } else {
            contactStatusIcon.setImageResource(R.drawable.cell_icon_tick_grey);
        }
    }

    private boolean hasPhonePermissions() {
        String[] permissions = PermissionRequestAction.ReadPhoneState.getPermissions();
        // A null permission list counts as granted. Otherwise a single permission that is not
        // granted makes the result false.
        if (permissions != null) {
            for (String permission : permissions) {
                int permissionState = ActivityCompat.checkSelfPermission(this, permission);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasContactPermissions() {
        String[] permissions = PermissionRequestAction.AccessContact.getPermissions();
        if (permissions != null) {
            for (String permission : permissions) {
                int permissionState = ActivityCompat.checkSelfPermission(this, permission);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
