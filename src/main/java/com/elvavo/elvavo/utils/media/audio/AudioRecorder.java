/*
 * Base recorder that handles timing, the voice-level meter and handing over the output file, while
 * subclasses run the real recorder. start() calls startRecorder() and, on SUCCESS, starts a meter
 * task that reads getVoiceLevel() every 100 ms and notes the start time. stop() cancels the meter,
 * turns the start time into a duration, asks the subclass to stop with a delay, and then waits in
 * takeOutputFile() until the subclass clears the recording flag and calls notifyAll on this
 * object. Subclasses must set recording and outputFile and notify when they finish stopping.
 */
package com.elvavo.elvavo.utils.media.audio;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.elvavo.Log;

import java.io.File;

public abstract class AudioRecorder {
    /**
     * Results returned by start(); only SUCCESS starts the meter and the timer.
     */
    public static enum AudioErrorCode {
        SUCCESS,
        E_NOSDCARD,
        E_STATE_RECODING,
        E_UNKOWN
    }

    private SoundMeterTask meterTask = null;
    protected File outputFile = null;
    protected boolean recording = false;
    protected AudioRecorderVoiceLevelListener voiceLevelListener = null;
    protected OnStopRecordingListener stopRecordingListener = null;
    /**
     * Holds the start time while recording and the duration in milliseconds after stop(); -1
     * before the first start.
     */
    private long recordTime = -1;

    /**
     * Waits at most once, for up to 5000 ms, for a subclass notifyAll. If recording is still true
     * after that, it returns null. Otherwise it hands over the file and clears the field, so a
     * second call returns null.
     */
    protected File takeOutputFile() {
        if (isRecording()) {
            synchronized (this) {
                try {
                    // wait() releases this object's lock, which lets the subclass's stopping
                    // thread enter its synchronized notifyAll block while stop() is still running.
                    wait(5000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (isRecording()) {
            return null;
        } else {
            File file = outputFile;
            outputFile = null;
            return file;
        }
    }

    public final AudioErrorCode start() {
        // Cancels a meter left over from an earlier start, so at most one meter keeps polling.
        if (meterTask != null) {
            meterTask.cancel(true);
        }

        AudioErrorCode result = startRecorder();

        if (result == AudioErrorCode.SUCCESS) {
            meterTask = new SoundMeterTask();
            meterTask.execute();

            // The time start recording
            recordTime = SystemClock.elapsedRealtime();
        }

        return result;
    }

    public final synchronized File stop() {
        if (meterTask != null) {
            meterTask.cancel(true);
        }

        // Calculate duration of recording
        if (isRecording())
            recordTime = SystemClock.elapsedRealtime() - recordTime;

        // Recordings under one second stop at once; longer ones, for example 2300 ms, get a 500 ms
        // delay before the recorder stops.
        long delay = recordTime < 1000 ? 0 : 500;
        stopRecorder(delay);

        return takeOutputFile();
    }

    public long getRecordDuration() {
        // Returns -1 while recording, since recordTime then holds a start time rather than a
        // duration.
        return isRecording() ? -1: recordTime;
    }

    protected abstract AudioErrorCode startRecorder();

    protected abstract void stopRecorder(long delay);

    public abstract double getVoiceLevel();

    public void setVoiceLevelListener(AudioRecorderVoiceLevelListener listener) {
        voiceLevelListener = listener;
    }

    public void setOnStopRecordingListener(OnStopRecordingListener listener) {
        this.stopRecordingListener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Publishes a reading before each 100 ms sleep, so the first level arrives at once and about
     * 10 arrive per second. The loop ends on an interrupt flag or on the InterruptedException that
     * cancel(true) causes.
     */
    private class SoundMeterTask extends AsyncTask<Void, Double, Void> {
        @Override
        protected void onPreExecute() {
            Log.info("SoundMeterTask start.");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (!Thread.interrupted()) {
                    publishProgress(getVoiceLevel());
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Log.info("SoundMeterTask stop.");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            if (voiceLevelListener != null && values != null && values.length > 0) {
                voiceLevelListener.onVoiceLevel((Double) values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onMeterStopped();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onMeterStopped();
        }

        /**
         * Sends a final level of 0 so the display drops to silence. The field is cleared only if
         * it still points to this task, so an old meter ending late does not clear a newer one.
         */
        private void onMeterStopped() {
            if (voiceLevelListener != null) {
                voiceLevelListener.onVoiceLevel(0);
            }

            if (meterTask == this)
                meterTask = null;
            Log.info("SoundMeterTask stop.");
        }
    }

    public interface OnStopRecordingListener {
        /**
         * Receives the file from a stop that the recorder started by itself.
         */
        void onRecordingStopped(File recordingFile);
    }
}
