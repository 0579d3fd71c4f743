/*
 * Same lifecycle reporting as TrackedActivity, on top of BaseActivity; abstract, so only its
 * subclasses are started.
 */
package com.elvavo.elvavo.utils.analytics.trackedclasses;

import com.google.analytics.tracking.android.EasyTracker;
import com.elvavo.elvavo.main.BaseActivity;

/**
 * BaseActivity that also reports start and stop to EasyTracker.
 */
public abstract class TrackedBaseActivity extends BaseActivity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
