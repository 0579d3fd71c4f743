/*
 * Content panel for the featured tab. It fetches the whole featured item set in one query and lays
 * it out as one section per category plus a popular section. Each displayItems call resets a list
 * for every stored category flagged showcollectionview, sorts the reply by featured order, and
 * places each item into the sections its categories name; leftovers go to popularItems. The
 * sections are inflated in category order after the optional banner, and item cells forward clicks
 * to the panel's click listener with their ServerItem as the view tag.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.store.fragment.StorefrontTabHelper;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.widget.AutoResizeTextView2;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.utils.ServerItemFeaturedOrderComparator;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureTabPanel extends StorefrontTabPanelBase {

    /**
     * Section lists keyed by category identifier; the LinkedHashMap keeps the stored category
     * order, which is the order the sections appear in. Once it holds any key, loadItems issues no
     * further query.
     */
    private final LinkedHashMap<String, List<ServerItem>> featuredByCategory = Maps.newLinkedHashMap();
    /**
     * Items that fell into no section, rendered last under the popular title.
     */
    private final List<ServerItem> popularItems = Lists.newArrayList();
    /**
     * Forwards cell clicks to the click listener given at construction and does nothing when that
     * was null.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };

    public FeatureTabPanel(Fragment fragment, StorefrontTabObject.Type type, View.OnClickListener clickListener) {
        super(fragment, type, clickListener);
    }

    @Override
    protected void loadItems() {
        // The featured set is fetched once, with offset 0 and a limit of 99999999. If no category
        // has showcollectionview the map stays empty, so later calls query again once loading is
        // cleared.
        if (featuredByCategory.isEmpty()) {
            if (loading) {
                return;
            }

            loading = true;
            ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();

            int result = storefrontManager == null ? ElvavoError.UNAVAILABLE_SERVICE_RESOURCE.getCode() :
                    storefrontManager.queryItems(type.toString(), 0, 99999999, itemsListener, StorefrontTabHelper.getInstance().getCachePeriodMillis(context));

            if (result == ElvavoError.NO_ERROR.getCode()) {
                refreshContent();
            } else {
                showRetryDialog();
            }
        }
    }

    @Override
    protected void cancelLoading() {
        if (ConfigUtils.isElvavoStoreBannerEnabled()) {
            // With the banner enabled, a missing promotionView ends here after a debug log.
            // Otherwise the view is initialised with a URL built from the promo base URL resource,
            // a fixed query string and, when the app identifier is non-null, an appId parameter,
            // and is then shown.
            if (promotionView == null) {
                Log.debug("No need to show VSF banner.");
                return;
            }

            String appId = ApplicationClass.getAppIdentifier();
            promotionView.initialize(context.getString(R.string.store_promo_base_url) + "/vsf.php?language=%s&country=%s&os=android&type=featured" + (appId == null ? "" : "&appId=" + appId));
            promotionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void displayItems(List<ServerItem> mList) {
        featureList.setVisibility(View.VISIBLE);
        loading = false;
        hideLoading();
        errorView.setVisibility(View.GONE);

        // Runs before distribution so each reply starts from empty section lists instead of adding
        // onto earlier ones.
        prepareSections();

        // Sorted before distribution so every section and the popular list keep the comparator's
        // order.
        Collections.sort(mList, new ServerItemFeaturedOrderComparator());

        popularItems.clear();
        for (ServerItem i : mList) {
            distributeItem(i);
        }

        Set<String> keys = featuredByCategory.keySet();
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);

        featureList.removeAllViews();
        if (bannerFrame != null && ConfigUtils.isElvavoStoreBannerEnabled()) {
            //Detach banner from its current parent
            ViewParent parent = bannerFrame.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(bannerFrame);
            }
            //Add vsf banner
            featureList.addView(bannerFrame);
        }
        for (String k : keyArray) {
            // Sections that received no items are skipped. The title is the category's server
            // name; when no category matches the key, both lookups miss and the title is "".
            List<ServerItem> items = featuredByCategory.get(k);
            if (items.size() > 0) {
                View sectionView = buildCategorySection(true,
                        StorefrontTabHelper.getInstance().getCategoryName(k, StorefrontTabHelper.getInstance().getCategoryName(k)),
                        items);

                featureList.addView(sectionView);
            }
        }
        // The popular section goes last and is left out when null, which happens when every item
        // went into a category section.
        View sectionView = buildPopularSection();
        if (sectionView != null) {
            featureList.addView(sectionView);
        }

    }

    /**
     * Puts a fresh empty list for each stored category whose showcollectionview attribute parses
     * as true (Boolean.valueOf ignores case), replacing any earlier list under that key. It then
     * removes the "featured" key so featured items never form their own section. Without stored
     * categories nothing is added.
     */
    private void prepareSections() {
        List<ServerCategory> categories = StorefrontTabHelper.getInstance().getCategories();
        if (categories != null && categories.size() > 0) {
            for (ServerCategory category : categories) {
                Map<String, String> attributes = category.getAttributes();
                if (attributes.get("showcollectionview") != null &&
                        Boolean.valueOf(attributes.get("showcollectionview"))) {

                    featuredByCategory.put(category.getIdentifier(), new ArrayList<ServerItem>());
                }
            }
        }
        featuredByCategory.remove(StorefrontTabObject.Type.FEATURE.toString());
    }

    /**
     * Adds the item to every section its categories name other than "featured". For example,
     * {"featured", "sticker"} with a sticker section lands under sticker, while {"featured"} alone
     * falls to popularItems.
     */
    private void distributeItem(ServerItem item) {
        Set<String> categoryIdentifiers = item.getCategories();

        String[] stringArray = new String[categoryIdentifiers.size()];
        categoryIdentifiers.toArray(stringArray);

        boolean added = false;
        for (String i : stringArray) {
            if (!StorefrontTabObject.Type.FEATURE.toString().equalsIgnoreCase(i)) {
                List<ServerItem> items = featuredByCategory.get(i);
                if (items != null) {
                    added = addIfAbsent(items, item);
                }
            }
        }
        if (!added) {
            popularItems.add(item);
        }
    }

    /**
     * Returns true only when the item was appended; the duplicate check uses the list's
     * equals-based contains.
     */
    private static boolean addIfAbsent(List<ServerItem> items, ServerItem item) {
        if (items != null && !items.contains(item)) {
            items.add(item);
            return true;
        }

        return false;
    }

    /**
     * Returns null when nothing was left over, so displayItems adds no popular header. Otherwise
     * it inflates feature_list, sets the STORE_POPULAR title and appends one adapter row per item.
     */
    private View buildPopularSection() {
        View result;
        if (popularItems == null || popularItems.size() == 0) {
            return null;
        }

        String category = context.getString(R.string.STORE_POPULAR);

        //Build wrapper
        result = LinearLayout.inflate(context, R.layout.feature_list, null);
        //Update popular section/category title
        ((TextView) result.findViewById(R.id.section_header_text)).setText(category);
        //Fill items
        StorefrontListViewAdapter adapter = new StorefrontListViewAdapter(this, itemClickListener);
        adapter.setItems(popularItems);

        //Add to popular list view wrapper
        for (int i = 0; i < popularItems.size(); i++) {
            ((LinearLayout) result).addView(adapter.getView(i, null, null));
        }

        return result;
    }

    /**
     * hasCategory false hides the header; displayItems always passes true. Each item becomes a
     * store_server_item_layout cell sized by ResponsiveUiHelper, showing the icon, a centred name
     * and either the FREE label or the item's price.
     */
    private View buildCategorySection(boolean hasCategory, String category, List<ServerItem> serverItems) {
        View result = LinearLayout.inflate(context, R.layout.feature_server_item, null);
        LinearLayout categoryLayout = (LinearLayout) result.findViewById(R.id.feature_category);
        TextView categoryTV = (TextView) result.findViewById(R.id.section_header_text);

        if (hasCategory) {
            categoryLayout.setVisibility(View.VISIBLE);
            categoryTV.setText(category);
            categoryTV.setTextColor(context.getResources().getColor(R.color.default_theme_color));
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        LinearLayout storeItemsList = (LinearLayout) result.findViewById(R.id.store_items_list);

        for (ServerItem item : serverItems) {
            FrameLayout view = (FrameLayout) FrameLayout.inflate(context, R.layout.store_server_item_layout, null);
            ResponsiveUiHelper.layoutStoreFrontCell(view);
            ImageView icon = (ImageView) view.findViewById(R.id.store_front_icon);
            ImageUtils.setImage(item.getIcon(), icon);

            AutoResizeTextView2 name = (AutoResizeTextView2) view.findViewById(R.id.store_front_name);
            name.setText(item.getName());
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView price = (TextView) view.findViewById(R.id.store_front_price);
            if (item.isFreeItem()) {
                price.setText(R.string.FREE);
            } else {
                price.setText(item.getPrice());
            }
            // The clicked view that itemClickListener passes on carries its ServerItem as the tag.
            view.setTag(item);
            view.setOnClickListener(itemClickListener);
            storeItemsList.addView(view);
        }

        return result;
    }
}
