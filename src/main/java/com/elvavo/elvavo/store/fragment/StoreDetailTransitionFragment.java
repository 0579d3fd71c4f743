/*
 * Loads a store item by id from path parameters and then replaces itself with the matching detail
 * screen. It is reached with no item, so the base class hides the view and calls setupButtons,
 * which creates the handler and starts the request: store setup, then an item details query keyed
 * by the itemid parameter. Query results come back through a weakly held listener that posts
 * messages to the handler, and the handler calls dispatchMessage on the thread that created it.
 * Success pops this fragment off the back stack and opens the detail fragment chosen by
 * createDetailFragment, while failure shows a retry dialog.
 */
package com.elvavo.elvavo.store.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.store.IElvavoStoreQueryFinishedListener;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jivesoftware.smack.packet.XMPPError;

public class StoreDetailTransitionFragment extends StoreDetailFragmentBase implements IElvavoPath {

    /**
     * Created in setupButtons and cleared in onDestroy. It is volatile because the query listener,
     * which may run on another thread, reads it; a null value makes that listener drop the result.
     */
    private volatile Handler handler;
    /**
     * Kept so that a second failure does not open a second dialog and so that onDestroy can
     * dismiss it.
     */
    private AlertDialog retryDialog;
    /**
     * One listener per fragment, reused by every request including retries.
     */
    private GetItemsListener itemsListener = new GetItemsListener(this);

    /**
     * Set through handleParams. requestItem reads its itemid entry and does nothing when the map
     * or that entry is null.
     */
    protected Map<String, String> params = null;
    protected String path = null;

    /**
     * Turns query callbacks into messages for the fragment's handler. It holds the fragment weakly
     * and drops the result once the fragment is gone or no longer added.
     */
    private static class GetItemsListener implements IElvavoStoreQueryFinishedListener<ServerItem> {

        private final WeakReference<StoreDetailTransitionFragment> fragmentRef;

        public GetItemsListener(StoreDetailTransitionFragment fragment) {
            fragmentRef = new WeakReference<StoreDetailTransitionFragment>(fragment);
        }

        @Override
        public void onQueryFinished(ServerItem item) {
            StoreDetailTransitionFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                Message message = Message.obtain();
                // item received
                message.what = 1233411;
                message.obj = item;
                // Read once into a local, so an onDestroy that nulls the field between the check
                // and the send cannot cause a null dereference.
                Handler target = fragment.handler;
                if (target != null) {
                    target.sendMessage(message);
                }
            } else {
                Log.debug("No longer here StoreDetailTransitionFragment");
            }
        }

        @Override
        public void onQueryFailed(ElvavoIQ elvavoIQ) {
            StoreDetailTransitionFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                Message message = Message.obtain();
                // query failed
                message.what = 20020;
                // The error text goes into obj, but dispatchMessage handles this message the same
                // way whatever it holds.
                XMPPError error = elvavoIQ.getError();
                message.obj = error == null ? "Unknown error!" : error.toString();
                Handler target = fragment.handler;
                if (target != null) {
                    target.sendMessage(message);
                }
            } else {
                Log.debug("No longer here StoreDetailTransitionFragment");
            }
        }
    }

    /**
     * Forwards messages to dispatchMessage while the fragment is still reachable. The weak
     * reference keeps queued messages from holding the fragment.
     */
    private static class TransitionHandler extends Handler {
        private final WeakReference<StoreDetailTransitionFragment> fragmentRef;

        TransitionHandler(StoreDetailTransitionFragment fragment) {
            fragmentRef = new WeakReference<StoreDetailTransitionFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StoreDetailTransitionFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.dispatchMessage(msg);
        }
    }

    @Override
    protected void setupButtons() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // The handler is created before the request starts, so any result finds it. setupButtons
        // runs on every onViewCreated, so a new handler is made each time the view is created.
        handler = new TransitionHandler(this);
        requestItem();
    }

    @Override
    protected void setupPreview() {
        // No preview on the transition screen
    }

    @Override
    public void navigate() {
        // Nothing to do
    }

    /**
     * Starts store setup and, in the setup callback, queries details for the itemid parameter
     * whatever the setup result. Nothing happens when params, the itemid entry or the storefront
     * manager is missing, which leaves the view hidden with no dialog.
     */
    private void requestItem() {
        if (params != null) {
            final String itemId = params.get("itemid");

            if (itemId != null) {
                final ElvavoStorefrontManager manager = ApplicationClass.getInstance().getStorefrontManager();
                if (manager == null) {
                    Log.warn("ElvavoStore is not available!");
                    return;
                }

                manager.setupStore(StoreFragment.storeType, new IInAppBillingHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(IabResult result) {
                        manager.queryItemDetails(itemId, itemsListener);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // With the handler null, GetItemsListener drops any result arriving after destruction.
        handler = null;
        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }
        super.onDestroy();
    }

    /**
     * The detail fragment is built for the received item before anything is popped. If either that
     * fragment or the fragment manager is null, this screen stays where it is.
     */
    private void showDetail(ServerItem item) {
        hideProgressDialog();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            StoreDetailFragmentBase fragment =
                    StoreDetailFragmentBase.createDetailFragment((MainActivity) activity, item);
            FragmentManager manager = getFragmentManager();
            if (fragment != null && manager != null) {
                // The top back stack entry is popped before openFragment adds the detail screen,
                // so the detail takes its place instead of stacking on it.
                manager.popBackStack();
                openFragment(fragment);
            }
        }
    }

    private void onRequestFailed() {
        showRetryDialog();
        hideProgressDialog();
    }

    /**
     * Shows at most one retry dialog at a time, and none when detached. Retry runs requestItem
     * again with the same params and listener, and Cancel only closes the dialog.
     */
    private void showRetryDialog() {
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        String title = getString(R.string.STORE, getString(R.string.app_name));
        String message = getString(R.string.PLEASE_TRY_AGAIN);
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(getActivity(), title, message, 0);
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestItem();
            }
        });

        retryDialog = builder.create();
        retryDialog.show();
    }

    /**
     * Runs on the handler's thread. A received-item message with a null item is treated as a
     * failure, the same as the failure code; other codes are ignored.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1233411:
                ServerItem item = (ServerItem) msg.obj;
                // Clears the item from the message so the message no longer references it.
                msg.obj = null;
                if (item != null) {
                    showDetail(item);
                } else {
                    onRequestFailed();
                }
                break;
            case 20020:
                onRequestFailed();
                break;
        }
    }

    /**
     * Stores the path parameters, which requestItem reads when setupButtons runs. They must arrive
     * before the view is created for the first request to use them.
     */
    @Override
    public void handleParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void handlePath(String path) {
        this.path = path;
    }
}
