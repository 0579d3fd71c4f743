/*
 * A two-level tab bar. Choosing an upper tab whose object has sub-tabs fills the lower TabHost
 * with those sub-tabs, hides the upper host and shows the lower one. The back button swaps the two
 * back and empties the sub-tab list. Both hosts report selections to one shared listener. Tab ids
 * coming back from a TabHost are mapped to their objects by matching each object's data string.
 * Call setupTabs or setupContent before the tabs are used, and call release when done.
 */
package com.elvavo.elvavo.im.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.store.fragment.TabObjectBase;

import java.util.ArrayList;
import java.util.List;

public class MultiTabHost extends RelativeLayout {

	private static final String logTag = MultiTabHost.class.getSimpleName();

	/**
	 * Called for selections in either bar. onTabSelected can receive null when an upper tab id
	 * matches no stored object. onTabsReleased fires after the back button closes the lower bar.
	 */
	public interface MultiTabHostOnTabChangeListener {
		void onTabSelected(TabObjectBase object);

		void onTabsReleased();
	}

	public interface MultiTabHostTabContentFactory extends TabHost.TabContentFactory {
		void release();
	}

	/**
	 * These hold the objects behind each host's tabs, in tab order. The lower list is refilled on
	 * each upper selection that has sub-tabs and is emptied by the back button or by release.
	 */
	private final List<TabObjectBase> upperTabObjects = new ArrayList<TabObjectBase>();
	private final List<TabObjectBase> lowerTabObjects = new ArrayList<TabObjectBase>();
	private TabHost upperTabHost;
	private View upperTabScroll;
	private TabHost lowerTabHost;
	private View lowerTabScroll;
	private ImageView backButton;

	private MultiTabHostOnTabChangeListener tabChangeListener;

	public MultiTabHost(Context context) {
		this(context, null);
	}

	public MultiTabHost(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiTabHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.multi_tabhost, this, true);

		upperTabHost = (TabHost) view.findViewById(R.id.upper_tabhost);
		upperTabScroll = view.findViewById(R.id.upper_tab_scroll);

		upperTabHost.setup();
		upperTabHost.getTabWidget().setDividerDrawable(null);
		upperTabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(final String tabId) {
						Log.debug(logTag, "tabId = " + tabId);
						final TabObjectBase tabObject = findTabObject(upperTabObjects, tabId);
						// Only a tab with at least one sub-tab switches to the lower bar. A tab
						// without sub-tabs keeps the upper bar showing but is still reported
						// below.
						if (tabObject != null && tabObject.getSubTabs() != null && tabObject.getSubTabs().size() > 0) {
							lowerTabObjects.clear();
							lowerTabObjects.addAll(tabObject.getSubTabs());
							showLowerTabs(tabObject);
						}

						if (tabChangeListener != null) {
							tabChangeListener.onTabSelected(tabObject);
						}
					}
				});

		lowerTabHost = (TabHost) view.findViewById(R.id.lower_tabhost);
		lowerTabScroll = view.findViewById(R.id.lower_tab_scroll);
		lowerTabHost.setup();
		lowerTabHost.getTabWidget().setDividerDrawable(null);
		lowerTabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(final String tabId) {
						Log.debug(logTag, "tabId = " + tabId);
						final TabObjectBase tabObject = findTabObject(lowerTabObjects, tabId);
						if (tabObject != null) {
							if (tabChangeListener != null) {
								tabChangeListener.onTabSelected(tabObject);
							}
						}
					}
				});

		backButton = (ImageView) view.findViewById(R.id.back_to_first);
		// Only the object list is emptied. The lower TabHost keeps its tabs until the next upper
		// selection rebuilds them, and lookups against the empty list return null.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				upperTabHost.setVisibility(View.VISIBLE);
				lowerTabHost.setVisibility(View.GONE);
				lowerTabObjects.clear();
				if (tabChangeListener != null) {
					tabChangeListener.onTabsReleased();
				}
			}
		});
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes alter what findTabObject
	 * matches. An empty list gives null.
	 */
	public List<TabObjectBase> getTabObjectList() {
		return upperTabObjects.isEmpty() ? null : upperTabObjects;
	}

	public void setupContent(List<TabObjectBase> tabList) {
		setupTabs(tabList, null);
	}

	/**
	 * Replaces the listener and the upper objects, then rebuilds the upper tabs. A null list
	 * empties the stored objects but skips addTabs, so the host keeps the tabs it had.
	 */
	public void setupTabs(List<TabObjectBase> tabList, MultiTabHostOnTabChangeListener listener) {
		tabChangeListener = listener;
		upperTabObjects.clear();
		if (tabList != null) {
			upperTabObjects.addAll(tabList);
			addTabs(upperTabHost, tabList);
		}
	}

	public void setMultiTabHostChangeListener(MultiTabHostOnTabChangeListener listener) {
		tabChangeListener = listener;
	}

	public int getCurrentUpperTab() {
		return upperTabHost.getCurrentTab() < 0 ? 0 : upperTabHost.getCurrentTab();
	}

	/**
	 * Reads whichever bar is visible, checking the upper one first. With neither visible, or with
	 * a negative index, the result is 0.
	 */
	public int getCurrentTab() {
		if (upperTabHost.getVisibility() == VISIBLE) {
			return upperTabHost.getCurrentTab() < 0 ? 0 : upperTabHost.getCurrentTab();
		}

		if (lowerTabHost.getVisibility() == VISIBLE) {
			return lowerTabHost.getCurrentTab() < 0 ? 0 : lowerTabHost.getCurrentTab();
		}

		return 0;
	}

	public void setCurrentTab(int index) {
		if (upperTabHost.getVisibility() == VISIBLE) {
			upperTabHost.setCurrentTab(index);
		} else if (lowerTabHost.getVisibility() == VISIBLE) {
			lowerTabHost.setCurrentTab(index);
		}
	}

	/**
	 * Each tab's tag is its object's data string, which findTabObject later matches
	 * case-insensitively. A null or empty list is only logged and leaves the host's existing tabs
	 * in place.
	 */
	private void addTabs(TabHost tabhost, List<TabObjectBase> tabList) {
		if (tabList == null || tabList.size() < 1) {
			Log.error("Tab size invalid");
			return;
		}
		tabhost.setCurrentTab(0);
		tabhost.clearAllTabs();

		for (TabObjectBase obj : tabList) {
			String tag = obj.getData().toString();
			TabHost.TabContentFactory factory = obj.getTabContentFactory();
			View indicate = obj.getView();
			// A missing tag, factory or indicator throws. Any tabs added before the bad object
			// stay in the host.
			if (tag == null || factory == null || indicate == null) {
				throw new NullPointerException("Tag || Factory || Indicator is null");
			}
			tabhost.addTab(tabhost.newTabSpec(tag).setContent(factory).setIndicator(indicate));
		}
	}

	/**
	 * Rebuilds the lower tabs from the object's sub-tabs and scrolls the strip back to its left
	 * edge, then shows the lower host and hides the upper one.
	 */
	private void showLowerTabs(TabObjectBase object) {
		lowerTabHost.setCurrentTab(0);
		lowerTabHost.clearAllTabs();
		addTabs(lowerTabHost, object.getSubTabs());

		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.lower_tab_scroll);
		hsv.scrollTo(0, 0);

		lowerTabHost.setVisibility(VISIBLE);
		upperTabHost.setVisibility(View.GONE);
	}

	/**
	 * Returns the first object whose data string equals tabId ignoring case, so "Sticker" matches
	 * "sticker". Null or empty input, or no match, gives null.
	 */
	private static TabObjectBase findTabObject(List<TabObjectBase> tabList, String tabId) {
		if (tabList == null || tabList.size() == 0 || tabId == null || tabId.equalsIgnoreCase("")) {
			return null;
		}
		for (TabObjectBase obj : tabList) {
			if (tabId.equalsIgnoreCase(obj.getData().toString()))
				return obj;
		}
		return null;
	}

	public View getBackButton() {
		return backButton;
	}

	public void addViewToContainer(int containerId, View view, int bgColor) {
		View container = findViewById(containerId);
		if (container instanceof ViewGroup) {
			((ViewGroup) container).addView(view);
			// Any non-zero colour int is applied, including negative ones with the top alpha bit
			// set, such as 0xFF000000. Only 0 is skipped.
			if(bgColor != 0){
				view.setBackgroundColor(bgColor);
			}
		} else {
			Log.error(logTag, "Cannot find view with "+containerId+" or it is not a ViewGroup");
		}
	}
	
	/**
	 * Releases every content factory in both lists that is a MultiTabHostTabContentFactory. It
	 * then empties both lists and detaches all three listeners, so later taps reach no callback.
	 * The tabs themselves stay in the hosts.
	 */
	public void release(){
		for(TabObjectBase obj : upperTabObjects) {
			TabHost.TabContentFactory factory = obj.getTabContentFactory();
			if(factory instanceof MultiTabHostTabContentFactory){
				((MultiTabHostTabContentFactory)factory).release();
			}
		}
		upperTabObjects.clear();
		
		for(TabObjectBase obj : lowerTabObjects) {
			TabHost.TabContentFactory factory = obj.getTabContentFactory();
			if(factory instanceof MultiTabHostTabContentFactory){
				((MultiTabHostTabContentFactory)factory).release();
			}
		}
		lowerTabObjects.clear();
		
		upperTabHost.setOnTabChangedListener(null);
		lowerTabHost.setOnTabChangedListener(null);
		backButton.setOnClickListener(null);
	}

	public void setBgDrawable(Drawable drawable) {
		upperTabHost.setBackground(drawable);
		lowerTabHost.setBackground(drawable);
	}

	public void setBgColor(int color) {
		upperTabHost.setBackgroundColor(color);
		lowerTabHost.setBackgroundColor(color);
		setTabWidgetBgColor(color);
	}

	public void setTabWidgetBgColor(int color) {
		upperTabHost.getTabWidget().setBackgroundColor(color);
		lowerTabHost.getTabWidget().setBackgroundColor(color);
		upperTabScroll.setBackgroundColor(color);
		lowerTabScroll.setBackgroundColor(color);
	}

	/**
	 * Collapses the strip by setting its height to 0 rather than changing its visibility. The
	 * upper TabHost itself stays visible.
	 */
	public void hideUpperTabScroll() {
		final View scroll = upperTabHost.findViewById(R.id.upper_tab_scroll);
		final LayoutParams layoutParams = (LayoutParams) scroll.getLayoutParams();
		layoutParams.height = 0;
		scroll.setLayoutParams(layoutParams);
	}
}
