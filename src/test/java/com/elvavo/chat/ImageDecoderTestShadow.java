package com.elvavo.chat;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/** Robolectric's image decoder has no file descriptor source for SDK 35 (an image file an ImageView shows by its uri); this reads the descriptor as a stream, which it decodes. */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ImageDecoderTestShadow extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], source);
	}
}
