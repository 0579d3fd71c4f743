/*
 * Hosts either the terms fragment or the privacy-policy fragment in content_frame, chosen by the
 * "fragment" extra being exactly "Terms" or "Policy". It sets a matching action-bar title, and its
 * back-arrow up button finishes the activity.
 */
package com.elvavo.elvavo.launch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.ui.setting.SettingPrivacyPolicyFragment;
import com.elvavo.elvavo.ui.setting.SettingTermsAndConditionsFragment;

public class TermsAndPolicyBrowserFragmentActivity extends BaseActivity {

    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_view);

        // Starts out empty, so a launch without extras matches neither branch below.
        String fragmentClass = "";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fragmentClass = bundle.getString("fragment");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);

        // Calling equals on the constant keeps this check false, rather than throwing, when the
        // extra is missing and getString returns null.
        if ("Terms".equals(fragmentClass)) {
            contentFragment = new SettingTermsAndConditionsFragment();
            actionBar.setTitle(R.string.ss_terms_and_conditions);
        } else if ("Policy".equals(fragmentClass)) {
            contentFragment = new SettingPrivacyPolicyFragment();
            actionBar.setTitle(R.string.ss_privacy_policy);
        }

        // The fragment is only added on first creation; after recreation the fragment manager
        // restores the one already in the frame, so it is not added twice.
        if (savedInstanceState == null) {
            // A NullPointerException thrown by this transaction is only logged, and the activity
            // stays open with an empty frame.
            try {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, contentFragment)
                        .commit();
            } catch (NullPointerException ne) {
                com.elvavo.Log.error("TermsAndPolicyBrowserFragmentActivity", "Activity is not init properly");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
