package com.elvavo.elvavo.ui.setting;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.InAppBrowserFragment;

/**
 * Shows the privacy policy page.
 */
public class SettingPrivacyPolicyFragment extends InAppBrowserFragment {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the fragment on screen in the main screen sets up the action bar; a host activity of
        // its own sets the title itself.
        if (!shouldDisplayOptionsMenu()) {
            return;
        }
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.ss_privacy_policy);
        }
    }

    @Override
    protected String getUrl() {
        return getString(R.string.privacy_policy_url);
    }
}
