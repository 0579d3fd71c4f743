/*
 * Base grid adapter for one page of an asset package. It maps each grid cell to an asset by
 * dividing the cell position by the number of cells each item fills. Subclasses decide what a cell
 * shows and which action its item id stands for.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvavo.asset.dto.IAssetPackage;

import java.io.File;

public abstract class SharePanelGridViewAdapterBase extends BaseAdapter {
	private final Context context;
	private final IAssetPackage assetPackage;
	protected final SharePanelType panelType;
	private final int groupIndex;
	private final float density;
	private final int firstItemIndex;
	private final int pageItemCount;


	public SharePanelGridViewAdapterBase(Context context, IAssetPackage assetPackage, SharePanelType panelType, int groupIndex) {
		this.context = context;
		this.panelType = panelType;
		this.assetPackage = assetPackage;
		this.groupIndex = groupIndex;
		
		// Page g starts at g × items per page. For stickers, at 8 per page, page 1 starts at asset
		// 8, and a 10-asset package leaves it 2 items, so getCount is 2.
		this.firstItemIndex = groupIndex * panelType.getItemPerPage();
		this.density = context.getResources().getDisplayMetrics().density;

		final int physicalItemCount = assetPackage.size() - firstItemIndex;
		pageItemCount = physicalItemCount > panelType.getItemPerPage() ? panelType.getItemPerPage() : physicalItemCount;
	}

	@Override
	public int getCount() {
		return pageItemCount * panelType.getNumberOfItemInEachGridBox();
	}
	
	@Override
	public long getItemId(int position) {
		return IChatRoomSharePanelOnItemClickListener.ActionType.SendMessage.ordinal();
	}

	@Override
	public Object getItem(int position) {
		int itemIndex = position / panelType.getNumberOfItemInEachGridBox();
		itemIndex += firstItemIndex;
		// The order is asset id then package id, and the page layout's click listener reads them
		// back from the view tag in that order.
		return new String[] {assetPackage.getAssetId(itemIndex), assetPackage.getPackageId()};
	}

	protected String getPreviewIconPath(int position) {
		int itemIndex = position / panelType.getNumberOfItemInEachGridBox();
		itemIndex += firstItemIndex;
		return assetPackage.getPreviewIconPath(itemIndex);
	}

	protected ImageView createImageView() {
		final ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new AbsListView.LayoutParams((int) (panelType.getDimension() * density),
				(int) (panelType.getDimension() * density)));
		// Cells are square, the type's dimension scaled by density. A sticker at density 2.0 is
		// 120 px wide with 4 px padding.
		final int padding = (int) (density * 2.0f);
		imageView.setPadding(padding, padding, padding, padding);
		return imageView;
	}

	protected void bindImageView(int position, ImageView imageView) {
		final String[] metaData = (String[]) getItem(position);
		imageView.setTag(metaData);
		final String preview = getPreviewIconPath(position);
		// Without a preview the cell is INVISIBLE, so it still keeps its grid slot. The tag is set
		// either way.
		if (preview == null) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageURI(Uri.fromFile(new File(preview)));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	public int getGroupIndex() {
		return groupIndex;
	}
}
