/*
 * Fetches the storefront category list through the app's storefront manager and turns each
 * category into a tab object with an inflated indicator view and a content panel. load() stores
 * the caller's callback, fragment, activity context and click listener in the shared instance and
 * starts the query. The anonymous queryListener later builds the tabs from those stored values,
 * clears them and reports one outcome to the saved callback. The category list from the last
 * successful query is kept after that clearing, and the panels read it back through getCategories
 * and getCategoryName to title their sections.
 */
package com.elvavo.elvavo.store.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.store.fragment.ui.CategoryTabPanel;
import com.elvavo.elvavo.store.fragment.ui.FeatureTabPanel;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.store.IElvavoStoreQueryFinishedListener;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton shared by every tab panel. Each load() replaces the callback, fragment,
 * context and click listener, so only the latest caller receives results. They are dropped once a
 * result is delivered.
 */
public class StorefrontTabHelper {
    private static final String TAG = StorefrontTabHelper.class.getName();
    private static StorefrontTabHelper instance;

    /**
     * Receives the outcome of a load: tabs on success, a message on a null, empty or failed reply,
     * or a retry request when the query could not be started.
     */
    public interface LoadStorefrontAsyncCallback {
        void onTabsLoaded(List<TabObjectBase> tabs);

        void onLoadFailed(String error);

        void onLoadRetry();
    }

    private Context context;
    private Fragment fragment;
    private LoadStorefrontAsyncCallback callback;
    private View.OnClickListener clickListener;
    /**
     * Last non-empty category list returned by the server; release() does not touch it, so it
     * outlives the load that fetched it and stays null until the first successful query.
     */
    private List<ServerCategory> categories;

    private StorefrontTabHelper() {

    }

    private void release() {
        callback = null;
        fragment = null;
        context = null;
        clickListener = null;
    }

    /**
     * Created on first call and then kept in the static field; the tab panels also reach it here
     * for the cache period and category names.
     */
    public static StorefrontTabHelper getInstance() {
        if (instance == null) {
            instance = new StorefrontTabHelper();
        }
        return instance;
    }

    /**
     * fragment.getActivity() becomes the context later used to inflate tab views, so the fragment
     * needs an activity when results arrive.
     */
    public void load(LoadStorefrontAsyncCallback callback, Fragment fragment, View.OnClickListener clickListener) {
        this.callback = callback;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.clickListener = clickListener;

        ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();
        // A missing storefront manager is treated like a failed query, so the caller still gets
        // onLoadRetry.
        int result = storefrontManager != null ? storefrontManager.queryCategories(queryListener, getCachePeriodMillis(context)) : ElvavoError.UNAVAILABLE_SERVICE_RESOURCE.getCode();

        // Any code other than NO_ERROR counts as a failed start: stored state is dropped and the
        // caller is asked to retry. callback here is the parameter, which shadows the field, so
        // release() does not null it.
        if (result != ElvavoError.NO_ERROR.getCode()) {
            release();
            callback.onLoadRetry();
        }
    }

    /**
     * Reads the manifest meta-data value storefront.cache.period as whole hours and converts it to
     * milliseconds, e.g. "24" gives 24 × 60 × 60 × 1000 = 86,400,000. A null context, a missing or
     * empty value, or a NameNotFoundException all yield 0.
     */
    public long getCachePeriodMillis(Context context) {
        long result = 0;

        if (context != null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                String cachePeriod = bundle.getString("storefront.cache.period");

                if (Strings.isNullOrEmpty(cachePeriod)) {
                    cachePeriod = "0";
                }

                long hour = Long.parseLong(cachePeriod);
                result = hour * 60 * 60 * 1000;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A single listener shared by every load; it reads the fields that load() set, so a reply is
     * handled for whichever caller called load() last.
     */
    private final IElvavoStoreQueryFinishedListener<List<ServerCategory>> queryListener = new IElvavoStoreQueryFinishedListener<List<ServerCategory>>() {
        @Override
        public void onQueryFinished(List<ServerCategory> result) {
            Log.debug(TAG, "onResult");
            // Copied to a local because release() nulls the field before the caller is notified.
            LoadStorefrontAsyncCallback target = callback;
            if (target == null) {
                // A later answer to a load whose result was already delivered.
                return;
            }
            if (result == null) {
                release();
                target.onLoadFailed("Response is null");
            } else if (result.size() <= 0) {
                release();
                target.onLoadFailed("No Category");
            } else {
                if (target != null) {
                    // Categories are stored and tabs built before release(), because buildTabs
                    // needs the context, fragment and click listener that release() clears.
                    categories = result;
                    List<TabObjectBase> tabs = buildTabs(result);
                    release();
                    target.onTabsLoaded(tabs);
                }
            }
        }

        @Override
        public void onQueryFailed(ElvavoIQ iq) {
            Log.debug(TAG, "onError");
            LoadStorefrontAsyncCallback target = callback;
            // State is cleared before the IQ's error text is reported; categories is left alone,
            // so an earlier list stays in use.
            release();
            if (target != null) {
                target.onLoadFailed(iq.getError().toString());
            }
        }
    };


    /**
     * Builds one tab per category in server order; an identifier no Type knows maps to OTHERS and
     * gets a CategoryTabPanel, and only FEATURE gets a FeatureTabPanel. Only the last tab is
     * flagged isLast: with 3 categories, i = 2 gives 2 + 1 == 3, hiding that tab's divider.
     */
    private List<TabObjectBase> buildTabs(List<ServerCategory> categories) {
        List<TabObjectBase> result = new ArrayList<TabObjectBase>();

        for (int i = 0; i < categories.size(); i++) {
            ServerCategory category = categories.get(i);
            StorefrontTabObject.Type tabType = StorefrontUtils.fromIdentifier(category.getIdentifier());

            StorefrontTabObject tabItem = new StorefrontTabObject(tabType);
            tabItem.setView(createTabView(context, category, tabType, i + 1 == categories.size()));
            tabItem.setData(tabType);

            if (tabType == StorefrontTabObject.Type.FEATURE) {
                tabItem.setTabContentFactory(new FeatureTabPanel(fragment, tabType, clickListener));
            } else {
                tabItem.setTabContentFactory(new CategoryTabPanel(fragment, tabType, clickListener));
            }

            result.add(tabItem);
        }

        return result;
    }

    /**
     * Overload for a tab with no server category; the four-argument version then passes an empty
     * icon uri.
     */
    public View createTabView(Context context, StorefrontTabObject.Type type, boolean isLast) {
        return createTabView(context, null, type, isLast);
    }

    public View createTabView(Context context, ServerCategory category, StorefrontTabObject.Type type, boolean isLast) {
        View result;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        result = inflater.inflate(R.layout.custom_tab_widget_bottom, null);
        // The view id is the type's string resource id; OTHERS carries -1, the value of
        // View.NO_ID.
        result.setId(type.getResourceStringId());


        ImageView tabIndicator = (ImageView) result.findViewById(R.id.tabIndicator);
        TextView textIndicator = (TextView) result.findViewById(R.id.textIndicator);
        View divider = result.findViewById(R.id.tab_divider);

        //update divider
        divider.setVisibility(isLast ? View.GONE : View.VISIBLE);

        //Hide text indicator
        textIndicator.setVisibility(View.GONE);
        tabIndicator.setVisibility(View.VISIBLE);

        String uri = category == null ? "" : category.getIcon();

        // Each known type passes the category icon uri together with its own bundled drawable;
        // OTHERS ignores the icon and shows tab_extra.
        switch (type) {
            case FEATURE:
                ImageUtils.loadImageIntoView(uri, tabIndicator, R.drawable.store_tab_home, true);
                break;
            case STICKER:
                ImageUtils.loadImageIntoView(uri, tabIndicator, R.drawable.store_tab_sticker, true);
                break;
            case ANIMATION:
                ImageUtils.loadImageIntoView(uri, tabIndicator, R.drawable.store_tab_animation, true);
                break;
            case VOICE:
                ImageUtils.loadImageIntoView(uri, tabIndicator, R.drawable.store_tab_audioeffect, true);
                break;
            case CREDIT:
                ImageUtils.loadImageIntoView(uri, tabIndicator, R.drawable.store_tab_credits, true);
                break;
            default:
                tabIndicator.setImageResource(R.drawable.tab_extra);
                break;
        }

        return result;
    }

    /**
     * Matches the identifier ignoring case and returns the first match's name, or fallback. It
     * iterates getCategories() directly, so it expects a successful load first.
     */
    public String getCategoryName(String identifier, String fallback) {
        for (ServerCategory category : getCategories()) {
            if (category.getIdentifier().equalsIgnoreCase(identifier)) {
                return category.getName();
            }
        }
        return fallback;
    }

    public List<ServerCategory> getCategories() {
        return categories;
    }

    /**
     * Same lookup, but it accepts a null or empty list and returns "" when nothing matches.
     */
    public String getCategoryName(String identifier) {
        if (categories != null && categories.size() > 0) {
            for (ServerCategory category : categories) {
                if (category.getIdentifier().equalsIgnoreCase(identifier)) {
                    return category.getName();
                }
            }
        }
        return "";
    }
}
