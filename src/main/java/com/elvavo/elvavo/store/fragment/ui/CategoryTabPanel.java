/*
 * Content panel for a non-featured category tab that pages items in from the storefront manager
 * and lists them as one column under a two-tab header. loadItems requests the next page, starting
 * at the count already held, and displayItems appends each page and rebuilds the column. Scrolling
 * to the bottom asks for another page until a short page marks the list complete. The header tabs
 * switch between every loaded item and only the free ones, redrawing from the same accumulated
 * list without a new query.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.store.fragment.StorefrontTabHelper;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.widget.ElvavoScrollView;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.type.ElvavoError;

import java.util.List;

public class CategoryTabPanel extends StorefrontTabPanelBase {

    private StorefrontListViewAdapter adapter;
    /**
     * Switches the visible subset and redraws. freeTab sets freeOnly to false, which lists only
     * free items; popularTab sets it to true, which lists everything.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTab(v);

            if (v.getId() == freeTab.getId()) {
                freeOnly = false;
            } else if (v.getId() == popularTab.getId()) {
                freeOnly = true;
            }
            refreshList();
        }
    };

    /**
     * Free subset of items, refilled by filterFreeItems on each redraw.
     */
    private List<ServerItem> freeItems = Lists.newArrayList();
    /**
     * True lists every loaded item; false lists only freeItems.
     */
    private boolean freeOnly = true;

    public CategoryTabPanel(Fragment fragment, StorefrontTabObject.Type type, View.OnClickListener clickListener) {
        super(fragment, type, clickListener);
    }

    public boolean isFreeOnly() {
        return freeOnly;
    }

    public void setFreeOnly(boolean freeOnly) {
        this.freeOnly = freeOnly;
    }

    @Override
    protected void loadItems() {
        // The loading flag stops overlapping queries, such as those from repeated scroll-to-bottom
        // events; displayItems clears it.
        if (loading) {
            return;
        }

        loading = true;
        ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();

        // The offset is items.size(), so with itemLimit 20 and 40 items held the request starts at
        // item 40. A missing manager counts as a failed start and leads to the retry dialog.
        int result = storefrontManager == null ? ElvavoError.UNAVAILABLE_SERVICE_RESOURCE.getCode() :
                storefrontManager.queryItems(type.toString(), items.size(), itemLimit, itemsListener, StorefrontTabHelper.getInstance().getCachePeriodMillis(context));

        if (result == ElvavoError.NO_ERROR.getCode()) {
            refreshContent();
        } else {
            showRetryDialog();
        }
    }

    @Override
    protected void cancelLoading() {
        if (ConfigUtils.isElvavoStoreBannerEnabled()) {
            bannerFrame.setVisibility(View.GONE);
        }
    }

    @Override
    protected void displayItems(List<ServerItem> mList) {
        featureList.setVisibility(View.VISIBLE);
        loading = false;
        hideLoading();
        // The adapter is created lazily and dropped by release(), so the first page after a
        // release builds a new one; refreshList relies on it existing.
        if (adapter == null) {
            adapter = new StorefrontListViewAdapter(this, clickListener);
        }

        if (freeOnly) {
            selectTab(popularTab);
        } else {
            selectTab(freeTab);
        }

        // A page shorter than itemLimit ends paging: 12 items against a limit of 20 sets loaded,
        // so scroll-to-bottom stops requesting.
        if (mList.size() < itemLimit) {
            loaded = true;
        }

        // Tab click listeners are attached only once items exist, since refreshList needs the
        // adapter set up above.
        if (mList.size() > 0) {
            popularTab.setOnClickListener(tabClickListener);
            freeTab.setOnClickListener(tabClickListener);
            items.addAll(mList);
            errorView.setVisibility(View.GONE);
            adapter.setItems(items);
            refreshList();
            scrollView.setOnScrollToBottomListener(new ElvavoScrollView.OnScrollToBottomListener() {
                @Override
                public void onScrollToBottom() {
                    if (!loaded && !loading) {
                        loadItems();
                    }
                }
            });
        } else if (items != null && items.size() == 0) {// no records
            // Reached when this page and every earlier one were empty; an empty page after earlier
            // items only sets loaded and leaves the list as shown.
            featureList.removeAllViews();

            if (ConfigUtils.isElvavoStoreBannerEnabled()) {
                //Detach banner from its current parent
                ViewParent parent = bannerFrame.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(bannerFrame);
                }
                //Add vsf banner
                featureList.addView(bannerFrame);
            }

            //Display error view below vsf
            featureList.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.VISIBLE);
            // An empty category shows the coming-soon text with no retry button.
            retryButton.setVisibility(View.GONE);
            commingSoonText.setText(R.string.COMING_SOON);
        }
    }

    @Override
    public void release() {
        super.release();
        adapter = null;
    }

    /**
     * Rebuilds the whole column on each call: banner, tab header, section header with a count,
     * then one adapter row per item. For example, 5 items with 2 free show "(2)" and two rows on
     * the free tab.
     */
    private void refreshList() {
        featureList.setVisibility(View.VISIBLE);
        featureList.removeAllViews();

        if (ConfigUtils.isElvavoStoreBannerEnabled()) {
            //Detach banner from its current parent
            ViewParent parent = bannerFrame.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(bannerFrame);
            }
            //Add vsf banner
            featureList.addView(bannerFrame);
        }

        //Add tab
        featureList.addView(popularFreeTab);
        featureList.addView(sectionHeader);

        filterFreeItems();

        if (freeOnly) {
            adapter.setItems(items);
            sectionHeaderRightText.setText("(" + items.size() + ")");
        } else {
            adapter.setItems(freeItems);
            sectionHeaderRightText.setText("(" + freeItems.size() + ")");
        }

        // The row count matches the list just handed to the adapter, so getView indexes stay in
        // range.
        for (int i = 0; i < (freeOnly ? items.size() : freeItems.size()); i++) {
            featureList.addView(adapter.getView(i, null, null));
        }
    }

    /**
     * With no items it only logs and leaves freeItems as it was; otherwise it refills freeItems
     * from items.
     */
    private void filterFreeItems() {
        if (items == null || items.size() <= 0) {
            Log.debug(CategoryTabPanel.class.getSimpleName(), "mList == null || mList.size == 0");
        } else {
            freeItems.clear();
            for (ServerItem item : items) {
                if (item.isFreeItem()) {
                    freeItems.add(item);
                }
            }
        }
    }
}
