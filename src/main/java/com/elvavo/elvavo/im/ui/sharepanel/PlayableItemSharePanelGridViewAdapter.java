/*
 * Each animation or voice sticker item fills two cells. The even cell shows a play button and
 * reports PlayAsset. The odd cell shows the preview and reports SendMessage. Both cells carry the
 * same ids.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.elvavo.R;

public class PlayableItemSharePanelGridViewAdapter extends SharePanelGridViewAdapterBase {
    public PlayableItemSharePanelGridViewAdapter(Context context, IAssetPackage assetPackage, SharePanelType panelType, int groupIndex) {
        super(context, assetPackage, panelType, groupIndex);
    }

    @Override
    public long getItemId(int position) {
        // With two cells per item, position 4 gives 4 % 2 = 0, which is PlayAsset, and position 5
        // gives SendMessage. Both positions map to item 2.
        return (position % panelType.getNumberOfItemInEachGridBox() != 0)
                ? IChatRoomSharePanelOnItemClickListener.ActionType.SendMessage.ordinal()
                : IChatRoomSharePanelOnItemClickListener.ActionType.PlayAsset.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Even positions show a play button, odd positions the preview
        final ImageView imageView;
        if (convertView != null && convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = createImageView();
        }

        if (position % 2 == 0) {
            bindPlayButton(position, imageView);
        } else {
            bindImageView(position, imageView);
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    /**
     * Tags the play button with the same asset and package ids as the preview cell beside it.
     */
    protected void bindPlayButton(int position, ImageView imageView) {
        final String[] metaData = (String[]) getItem(position);

        imageView.setImageResource(R.drawable.base_play2);
        imageView.setTag(metaData);
    }
}
