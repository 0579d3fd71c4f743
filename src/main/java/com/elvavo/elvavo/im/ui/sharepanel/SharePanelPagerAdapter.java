/*
 * Pager adapter for one asset group. It looks up the package by group name and sizes the pager
 * from the panel type's page count. For each position it builds a new SharePanelPageLayout,
 * passing the position as the page index.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.elvavo.utils.asset.AssetUtils;

public class SharePanelPagerAdapter extends PagerAdapter {
	private static final String logTag = SharePanelPagerAdapter.class.getSimpleName();

	private final Context context;
	private final IAssetPackage assetPackage;
	private final SharePanelType panelType;
	private final int pageCount;
	private final IChatRoomSharePanelOnItemClickListener itemClickListener;

	public SharePanelPagerAdapter(Context context, IChatRoomSharePanelOnItemClickListener itemClickListener,
			SharePanelType tabType, String groupName) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.panelType = tabType;

		this.assetPackage = (groupName == null) ? null : AssetUtils.getPackage(groupName);
		// For example, 25 emoticons at 21 per page give 2 pages. An unknown group gives 0 pages
		// and is logged, so the pager has no positions to build.
		this.pageCount = (assetPackage == null)
				? 0 : panelType.getPageCount(assetPackage.size());
		if (assetPackage == null) {
			Log.error(logTag, "no items in the group " + groupName);
		}
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (assetPackage == null) {
			return null;
		}
		SharePanelPageLayout layout = new SharePanelPageLayout(context);
		layout.populate(panelType, assetPackage, itemClickListener, position);
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page when the adapter reports a data change.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page layout is itself the key object that instantiateItem returns.
		return view == object;
	}
}
