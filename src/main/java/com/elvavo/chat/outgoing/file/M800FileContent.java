/*
 * Describes a file attachment and writes it onto an outgoing message as file content, with
 * embedded data and embedded file metadata. applyTo fills in the MIME type if none was given. It
 * makes a preview from the thumbnail source when one is set, otherwise from a generator chosen by
 * MIME type. It shrinks that preview into a thumbnail and encodes the thumbnail as the embedded
 * data string. Finally it records the size, the name and, when the metadata has one, the duration
 * in seconds.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class M800FileContent extends M800MessageContent {
	private static final String TAG = M800FileContent.class.getSimpleName();

	private M800Source source;
	private M800Source thumbnailSource;

	/**
	 * Given MIME type of the message content.
	 * <p/>
	 * If {@code null}, the MIME type will be automatically calculated.
	 */
	private String mimeType;

	/**
	 * Copied into the media flag; FileMessageSender also reads it to choose the processing status
	 * over the delivering one.
	 */
	private boolean processing;
	private Map<String, String> extras = Collections.emptyMap();

	public boolean isProcessing() {
		return processing;
	}

	@Override
	public void applyTo(ElvavoMessage msg, OutgoingMessageModule outgoingMessageModule) {
		super.applyTo(msg, outgoingMessageModule);

		// If no thumbnail source given, then this contains the preview.

		msg.setContentType(IM800Message.MessageContentType.file);
		msg.setMediaUrl(source.getPath());
		msg.setMediaFlag(processing);

		// An empty string counts as missing. The computed type is written back to the field, so a
		// later applyTo call reuses it.
		if (mimeType == null || mimeType.isEmpty()) {
			mimeType = outgoingMessageModule.getMimeTypeRetriver().getMimeType(source);
		}

		MessageConfigs messageConfigs = outgoingMessageModule.getMessageConfigs();
		FileConfigs fileConfigs = outgoingMessageModule.getFileConfigs();
		M800MessageFileManager messageFileManager = outgoingMessageModule.getMessageFileManager();
		M800ImageCacheManager imageCacheManager = outgoingMessageModule.getImageCacheManager();
		M800BitmapHelper bitmapHelper = outgoingMessageModule.getBitmapHelper();

		File previewFile = null;

		if (thumbnailSource != null) {
			int sampleSize = fileConfigs.getPreviewSampleSize();
			Bitmap inBitmap = bitmapHelper.decodeSampledBitmapFromSource(thumbnailSource, sampleSize, sampleSize);

			// On a cache failure previewFile stays null, so no thumbnail string is produced.
			try {
				previewFile = imageCacheManager.cacheImage(msg.getRoomId(), "previews", inBitmap);
			} catch (M800ImageCacheManager.CacheException e) {
			}
		} else {
			// The generator may return null, as UnknownPreviewImageGenerator always does, which
			// also leaves the thumbnail null.
			PreviewImageGenerator previewImageGenerator =outgoingMessageModule.getPreviewImageGeneratorProvider().getGenerator(mimeType);
			previewFile = previewImageGenerator.generatePreview(msg.getRoomId(), source);
		}

		String thumbnail = null;
		if (previewFile != null) {
			// The preview is reduced again into a thumbnail file, and it is that thumbnail file,
			// not the preview, that gets encoded.
			File thumbnailFile = messageFileManager.generateThumbnailImage(msg.getRoomId(), new M800FileSource(previewFile));
			thumbnail = bitmapHelper.encodeBitmapToString(new M800FileSource(thumbnailFile));
		}

		// A size of zero or less is left out of both metadata objects, for example the -1 that
		// M800UriSource reports when it cannot find a size.
		long size = source.getSize();
		EmbeddedData embeddedData = new EmbeddedData();
		embeddedData.setType(mimeType);
		embeddedData.setCid(messageConfigs.getTempId());
		embeddedData.setMaxAge(messageConfigs.getCacheDuration());
		if (size > 0) {
			embeddedData.setFileSize(size);
		}
		embeddedData.setData(thumbnail);
		msg.setEmbeddedData(embeddedData);

		EmbeddedFile embeddedFile = new EmbeddedFile();
		embeddedFile.setMimeType(mimeType);
		// The name comes from getContentType, which for both sources shown returns a file or
		// display name, not a MIME type.
		embeddedFile.setName(source.getContentType());
		if (size > 0) {
			embeddedFile.setSize(size);
		}

		MediaDataRetriver retriever = outgoingMessageModule.getMediaDataRetriverFactory().create();
		retriever.setSource(source);
		// A value such as 90500 ms becomes 90.5 seconds; without duration metadata the value is
		// -1, and the check below skips it.
		float durationSeconds = retriever.getDurationSeconds();
		retriever.release();

		if (durationSeconds > 0) {
			embeddedFile.setDuration(durationSeconds);
		}

		msg.setEmbeddedFile(embeddedFile);
	}

	@Override
	public boolean isTextOnly(){
		return false;
	}

	public static class Builder extends BaseBuilder<M800FileContent, Builder> {
		public Builder() {
			super(new M800FileContent());
		}

		public Builder setSource(M800Source source) {
			content.source = source;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			content.mimeType = mimeType;
			return this;
		}

		public Builder setProcessing(boolean processing) {
			content.processing = processing;
			return this;
		}

		/**
		 * A missing source fails here with NullPointerException from Guava's checkNotNull.
		 */
		@Override
		protected void validate() {
			super.validate();
			Preconditions.checkNotNull(content.source);
		}
	}
}
