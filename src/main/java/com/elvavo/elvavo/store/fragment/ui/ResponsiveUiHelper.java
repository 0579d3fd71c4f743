/*
 * Computes pixel sizes as fixed fractions of the screen width and applies them to views inflated
 * from the store, collection, edit-mode and call-history layouts. The static fields are computed
 * once, when the class loads, from the cached screen size; a few methods instead read the size
 * again at call time. Each method takes an already inflated view, finds children by resource id,
 * edits or replaces their layout params and writes them back with setLayoutParams. Where the
 * existing params are cast to a concrete type, the child must already sit in a parent of that
 * kind, or a ClassCastException is thrown.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.launch.AndroidSystemInfo;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;

/**
 * UI sizing values and layout helpers, derived from the screen width.
 */
public class ResponsiveUiHelper {

    /**
     * Both statics are set at class load, so every field below is fixed to the width reported at
     * that moment; index 0 is used as the width throughout.
     */
    private static AndroidSystemInfo systemInfo = new AndroidSystemInfo();
    private static int[] screenSize = systemInfo.getScreenSize();

    /**
     * A spacing scale of 2%, 3%, 4% and 5% of the width, truncated toward zero; on a 1080 px width
     * this gives 21, 32, 43 and 54 px.
     */
    private static final int spacingXs = (int) (screenSize[0] * 0.02f);
    private static final int spacingSm = (int) (screenSize[0] * 0.03f);
    private static final int spacingMd = (int) (screenSize[0] * 0.04f);
    private static final int spacingLg = (int) (screenSize[0] * 0.05f);

    /**
     * On 1080 px: 64 px for the download button and 86 px for the grabber.
     */
    private static final int downloadButtonSize = (int) (screenSize[0] * 0.06f);
    private static final int grabberSize = (int) (screenSize[0] * 0.08f);

    private static final int narrowWidth = (int) (screenSize[0] * 0.1f);
    /**
     * This is a pixel value, not a ratio; setDefaultTileWidth passes it to setColumnWidth as a
     * column count, where any value above 5 is clamped to 5.
     */
    private static final int tileWidthRatio = (int) (screenSize[0] * 0.2f);
    private static final int iconSize = (int) (screenSize[0] * 0.226f);
    private static final int progressBarWidth = (int) (screenSize[0] * 0.26f);
    /**
     * On 1080 px the row is 172 px and the thumbnail 129 px.
     */
    private static final int rowHeight = (int) (screenSize[0] * 0.16f);
    private static final int thumbnailSize = (int) (screenSize[0] * 0.12f);
    private static final int oneThirdWidth = (int) (screenSize[0] * 0.3333f);
    private static final int nameWidth = (int) (screenSize[0] * 0.43f);
    private static final int halfWidth = (int) (screenSize[0] * 0.5f);
    private static final int wideWidth = (int) (screenSize[0] * 0.7f);

    /**
     * Uses the width cached at class load and truncates the product, e.g. 0.25 on 1080 px gives
     * 270.
     */
    public static int scaleToScreenWidth(float value) {
        return (int) (screenSize[0] * value);
    }

    @SuppressLint("InlinedApi")
    public static void setBannerHeight(View view) {
        // Reads the width at call time rather than from the cached array; 27% of 1080 px gives
        // 291. The view's parent must be a FrameLayout because of the cast below.
        int height = (int) (systemInfo.getScreenSize()[0] * 0.27);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.height = height;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    public static void layoutGridItem(View itemView) {
        FrameLayout imageFrame = itemView.findViewById(R.id.image_frame);
        RelativeLayout.LayoutParams overlayLayoutParams = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
        // Cell width is the screen width less 8dp on each side, split in four with integer
        // division; if dpToPx(8) returns 24, a 1080 px width gives (1080 - 48) / 4 = 258.
        int overlayWidth = (screenSize[0] - (systemInfo.dpToPx(8) * 2)) / 4;
        // The frame is spacingXs wider than the square thumbnail inside it (21 + 258 = 279 on 1080
        // px), while both keep the same height.
        overlayLayoutParams.width = spacingXs + overlayWidth;
        overlayLayoutParams.height = overlayWidth;

        imageFrame.setLayoutParams(overlayLayoutParams);

        ImageView thumbnail = itemView.findViewById(R.id.item_image);
        FrameLayout.LayoutParams thumbnailLayoutParam = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        thumbnailLayoutParam.width = overlayWidth;
        thumbnailLayoutParam.height = overlayWidth;
        thumbnail.setLayoutParams(thumbnailLayoutParam);
    }

    /**
     * Sizes a store front cell: a quarter of the screen width (minus 8dp margins on both sides),
     * an icon slightly smaller than the cell, and 19dp high name and price labels.
     */
    @SuppressLint("InlinedApi")
    public static void layoutStoreFrontCell(View view) {

        // This local shadows the static array, so this method sizes cells from the width read now,
        // not at class load.
        int[] screenSize = systemInfo.getScreenSize();

        int width = (screenSize[0] - (systemInfo.dpToPx(8) * 2)) / 4;
        // Cell height is the square icon area plus two 19dp labels and three 1dp gaps; with
        // dpToPx(19) = 57 and dpToPx(1) = 3 that is 258 + 114 + 9 = 381.
        int height = width + (systemInfo.dpToPx(19) * 2) + (systemInfo.dpToPx(1) * 3);

        // A new ViewGroup.LayoutParams replaces whatever params the cell had, so any margins or
        // rules on it are dropped.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        // The icon is 4dp narrower than the cell, e.g. 258 - 12 = 246, and square.
        width = ((screenSize[0] - (systemInfo.dpToPx(8) * 2)) / 4) - (systemInfo.dpToPx(1) * 4);

        ImageView imageView = view.findViewById(R.id.store_front_icon);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
        imageView.setLayoutParams(layoutParams);

        // The variable is reused as the label height; both labels keep their existing
        // RelativeLayout rules and only change size.
        width = systemInfo.dpToPx(19);

        TextView textView = view.findViewById(R.id.store_front_name);
        RelativeLayout.LayoutParams nameLayoutParam = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        nameLayoutParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        nameLayoutParam.height = width;
        textView.setLayoutParams(nameLayoutParam);

        textView = view.findViewById(R.id.store_front_price);
        RelativeLayout.LayoutParams priceLayoutParam = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        priceLayoutParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        priceLayoutParam.height = width;
        textView.setLayoutParams(priceLayoutParam);
    }

    /**
     * Sizes the store detail header (image, cancel button, progress bar, separator) and its grid.
     */
    @SuppressLint("InlinedApi")
    public static void layoutStoreDetail(View view) {
        // The header height is 38% of the width read now, e.g. 410 px on 1080.
        int mainLayoutDimension = (int) (systemInfo.getScreenSize()[0] * 0.380f);
        RelativeLayout relativeLayout = view.findViewById(R.id.store_detail_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();

        params.height = mainLayoutDimension;
        relativeLayout.setLayoutParams(params);

        ImageView imageView = view.findViewById(R.id.store_detail_image);
        RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageLayoutParam.leftMargin = spacingMd;
        imageLayoutParam.rightMargin = spacingMd;
        imageLayoutParam.topMargin = spacingMd;
        imageLayoutParam.bottomMargin = spacingMd;
        // The image stays square and is inset by spacingMd on every side, so on 1080 px it is 410
        // - 43 - 43 = 324.
        imageLayoutParam.width = mainLayoutDimension - spacingMd - spacingMd;
        imageLayoutParam.height = mainLayoutDimension - spacingMd - spacingMd;
        imageView.setLayoutParams(imageLayoutParam);

        imageView = view.findViewById(R.id.store_detail_cancel);
        // Width is three spacingLg with spacingLg of horizontal padding on each side, leaving a
        // spacingLg-wide content area; on 1080 px that is 162 px wide with 54 px for the icon.
        imageView.setPadding(spacingLg, 0, spacingLg, 0);
        RelativeLayout.LayoutParams cancelLayoutParam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        cancelLayoutParam.width = spacingLg + spacingLg + spacingLg;
        cancelLayoutParam.height = spacingLg;
        cancelLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setLayoutParams(cancelLayoutParam);

        ProgressBar progressBar = view.findViewById(R.id.store_detail_progress);
        RelativeLayout.LayoutParams progressLayoutParam = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressLayoutParam.leftMargin = spacingMd;
        progressLayoutParam.rightMargin = 0;
        // The bar ends where the cancel button starts, so it relies on the cancel view carrying
        // that id in the same RelativeLayout.
        progressLayoutParam.addRule(RelativeLayout.LEFT_OF, R.id.store_detail_cancel);
        progressBar.setLayoutParams(progressLayoutParam);

        View seperator = view.findViewById(R.id.store_detail_seperator);
        RelativeLayout.LayoutParams seperatorLayoutParam = (RelativeLayout.LayoutParams) seperator.getLayoutParams();
        seperatorLayoutParam.topMargin = spacingSm;
        seperator.setLayoutParams(seperatorLayoutParam);

        // The scroll view's params are cast to RelativeLayout's, while its content uses
        // FrameLayout's because ScrollView is a FrameLayout subclass.
        ScrollView scrollView = view.findViewById(R.id.store_detail_grid);
        RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        paramsRelative.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        paramsRelative.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        scrollView.setLayoutParams(paramsRelative);

        LinearLayout linearLayout = view.findViewById(R.id.store_detail_grid_content);
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        linearParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        linearParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        linearLayout.setLayoutParams(linearParams);
    }

    public static void setItemPadding(View view, StorefrontTabObject.Type type) {
        // Sticker cells get no left inset; every other type gets spacingMd on the left only.
        if (type == StorefrontTabObject.Type.STICKER)
            view.setPadding(0, 0, 0, 0);
        else
            view.setPadding(spacingMd, 0, 0, 0);
    }

    @SuppressLint("InlinedApi")
    public static void layoutStickerCell(View view, int columns) {
        // Square cells of width / columns with integer division, e.g. 1080 / 4 = 270; a columns
        // value of 0 throws ArithmeticException. AbsListView params suit a cell placed in a list
        // or grid view.
        int size = systemInfo.getScreenSize()[0] / columns;
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));

        ImageView thumbnail = view.findViewById(R.id.sticker_cell_thumbnail);
        thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        thumbnail.setPadding(spacingXs, spacingXs, spacingXs, spacingXs);
    }

    /**
     * Gives the view full width and a medium spacing height.
     */
    @SuppressLint("InlinedApi")
    public static void layoutFullWidthSpacer(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, spacingMd));
    }

    @SuppressLint("InlinedApi")
    public static void layoutAnimationVoiceCell(View view, int columns) {
        // Three spacingMd gaps are removed before dividing; with 1080 px and 2 columns, (1080 -
        // 129) / 2 = 475 wide and 237 high, and the thumbnail is 237 px square.
        int size = (systemInfo.getScreenSize()[0] - (spacingMd * 3)) / columns;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size, size / 2);
        params.leftMargin = 0;
        params.rightMargin = spacingMd;
        view.setLayoutParams(params);

        ImageView thumbnail = view.findViewById(R.id.animation_voice_thumbnail);
        LinearLayout.LayoutParams thumbnailParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
        thumbnailParams.width = size / 2;
        thumbnailParams.height = size / 2;
        thumbnail.setPadding(spacingXs, spacingXs, spacingXs, spacingXs);
        thumbnail.setLayoutParams(thumbnailParams);
    }

    @SuppressLint("InlinedApi")
    public static void layoutMyCollectionCell(View view) {
        // Rows are full width and rowHeight tall; the thumbnail is pinned left and centred
        // vertically.
        view.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView thumbnail = view.findViewById(R.id.my_collection_thumbnail);
        RelativeLayout.LayoutParams thumbnailLayoutParams = new RelativeLayout.LayoutParams(
                thumbnailSize,
                thumbnailSize);
        thumbnailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        thumbnailLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        thumbnailLayoutParams.leftMargin = spacingXs;
        thumbnailLayoutParams.rightMargin = spacingXs;
        thumbnail.setLayoutParams(thumbnailLayoutParams);

        ImageView downloadButton = view.findViewById(R.id.my_collection_download);
        downloadButton.setPadding(spacingSm, 0, spacingSm, 0);
        RelativeLayout.LayoutParams downloadButtonParams = (RelativeLayout.LayoutParams)
                downloadButton.getLayoutParams();
        // Same pattern as the detail cancel button: padding on both sides widens the touch area
        // around the icon, e.g. 64 + 32 + 32 = 128 px on 1080.
        downloadButtonParams.width = downloadButtonSize + spacingSm + spacingSm;
        downloadButtonParams.height = downloadButtonSize;
        downloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        downloadButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        downloadButton.setLayoutParams(downloadButtonParams);

        TextView name = view.findViewById(R.id.my_collection_name);
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) name.getLayoutParams();
        nameParams.width = nameWidth;
        nameParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        nameParams.rightMargin = spacingSm;
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        name.setLayoutParams(nameParams);

        // Compares the width cached at load with 720 px; below it the name drops to 12sp, and
        // nothing resets the size on wider screens.
        if (screenSize[0] < 720) {
            name.setTextSize(12);
        }

        ProgressBar progressBar = view.findViewById(R.id.my_collection_progress);
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams)
                progressBar.getLayoutParams();
        // The bar is 26% of the width and 3dp high.
        progressParams.width = progressBarWidth;
        progressParams.height = systemInfo.dpToPx(3);
        progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(progressParams);

        TextView progressText = view.findViewById(R.id.my_collection_progress_text);
        RelativeLayout.LayoutParams progressTextParams = (RelativeLayout.LayoutParams)
                progressText.getLayoutParams();
        progressTextParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        progressTextParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Aligning both edges to the bar gives the text the bar's width, so centre gravity puts
        // the percentage under the bar's middle.
        progressTextParams.addRule(RelativeLayout.BELOW, R.id.my_collection_progress);
        progressTextParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.my_collection_progress);
        progressTextParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.my_collection_progress);
        progressText.setGravity(Gravity.CENTER_HORIZONTAL);
        progressText.setLayoutParams(progressTextParams);

    }

    /**
     * Sizes an edit mode row: thumbnail on the left, name to its right and a grabber on the right.
     */
    public static void layoutEditModeCell(View view) {
        // Uses the same row height and thumbnail placement as the collection rows.
        view.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView thumbnail = view.findViewById(R.id.edit_mode_thumbnail);
        RelativeLayout.LayoutParams thumbnailLayoutParams = new RelativeLayout.LayoutParams(
                thumbnailSize,
                thumbnailSize);
        thumbnailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        thumbnailLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        thumbnailLayoutParams.leftMargin = spacingXs;
        thumbnailLayoutParams.rightMargin = spacingXs;
        thumbnail.setLayoutParams(thumbnailLayoutParams);

        TextView name = view.findViewById(R.id.edit_mode_name);
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) name.getLayoutParams();
        name.setGravity(Gravity.CENTER_VERTICAL);
        // The name takes 70% of the width at full row height, placed right of the thumbnail and
        // vertically centred by gravity.
        nameParams.width = wideWidth;
        nameParams.height = rowHeight;
        nameParams.rightMargin = spacingSm;
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nameParams.addRule(RelativeLayout.RIGHT_OF, R.id.edit_mode_thumbnail);
        name.setLayoutParams(nameParams);

        if (screenSize[0] < 720) {
            name.setTextSize(12);
        }

        ImageView grabber = view.findViewById(R.id.edit_mode_grabber);
        RelativeLayout.LayoutParams grabberParams = (RelativeLayout.LayoutParams) grabber.getLayoutParams();
        // On 1080 px the 86 px grabber plus two 43 px margins fills the 172 px row; with other
        // widths truncation can shift this by a pixel.
        grabberParams.width = grabberSize;
        grabberParams.height = grabberSize;
        grabberParams.rightMargin = spacingXs;
        grabberParams.topMargin = spacingMd;
        grabberParams.bottomMargin = spacingMd;
        grabberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        grabberParams.addRule(RelativeLayout.CENTER_VERTICAL);
        grabber.setLayoutParams(grabberParams);
    }

    @SuppressLint("InlinedApi")
    public static void setNarrowWidth(View view) {
        int width = narrowWidth;

        // Existing params are edited in place and must be RelativeLayout's; new ones are created
        // only when the view has none yet.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams
                    .MATCH_PARENT);
        } else {
            layoutParams.width = width;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        view.setLayoutParams(layoutParams);
    }

    @SuppressLint("InlinedApi")
    public static void setDefaultTileWidth(View view) {
        setColumnWidth(view, tileWidthRatio);
    }

    public static void setColumnWidth(View view, int columnRate) {
        // Column counts above 5 are capped; there is no lower bound, so 0 yields a float division
        // by infinity that casts to Integer.MAX_VALUE.
        if (columnRate > 5) {
            columnRate = 5;
        }
        // Float division then truncation, e.g. 1080 / 5f gives 216.
        int width = (int) (screenSize[0] / (1f * columnRate));

        // Always replaces the params, so earlier rules and margins on the view are lost.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
                RelativeLayout
                        .LayoutParams
                        .MATCH_PARENT);
        view.setLayoutParams(layoutParams);
    }

    public static void setIconSize(View view) {
        // 22.6% of the width, e.g. 244 px on 1080; existing params keep their type and only have
        // their size changed.
        int width = iconSize;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, width);
        } else {
            layoutParams.width = width;
            layoutParams.height = width;
        }

        view.setLayoutParams(layoutParams);
    }

    public static void layoutCallHistoryButtons(View view) {
        View callHistoryButton = view.findViewById(R.id.call_history_button);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) callHistoryButton.getLayoutParams();
        // Both buttons get half the width and rowHeight; the second is placed right of the first,
        // so together they span the row. Null params skip the sizing.
        if (layoutParams != null) {
            layoutParams.width = halfWidth;
            layoutParams.height = rowHeight;
        }
        callHistoryButton.setLayoutParams(layoutParams);

        View missCallHistoryButton = view.findViewById(R.id.miss_call_history_button);
        RelativeLayout.LayoutParams layoutParams2 =
                (RelativeLayout.LayoutParams) missCallHistoryButton.getLayoutParams();
        if (layoutParams2 != null) {
            layoutParams2.width = halfWidth;
            layoutParams2.height = rowHeight;
            layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.call_history_button);
        }
        missCallHistoryButton.setLayoutParams(layoutParams2);
    }


}
