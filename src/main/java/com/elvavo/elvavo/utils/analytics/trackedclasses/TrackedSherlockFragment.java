/*
 * Reports a Google Analytics app view for every started fragment, setting the screen name to the
 * runtime class name, so each subclass is reported under its own name.
 */
package com.elvavo.elvavo.utils.analytics.trackedclasses;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class TrackedSherlockFragment extends SherlockFragment {
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// screen name
		easyTracker.set("&cd", getClass().getName());
        easyTracker.send(MapBuilder.createAppView().build());
	}
	
}
