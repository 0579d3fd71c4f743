/*
 * Shows a searchable list of countries with their call or SMS rates, or, when started with
 * extra_mode 1, lets the user pick a country and returns its ISO code, call code and flag to the
 * caller. onCreate sets up the action bar and tabs for the mode and starts loadCountryList. That
 * method builds the country items on an IO thread and hands them to RateTableAdapter on the main
 * thread through refreshCountryList. Tab clicks swap between the prebuilt off-net and SMS lists
 * and the search box filters through the adapter. While the activity is resumed, a rate listener
 * reloads the rates of items already loaded.
 */
package com.elvavo.elvavo.rateTable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.DBCountry;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.rateTable.RateTableAdapter.CountryItem;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.ResourcesUtil;
import com.elvavo.elvavo.widget.CustomSwipeRefreshLayout;
import com.elvavo.utils.RateTableManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Completable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import static com.elvavo.utils.RateTableManager.ChargingRateType.OFFNET_CALL;
import static com.elvavo.utils.RateTableManager.ChargingRateType.SMS;

public class RateTableActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, RateTableAdapter.OnItemClickListener {
    private static final String logTag = RateTableActivity.class.getSimpleName();

    /**
     * 1 means picker mode; any other value, including the default 0, shows the rate table.
     */
    private int mode;
    private View callTab;
    private View smsTab;
    private TextView roamingText;
    private CustomSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RateTableAdapter adapter;
    /**
     * Filled only in picker mode, with every country whether or not it has rates.
     */
    private List<CountryItem> allCountries = new ArrayList<>();
    /**
     * Outside picker mode, countries with at least one off-net call rate or SMS rate; one item can
     * sit in both lists.
     */
    private List<CountryItem> offnetCountries = new ArrayList<>();
    private List<CountryItem> smsCountries = new ArrayList<>();
    /**
     * Last search text, reapplied when a tab switch changes the rate type.
     */
    private String searchQuery;
    /**
     * Set once the first load has been shown; until then reloadRates does nothing, since the lists
     * are still being filled on the IO thread.
     */
    private boolean countriesLoaded;

    private CompositeSubscription subscriptions;

    /**
     * Static with a weak reference so that a listener held by RateTableManager does not keep a
     * finished activity alive; updates for a collected or finishing activity are dropped.
     */
    private static class RateTableUpdateListener implements RateTableManager.RateListener {

        private WeakReference<RateTableActivity> activityRef;

        public RateTableUpdateListener(RateTableActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onRateUpdated() {
            RateTableActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.updateRoamingVisibility();
                activity.reloadRates();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_table);

        // Check open mode; mode 1 picks a country and returns it to the caller.
        Intent intent = getIntent();
        mode = intent.getIntExtra("extra_mode", 0);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (mode == 1) {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_close);
            actionBar.setTitle(R.string.COUNTRY_LIST);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setTitle(R.string.RATES_TABLE);
        }

        this.callTab = findViewById(R.id.btn_call_rate);
        this.smsTab = findViewById(R.id.btn_sms_rate);
        this.roamingText = (TextView)findViewById(R.id.tv_roaming);

        ImageView callTabText = (ImageView)callTab.findViewById(R.id.tabIndicator);
        Drawable callText = ImageUtils.createTabStateDrawable(
                this,
                R.drawable.bar_icon_maaiiout);
        callTabText.setImageDrawable(callText);

        ImageView smsTabText = (ImageView)smsTab.findViewById(R.id.tabIndicator);
        Drawable smsText = ImageUtils.createTabStateDrawable(
                this,
                R.drawable.subtab_maaiisms);
        smsTabText.setImageDrawable(smsText);
        smsTab.findViewById(R.id.tab_divider).setVisibility(View.GONE);

        this.callTab.setOnClickListener(this);
        this.smsTab.setOnClickListener(this);

        refreshLayout = (CustomSwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setEventListener(new CustomSwipeRefreshLayout.EventListener() {
            @Override
            public boolean canChildScrollUp() {
                return true;
            }
        });
        refreshLayout.setColorSchemeResources(R.color.elvavo_blue, R.color.elvavo_green, R.color.elvavo_amber, R.color.elvavo_grey);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RateTableAdapter();
        recyclerView.setAdapter(adapter);

        // Only picker mode installs the item click listener, so only it returns a result. With
        // Elvavo SMS disabled the tabs are hidden and only call rates show.
        if (mode == 1) {
            findViewById(R.id.tab_rate_table).setVisibility(View.GONE);
            adapter.setOnItemClickListener(this);
        } else if (ConfigUtils.isElvavoSmsEnabled()) {
            // Only read when SMS is enabled; it opens the SMS tab instead of the call tab.
            final boolean showSmsTab = intent.getBooleanExtra("extra_jump_to_sms_tab", false);
            if (showSmsTab) {
                setTabSelected(this.callTab, false);
                setTabSelected(this.smsTab, true);
                adapter.setRateType(SMS);
            } else {
                setTabSelected(this.callTab, true);
                setTabSelected(this.smsTab, false);
                adapter.setRateType(OFFNET_CALL);
            }

        } else {
            adapter.setRateType(OFFNET_CALL);
            findViewById(R.id.tab_rate_table).setVisibility(View.GONE);
        }

        // 24 dp converted to pixels as the end offset of the refresh spinner; for example 72 px at
        // a density of 3.
        final int listItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, 0, listItemHeight);
        // The spinner runs until refreshCountryList stops it after the countries are loaded.
        refreshLayout.setRefreshing(true);

        subscriptions = new CompositeSubscription();
        loadCountryList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(this);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // Filtering runs on the adapter's own Filter, which searches the list last passed
                // to setItems.
                adapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting consumes the event; the list already follows each change of text.
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        MenuItem item = menu.add(R.string.ss_placeholder_search);
        item.setIcon(R.drawable.bar_icon_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon, a close icon in picker mode, acts like Back, so picker mode then
                // finishes without setting a result.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadCountryList() {
        final Subscription subscription =
            Completable.fromAction(new Action0() {
                @Override
                public void call() {
                    LanguageUtil.AVAILABLE_LOCALE locale = LanguageUtil.getCurrentLocale(RateTableActivity.this, getConnectMassMarket());
                    // pt_br is looked up as "pt", and a system locale of zh_CN in any case
                    // overrides the app language; an app locale of en with system zh_CN still
                    // queries "zh_cn".
                    String lang = locale == LanguageUtil.AVAILABLE_LOCALE.pt_br ? "pt" : locale.name();
                    String sysLang = Locale.getDefault().toString();
                    if("zh_cn".equalsIgnoreCase(sysLang))
                        lang = "zh_cn";
                    List<DBCountry> countries = ManagedObjectFactory.Country.listCountries(lang);
                    for (DBCountry c : countries) {
                        CountryItem item = new CountryItem();
                        item.sectionTitle = c.getSectionName();
                        item.countryName = c.getName();
                        item.callCode = "+" + c.getCallCode();
                        item.isoCode = c.getCountyCode();
                        // Flag resources are looked up by the lower-case ISO code, so "BR" becomes
                        // "br".
                        item.flagResId = ResourcesUtil.getFlagResourceId(RateTableActivity.this, c.getCountyCode().toLowerCase(Locale.ENGLISH));
                        fillRates(item);

                        // Picker mode keeps every country; the rate table keeps only countries
                        // with rates of each type, so a country with neither is not shown there.
                        if (mode == 1) {
                            allCountries.add(item);
                        } else {
                            if (!item.offnetCallRates.isEmpty()) {
                                offnetCountries.add(item);
                            }

                            if (!item.smsRates.isEmpty()) {
                                smsCountries.add(item);
                            }
                        }

                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action0() {
                @Override
                public void call() {
                    // Runs on the main thread after all items are built, so the lists are complete
                    // when shown.
                    refreshCountryList();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    // On error only a log line is written; the spinner is left running and
                    // countriesLoaded stays false.
                    Log.info(logTag, "error loading countries: " + e);
                }
            });
        // Added so onDestroy can cancel the load and keep refreshCountryList from running on a
        // destroyed activity.
        subscriptions.add(subscription);
    }

    private void refreshCountryList() {
        // Outside picker mode the list of the selected tab is shown after loading.
        countriesLoaded = true;
        if (mode == 1) {
            adapter.setItems(allCountries);
        } else {
            // Without the SMS tab neither tab is selected, so the off-net list is shown. setItems
            // shows the whole list, so search text typed earlier is not reapplied here.
            adapter.setItems(smsTab.isSelected() ? smsCountries : offnetCountries);
        }
        refreshLayout.setRefreshing(false);
    }

    private void showRateType(RateTableManager.ChargingRateType type) {
        // Types other than off-net call and SMS leave the shown list unchanged but still stop the
        // spinner.
        if (type == OFFNET_CALL) {
            adapter.setItems(offnetCountries);
        } else if (type == SMS) {
            adapter.setItems(smsCountries);
        }
        refreshLayout.setRefreshing(false);
    }

    private void fillRates(CountryItem item) {
        // Both rate types are filled for every item, whatever the mode or selected tab, so tab
        // switches need no reload.
        item.offnetCallRates = RateTableManager.getRateInfoItems(this, item.isoCode, OFFNET_CALL);
        item.smsRates = RateTableManager.getRateInfoItems(this, item.isoCode, SMS);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateRoamingVisibility();
        // A new listener is set on each resume and cleared on pause, so rate updates only reach
        // the activity while it is in the foreground.
        RateTableManager.setListener(new RateTableUpdateListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        RateTableManager.setListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call_rate:
                setTabSelected(callTab, true);
                setTabSelected(smsTab, false);

                // The rate type is set before showRateType calls setItems, whose rebind then shows
                // each row with the new type's rates.
                if (adapter != null) {
                    adapter.setRateType(OFFNET_CALL);
                    adapter.getFilter().filter(searchQuery);
                    showRateType(OFFNET_CALL);
                    if (recyclerView != null) {
                        // Moves to the top so the new list starts from its first country.
                        recyclerView.scrollToPosition(0);
                    }
                }
                break;
            case R.id.btn_sms_rate:

                setTabSelected(callTab, false);
                setTabSelected(smsTab, true);

                if (adapter != null) {
                    adapter.setRateType(SMS);
                    adapter.getFilter().filter(searchQuery);
                    showRateType(SMS);
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setTabSelected(View tab, boolean selected) {
        // The selected tab is disabled, so clicking it again sends no click.
        tab.setSelected(selected);
        tab.setEnabled(!selected);
    }

    @Override
    public void onItemClick(View view) {
        // The position is within the adapter's filtered list, which getItem reads, so a search
        // result maps to the right country.
        int pos = recyclerView.getChildAdapterPosition(view);
        CountryItem item = adapter.getItem(pos);
        Intent intent = new Intent();
        intent.putExtra("key_country_iso_code", item.isoCode);
        intent.putExtra("key_country_call_code", item.callCode);
        intent.putExtra("key_country_flag_id", item.flagResId);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void updateRoamingVisibility() {
        boolean isRoaming = RateTableManager.hasDifferentCurrencies();
        Log.debug(logTag, "isRoaming:" + isRoaming);
        roamingText.setVisibility(isRoaming ? View.VISIBLE : View.GONE);
    }

    /**
     * All loaded lists get fresh rates. Tab membership stays as decided by the initial load.
     */
    private void reloadRates() {
        if (!countriesLoaded) {
            return;
        }
        // An item held in both the off-net and SMS lists is filled once per list.
        for (CountryItem item : allCountries) {
            fillRates(item);
        }
        for (CountryItem item : offnetCountries) {
            fillRates(item);
        }
        for (CountryItem item : smsCountries) {
            fillRates(item);
        }
        // Rebinds the list for the current tab so the new rates show, which also resets the
        // adapter's search filter.
        refreshCountryList();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches are never consumed here.
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancels a load still running so its completion does not touch views of a destroyed
        // activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
