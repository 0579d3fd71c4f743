/*
 * Records microphone audio as AAC through MediaRecorder. startWithConfig() checks storage and the
 * recording flag, builds a recorder if none exists, and prepares and starts it. After a non-IO
 * failure it retries with the alternative settings until AudioUtils reports that every setting has
 * been tried. stopRecorder() detaches the recorder and stops it on the service executor, where it
 * may first sleep, deletes the file if stop fails, clears the recording flag and calls notifyAll
 * for the waiter in takeOutputFile(). getVoiceLevel() smooths the recorder's peak amplitude for
 * the meter.
 */
package com.elvavo.elvavo.utils.media.audio;

import android.media.MediaRecorder;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.io.IOException;

public class AudioRecorderAcc extends AudioRecorder {
    private static final String TAG = AudioRecorderAcc.class.getSimpleName();

    /**
     * The last smoothed level; start resets it to 0 so a new recording does not begin from an old
     * value.
     */
    private double voiceLevel = 0;
    private MediaRecorder mediaRecorder = null;

    @Override
    synchronized protected AudioErrorCode startRecorder() {
        return startWithConfig(false);
    }

    protected synchronized AudioErrorCode startWithConfig(boolean useAlternative) {
        // The storage check comes first, so missing storage reports E_NOSDCARD even during a
        // recording.
        if (!AudioUtils.isStorageAvailable()) {
            return AudioErrorCode.E_NOSDCARD;
        }

        if (recording) {
            return AudioErrorCode.E_STATE_RECODING;
        } else {
            try {
                // stopRecorder sets this field to null, so each start after a stop builds a fresh
                // recorder and a fresh output file.
                if (mediaRecorder == null) {
                    configureRecorder(useAlternative);
                }

                mediaRecorder.prepare();
                mediaRecorder.start();
                recording = true;
                voiceLevel = 0;

                return AudioErrorCode.SUCCESS;
            } catch (IOException e) {
                Log.error("IO Error on create audio recorder", e);
                // An IO failure is not retried; the recorder is released and set to null so the
                // next start configures a new one.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;

                return AudioErrorCode.E_UNKOWN;
            } catch (Exception e) {
                e.printStackTrace();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;

                // Each retry uses the alternative settings. The recursion ends only when
                // AudioUtils reports that all settings have been tried.
                if (!AudioUtils.isAllConfigurationsTried()) {
                    return startWithConfig(true);
                }

                Log.error("All audio settings have been tried. No way to record audio");

                return AudioErrorCode.E_UNKOWN;
            }
        }
    }

    @Override
    synchronized protected void stopRecorder(final long delay) {
        if (mediaRecorder != null) {
            // The recorder and file are copied, and the field is set to null under the lock, so a
            // later start cannot reuse a recorder that is being stopped. recording stays true
            // until the background job ends.
            final MediaRecorder cachedRecorder = mediaRecorder;
            final File cachedFile = outputFile;
            mediaRecorder = null;

            ElvavoServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // The delay comes from AudioRecorder.stop: 0 for recordings under one second,
                    // otherwise 500 ms.
                    if (delay > 0) {
                        Log.debug("slow stopRecord: " + delay);

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                    }

                    Log.debug("stopRecord");

                    try {
                        cachedRecorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (AudioRecorderAcc.this) {
                            // The file is deleted only if it is still the current output, so a
                            // newer recording's file is never touched. takeOutputFile then returns
                            // null.
                            if (outputFile == cachedFile) {
                                FileUtil.deleteFile(cachedFile);
                                outputFile = null;
                            }
                        }
                    }

                    cachedRecorder.reset();
                    cachedRecorder.release();

                    // The flag is cleared before notifyAll, so the thread waiting in
                    // takeOutputFile sees recording == false when it wakes.
                    recording = false;

                    synchronized (AudioRecorderAcc.this) {
                        AudioRecorderAcc.this.notifyAll();
                    }

                    Log.debug("File size: " + FileUtil.getFileSize(cachedFile));
                }
            });
        }
    }

    /**
     * Source, output format and encoder are set in the order MediaRecorder requires, before the
     * output file and before prepare(). The recorder is assigned to the field early, so the catch
     * blocks in startWithConfig can release it if a later step throws.
     */
    private void configureRecorder(boolean alternate) {
        AudioUtils.AudioRecorderConfiguration configuration = AudioUtils.buildRecorderConfiguration(alternate);
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Preferred settings are 2 channels, 64 * 1024 = 65,536 bps and 44,100 Hz. Configuration
        // values are used on the alternative retry, or if a setter throws.
        try {
            mediaRecorder.setAudioChannels(alternate ? configuration.channelCount : 2);
        } catch (Exception e) {
            mediaRecorder.setAudioChannels(configuration.channelCount);
        }

        try {
            mediaRecorder.setAudioEncodingBitRate(alternate ? configuration.encodingBitRate : 64 * 1024);
        } catch (Exception e) {
            mediaRecorder.setAudioEncodingBitRate(configuration.encodingBitRate);
        }

        try {
            mediaRecorder.setAudioSamplingRate(alternate ? configuration.sampleRate : 44100);
        } catch (Exception e) {
            mediaRecorder.setAudioSamplingRate(configuration.sampleRate);
        }

        mediaRecorder.setMaxDuration(180000);    //3 min

        // On reaching the maximum duration or file size, the recorder stops itself through
        // AudioRecorder.stop() and passes the resulting file, which may be null, to the stop
        // listener.
        mediaRecorder.setOnInfoListener(
                new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                        Log.debug("mMediaRecorder get what: " + what);
                        switch (what) {
                            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                                File recodingFile = stop();
                                if (stopRecordingListener != null) {
                                    stopRecordingListener.onRecordingStopped(recodingFile);
                                }
                                break;
                        }
                    }
                }
        );

        outputFile = AudioUtils.createAudioFile();
        // The file object is created and then its file is deleted, so the recorder writes fresh
        // output to that path.
        FileUtil.deleteFile(outputFile);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
    }

    public double getNormalizedAmplitude() {
        // The field is read once into a local variable, so a stop that sets it to null between the
        // check and the call cannot cause a NullPointerException.
        final MediaRecorder mediaRecorder = this.mediaRecorder;
        if (mediaRecorder != null) {
            double maxAmplitude = mediaRecorder.getMaxAmplitude();
            // Scale the amplitude down by 30
            return maxAmplitude/30.0;
        } else {
            return 0;
        }
    }

    @Override
    public double getVoiceLevel() {
        double voiceLevel = getNormalizedAmplitude();

        // Exponential smoothing gives 60% weight to the new reading and 40% to the previous level.
        // For example, a previous level of 50 and a new reading of 100 give 60 + 20 = 80.
        this.voiceLevel = voiceLevel * 0.6 + this.voiceLevel * 0.4;

        return this.voiceLevel;
    }
}
