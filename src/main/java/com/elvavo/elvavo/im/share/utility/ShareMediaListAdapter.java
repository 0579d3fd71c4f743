package com.elvavo.elvavo.im.share.utility;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists of shareable web media: one row per item. Later pages are appended with
 * addItems.
 */
public abstract class ShareMediaListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> items;

    protected ShareMediaListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public void addItems(List<T> newItems) {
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
}
