/*
 * Holds one shared set of image-loader options for gallery thumbnails: exact scaling to the target
 * size, 16-bit RGB_565 bitmaps, EXIF rotation honoured, a 100 ms load delay, and both disk and
 * memory caching.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public enum ImageOption {

	GALLERY_OPTIONS(new DisplayImageOptions
			.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true).delayBeforeLoading(100)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.build());

	private DisplayImageOptions displayImageOptions;

	public DisplayImageOptions getDisplayImageOptions() {
		return displayImageOptions;
	}


	ImageOption(DisplayImageOptions defaultPhotoOptions) {
		this.displayImageOptions = defaultPhotoOptions;
	}
}
