/*
 * Settings screen with a single checkbox for the last-seen option. The box starts from the stored
 * preference. A tap on either the box or its surrounding row starts an IqAsyncTask with the new
 * checked state, the box and the LastSeen setting type. Views and listeners are set up in
 * onCreateView and released in onDestroyView.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.elvavo.R;

import proguard.annotation.Keep;

@Keep
public class SettingLastViewedTimeFragment extends SettingBaseFragment {
	private CheckBox mLastSeenCheckBox;
	private View mLastSeenCheckBoxRow;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.settings_last_viewed_time, container, false);
		initUI(view);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Title and icon fields belong to the base fragment and are set here, before any view
		// exists.
		titleResId = R.string.LAST_SEEN_SETTINGS;
		iconResId = R.drawable.bar_icon_back;
	}
	
	@Override
	public void onDestroyView() {
		// Listeners and view references are dropped before the base teardown, so the detached
		// views keep no link back to this fragment.
		mLastSeenCheckBox.setOnClickListener(null);
		mLastSeenCheckBox = null;
		mLastSeenCheckBoxRow.setOnClickListener(null);
		mLastSeenCheckBoxRow = null;
		super.onDestroyView();
	}
	
	// ------------------------
	// UI
	// ------------------------

	private void initUI(final View view) {
		
		// Last Seen Settings
		mLastSeenCheckBox = (CheckBox) view.findViewById(R.id.checkBox_last_seen_hidden);
		mLastSeenCheckBoxRow = view.findViewById(R.id.layout_last_seen);
		
		// Checked means the last-seen setting is not excluded.
		mLastSeenCheckBox.setChecked(!ClientPreferences.lastSeenHidden.isExcluded());
		
		mLastSeenCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new IqAsyncTask(SettingLastViewedTimeFragment.this, mLastSeenCheckBox.isChecked(), 
						mLastSeenCheckBox, 
						SettingType.LastSeen).execute();
			}
		});
		mLastSeenCheckBoxRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A row tap does not toggle the box on its own, so the state is flipped first. The
				// task then receives the new value, just as with a direct tap on the box, which
				// the platform has already toggled.
				mLastSeenCheckBox.setChecked(!mLastSeenCheckBox.isChecked());
				
				new IqAsyncTask(SettingLastViewedTimeFragment.this, mLastSeenCheckBox.isChecked(), 
						mLastSeenCheckBox, 
						SettingType.LastSeen).execute();
			}
		});
		
	}
	

	
}
