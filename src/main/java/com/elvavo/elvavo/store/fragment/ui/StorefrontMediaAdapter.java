/*
 * Adapts an asset package's preview icon paths to a grid, picking one of two cell layouts from the
 * tab type: stickers get four columns and other types two. getView inflates and sizes a cell
 * through ResponsiveUiHelper only when no recycled view is supplied, then loads the preview image
 * for each position. The position is stored as the cell's tag for the shared click listener.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;

/**
 * Grid adapter showing the preview icons of an asset package.
 */
public class StorefrontMediaAdapter extends BaseAdapter {

    private Context context;
    private StorefrontTabObject.Type type;
    private IAssetPackagePreviews previews;
    private View.OnClickListener clickListener;
    private int columns;

    public StorefrontMediaAdapter(Context context, StorefrontTabObject.Type type,
                                  IAssetPackagePreviews previews,
                                  View.OnClickListener clickListener) {
        this.context = context;
        this.type = type;
        this.previews = previews;
        this.clickListener = clickListener;

        // The type is set once here and never changed, so recycled cells always match the layout
        // chosen for this adapter.
        columns = this.type == StorefrontTabObject.Type.STICKER ? 4 : 2;
    }

    @Override
    public int getCount() {
        return previews.size();
    }

    @Override
    public Object getItem(int i) {
        return previews.getPreviewIconPath(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int i, View cellView, ViewGroup viewGroup) {
        // Sizing runs only on fresh inflation; recycled cells keep their earlier size.
        if (cellView == null) {
            if (type == StorefrontTabObject.Type.STICKER) {
                cellView = RelativeLayout.inflate(context, R.layout.sticker_cell_layout, null);
                ResponsiveUiHelper.layoutStickerCell(cellView, columns);
            } else {
                cellView = RelativeLayout.inflate(context, R.layout.animation_voice_cell_layout, null);
                ResponsiveUiHelper.layoutAnimationVoiceCell(cellView, columns);
            }
        }

        ImageView thumbnail;
        if (type == StorefrontTabObject.Type.STICKER) {
            thumbnail = cellView.findViewById(R.id.sticker_cell_thumbnail);
        } else {
            thumbnail = cellView.findViewById(R.id.animation_voice_thumbnail);
        }

        String previewPath = (String) getItem(i);
        // An empty or null path skips loading and clears the image a recycled cell showed
        // before.
        if (!TextUtils.isEmpty(previewPath)) {
            // The path is turned into a file URI before loading.
            ImageDownloader.getInstance().display("file://" + previewPath, thumbnail,
                    false,
                    null,
                    -1,
                    -1d);
        } else {
            thumbnail.setImageDrawable(null);
        }

        // The tag lets the listener read the tapped position with getTag().
        cellView.setTag(i);
        cellView.setOnClickListener(clickListener);

        return cellView;
    }
}
