package com.elvavo.elvavo.im.share.youku;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.im.share.utility.ShareMediaListAdapter;

import java.util.List;

/**
 * Shows YouKu items as YouKuListViewItem rows.
 */
public class YouKuListAdapter extends ShareMediaListAdapter<YouKuItem> {
    public YouKuListAdapter(Context context, List<YouKuItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YouKuListViewItem view = convertView instanceof YouKuListViewItem
                ? (YouKuListViewItem) convertView : new YouKuListViewItem(context);
        view.setYouKuListViewItem(items.get(position));
        return view;
    }
}
