package com.elvavo.elvavo.im.share.youtube;

/**
 * One search hit before its details are known: id, title and thumbnail from the search reply. The
 * videos reply for the id is attached later with setDetail.
 */
public class YoutubeItemSnippet {
    public final String videoId;
    public final String title;
    public final String thumbnailUrl;
    private volatile String videoDetailsJson;

    public YoutubeItemSnippet(String videoId, String title, String thumbnailUrl) {
        this.videoId = videoId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDetail(String videoDetailsJson) {
        this.videoDetailsJson = videoDetailsJson;
    }

    public String getVideoDetailsJson() {
        return videoDetailsJson;
    }
}
