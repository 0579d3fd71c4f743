package com.elvavo.elvavo.im.ui.sharepanel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.asset.dto.IAssetPackage;

/**
 * One cell per asset, each showing the asset's preview icon; a tap sends the asset.
 */
public class SimpleSharePanelGridViewAdapter extends SharePanelGridViewAdapterBase {
    public SimpleSharePanelGridViewAdapter(Context context, IAssetPackage assetPackage, SharePanelType panelType, int groupIndex) {
        super(context, assetPackage, panelType, groupIndex);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView imageView;
        if (convertView != null && convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = createImageView();
        }
        bindImageView(position, imageView);
        return imageView;
    }
}
