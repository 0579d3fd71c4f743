package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers for files sent in chats: thumbnails and their base64 form.
 */
public class TransferImageUtils {

	/**
	 * Scales the bitmap, keeping its aspect ratio, so that its longer side is at most largeDim and
	 * its shorter side at most smallDim, then rotates it by the given degrees. A bitmap already
	 * small enough keeps its size.
	 */
	public static Bitmap createScaledImage(Bitmap bitmap, int largeDim, int smallDim, int rotation) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		float scale = Math.min(1f, Math.min((float) largeDim / longSide, (float) smallDim / shortSide));

		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postScale(scale, scale);
		if (rotation != 0) {
			matrix.postRotate(rotation);
		}
		if (scale == 1f && rotation == 0) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * @return the compressed bitmap as base64 text without line breaks, or null for no bitmap
	 */
	public static String encodeBitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
