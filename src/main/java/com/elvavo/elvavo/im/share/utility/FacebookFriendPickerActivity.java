/*
 * Hosts a Facebook SDK friend picker and hands the picked friends to a listener stored in a static
 * field. The picker is shown only when the activity is launched with the FRIEND_PICKER data URI;
 * any other launch finishes at once as cancelled. onCreate builds or recovers the picker fragment
 * and wires its error and done callbacks, and onStart asks it to load data. The done button and
 * both error paths notify the listener and finish with RESULT_OK.
 */
package com.elvavo.elvavo.im.share.utility;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.elvavo.elvavo.core.R;

import java.util.List;

public class FacebookFriendPickerActivity extends FragmentActivity {
	public final static Uri FRIEND_PICKER = Uri.parse("picker://friend");
	
	/**
	 * Static, so a caller can set it before starting the activity. onDestroy clears it when the
	 * activity finishes, so it must be set again before every launch.
	 */
	private static FacebookFriendPickerListener mPickerListener = null;
	private FriendPickerFragment mFriendPickerFragment = null;
	private boolean mMultiSelection = false;
	
	public interface FacebookFriendPickerListener {
		public void onError(Exception error);
		public void onSelectedFriends(List<GraphUser> list);
	}
	
	public static void setPickerListener(FacebookFriendPickerListener pickerListener) {
		mPickerListener = pickerListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_friends_picker);

		Bundle args = getIntent().getExtras();
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragmentToShow = null;
		Uri intentUri = getIntent().getData();

		if (FRIEND_PICKER.equals(intentUri)) {
			// On a fresh launch the fragment is built from the intent extras; after recreation the
			// fragment manager has already restored it, so it is looked up by its container id
			// instead of being built twice.
			if (savedInstanceState == null) {
				mFriendPickerFragment = new FriendPickerFragment(args);
			} else {
				mFriendPickerFragment = (FriendPickerFragment) manager.findFragmentById(R.id.facebook_friends_picker_fragment);
			}

			fragmentToShow = mFriendPickerFragment;
			// mMultiSelection is false, so the picker allows one friend at a time.
			mFriendPickerFragment.setMultiSelect(mMultiSelection);
			mFriendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			
				@Override
				public void onError(PickerFragment<?> fragment, FacebookException error) {
					FacebookFriendPickerActivity.this.onError(error);
				}
			});
			
			mFriendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
				
				@Override
				public void onDoneButtonClicked(PickerFragment<?> fragment) {
					List<GraphUser> selection = mFriendPickerFragment.getSelection();
					
					// With no listener set the selection is discarded, but the activity still
					// finishes.
					if(mPickerListener != null) {
						mPickerListener.onSelectedFriends(selection);
					}
					finishedActivity();
				}
			});
			
			mFriendPickerFragment.setMenuVisibility(false);
			manager.beginTransaction().replace(R.id.facebook_friends_picker_fragment, fragmentToShow).commit();
		} else { 
			// finish activity, nothing to show 
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		Uri intentUri = getIntent().getData();
		// The same URI check as onCreate guards this call, because the fragment is only created
		// when the URI matches.
		if (FRIEND_PICKER.equals(intentUri)) {
			try {
				mFriendPickerFragment.loadData(false);
			} catch (Exception ex) {
				onError(ex);
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		mFriendPickerFragment = null;
		if (isFinishing())
			mPickerListener = null;
        super.onDestroy();
    }
	
	private void onError(Exception error) {
		if(mPickerListener != null) {
			mPickerListener.onError(error);
		}
		finishedActivity();
	}
	
	private void finishedActivity() {
		setResult(RESULT_OK, null);
        finish();
	}
}
