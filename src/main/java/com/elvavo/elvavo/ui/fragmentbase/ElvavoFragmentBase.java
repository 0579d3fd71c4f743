package com.elvavo.elvavo.ui.fragmentbase;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.LanguageUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Fragment base that delegates drawer and view state to a ElvavoFragmentDelegate, which listens to
 * the drawer between onViewCreated and onDestroyView.
 */
public abstract class ElvavoFragmentBase extends Fragment implements ElvavoFragmentInterface {
	protected ElvavoFragmentDelegate delegate = new ElvavoFragmentDelegate(this);
   private final Queue<Runnable> executionQueue = new LinkedList<>();

   @Override
   public boolean canProceed() {
      return delegate.canProceed();
   }

   public boolean isActiveFragment() {
      return delegate.isActiveFragment();
   }

   /**
    * True while this fragment is attached and the one shown, so it owns the options menu.
    */
   public boolean shouldDisplayOptionsMenu() {
      return getActivity() != null && isActiveFragment();
   }

    @Override
    public boolean isViewReady() {
        return delegate.isViewReady();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		delegate.attach();

      // Only after recreation from saved state is the options menu rebuilt.
      if ((savedInstanceState != null) && (getActivity() != null)) {
         getActivity().invalidateOptionsMenu();
      }

      // Posted, so it runs after the subclass has finished its own onViewCreated.
      view.post(new Runnable() {
         @Override
         public void run() {
            ElvavoConnectMassMarket connect = getConnection();
            if (isAdded() && getView() != null && connect != null) {
               onElvavoServiceInitializeUI(connect);
            }
         }
      });
	}

   @Override
   public void onResume() {
      super.onResume();
      ElvavoConnectMassMarket connect = getConnection();
      if (connect != null) {
         onElvavoServiceResume(connect);
         // Work that waited for the service runs now, in the order it was handed in.
         while (!executionQueue.isEmpty()) {
            executionQueue.poll().run();
         }
      }
   }

   /**
    * Runs the task at once when the view exists and the connection service is available,
    * otherwise on the next resume that has the service.
    */
   public void runWhenReady(Runnable runnable) {
      if (isViewReady() && getConnection() != null) {
         runnable.run();
      } else {
         executionQueue.add(runnable);
      }
   }

   public IElvavoConnect getElvavoServiceBinder() {
      return getConnection();
   }

   /**
    * Called once the view exists and the connection service is available.
    */
   public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
      /** To be Overridden(optional) by child */
   }

   /**
    * Called on each resume while the connection service is available.
    */
   public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {
      /** To be Overridden(optional) by child */
   }

   /**
    * True when the view exists and the drawer is at rest out of this fragment's way, the state in
    * which onDrawerIdle is raised.
    */
   public boolean isDrawerAnimationComplete() {
      return isViewReady() && canProceed();
   }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        LanguageUtil.initLanguage(this.getActivity(), this.getConnection());
		super.onCreate(savedInstanceState);
	}

   @Override
   public void onStop() {
      // The subclass hook runs before super.onStop, while the fragment is still started.
      onFragmentStop();
      super.onStop();
   }

	public void onFragmentStop() {
      /** To be Overridden(optional) by child */
   }

   @Override
	public void onDestroyView() {
		super.onDestroyView();
		delegate.detach();
	}

   public ElvavoConnectMassMarket getConnection() {
      return ApplicationClass.getInstance().getConnection();
   }

   public void popBackStack() {
      Activity activity = getActivity();
      // No back-stack change is attempted once the activity is gone or finishing.
      if (activity != null && !activity.isFinishing()) {
         ((FragmentActivity) getActivity()).getSupportFragmentManager().popBackStack();
      }
   }
}
