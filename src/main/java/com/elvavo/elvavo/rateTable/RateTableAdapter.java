/*
 * Binds country rows for a RecyclerView: a section letter at the start of each section, then flag,
 * name, call code and one sub-row per rate of the current rate type. Items arrive either through
 * setItems from a caller such as RateTableActivity, or from init, which builds them on an IO
 * thread using the Context constructor. clearCache later reloads their rates without the cache.
 * The full list and the shown list are kept apart: setItems resets both, while the Filter narrows
 * the shown list by name, ISO code or call code.
 */
package com.elvavo.elvavo.rateTable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.database.DBCountry;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.LanguageUtil;
import com.elvavo.elvavo.utils.ResourcesUtil;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import static com.elvavo.utils.RateTableManager.ChargingRateType.OFFNET_CALL;
import static com.elvavo.utils.RateTableManager.ChargingRateType.SMS;

public class RateTableAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String logTag = RateTableAdapter.class.getSimpleName();

    /**
     * Receives the clicked row's view; the listener maps it to a position itself, as
     * RateTableActivity does with getChildAdapterPosition.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    /**
     * Told when init has shown the countries and when clearCache has reloaded their rates.
     */
    public interface EventListener {
        void onInitialized();

        void onUpdate();
    }

    /**
     * Rate lists are null until filled for their type and empty when a country has none; either
     * way fillRateInfo shows a free-only row.
     */
    public static class CountryItem {
        public String sectionTitle;
        public String countryName;
        public String callCode;
        public String isoCode;
        public int flagResId;
        public List<RateTableManager.RateInfoItem> offnetCallRates;
        public List<RateTableManager.RateInfoItem> smsRates;

        /**
         * Any type other than off-net call or SMS gives null, which fillRateInfo treats as having
         * no rates.
         */
        public List<RateTableManager.RateInfoItem> getRatesFor(RateTableManager.ChargingRateType type) {
            if (type == OFFNET_CALL) {
                return offnetCallRates;
            } else if (type == SMS) {
                return smsRates;
            }
            return null;
        }
    }

    /**
     * One holder per row view; the row view itself is the click target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView firstLetterView;
        private ImageView flagView;
        private TextView countryNameView;
        private TextView countryCodeView;
        private ViewGroup rateContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            firstLetterView = (TextView)itemView.findViewById(R.id.tv_first_letter);
            flagView = (ImageView)itemView.findViewById(R.id.iv_country_flag);
            countryNameView = (TextView)itemView.findViewById(R.id.tv_country_name);
            countryCodeView = (TextView)itemView.findViewById(R.id.tv_country_code);
            rateContainer = (ViewGroup)itemView.findViewById(R.id.ll_rate_container);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored unless a listener was set, so only adapters given one, as in
            // picker mode, react.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view);
            }
        }
    }

    /**
     * Constant names are matched exactly against a rate's name by resolveRateTitle; all and
     * allRate show the same string.
     */
    private enum DefinedRateName {
        smsRate(R.string.sms_name),
        mobileRate(R.string.RATES_MOBILE),
        landRate(R.string.RATES_LANDLINE),
        all(R.string.CONTACT_SELECT_ALL),
        allRate(R.string.CONTACT_SELECT_ALL);

        private int resId;
        DefinedRateName(int resId) {
            this.resId = resId;
        }

        public int getStringResId() {
            return resId;
        }
    }

    /**
     * Every item given to setItems; the Filter searches this list.
     */
    private List<CountryItem> countryItems = new ArrayList<CountryItem>();
    /**
     * The items actually shown; getItem, getItemCount and the section headers all use this list.
     */
    private List<CountryItem> filteredItems = new ArrayList<CountryItem>();
    /**
     * Decides which rates each row shows; defaults to off-net calls.
     */
    private RateTableManager.ChargingRateType rateType = OFFNET_CALL;
    private OnItemClickListener itemClickListener;
    /**
     * Only set by the Context constructor; init, clearCache and fillRates pass it on, and the
     * no-argument constructor leaves it null.
     */
    private Context context;
    private EventListener eventListener;

    /**
     * For callers that supply items through setItems; this adapter has no context to pass to init
     * or clearCache.
     */
    public RateTableAdapter() {

    }

    /**
     * An adapter that loads its countries itself through init.
     */
    public RateTableAdapter(Context context) {
        this.context = context;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * Loads every country of the app's language with its rates off the main thread, shows them and
     * then tells onInitialized. The rates of the types given are read ahead into the rate cache.
     */
    public void init(final RateTableManager.ChargingRateType... rateTypes) {
        Observable.fromCallable(new Callable<List<CountryItem>>() {
            @Override
            public List<CountryItem> call() {
                // Passes null as the second argument, where RateTableActivity passes
                // getConnectMassMarket().
                LanguageUtil.AVAILABLE_LOCALE locale = LanguageUtil.getCurrentLocale(context, null);
                // As in RateTableActivity: pt_br is listed as "pt", and a zh_CN system locale wins.
                String lang = locale == LanguageUtil.AVAILABLE_LOCALE.pt_br ? "pt" : locale.name();
                if ("zh_cn".equalsIgnoreCase(Locale.getDefault().toString()))
                    lang = "zh_cn";
                List<CountryItem> items = new ArrayList<CountryItem>();
                for (DBCountry c : ManagedObjectFactory.Country.listCountries(lang)) {
                    CountryItem item = new CountryItem();
                    item.sectionTitle = c.getSectionName();
                    item.countryName = c.getName();
                    item.callCode = "+" + c.getCallCode();
                    item.isoCode = c.getCountyCode();
                    item.flagResId = ResourcesUtil.getFlagResourceId(context, c.getCountyCode().toLowerCase(Locale.ENGLISH));
                    // Only the rate types given are filled, with refresh false; a call with no
                    // types leaves both lists null, so every row shows the free-only text.
                    for (RateTableManager.ChargingRateType type : rateTypes) {
                        fillRates(item, type, false);
                    }
                    items.add(item);
                }
                return items;
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<List<CountryItem>>() {
              @Override
              public void call(List<CountryItem> items) {
                  // setItems runs on the main thread and drops any filter in effect.
                  setItems(items);
                  if (eventListener != null) {
                      eventListener.onInitialized();
                  }
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable e) {
                  Log.info(logTag, "error loading countries: " + e);
              }
          });
    }

    /**
     * Filters the countries shown by name, ISO code or call code; null or empty shows them all.
     */
    public void setKeyword(String keyword) {
        filter.filter(keyword);
    }

    /**
     * Reads the rates of every country again off the main thread, bypassing the rate cache, then
     * shows them and tells onUpdate.
     */
    public void clearCache() {
        // A copy, so a setItems call during the reload does not change the list being walked; the
        // items are shared, so their rates change in place.
        final List<CountryItem> items = new ArrayList<CountryItem>(countryItems);
        Observable.fromCallable(new Callable<List<CountryItem>>() {
            @Override
            public List<CountryItem> call() {
                for (CountryItem item : items) {
                    // Both types are reloaded with refresh true, whatever types init was given.
                    fillRates(item, OFFNET_CALL, true);
                    fillRates(item, SMS, true);
                }
                return items;
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<List<CountryItem>>() {
              @Override
              public void call(List<CountryItem> items) {
                  // The items were updated in place, so a plain rebind shows the new rates.
                  notifyDataSetChanged();
                  if (eventListener != null) {
                      eventListener.onUpdate();
                  }
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable e) {
                  Log.info(logTag, "error reloading rates: " + e);
              }
          });
    }

    private void fillRates(CountryItem item, RateTableManager.ChargingRateType type, boolean refresh) {
        // Other types leave the item unchanged.
        if (type == OFFNET_CALL) {
            item.offnetCallRates = RateTableManager.loadRateInfoItems(context, item.isoCode, OFFNET_CALL, refresh);
        } else if (type == SMS) {
            item.smsRates = RateTableManager.loadRateInfoItems(context, item.isoCode, SMS, refresh);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Copies the given items into both lists, so any filter in effect is cleared and the adapter
     * keeps its own lists rather than the caller's.
     */
    public void setItems(List<CountryItem> countryItems) {
        this.countryItems.clear();
        this.countryItems.addAll(countryItems);

        this.filteredItems.clear();
        this.filteredItems.addAll(countryItems);

        notifyDataSetChanged();
    }

    /**
     * Does not rebind; for rows to show the new type the caller must trigger a refresh, as
     * RateTableActivity does through setItems.
     */
    public void setRateType(RateTableManager.ChargingRateType rateType) {
        this.rateType = rateType;
    }

    public RateTableManager.ChargingRateType getRateType() {
        return rateType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * pos is a position in the filtered list.
     */
    public CountryItem getItem(int pos) {
        return filteredItems.get(pos);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rate_table_cell, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        CountryItem item = getItem(position);
        // When hidden, the letter still keeps its space, so names line up across rows.
        if (isSectionStart(position)) {
            holder.firstLetterView.setVisibility(View.VISIBLE);
            holder.firstLetterView.setText(item.sectionTitle);
        } else {
            holder.firstLetterView.setVisibility(View.INVISIBLE);
        }

        // A flag ID of 0 or less means no flag was found; the drawable is cleared so a recycled
        // row does not keep another country's flag.
        if (item.flagResId <= 0) {
            Log.info(logTag, "No resource ID for flag for : " + item.countryName);
            holder.flagView.setImageDrawable(null);
        } else {
            holder.flagView.setImageResource(item.flagResId);
        }

        holder.countryNameView.setText(item.countryName);
        holder.countryCodeView.setText(item.callCode);

        fillRateInfo(holder.rateContainer, item);
    }

    private void fillRateInfo(ViewGroup container, CountryItem item) {
        // Cleared first because rows are recycled and would otherwise keep the previous country's
        // rate rows.
        container.removeAllViews();

        List<RateTableManager.RateInfoItem> rates = item.getRatesFor(rateType);
        // No rates for the current type gives a single row whose title is the free-only text for
        // that type.
        if (rates == null || rates.size() <= 0) {
            View rateInfo = LayoutInflater.from(container.getContext()).inflate(R.layout.rate_table_info_field, container, false);
            TextView title = (TextView)rateInfo.findViewById(R.id.tv_title);
            if (rateType == OFFNET_CALL) {
                title.setText(container.getContext().getString(R.string.FREE_CALL_ONLY));
            } else if (rateType == SMS) {
                title.setText(container.getContext().getString(R.string.free_chat_only));
            }

            container.addView(rateInfo);
            return;
        }

        for (RateTableManager.RateInfoItem rateItem : rates) {
            // Inflate view and add to container.
            View rateInfo = LayoutInflater.from(container.getContext()).inflate(R.layout.rate_table_info_field, container, false);
            TextView title = (TextView)rateInfo.findViewById(R.id.tv_title);
            TextView charging = (TextView)rateInfo.findViewById(R.id.tv_charging_rate);
            TextView exchange = (TextView)rateInfo.findViewById(R.id.tv_exchange_rate);

            // SMS rows always get the SMS title; call rows use the rate's name when present and
            // otherwise keep the layout's title.
            if (rateType == SMS) {
                title.setText(R.string.sms_name);
            } else if (!TextUtils.isEmpty(rateItem.getName())) {
                // For only call rate, display it's name
                title.setText(resolveRateTitle(container.getContext(), rateItem.getName()));
            }

            // Fill rate information.
            String[] displays = rateItem.getDisplays() != null ? Arrays.copyOf(rateItem.getDisplays(), rateItem.getDisplays().length) : null;
            // displays is a copy, so the text changes below leave the array from getDisplays as it
            // was.
            if (displays != null && displays.length > 0) {
                for (int i = 0; i < displays.length; ++i) {
                    String text = displays[i];
                    if (rateType == OFFNET_CALL) {
                        // Units are replaced with localized ones: "/min" on the call tab, "/sms"
                        // on the SMS tab.
                        text = text.replace("/min", "/" + container.getContext().getString(R.string.ss_min));
                    } else if (rateType == SMS) {
                        text = text.replace("/sms", "/" + container.getContext().getString(R.string.ss_sms_calls));
                    }

                    // Entries after the first go through formatApproximate; with two entries,
                    // entry 0 becomes the charging text and entry 1, formatted, the exchange text.
                    if (i > 0) {
                        text = RateTableManager.formatApproximate(text);
                    }
                    displays[i] = text;
                }
            } else {
                // A rate with no displays still gets a row, showing the free-only text.
                if (rateType == SMS) {
                    displays = new String[] { container.getContext().getString(R.string.free_chat_only) };
                } else {
                    displays = new String[] { container.getContext().getString(R.string.FREE_CALL_ONLY) };
                }
            }

            charging.setText(displays[0]);
            // Only the first two entries are shown; a single entry leaves the exchange text blank.
            exchange.setText(displays.length >= 2 ? displays[1] : "");

            // Add to container.
            container.addView(rateInfo);
        }
    }

    private String resolveRateTitle(Context context, String title) {
        DefinedRateName rateName = null;
        try {
            // valueOf is case-sensitive: "mobileRate" maps to the mobile string, while "Mobile"
            // throws, is caught and is shown as given.
            rateName = DefinedRateName.valueOf(title);
        }catch (Exception e){
            Log.d(logTag, "error parse title to defined rate name", e);
        }

        if (rateName != null) {
            return context.getString(rateName.getStringResId());
        } else {
            return title;
        }
    }

    /**
     * A header is due at position 0 and wherever the section title differs from the row above in
     * the filtered list; for titles A, A, B the headers fall at 0 and 2.
     */
    private boolean isSectionStart(int position) {
        if (position == 0) {
            return true;
        }

        CountryItem prev = getItem(position - 1);
        CountryItem item = getItem(position);
        return !prev.sectionTitle.equals(item.sectionTitle);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (!TextUtils.isEmpty(constraint)) {
                List<CountryItem> filtered = Lists.newArrayList();
                String cons = constraint.toString();
                // One leading plus is dropped, so "+44" matches the stored call code "+44" through
                // contains("44").
                cons = cons.replaceFirst("^\\+", "");

                for (CountryItem item : countryItems) {
                    // Names and ISO codes match case-insensitively as substrings, call codes as
                    // given, so "8" matches both "+81" and "+86".
                    if (item.countryName.toLowerCase().contains(cons.toLowerCase())
                            || item.callCode.contains(cons)
                            || item.isoCode.toLowerCase().contains(cons.toLowerCase())) {
                        filtered.add(item);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            } else {
                // An empty or null constraint shows every item again.
                results.values = countryItems;
                results.count = countryItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems.clear();
            // No matches leave the shown list empty; matches are copied, so filteredItems never
            // becomes countryItems itself.
            if (results.count > 0) {
                filteredItems.addAll((List<CountryItem>) results.values);
            }
            notifyDataSetChanged();
        }
    };
}
