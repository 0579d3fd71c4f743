/*
 * Adds a purchase step to the previewable store detail screen. setupPreview chooses which of the
 * purchase, download, installed and progress views show from the item's transaction and storage
 * state, and the download, cancel and purchase buttons all route through one weakly held click
 * listener to onClick. A purchase tap starts billing with purchaseListener; its result re-runs
 * setupPreview and, unless the outcome is an explicit false, starts the download as if the button
 * were tapped.
 */
package com.elvavo.elvavo.store.fragment;

import android.view.View;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.store.ServerItemUtils;

import java.lang.ref.WeakReference;

/**
 * Detail fragment for paid Elvavo Store assets that can be previewed. Fragment allows users to
 * purchase the asset, download it and preview it.
 */
public class PaidItemDetailFragment extends PreviewableDetailFragment {
    /**
     * Built with the fragment and handed to initBilling on each purchase tap; it reaches the
     * fragment through the base listener's baseRef.
     */
    private final StoreFragmentPurchaseFinishedListener purchaseListener = new MyStoreFragmentPurchaseFinishedListener(this);

    @Override
    protected void setupButtons() {
        // Super runs first so the base class restores and binds the progress listener and loads
        // previews before the click routing is set.
        super.setupButtons();
        View.OnClickListener listener = new MyOnClickListener(this);
        purchaseButton.setOnClickListener(listener);
        cancelView.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
    }

    @Override
    protected void setupPreview() {
        // If any view reference is missing, the views are bound again from the root view before
        // use.
        if (giftButton == null || downloadButton == null || installedButton == null || progressBar == null || progressText == null || cancelView == null) {
            View view = getView();
            if (view != null) {
                bindViews(getView());
            } else {
                Log.error("This fragment seems gone.");
            }
        }
        giftButton.setVisibility(View.GONE);
        // No completed transaction shows only purchase; a completed one shows installed when
        // stored, the progress layout when downloading, otherwise the download button. The gift
        // button is hidden in every case.
        if (ServerItemUtils.hasCompletedTransaction(item)) {
            purchaseButton.setVisibility(View.GONE);

            if (ServerItemUtils.isItemStored(item)) {
                downloadButton.setVisibility(View.GONE);
                installedButton.setVisibility(View.VISIBLE);

                progressLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
            } else if (ServerItemUtils.isDownloading(item)) {
                downloadButton.setVisibility(View.GONE);
                installedButton.setVisibility(View.GONE);

                progressLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                installedButton.setVisibility(View.GONE);

                progressLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            installedButton.setVisibility(View.GONE);

            progressLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }


    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.store_detail_download:
                startDownload();
                break;
            case R.id.store_detail_cancel:
                cancelDownload();
                break;
            case R.id.store_detail_purchase:
                showProgressDialog();
                initBilling(purchaseListener);
                break;
        }
    }

    private void refreshAndClick(Boolean isSuccess) {
        setupPreview();
        // A null result is treated like success; only Boolean.FALSE skips the automatic download,
        // which reuses onClick with downloadButton so it takes the same path as a tap.
        if (isSuccess == null || isSuccess) {
            onClick(downloadButton);
        }
    }

    private static class MyStoreFragmentPurchaseFinishedListener extends StoreFragmentPurchaseFinishedListener {

        public MyStoreFragmentPurchaseFinishedListener(PaidItemDetailFragment targetFragment) {
            super(targetFragment);
        }

        @Override
        public void handlePurchaseResult(boolean billingSuccessful, Boolean isSuccess, String errorMessage) {
            StoreDetailFragmentBase thisFragment = baseRef.get();

            // Ignored when the fragment was collected or is no longer added, since refreshing
            // would touch its views.
            if (thisFragment == null || !thisFragment.isAdded()) {
                Log.warn("MyCollectionTabPanel has been released.");
            } else {
                // Only isSuccess is passed on to the fragment.
                if (thisFragment instanceof PaidItemDetailFragment) {
                    ((PaidItemDetailFragment) thisFragment).refreshAndClick(isSuccess);
                } else {
                    Log.wtf("What are you doing?! - Sam");
                }
            }
        }
    }

    private static class MyOnClickListener implements View.OnClickListener {
        /**
         * Weak reference so the buttons' listener does not keep the fragment reachable; a
         * collected fragment makes the click a logged no-op.
         */
        private final WeakReference<PaidItemDetailFragment> fragmentRef;

        public MyOnClickListener(PaidItemDetailFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            PaidItemDetailFragment thizFragment = fragmentRef.get();

            if (thizFragment == null) {
                Log.warn("PaidItemDetailFragment has been released.");
            } else {
                thizFragment.onClick(view);
            }
        }
    }
}
