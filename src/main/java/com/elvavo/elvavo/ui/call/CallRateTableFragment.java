/*
 * Shows a searchable list of country call rates, fixed to the off-net call rate type, and reports
 * the tapped country to a registered listener before popping the back stack when hosted by
 * MainActivity. The adapter is built and initialised in onViewCreated, and the swipe layout's
 * spinner runs until the adapter reports onInitialized. Search lives in the action bar and is
 * rebuilt in every onPrepareOptionsMenu. Query text is kept in mSearchString and pushed to the
 * adapter through reloadData. A local broadcast, received only between onResume and onPause,
 * refreshes the roaming label and clears the adapter cache.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.rateTable.RateTableAdapter;
import com.elvavo.elvavo.rateTable.RateTableAdapter.CountryItem;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.utils.RateTableManager;
import com.elvavo.utils.RateTableManager.ChargingRateType;

public class CallRateTableFragment extends ElvavoFragmentBase implements RateTableAdapter.OnItemClickListener {
    private static final String DEBUG_TAG = CallRateTableFragment.class.getSimpleName();

    /**
     * Created in onViewCreated and kept after onDestroyView, so it is null only before the first
     * view exists; reloadData checks for that case.
     */
    private RateTableAdapter mAdapter;

    private RecyclerView mListView;
    /**
     * Cleared in onDestroyView, so a listener must be set again after the view is recreated, or
     * taps only pop the back stack.
     */
    private ICountrySelection mListener;

    /**
     * Built lazily once in onPrepareOptionsMenu and reused by later menu preparations until
     * onDestroyView drops it.
     */
    private SearchView mSearchView = null;

    //For search
    private String mSearchString;
    /**
     * Set by onSaveInstanceState and consumed, once, by the next onPrepareOptionsMenu that creates
     * a SearchView, which then re-expands the search with mSearchString.
     */
    private boolean mRestoreActionBarViewState;
    /**
     * Replaced on every onPrepareOptionsMenu, because the menu is cleared and the item re-added
     * each time.
     */
    private MenuItem mSearchButton;

    /**
     * Shown only while RateTableManager reports different currencies; see updateRoamingStatus.
     */
    private View mRoamingLabel;
    private CustomSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Registered in onResume and unregistered in onPause, so updates sent while paused are not
     * received; onResume calls updateRoamingStatus directly to make up for them.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification".equals(intent.getAction())) {
                updateRoamingStatus();
                if (mAdapter != null) {
                    mAdapter.clearCache();
                }
            }
        }
    };

    /**
     * Receives the tapped row's ISO code, call code, section title, flag resource, and the
     * adapter's current rate type.
     */
    public interface ICountrySelection {
        public void onCountrySelected(String countryCode, String callCode, String section, ChargingRateType rateType, int flagResId);
    }

    //Callback from the rate table adapter
    private class RateTableAdapterEventListener implements RateTableAdapter.EventListener {
        public void onUpdate() {
        }

        @Override
        public void onInitialized() {
            // Stops the spinner that onViewCreated turned on before calling init.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setCountrySelectionListener(ICountrySelection listener) {
        mListener = listener;
    }

    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect service) {
    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect service) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(DEBUG_TAG, "onsSaveInstanceState");
        // Only raises the flag; the query itself is taken from mSearchString when the search view
        // is rebuilt.
        mRestoreActionBarViewState = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called and the search item is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_table, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRoamingLabel = view.findViewById(R.id.tv_roaming);

        view.findViewById(R.id.rate_table_tab).setVisibility(View.GONE);
        mListView = (RecyclerView) view.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (CustomSwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
            @Override
            public boolean canChildScrollUp() {
                // Keep showing the progress wheel until data loading is done
                return true;
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);

        mAdapter = new RateTableAdapter(getActivity());
        // The rate type set here is what getRateType later hands to the selection listener.
        mAdapter.setRateType(ChargingRateType.OFFNET_CALL);
        mAdapter.setEventListener(new RateTableAdapterEventListener());

        mListView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        // Set the view offset of the progress bar
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // Set show progress bar by default
        mSwipeRefreshLayout.setRefreshing(true);

        //init the adapter after listener registered
        mAdapter.init(ChargingRateType.OFFNET_CALL);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Pushes the current query to the adapter, with null meaning no filter. Does nothing while
     * detached or after onDestroyView, because mListView is null then.
     */
    private void reloadData() {
        if (getActivity() != null && mListView != null && mAdapter != null) {
            mAdapter.setKeyword(mSearchString);
        }
    }

    /**
     * Collapsing the item also fires onMenuItemActionCollapse, which reloads the data too; the
     * keyword is cleared here directly as well, in case no item exists yet.
     */
    public void cancelSearch() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        if (mSearchButton != null) {
            mSearchButton.collapseActionView();
        }
        if (getActivity() != null && mAdapter != null) {
            mAdapter.setKeyword(null);
        }
        mSearchString = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // When the base class hides the menu, the else branch drops any running search.
        if (super.shouldDisplayOptionsMenu()) {
            //set up the action bar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);
            actionBar.setTitle(R.string.COUNTRY_LIST);

            //cleanup the menu from inflated by the activity
            menu.clear();

            //add the search and attach it
            mSearchButton = menu.add(0, 144, Menu.NONE,
                    com.elvavo.elvavo.R.string.ss_placeholder_search_media)
                    .setIcon(com.elvavo.elvavo.R.drawable.btn_friend_search);
            // COLLAPSE_ACTION_VIEW lets the icon expand into the SearchView and collapse back, and
            // that drives the expand listener below.
            MenuItemCompat.setShowAsAction(mSearchButton, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                    | MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItemCompat.setOnActionExpandListener(mSearchButton, new OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the query and reloads, so the full list returns.
                    if (mSearchView != null) {
                        mSearchView.onActionViewCollapsed();
                    }
                    mSearchString = null;
                    reloadData();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (mSearchView != null) {
                        mSearchView.onActionViewExpanded();
                    }
                    return true;
                }
            });

            // A freshly added item has no action view; an existing SearchView is reattached as is,
            // so listeners and the restore step run only when one is created.
            if (mSearchButton.getActionView() == null) {
                if (mSearchView == null) {
                    mSearchView = new SearchView(getActivity());

                    //restore the state of search box when orientation changed
                    if (mRestoreActionBarViewState) {
                        // Cleared first so the restore runs once per saved state.
                        mRestoreActionBarViewState = false;
                        if (mSearchString != null) {
                            Log.d(DEBUG_TAG, "restoring search.");
                            // The action view must be attached before expandActionView so the
                            // expanded item shows this SearchView; setQuery with false fills the
                            // box without submitting.
                            MenuItemCompat.setActionView(mSearchButton, mSearchView);
                            mSearchButton.expandActionView();
                            mSearchView.setQuery(mSearchString, false);
                        } else {
                            cancelSearch();
                        }
                        reloadData();
                    }

                    mSearchView.setOnQueryTextListener(new OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            Log.d(DEBUG_TAG, "onQueryTextChanged");
                            // Empty text is stored as null, so deleting the last character gives
                            // the adapter a null keyword and the full list.
                            mSearchString = TextUtils.isEmpty(newText) ? null : newText;
                            reloadData();

                            return true;
                        }
                    });

                    mSearchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            Log.d(DEBUG_TAG, "onQueryTextFocusChangeListener");
                            // Reload data if query text is empty and focus is lost
                            if (TextUtils.isEmpty(mSearchString) && !hasFocus) {
                                Log.d(DEBUG_TAG, "<queryTextfocusChange> cancelling search");
                                reloadData();
                            }
                        }
                    });

                    // Caps the search box at the display width in pixels, e.g. 1080 on a display
                    // 1080 px wide, so the expanded view can span the bar.
                    WindowManager mWinMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    mWinMgr.getDefaultDisplay().getSize(size);

                    mSearchView.setMaxWidth(size.x);
                }
                // Attaches the new or reused SearchView to the newly added item.
                MenuItemCompat.setActionView(mSearchButton, mSearchView);
            }
        } else {
            // Close menu, reset all search data
            reloadData();
            cancelSearch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRoamingStatus();
        Activity activity = getActivity();
        // Skips registration while the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
            LocalBroadcastManager.getInstance(activity).registerReceiver(mLocalBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        //release the data/references
        mListView.setAdapter(null);
        mListView.setTag(null);
        mAdapter.setOnItemClickListener(null);
        mListView.setOnLongClickListener(null);

        mListView = null;
        mListener = null;
        mSearchView = null;
        mSearchButton = null;

        // Hides the soft keyboard if any view, such as the search box, still has focus.
        if (getActivity().getCurrentFocus() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view) {
        // The position comes from the tapped view; the adapter may return null for it, which the
        // null check below covers.
        int position = mListView.getChildAdapterPosition(view);

        if (mAdapter != null && mListener != null) {
            CountryItem item = mAdapter.getItem(position);
            if (item != null) {
                mListener.onCountrySelected(item.isoCode, item.callCode, item.sectionTitle,
                        mAdapter.getRateType(), item.flagResId);
            }
        }
        // Runs whether or not a listener was set or an item was found.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.popBackStack();
        }
    }

    private void updateRoamingStatus() {
        // Depends on mRoamingLabel, which exists only after onViewCreated; it is called from
        // onResume and from the receiver.
        boolean isRoaming = RateTableManager.hasDifferentCurrencies();
        Log.i(DEBUG_TAG, "isRoaming:" + isRoaming);
        mRoamingLabel.setVisibility(isRoaming ? View.VISIBLE : View.GONE);
    }
}
