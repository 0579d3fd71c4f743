package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.elvavo.chat.outgoing.M800Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.util.Base64;

/**
 * Helper class for handling of bitmap.
 * 
 */
public class M800BitmapHelper {

	private static final String logTag = "M800BitmapHelper";
	private Logger logger;

	/**
	 * Constructor with logger.
	 * 
	 * @param logger
	 */
	public M800BitmapHelper(Logger logger) {
		this.logger = logger;
	}

	/** Constructor without logger. */
	public M800BitmapHelper() {
		this.logger = new ElvavoLogger();
	}

	/**
	 * Encodes the bitmap into a string.
	 * 
	 * @param bitmap
	 * @return
	 */
	public String encodeBitmapToString(Bitmap bitmap) {
		String encodedString = null;
		if (bitmap != null) {
			// A size limit of 0 selects a single JPEG pass at quality 100. A null bitmap gives
			// null.
			encodedString = encodeBitmapToString(bitmap, 0, 100);
		}
		return encodedString;
	}

	/**
	 * Decodes bitmap from source to target width and height, and outputs as a
	 * string.
	 * 
	 * @param source
	 * @return
	 */
	public String encodeBitmapToString(M800Source source) {
		// The zeros mean no resampling and no size limit: a full-resolution decode, then JPEG at
		// quality 100.
		return encodeBitmapToString(source, 0, 0, 0, CompressFormat.JPEG);
	}

	/**
	 * Decodes bitmap from source to target width and height, and outputs as a
	 * string.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @param sizeLimitBytes
	 * @return
	 */
	public String encodeBitmapToString(M800Source source, int targetWidth,
			int targetHeight, long sizeLimitBytes) {
		return encodeBitmapToString(source, targetWidth, targetHeight,
				sizeLimitBytes, CompressFormat.JPEG);
	}
	
	/**
	 * Decodes bitmap from source to target width and height, and outputs as a
	 * string.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @param sizeLimitBytes
	 * @param compressFormat
	 * @return
	 */
	public String encodeBitmapToString(M800Source source, int targetWidth,
			int targetHeight, long sizeLimitBytes, CompressFormat compressFormat) {
		
		// compressFormat applies only to the size-limited recompression during decoding. The
		// returned string is always JPEG at quality 100.
		Bitmap resizedImage = decodeSampledBitmapFromSource(source,
				targetWidth, targetHeight, sizeLimitBytes, compressFormat);
		return encodeBitmapToString(resizedImage);
	}

	/**
	 * Determines the resize scale for resizing bitmap.
	 * 
	 * @param options
	 *            Bitmap options
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	private int computeSampleSize(BitmapFactory.Options options,
			int targetWidth, int targetHeight) {

		// Treats the longer side as height and the shorter as width, so the sample does not depend
		// on orientation. For 4000x3000 with a target of 1024x768, the halves 2000 and 1500 give
		// 2, so the decode is 2000x1500. Because the test uses >=, a decoded side may equal the
		// target.
		final int originalHeight = (options.outHeight < options.outWidth) ? options.outWidth
				: options.outHeight;
		final int originalWidth = (options.outHeight < options.outWidth) ? options.outHeight
				: options.outWidth;

		int inSampleSize = 1;

		if (originalHeight > targetHeight || originalWidth > targetWidth) {

			final int halfHeight = originalHeight / 2;
			final int halfWidth = originalWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both
			// height and width at least the requested height and width.
			while ((halfHeight / inSampleSize) >= targetHeight
					&& (halfWidth / inSampleSize) >= targetWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/** 
	 * Decodes bitmap from file. 
	 * 
	 * @param source
	 * @param compressFormat
	 * @return
	 */
	public Bitmap decodeBitmapFromSource(M800Source source, CompressFormat compressFormat) {
		return decodeSampledBitmapFromSource(source, 0, 0, 0, compressFormat);
	}
	
	/** 
	 * Decodes bitmap from file. Uses jpg as default compress format. 
	 * 
	 * @param source
	 * @return
	 */
	public Bitmap decodeBitmapFromSource(M800Source source) {
		return decodeSampledBitmapFromSource(source, 0, 0, 0, CompressFormat.JPEG);
	}

	/**
	 * Decodes bitmap resized to target width and height, without size limit.
	 * Use JPG as default compress format.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public Bitmap decodeSampledBitmapFromSource(M800Source source,
			int targetWidth, int targetHeight) {
		return decodeSampledBitmapFromSource(source, targetWidth, targetHeight,
				CompressFormat.JPEG);
	}

	/**
	 * Decodes bitmap resized to target width and height, without size limit.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @param compressFormat
	 * @return
	 */
	public Bitmap decodeSampledBitmapFromSource(M800Source source,
			int targetWidth, int targetHeight, CompressFormat compressFormat) {
		return decodeSampledBitmapFromSource(source, targetWidth, targetHeight,
				0, compressFormat);
	}

	/**
	 * Decodes image from base64 string data.
	 * 
	 * @param base64StringData
	 * @return bitmap image
	 */
	public Bitmap decodeBitmapFromString(String base64StringData) {

	    Bitmap picture = null;

	    try {

	        byte[] data = Base64.decode(base64StringData);

	        if (data != null) {

	            picture = BitmapFactory.decodeByteArray(data, 0, data.length);

	        }

	    }
	    catch (OutOfMemoryError e) {
	        logger.logMessage(logTag, "Out of memory, " + e.getMessage());
	    }
	    
	    return picture;
	}

	/**
	 * Decodes bitmap from file, resize it to target width and height. If max
	 * file size is defined, it would keep reducing the jpg quality from 100 to
	 * 30 to meet the size limit. If max file size is 0, the decoded bitmap is
	 * kept at its original quality.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @param maxAttemptFileSizeBytes
	 * @return
	 */
	public Bitmap decodeSampledBitmapFromSource(M800Source source,
			int targetWidth, int targetHeight, long maxAttemptFileSizeBytes) {
		return decodeSampledBitmapFromSource(source, targetWidth, targetHeight, maxAttemptFileSizeBytes, CompressFormat.JPEG);
	}
	
	/**
	 * Decodes bitmap from file, resize it to target width and height. If max
	 * file size is defined, it would keep reducing the quality of the given
	 * compress format from 100 to 30 to meet the size limit. If max file size
	 * is 0, the decoded bitmap is kept at its original quality.
	 * 
	 * @param source
	 * @param targetWidth
	 * @param targetHeight
	 * @param maxAttemptFileSizeBytes
	 * @param compressFormat
	 * @return
	 */
	public Bitmap decodeSampledBitmapFromSource(M800Source source,
			int targetWidth, int targetHeight, long maxAttemptFileSizeBytes, CompressFormat compressFormat) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// When decoding the bounds, only calculates the value but don't try to
		// build the bitmap, for preserving memory usage.
		if (targetHeight > 0 && targetWidth > 0) {

			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source.getPath(), options);
			// The options contains the source file's dimension after the above
			// decoding.

			options.inSampleSize = computeSampleSize(options, targetWidth,
					targetHeight);
		}

		// Decodes bitmap again with the desired sample size.
		options.inJustDecodeBounds = false;
		Bitmap source_bm = BitmapFactory.decodeFile(source.getPath(), options);

		Bitmap bm = null;
		// With a limit, the bitmap is recompressed and decoded again, so the result carries the
		// artifacts of the quality chosen, which never goes below 30.
		if (maxAttemptFileSizeBytes > 0 && source_bm != null) {
			ByteArrayOutputStream resultFile = compressToSizeLimit(source_bm,
					maxAttemptFileSizeBytes, 30, compressFormat);

			bm = BitmapFactory.decodeStream(new ByteArrayInputStream(
					resultFile.toByteArray()));
		} else {
			bm = source_bm;
		}
		
		try {
			// BitmapFactory does not apply EXIF orientation, so it is read from the file here. If
			// reading fails, the bitmap is returned unrotated.
			bm = rotateBitmapByExif(bm, source);
		} catch (IOException e) {
			// use the original bitmap
		}
		
		return bm;
	}

	/**
	 * Encodes bitmap into string. Use jpg as default compress format.
	 * 
	 * @param bitmap
	 * @param targetFileSize
	 * @param jpgQuality
	 * @return
	 */
	public String encodeBitmapToString(Bitmap bitmap, int targetFileSize,
			int jpgQuality) {
		// jpgQuality is the lowest quality tried, not the quality used. With targetFileSize 0 it
		// is ignored and quality 100 is used.
		return Base64.encodeBytes(
				compressToSizeLimit(bitmap, targetFileSize, jpgQuality, CompressFormat.JPEG).toByteArray());
	}

	// Checks if the image is readable.
	public boolean isImageFileReadable(M800Source source) {
		// source must not be null.
		File file = new File(source.getPath());
		if (!file.isFile() || !file.exists()) {
			return false;
		}

		int[] result = getImageResolution(file.getPath());
		return (result != null && result[0] > 0 && result[1] > 0);
	}

	private ByteArrayOutputStream compressToSizeLimit(Bitmap source_bm,
			long maxAttemptFileSizeBytes, int jpgQualityLowerBound, CompressFormat compressFormat) {
		ByteArrayOutputStream resultFile;
		// Quality steps down 100, 90, 80 and so on, stopping at the first result within the limit
		// or after the lowest step at or above the bound. A bound of 30 allows at most 8 passes,
		// the last at 30, and that result may still exceed the limit. A limit of 0 or less gives
		// one pass at 100.
		if (maxAttemptFileSizeBytes > 0) {
			int quality = 100;
			int resultSize = 0;
			do {
				resultFile = new ByteArrayOutputStream();
				source_bm.compress(compressFormat, quality, resultFile);
				resultSize = resultFile.size();
				quality = quality - 10;
			} while (quality >= jpgQualityLowerBound
					&& resultSize > maxAttemptFileSizeBytes);
		} else {
			resultFile = new ByteArrayOutputStream();
			source_bm.compress(compressFormat, 100, resultFile);
		}
		return resultFile;
	}

	/** Gets the resolution of the image (width, height). */
	private int[] getImageResolution(String path) {
		int[] result;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(path, options);
			result = new int[] { options.outWidth, options.outHeight };
		} catch (Exception e) {
			logger.logMessageWithException(logTag, "getImageResolution", e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns a bitmap rotated by its exif info.
	 *
	 * @param bmp
	 * @param source
	 * @return
	 * @throws IOException
	 */
	private Bitmap rotateBitmapByExif(Bitmap bmp, M800Source source) throws IOException {
		int degree = 0;
		ExifInterface exifInterface = new ExifInterface(source.getPath());
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		// Only the 90, 180 and 270 rotations are applied. Flipped orientations and a missing tag
		// leave the bitmap unchanged.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
		}

		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);

			// Returns a new bitmap; the input bitmap is not recycled here.
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}

		return bmp;
	}
}
