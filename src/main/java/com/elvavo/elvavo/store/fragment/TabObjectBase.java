/*
 * Plain holder for one tab: its indicator view, the TabContentFactory that builds its content, a
 * free-form data object and an optional list of nested tabs.
 */
package com.elvavo.elvavo.store.fragment;

import android.view.View;
import android.widget.TabHost;

import java.util.List;

public class TabObjectBase {
    private List<TabObjectBase> subTabs;
    /**
     * StorefrontTabHelper stores the tab's Type here, the same value StorefrontTabObject keeps in
     * its type field.
     */
    private Object data;
    private TabHost.TabContentFactory tabContentFactory;
    private View view;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public TabHost.TabContentFactory getTabContentFactory() {
        return tabContentFactory;
    }

    public void setTabContentFactory(TabHost.TabContentFactory tabContentFactory) {
        this.tabContentFactory = tabContentFactory;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public List<TabObjectBase> getSubTabs() {
        return subTabs;
    }

    public void setSubTabs(List<TabObjectBase> subTabs) {
        this.subTabs = subTabs;
    }
}
