/*
 * Serializable holder for one Youku video: id, title, view count, duration and thumbnail URL.
 * Being Serializable lets the list fragments put it into a Bundle with putSerializable for the
 * details screen. recordHistory copies its fields into a history row, and the recently-viewed tab
 * rebuilds instances from those rows.
 */
package com.elvavo.elvavo.im.share.youku;

import java.io.Serializable;

public class YouKuItem implements Serializable {
    private String youkuID;
    private String title;
    private long numOfViews;
    /**
     * Length in seconds; the list row shows it as a clock through DateUtil.formatSecondsClock.
     */
    private int durationSec;
    private String thumbnailURL;

    public YouKuItem(final String youkuID, String title,
                     long numOfViews, int durationSec, String thumbnailURL) {
        this.youkuID = youkuID;
        this.title = title;
        this.numOfViews = numOfViews;
        this.durationSec = durationSec;
        this.thumbnailURL = thumbnailURL;
    }

    public String getYoukuID() {
        return youkuID;
    }

    public void setYoukuID(String youkuID) {
        this.youkuID = youkuID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getNumOfViews() {
        return numOfViews;
    }

    public void setNumOfViews(int numOfViews) {
        this.numOfViews = numOfViews;
    }

    public int getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(int durationSec) {
        this.durationSec = durationSec;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }
}
