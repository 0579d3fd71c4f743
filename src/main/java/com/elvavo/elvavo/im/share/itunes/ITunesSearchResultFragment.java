/*
 * Runs a paged iTunes search for the inherited query text and shares a tapped result into the
 * inherited chat room. getSearchKeyword builds the first URL and resets paging, getNextKeyword
 * builds later URLs until the list passes 90 items, and onQueryResult parses each response and
 * either creates the adapter or appends to it. pageNumber links these steps, counting the
 * non-empty pages received so far. A tap records the item in history, then a background task sends
 * an ITUNES share message and opens MainActivity on the room.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.base.Strings;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.elvavo.im.share.utility.ITunesUtils;
import com.elvavo.elvavo.im.share.utility.SearchResultBaseFragment;
import com.elvavo.elvavo.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ITunesSearchResultFragment extends SearchResultBaseFragment {

    private final String logTag = "ITunesSearchResultFragment";
    /**
     * Number of non-empty result pages received; reset on a new search, incremented per page and
     * passed as the page argument for the next request.
     */
    private int pageNumber;

    @Override
    public void onPause() {
        super.onPause();
        ITunesListViewItem.audioPlayer.stop();
        // Also deletes cached preview downloads, which the recently viewed tab does not do on
        // pause.
        ITunesListViewItem.audioPlayer.clearDownloadedFiles();
    }

    @Override
    protected String getSearchKeyword() {
        String keyword = null;
        // A new search starts paging again from page 0.
        pageNumber = 0;
        try {
            // Asks for 10 results per page; if encoding fails, this logs and returns null.
            keyword = ITunesUtils.buildSearchUrl(query, 10);
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, "Failed to encode query text: " + query);
        }
        return keyword;
    }

    @Override
    protected String getNextKeyword() {
        String keyword = null;
        // No adapter means no first page yet, so this returns null; with 10 per page, 90 items
        // still allow one more request (up to 100), and after that the count passes 90 and paging
        // stops.
        if (getListAdapter() != null && getListAdapter().getCount() <= 90) {
            try {
                // After the first page pageNumber is 1, so the second request passes page 1.
                keyword = ITunesUtils.buildSearchUrlForOffset(query, 10, pageNumber);
            } catch (UnsupportedEncodingException e) {
                Log.e(logTag, "Failed to encode query text: " + query);
            }
        }
        return keyword;
    }

    @Override
    public void onQueryResult(String response) {
        hideLoadingViews();
        // The inherited task list is emptied once a response arrives.
        tasks.clear();
        try {
            List<ITunesItem> results = ITunesUtils.parseSearchResults(response);
            // An empty page counts as no result, even when earlier pages are already on screen.
            if (results.size() > 0) {
                pageNumber++;
                // The first page creates the adapter and the click listener; later pages are
                // appended to that adapter and redrawn.
                if (getListAdapter() == null) {
                    showResults(results);
                } else {
                    ((ITunesListAdapter) getListAdapter()).addItems(results);
                    ((ITunesListAdapter) getListAdapter()).notifyDataSetChanged();
                }
            } else {
                onQueryNoResult();
            }
        } catch (JSONException e) {
            // Unparsable JSON is handled the same way as an empty page.
            Log.d(logTag, "Failed to parse Json!", e);
            onQueryNoResult();
        }
    }

    private void showResults(final List<ITunesItem> results) {
        setListAdapter(new ITunesListAdapter(getActivity(), results));
        // A first page with fewer than 10 items means there is nothing more to load, so the footer
        // spinner is hidden.
        if (getListAdapter().getCount() < 10) {
            hideFooterProgress();
        }
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, not from the first page list, because
                // appended pages live only in the adapter.
                ITunesListViewItem.saveToHistory((ITunesItem) getListAdapter().getItem(position));
                new GetThumbnailAsyncTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private class GetThumbnailAsyncTask extends AsyncTask<String, String, String> {
        private int position;

        private GetThumbnailAsyncTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<>();
            ITunesItem item = (ITunesItem) getListAdapter().getItem(position);
            map.put("trackId", item.getTrackLink());
            map.put("trackName", item.getTitle());
            map.put("artistName", item.getArtistName());
            // Expects every search result to carry at least one artwork URL.
            map.put("artworkUrl", item.getThumbnailUrls().get(0));
            map.put("previewUrl", item.getPreviewUrl());

            M800ShareContent.Builder builder = new M800ShareContent.Builder()
                    .setShareType(M800ShareContent.ShareType.ITUNES)
                    .setAttributes(map);

            // useLocation, latitude, longitude and chatRoom are inherited state from
            // SearchResultBaseFragment.
            if (useLocation) {
                M800MessageLocation messageLocation = new M800MessageLocation(latitude, longitude);
                chatRoom.sendContent(builder.setLocation(messageLocation).build());
            } else {
                chatRoom.sendContent(builder.build());
            }

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.elvavo.elvavo.open_slide_menu",
                        (MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS).ordinal());
                // The inherited roomName serves as the room extra, and without it no activity is
                // started.
                if (!Strings.isNullOrEmpty(roomName)) {
                    intent.putExtra("com.elvavo.elvavo.open_chatroom", roomName);
                    if (useLocation) {
                        intent.putExtra("mIsLocationOn", true);
                    }
                    startActivity(intent);
                }
            }

            return null;
        }
    }
}
