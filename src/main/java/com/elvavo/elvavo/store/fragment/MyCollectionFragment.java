/*
 * Shows the user's store collection as a row of tabs, one per asset type whose share panel is
 * enabled in config, and keeps the tabs current. onViewCreated builds the tab list through
 * buildTabList, selects the tab named by the path given earlier to handlePath, and registers a
 * weakly held listener for StoreTransaction changes. Each such change reaches refreshTabContent,
 * which reloads every tab on the UI thread. The action bar offers one download button that calls
 * downloadAll on the visible tab's view. Teardown is split: the listener is removed in
 * onDestroyView, while the tab host and tab factory are released and markAllClaimed is called in
 * onDestroy.
 */
package com.elvavo.elvavo.store.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.Log;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.MultiTabHost;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject.Type;
import com.elvavo.elvavo.store.fragment.ui.MyCollectionTabFactory;
import com.elvavo.elvavo.store.fragment.ui.MyCollectionTabView;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCollectionFragment extends ElvavoFragmentBase implements IElvavoPath,
        MyCollectionTabFactory.MyCollectionOkButtonListener {

    private static final String TAG = "MyCollectionFragment";

    /**
     * Fixed candidate order of the tabs; buildTabList keeps this order and drops disabled types,
     * so the shown tabs are a subsequence of it. The final entry also decides which tab view is
     * created as the last one.
     */
    private static final Type[] tabTypes = new Type[]{
            Type.STICKER,
            Type.ANIMATION,
            Type.VOICE,
    };

    private MultiTabHost tabHost;
    private MyCollectionTabFactory tabFactory;
    protected Map<String, String> params = null;
    /**
     * Set by handlePath and read once by selectActionTab during onViewCreated, so a path only
     * selects a tab if it arrives before the view is created; null leaves the host's default tab.
     */
    protected String action = null;

    private TransactionChangedListener transactionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Created once per fragment instance; the same object is added in onViewCreated and
        // removed from every table in onDestroyView, so each view lifetime registers and
        // unregisters it once.
        transactionListener = new TransactionChangedListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView;

        // Inflated with no parent, hence the lint suppression; the fragment framework attaches the
        // returned view to the container.
        fragmentView = inflater.inflate(R.layout.store_my_collection_layout, null);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab host must be filled first: selectActionTab reads its tab list and returns early
        // while the host or list is missing.
        setupTabHost(view);
        selectActionTab();

        // Paired with markAllClaimed in onDestroy.
        ManagedObjectFactory.StoreTransaction.markClaimedAsViewing();

        // Listen to store transaction changes to know when to refresh the tabs.
        ManagedObjectContext.addListener(ElvavoTable.StoreTransaction, transactionListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Gated on isActiveFragment so the shared action bar and menu are changed only while this
        // fragment reports itself active.
        if (isActiveFragment()) {
            Log.info(TAG, "Displaying options Menu");

            // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            ActionBar actionbar = activity.getSupportActionBar();
            actionbar.setDisplayShowCustomEnabled(false);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionbar.setTitle(R.string.MY_COLLECTION);

            // Clears items contributed by others before adding the single download item.
            menu.clear();

            // Item id 8200 is the value onOptionsItemSelected switches on; changing one requires
            // changing the other.
            MenuItem downloadItem = menu.add(8100, 8200, 0, R.string.DOWNLOAD);
            downloadItem.setIcon(R.drawable.btn_download_all);
            downloadItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isActiveFragment()) {
            switch (item.getItemId()) {
                case 8200:
                    downloadCurrentTab();
                    break;
            }
        }

        // Super is called even after the download case runs, so the return value comes from the
        // base class rather than signalling that 8200 was consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, so no refresh is requested after the tab views are
        // gone.
        ManagedObjectContext.removeListenerFromAllTables(transactionListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; clearing the change listener and nulling the fields makes
        // later calls see a released host.
        if (tabHost != null) {
            tabHost.release();
            tabHost.setMultiTabHostChangeListener(null);
            tabHost = null;
        }
        // A null factory is the released marker that downloadCurrentTab and refreshTabContent test
        // before doing any work.
        if (tabFactory != null) {
            tabFactory.release();
            tabFactory = null;
        }
        ManagedObjectFactory.StoreTransaction.markAllClaimed();
        transactionListener = null;
    }

    private void downloadCurrentTab() {
        if (tabFactory == null) {
            Log.warn("mMyCollectionTabFactory has been released");
            return;
        }

        // Looks up the view for the selected tab by the string form of the tab's data, which
        // buildTabList set to its Type, so the key is that Type's toString.
        StorefrontTabObject tabObject = (StorefrontTabObject) tabHost.getTabObjectList().get(tabHost.getCurrentTab());
        MyCollectionTabView currentTabView = tabFactory.getTabView(tabObject.getData().toString());

        if (currentTabView == null) {
            Log.error("Tab view is null?! : " + tabObject.getData());
        } else {
            currentTabView.downloadAll();
        }
    }

    private void refreshTabContent() {
        if (tabFactory == null) {
            Log.warn("mMyCollectionTabFactory has been released");
            return;
        }

        // May be reached from the transaction listener on any thread, so the reload is posted to
        // the UI thread; with no activity attached the change is dropped.
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked inside the runnable because onDestroy can release the factory
                    // between posting and running.
                    if (tabFactory != null) {
                        tabFactory.refreshAll();
                    }
                }
            });
        }
    }

    private void setupTabHost(View rootView) {
        tabHost = (MultiTabHost) rootView.findViewById(R.id.my_collection_tab);

        List<TabObjectBase> tabList = buildTabList();
        tabHost.setupContent(tabList);
        // With one enabled type the upper tab strip is hidden, leaving only that tab's content.
        if (tabList.size() == 1) {
            tabHost.hideUpperTabScroll();
        }
    }

    /**
     * Returns an empty list when no activity is attached or no type is enabled in config; the
     * factory is created lazily once and shared as content factory by every tab.
     */
    private List<TabObjectBase> buildTabList() {
        List<TabObjectBase> tabObjectList = new ArrayList<>();

        final FragmentActivity activity = getActivity();

        if (activity != null) {
            if (tabFactory == null) {
                tabFactory = new MyCollectionTabFactory(activity, this);
            }

            for (int i = 0; i < tabTypes.length; i++) {
                final Type type = tabTypes[i];

                boolean isSharePanelTypeEnabled = false;

                switch (type) {
                    case ANIMATION:
                        isSharePanelTypeEnabled = ConfigUtils.isSharePanelTypeEnabled(SharePanelType.animation);
                        break;
                    case VOICE:
                        isSharePanelTypeEnabled = ConfigUtils.isSharePanelTypeEnabled(SharePanelType.voice_sticker);
                        break;
                    case STICKER:
                        isSharePanelTypeEnabled = ConfigUtils.isSharePanelTypeEnabled(SharePanelType.sticker);
                        break;
                }

                // Disabled types are skipped entirely, so positions in the returned list need not
                // match indexes in tabTypes.
                if (isSharePanelTypeEnabled) {
                    final StorefrontTabObject tabObject = new StorefrontTabObject(type);
                    // The last argument is true only for the final entry of tabTypes. The last tab
                    // built gets its view replaced after the loop when it is a different type.
                    tabObject.setView(StorefrontTabHelper.getInstance().createTabView(activity, type, i + 1 == tabTypes.length));

                    tabObject.setData(type);
                    tabObject.setTabContentFactory(tabFactory);

                    tabObjectList.add(tabObject);
                }
            }

            // Example: with VOICE disabled the list is STICKER, ANIMATION; ANIMATION was built
            // with false and differs from VOICE, so its view is rebuilt with true. An empty list
            // gives lastIndex -1 and skips this.
            int lastIndex = tabObjectList.size() - 1;
            if (lastIndex >= 0) {
                StorefrontTabObject lastTab = (StorefrontTabObject) tabObjectList.get(lastIndex);
                if (lastTab.getType() != tabTypes[tabTypes.length - 1]) {
                    lastTab.setView(StorefrontTabHelper.getInstance().createTabView(activity, lastTab.getType(), true));
                }
            }
        }

        return tabObjectList;
    }

    private void selectActionTab() {
        if (action == null || tabHost == null || tabHost.getTabObjectList() == null) {
            return;
        }

        // fromIdentifier maps the path string to a tab Type; an unknown path is logged and no tab
        // is changed.
        Type actionType = StorefrontTabObject.fromIdentifier(action);

        if (actionType == null) {
            Log.error("Cannot get tab type for action : " + action);
            return;
        }

        // Defaults to 0: if the requested type is disabled and has no tab, the first tab is
        // selected. Example: tabs STICKER, VOICE and a path for VOICE give index 1.
        int index = 0;
        for (int i = 0; i < tabHost.getTabObjectList().size(); i++) {
            TabObjectBase tabObjectBase = tabHost.getTabObjectList().get(i);

            if (tabObjectBase instanceof StorefrontTabObject) {
                if (actionType == ((StorefrontTabObject) tabObjectBase).getType()) {
                    index = i;
                    break;
                }
            }
        }

        selectTab(index);
    }

    private void selectTab(final int index) {
        if (tabHost == null) {
            return;
        }

        if (tabHost.getCurrentTab() != index) {
            tabHost.setCurrentTab(index);
        }
    }

    @Override
    public void navigate() {
    }

    @Override
    public void handleParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void handlePath(String path) {
        this.action = path;
    }

    @Override
    public void onOkClicked() {
        // The tab factory receives this fragment as its listener in buildTabList, so an OK press
        // in any tab pops the back stack.
        popBackStack();
    }

    /**
     * Listens to store transaction changes, holding the fragment weakly.
     */
    private static class TransactionChangedListener implements ManagedObjectContext.ManagedObjectListener {
        /**
         * Only a weak reference is held, so this listener, while registered, does not itself keep
         * the fragment reachable; once the fragment is collected, get returns null and changes are
         * only logged.
         */
        private final WeakReference<MyCollectionFragment> fragmentRef;

        public TransactionChangedListener(MyCollectionFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChanged(ManagedObject object) {
            MyCollectionFragment thizFragment = fragmentRef.get();

            if (thizFragment == null) {
                Log.warn("MyCollectionTabPanel has been released.");
            } else {
                // Every DBStoreTransaction change, a new row (isEmpty() is true) or an update,
                // triggers a refresh. Every other change is ignored.
                if (object instanceof DBStoreTransaction) {
                    thizFragment.refreshTabContent();
                }
            }
        }
    }
}
