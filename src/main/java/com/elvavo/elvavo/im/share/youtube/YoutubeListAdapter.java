package com.elvavo.elvavo.im.share.youtube;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows YouTube items as YoutubeListViewItem rows. Later pages are appended with addItems.
 */
public class YoutubeListAdapter extends BaseAdapter {
    private final Context context;
    private final List<YoutubeItem> items;

    public YoutubeListAdapter(Context context, List<YoutubeItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public void addItems(List<YoutubeItem> newItems) {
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
        YoutubeListViewItem view = convertView instanceof YoutubeListViewItem
                ? (YoutubeListViewItem) convertView : new YoutubeListViewItem(context);
        view.setYoutubeListViewItem(items.get(position));
        return view;
    }
}
