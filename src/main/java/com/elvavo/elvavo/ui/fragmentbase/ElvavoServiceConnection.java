/*
 * Relays binding events from the app's connect service to one fragment that is held only weakly,
 * so the connection never keeps a discarded fragment alive. On connect it hands the binder to the
 * fragment and posts each queued runnable onto the fragment's activity UI thread. It then replays
 * the view-created and resume callbacks the fragment missed while it was unbound. On disconnect it
 * clears the binder.
 */
package com.elvavo.elvavo.ui.fragmentbase;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.main.ApplicationClass;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class ElvavoServiceConnection implements ApplicationClass.IElvavoConnectBinderListener {
	/**
	 * Weak so a destroyed fragment can be collected; both callbacks return early once it has been.
	 */
	final WeakReference<ElvavoFragmentInterface> mFragmentBaseReference;

	public ElvavoServiceConnection(ElvavoFragmentInterface ElvavoFragment) {
		mFragmentBaseReference = new WeakReference<ElvavoFragmentInterface>(ElvavoFragment);
	}
	
	@Override
	public void onServiceConnected(IElvavoConnect service) {
		Log.d(ElvavoFragmentInterface.DEBUG_TAG, "onServiceConnected");
		ElvavoFragmentInterface fragment = mFragmentBaseReference.get();

		if (fragment == null) {
			return;
		}

		// The binder is stored before the queued work is posted, so those runnables can already
		// use it.
		fragment.setElvavoServiceBinder(service);
		// Run pending command
		if (fragment.getExecutionQueue() != null && !fragment.getExecutionQueue().isEmpty()) {
			Iterator<Runnable> itr = fragment.getExecutionQueue().iterator();
			while (itr.hasNext()) {
				Runnable runnable = itr.next();

				// Only support-library fragments can reach an activity; other types are logged and
				// their runnables skipped, and a detached fragment (null activity) skips them as
				// well.
				if (fragment instanceof Fragment) {
					FragmentActivity activity = ((Fragment) fragment).getActivity();
					if (activity != null) {
						activity.runOnUiThread(runnable);
					}
				} else {
					Log.e(ElvavoFragmentInterface.DEBUG_TAG,
							"fragment is not instance of android.support.v4.app.Fragment:" + fragment.getClass());
				}
			}
		}

		// Execute missed commands when self became ready
		if (fragment.haveMissedOnViewCreatedCall()) {
			// Replays the initialize callback only while the view still exists, then clears the
			// flag so a later reconnect does not run it a second time.
			if (!fragment.hasOnDestroyViewBeenCalled()) {
				Log.d(ElvavoFragmentInterface.DEBUG_TAG, "calling onReadyViewCreated for " + fragment.getClass().getName());
				fragment.onElvavoServiceInitializeUI(service);
				fragment.setHaveMissedOnViewCreatedCall(false);
			}
		}

		// Same pattern for resume: if the fragment is already paused, the call is skipped and the
		// flag stays set.
		if (fragment.haveMissedOnResumeCall()) {
			if (!fragment.hasOnPauseBeenCalled()) {
				Log.d(ElvavoFragmentInterface.DEBUG_TAG, "calling onReadyResume for " + fragment.getClass().getName());
				fragment.onElvavoServiceResume(service);
				fragment.setHaveMissedOnResumeCall(false);
			}
		}
	}

	@Override
	public void onServiceDisconnected() {
		Log.d(ElvavoFragmentInterface.DEBUG_TAG, "onServiceDisconnected");
		ElvavoFragmentInterface fragment = mFragmentBaseReference.get();

		if (fragment == null) {
			return;
		}

		fragment.setElvavoServiceBinder((IElvavoConnect) null);
	}
}
