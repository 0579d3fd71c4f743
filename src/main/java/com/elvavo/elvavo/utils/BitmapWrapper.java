package com.elvavo.elvavo.utils;

import android.graphics.Bitmap;

/**
 * A decoded image and its size. The bitmap may be a reused one larger than the image, in which
 * case the image fills its top left part.
 */
public class BitmapWrapper {

    public final Bitmap bitmap;
    private final int width;
    private final int height;

    public BitmapWrapper(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
