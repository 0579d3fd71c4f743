/*
 * Pages through a fixed list of prebuilt views. Each page view is also the key object the pager
 * tracks, so instantiateItem attaches the stored view, destroyItem detaches it without discarding
 * it, and the same view is reused when the page returns.
 */
package com.elvavo.elvavo.ui.contacts;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionPagerAdapter extends PagerAdapter {

    private List<View> pages = new ArrayList<View>();

    /**
     * Notifies the pager so that getCount takes in the added page.
     */
    public void addPage(View page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

}
