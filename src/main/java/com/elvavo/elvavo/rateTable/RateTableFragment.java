/*
 * Shows the rate table with a call tab (OFFNET_CALL rates) and an SMS tab, plus a search field in
 * the action bar. onViewCreated builds the tabs and the RecyclerView adapter, picks the starting
 * tab from mAction, which handlePath sets, and starts a refresh spinner that the adapter's
 * onInitialized callback stops. Typed search text is kept in mSearchString and passed to the
 * adapter as a keyword by reloadData. onSaveInstanceState sets a flag so that onPrepareOptionsMenu
 * restores the query when it next builds the search view. While the fragment is resumed, a local
 * broadcast refreshes the roaming label and clears the adapter's cache.
 */
package com.elvavo.elvavo.rateTable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.maaiipath.IElvavoPath;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.utils.RateTableManager;

import java.util.Map;

import proguard.annotation.Keep;

@Keep
public class RateTableFragment extends ElvavoFragmentBase implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, IElvavoPath {
    private static final String DEBUG_TAG = RateTableFragment.class.getSimpleName();

    private View mCallRateButton;
    private View mSmsRateButton;
    private RecyclerView mListView;
    private RateTableAdapter mRateTableAdapter;
    private MenuItem mSearchButton;
    private SearchView mSearchView = null;
    /**
     * Current filter text. It is null rather than empty when there is no filter, because
     * onQueryTextChange maps empty text to null.
     */
    private String mSearchString;
    private View mRoamingLabel;
    private CustomSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set by onSaveInstanceState and consumed once, the next time onPrepareOptionsMenu creates a
     * SearchView.
     */
    private boolean mRestoreActionBarViewState = false;
    /**
     * Route action from handlePath. Any-case "sms" opens the SMS tab, and anything else opens the
     * call tab.
     */
    protected String mAction = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreate");
        // Without this call, onPrepareOptionsMenu would never run, and the search item would not
        // be added.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.d(DEBUG_TAG,"onsSaveInstanceState");
        // Nothing is written to the bundle. The flag and mSearchString are kept only on this
        // fragment object.
        mRestoreActionBarViewState = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "onCreateOptionsMenu");
        if (getActivity() == null) {
            Log.w("Activity is null!");
            return;
        }

        if (shouldDisplayOptionsMenu()) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.RATES_TABLE);
            // Clearing first keeps repeated prepare calls from adding a second search item.
            menu.clear();

            mSearchButton = menu.add(Menu.NONE, 144, Menu.NONE, R.string.ss_placeholder_search_media).setIcon(R.drawable.btn_friend_search);
            // Collapsible so that the expand and collapse listeners below can open and close the
            // search field.
            MenuItemCompat.setShowAsAction(mSearchButton, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setOnActionExpandListener(mSearchButton, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (mSearchView != null)
                        mSearchView.onActionViewCollapsed();
                    // Collapsing drops the filter so the full list comes back.
                    mSearchString = null;
                    reloadData();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    if (mSearchView != null)
                        mSearchView.onActionViewExpanded();
                    return true;
                }
            });

            // The SearchView is built once and reused across menu rebuilds until onDestroyView
            // sets it to null.
            if(mSearchButton.getActionView() == null) {
                if(mSearchView == null) {
                    mSearchView = new SearchView(getActivity());
                    if(mRestoreActionBarViewState) {
                        mRestoreActionBarViewState = false;
                        if (mSearchString != null) {
                            Log.d(DEBUG_TAG, "restoring search.");
                            // The action view is attached before expanding so that the expanded
                            // item shows the field holding the restored query.
                            MenuItemCompat.setActionView(mSearchButton, mSearchView);
                            mSearchButton.expandActionView();
                            mSearchView.setQuery(mSearchString, false);
                        } else {
                            cancelSearch();
                        }
                        reloadData();
                    }
                    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning true consumes submit, because the filtering already runs
                            // on every text change.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            Log.d(DEBUG_TAG, "onQueryTextChanged");
                            // For example, deleting the last character gives "", which is stored
                            // as null, so the adapter shows every rate again.
                            mSearchString = Strings.isNullOrEmpty(newText) ? null : newText;
                            reloadData();
                            return true;
                        }
                    });

                    mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            Log.d(DEBUG_TAG, "onQueryTextFocusChangeListener");
                            // When focus leaves an empty field, the list is reloaded unfiltered,
                            // but the action view stays expanded.
                            if (Strings.isNullOrEmpty(mSearchString) && !hasFocus) {
                                //cancel search when the text is empty and focus is gone
                                Log.d(DEBUG_TAG, "<queryTextfocusChange> cancelling search");
                                reloadData();
                            }
                        }
                    });
                    WindowManager mWinMgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    mWinMgr.getDefaultDisplay().getSize(size);

                    // The width limit is the full display width in pixels, so the field can span
                    // the whole action bar.
                    mSearchView.setMaxWidth(size.x);
                }
                MenuItemCompat.setActionView(mSearchButton, mSearchView);
            }

        }
        else {
            // reloadData runs before cancelSearch, which then sets the adapter keyword to null
            // anyway.
            reloadData();
            cancelSearch();
        }
    }

    private void reloadData() {
        // Does nothing before onViewCreated or after onDestroyView, since mListView is null at
        // those times, but mSearchString is still updated by the callers.
        if (getActivity() != null && mListView != null && mRateTableAdapter != null) {
            mRateTableAdapter.setKeyword(mSearchString);
        }
    }

    public void cancelSearch() {
        if (mSearchView != null)
            mSearchView.clearFocus();
        if (mSearchButton != null)
            mSearchButton.collapseActionView();
        // A null keyword removes the adapter's filter.
        if (getActivity() != null && mRateTableAdapter != null) {
            mRateTableAdapter.setKeyword(null);
        }
        mSearchString = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(DEBUG_TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        return inflater.inflate(R.layout.rate_table, container, false);
    }

    @Override
    public void onElvavoServiceInitializeUI(IElvavoConnect elvavoConnect) {
        // Do nothing
    }

    @Override
    public void onElvavoServiceResume(IElvavoConnect elvavoConnect) {
        // Do nothing
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onViewCreated");

        Activity activity = getActivity();
        if (activity == null) {
            Log.e(DEBUG_TAG, "activity is close!");
            return;
        }

        mRoamingLabel = view.findViewById(R.id.tv_roaming);

        mSmsRateButton = view.findViewById(R.id.btn_sms_rate);
        mSmsRateButton.setOnClickListener(this);
        // Both tab buttons contain a view with the id tabIndicator, so the lookup is scoped to
        // each button.
        ImageView sr = (ImageView)view.findViewById(R.id.btn_sms_rate).findViewById(R.id.tabIndicator);
        sr.setImageDrawable(ImageUtils.createTabStateDrawable(activity, R.drawable.subtab_maaiisms));
        // Only the SMS tab hides its divider.
        mSmsRateButton.findViewById(R.id.tab_divider).setVisibility(View.GONE);

        mCallRateButton = view.findViewById(R.id.btn_call_rate);
        mCallRateButton.setOnClickListener(this);
        ImageView cr = (ImageView)view.findViewById(R.id.btn_call_rate).findViewById(R.id.tabIndicator);
        cr.setImageDrawable(ImageUtils.createTabStateDrawable(activity, R.drawable.subtab_maaiiout));

        mSwipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The layout is used for its progress spinner, which is started below and stopped by
        // onInitialized.
        mSwipeRefreshLayout.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
            @Override
            public boolean canChildScrollUp() {
                return true;
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);

        mRateTableAdapter = new RateTableAdapter(activity);
        mRateTableAdapter.setEventListener( new RateTableAdapterEventListener() );

        mListView = (RecyclerView) view.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(activity));
        mListView.setAdapter(mRateTableAdapter);

        // The call tab starts selected. handlePath must be called before the view is created for an
        // "sms" action to change this.
        updateTabStatus(mCallRateButton, true);

        // For example, when mAction is "SMS" but Elvavo SMS is disabled, the SMS tab is marked
        // selected while the list shows call rates, and the tab bar is then hidden below.
        if (!Strings.isNullOrEmpty(mAction) && mAction.equalsIgnoreCase("sms")) {
            updateTabStatus(mCallRateButton, false);
            updateTabStatus(mSmsRateButton, true);
            if (ConfigUtils.isElvavoSmsEnabled()) {
                mRateTableAdapter.setRateType(RateTableManager.ChargingRateType.SMS);
            } else {
                mRateTableAdapter.setRateType(RateTableManager.ChargingRateType.OFFNET_CALL);
            }
        } else {
            mRateTableAdapter.setRateType(RateTableManager.ChargingRateType.OFFNET_CALL);
        }
        if (!ConfigUtils.isElvavoSmsEnabled()) {
            // With Elvavo SMS off, the whole tab bar is hidden and only one rate list is reachable.
            view.findViewById(R.id.rate_table_tab).setVisibility(View.GONE);
        }
        // The spinner's end offset is 24dp converted to pixels, for example 72px at a density of
        // 3.0.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // The spinner stays visible until the adapter reports onInitialized. init is given both
        // rate types, so either tab can be shown afterwards.
        mSwipeRefreshLayout.setRefreshing(true);
        mRateTableAdapter.init(RateTableManager.ChargingRateType.OFFNET_CALL, RateTableManager.ChargingRateType.SMS );

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRoamingStatus();

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            IntentFilter intentFilter = new IntentFilter();
            // This action string must match the one checked in onReceive.
            intentFilter.addAction("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
            // Registering here and unregistering in onPause means updates arrive only while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(activity).registerReceiver(mLocalBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop receiving any update
        final Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        // View references are dropped because the fragment can outlive its view. Listeners are
        // removed before the fields are nulled.
        mListView.setAdapter(null);
        mListView.setTag(null);
        mListView.setOnLongClickListener(null);
        mListView = null;
        mSmsRateButton.setOnClickListener(null);
        mSmsRateButton = null;
        mCallRateButton.setOnClickListener(null);
        mCallRateButton = null;

        mSearchView = null;
        mSearchButton = null;

        // Cleared so a recreated view starts on the call tab unless handlePath is called again.
        mAction = null;
        // Hides the keyboard if any view, such as the search field, still holds focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_call_rate) {
            updateTabStatus(mCallRateButton, true);
            updateTabStatus(mSmsRateButton, false);
            if (mRateTableAdapter != null) {
                mRateTableAdapter.setRateType(RateTableManager.ChargingRateType.OFFNET_CALL);
                // The list scrolls to the top because its contents are replaced by the other rate
                // type.
                mListView.scrollToPosition(0);
            }
        } else if (id == R.id.btn_sms_rate) {
            updateTabStatus(mCallRateButton, false);
            updateTabStatus(mSmsRateButton, true);
            if (mRateTableAdapter != null) {
                mRateTableAdapter.setRateType(RateTableManager.ChargingRateType.SMS);
                mListView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private void updateTabStatus(View tab, boolean enable) {
        // The selected tab is also disabled, so tapping it again does nothing, and the other tab
        // stays clickable.
        tab.setSelected(enable);
        tab.setEnabled(!enable);
    }


    @Override
    public void handleParams(Map<String, String> queries) {
        // do nothing
    }

    @Override
    public void handlePath(String action) {
        // Only stored here. It takes effect at the next onViewCreated.
        mAction = action;
    }

    @Override
    public void navigate() {
        // do nothing
    }

    /**
     * Needs the view to exist, because the buttons are null before onViewCreated and after
     * onDestroyView. Matching is a case-insensitive substring check, and "sms" is tested first:
     * for example, "show_sms_offnet" opens the SMS tab.
     */
    public void handleAction(String action) {
        if (action.toLowerCase().contains("sms"))
            mSmsRateButton.performClick();
        else if (action.toLowerCase().contains("offnet"))
            mCallRateButton.performClick();
    }

    private class RateTableAdapterEventListener implements RateTableAdapter.EventListener{

        @Override
        public void onInitialized() {
            // Stops the spinner that onViewCreated started.
            mSwipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onUpdate() {
        }
    }

    private void updateRoamingStatus() {
        // Roaming is shown whenever the rate table holds more than one currency.
        boolean isRoaming = RateTableManager.hasDifferentCurrencies();
        Log.i(DEBUG_TAG, "isRoaming:" + isRoaming);
        mRoamingLabel.setVisibility(isRoaming ? View.VISIBLE : View.GONE);
    }

    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification".equals(intent.getAction())) {
                updateRoamingStatus();
                // Clearing the cache lets the adapter pick up the updated rates.
                if (mRateTableAdapter != null)
                    mRateTableAdapter.clearCache();
            }
        }
    };
}
