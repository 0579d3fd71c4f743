/*
 * Holds an Activity, or a support Fragment plus the Activity it had when wrapped, and hands back
 * either of them or that Activity as a Context.
 */
package com.elvavo.elvavo.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class LauncherAgent {
	private Activity mActivity = null;
	private Fragment mFragment = null;

	public LauncherAgent(Activity activity) {
		mActivity = activity;
	}
	
	public LauncherAgent(Fragment fragment) {
		mFragment = fragment;
		// Captured once here: a fragment that is not attached yet yields a null activity, and so a
		// null Context, for the life of this object.
		mActivity = fragment.getActivity();
	}
	
	public Activity getActivity(){
		return mActivity ;
	}
	
	public Fragment getFragment(){
		return mFragment ;
	}
	
	public boolean isFragmentOrActivity()
	{
		return (mFragment != null );
	}
	
	public Context getContext(){
		return mActivity ;
	}
}
