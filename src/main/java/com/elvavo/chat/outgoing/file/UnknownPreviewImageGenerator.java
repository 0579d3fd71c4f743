/*
 * Preview generator that produces nothing. generatePreview always returns null, so M800FileContent
 * sends such files without a thumbnail.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class UnknownPreviewImageGenerator extends PreviewImageGenerator {
	public UnknownPreviewImageGenerator(
			MediaDataRetriverFactory retrieverFactory,
			M800ImageCacheManager cacheManager,
			M800BitmapHelper bitmapHelper,
			FileConfigs configs) {
		super(retrieverFactory, cacheManager, bitmapHelper, configs);
	}

	@Override
	public File generatePreview(String roomId, M800Source source) {
		// The room and the source are ignored; nothing is read or cached.
		return null;
	}
}
