package com.elvavo.elvavo.utils.analytics.trackedclasses;

import android.support.v4.app.DialogFragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Dialog fragment that sends a screen view named after its class when it starts.
 */
public class TrackedDialogFragment extends DialogFragment {
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", getClass().getName());
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
