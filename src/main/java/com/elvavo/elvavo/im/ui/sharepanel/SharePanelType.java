/*
 * Describes each share-panel kind by its grid shape, cells per item and cell size. From these it
 * derives items per page and page counts, and it picks the matching grid adapter.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;

import com.elvavo.asset.dto.IAssetPackage;

public enum SharePanelType {
	/**
	 * The arguments are rows, columns, cells per item and size before density scaling. Emoticon
	 * gets 3 × 7 = 21 items per page, sticker 8, and animation and voice sticker 4 each with two
	 * cells per item.
	 */
	emoticon(3, 7, 1, 34), 
	sticker(2, 4, 1, 60), 
	animation(2, 2, 2, 62),
	voice_sticker(2, 2, 2, 60);

    private final int mRowSize;
	private final int mColumnSize;
	private final int mNumberOfItemInEachGridBox;
	private final int mDimension;

    private SharePanelType(final int rowSize, final int columnSize,
			final int numberOfItemInEachGridBox, final int dimension) {
        this.mRowSize = rowSize;
		this.mColumnSize = columnSize;
		this.mNumberOfItemInEachGridBox = numberOfItemInEachGridBox;
		this.mDimension = dimension;
	}

    
    public int getRowSize(){
    	return mRowSize;
    }
    
	public int getColumnSize() {
		return mColumnSize;
	}
	
	public int getNumberOfItemInEachGridBox(){
	    return mNumberOfItemInEachGridBox;
	}

	public int getDimension() {
		return mDimension;
	}
	
    public int getItemPerPage() {
        return getRowSize() * getColumnSize();
    }
	
	public int getPageCount(int itemCount) {
		return countPages(itemCount, getRowSize(), getColumnSize());
	}

	public SharePanelGridViewAdapterBase createAdapter(Context context, IAssetPackage assetPackage, int groupIndex) {
		SharePanelGridViewAdapterBase adapter = null;
		switch (this) {
			case emoticon:
				adapter = new EmoticonSharePanelGridViewAdapter(context, assetPackage, SharePanelType.this, groupIndex);
				break;
			case sticker:
				adapter = new SimpleSharePanelGridViewAdapter(context, assetPackage, SharePanelType.this, groupIndex);
				break;
			case animation:
			case voice_sticker:
				adapter = new PlayableItemSharePanelGridViewAdapter(context, assetPackage, SharePanelType.this, groupIndex);
				break;
			default:
				break;
		}
		return adapter;
	}

	/**
	 * Rounds up, so 10 stickers at 8 per page need ceil(1.25) = 2 pages, and 0 items give 0 pages.
	 */
	private static int countPages(int items, int rowSize, int columnSize) {
		return (int) Math.ceil((float)items/(float)(rowSize * columnSize));
	}
}
