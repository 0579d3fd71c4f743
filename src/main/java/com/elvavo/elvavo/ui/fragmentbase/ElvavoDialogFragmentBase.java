package com.elvavo.elvavo.ui.fragmentbase;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.main.ApplicationClass;

/**
 * Dialog fragment counterpart of ElvavoFragmentBase using the same delegate: the base of the member
 * pickers, shown as a content fragment of the main screen or as a dialog.
 */
public abstract class ElvavoDialogFragmentBase extends DialogFragment implements ElvavoFragmentInterface {
    protected ElvavoFragmentDelegate delegate = new ElvavoFragmentDelegate(this);

    /**
     * The title or hint line of the picker, set by the subclass when it builds its view.
     */
    protected TextView titleView;

    @Override
    public boolean canProceed() {
        return delegate.canProceed();
    }

    @Override
    public boolean isViewReady() {
        return delegate.isViewReady();
    }

    public boolean isFragmentActive() {
        return delegate.isActiveFragment();
    }

    /**
     * True while this fragment is attached and the one shown, so it owns the options menu.
     */
    public boolean shouldDisplayOptionsMenu() {
        return getActivity() != null && isFragmentActive();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        delegate.attach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        delegate.detach();
    }

    public IElvavoConnect getElvavoConnect() {
        return ApplicationClass.getInstance().getConnection();
    }

    /**
     * Dismisses the dialog, or pops this fragment off the back stack when it is shown as content.
     */
    public void closeFragment() {
        Activity activity = getActivity();
        // Nothing is changed once the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
    }
}
