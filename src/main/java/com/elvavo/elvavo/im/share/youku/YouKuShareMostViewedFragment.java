/*
 * The most-viewed tab. The base class fetches the URL from getFirstKeyword, a category listing of
 * 10 per page, and more pages from getNextKeyword. onQueryResult parses each reply and creates or
 * extends the list. A single cached click listener records the tapped item in history. It then
 * opens the details activity with the room id and, when shared, the location taken from the parent
 * YouKuShareFragment.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvavo.Log;
import com.elvavo.elvavo.im.share.utility.ShareMostViewedMediaBaseFragment;
import com.elvavo.elvavo.im.share.utility.YoukuUtils;

import java.util.List;

public class YouKuShareMostViewedFragment extends ShareMostViewedMediaBaseFragment {

    private final String tag = "YouKuShareMostViewedFragment";
    /**
     * Incremented after every reply that parses, even an empty one, and the next request asks for
     * page + 1.
     */
    private int page;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    protected String getFirstKeyword() {
        return YoukuUtils.buildCategoryUrl(10);
    }

    @Override
    protected String getNextKeyword() {
        // With no adapter yet, a URL for the next page is still returned.
        if (getListAdapter() != null && getListAdapter().getCount() > 90) {
            // Max limit is 90 items
            return null;
        }
        return YoukuUtils.buildCategoryUrlForPage(10, page + 1);
    }

    @Override
    public void onQueryResult(String result) {
        // The base class handles the reply first, before this method parses it.
        super.onQueryResult(result);

        try {
            List<YouKuItem> mostPopularItems = YoukuUtils.parseVideos(result);
            page++;

            if (!mostPopularItems.isEmpty()) {
                if (getListAdapter() == null) {
                    showResults(mostPopularItems);
                } else {
                    ((YouKuListAdapter) getListAdapter()).addItems(mostPopularItems);
                    ((YouKuListAdapter) getListAdapter()).notifyDataSetChanged();
                }
            } else {
                onQueryNoResult();
            }
        } catch (Exception e) {
            Log.error(tag, "Error onPostQuery", e);
            onQueryNoResult();
        }
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        // Created once and cached, so every call returns the same listener.
        if (itemClickListener == null) {
            itemClickListener = new YouKuOnItemClickListener();
        }

        return itemClickListener;
    }

    private void showResults(List<YouKuItem> items) {
        // If the activity is gone, the results are dropped, since the adapter needs it.
        if (getActivity() == null)
            return;

        setListAdapter(new YouKuListAdapter(getActivity(), items));
        getListView().setOnItemClickListener(createItemClickListener());
    }

    private class YouKuOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Select action to make on Single item on listview through OnItemClickListener
            YouKuItem item = (YouKuItem) getListAdapter().getItem(position);

            // Update the history
            YouKuListViewItem.recordHistory(item);

            // Start intent
            Intent intent = new Intent(getActivity(), YouKuVideoDetailsActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("youkuItem", item);

            // The cast relies on this tab being a child of YouKuShareFragment.
            YouKuShareFragment parentFragment = (YouKuShareFragment) getParentFragment();
            mBundle.putString("chatroomId", parentFragment.getChatRoomId());
            mBundle.putString("youkuID", item.getYoukuID());

            // Pass user location
            if (parentFragment.isLocationShared()) {
                Double latitude = parentFragment.getLatitude();
                Double longitude = parentFragment.getLongitude();

                mBundle.putDouble("latitude", latitude);
                mBundle.putDouble("longitude", longitude);
            }
            intent.putExtras(mBundle);

            startActivity(intent);
        }
    }
}
