package com.elvavo.elvavo.multiplemediaselect.multimediafile.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter whose items are grouped under headers: items with the same header id share one
 * header view.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    /**
     * The id of the header the item at this position falls under.
     */
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
