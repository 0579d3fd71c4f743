package com.elvavo.elvavo.im.share.itunes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.im.share.utility.ShareMediaListAdapter;

import java.util.List;

/**
 * Shows iTunes songs as ITunesListViewItem rows.
 */
public class ITunesListAdapter extends ShareMediaListAdapter<ITunesItem> {
    public ITunesListAdapter(Context context, List<ITunesItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ITunesListViewItem view = convertView instanceof ITunesListViewItem
                ? (ITunesListViewItem) convertView : new ITunesListViewItem(context);
        view.setItunesListViewItem(items.get(position));
        return view;
    }
}
