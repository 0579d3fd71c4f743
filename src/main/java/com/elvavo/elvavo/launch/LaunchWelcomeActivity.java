/*
 * Shows the welcome screen and moves the user on to sign-up. The terms and policy buttons each
 * open TermsAndPolicyBrowserFragmentActivity with a "fragment" extra naming the page to show. The
 * continue button's layout tag holds the class name of the sign-up activity, and onCreate reads
 * it. On API 23 and above, a click first asks for any missing phone-state permissions, and
 * onRequestPermissionsResult decides whether to go on. startSignUpActivity loads the class by
 * name, falls back to LaunchElvavoSignupActivity, and finishes this screen.
 */
package com.elvavo.elvavo.launch;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedActivity;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.utils.DeviceInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class LaunchWelcomeActivity extends TrackedActivity {

    private static final String DEBUG_TAG = LaunchWelcomeActivity.class.getSimpleName();
    /**
     * Fully qualified class name taken from the continue button's tag in onCreate; null if the
     * layout sets no tag.
     */
    private String mSignUpActivityClassName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_welcome);
        final Button termsButton = (Button) findViewById(R.id.btn_terms);
        termsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("fragment", "Terms");
                i.setClass(LaunchWelcomeActivity.this, TermsAndPolicyBrowserFragmentActivity.class);
                startActivity(i);

            }
        });
        Button b2 = (Button) findViewById(R.id.btn_policy);
        b2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("fragment", "Policy");
                i.setClass(LaunchWelcomeActivity.this, TermsAndPolicyBrowserFragmentActivity.class);
                startActivity(i);

            }
        });
        
        View welcomeContinueButton = findViewById(R.id.btn_register);
        // Read once here so startSignUpActivity can use it later. A missing or unknown name makes
        // Class.forName throw, which goes to the fallback.
        mSignUpActivityClassName = (String) welcomeContinueButton.getTag();
        welcomeContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Below API 23 permissions are granted at install time, so sign-up starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> missingPermissions = getMissingPermissions();
                    int permissionsCount = missingPermissions.size();

                    // Only permissions not yet granted are requested; with none missing the dialog
                    // is skipped.
                    if (permissionsCount > 0) {
                        requestAppPermissions(missingPermissions.toArray(new String[permissionsCount]));
                    } else {
                        startSignUpActivity();
                    }
                } else {
                    startSignUpActivity();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private List<String> getMissingPermissions() {
        List<String> missingPermissionList = new ArrayList<>();
        // checkSelfPermission exists only from API 23, so older devices get an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : PermissionRequestAction.ReadPhoneState.getPermissions()) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissionList.add(permission);
                }
            }
        }
        return missingPermissionList;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppPermissions(String[] permissions) {
        // Request code 0 is not checked in onRequestPermissionsResult, which treats every result
        // as this request.
        requestPermissions(permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denial is accepted when the device ID can still be read; otherwise the method
        // returns and the user stays here. An empty result array starts sign-up.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // PERMISSION_DENIED
                if (testGetDeviceId()) {
                    continue;
                } else {
                    return;
                }
            }
        }
        startSignUpActivity();
    }

    /**
     * Test if we can successfully query DeviceId. If we are, it is fine if permission is not granted
     */
    private boolean testGetDeviceId() {
        // A null or empty ID counts as failure.
        String did = new DeviceInfoHelper(this).getDeviceId();
        return !TextUtils.isEmpty(did);
    }

    private void startSignUpActivity() {
        Class<? extends LaunchElvavoSignupActivity> nextClass = null;
        try {
            // Resolved on every call from the layout tag, so different layouts can route to
            // different sign-up screens.
            nextClass = (Class<? extends LaunchElvavoSignupActivity>) Class.forName(mSignUpActivityClassName);
        } catch (Exception e) {
            Log.e("Error on load class",  e);
            Log.wtf("Error on getting signup Activity by XML Tag! Pls check!");
            nextClass = LaunchElvavoSignupActivity.class;
        }

        Intent i = new Intent(
                LaunchWelcomeActivity.this,
                nextClass
        );
        startActivity(i);
        // Finishing removes the welcome screen, so Back from sign-up does not return here.
        finish();
    }
}
