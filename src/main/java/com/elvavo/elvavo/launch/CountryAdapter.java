/*
 * Shows a searchable list of countries in a RecyclerView, each row with a section header, a flag,
 * a name and a call code. setCountries fills both the master list and the displayed list, and the
 * Filter rebuilds the displayed list from the master list. Every position used by binding,
 * getCountry and getItemCount refers to the displayed list. Section headers are worked out for
 * each position by comparing a row with the one above it, so they follow whatever rows the current
 * filter leaves. Row taps go to the single listener set by setOnItemClickListener.
 */
package com.elvavo.elvavo.launch;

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
import com.elvavo.elvavo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter type, so onBindViewHolder casts holders back to ViewHolder;
 * this works because every holder comes from createCountryViewHolder.
 */
public class CountryAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Country definition.
     */
    public static class Country implements Serializable {

        /**
         * Country Name
         */
        public String countryName;

        /**
         * Country Code
         */
        public String countryIsoCode;

        /**
         * Call code
         */
        public String countryCallCode;

        /**
         * Flag
         */
        public int countryFlagId;

        /**
         * Country section, used to divide the list.
         */
        public String countrySection;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView sectionView;
        private ImageView flagView;
        private TextView nameView;
        private TextView codeView;


        public ViewHolder(View itemView) {
            super(itemView);

            sectionView = (TextView) itemView.findViewById(R.id.tv_first_letter);
            flagView = (ImageView) itemView.findViewById(R.id.iv_country_flag);
            nameView = (TextView) itemView.findViewById(R.id.tv_country_name);
            codeView = (TextView) itemView.findViewById(R.id.tv_country_code);

            // The whole row is the click target. onClick passes only the row view and not its
            // position, so the listener has to work out which country was tapped.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private List<Country> allCountries = new ArrayList<>();
    /**
     * Rows actually shown. publishResults replaces its contents, and getCountry and getItemCount
     * read from it.
     */
    private List<Country> filteredCountries = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this on a worker thread. It only reads allCountries and returns the
            // matches without touching the displayed list.
            FilterResults filterResults = new FilterResults();

            // An empty or null query returns the master list itself, not a copy. publishResults
            // then copies it into the displayed list.
            if (!TextUtils.isEmpty(constraint)) {
                List<Country> results = Lists.newArrayList();
                // A leading plus is stripped, so "+44" and "44" match the same call codes. Name
                // and ISO code are compared lower-cased, and the call code as typed. For example,
                // "+ge" becomes "ge", which matches any name containing "ge" and the ISO code
                // "GE".
                String filterString = constraint.toString().replaceFirst("^\\+", "");
                for (Country country : allCountries) {
                    if (country.countryName.toLowerCase().contains(filterString.toLowerCase())
                            || country.countryCallCode.contains(filterString)
                            || country.countryIsoCode.toLowerCase().contains(filterString.toLowerCase())) {
                        results.add(country);
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
            } else {
                filterResults.values = allCountries;
                filterResults.count = allCountries.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread after performFiltering. A count of zero leaves the
            // displayed list empty, so a query with no match shows no rows.
            filteredCountries.clear();
            if (results.count > 0) {
                filteredCountries.addAll((List<Country>) results.values);
            }
            notifyDataSetChanged();
        }
    };

    public void setCountries(List<Country> countries) {
        // Appends to both lists rather than replacing them. The displayed list gets the new
        // countries even while a filter is active.
        allCountries.addAll(countries);
        filteredCountries.addAll(countries);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public Country getCountry(int index) {
        return filteredCountries.get(index);
    }

    @Override
    public int getItemCount() {
        return filteredCountries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCountryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCountry((ViewHolder) holder, position);
    }

    public ViewHolder createCountryViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.your_country, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    public void bindCountry(ViewHolder holder, int position) {
        Country country = getCountry(position);

        //Set section
        if (isSectionStart(position)) {
            // Both branches set the header, because a recycled holder still carries the previous
            // row's header state. INVISIBLE keeps the header's space in the layout.
            holder.sectionView.setVisibility(View.VISIBLE);
            holder.sectionView.setText(country.countrySection);
        } else {
            holder.sectionView.setVisibility(View.INVISIBLE);
        }

        // A non-positive id means there is no flag resource. The image is cleared so a recycled
        // row does not keep another country's flag.
        if (country.countryFlagId <= 0) {
            Log.warn("No resource ID for flag for : " + country.countryName);
            holder.flagView.setImageDrawable(null);
        } else {
            holder.flagView.setImageResource(country.countryFlagId);
        }

        holder.nameView.setText(country.countryName);
        holder.codeView.setText(country.countryCallCode);
    }

    /**
     * Determine if the item is start of the section.
     *
     * @param position The position of the item
     * @return True if the specified position is start of the section, false otherwise
     */
    private boolean isSectionStart(int position) {
        // Position 0 always starts a section. Any other row starts one when its section differs
        // from the row before it: rows with sections A, A, B start sections at 0 and 2 only. The
        // previous row's section must not be null, because equals is called on it.
        if (position == 0) return true;

        Country previous = getCountry(position - 1);
        Country current = getCountry(position);

        return !previous.countrySection.equals(current.countrySection);
    }

    /**
     * Returns the same Filter instance on every call, so results from successive queries all land
     * in this adapter's displayed list.
     */
    @Override
    public Filter getFilter() {
        return filter;
    }
}
