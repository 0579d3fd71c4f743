/*
 * Shows the social page inside the in-app browser base fragment, taking its address from
 * SocialAlertManager.getUrl. The web view is paused or resumed according to whether the options
 * menu should display, and also on pause and resume. Each resume broadcasts a content-switched
 * event naming the Social menu item. On destroy the web cache is cleared only if the page had
 * finished loading.
 */
package com.elvavo.elvavo.social;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.InAppBrowserFragment;

public class SocialFragment extends InAppBrowserFragment {
    private static final String DEBUG_TAG = SocialFragment.class.getSimpleName();

    @Override
    protected String getUrl() {
        String url = SocialAlertManager.getUrl();

        // The error toast is shown only while an activity is attached and not finishing, but the
        // empty URL is returned either way.
        if (TextUtils.isEmpty(url) && getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_generic),
                    Toast.LENGTH_LONG).show();
        }

        return url;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "OnCreateOptionsMenu");

        // Menu preparation also acts as a visibility switch: when the menu should not display, the
        // web view is paused instead of resumed.
        if (shouldDisplayOptionsMenu()) {
            resumeWebView();

            // Clearing the menu leaves this screen with no action items of its own.
            menu.clear();
            // This assumes the host activity is an AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.social_shatel);
        } else {
            pauseWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeWebView();

        if (getActivity() != null) {
            // The broadcast carries the Social menu item under the "menu_item" extra, so listeners
            // know which content is now shown.
            Intent intent = new Intent();
            intent.setAction("com.elvavo.elvavo.event.content_switched");
            intent.putExtra("menu_item", MainActivity.ElvavoMenuItem.Social);
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
        pauseWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is kept when the page never finished loading.
        if (isPageFinished()) {
            Log.d(DEBUG_TAG, "onDestroy clear cache");
            clearWebCache();
        } else {
            Log.d(DEBUG_TAG, "onDestroy do nothing");
        }
    }
}
