/*
 * Terms screen with two modes chosen by the "extra_is_gdpr" extra. In sign-up mode it shows the
 * terms title and an agree button that opens LaunchElvavoPermissionActivity. In GDPR mode it shows
 * a details title and a close-icon up button, and hides the agree button.
 */
package com.elvavo.elvavo.launch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;

public class LearnMoreActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = LearnMoreActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_more);

        Intent intent = getIntent();
        // Without the extra, as when LaunchSplashActivity starts it, the default false selects
        // sign-up mode.
        boolean isGDPR = intent.getBooleanExtra("extra_is_gdpr", false);

        ActionBar actionBar = getSupportActionBar();
        if (isGDPR) {
            actionBar.setTitle(R.string.title_details);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);
        } else {
            actionBar.setTitle(R.string.ss_terms_and_conditions);
        }

        // The listener is attached in both modes, but the button can only be clicked in sign-up
        // mode because it is hidden in GDPR mode.
        findViewById(R.id.tv_agree).setOnClickListener(this);
        findViewById(R.id.tv_agree).setVisibility(isGDPR ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_agree:
                Intent intent = new Intent(this, LaunchElvavoPermissionActivity.class);
                // This activity is not finished, so back from the permission screen returns here.
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id =item.getItemId();

        switch (id) {
            // The up button is only enabled in GDPR mode, and there it acts like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
