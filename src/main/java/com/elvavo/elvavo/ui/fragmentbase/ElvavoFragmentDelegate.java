package com.elvavo.elvavo.ui.fragmentbase;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import com.elvavo.elvavo.widget.MaaiiDrawerLayout;
import android.view.Gravity;

import com.elvavo.Log;
import com.elvavo.elvavo.main.MainActivity;

/**
 * Shared helper for the fragment bases. It tracks whether the view exists and owns one drawer
 * listener per fragment, used for both registration and removal.
 */
public class ElvavoFragmentDelegate implements ElvavoFragmentInterface {
	private static final String logTag = ElvavoFragmentDelegate.class.getSimpleName();
	protected final Fragment fragment;

	protected boolean viewReady = false;
	protected DrawerLayout.DrawerListener drawerListener;

    public ElvavoFragmentDelegate(Fragment fragment) {
		this.fragment = fragment;
		// The fragment must implement ElvavoFragmentInterface, or this cast throws while the base
		// class initialises its fields.
		this.drawerListener = new MDrawerListener((ElvavoFragmentInterface )fragment);
    }

	/**
	 * Checks if the fragment can process commands from the UI
	 * @return true if the host is not a MainActivity; for the left drawer fragment, true if the start drawer is open;
	 * for any other fragment, true if the start drawer is not visible.
	 */
    @Override
    public final boolean canProceed() {
		Activity activity = getHostActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            MaaiiDrawerLayout drawerLayout = mainActivity.getDrawerLayout();
            if (mainActivity.getLeftDrawerFragment() == fragment) {
                return drawerLayout.isDrawerOpen(Gravity.START);
            } else {
                return !drawerLayout.isDrawerVisible(Gravity.START);
            }
        } else {
            // Outside MainActivity there is no drawer to block input, so the fragment may always
            // proceed.
            Log.error(logTag, "Cannot get MainActivity");
            return true;
        }
    }

   /**
    * Check if the fragment is currently active
    * @return true when the start drawer is open and this is the left drawer fragment,
    * or the start drawer is not open and this is the content fragment
    */
   public final boolean isActiveFragment() {
      Activity activity = getHostActivity();
      if (activity instanceof MainActivity) {
         MainActivity mainActivity = ((MainActivity) activity);
         MaaiiDrawerLayout drawerLayout = mainActivity.getDrawerLayout();
         if (drawerLayout.isDrawerOpen(Gravity.START)) {
            return (mainActivity.getLeftDrawerFragment() == fragment);
         } else {
            return (mainActivity.getContentFragment() == fragment);
         }
      }

      // Outside MainActivity no fragment counts as active.
      return false;
   }

	 @Override
	 public final boolean isViewReady() {
	 	return viewReady;
	 }

	 public void attach() {
			// Set before the proceed check, so later drawer idle events see a ready view.
			viewReady = true;
      Activity activity = getHostActivity();
      if (activity instanceof MainActivity) {
			MainActivity mainActivity = ((MainActivity) activity);
			MaaiiDrawerLayout drawerLayout = mainActivity.getDrawerLayout();
			boolean canWeProceed = canProceed();
			Log.debug(logTag, "canWeProceed ? " + canWeProceed);
			// The listener is added afterwards and only reports later state changes, so a drawer
			// already at rest is reported here once.
			if (canWeProceed && fragment instanceof IDrawerAnimationCallbacks) {
				((IDrawerAnimationCallbacks) fragment).onDrawerIdle();
			}
	       drawerLayout.addDrawerListener(drawerListener);
      } else {
	       // Without MainActivity the fragment is treated as idle at once.
	       if (fragment instanceof IDrawerAnimationCallbacks) {
		       ((IDrawerAnimationCallbacks) fragment).onDrawerIdle();
	       }
      }
	 }

	 public void detach() {
			// Cleared first, so a drawer event arriving before the listener is removed no longer
			// raises onDrawerIdle.
			viewReady = false;
      Activity activity = getHostActivity();
      if (activity instanceof MainActivity) {
			MainActivity mainActivity = ((MainActivity) activity);
			MaaiiDrawerLayout drawerLayout = mainActivity.getDrawerLayout();
			if (drawerLayout != null) {
	         drawerLayout.removeDrawerListener(drawerListener);
			}
      }
	 }

   private Activity getHostActivity() {
      return fragment.getActivity();
   }
}
