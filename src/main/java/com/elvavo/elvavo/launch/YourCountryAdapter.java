/*
 * Adapts a list of country rows to an indexed list view. Each row shows a flag, name and call
 * code. The section label appears only on the first row of each run of equal sections.
 * createSection runs once in the constructor and builds two arrays, one entry per row, that back
 * the SectionIndexer methods. Each row is treated as its own section, mapped to the first row of
 * its run.
 */
package com.elvavo.elvavo.launch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

import java.util.List;

public class YourCountryAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;
    private List<country> mCountryList = null;
    private String mSectionChar[];
    /**
     * For each row, the index of the first row of the run sharing its section.
     */
    private int mSectionForRow[];

    public YourCountryAdapter(List<country> clist, Context context) {
        mContext = context;
        mCountryList = clist;
        // The arrays are sized from the list at construction and are not rebuilt if the list
        // changes later.
        createSection();
    }

    @Override
    public int getCount() {
        return mCountryList == null ? 0 : mCountryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountryList == null ? null : mCountryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent; recycled views are reused and refilled below.
            convertView = RelativeLayout.inflate(mContext, R.layout.your_country, null);
        }

        country ci = mCountryList.get(position);
        TextView first_letter = (TextView) convertView.findViewById(R.id.first_letter);
        ImageView country_flag = (ImageView) convertView.findViewById(R.id.country_flag);
        TextView country_name = (TextView) convertView.findViewById(R.id.country_name);
        TextView country_code = (TextView) convertView.findViewById(R.id.country_code);

        // Shows the letter only at the start of a section group; INVISIBLE keeps the row layout
        // aligned.
        if (enableFirstLetter(position)) {
            first_letter.setVisibility(View.VISIBLE);
            first_letter.setText(ci.section + "");
        } else {
            first_letter.setVisibility(View.INVISIBLE);
        }
        
        if(ci.flag_id > 0){
            country_flag.setImageResource(ci.flag_id);
        }else{
            Log.w("No resource ID for flag for : " + ci.countryName);
            // Clears the image so a recycled view does not keep the previous country's flag.
            country_flag.setImageDrawable(null);
        }
        country_name.setText(ci.countryName);
        country_code.setText(ci.callCode);
        return convertView;
    }

    private boolean enableFirstLetter(int position) {
        // Row 0 always shows its label. Later rows show it only when their section differs from
        // the row above, so sections A, A, B label rows 0 and 2.
        boolean flag = true;
        if (position != 0) {
            country ci1 = mCountryList.get(position - 1);
            country ci2 = mCountryList.get(position);
            if (ci1.section.equals(ci2.section)) {
                flag = false;
            } else {
                flag = true;
            }
        }

        return flag;

    }

    public static class country {
        public String callCode;
        public int flag_id;
        public String countryCode;
        public String countryName;
        public String section;
    }

    /**
     * For sections A, A, B this gives mSectionChar [A, A, B] and mSectionForRow [0, 0, 2]. Equal
     * sections must be adjacent in the list for the runs to group.
     */
    private void createSection() {
        mSectionChar = new String[mCountryList.size()];
        mSectionForRow = new int[mCountryList.size()];
        int indexNow = 0;
        for (int i = 0; i < mCountryList.size(); i++) {
            mSectionChar[i] = mCountryList.get(i).section;
            if (i > 0 && !mSectionChar[i].equals(mSectionChar[i-1])) indexNow = i; 
            mSectionForRow[i] = indexNow;
        }
    }

    @Override
    public Object[] getSections() {
        // One entry per row, so a section index equals a row index.
        return mSectionChar;
    }

    @Override
    public int getPositionForSection(int section) {
        // Jumps to the first row of the run, so section 1 in the example maps to position 0.
        return mSectionForRow[section]; 
    }

    @Override
    public int getSectionForPosition(int position) {
        // Because each row is its own section, the position is its own section index.
        return position;
    }

}
