/*
 * Re-encodes a video file to H.264 video with AAC audio at a requested size and video bitrate,
 * reporting start, progress, finish or error to a listener looked up by key. compress checks that
 * suitable encoders exist and that the source is worth re-encoding, then builds the pipeline: two
 * extractors on the same file, a surface-fed video encoder, a video decoder rendering to a
 * surface, a buffer-based audio decoder and encoder, and an MP4 muxer. transcode pumps samples
 * through that pipeline in one polling loop and starts the muxer only once both encoders have
 * reported their output formats. updateProgress turns the written presentation times into a
 * percentage. cancel may be called from another thread and is polled throughout the loop.
 */
package com.elvavo.elvavo.camera.videocompress;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.view.Surface;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VideoTranscoder
{
    private static final String TAG = "VideoTranscoder";

    /**
     * Target output width in pixels; compress swaps it with mHeight in place for quarter-turn
     * rotations, so the field holds the swapped value afterwards.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Target video bitrate in bits per second, written as the encoder's KEY_BIT_RATE and also used
     * as the threshold below which the source is left uncompressed.
     */
    private int mBitrate = 0;

    /**
     * Last percentage reported to the listener; updateProgress only posts when a new value is
     * larger, so reports never go down or repeat.
     */
    private int mProgress;
    /**
     * Used here only to decide whether width and height are swapped and for logging; it is not
     * applied to the frames in this class.
     */
    private int mRotationAngle;

    /**
     * Presentation time of the last video sample written to the muxer, set to the full video
     * duration at end of stream so progress can reach 100.
     */
    private long mVideoPresentationTimeUs;
    private long mAudioPresentationTimeUs;

    private String mInputPath;
    private String mOutputPath;
    private String mListenerKey;
    /**
     * Atomic so cancel can be called from another thread while transcode polls it on the working
     * thread.
     */
    private AtomicBoolean mCancelled;

    /**
     * Held weakly so this transcoder does not keep the listener map alive; every callback re-reads
     * it and looks the listener up by mListenerKey.
     */
    private WeakReference<Map<String, VideoCompressor.VideoCompressListener>> mListenersRef;

    /**
     * Read from the source track formats; they stay 0 when the key is missing, which makes
     * updateProgress skip reporting if both are missing.
     */
    private long mVideoDurationUs;
    private long mAudioDurationUs;

    // Original video codecs can be unsupported.
    // If video contains traces of this codec, don't compress
    private static List<String> mUnsupportedMimeTypes = new ArrayList<String>() {{
        // Matched as a substring of each track's MIME type, so a track of type "video/mp4v-es"
        // counts as unsupported.
        add("mp4v-es"); // Unsupported mp4 video codec.
    }};

    /**
     * width, height and bitrate describe the output; rotationAngle in degrees only drives the
     * width/height swap; nothing is opened until compress runs.
     */
    public VideoTranscoder(String listenerKey, int width, int height, int rotationAngle, int bitrate, String inputPath, String outputPath) {
        mListenerKey = listenerKey;
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mOutputPath = outputPath;
        mInputPath = inputPath;
        mRotationAngle = rotationAngle;

        // Starts not cancelled; there is no way to reset it, so a cancelled instance stays
        // cancelled.
        mCancelled = new AtomicBoolean(false);
    }

    /**
     * Must be called before compress for any callback to be posted; with no map set, compress runs
     * silently.
     */
    public void setListeners(Map<String, VideoCompressor.VideoCompressListener> listeners) {
        mListenersRef = new WeakReference<>(listeners);
    }

    /**
     * Only sets the flag; transcode notices it at its next check, returns false, and compress then
     * releases everything and posts the error callback.
     */
    public void cancel() {
        mCancelled.set(true);
    }

    /**
     * Runs synchronously on the calling thread and returns true only when transcode drains both
     * encoders to end of stream; callbacks are posted through ElvavoServiceExecutor rather than
     * called directly.
     */
    public boolean compress() {

        Log.debug(TAG, "compress() started");
        // The started callback is posted before any checks, so early returns below can follow it
        // without a finished or error callback.
        if(mListenersRef != null && mListenersRef.get() != null){
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is looked up when the posted task runs, not now, so a listener
                    // removed in between is simply not called.
                    VideoCompressor.VideoCompressListener listener = mListenersRef.get().get(mListenerKey);
                    if (listener != null) {
                        listener.onCompressStarted(mListenerKey);
                    }
                }
            });
        }

        Log.debug("mRotationAngle: "+mRotationAngle);

        MediaExtractor videoExtractor = null;
        MediaCodec videoDecoder = null;
        MediaCodec videoEncoder = null;
        MediaExtractor audioExtractor = null;
        MediaCodec audioDecoder = null;
        MediaCodec audioEncoder = null;
        MediaMuxer muxer = null;
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        // Assigned only in the try and catch; the early returns inside the try leave the method
        // before it is read.
        boolean returnValue;

        // Find encoders for audio and video
        MediaCodecInfo videoCodecInfo = findEncoderInfo(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Returns before any extractor or codec exists, so nothing needs releasing here.
        if (videoCodecInfo == null) {
            Log.warn("videoCodecInfo is null");
            return false;
        }

        MediaCodecInfo audioCodecInfo = findEncoderInfo(MediaFormat.MIMETYPE_AUDIO_AAC);
        if (audioCodecInfo == null) {
            Log.warn("audioCodecInfo is null");
            return false;
        }

        try {
            // This extractor will be restricted to the video track by selectVideoTrack, after
            // being used to scan every track.
            videoExtractor = createExtractor(mInputPath);

            // Returning here still runs the finally block, which releases this extractor, but
            // skips the callbacks after it.
            if (hasUnsupportedTrack(videoExtractor)) {
                // One of the tracks has unsupported format. We can't compress.
                Log.debug("Unsupported type. Don't compress");
                return false;
            }

            // If we are going to rotate video, we need to swap width and height
            if ((mRotationAngle == 90) || (mRotationAngle == -90) ||
                    (mRotationAngle == 270) || (mRotationAngle == -270)) {
                // For example, a 1280x720 target with rotationAngle 90 becomes 720x1280 before the
                // output format is built.
                int temp = mWidth;
                mWidth = mHeight;
                mHeight = temp;
            }

            Log.debug("mWidth: "+mWidth);
            Log.debug("mHeight: "+mHeight);
            // Selecting the track makes readSampleData on this extractor return only video
            // samples.
            int videoTrackIndex = selectVideoTrack(videoExtractor);
            MediaFormat inputVideoFormat = videoExtractor.getTrackFormat(videoTrackIndex);

            MediaFormat outputVideoFormat =
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);

            // Used when the source track has no KEY_FRAME_RATE; getInteger throws for a missing
            // key, which the catch absorbs.
            int originalFrameRate = 18;
            try {
                originalFrameRate = inputVideoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                Log.warn("Can't read framerate of original video");
            }

            Log.debug(TAG, "Apply original framerate " + originalFrameRate + " to outputVideoFormat");
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, originalFrameRate);

            // Trying to get original video bitrate. If the original video already has a lower
            // bitrate, don't compress.
            int bitrateNumeric = 0;
            // A missing bitrate ends compression, but a value that fails to parse is caught below
            // and leaves bitrateNumeric at 0, which lets compression go ahead.
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(mInputPath);
                    String bitrate = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    if (bitrate == null) {
                        Log.warn(TAG, "original video bitrate is null. Since we can't guarantee we will apply a lower bitrate than original, exit");
                        // Returns through both finally blocks, so the retriever and the video
                        // extractor are released, but no finished or error callback is posted.
                        return false;
                    }
                    // Integer.valueOf throws NumberFormatException on a non-numeric string, which
                    // lands in the outer catch.
                    bitrateNumeric = Integer.valueOf(bitrate);
                } finally {
                    retriever.release();
                }
            } catch (Exception e) {
                Log.warn(TAG, "Can't read bitrate from original video file");
            }

            Log.debug(TAG, "bitrateNumeric:  " + bitrateNumeric);
            // For example, a source at 1,500,000 bps with a 2,000,000 bps target returns false; a
            // source at 8,000,000 bps, or one whose bitrate could not be parsed, continues.
            if ((bitrateNumeric > 0) && (bitrateNumeric < mBitrate)) {
                return false;
            }

            Log.debug(TAG, "Apply bitrate " + mBitrate + " to outputVideoFormat");
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);

            // The encoder takes its input from a surface, whatever the source's color format.
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // KEY_I_FRAME_INTERVAL is in seconds, so a sync frame is requested every 20 seconds of
            // video.
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 20);

            AtomicReference<Surface> inputSurfaceReference = new AtomicReference<>();
            // The encoder's input surface can only be created between configure and start, so
            // createEncoder hands it back through the AtomicReference.
            videoEncoder = createEncoder(videoCodecInfo, outputVideoFormat, inputSurfaceReference);
            inputSurface = new InputSurface(inputSurfaceReference.get());
            // Made current on this thread before the output surface and decoder are set up, and it
            // stays current for the drawing done in transcode on the same thread.
            inputSurface.makeCurrent();

            outputSurface = new OutputSurface();
            // The decoder renders into the output surface, so decoded video never passes through
            // byte buffers here.
            videoDecoder = createDecoder(inputVideoFormat, outputSurface.getSurface());


            // A second extractor on the same file lets audio be read independently of video, since
            // each extractor keeps its own read position for its selected track.
            audioExtractor = createExtractor(mInputPath);
            int audioTrackIndex = selectAudioTrack(audioExtractor);

            MediaFormat inputAudioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            if (inputAudioFormat == null) {
                inputAudioFormat = audioExtractor.getTrackFormat(0);
            }

            // Fallbacks for keys the source audio track lacks: 128 * 1024 = 131072 bps, 44100 Hz
            // and 2 channels.
            int bitrateOriginalAudio = 128 * 1024;
            int sampleRateOriginalAudio = 44100;
            int channelCountOriginalAudio = 2;

            try {
                bitrateOriginalAudio = inputAudioFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                Log.debug(TAG, "bitrateOriginalAudio: " + bitrateOriginalAudio);
            } catch (Exception e) {
                Log.warn(TAG, "Can't read audio bitrate");
            }

            try {
                sampleRateOriginalAudio = inputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                Log.debug(TAG, "sampleRateOriginalAudio: " + sampleRateOriginalAudio);
            } catch (Exception e) {
                Log.warn(TAG, "Can't read audio samplerate");
            }

            try {
                channelCountOriginalAudio = inputAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                Log.debug(TAG, "channelCount original audio:  " + channelCountOriginalAudio);
            } catch (Exception e) {
                Log.debug(TAG, "Can't read audio channel count");
            }

            // Get original video duration
            try {
                // getLong throws when KEY_DURATION is absent, leaving the field at 0, which
                // reduces the weight of this track in updateProgress.
                mVideoDurationUs = inputVideoFormat.getLong(MediaFormat.KEY_DURATION);
                Log.debug(TAG, "original video duration:  " + mVideoDurationUs);
            } catch (Exception e) {
                Log.debug(TAG, "Can't read video duration");
            }

            // Get original audio duration
            try {
                mAudioDurationUs = inputAudioFormat.getLong(MediaFormat.KEY_DURATION);
                Log.debug(TAG, "original audio duration:  " + mAudioDurationUs);
            } catch (Exception e) {
                Log.debug(TAG, "Can't read audio duration");
            }

            // The audio is re-encoded as AAC-LC with the source's sample rate, channel count and
            // bitrate, so only the video is meant to shrink.
            MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRateOriginalAudio,
                    channelCountOriginalAudio);

            outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateOriginalAudio);
            outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            // The audio encoder gets plain byte buffers as input, unlike the video encoder, and is
            // fed by copying decoder output in transcode.
            audioEncoder = createAudioEncoder(audioCodecInfo, outputAudioFormat);
            audioDecoder = createAudioDecoder(inputAudioFormat);

            // Creating the muxer opens the output path; tracks are added later in transcode once
            // the encoders report their formats.
            muxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // All codecs are already started; transcode never stops or releases them, which the
            // finally block does.
            returnValue = transcode(videoExtractor, audioExtractor,
                    videoDecoder, videoEncoder, audioDecoder, audioEncoder, muxer, inputSurface, outputSurface);

            Log.debug(TAG, "return "+returnValue);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
            StackTraceElement[] elements = e.getStackTrace();
            for (StackTraceElement element : elements) {
                Log.error(element.toString());
            }
            // Any exception from setup or transcode ends here, so the method reports failure
            // instead of throwing.
            returnValue = false;
        } finally {//Release extractors

            // Each resource is released in its own try so one failing release does not keep the
            // others from running.
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception e) {
                    Log.warn("Exception releasing videoExtractor: " + e.toString());
                }
            }

            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception e) {
                    Log.warn("Exception releasing audioExtractor: " + e.toString());
                }
            }

            if (videoDecoder != null) {
                try {
                    videoDecoder.stop();
                    videoDecoder.release();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing videoDecoder");
                }
            }

            if (outputSurface != null) {
                try {
                    outputSurface.release();
                } catch (Exception e) {
                    Log.warn("Exception releasing outputsurface");
                }
            }

            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                    videoEncoder.release();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing videoEncoder");
                }
            }

            if (audioDecoder != null) {
                try {
                    audioDecoder.stop();
                    audioDecoder.release();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing audioDecoder");
                }
            }

            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                    audioEncoder.release();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing audioEncoder");
                }
            }

            // stop and release have separate tries so release still runs when stop throws, for
            // example when the muxer was never started.
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing muxer");
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    Log.warn("Exception stopping or releasing muxer");
                }
            }

            if(inputSurface != null){
                try{
                    inputSurface.release();
                }catch (Exception e){
                    Log.warn("Exception releasing inputSurface");
                }
            }

            //End release extractors
        }

        // Runs only when the try finished without returning early; a false result from
        // cancellation, exceptions or transcode reaches the error callback.
        if(mListenersRef != null && mListenersRef.get() != null) {
            if (returnValue) {
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoCompressor.VideoCompressListener listener = mListenersRef.get().get(mListenerKey);
                        if (listener != null) {
                            listener.onCompressFinished(mListenerKey);
                        }
                    }
                });
            } else {
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoCompressor.VideoCompressListener listener = mListenersRef.get().get(mListenerKey);
                        if (listener != null) {
                            listener.onCompressError(mListenerKey, "Check logs output");
                        }
                    }
                });
            }
        }

        // true means the output file was fully written; false covers missing encoders, unsupported
        // or low-bitrate sources, cancellation and errors.
        return returnValue;
    }


    /**
     * Drives all four codecs in one polling loop: each pass feeds one sample per extractor,
     * handles one decoder output per track, and drains one encoder output per track, each wait
     * bounded at 10 ms. The muxer must have both tracks added before it starts and writes, so each
     * track pauses once its encoder format is known until the other's is too.
     */
    private boolean transcode(MediaExtractor videoExtractor, MediaExtractor audioExtractor,
                              MediaCodec videoDecoder, MediaCodec videoEncoder,
                              MediaCodec audioDecoder, MediaCodec audioEncoder,
                              MediaMuxer muxer, InputSurface inputSurface ,OutputSurface outputSurface) {


        //--------------------------------
        // Video and audio codec buffers
        //--------------------------------

        ByteBuffer[] videoDecoderInputBuffers = videoDecoder.getInputBuffers();
        // These are the legacy buffer arrays indexed by the buffer index that dequeue calls
        // return; the output arrays are refetched on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo videoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo videoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

        ByteBuffer[] audioDecoderInputBuffers = audioDecoder.getInputBuffers();
        ByteBuffer[] audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
        ByteBuffer[] audioEncoderInputBuffers = audioEncoder.getInputBuffers();
        ByteBuffer[] audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
        MediaCodec.BufferInfo audioDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo audioEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

        // Despite their names, these end up holding the encoders' output formats, assigned on
        // INFO_OUTPUT_FORMAT_CHANGED and passed to muxer.addTrack.
        MediaFormat videoDecoderOutputFormat = null;
        MediaFormat audioDecoderOutputFormat = null;

        // Last audio presentation time passed to the muxer, used to keep audio timestamps
        // increasing; 0 means none has been seen yet.
        long lastPTS = 0;
        boolean videoExtractorDone = false;
        boolean audioExtractorDone = false;

        // Index of a decoded audio buffer waiting to be copied into the encoder, or -1 when none
        // is pending; at most one is held at a time.
        int pendingAudioDecoderOutputBufferIndex = -1;
        // Becomes true once the muxer is started; before that each track runs only until its
        // encoder format is known.
        boolean muxing = false;
        boolean audioDecoderDone = false;
        boolean videoDecoderDone = false;
        boolean audioEncoderDone = false;
        boolean videoEncoderDone = false;

        // Muxer track indices returned by addTrack; they are -1 until muxing is true, which the
        // gating keeps writes from happening before.
        int receivedVideoEncoderFormatIndex = -1;
        int receivedAudioEncoderFormatIndex = -1;

        // Ends only when both encoders have emitted end of stream; cancellation and exceptions are
        // the other ways out.
        while (!videoEncoderDone || !audioEncoderDone) {

            // Cancellation is checked at the top of each pass and again before each stage so a
            // stop request is seen within one blocking wait.
            if (mCancelled.get())
                return false;

            // Each track is only processed until its encoder output format is known,
            // then it waits until the muxer has been started.
            if((!videoExtractorDone) && ((videoDecoderOutputFormat == null) || muxing)){

                // Extract video from file and feed to decoder.

                if (mCancelled.get())
                    return false;

                // The timeout is 10000 us, that is 10 ms; -1 means no input buffer was free yet
                // and the sample is read on a later pass.
                int decoderInputBufferIndex = videoDecoder.dequeueInputBuffer(10000);
                if (decoderInputBufferIndex != -1) {

                    ByteBuffer decoderInputBuffer = videoDecoderInputBuffers[decoderInputBufferIndex];

                    // A negative size means the selected track has no more samples, which is
                    // turned into end of stream below.
                    int chunkSize = videoExtractor.readSampleData(decoderInputBuffer, 0);
                    long presentationTimeUs = videoExtractor.getSampleTime();

                    if (chunkSize >= 0) {
                        videoDecoder.queueInputBuffer(decoderInputBufferIndex,
                                0,
                                chunkSize,
                                presentationTimeUs,
                                videoExtractor.getSampleFlags());
                    }


                    // When no sample is left, end of stream is sent to the decoder.
                    videoExtractorDone = chunkSize < 0;
                    // Advancing after the last sample is harmless; the extractor just stays at the
                    // end.
                    videoExtractor.advance();
                    if (videoExtractorDone) {

                        // The same buffer index is reused for end of stream because nothing was
                        // queued into it when chunkSize was negative.
                        videoDecoder.queueInputBuffer(decoderInputBufferIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Log.info(TAG, "videoExtractor: done");
                    }
                }
            }

            // Same feeding steps as for video, using the audio extractor and audio decoder.
            if((!audioExtractorDone) && ((audioDecoderOutputFormat == null) || muxing)){

                if (mCancelled.get())
                    return false;

                int decoderInputBufferIndex = audioDecoder.dequeueInputBuffer(10000);
                if (decoderInputBufferIndex != -1) {

                    ByteBuffer decoderInputBuffer = audioDecoderInputBuffers[decoderInputBufferIndex];

                    int chunkSize = audioExtractor.readSampleData(decoderInputBuffer, 0);
                    long presentationTimeUs = audioExtractor.getSampleTime();

                    if (chunkSize >= 0) {
                        audioDecoder.queueInputBuffer(decoderInputBufferIndex,
                                0,
                                chunkSize,
                                presentationTimeUs,
                                audioExtractor.getSampleFlags());
                    }

                    // Once set, this branch never runs again, so end of stream is queued to the
                    // audio decoder once.
                    audioExtractorDone = chunkSize < 0;
                    audioExtractor.advance();
                    if (audioExtractorDone) {
                        audioDecoder.queueInputBuffer(decoderInputBufferIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Log.info(TAG, "audioExtractor: done");
                    }
                }
            }

            //----------------------------------------------------

            if ((!videoDecoderDone) && ((videoDecoderOutputFormat == null) || muxing)) {

                if (mCancelled.get())
                    return false;

                int decoderOutputBufferIndex =
                        videoDecoder.dequeueOutputBuffer(videoDecoderOutputBufferInfo, 10000);
                // Buffer and format change notices are ignored here because video output goes to
                // the surface and no output buffer is read.
                if (decoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER &&
                        decoderOutputBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED &&
                        decoderOutputBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    // Each frame of video is processed here and added to the encoder
                    if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data carries no picture, so it is released without
                        // rendering.
                        videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                    } else {
                        // Only buffers with data are rendered; releasing with true sends the frame
                        // to the output surface.
                        boolean render = videoDecoderOutputBufferInfo.size != 0;
                        videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, render);
                        if (render) {
                            // Waits for the rendered frame to reach the output surface, then draws
                            // it into the encoder's input surface that was made current in
                            // compress.
                            outputSurface.awaitNewImage();
                            outputSurface.drawImage();
                            // The surface wants nanoseconds, so a frame at 33,366 us is stamped
                            // 33,366,000 ns.
                            inputSurface.setPresentationTime(videoDecoderOutputBufferInfo.presentationTimeUs * 1000);
                            inputSurface.swapBuffers();
                        }
                        if ((videoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // A surface-fed encoder cannot receive an end-of-stream buffer, so end
                            // of stream is signalled on its input surface instead.
                            videoEncoder.signalEndOfInputStream();
                            videoDecoderDone = true;
                            Log.info(TAG, "videoDecoder: done");
                        }
                    }
                }
            }

            //-------------------------------
            // Audio decoder
            //-------------------------------

            if ((!audioDecoderDone) && (pendingAudioDecoderOutputBufferIndex == -1) &&
                    ((audioDecoderOutputFormat == null) || muxing)) {

                if (mCancelled.get())
                    return false;

                // No new decoder output is taken while an earlier one is still pending, so decoded
                // audio is never dropped or reordered.
                int decoderOutputBufferIndex =
                        audioDecoder.dequeueOutputBuffer(audioDecoderOutputBufferInfo, 10000);
                if (decoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

                    if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The decoder's output array is refetched so that later pending indices
                        // point at the current buffers.
                        audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                    } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Not expected
                    } else {

                        if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            audioDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                        } else {
                            // The buffer is kept, not released, until an encoder input buffer can
                            // take its contents below.
                            pendingAudioDecoderOutputBufferIndex = decoderOutputBufferIndex;
                        }
                    }
                }
            }

            // The pending buffer is copied on the same pass it was dequeued, since its BufferInfo
            // is read again here.
            if (pendingAudioDecoderOutputBufferIndex != -1) {

                if (mCancelled.get())
                    return false;

                // Feed to audio encoder here.
                int encoderInputBufferIndex;
                // Read from the shared BufferInfo, which holds the data of the pending buffer
                // because no new decoder output was dequeued since.
                int sampleSize = audioDecoderOutputBufferInfo.size;
                long presentationTimeUs = audioDecoderOutputBufferInfo.presentationTimeUs;

                // Blocks in 10 ms steps until the encoder frees an input buffer; cancellation is
                // not checked inside this wait.
                do {
                    encoderInputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
                } while (encoderInputBufferIndex == -1);

                // Copy audio from AudioDecoder to AudioEncoder.
                ByteBuffer encoderInputBuffer = audioEncoderInputBuffers[encoderInputBufferIndex];

                //----------------------------------
                // If audio decoder will send EOS, audio encoder needs to as well.
                //----------------------------------
                if (sampleSize <= 0) {
                    // An empty decoder buffer is treated as end of stream, so the encoder is told
                    // to finish even if the decoder did not set the flag.
                    audioDecoderOutputBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                if (sampleSize > 0) {
                    // A duplicate shares the bytes but has its own position and limit, so setting
                    // them does not disturb the decoder's buffer.
                    ByteBuffer decoderOutputBuffer =
                            audioDecoderOutputBuffers[pendingAudioDecoderOutputBufferIndex].duplicate();
                    ((Buffer) decoderOutputBuffer).position(audioDecoderOutputBufferInfo.offset);
                    ((Buffer) decoderOutputBuffer).limit(audioDecoderOutputBufferInfo.offset + sampleSize);
                    ((Buffer) encoderInputBuffer).clear();
                    // Copies exactly the decoded bytes: for offset 0 and size 4096, bytes 0 to
                    // 4095 go into the encoder buffer from its start.
                    encoderInputBuffer.put(decoderOutputBuffer);

                    // The decoder's flags are passed on, so an end-of-stream flag on a buffer with
                    // data also ends the encoder's input.
                    audioEncoder.queueInputBuffer(
                            encoderInputBufferIndex,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            audioDecoderOutputBufferInfo.flags);
                } else {
                    // With nothing to copy, an empty buffer carrying the end-of-stream flag is
                    // queued so the encoder can drain.
                    audioEncoder.queueInputBuffer(
                            encoderInputBufferIndex,
                            0,
                            0,
                            0,
                            audioDecoderOutputBufferInfo.flags);
                }

                // Only now can the decoder buffer be returned, after its bytes were copied.
                audioDecoder.releaseOutputBuffer(pendingAudioDecoderOutputBufferIndex, false);
                pendingAudioDecoderOutputBufferIndex = -1;

                // After this the audio decoder branch stops, and the loop waits for the audio
                // encoder to drain.
                if ((audioDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioDecoderDone = true;
                    Log.info(TAG, "audioDecoder: done");
                }
            }

            // Extract video from encoder and feed to muxer.
            if (!videoEncoderDone && ((videoDecoderOutputFormat == null) || muxing)) {

                if (mCancelled.get())
                    return false;

                // Output is taken even before muxing starts so the format change can arrive; data
                // buffers only come after it, by which time the gating waits for muxing.
                int encoderOutputBufferIndex =
                        videoEncoder.dequeueOutputBuffer(videoEncoderOutputBufferInfo, 10000);
                if (encoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

                    if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        videoEncoderOutputBuffers = videoEncoder.getOutputBuffers();
                    } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Storing the format pauses this track's stages until the audio format is
                        // also known and the muxer starts.
                        videoDecoderOutputFormat = videoEncoder.getOutputFormat();
                    } else {

                        // Codec config is dropped here because the muxer gets it from the format
                        // passed to addTrack.
                        if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                            videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        } else {
                            // End-of-stream buffers can be empty, so only buffers with data are
                            // written.
                            if (videoEncoderOutputBufferInfo.size != 0) {

                                // Write encoded sample to the muxer
                                muxer.writeSampleData(receivedVideoEncoderFormatIndex,
                                        videoEncoderOutputBuffers[encoderOutputBufferIndex], videoEncoderOutputBufferInfo);

                                // Recorded for updateProgress as how far the video track has been
                                // written.
                                mVideoPresentationTimeUs = videoEncoderOutputBufferInfo.presentationTimeUs;
                            }

                            if ((videoEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                                // Forces this track's share to its full length so progress can
                                // reach 100 even if the last timestamp falls short of the
                                // duration.
                                mVideoPresentationTimeUs = mVideoDurationUs;
                                videoEncoderDone = true;
                                Log.info(TAG, "videoEncoder: done");
                            }

                            videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);

                            // Called for every data or end-of-stream buffer, but posts only when
                            // the percentage rises.
                            updateProgress();
                        }
                    }
                }
            }

            // Extract audio from encoder and feed to muxer.
            if (!audioEncoderDone && ((audioDecoderOutputFormat == null) || muxing)) {

                if (mCancelled.get())
                    return false;

                // Mirrors the video drain, with a timestamp adjustment added before writing.
                int encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(audioEncoderOutputBufferInfo,
                        10 * 1000);
                if (encoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
                    } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Storing the audio encoder format releases the muxer start check once the
                        // video format is known too.
                        audioDecoderOutputFormat = audioEncoder.getOutputFormat();
                    } else {

                        if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                            audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                        } else {

                            // Keep audio timestamps increasing
                            if(lastPTS == 0) {
                                // The first nonzero timestamp seeds lastPTS; while it stays 0 this
                                // branch is taken again.
                                lastPTS = audioEncoderOutputBufferInfo.presentationTimeUs;
                            }
                            else{
                                if(lastPTS > audioEncoderOutputBufferInfo.presentationTimeUs) {
                                    // A backwards step is nudged forward: after 46,439 us an
                                    // incoming 46,000 us is written as 46,440 us.
                                    audioEncoderOutputBufferInfo.presentationTimeUs = lastPTS+1;
                                }

                                lastPTS = audioEncoderOutputBufferInfo.presentationTimeUs;
                            }

                            // Only buffers with data are written, but the adjusted timestamp is
                            // still recorded in lastPTS.
                            if( audioEncoderOutputBufferInfo.size != 0){

                                // Write encoded sample to the muxer
                                muxer.writeSampleData(receivedAudioEncoderFormatIndex,
                                        audioEncoderOutputBuffers[encoderOutputBufferIndex], audioEncoderOutputBufferInfo);

                                mAudioPresentationTimeUs = audioEncoderOutputBufferInfo.presentationTimeUs;
                            }


                            if ((audioEncoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                                // As for video, the audio share is set to its full duration at end
                                // of stream.
                                mAudioPresentationTimeUs = mAudioDurationUs;

                                audioEncoderDone = true;
                                Log.info(TAG, "audioEncoder: done");
                            }

                            audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                            updateProgress();

                        }
                    }
                }
            }

            // Both tracks are added in one place right before start, because a started muxer
            // accepts no new tracks.
            if (!muxing && audioDecoderOutputFormat != null && videoDecoderOutputFormat != null) {

                if (mCancelled.get())
                    return false;

                // Video is added first and audio second; the returned indices are what the writes
                // above pass to writeSampleData.
                receivedVideoEncoderFormatIndex = muxer.addTrack(videoDecoderOutputFormat);
                receivedAudioEncoderFormatIndex = muxer.addTrack(audioDecoderOutputFormat);

                muxer.start();
                muxing = true;

                Log.info(TAG, "muxer: start");
            }
        }

        // Reached only after both encoders reported end of stream, so both tracks are complete.
        return true;
    }

    /**
     * Computes progress as the written time of both tracks over their combined duration and posts
     * it when it grows.
     */
    private void updateProgress() {
        long pTime = mVideoPresentationTimeUs + mAudioPresentationTimeUs;
        long max = mVideoDurationUs + mAudioDurationUs;
        // Avoids dividing by zero when neither duration could be read, in which case no progress
        // is ever reported.
        if (max == 0) {
            return;
        }

        // For example, video at 5,000,000 of 10,000,000 us and audio at 4,000,000 of 10,000,000 us
        // gives 9,000,000 * 100 / 20,000,000 = 45.
        long progress = (pTime * 100) / max;
        // Keeps reports strictly rising, so repeated updates with the same percentage post
        // nothing.
        if(progress > mProgress){
            Log.verbose(TAG, String.format(Locale.ENGLISH,"compression progress: %d / %d, %d%%", pTime, max, progress));
            mProgress = (int)progress;

            if(mListenersRef != null && mListenersRef.get() != null){
                // The posted task reads mProgress when it runs, which may already be a later value
                // than the one that caused the post.
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {

                        VideoCompressor.VideoCompressListener listener = mListenersRef.get().get(mListenerKey);
                        if(listener != null){
                            listener.onCompressProgress(mListenerKey, mProgress);
                        }
                    }
                });
            }
        }
    }

    /**
     * Scans every track of the file, not just the ones that will be transcoded, and reports true
     * if any MIME type contains a listed entry.
     */
    private boolean hasUnsupportedTrack(MediaExtractor videoExtractor) {
        boolean hasUnsupportedTrack = false;
        for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
            MediaFormat format = videoExtractor.getTrackFormat(i);
            String selectedMimeType = getMimeType(format);
            Log.debug("MimeType: "+selectedMimeType);
            if (!TextUtils.isEmpty(selectedMimeType)) {
                for (String unsupportedMimeType : mUnsupportedMimeTypes) {
                    // Does not break out, so all tracks and entries are checked even after a
                    // match; the result is the same.
                    if (selectedMimeType.contains(unsupportedMimeType)) {
                        hasUnsupportedTrack = true;
                    }
                }
            }
        }
        return hasUnsupportedTrack;
    }


    /**
     * Returns the first encoder in MediaCodecList order that lists the MIME type, compared without
     * case, or null when none does.
     */
    private MediaCodecInfo findEncoderInfo(String mime) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {

                // A codec can list several types, so each is checked.
                if (type.equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Picks the first track whose MIME type starts with "video/" and selects it on the extractor
     * so reads return only that track; returns -1 if none.
     */
    private int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isVideoFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        // No track was selected in this case.
        return -1;
    }

    /**
     * Same as selectVideoTrack for the first "audio/" track, used on the second extractor so audio
     * reads are separate.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);

                return i;
            }
        }
        return -1;
    }

    /**
     * Prefix check on the track MIME type, for example "video/avc" matches.
     */
    private boolean isVideoFormat(MediaFormat format) {
        return getMimeType(format).startsWith("video/");
    }

    private boolean isAudioFormat(MediaFormat format) {
        return getMimeType(format).startsWith("audio/");
    }

    /**
     * Reads KEY_MIME from the format; the callers above use its value directly.
     */
    private String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * setDataSource opens the file and throws IOException if it cannot be read.
     */
    private MediaExtractor createExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor;
    }

    /**
     * Configures the decoder to render into the given surface, so output buffers carry no readable
     * pixels and are only released with a render flag.
     */
    private MediaCodec createDecoder(MediaFormat inputFormat, Surface surface) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(getMimeType(inputFormat));
        codec.configure(inputFormat, surface, null, 0);
        codec.start();
        return codec;
    }

    /**
     * Creates the codec by the exact name found by findEncoderInfo, not by type, so it is the same
     * encoder that was checked.
     */
    private MediaCodec createEncoder(MediaCodecInfo codecInfo, MediaFormat format,
                                     AtomicReference<Surface> surfaceReference) throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(codecInfo.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start; it is handed out
        // through the reference because the method returns the codec.
        surfaceReference.set(codec.createInputSurface());
        codec.start();
        return codec;
    }

    /**
     * Configured without a surface, so decoded audio is delivered in output byte buffers that
     * transcode copies.
     */
    private MediaCodec createAudioDecoder(MediaFormat inputFormat) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(getMimeType(inputFormat));
        codec.configure(inputFormat, null, null, 0);
        codec.start();
        return codec;
    }

    /**
     * Configured for encoding with byte-buffer input, unlike the video encoder, which takes frames
     * from a surface.
     */
    private MediaCodec createAudioEncoder(MediaCodecInfo codecInfo, MediaFormat format) throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(codecInfo.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

}
