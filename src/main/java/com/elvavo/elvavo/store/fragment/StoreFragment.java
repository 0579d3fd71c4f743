/*
 * Shows the store screen: a tab host of storefront panels that is filled asynchronously, with a
 * progress view while loading and an error view with a retry button. loadCategories hides the
 * content, shows progress and sets up the billing store. Once setup reports back while an activity
 * is present, it asks StorefrontTabHelper to load tabs. Results arrive through storefrontCallback,
 * which posts them to uiHandler so the views change there. A retry path arms a 15-second timer and
 * listens to the service connection; whichever fires first cancels the other, then either reloads
 * or reports failure. currentTabIndex, categoryEnabled and pendingTabType carry the tab selection
 * across pauses, detail screens and path navigation, and listeners handed out to other objects
 * hold the fragment weakly and do nothing once it is no longer added.
 */
package com.elvavo.elvavo.store.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.MultiTabHost;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.fragment.ui.CategoryTabPanel;
import com.elvavo.elvavo.store.fragment.ui.StorefrontTabPanelBase;
import com.elvavo.elvavo.ui.fragmentbase.IDrawerAnimationCallbacks;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.type.ElvavoError;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StoreFragment extends ElvavoFragmentBase
        implements View.OnClickListener,IElvavoPath, IDrawerAnimationCallbacks {
    /**
     * Passed to setupStore in loadCategories to choose which billing store is set up.
     */
    public static final StoreType storeType = StoreType.GooglePlay;
    private final String logTag = StoreFragment.class.getSimpleName();

    /**
     * View references are set by bindViews and checked for null before use, because handler
     * messages and service callbacks can arrive before onViewCreated or after onDestroy clears
     * them.
     */
    private View progressBar;
    private View errorView;
    private Button retryButton;
    private MultiTabHost tabHost;

    /**
     * Index of the tab to select when tabs are rebuilt. It is saved on pause and before opening My
     * Collection or a detail screen, and set by navigate from a path. It is reset to 0 in
     * onDestroy and when pausing before views exist.
     */
    private int currentTabIndex;
    /**
     * Armed by onLoadRetry for 15 seconds; it is cancelled when a service event is handled, or in
     * onDestroy.
     */
    private Timer retryTimer;
    /**
     * Registered on the connection only while a retry is waiting; onLoadRetry removes any previous
     * one first, so at most one is held.
     */
    private MyElvavoServiceListener serviceListener;
    /**
     * Tab identifier from handlePath, applied by navigate once tabs exist, and cleared after one
     * attempt whether it matched or threw.
     */
    private String pendingTabType;
    /**
     * Free-only setting of the category panel, captured when an item is clicked and reapplied by
     * restoreTabSelection when the saved tab is selected again.
     */
    private boolean categoryEnabled = true;
    /**
     * Added to the store-transaction table in onResume and removed in onPause, so the My
     * Collection badge follows unviewed claims only while the fragment is resumed.
     */
    private BadgeChangedListener badgeListener;

    /**
     * Wraps the fragment in a weak reference, so the tab helper that receives it does not keep the
     * fragment alive.
     */
    private final View.OnClickListener itemClickListener = new MyStoreItemOnClickListener(this);

    private final MultiTabHost.MultiTabHostOnTabChangeListener tabChangeListener = new MyMultiTabHostOnTabChangeListener(this);

    /**
     * Message codes: 1 shows the error view, 2 shows loading, and 3 builds tabs from the List in
     * obj. Progress is hidden first for every message, including unknown codes.
     */
    private final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                case 1:
                    showError();
                    break;
                case 2:
                    showLoading();
                    break;
                case 3:
                    List<TabObjectBase> tabs = (List<TabObjectBase>) msg.obj;
                    showTabs(tabs);
                    break;
            }
            return true;
        }
    });

    /**
     * May be called off the main thread, so each result is turned into a uiHandler message or post
     * rather than touching views directly.
     */
    private final StorefrontTabHelper.LoadStorefrontAsyncCallback storefrontCallback = new StorefrontTabHelper.LoadStorefrontAsyncCallback() {
        @Override
        public void onTabsLoaded(List<TabObjectBase> tabs) {
            //Note: Handler is used to interact with UI
            Message.obtain(uiHandler, 3, tabs).sendToTarget();
        }

        @Override
        public void onLoadFailed(String e) {
            // The error text travels in obj, but case 1 of the handler only switches to the error
            // view.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = e;
            uiHandler.sendMessage(msg);
        }

        // Arms a 15-second timeout and subscribes to service events; the first of the two to
        // arrive tears down the other. Cancelling the old timer first keeps a single timeout
        // pending.
        @Override
        public void onLoadRetry() {
            cancelRetryTimer();
            retryTimer = new Timer();
            retryTimer.schedule(createRetryTask(), 15000);

            // Replaces any earlier listener so repeated retries don't stack registrations on the
            // connection.
            unregisterServiceListener();
            serviceListener = new MyElvavoServiceListener(StoreFragment.this);
            getConnection().addServiceListener(serviceListener);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Required for onPrepareOptionsMenu to run and add the My Collection item.
        setHasOptionsMenu(true);
        // Created once here so that the same instance is added in onResume and removed in onPause.
        badgeListener = new BadgeChangedListener(this);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
		Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.store, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		Log.debug(logTag, "onViewCreated");
		super.onViewCreated(v, savedInstanceState);

        // Only wires the views; loading starts in onResume, once tabHost is found to have no tab
        // list.
        bindViews(v);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Leaves the shared action bar and menu untouched unless isActiveFragment reports true.
        if (!isActiveFragment()) { return; }

        Log.debug(logTag, "Displaying options Menu");
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // With a bottom menu the home indicator is a back arrow; otherwise it is the menu icon.
        if (ConfigUtils.isBottomMenuEnabled()) {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_menu);
        }
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.STORE, getString(R.string.app_name)));

        // Rebuilds the My Collection item on each prepare, so its badge reflects the current
        // unviewed count.
        addMyCollectionMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isActiveFragment()) { return super.onOptionsItemSelected(item); }

        // 7200 is the item id given to My Collection in addMyCollectionMenu.
        if (item.getItemId() == 7200) {
            if (tabHost != null) {
                // Saves the visible tab so restoreTabSelection can return to it when the tabs are
                // rebuilt.
                currentTabIndex = tabHost.getCurrentTab();
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    Fragment fragment = mainActivity.findOrCreateFragment(MyCollectionFragment.class, true);
                    if (fragment != null) {
                        openFragment(fragment);
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume() {
		Log.debug(logTag, "onResume");
		super.onResume();

        ManagedObjectContext.addListener(ElvavoTable.StoreTransaction, badgeListener);

        // Loads only when views are bound and the host has no tab list yet, so coming back from
        // another screen keeps the tabs that were already built.
        if (tabHost != null
                && errorView != null
                && tabHost.getTabObjectList() == null) {
            loadCategories();
        }
	}

    @Override
    public void onPause() {
        Log.debug(logTag, "onPause");
        ManagedObjectContext.removeListener(ElvavoTable.StoreTransaction, badgeListener);

        // Saves the selected tab; if the fragment is paused before bindViews ran, it falls back to
        // the first tab.
        if (tabHost != null) {
            currentTabIndex = tabHost.getCurrentTab();
        } else {
            Log.warn("StoreFragment paused before prepared all views.");
            currentTabIndex = 0;
        }
        super.onPause();
    }

	@Override
	public void onStop() {
        // Keeps the spinner from staying visible when the fragment stops in the middle of a load.
        hideProgress();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.debug(logTag, "onDestroy");
		super.onDestroy();
        currentTabIndex = 0;
        // Tears down in this order: service listener, timer, retry click listener, then the tab
        // host. Later handler messages then meet null views and return early in most methods.
        unregisterServiceListener();

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }

        errorView = null;
        if (retryButton != null) {
            retryButton.setOnClickListener(null);
            retryButton = null;
        }

        if (tabHost != null) {
            tabHost.release();
            tabHost.setMultiTabHostChangeListener(null);
            tabHost = null;
        }

        badgeListener = null;
	}

    /**
     * Does nothing when no listener is held; otherwise it removes the listener and clears the
     * field, so a second call is a no-op.
     */
    private void unregisterServiceListener() {
        if (serviceListener != null) {
            getConnection().removeServiceListener(serviceListener);
            serviceListener = null;
        }
    }

    /**
     * Expects the store layout to contain all four ids.
     */
    private void bindViews(View root) {
        progressBar = root.findViewById(R.id.progress_bar);
        tabHost = (MultiTabHost) root.findViewById(R.id.store_tab);
        errorView = root.findViewById(R.id.store_error);
        retryButton = (Button) root.findViewById(R.id.store_retry);

        retryButton.setOnClickListener(this);
    }

    //Add MyCollection to ActionBar
    private void addMyCollectionMenu(Menu menu) {
        // The number of unviewed claims picks the badge icon below.
        int count = ManagedObjectFactory.StoreTransaction.countUnviewedClaims(null);
        // If none of the sticker, voice sticker or animation panels is enabled, no My Collection
        // item is added and the menu is left as it is.
        if (!ConfigUtils.isSharePanelTypeEnabled(SharePanelType.sticker) &&
                !ConfigUtils.isSharePanelTypeEnabled(SharePanelType.voice_sticker) &&
                !ConfigUtils.isSharePanelTypeEnabled(SharePanelType.animation)) {
            return;
        }

        if (menu != null) {
            // Clearing first keeps repeated onPrepareOptionsMenu calls from adding duplicate
            // items.
            menu.clear();

            // Counts above 10, or below 0, keep this default icon. A count of 0 uses the plain
            // button and counts 1 to 10 use a numbered icon; for example, count 3 gives
            // my_collection3.
            int unViewedDrawable = R.drawable.my_collection11;

            //Click event handled in onOptionsItemSelected method
            switch (count) {
                case 0:
                    unViewedDrawable = R.drawable.btn_my_collection;
                    break;
                case 1:
                    unViewedDrawable = R.drawable.my_collection1;
                    break;
                case 2:
                    unViewedDrawable = R.drawable.my_collection2;
                    break;
                case 3:
                    unViewedDrawable = R.drawable.my_collection3;
                    break;
                case 4:
                    unViewedDrawable = R.drawable.my_collection4;
                    break;
                case 5:
                    unViewedDrawable = R.drawable.my_collection5;
                    break;
                case 6:
                    unViewedDrawable = R.drawable.my_collection6;
                    break;
                case 7:
                    unViewedDrawable = R.drawable.my_collection7;
                    break;
                case 8:
                    unViewedDrawable = R.drawable.my_collection8;
                    break;
                case 9:
                    unViewedDrawable = R.drawable.my_collection9;
                    break;
                case 10:
                    unViewedDrawable = R.drawable.my_collection10;
                    break;
                default:
                    break;
            }

            // Group 7100, item id 7200, always shown as an action; clicks go to
            // onOptionsItemSelected.
            menu.add(7100, 7200, 0, R.string.MY_COLLECTION).setIcon(unViewedDrawable)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_retry:
                // Reruns the whole load, including store setup.
                loadCategories();
                break;
        }
    }

    /**
     * Marks each storefront panel hidden before another fragment covers the tab host;
     * onTabSelected marks the chosen panel visible again.
     */
    private void pauseTabPanels() {
        if (tabHost != null && tabHost.getTabObjectList() != null) {
            for (TabObjectBase tabBase : tabHost.getTabObjectList()) {
                if (tabBase.getTabContentFactory() instanceof StorefrontTabPanelBase) {
                    ((StorefrontTabPanelBase)tabBase.getTabContentFactory()).setVisible(false);
                }
            }
        }
    }

    /**
     * Opens the fragment only when hosted by MainActivity; otherwise it only logs.
     */
    private void openFragment(Fragment fragment) {
        MainActivity mainActivity = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }

        if(mainActivity != null) {
            pauseTabPanels();
            mainActivity.showFragment(fragment, true);
        } else {
            Log.debug("MainActivity has been released.");
        }
    }

    /**
     * Init tab after loaded categories successfully.
     * @param tabs
     */
    private void showTabs(List<TabObjectBase> tabs) {
        // Order matters: tabs are built first, then the saved tab is restored, then navigate may
        // override the selection with a pending path target.
        if (tabHost != null) {
            tabHost.setVisibility(View.VISIBLE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (tabHost != null) {
            tabHost.setupTabs(tabs, tabChangeListener);
        }
        restoreTabSelection();

        navigate();
    }

    private void restoreTabSelection() {
        if (tabHost == null) { return; }

        // Runs only when the saved index differs from the current tab. For example, with tabs
        // rebuilt on tab 0 and a saved index of 2, tab 2 is selected and, if it is a category
        // panel, its free-only flag is set from categoryEnabled.
        if(tabHost.getCurrentTab() != currentTabIndex) {
            tabHost.setCurrentTab(currentTabIndex);

            TabObjectBase tabBase = tabHost.getTabObjectList().get(currentTabIndex);
            if (tabBase.getTabContentFactory() instanceof CategoryTabPanel) {
                CategoryTabPanel currentTab = (CategoryTabPanel) tabBase.getTabContentFactory();
                currentTab.setFreeOnly(categoryEnabled);
            }
        }
    }

    /**
     * Display error screen.
     */
    private void showError() {
        if (tabHost != null) {
            tabHost.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows progress while hiding both the tabs and the error view.
     */
    private void showLoading() {
        if (tabHost != null) {
            tabHost.setVisibility(View.GONE);
        }

        showProgress();

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    //Get all kinds of Categories
    private void loadCategories() {
        Log.debug(logTag, "getCategories()");

        // Hides error and tabs and shows progress before store setup, so a retry press gives
        // loading feedback at once.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (tabHost != null) {
            tabHost.setVisibility(View.GONE);
        }
        showProgress();

        ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();
        // Without a storefront manager, no load is started.
        if(storefrontManager == null) {
            Log.error(logTag, "Cannot get ElvavoStore.");
            return;
        }

        // Tabs load whatever the result reports, provided the fragment still has an activity when
        // setup finishes.
        storefrontManager.setupStore(storeType, new IInAppBillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                //disable failed checking
                if (getActivity() != null) {
                    StorefrontTabHelper.getInstance().load(storefrontCallback, StoreFragment.this, itemClickListener);
                }
            }
        });
    }

    /**
     * Static, holding the fragment weakly, so the tab host does not retain it.
     */
    private static class MyMultiTabHostOnTabChangeListener implements MultiTabHost.MultiTabHostOnTabChangeListener {
        private final WeakReference<StoreFragment> fragmentRef;

        private MyMultiTabHostOnTabChangeListener(StoreFragment fragment) {
            this.fragmentRef = new WeakReference<StoreFragment>(fragment);
        }

        @Override
        public void onTabsReleased() {}

        @Override
        public void onTabSelected(TabObjectBase tabObject) {
            StoreFragment fragment = fragmentRef.get();
            // Hides the other panels through updateTabPanels, then calls retry on the chosen
            // storefront panel before marking it visible.
            if (fragment != null && fragment.isAdded()) {
                fragment.updateTabPanels(tabObject);

                Object content = tabObject.getTabContentFactory();
                if (content instanceof StorefrontTabPanelBase) {
                    StorefrontTabPanelBase tab = (StorefrontTabPanelBase) content;
                    tab.retry();
                    tab.setVisible(true);
                }
            } else {
                Log.debug("Store Fragment has been released.");
            }
        }
    }

    /**
     * Static and weakly bound; clicks are forwarded only while the fragment is added.
     */
    private static class MyStoreItemOnClickListener implements View.OnClickListener {

        private final WeakReference<StoreFragment> fragmentRef;

        private MyStoreItemOnClickListener(StoreFragment storeFragment) {
            this.fragmentRef = new WeakReference<StoreFragment>(storeFragment);
        }

        @Override
        public void onClick(View v) {
            StoreFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onStoreItemClicked(v);
            } else {
                Log.debug("Store Fragment has been released.");
            }
        }
    }

    /**
     * On a store-transaction change, redraws the options menu, which reruns onPrepareOptionsMenu
     * and recounts unviewed claims for the badge.
     */
    private static class BadgeChangedListener implements ManagedObjectContext.ManagedObjectListener {

        private final WeakReference<StoreFragment> fragmentRef;

        private BadgeChangedListener(StoreFragment fragment) {
            this.fragmentRef = new WeakReference<StoreFragment>(fragment);
        }

        @Override
        public void onChanged(ManagedObject entity) {
            final StoreFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                Log.verbose("menuListFragment has been released.");
                return;
            }

            // Only DBStoreTransaction entities trigger the redraw, which is posted to uiHandler
            // rather than run inside the listener call.
            if (entity instanceof DBStoreTransaction) {
                final Runnable updateOptionsMenuRunnable = new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = fragment.getActivity();
                        if (activity == null) {
                            Log.verbose("menuListFragment has been released.");
                        } else {
                            activity.invalidateOptionsMenu();
                        }
                    }
                };

                fragment.uiHandler.post(updateOptionsMenuRunnable);
            }
        }
    }

    /**
     * Saves the current tab and its free-only state before leaving, then opens a detail screen for
     * the clicked view's ServerItem tag; views with other tags are ignored.
     */
    private void onStoreItemClicked(View v) {
        if (tabHost == null) { return; }

        currentTabIndex = tabHost.getCurrentTab();
        Object object = tabHost.getTabObjectList().get(currentTabIndex).getTabContentFactory();
        if (object instanceof CategoryTabPanel) {
            categoryEnabled = ((CategoryTabPanel) object).isFreeOnly();
        }
        Object tag = v.getTag();
        if (tag instanceof ServerItem) {
            ServerItem item = (ServerItem) tag;
            StoreDetailFragmentBase fragment = null;

            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                fragment = StoreDetailFragmentBase.createDetailFragment((MainActivity) activity, item);
            }

            // Skips a detail fragment that is already added, so it isn't shown twice.
            if (fragment != null && !fragment.isAdded()) {
                openFragment(fragment);
            }
        }
    }

    /**
     * Only the panel of activeTabObject, compared by identity, becomes visible; every other
     * storefront panel is hidden.
     */
    private void updateTabPanels(TabObjectBase activeTabObject) {
        if (tabHost != null && tabHost.getTabObjectList() != null) {
            for (TabObjectBase tabBase : tabHost.getTabObjectList()) {
                if (activeTabObject == tabBase) {
                    if (tabBase.getTabContentFactory() instanceof StorefrontTabPanelBase) {
                        ((StorefrontTabPanelBase)tabBase.getTabContentFactory()).setVisible(true);
                    }
                } else {
                    if (tabBase.getTabContentFactory() instanceof StorefrontTabPanelBase) {
                        ((StorefrontTabPanelBase)tabBase.getTabContentFactory()).setVisible(false);
                    }
                }
            }
        }
    }

    private void showProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
	}

    private void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Not static, so besides its weak reference it also calls the enclosing fragment's methods
     * directly. Started, account-change, message and error events report failure; stopped and
     * status events reload; reset and progress events are ignored.
     */
    private class MyElvavoServiceListener implements IElvavoServiceListener {

        private final WeakReference<StoreFragment> fragmentRef;

        private MyElvavoServiceListener(StoreFragment fragment) {
            this.fragmentRef = new WeakReference<StoreFragment>(fragment);
        }

        @Override
        public void onServiceStarted() {
            StoreFragment fragment = this.fragmentRef.get();
            // An empty string is passed as the failure text.
            showFailure(fragment, "");
        }

        @Override
        public void onServiceStopped() {
            StoreFragment fragment = this.fragmentRef.get();
            reloadFragment(fragment);
        }

        @Override
        public void onServiceReset() {
        }

        @Override
        public void onAccountChanged(String message) {
            StoreFragment fragment = this.fragmentRef.get();
            showFailure(fragment, message);
        }

        @Override
        public void onStatusReceived(final String status, final Date expiryDate, final String message) {
            StoreFragment fragment = this.fragmentRef.get();
            reloadFragment(fragment);
        }

        @Override
        public void onMessageReceived(final String message) {
            StoreFragment fragment = this.fragmentRef.get();
            showFailure(fragment, message);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onServiceError(final ElvavoError error, final String message) {
            StoreFragment fragment = this.fragmentRef.get();
            showFailure(fragment, message);
        }
    }

    /**
     * cancel stops the pending task and purge drops it from the queue. Nulling the field lets
     * onLoadRetry and onDestroy see that no timer is pending.
     */
    private void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread and posts its work to uiHandler, so the listener
     * cleanup and the failure report happen on the UI thread.
     */
    private TimerTask createRetryTask() {
        // Fires once, 15 seconds after onLoadRetry, unless cancelled first; the timeout then shows
        // the error view.
        return new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unregisterServiceListener();
                        storefrontCallback.onLoadFailed("Re-try time out");
                    }
                });
            }
        };
    }

    /**
     * Returns when the fragment is gone, detached or has no activity. Otherwise, on the UI thread,
     * it drops the timer and listener and starts a fresh load.
     */
    private void reloadFragment(final StoreFragment fragment) {
        if (fragment == null || fragment.isDetached() || fragment.getActivity() == null) {
            Log.verbose("StoreFragment is released");
            return;
        }

        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.cancelRetryTimer();
                unregisterServiceListener();
                fragment.loadCategories();
            }
        });
    }

    /**
     * Uses the same guard as reloadFragment. On the UI thread it ends the retry and routes the
     * message through onLoadFailed, which shows the error view.
     */
    private void showFailure(final StoreFragment fragment, final String error) {
        if (fragment == null || fragment.isDetached() || fragment.getActivity() == null) {
            Log.verbose("StoreFragment is released");
            return;
        }

        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.cancelRetryTimer();
                unregisterServiceListener();
                fragment.storefrontCallback.onLoadFailed(error);
            }
        });
    }

    //----------Start implementation methods from IDrawerAnimationCallbacks----------//

    @Override
    public void onDrawerDragging() {
        //Do nothing
    }

    @Override
    public void onDrawerIdle() {
        //Do nothing
    }

    //----------Start implementation methods from IElvavoPath----------//

    @Override
    public void handlePath(String path) {
        // Only stores the target; it takes effect when tabs are next built in showTabs, or when
        // navigate is called while tabs exist.
        pendingTabType = path;
    }

    @Override
    public void handleParams(Map<String, String> params) {
        //Do nothing
    }

    @Override
    public void navigate() {
        // Needs both a pending type and built tabs; otherwise the pending value is kept for a
        // later call.
        if (pendingTabType != null && tabHost != null && tabHost.getTabObjectList() != null) {
            try {
                StorefrontTabObject.Type type = StorefrontTabObject.fromIdentifier(pendingTabType);
                // The first tab with a matching type wins. With no match, currentTabIndex keeps
                // its saved value, which restoreTabSelection reapplies.
                for (int i = 0; i < tabHost.getTabObjectList().size(); i++) {
                    TabObjectBase tab = tabHost.getTabObjectList().get(i);
                    if (tab instanceof StorefrontTabObject) {
                        if (type == ((StorefrontTabObject) tab).getType()) {
                            currentTabIndex = i;
                            break;
                        }
                    }
                }

                restoreTabSelection();
                pendingTabType = null;
            } catch (Exception e) {
                pendingTabType = null;
            }
        }
    }
}
