/*
 * The Youku search results screen. The base class asks getSearchKeyword for the first request URL
 * and getNextKeyword for each further page, then hands each reply to onQueryResult. onQueryResult
 * parses the videos and creates or extends the list. page counts the pages received: a new search
 * resets it, each non-empty reply increments it, and the next request asks for page + 1. query,
 * roomName, useLocation, latitude, longitude and tasks belong to the base class.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvavo.Log;
import com.elvavo.elvavo.im.share.utility.SearchResultBaseFragment;
import com.elvavo.elvavo.im.share.utility.YoukuUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;

public class YouKuSearchResultFragment extends SearchResultBaseFragment {

    private final String logTag = "YouKuSearchResultFragment";
    /**
     * 0 before any result. After the first non-empty reply it is 1, so the next request asks for
     * page 2.
     */
    private int page;

    @Override
    protected String getSearchKeyword() {
        String url = null;
        // Reset because this builds the first-page URL for a new query.
        page = 0;
        try {
            url = YoukuUtils.buildSearchUrl(query, 10);
        } catch (UnsupportedEncodingException e) {
            // On encoding failure the method returns a null URL.
            Log.error(logTag, "Failed to encode query text: " + query);
        }
        return url;
    }

    @Override
    protected String getNextKeyword() {
        // Before the first results arrive there is no adapter, so no next-page URL is given.
        if (getListAdapter() != null) {
            if (getListAdapter().getCount() <= 90) {
                try {
                    return YoukuUtils.buildSearchUrlForPage(query, 10, page + 1);
                } catch (UnsupportedEncodingException e) {
                    Log.error(logTag, "Failed to encode query text: " + query);
                }
            } else {
                // Max limit is 90 items
                return null;
            }
        }
        return null;
    }

    @Override
    public void onQueryResult(String result) {
        hideLoadingViews();
        tasks.clear();

        try {
            List<YouKuItem> searchResultItems = YoukuUtils.parseVideos(result);
            // Update list view
            if (searchResultItems.size() > 0) {
                // Only non-empty replies advance the page, so an empty reply never skips a page.
                page++;
                if (getListAdapter() == null) {
                    // The first non-empty reply creates the adapter and the click listener; later
                    // replies are appended and the list is notified.
                    showResults(searchResultItems);
                } else {
                    ((YouKuListAdapter) getListAdapter()).addItems(searchResultItems);
                    ((YouKuListAdapter) getListAdapter()).notifyDataSetChanged();
                }
            } else {
                tasks.clear();
                onQueryNoResult();
            }
        } catch (JSONException e) {
            Log.error(logTag, "Failed to parse Json!", e);
            onQueryNoResult();
        }
    }

    private void showResults(List<YouKuItem> results) {
        setListAdapter(new YouKuListAdapter(getActivity(), results));

        // Fewer than 10 items in the first page means there are no more pages, so the footer
        // spinner is hidden.
        if (getListAdapter().getCount() < 10) {
            hideFooterProgress();
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Select action to make on Single item on listview through OnItemClickListener
                YouKuItem item = (YouKuItem) getListAdapter().getItem(position);

                // Update the history
                YouKuListViewItem.recordHistory(item);

                Intent intent = new Intent(getActivity(), YouKuVideoDetailsActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("youkuItem", item);
                // roomName and the location fields come from the base class, set by setRoom or
                // setRoomWithLocation.
                mBundle.putString("chatroomId", roomName);
                mBundle.putString("youkuID", item.getYoukuID());

                // Pass user location
                if (useLocation) {
                    mBundle.putDouble("latitude", latitude);
                    mBundle.putDouble("longitude", longitude);
                }

                intent.putExtras(mBundle);

                startActivity(intent);
            }
        });
    }
}
