/*
 * Builds an image preview by decoding the source at a reduced size and caching the bitmap in the
 * room's previews cache.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class ImagePreviewImageGenerator extends PreviewImageGenerator {
	public ImagePreviewImageGenerator(
			MediaDataRetriverFactory retrieverFactory,
			M800ImageCacheManager cacheManager,
			M800BitmapHelper bitmapHelper,
			FileConfigs configs) {
		super(retrieverFactory, cacheManager, bitmapHelper, configs);
	}

	@Override
	public File generatePreview(String roomId, M800Source source) {
		// The same value, 512 with the FileConfigs shown, is requested for both dimensions.
		int sampleSize = configs.getPreviewSampleSize();
		Bitmap bitmap = bitmapHelper.decodeSampledBitmapFromSource(source, sampleSize, sampleSize);
		return cacheBitmap(roomId, bitmap);
	}
}
