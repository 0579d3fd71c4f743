/*
 * Chooses the preview image generator for a file by asking the mime type matcher for the file's
 * category. The four generators and the matcher are injected once through the constructor and
 * never replaced. Every call that yields a given category therefore returns the same shared
 * generator instance rather than a new one.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.PreviewImageGenerator;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.filetransfer.FileMimeTypeMatcher;

public class PreviewImageGeneratorProvider {
    private ImagePreviewImageGenerator imagePreviewGenerator;
    private VideoPreviewImageGenerator videoPreviewGenerator;
    private AudioPreviewImageGenerator audioPreviewGenerator;
    private UnknownPreviewImageGenerator unknownPreviewGenerator;
    private FileMimeTypeMatcher mimeTypeMatcher;

    public PreviewImageGeneratorProvider(ImagePreviewImageGenerator imagePreviewGenerator,
                                         VideoPreviewImageGenerator videoPreviewGenerator,
                                         AudioPreviewImageGenerator audioPreviewGenerator,
                                         UnknownPreviewImageGenerator unknownPreviewGenerator,
                                         FileMimeTypeMatcher mimeTypeMatcher) {
        this.imagePreviewGenerator = imagePreviewGenerator;
        this.videoPreviewGenerator = videoPreviewGenerator;
        this.audioPreviewGenerator = audioPreviewGenerator;
        this.unknownPreviewGenerator = unknownPreviewGenerator;
        this.mimeTypeMatcher = mimeTypeMatcher;
    }

    /**
     * Any category other than the three known codes falls through to the unknown generator. This
     * method only returns null if a null generator was injected.
     */
    public PreviewImageGenerator getGenerator(String filePath) {
        // 0: image, 1: audio, 2: video
        switch (mimeTypeMatcher.categoryOf(filePath)) {
            case 0:
                return imagePreviewGenerator;

            case 1:
                return audioPreviewGenerator;

            case 2:
                return videoPreviewGenerator;

            default:
                return unknownPreviewGenerator;
        }
    }
}
