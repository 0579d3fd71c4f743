/*
 * Hosts two iTunes tabs, most viewed and recently viewed, and holds the chat room and optional
 * location that both tabs read through getParentFragment() when sharing. The caller sets the room
 * with setChatRoom or setChatRoomWithLocation before any share, because the tabs use getChatRoom()
 * without a check. When MainActivity hosts this fragment and it is active, each menu preparation
 * swaps the menu for a search action. Submitting a search opens ITunesSearchResultFragment with
 * the same room and location, and the search collapses when the fragment stops.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.widget.CustomFragmentTabHost;

/**
 * A fragment that shows several
 * {@link android.support.v4.app.Fragment}s within a
 * {@link CustomFragmentTabHost}.
 */
public class ITunesShareFragment extends ElvavoFragmentBase {
    private final String logTag = "ITunesShareFragment";
    private ElvavoChatRoom chatRoom;
    private MenuItem searchMenuItem;
    private String roomId;
    /**
     * Only setChatRoomWithLocation sets this; setChatRoom leaves it as it is.
     */
    private boolean sharingLocation = false;
    /**
     * Boxed, so latitude and longitude stay null until setChatRoomWithLocation sets them.
     */
    private Double latitude;
    private Double longitude;

    public void setChatRoom(ElvavoChatRoom room) {
        chatRoom = room;
        // The room id is kept apart from the room so the tabs can pass it as an intent extra;
        // getDbRoom() must be non-null.
        roomId = room.getDbRoom().getRoomId();
    }

    public void setChatRoomWithLocation(ElvavoChatRoom room, Double latitude, Double longitude) {
        chatRoom = room;
        roomId = room.getDbRoom().getRoomId();
        this.sharingLocation = true;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called for this fragment and no search
        // action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");

        final CustomFragmentTabHost tabHost = (CustomFragmentTabHost) inflater.inflate(R.layout.custom_fragment_tab_host, container, false);

        // The tabs are hosted as children of this fragment, and the tab fragments depend on that
        // when they cast getParentFragment() to this class.
        tabHost.setup(this);
        // The indicator index passed here must match the case in createTabIndicator: 0 gives the
        // most viewed label and 1 the recently viewed one.
        tabHost.addTab(tabHost.newTabSpec("most_viewed")
                        .setIndicator( createTabIndicator(0) ),
                ITunesShareMostViewedFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("recently_viewed")
                        .setIndicator( createTabIndicator(1) ),
                ITunesRecentlyViewedFragment.class, null);

        return tabHost;
    }

    @Override
    public void onPause() {
        Log.debug(logTag, "onPause");
        super.onPause();
        ITunesListViewItem.audioPlayer.stop();
        // The player is static and shared, so leaving this screen stops playback for every tab and
        // removes its cached files.
        ITunesListViewItem.audioPlayer.clearDownloadedFiles();
    }

    @Override
    public void onDestroyView() {
        Log.debug(logTag, "onDestroyView");

        // The keyboard is hidden only when some view has focus, since the window token comes from
        // that view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(logTag, "onPrepareOptionsMenu");

        // An inactive fragment returns early and leaves the menu unchanged.
        if( !isActiveFragment() ) return;

        FragmentActivity activity = getActivity();
        // Inside any other activity this method changes nothing.
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            SearchView searchView = new SearchView(mainActivity);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // MainActivity may hand back an existing instance, so the room and query are
                    // set again on every submit.
                    ITunesSearchResultFragment fragment = (ITunesSearchResultFragment) mainActivity
                            .findOrCreateFragment(ITunesSearchResultFragment.class);
                    if (sharingLocation) {
                        fragment.setRoomWithLocation(chatRoom, query, latitude, longitude);
                    } else {
                        fragment.setRoom(chatRoom, query);
                    }
                    mainActivity.showFragment(fragment, true);
                    // Returning true marks the submit as handled, so SearchView does not run its
                    // default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false lets SearchView keep its default behaviour for text changes.
                    return false;
                }
            });
            final WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            // The display width in pixels becomes the search box maximum, so the expanded box can
            // span the screen.
            wm.getDefaultDisplay().getSize(point);
            searchView.setMaxWidth(point.x);
            // The menu is cleared first, so each preparation leaves exactly one item, the search
            // action.
            menu.clear();
            searchMenuItem = menu.add(R.string.ss_placeholder_search_media).setIcon(android.R.drawable.ic_menu_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchMenuItem.setActionView(searchView);

            ActionBar bar = mainActivity.getSupportActionBar();
            // Set on every menu preparation, so the bar shows a back arrow and this screen's title
            // even after another screen changed it.
            bar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(R.string.ss_sharing_online_music);
        }
    }

    @Override
    public void onFragmentStop() {
        // searchMenuItem is null until the menu has been prepared once; collapsing closes an open
        // search when the fragment stops.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    public ElvavoChatRoom getChatRoom() {
        return chatRoom;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * With no parent view the layout's root params are dropped, which is why the inflate lint
     * warning is suppressed.
     */
    @SuppressLint("InflateParams")
    private View createTabIndicator(int position) {
        // Inflate the tab layout
        View tabIndicator = LayoutInflater.from(getContext()).inflate(R.layout.chat_room_share_tab, null);

        // Any position other than 0 or 1 gets an empty label.
        String labelName = "";
        // Switch text content depends on position
        switch (position) {
            case 0:
                labelName = getString(R.string.online_video_most_viewed);
                break;
            case 1:
                labelName = getString(R.string.online_video_recently_viewed);
                break;
        }

        TextView mLabel = (TextView) tabIndicator.findViewById(R.id.tv_tab);
        mLabel.setText(labelName);

        return tabIndicator;
    }
}
