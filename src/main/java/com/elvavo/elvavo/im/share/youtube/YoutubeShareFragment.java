package com.elvavo.elvavo.im.share.youtube;

import com.elvavo.elvavo.im.share.youku.YouKuShareFragment;

/**
 * The YouKu share screen with the YouTube tabs and search screen.
 */
public class YoutubeShareFragment extends YouKuShareFragment {
    public YoutubeShareFragment() {
        mostViewedTab = YoutubeShareMostViewedFragment.class;
        recentlyViewedTab = YoutubeRecentlyViewedFragment.class;
        searchResultScreen = YoutubeSearchResultFragment.class;
    }
}
