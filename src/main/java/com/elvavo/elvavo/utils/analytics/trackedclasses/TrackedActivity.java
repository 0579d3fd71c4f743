/*
 * Subclasses get analytics activity tracking by extending this class; both reports follow the
 * superclass call, so subclass overrides must call super to keep them.
 */
package com.elvavo.elvavo.utils.analytics.trackedclasses;

import android.support.v7.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base activity that reports start and stop to EasyTracker.
 */
public class TrackedActivity extends AppCompatActivity {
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
