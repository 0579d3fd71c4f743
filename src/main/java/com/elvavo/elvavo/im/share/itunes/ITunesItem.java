package com.elvavo.elvavo.im.share.itunes;

import java.util.List;

/**
 * One iTunes song: the link to its store page, title, artist, artwork URLs (largest first) and
 * the URL of its audio preview.
 */
public class ITunesItem {
    private final String trackLink;
    private final String title;
    private final String artistName;
    private final List<String> thumbnailUrls;
    private final String previewUrl;

    public ITunesItem(String trackLink, String title, String artistName, List<String> thumbnailUrls, String previewUrl) {
        this.trackLink = trackLink;
        this.title = title;
        this.artistName = artistName;
        this.thumbnailUrls = thumbnailUrls;
        this.previewUrl = previewUrl;
    }

    public String getTrackLink() {
        return trackLink;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public List<String> getThumbnailUrls() {
        return thumbnailUrls;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
