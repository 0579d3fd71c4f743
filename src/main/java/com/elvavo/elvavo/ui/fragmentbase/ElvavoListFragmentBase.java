package com.elvavo.elvavo.ui.fragmentbase;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ToastUtil;

import java.util.Map;

/**
 * List counterpart of ElvavoFragmentBase using the same delegate. It is also a path target whose
 * default handlers only show toasts.
 */
public abstract class ElvavoListFragmentBase extends ListFragment implements IElvavoPath, ElvavoFragmentInterface {
    protected ElvavoFragmentDelegate delegate = new ElvavoFragmentDelegate(this);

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
        super.onViewCreated(view, savedInstanceState);
        // Attaches after super.onViewCreated, so the list view is already set up when onDrawerIdle
        // may fire.
        delegate.attach();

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
        }
    }

    /**
     * Called once the view exists and the connection service is available.
     */
    public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
     /* To be Overridden by child */
    }

    /**
     * Called on each resume while the connection service is available.
     */
    public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {
     /* To be Overridden by child */
    }

    @Override
    public void onStop() {
        onFragmentStop();
        super.onStop();
    }

    public void onFragmentStop() {
     /* To be Overridden by child */
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        delegate.detach();
    }

    public ElvavoConnectMassMarket getConnection() {
        return ApplicationClass.getInstance().getConnection();
    }

    @Override
    public void navigate() {
        //override this method by child
    }

    @Override
    public void handleParams(Map<String, String> pathParams) {
        // Shows one toast per parameter as key=value, e.g. {"id":"7"} gives "id=7". Nothing shows
        // while detached.
        for (String key : pathParams.keySet()) {
            String v = pathParams.get(key);
            if (getActivity() != null) {
                ToastUtil.showToast(getActivity(), key + "=" + v);
            }
        }
    }

    @Override
    public void handlePath(String backendPath) {
        // Without an activity the path is ignored.
        if (getActivity() != null) {
            ToastUtil.showToast(getActivity(), backendPath);
        }
    }
}
