/*
 * Shows a full-screen black activity that can appear over the lock screen, swallows touch, click,
 * key and back input, hides the system bars and drops the window brightness almost to off. A
 * static sInstance allows only one registered instance: another created while it is set finishes
 * itself in onCreate.
 */
package com.elvavo.elvavo.ui.call;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedActivity;

public class BlackScreenActivity extends TrackedActivity {

    /**
     * Set by the first instance in onCreate, and cleared in onDestroy only by the instance whose
     * hash code matches.
     */
    private static BlackScreenActivity sInstance = null;

    private DoNothingEventListener mDoNothingListener = new DoNothingEventListener();

    /**
     * Gets the running instance of BlackScreenActivity.
     *
     * @return Instance of this Activity
     */
    public static BlackScreenActivity getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disable the transition animation
        overridePendingTransition(0, 0);

        // FLAG_SHOW_WHEN_LOCKED is set before setContentView and set again in onAttachedToWindow.
        showInLockedScreen();

        setContentView(R.layout.black_screen);

        View view = findViewById(R.id.black_screen_layout);
        view.setOnTouchListener(mDoNothingListener);
        view.setOnClickListener(mDoNothingListener);
        view.setOnKeyListener(mDoNothingListener);

        // A duplicate has already inflated its layout before it finishes. Its onDestroy compares
        // hash codes, which leaves the first instance's reference in place.
        if (sInstance == null) {
            Log.d("Created BlackScreenActivity. Keep it instance.");
            sInstance = this;

        } else {
            Log.d("Another BlackScreenActivity is running already.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Disable the transition animation
        overridePendingTransition(0, 0);
        // The system clears the hide-navigation flags on user interaction, so they are reapplied
        // on every resume.
        hideNavigationBar();

        // Dim screen to make it dark as much as possible
        dimScreen();
    }

    @Override
    public void onAttachedToWindow() {
        showInLockedScreen();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDestroy() {
        if (sInstance != null && sInstance.hashCode() == this.hashCode()) {
            Log.d("Released BlackScreenActivity");
            sInstance = null;
        }

        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    private void showInLockedScreen() {
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    }

    @TargetApi(14)
    private void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final View decorView = getWindow().getDecorView();
            final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void dimScreen() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();

        // screenBrightness is a fraction from 0 to 1 that overrides the user setting for this
        // window only, so 0.01 is near the bottom of that range. A buttonBrightness of 0 turns the
        // button backlights off.
        attrs.screenBrightness = 0.01f;
        attrs.buttonBrightness = 0;

        window.setAttributes(attrs);
    }

    /**
     * Returning true from onKey and onTouch consumes those events so no other handler sees them;
     * onClick has no return value and simply swallows the click.
     */
    private static class DoNothingEventListener implements View.OnClickListener,
            View.OnKeyListener, View.OnTouchListener {
        @Override
        public void onClick(View v) {
            //DO NOTHING
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }
}
