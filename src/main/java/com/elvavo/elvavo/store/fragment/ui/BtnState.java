/*
 * Two-state cycle for a download button, each state carrying a label and a drawable.
 */
package com.elvavo.elvavo.store.fragment.ui;

import com.elvavo.elvavo.R;

public enum BtnState {
    IsDoingNothing("IS_PENDING", R.drawable.download_asset),
    IsDownloading("IS_DOWNLOADING", R.drawable.cancel_download);

    private String name;
    private int res;

    BtnState(String name, int res) {
        this.name = name;
        this.res = res;
    }

    public int getRes() {
        return this.res;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Advances by ordinal and wraps at the end, so IsDownloading.next() returns IsDoingNothing.
     */
    public BtnState next() {
        int next = ordinal() + 1;
        if (next == BtnState.values().length) {
            next = 0;
        }
        return BtnState.values()[next];
    }
}
