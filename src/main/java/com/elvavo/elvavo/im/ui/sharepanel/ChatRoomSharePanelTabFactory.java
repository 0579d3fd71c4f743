/*
 * Builds the content view for a share-panel tab from its tag. The tag names a SharePanelType,
 * optionally followed by '|' and an asset group. For a group, the view is a pager of that group's
 * pages, and a page indicator follows the pager's page changes. Item taps go to the listener given
 * at construction.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.MultiTabHost;
import com.elvavo.elvavo.widget.PageIndicator;

public class ChatRoomSharePanelTabFactory implements MultiTabHost.MultiTabHostTabContentFactory {
	private final Context context;
	private final IChatRoomSharePanelOnItemClickListener itemClickListener;

	public ChatRoomSharePanelTabFactory(Context context, IChatRoomSharePanelOnItemClickListener itemClickListener) {
		this.context = context;
		this.itemClickListener = itemClickListener;
	}

	@SuppressLint("InflateParams")
	@Override
	public View createTabContent(String tag) {
		String tabTypeName = tag;
		String groupName = null;
		// Splits at the first '|' only when something follows it. "sticker|abc" gives type sticker
		// and group "abc". "sticker|" keeps the whole tag as the type name, which valueOf rejects,
		// so null is returned.
		final int separatorPos = tag.indexOf('|');
		if (separatorPos != -1 && separatorPos != tag.length() - 1) {
			tabTypeName = tag.substring(0, separatorPos);
			groupName = tag.substring(separatorPos + 1);
		}

		final SharePanelType tabType;
		try {
			tabType = SharePanelType.valueOf(tabTypeName);
		} catch (Exception e) {
			Log.error("createTabContent with an unknown type! - " + tag, e);
			return null;
		}

		// A tag that names only a type gets an empty frame.
		if (groupName == null) {
			return new FrameLayout(context);
		}

		final View rootView = LayoutInflater.from(context).inflate(R.layout.view_pager_container, null);

		SharePanelPagerAdapter adapter = new SharePanelPagerAdapter(context, itemClickListener, tabType, groupName);

		final int itemCount = adapter.getCount();

		final PageIndicator pager_indicator = (PageIndicator) rootView.findViewById(R.id.viewPageIndicator);

		pager_indicator.setTotalPage(itemCount);
		ViewPager mPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		mPager.setAdapter(adapter);
		mPager.addOnPageChangeListener(pager_indicator.createPageChangeListener());
		mPager.setCurrentItem(0);

		return rootView;
	}

	@Override
	public void release() {
	}

}
