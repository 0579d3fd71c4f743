package com.elvavo.filetransfer;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names and cache copies of the files the app sends.
 */
public class FileManager {
	private static final AtomicInteger counter = new AtomicInteger();

	private final Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	/**
	 * A name from the current time, e.g. "20240131_235959_123_1", without an extension. Names made
	 * in the same millisecond differ in the last part.
	 */
	public static String genFileName() {
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return time + "_" + counter.incrementAndGet();
	}

	/**
	 * Writes the image, scaled down so that neither side exceeds maxDimension, as a JPEG file in
	 * the cache directory of the app.
	 *
	 * @return the file written
	 */
	public File saveCacheImage(Bitmap bitmap, int maxDimension) throws IOException {
		Bitmap scaled = TransferImageUtils.createScaledImage(bitmap, maxDimension, maxDimension, 0);
		File file = new File(context.getCacheDir(), genFileName() + ".jpeg");
		OutputStream out = new FileOutputStream(file);
		try {
			if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("Cannot write image to " + file);
			}
		} finally {
			out.close();
		}
		return file;
	}
}
