package com.elvavo.elvavo.utils.media.image;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.io.Serializable;

/**
 * Bundles the arguments for ImageDownloader.display(ImageHolder), which always passes scale -1, so
 * images shown this way are never scaled.
 */
@SuppressWarnings("serial")
public class ImageHolder implements Serializable
{
	/** Contains the URI of the image to be downloaded */
	private String uri;
	/** Reference to the target ImageView where the image will be displayed after download */
	private ImageView imageView;
	/** Indicates if the bitmap needs to be rounded or not */
	private boolean isRoundedBitmap;
	/** Optional displayer used to show the downloaded bitmap */
	private BitmapDisplayer bitmapDisplayer;
	/** Contains the default image resource id to be displayed, in case of image download failure */
	private int defaultImage;
	
	/**
	 * A defaultImage of -1 means no placeholder drawable is set.
	 */
	public ImageHolder(String uri, ImageView imageView, boolean isRoundedBitmap, BitmapDisplayer bitmapDisplayer, int defaultImage)
	{
		this.uri = uri;
		this.imageView = imageView;
		this.isRoundedBitmap = isRoundedBitmap;
		this.bitmapDisplayer = bitmapDisplayer;
		this.defaultImage = defaultImage;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public boolean isRoundedBitmap() {
		return isRoundedBitmap;
	}

	public void setRoundedBitmap(boolean isRoundedBitmap) {
		this.isRoundedBitmap = isRoundedBitmap;
	}

	public BitmapDisplayer getBitmapDisplayer() {
		return bitmapDisplayer;
	}

	public void setBitmapDisplayer(BitmapDisplayer bitmapDisplayer) {
		this.bitmapDisplayer = bitmapDisplayer;
	}

	public int getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}
}
