/*
 * Lists the ten most recently viewed iTunes tracks from the local history table and shares a
 * tapped track to the chat room held by the parent ITunesShareFragment. On view creation the
 * history rows are read on the calling thread, turned into ITunesItem objects and bound to an
 * ITunesListAdapter. A tap first records the item in history, then starts a background task that
 * builds an ITUNES share message, sends it and opens MainActivity on that room. The task reads the
 * shared items list by position, so that list must stay in step with the adapter.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.base.Strings;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.database.DBiTunesHistory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.share.utility.ShareRecentlyViewedMediaBaseFragment;
import com.elvavo.elvavo.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ITunesRecentlyViewedFragment extends ShareRecentlyViewedMediaBaseFragment {

    /**
     * Built fresh by each loadRecentlyViewed call and given to the adapter, so a list position
     * indexes the same item here and in the adapter.
     */
    private List<ITunesItem> items;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadRecentlyViewed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The audio player is static and shared by every iTunes list, so playback stops when this
        // tab pauses.
        ITunesListViewItem.audioPlayer.stop();
    }

    private void loadRecentlyViewed() {
        progressBar.setVisibility(View.VISIBLE);
        items = new ArrayList<>();
        // Rows are sorted by lastViewTime descending, so the newest views come first, and the 0
        // and 10 arguments bound the page that is read.
        List<ManagedObject> list = new ManagedObjectContext().queryPage(ElvavoTable.iTunesHistory, "lastViewTime DESC", 0, 10);
        for (ManagedObject obj : list) {
            // The cast expects every row of the iTunesHistory table to be a DBiTunesHistory.
            DBiTunesHistory history = (DBiTunesHistory) obj;
            history.getTitle();
            List<String> artworks = new ArrayList<>();
            // History keeps one thumbnail URL, so the artwork list has exactly one entry and a
            // later get(0) finds it.
            artworks.add(history.getThumbnailUrl());
            items.add(new ITunesItem(history.getTrackLink(), history.getTitle(), history.getArtistName(), artworks, history.getPreviewUrl()));
        }
        // The query runs on this thread between showing and hiding the bar, so the bar is hidden
        // again before this method returns.
        progressBar.setVisibility(View.GONE);

        setListAdapter(new ITunesListAdapter(getActivity(), items));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ITunesListViewItem.saveToHistory(items.get(position));
                // Sending runs on the thread pool, so several taps can run at once, each carrying
                // its own position.
                new GetThumbnailAsyncTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        Log.debug("ITunesRecentlyViewedFragment", "ITunesRecentlyViewedFragment list populated");
    }

    /**
     * Posts the tapped item to the chat and then navigates, despite its name; it returns null.
     */
    private class GetThumbnailAsyncTask extends AsyncTask<String, String, String> {
        private int position;

        private GetThumbnailAsyncTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<>();
            map.put("trackId", items.get(position).getTrackLink());
            map.put("trackName", items.get(position).getTitle());
            map.put("artistName", items.get(position).getArtistName());
            map.put("artworkUrl", items.get(position).getThumbnailUrls().get(0));
            map.put("previewUrl", items.get(position).getPreviewUrl());
            // Only works while hosted as a tab of ITunesShareFragment, and that fragment's
            // setChatRoom or setChatRoomWithLocation must have run first, or getChatRoom() is
            // null.
            ITunesShareFragment iTunesShareFragment = (ITunesShareFragment) getParentFragment();

            M800ShareContent.Builder builder = new M800ShareContent.Builder()
                    .setShareType(M800ShareContent.ShareType.ITUNES)
                    .setAttributes(map);

            // A location is attached only when the parent was set up through
            // setChatRoomWithLocation.
            if (iTunesShareFragment.isSharingLocation()) {
                M800MessageLocation messageLocation = new M800MessageLocation(iTunesShareFragment.getLatitude(), iTunesShareFragment.getLongitude());

                iTunesShareFragment.getChatRoom().sendContent(builder.setLocation(messageLocation).build());
            } else {
                iTunesShareFragment.getChatRoom().sendContent(builder.build());
            }

            // getActivity() is null once the fragment is detached; the message is already sent by
            // then, and only the navigation is skipped.
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The extra carries the enum ordinal, so reordering SwitchContentOptions changes
                // what the receiver sees.
                intent.putExtra("com.elvavo.elvavo.open_slide_menu",
                        (MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS).ordinal());
                // With a null or empty room id the intent is built but never started.
                if (!Strings.isNullOrEmpty(iTunesShareFragment.getRoomId())) {
                    intent.putExtra("com.elvavo.elvavo.open_chatroom", iTunesShareFragment.getRoomId());
                    if (iTunesShareFragment.isSharingLocation()) {
                        intent.putExtra("isLocationOn", true);
                    }
                    startActivity(intent);
                }
            }

            return null;
        }
    }
}
