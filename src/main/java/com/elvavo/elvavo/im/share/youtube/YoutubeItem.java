package com.elvavo.elvavo.im.share.youtube;

import java.io.Serializable;

/**
 * One YouTube video as the lists and the details screen show it. Serializable so it can be passed
 * through a Bundle under the "youtubeItem" key. durationSec is in seconds.
 */
public class YoutubeItem implements Serializable {
    private final String youtubeID;
    private final String title;
    private final long numOfViews;
    private final int durationSec;
    private final String thumbnailURL;

    public YoutubeItem(String youtubeID, String title, long numOfViews, int durationSec, String thumbnailURL) {
        this.youtubeID = youtubeID;
        this.title = title;
        this.numOfViews = numOfViews;
        this.durationSec = durationSec;
        this.thumbnailURL = thumbnailURL;
    }

    public String getYoutubeID() {
        return youtubeID;
    }

    public String getTitle() {
        return title;
    }

    public long getNumOfViews() {
        return numOfViews;
    }

    public int getDurationSec() {
        return durationSec;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }
}
