/*
 * Turns drawer state changes into IDrawerAnimationCallbacks calls on one fragment: onDrawerIdle
 * when the drawer comes to rest, and onDrawerDragging once each time it leaves rest. The fragment
 * is held weakly and must be added for either call, and for idle it must also have its view ready
 * and be able to proceed.
 */
package com.elvavo.elvavo.ui.fragmentbase;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.elvavo.Log;

import java.lang.ref.WeakReference;

public class MDrawerListener implements DrawerLayout.DrawerListener {
    /**
     * Weak, so a listener still registered on the drawer does not keep the fragment alive; get may
     * return null.
     */
    WeakReference<ElvavoFragmentInterface> fragmentRef;
    /**
     * True while the drawer is at rest; it starts true, so the first move after attaching raises
     * onDrawerDragging.
     */
    private boolean settling = true;

    public MDrawerListener(ElvavoFragmentInterface mfi) {
        this.fragmentRef = new WeakReference<>(mfi);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        Log.debug("ElvavoFragmentBase-MDrawerListener", "onDrawerClosed");
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_IDLE) {
            settling = true;
            ElvavoFragmentInterface mfi = fragmentRef.get();
            if (mfi != null && mfi instanceof IDrawerAnimationCallbacks && ((Fragment)mfi).isAdded() && mfi.canProceed() && mfi.isViewReady()) {
                ((IDrawerAnimationCallbacks) mfi).onDrawerIdle();
            }
        } else {
            if (settling) {
                settling = false;
                ElvavoFragmentInterface mfi = fragmentRef.get();
                if (mfi != null && mfi instanceof IDrawerAnimationCallbacks && ((Fragment)mfi).isAdded())
                    ((IDrawerAnimationCallbacks) mfi).onDrawerDragging();
            }
        }
    }
}
