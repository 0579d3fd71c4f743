package com.elvavo.elvavo.im.share.itunes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows iTunes songs as ITunesListViewItem rows. Later pages are appended with addItems.
 */
public class ITunesListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ITunesItem> items;

    public ITunesListAdapter(Context context, List<ITunesItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public void addItems(List<ITunesItem> newItems) {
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
        ITunesListViewItem view = convertView instanceof ITunesListViewItem
                ? (ITunesListViewItem) convertView : new ITunesListViewItem(context);
        view.setItunesListViewItem(items.get(position));
        return view;
    }
}
