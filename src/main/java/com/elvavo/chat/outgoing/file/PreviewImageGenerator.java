/*
 * Base for preview builders that each handle one media type. Subclasses turn a source into a
 * bitmap and pass it to cacheBitmap, which stores it in the room's previews cache and returns the
 * cached file. The shared factory, cache manager, bitmap helper and configs come in through the
 * constructor.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public abstract class PreviewImageGenerator {
	protected MediaDataRetriverFactory retrieverFactory;
	protected M800ImageCacheManager cacheManager;
	protected M800BitmapHelper bitmapHelper;
	protected FileConfigs configs;

	public PreviewImageGenerator(MediaDataRetriverFactory retrieverFactory, M800ImageCacheManager cacheManager, M800BitmapHelper bitmapHelper, FileConfigs configs) {
		this.retrieverFactory = retrieverFactory;
		this.cacheManager = cacheManager;
		this.bitmapHelper = bitmapHelper;
		this.configs = configs;
	}

	public abstract File generatePreview(String roomId, M800Source source);

	protected File cacheBitmap(String roomId, Bitmap bitmap) {
		try {
			return cacheManager.cacheImage(roomId, "previews", bitmap);
		} catch (M800ImageCacheManager.CacheException e) {
		}
		// Reached only when caching throws, so callers must handle a null preview file.
		return null;
	}
}
