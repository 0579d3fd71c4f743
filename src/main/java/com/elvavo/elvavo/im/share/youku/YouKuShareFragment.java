/*
 * The Youku share screen, hosting a most-viewed tab, a recently-viewed tab and a search action.
 * The caller must first call setChatRoom or setChatRoomWithLocation, because the tabs read the
 * room id and location back through getParentFragment and the getters here. Submitting a search
 * makes MainActivity find or create the searchResultScreen fragment, passes it the room, query and
 * optional location, and shows it. The search item is rebuilt in onPrepareOptionsMenu and
 * collapsed in onFragmentStop.
 */
package com.elvavo.elvavo.im.share.youku;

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
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.utility.SearchResultBaseFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.widget.CustomFragmentTabHost;

public class YouKuShareFragment extends ElvavoFragmentBase {
    private final String tag = "YouKuShareFragment";
    /**
     * The chat room is handed to the search result screen; chatRoomId is what the tabs read.
     */
    private ElvavoChatRoom chatRoom;
    private String chatRoomId;
    private MenuItem searchMenuItem;
    /**
     * True only after setChatRoomWithLocation; until then latitude and longitude stay null.
     */
    private boolean hasLocation = false;
    private Double latitude;
    private Double longitude;
    // The tab and search screens; the share screen of another network sets its own.
    protected Class<?> mostViewedTab = YouKuShareMostViewedFragment.class;
    protected Class<?> recentlyViewedTab = YouKuRecentlyViewedFragment.class;
    protected Class<?> searchResultScreen = YouKuSearchResultFragment.class;

    public void setChatRoom(ElvavoChatRoom mChatRoom) {
        this.chatRoom = mChatRoom;
        this.chatRoomId = mChatRoom.getDbRoom().getRoomId();
    }

    public void setChatRoomWithLocation(ElvavoChatRoom mChatRoom, Double latitude, Double longitude) {
        this.chatRoom = mChatRoom;
        this.chatRoomId = mChatRoom.getDbRoom().getRoomId();
        this.hasLocation = true;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called and no search item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.debug(tag, "onCreateView");

        CustomFragmentTabHost tabHost = (CustomFragmentTabHost) inflater.inflate(R.layout.custom_fragment_tab_host, container, false);
        // The tabs cast getParentFragment() to this class, so they rely on being hosted as
        // children here.
        tabHost.setup(this);

        // Index 0 and 1 select the labels in createTabIndicator.
        TabSpec mostViewed = tabHost.newTabSpec("most_viewed").setIndicator(createTabIndicator(0));
        tabHost.addTab(
                mostViewed,
                mostViewedTab,
                null);

        TabSpec recentlyViewed = tabHost.newTabSpec("recently_viewed").setIndicator(createTabIndicator(1));
        tabHost.addTab(
                recentlyViewed,
                recentlyViewedTab,
                null);

        return tabHost;
    }

    @Override
    public void onDestroyView() {
        Log.debug(tag, "onDestroyView");

        // Hides the keyboard before the view goes away, e.g. after typing in the search field, but
        // only if some view has focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug(tag, "onPrepareOptionsMenu");

        // The menu is built only while this fragment is active and hosted by MainActivity;
        // otherwise the menu is left as it is.
        if (isActiveFragment()) {
            final FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;

                SearchView searchView = new SearchView(mainActivity);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The class held in searchResultScreen must extend
                        // SearchResultBaseFragment for this assignment to hold.
                        SearchResultBaseFragment resultFragment = mainActivity.findOrCreateFragment(searchResultScreen);

                        // Location is passed only when the room was set with
                        // setChatRoomWithLocation.
                        if (hasLocation) {
                            resultFragment.setRoomWithLocation(chatRoom, query, latitude, longitude);
                        } else {
                            resultFragment.setRoom(chatRoom, query);
                        }
                        mainActivity.showFragment(resultFragment, true);

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Text changes are ignored; a search runs only on submit.
                        return false;
                    }
                });
                WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                // Capped at the display width in pixels, so the expanded field can span the bar.
                searchView.setMaxWidth(size.x);
                // Clearing first keeps repeated prepare calls from stacking extra search items.
                menu.clear();
                searchMenuItem = menu.add(R.string.ss_placeholder_search_media).setIcon(android.R.drawable.ic_menu_search);
                // Always shown as an icon that expands into the search view and collapses back.
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchMenuItem.setActionView(searchView);

                ActionBar actionBar = mainActivity.getSupportActionBar();
                actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.ss_sharing_online_video);
            }
        }
    }

    @Override
    public void onFragmentStop() {
        // Null until the menu has been prepared once.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public boolean isLocationShared() {
        return hasLocation;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    @SuppressLint("InflateParams")
    private View createTabIndicator(int index) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent because the tab host attaches it, hence the lint suppression.
        View tabIndicator = inflater.inflate(R.layout.chat_room_share_tab, null);
        // Any index other than 0 or 1 leaves the label empty.
        String tabText = "";

        switch (index) {
            case 0:
                tabText = getString(R.string.online_video_most_viewed);
                break;
            case 1:
                tabText = getString(R.string.online_video_recently_viewed);
                break;
            default:
                break;
        }

        TextView tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);
        tv.setText(tabText);
        return tabIndicator;
    }
}
