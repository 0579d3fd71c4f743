package com.elvavo.elvavo.im.share.youku;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows YouKu items as YouKuListViewItem rows. Later pages are appended with addItems.
 */
public class YouKuListAdapter extends BaseAdapter {
    private final Context context;
    private final List<YouKuItem> items;

    public YouKuListAdapter(Context context, List<YouKuItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public void addItems(List<YouKuItem> newItems) {
        items.addAll(newItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YouKuListViewItem view = convertView instanceof YouKuListViewItem
                ? (YouKuListViewItem) convertView : new YouKuListViewItem(context);
        view.setYouKuListViewItem(items.get(position));
        return view;
    }
}
