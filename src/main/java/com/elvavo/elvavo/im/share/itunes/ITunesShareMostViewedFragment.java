/*
 * Shows the top 25 iTunes songs for the user's country and shares a tapped song into the parent
 * ITunesShareFragment's room. The country code comes from the user record, defaults to "us" and is
 * set before the base class view setup. When a response cannot be parsed, the query is retried
 * once with "us", and triedFallback stops a second retry. A tap records the item in history, then
 * a background task sends the share message and, if the fragment is still added, opens
 * MainActivity on the room.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.base.Strings;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.im.share.utility.ITunesUtils;
import com.elvavo.elvavo.im.share.utility.ShareMostViewedMediaBaseFragment;
import com.elvavo.elvavo.main.MainActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * A fragment that display ITUNES most viewed list.
 */
public class ITunesShareMostViewedFragment extends ShareMostViewedMediaBaseFragment {
    /**
     * Set after the first parse attempt, whether it worked or not, so a JSON error triggers at
     * most one retry.
     */
    private boolean triedFallback;
    private String countryCode;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        countryCode = ElvavoDatabase.User.getIsoCountryCode();
        // An empty or null stored code falls back to "us".
        countryCode = TextUtils.isEmpty(countryCode) ? "us" : countryCode;
        Log.debug("ITunesShareMostViewedFragment", "User Country Code = " + countryCode);
        // countryCode is assigned before the base setup, so it is ready if getFirstKeyword is
        // called during that setup.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        ITunesListViewItem.audioPlayer.stop();
    }

    @Override
    protected String getFirstKeyword() {
        // Asks for the top 25 songs of the current country code.
        return ITunesUtils.buildTopSongsUrl(countryCode, 25);
    }

    @Override
    public void onQueryResult(String response) {
        super.onQueryResult(response);
        try {
            List<ITunesItem> items = ITunesUtils.parseTopSongs(response);
            // A parse that succeeds also sets the flag, so a later JSON error goes straight to
            // onQueryNoResult.
            triedFallback = true;
            if (items.size() != 0) {
                showResults(items);
            } else {
                onQueryNoResult();
            }
        } catch (JSONException e) {
            // For a country without a usable top list, the first error sets countryCode to "us"
            // and runs the query again, and an error in that second attempt shows no result.
            if (!triedFallback) {
                Log.e("ITunesShareMostViewedFragment", "Failed to parse Json object, try country code us...");
                countryCode = "us";
                triedFallback = true;
                runFirstQuery();
            } else {
                Log.d("ITunesShareMostViewedFragment", "Failed to parse Json object!", e);
                onQueryNoResult();
            }
        }
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        // Created once and reused, so repeated result loads share one listener.
        if (itemClickListener == null) {
            itemClickListener = new ITunesOnItemClickListener();
        }
        return itemClickListener;
    }

    private class ITunesOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ITunesListViewItem.saveToHistory((ITunesItem) getListAdapter().getItem(position));
            new SendMessageAsyncTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showResults(final List<ITunesItem> items) {
        setListAdapter(new ITunesListAdapter(getActivity(), items));
        getListView().setOnItemClickListener(createItemClickListener());
    }

    @Override
    protected String getNextKeyword() {
        // The top list is a single page, so no next-page keyword is ever supplied.
        return null;
    }

    private class SendMessageAsyncTask extends AsyncTask<String, Void, String> {
        private int position;

        private SendMessageAsyncTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> map = new HashMap<>();
            ITunesItem item = (ITunesItem) getListAdapter().getItem(position);
            map.put("trackId", item.getTrackLink());
            map.put("trackName", item.getTitle());
            map.put("artistName", item.getArtistName());
            // Unlike the other tabs, a song with no artwork sends an empty artworkUrl rather than
            // reading get(0).
            map.put("artworkUrl", item.getThumbnailUrls().isEmpty() ? "" : item.getThumbnailUrls().get(0));
            map.put("previewUrl", item.getPreviewUrl());
            // The parent must be ITunesShareFragment with its room already set, or the cast or
            // getChatRoom() fails.
            ITunesShareFragment iTunesShareFragment = (ITunesShareFragment) getParentFragment();

            M800ShareContent.Builder builder = new M800ShareContent.Builder()
                    .setShareType(M800ShareContent.ShareType.ITUNES)
                    .setAttributes(map);

            if (iTunesShareFragment.isSharingLocation()) {
                M800MessageLocation messageLocation = new M800MessageLocation(iTunesShareFragment.getLatitude(), iTunesShareFragment.getLongitude());

                iTunesShareFragment.getChatRoom().sendContent(builder.setLocation(messageLocation).build());
            } else {
                iTunesShareFragment.getChatRoom().sendContent(builder.build());
            }

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.elvavo.elvavo.open_slide_menu",
                        (MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS).ordinal());
                if (!Strings.isNullOrEmpty(iTunesShareFragment.getRoomId())) {
                    intent.putExtra("com.elvavo.elvavo.open_chatroom", iTunesShareFragment.getRoomId());
                    if (iTunesShareFragment.isSharingLocation()) {
                        intent.putExtra("isLocationOn", true);
                    }
                    try {
                        // The fragment may be detached by the time the background send ends, so
                        // isAdded() guards the start, and any exception from starting the activity
                        // is logged instead of ending the task.
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    } catch (Exception exception) {
                        Log.e("ITunesShareMostViewedFragment", exception.toString());
                    }
                }
            }

            return null;
        }
    }
}
