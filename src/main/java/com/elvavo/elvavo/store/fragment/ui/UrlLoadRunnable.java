/*
 * Runnable that loads its url field into its promotion view when run.
 */
package com.elvavo.elvavo.store.fragment.ui;

/**
 * Runnable for load url
 */
class UrlLoadRunnable implements Runnable {

    String url;
    VSFPromotionView promotionView;

    @Override
    public void run() {
        promotionView.loadUrl(url);
    }
}
