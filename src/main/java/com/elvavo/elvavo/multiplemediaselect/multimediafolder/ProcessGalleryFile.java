/*
 * Loads one grid thumbnail off the main thread. For videos, the background step takes a frame from
 * the image loader's memory cache, or extracts one and caches it, and onPostExecute sets it on the
 * view. For photos the background step returns null, and onPostExecute gives the file URI to the
 * image loader, which decodes and caches on its own. Tasks compare equal by path.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

public class ProcessGalleryFile extends AsyncTask {
	private static int thumbnailWidth = 120;
	private static int thumbnailHeight = 120;
	String path;
	ImageView imageView;
	MediaType mediaType;

	@Override
	protected Object doInBackground(Object[] voids) {
		return loadThumbnail();
	}

	@Override
	protected void onPostExecute(Object bitmap) {
		displayThumbnail((Bitmap)bitmap);
	}

	public ProcessGalleryFile(ImageView imageView, String path, MediaType mediatype) {

		// These sizes are static, so each new task overwrites them for every photo display. Height
		// always copies width, which keeps thumbnails square.
		thumbnailWidth= (int) imageView.getContext().getResources().getDimension(R.dimen.thumbnail_width);
		thumbnailHeight = thumbnailWidth;

		this.path = path;
		this.imageView = imageView;
		this.mediaType = mediatype;
	}

	protected Bitmap loadThumbnail(Void... arg0) {
		Log.d(getClass().getSimpleName(),""+Thread.getAllStackTraces().keySet().size());

		Bitmap cacheBitmap,bitmap = null;
		if (mediaType != MediaType.PHOTO) {

			try {
				// The cache key is the file URI with an underscore appended. The put below uses
				// the same key, so a second cell for the same video reuses the extracted frame.
				cacheBitmap = ImageLoader.getInstance().getMemoryCache().get(Uri.fromFile(new File(path)).toString() + "_");
			} catch (Exception e) {
				cacheBitmap = null;
				Log.e(ProcessGalleryFile.class.getSimpleName(), "" + e);
			}

			if (cacheBitmap == null) {
				try {

					// A null frame, an exception or an OutOfMemoryError leaves bitmap null, and
					// setting null on the view clears the placeholder.
					bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
					if (bitmap != null) {
						ImageLoader.getInstance().getMemoryCache().put(Uri.fromFile(new File(path)).toString() + "_", bitmap);
					}
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Exception when rotating thumbnail for gallery", e);
				} catch (OutOfMemoryError e) {
					Log.e(ProcessGalleryFile.class.getSimpleName(), "" + e);
				}
			}
			else{
				bitmap =cacheBitmap;
			}
		}
		return bitmap;
	}

	protected void displayThumbnail(Bitmap bitmap) {
		super.onPostExecute(bitmap);

		if (mediaType == MediaType.PHOTO) {
			// The fixed size makes the loader decode to the thumbnail dimension instead of the
			// view's measured size.
			ImageViewAware imageAware = new ImageViewAware(imageView) {
				@Override
				public int getWidth() {
					return thumbnailWidth;
				}

				@Override
				public int getHeight() {
					return thumbnailHeight;
				}
			};

			String fileUrl = Uri.fromFile(new File(path)).toString();
			String imageUrl = Uri.decode(fileUrl);
			ImageLoader.getInstance().displayImage(imageUrl, imageAware, ImageOption.GALLERY_OPTIONS.getDisplayImageOptions());

		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public int hashCode() {
		return path != null ? path.hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ProcessGalleryFile)) {
			return false;
		}
		ProcessGalleryFile other = (ProcessGalleryFile) obj;
		// A null path on either side makes tasks unequal, even to themselves, and hashCode then
		// falls back to identity.
		return path != null && other.path != null && path.equals(other.path);
	}
}
