/*
 * Wraps Android's MediaMetadataRetriever to read a source's duration, its embedded artwork and a
 * video frame. Callers set the source, read what they need, then release. setSource swallows any
 * failure, so it never throws.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.elvavo.chat.outgoing.M800Source;

public class MediaDataRetriver {
	private MediaMetadataRetriever retriever;

	public MediaDataRetriver() {
		retriever = new MediaMetadataRetriever();
	}

	public void setSource(M800Source source) {
		try {
			retriever.setDataSource(source.getPath());
		} catch (Exception e) {
		}
	}

	public float getDurationSeconds() {
		String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (durationString != null) {
			// The metadata value is in milliseconds, so "2500" gives 2.5 seconds; -1 means no
			// duration was found.
			return Long.valueOf(durationString) / 1000.f;
		} else {
			return -1;
		}
	}

	public Bitmap getEmbeddedArtwork() {
		byte[] art = retriever.getEmbeddedPicture();

		if (art != null) {
			return BitmapFactory.decodeByteArray(art, 0, art.length);
		} else {
			return null;
		}
	}

	public Bitmap getFrame() {
		return retriever.getFrameAtTime();
	}

	public void release() {
		try {
			retriever.release();
		} catch (Throwable thrown) {
			// Release failures reach the caller as they are, without wrapping.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
