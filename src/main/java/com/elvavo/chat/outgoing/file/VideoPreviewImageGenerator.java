/*
 * Builds a video preview from the frame returned by getFrameAtTime with no time argument, then
 * caches it in the room's previews cache.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class VideoPreviewImageGenerator extends PreviewImageGenerator {
	public VideoPreviewImageGenerator(
			MediaDataRetriverFactory retrieverFactory,
			M800ImageCacheManager cacheManager,
			M800BitmapHelper bitmapHelper,
			FileConfigs configs) {
		super(retrieverFactory, cacheManager, bitmapHelper, configs);
	}

	@Override
	public File generatePreview(String roomId, M800Source source) {
		Bitmap bitmap;
		MediaDataRetriver retriever = retrieverFactory.create();

		// Release sits in finally, so the retriever is freed even when reading the frame throws;
		// that exception then propagates and nothing is cached.
		try {
			retriever.setSource(source);
			bitmap = retriever.getFrame();
		} finally {
			retriever.release();
		}

		return cacheBitmap(roomId, bitmap);
	}
}
