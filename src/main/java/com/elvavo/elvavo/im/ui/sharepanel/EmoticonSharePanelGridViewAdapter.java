/*
 * Emoticon grid adapter that keeps the last cell of each page for a delete button. It shifts items
 * back by the page index, so the item displaced from each earlier page opens the next one.
 */
package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.elvavo.R;

public class EmoticonSharePanelGridViewAdapter extends SimpleSharePanelGridViewAdapter {
    public EmoticonSharePanelGridViewAdapter(Context context, IAssetPackage assetPackage, SharePanelType panelType, int groupIndex) {
        super(context, assetPackage, panelType, groupIndex);
    }

    @Override
    public long getItemId(int position) {
        return (isDeleteButtonPosition(position) ? IChatRoomSharePanelOnItemClickListener.ActionType.DeleteAsset
                : IChatRoomSharePanelOnItemClickListener.ActionType.SendMessage).ordinal();
    }

    @Override
    public int getCount() {
        // "+1" is for delete space in the last one of the grid box.
        final int assetListCount = super.getCount() + getGroupIndex() + 1;
        return (assetListCount > panelType.getItemPerPage()) ? panelType.getItemPerPage() : assetListCount;
    }

    @Override
    public Object getItem(int position) {
        // Shift by the group index
        return super.getItem(position - getGroupIndex());
    }

    @Override
    public String getPreviewIconPath(int position) {
        // Shift by the group index
        return super.getPreviewIconPath(position - getGroupIndex());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView imageView;
        if (convertView != null && convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = createImageView();
        }

        if (isDeleteButtonPosition(position)) {
            imageView.setImageResource(R.drawable.delete_emoticon_button);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A null tag makes the click listener report null package and asset ids along with the
            // DeleteAsset action.
            imageView.setTag(null);
            imageView.setVisibility(View.VISIBLE);
        } else {
            bindImageView(position, imageView);
        }

        return imageView;
    }

    private boolean isDeleteButtonPosition(int position) {
        return (position == this.getCount() - 1);
    }
}
