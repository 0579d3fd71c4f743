/*
 * Base for recorders: subclasses start and stop the real recording and supply a smoothed
 * amplitude. This class wraps them with a meter task that publishes that amplitude to a
 * voice-level listener every 100 ms, times the recording, and hands back the finished file.
 * stopRecording waits up to 5 seconds for the subclass to clear mIsRecording and notify this
 * object before it returns the file.
 */
package com.elvavo.elvavo.utils.audio;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.elvavo.Log;

import java.io.File;

public abstract class AudioRecorder {
    public enum AudioErrorCode{
        SUCCESS,
        E_NOSDCARD,
        E_STATE_RECODING,
        E_UNKOWN
    }
    
    protected abstract AudioRecorder.AudioErrorCode onStartRecording();
    protected abstract void onStopRecording(long stopDelayMillis);
    public abstract double getAmplitudeEMA();
    
    private SoundMeterTask mSoundMeterTask = null;
    protected File mLastRecFile = null;
    protected boolean mIsRecording = false;
    protected AudioRecorderVoiceLevelListener mVoiceLevelListener = null;
    protected OnStopRecordingListener mOnStopRecordingListener = null;
    private long mLastRecordDurationMs = -1;
    
    /**
     * Waits up to 5 s on this object's monitor for the subclass to finish, and returns null if it
     * is still recording. Each file is handed out once; later calls get null until the next
     * recording sets mLastRecFile.
     */
    protected File getLastRecordFile(){
        if(isRecording()){
            synchronized (this) {
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (isRecording()) {
            return null;
        }
        File file = mLastRecFile;
        mLastRecFile = null;
        return file;
    }
     
    /**
     * Any earlier meter is cancelled. On success mLastRecordDurationMs temporarily holds the start
     * timestamp; stopRecording turns it into a duration.
     */
    public final AudioErrorCode startRecording(){
        if(mSoundMeterTask != null){
            mSoundMeterTask.cancel(true);
        }
        AudioErrorCode code = onStartRecording();
        if(code == AudioErrorCode.SUCCESS){
            mSoundMeterTask = new SoundMeterTask();
            mSoundMeterTask.execute();
            mLastRecordDurationMs = SystemClock.elapsedRealtime();
        }
        return code;
    }
     
    public final synchronized File stopRecording(){
        if(mSoundMeterTask != null){
            mSoundMeterTask.cancel(true);
        }
        if (isRecording()) {
        	// Example: a start at 10000 and a stop at 12500 give 2500.
        	mLastRecordDurationMs = SystemClock.elapsedRealtime() - mLastRecordDurationMs;
        }
        // Delay stopping only for recordings of at least 1 second
        long stopDelay = mLastRecordDurationMs < 1000L ? 0 : 500L;
        onStopRecording(stopDelay);
        // Called under this object's lock; wait inside getLastRecordFile releases the lock, so the
        // subclass can synchronize on this object and notify it.
        return getLastRecordFile();
    }

    /**
     * @return Return duration in milli second.If recording, return -1.
     */
    public long getLastRecordDurationMs(){
        return isRecording()? -1 : mLastRecordDurationMs;
    }

    public void setVoiceLevelListener(AudioRecorderVoiceLevelListener voiceLevelListener){
        mVoiceLevelListener = voiceLevelListener;
    }
    
    public void setOnStopRecordingListener(OnStopRecordingListener onStopRecordingListener){
    	mOnStopRecordingListener = onStopRecordingListener;
    }
    
    public boolean isRecording(){
        return mIsRecording;
    }

    public static interface OnStopRecordingListener{
    	void onStopRecording(File recordingFile);
    }
    
    // ================= inner class ================
    private class SoundMeterTask extends AsyncTask<Void, Double, Void>{
        @Override
        protected void onPreExecute() {
            Log.i("SoundMeterTask start.");
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                while(!Thread.interrupted()){
                    publishProgress(getAmplitudeEMA());
                    Thread.sleep(100L);
                }
            } catch (InterruptedException e) {
                Log.i("SoundMeterTask stop.");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            if(mVoiceLevelListener != null && values != null && values.length > 0){
                mVoiceLevelListener.onGetVoiceLevel(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            endTask();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            endTask();
        }
        
        /**
         * Resets the displayed level to 0. The field is cleared only if this task is still the
         * current one, so a finished old task does not wipe out a newer meter.
         */
        private void endTask(){
            if(mVoiceLevelListener != null){
                mVoiceLevelListener.onGetVoiceLevel(0.0);
            }
            if(mSoundMeterTask == this){
                mSoundMeterTask = null;
            }
            Log.i("SoundMeterTask stop.");
        }
    }
}
