/*
 * Shows the tutorial pages in a ViewPager with a page indicator, and records the installed version
 * code in preferences when it is created. The continue button opens MainActivity with CLEAR_TOP
 * and finishes this screen. onDestroy detaches the adapter, listeners and indicator views.
 */
package com.elvavo.elvavo.launch;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.widget.PageIndicator;

/**
 * Android phone Introduction page
 */
public class LaunchIntroForUserActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LaunchIntroForUserActivity.class.getSimpleName();

    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private TextView continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.introduction);        
        // Stores the installed version code when the intro is shown. The value is 0 if the package
        // info cannot be read.
        PrefStore.putInt("com.elvavo.application.lastversion", getVersionCode());

        pageIndicator = (PageIndicator) findViewById(R.id.viewPageIndicator);
        pageIndicator.setTotalPage(IntroductionFrame.getTutorialSize());

        // A single page needs no indicator.
        if (IntroductionFrame.getTutorialSize() == 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        IntroViewPagerAdapter adapter = new IntroViewPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageIndicator.createPageChangeListener());
        viewPager.setCurrentItem(0);

        continueButton = (TextView) findViewById(R.id.tv_continue);
        continueButton.setOnClickListener(this);

        // The adapter reports every page as gone, so this makes the pager rebuild its pages once
        // setup is complete.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The indicator views, adapter and page listeners are detached before super, so the pager
        // no longer holds this activity's adapter or indicator listener.
        pageIndicator.removeAllViews();
        pageIndicator = null;
        viewPager.setAdapter(null);
        viewPager.clearOnPageChangeListeners();
        viewPager = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_continue) {
            Intent intent = new Intent();
            intent.setClass(LaunchIntroForUserActivity.this, MainActivity.class);
            // Clear the activities above MainActivity if it is already running
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns 0 when the package cannot be found, so callers always get a number.
     */
    private int getVersionCode() {
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi;

            pi = pm.getPackageInfo(this.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn(TAG, "not found the package name", e);
        }
        return 0;
    }
}
