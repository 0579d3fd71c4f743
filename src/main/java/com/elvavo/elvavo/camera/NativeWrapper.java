package com.elvavo.elvavo.camera;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.elvavo.Log;
import com.elvavo.elvavo.camera.videocompress.BitRate;
import com.elvavo.elvavo.camera.videocompress.RecordSample;
import com.elvavo.elvavo.camera.videocompress.VideoTranscoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Joins the clips of one recording into a single MP4 file. The clips are copied one after the
 * other without re-encoding, so they must share their video and audio formats, as the clips of one
 * recording session do.
 */
public class NativeWrapper {
    private static final String TAG = "NativeWrapper";
    private static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * One frame at 30 fps: the next clip starts this long after the last sample of the previous one.
     */
    private static final long CLIP_GAP_US = 33333;

    /**
     * Told how far the work has got, in percent.
     */
    public abstract static class ConversionProgressListener {
        abstract void progressUpdate(int progress);
    }

    /**
     * Writes the clips, oldest first, into outputPath. totalDuration (ms) is only used to report
     * progress; the orientation of the first clip (its sample count field holds the orientation
     * hint it was recorded with) is kept for the whole file. Only "mpeg4" output is made.
     */
    public static void compileVideo(int totalDuration, Stack<RecordSample> recordSamples, String outputPath, String format,
                                    ConversionProgressListener listener) throws IOException {
        if (!"mpeg4".equals(format)) {
            throw new IllegalArgumentException("Unsupported output format: " + format);
        }
        if (recordSamples == null || recordSamples.isEmpty()) {
            throw new IllegalArgumentException("No clips to compile");
        }
        List<File> clips = new ArrayList<>();
        for (RecordSample sample : recordSamples) {
            clips.add(sample.getFile());
        }
        joinClips(totalDuration, clips, outputPath, recordSamples.get(0).getSampleCount(), true, listener);
    }

    /**
     * Writes the clips of a camera recording, oldest first, into outputPath as one "mpeg4" file
     * shown at the given rotation, without their audio when removeAudio is set. With reencode the
     * joined video is then re-encoded (H.264/AAC) at width x height.
     */
    public static void convertVideo(int totalDuration, Stack<com.elvavo.elvavo.camera.RecordSample> recordSamples, String outputPath,
                                    String format, ConversionProgressListener listener, int width, int height, boolean reencode,
                                    int rotation, boolean removeAudio) throws IOException {
        if (!"mpeg4".equals(format)) {
            throw new IllegalArgumentException("Unsupported output format: " + format);
        }
        if (recordSamples == null || recordSamples.isEmpty()) {
            throw new IllegalArgumentException("No clips to convert");
        }
        List<File> clips = new ArrayList<>();
        for (com.elvavo.elvavo.camera.RecordSample sample : recordSamples) {
            clips.add(sample.getFile());
        }
        if (!reencode) {
            joinClips(totalDuration, clips, outputPath, rotation, !removeAudio, listener);
            return;
        }
        File joined = new File(outputPath + ".join.mp4");
        try {
            joinClips(totalDuration, clips, joined.getAbsolutePath(), rotation, !removeAudio, null);
            VideoTranscoder transcoder = new VideoTranscoder(outputPath, width, height, rotation, BitRate.getDefault(),
                    joined.getAbsolutePath(), outputPath);
            if (!transcoder.compress()) {
                throw new IOException("Cannot re-encode " + joined + " at " + width + "x" + height);
            }
        } finally {
            if (!joined.delete()) {
                Log.warn(TAG, "Cannot delete " + joined);
            }
        }
        if (listener != null) {
            listener.progressUpdate(100);
        }
    }

    private static void joinClips(int totalDuration, List<File> clips, String outputPath, int orientationHint, boolean withAudio,
                                  ConversionProgressListener listener) throws IOException {
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientationHint);
        int videoTrack = -1;
        int audioTrack = -1;
        boolean started = false;
        long offsetUs = 0;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        try {
            for (File clip : clips) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(clip.getAbsolutePath());
                    int[] outTracks = new int[extractor.getTrackCount()];
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat trackFormat = extractor.getTrackFormat(i);
                        String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                        outTracks[i] = -1;
                        if (mime == null) {
                            continue;
                        }
                        if (mime.startsWith("video/")) {
                            if (videoTrack == -1 && !started) {
                                videoTrack = muxer.addTrack(trackFormat);
                            }
                            outTracks[i] = videoTrack;
                        } else if (withAudio && mime.startsWith("audio/")) {
                            if (audioTrack == -1 && !started) {
                                audioTrack = muxer.addTrack(trackFormat);
                            }
                            outTracks[i] = audioTrack;
                        }
                        if (outTracks[i] != -1) {
                            extractor.selectTrack(i);
                        }
                    }
                    if (!started) {
                        muxer.start();
                        started = true;
                    }

                    long lastUs = 0;
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        int outTrack = outTracks[extractor.getSampleTrackIndex()];
                        if (outTrack != -1) {
                            info.offset = 0;
                            info.size = size;
                            info.presentationTimeUs = offsetUs + extractor.getSampleTime();
                            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            muxer.writeSampleData(outTrack, buffer, info);
                            lastUs = Math.max(lastUs, extractor.getSampleTime());
                        }
                        extractor.advance();
                    }
                    offsetUs += lastUs + CLIP_GAP_US;
                } finally {
                    extractor.release();
                }

                if (listener != null && totalDuration > 0) {
                    listener.progressUpdate((int) Math.min(100, offsetUs / 1000 * 100 / totalDuration));
                }
            }
        } finally {
            try {
                if (started) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.error(TAG, "Cannot finish " + outputPath, e);
                throw new IOException("Cannot finish " + outputPath, e);
            } finally {
                muxer.release();
            }
        }

        if (listener != null) {
            listener.progressUpdate(100);
        }
    }
}
