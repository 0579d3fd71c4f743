package com.elvavo.elvavo.utils.analytics.trackedclasses;

import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class TrackedFragment extends Fragment {
	@Override
	public void onStart() {
		super.onStart();
		// The screen name is the fragment's full class name, so renaming or moving the class
		// changes the reported screen.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// Set the screen name on the tracker
		easyTracker.set("&cd", this.getClass().getName());
		// Send a screen view.
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
