/*
 * One page of the share panel. populate asks the panel type for this page's adapter and inflates a
 * grid only when there are cells. Grid taps become onPanelItemClick calls. The tapped view's tag
 * gives the ids and the item id gives the action, while the panel type and page index come from
 * this layout.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.elvavo.R;

import java.lang.ref.WeakReference;

public class SharePanelPageLayout extends LinearLayout {
	/**
	 * Holds the layout weakly, so the grid's listener does not keep it reachable. A tap that
	 * arrives after the layout has been collected is only logged.
	 */
	private static class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		private final IChatRoomSharePanelOnItemClickListener listener;
		private final WeakReference<SharePanelPageLayout> layoutRef;

		public MyOnItemClickListener(SharePanelPageLayout layout, IChatRoomSharePanelOnItemClickListener listener) {
			this.listener = listener;
			layoutRef = new WeakReference<>(layout);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final SharePanelPageLayout layout = layoutRef.get();
			if (layout == null) {
				Log.verbose("panelView has been released.");
				return;
			}

			// A null tag, as on the emoticon delete cell, sends null ids.
			String[] metaData = (String[]) view.getTag();
			final String packageId;
			final String assetId;
			if (metaData == null) {
				packageId = null;
				assetId = null;
			} else {
				assetId = metaData[0];
				packageId = metaData[1];
			}

			// The item id carries the ordinal of the action type
			IChatRoomSharePanelOnItemClickListener.ActionType action = IChatRoomSharePanelOnItemClickListener.ActionType.SendMessage;
			// An id outside the ActionType range falls back to SendMessage. Id 2 maps to
			// DeleteAsset.
			long count = id;
			final IChatRoomSharePanelOnItemClickListener.ActionType[] actions = IChatRoomSharePanelOnItemClickListener.ActionType.values();
			if (0 <= count && count < actions.length) {
				action = actions[(int) count];
			}

			listener.onPanelItemClick(layout.panelType, packageId, assetId, layout.pageIndex, action);
		}
	}

	private SharePanelType panelType;
	private int pageIndex;
	public SharePanelPageLayout(Context context) {
		super(context);
	}

	public void populate(SharePanelType panelType, IAssetPackage assetPackage,
			IChatRoomSharePanelOnItemClickListener listener, int pageIndex) {
		this.panelType = panelType;
		this.pageIndex = pageIndex;
		
		final ListAdapter adapter = this.panelType.createAdapter(getContext(), assetPackage, this.pageIndex);

		if (adapter.getCount() > 0) {
			// Inflated into this layout. An adapter with no cells leaves the page empty, with no
			// grid.
			final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_container, this);
			final GridView gridview = (GridView) rootView.findViewById(R.id.icon_container);

			switch (panelType) {
				case animation:
				case voice_sticker:
					gridview.setBackgroundResource(R.drawable.btn_bg_panel_audio_blocks);
					break;
				default:
					gridview.setNumColumns(panelType.getColumnSize());
					break;
			}
			
			// Each item spans a box of cells, so a row holds columns × cells per item: 7 cells for
			// emoticons, 2 × 2 = 4 for animation.
			gridview.setNumColumns(panelType.getColumnSize() * panelType.getNumberOfItemInEachGridBox());
			gridview.setOnItemClickListener(new MyOnItemClickListener(this, listener));
			gridview.setAdapter(adapter);
		}
	}
}
