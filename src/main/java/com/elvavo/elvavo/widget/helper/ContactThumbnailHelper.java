/*
 * Wraps the contact photo view and the corner overlay view of one list item and routes images into
 * them. Drawable ids go straight to the view. Image holders and files go through the shared
 * GlideLoader. Both views are looked up once in the constructor, and each method checks its view
 * for null, so a layout that lacks either id makes the matching calls do nothing.
 */
package com.elvavo.elvavo.widget.helper;

import android.view.View;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.io.File;

public class ContactThumbnailHelper {

    private static final String TAG = "ContactThumbnailHelper";

    /**
     * Fetched once per helper when it is constructed; every holder and file load goes through this
     * loader.
     */
    private GlideLoader glideLoader = GlideLoader.getInstance();

    private ImageView contactPhotoView;
    private ImageView cornerOverlayView;

    public ContactThumbnailHelper(View itemView) {
        contactPhotoView = (ImageView) itemView.findViewById(R.id.iv_contact_photo);
        cornerOverlayView = (ImageView) itemView.findViewById(R.id.iv_corner_overlay);
    }

    public void setPhotoResource(int drawableId) {
        if (contactPhotoView != null) {
            contactPhotoView.setImageResource(drawableId);
        }
    }

    public void loadPhoto(ImageHolder imageHolder) {
        if (contactPhotoView != null) {
            // The holder is given its target view before the load, so the loader receives the
            // destination and the image source in one object; a null holder is dereferenced
            // whenever the photo view exists.
            imageHolder.setImageView(contactPhotoView);
            glideLoader.load(contactPhotoView.getContext(), imageHolder);
        }
    }

    public void loadPhotoFile(File file, int maxSize) {
        if (contactPhotoView != null) {
            glideLoader.loadImageAdaptive(contactPhotoView.getContext(), "file://" + file.getAbsolutePath(), contactPhotoView, true, maxSize, -1.0);
        }
    }

    public void showCornerOverlay(int resId) {
        if (cornerOverlayView != null) {
            // Visibility is set before the image, so this call also re-shows an overlay that was
            // hidden through setCornerOverlayVisible(false).
            setCornerOverlayVisible(true);
            cornerOverlayView.setImageResource(resId);
        }
    }

    public void setCornerOverlayVisible(boolean visible) {
        if (cornerOverlayView != null) {
            // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
            cornerOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
