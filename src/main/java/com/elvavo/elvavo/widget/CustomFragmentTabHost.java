/*
 * Hosts fragment tabs inside a parent fragment and resets a shared header area and a
 * swipe-to-refresh layout each time the tab changes. setup must run first: it keeps the
 * FragmentManager used by getFragmentByTag and looks up the header and refresh views. On every tab
 * switch, onTabChanged strips the refresh layout's listeners, stops and disables it, and empties
 * the header before the base class swaps fragments. The incoming tab therefore starts with a blank
 * header and an inactive refresh layout.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.elvavo.elvavo.R;

import java.util.Hashtable;

public class CustomFragmentTabHost extends FragmentTabHost {

    /**
     * Maps each added tab's tag to its spec; Hashtable rejects a null tag, and a later tab with
     * the same tag replaces the earlier entry.
     */
    private Hashtable<String, TabSpec> tabSpecs = new Hashtable<>();
    
    private ViewGroup headerSection;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private FragmentManager fragmentManager;
    
    public CustomFragmentTabHost(Context context) {
        super(context);
    }

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both lookups search this host's own view tree, so either field stays null when the layout
     * lacks that id.
     */
    private void findViews() {
        headerSection = (ViewGroup) findViewById(R.id.header_section);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    }
    
    public void setup(Fragment aFragment) {
        // Uses the child fragment manager so tab fragments are nested in aFragment, placed in the
        // standard tabcontent container.
        setup(aFragment.getActivity(), aFragment.getChildFragmentManager(), android.R.id.tabcontent);
    }
    
    @Override
    public void setup(Context context, FragmentManager fm, int containerId) {
        // Stored before the base setup so getFragmentByTag works as soon as setup returns.
        fragmentManager = fm;
        super.setup(context, fm, containerId);
        // Runs after the base setup so the host's inflated children are in place to be found.
        findViews();
    }
    
    @Override
    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle bundle) {
        super.addTab(tabSpec, fragmentClass, bundle);
        tabSpecs.put(tabSpec.getTag(), tabSpec);
    }
    
    @Override
    public void onTabChanged(String tabId) {
        // Clears everything the outgoing tab attached, so the incoming tab must install its own
        // listeners and re-enable refreshing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEventListener(null);
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
        }
        
        if (headerSection != null) {
            headerSection.removeAllViews();
        }
        
        super.onTabChanged(tabId);
    }
    
    public ViewGroup getHeaderSection() {
        return headerSection;
    }
    
    public CustomSwipeRefreshLayout getCustomSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }
    
    public Fragment getFragmentByTag(String aTag) {
        final Fragment retFragment;
        // Returns null before setup has run or for a null or empty tag.
        if (fragmentManager == null || TextUtils.isEmpty(aTag))
            retFragment = null;
        else
            retFragment = fragmentManager.findFragmentByTag(aTag);
        
        return retFragment;
    }

    public int getTabCount() {
        return getTabWidget().getTabCount();
    }
}
