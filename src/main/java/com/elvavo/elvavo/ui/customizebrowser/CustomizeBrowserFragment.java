/*
 * Shows an in-app browser page. When this fragment is the active one, it resets the shared action
 * bar to a plain titled bar with a menu icon. It also supplies the page address, which a stored
 * debug preference can replace while logging is enabled.
 */
package com.elvavo.elvavo.ui.customizebrowser;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.InAppBrowserFragment;
import com.elvavo.elvavo.utils.PrefStore;

public class CustomizeBrowserFragment extends InAppBrowserFragment {
    private static final String logTag = "CustomizeBrowserFragment";

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentActivity activity = getActivity();
        // Leaves the menu and action bar untouched when detached from an activity or when another
        // fragment is active, so only the visible browser restyles the shared bar.
        if (activity == null || !isActiveFragment()) {
            return;
        }

        // clear extra menu icons
        menu.clear();

        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        final ActionBar actionBar = appCompatActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setTitle(R.string.browser);
        }
    }

    @Override
    protected String getUrl() {
        String url = getString(R.string.customize_browser_url);

        // The stored link wins only when logging is on and the value is non-empty; a null or empty
        // stored value keeps the resource address.
        if (Log.isLogEnabled()) {
            String debugBrowserUrl = PrefStore.getString("pref_store_debug_backdoor_browser_link", null);
            if (!TextUtils.isEmpty(debugBrowserUrl)) {
                url = debugBrowserUrl;
            }
        }

        Log.debug(logTag, "browser link " + url);
        return url;
    }
}
