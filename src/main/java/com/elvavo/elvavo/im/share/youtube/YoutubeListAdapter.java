package com.elvavo.elvavo.im.share.youtube;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.im.share.utility.ShareMediaListAdapter;

import java.util.List;

/**
 * Shows YouTube items as YoutubeListViewItem rows.
 */
public class YoutubeListAdapter extends ShareMediaListAdapter<YoutubeItem> {
    public YoutubeListAdapter(Context context, List<YoutubeItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YoutubeListViewItem view = convertView instanceof YoutubeListViewItem
                ? (YoutubeListViewItem) convertView : new YoutubeListViewItem(context);
        view.setYoutubeListViewItem(items.get(position));
        return view;
    }
}
