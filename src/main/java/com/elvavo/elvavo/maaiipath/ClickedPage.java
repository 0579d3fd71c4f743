/*
 * Names the pages a path can point to. Only store_detail and store_my_collection are built with a
 * fragment class implementing IElvavoPath and the view id R.id.store_row; the others start with
 * both unset. The setters can attach them later. isNavigablePage parses a name and accepts any
 * constant except those two store pages.
 */
package com.elvavo.elvavo.maaiipath;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.store.fragment.MyCollectionFragment;
import com.elvavo.elvavo.store.fragment.StoreDetailTransitionFragment;

public enum ClickedPage {
    chats,
    call_history,
    contacts,
    find_friends,
    store,
    browser,
    setting,
    store_detail(StoreDetailTransitionFragment.class, R.id.store_row),
    store_my_collection(MyCollectionFragment.class, R.id.store_row),
    rate_table;
    private static final String logTag = ClickedPage.class.getSimpleName();
    private Class<? extends IElvavoPath> mFragmentClass;
    /**
     * Kept as Integer so that a constant built without an id returns null from getViewId; unboxing
     * that null in a caller would throw.
     */
    private Integer mViewId;

    private ClickedPage() {}

    private ClickedPage(Class<? extends IElvavoPath> fragmentClass, int viewId) {
        this.mFragmentClass = fragmentClass;
        this.mViewId = viewId;
    }

    /**
     * Enum constants are single shared instances, so a class or view id set here is seen by every
     * user of that constant in the process.
     */
    public void setFragmentClass(Class<? extends IElvavoPath> fragmentClass) {
        this.mFragmentClass = fragmentClass;
    }

    public Class<? extends IElvavoPath> getFragmentClass() {
        return this.mFragmentClass;
    }

    public void setViewId(int viewId) {
        this.mViewId = viewId;
    }

    public Integer getViewId() {
        return this.mViewId;
    }

    /**
     * check if the path names a page other than the store detail and store collection pages
     */
    public static boolean isNavigablePage(String path) {
        try {

            // valueOf needs the exact, case-sensitive constant name. Example: "store" returns
            // true, "store_detail" returns false, and "Store", an unknown name or null throws,
            // which is logged and gives false.
            ClickedPage page = ClickedPage.valueOf(path);
            for (ClickedPage navPage : ClickedPage.values()) {
                if (navPage == page && navPage != store_detail && navPage != store_my_collection)
                    return true;
            }
        } catch (Exception e) {
            Log.error(logTag, "parse ClickedPage error ", e);
        }
        return false;
    }
}
