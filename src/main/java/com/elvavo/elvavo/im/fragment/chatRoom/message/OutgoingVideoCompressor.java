/*
 * Hooks video compression into outgoing file processing: isValidFor asks the shared
 * VideoCompressor whether the file and mime type need compressing, and processFile returns the
 * compressed file. The processor reports itself as not available.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import com.elvavo.chat.outgoing.file.M800OutgoingFileProcessor;
import com.elvavo.elvavo.camera.videocompress.VideoCompressor;

import java.io.File;

public class OutgoingVideoCompressor implements M800OutgoingFileProcessor {
    private static final String logTag = OutgoingVideoCompressor.class.getSimpleName();

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isValidFor(String messageId, File file, String mimeType) {
        return VideoCompressor.getInstance().shouldCompress(file, mimeType);
    }

    @Override
    public File processFile(String mimeType, File file) {
        return VideoCompressor.getInstance().compress(mimeType, file);
    }
}
