/*
 * Builds an audio preview from the picture embedded in the source's metadata and caches it in the
 * room's previews cache. A new retriever is created for each call and released once the artwork is
 * read. Without artwork the bitmap is null and is still handed to cacheBitmap.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class AudioPreviewImageGenerator extends PreviewImageGenerator {
	public AudioPreviewImageGenerator(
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

		retriever.setSource(source);
		bitmap = retriever.getEmbeddedArtwork();
		retriever.release();

		return cacheBitmap(roomId, bitmap);
	}
}
