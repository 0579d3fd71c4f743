/*
 * Records microphone audio to an AAC file through MediaRecorder, capped at 180 seconds. Starting
 * builds a recorder with preferred settings that fall back to AudioUtils' configuration. A failure
 * other than an IO error retries with the next configuration until AudioUtils reports that all
 * have been tried. Stopping hands the recorder to a background executor, which optionally waits,
 * stops and releases it, clears mIsRecording and notifies, which unblocks the base class's
 * getLastRecordFile.
 */
package com.elvavo.elvavo.utils.audio;

import android.media.MediaRecorder;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.io.IOException;

public class AudioRecorderAcc extends AudioRecorder {
	private static final String DEBUG_TAG = AudioRecorderAcc.class.getSimpleName();
	
	private MediaRecorder mMediaRecorder = null;

	// Exponential moving average of the amplitude
	private double mEMA = 0.0;
	@Override
	public double getAmplitudeEMA() {
		// Example: an amplitude of 100 after an average of 50 gives 0.6*100 + 0.4*50 = 80.
		mEMA = 0.6 * getAmplitude() + 0.4 * mEMA;
		return mEMA;
	}
    
    @Override
    protected synchronized AudioErrorCode onStartRecording() {
        return onStartRecording(false);
    }

    /**
     * tryNextConfig is false on the first attempt and true on each retry.
     */
    protected synchronized AudioErrorCode onStartRecording(boolean tryNextConfig) {
        if (!AudioUtils.isSdcardExit()) {
            return AudioErrorCode.E_NOSDCARD;
        }
        if (mIsRecording) {
            return AudioErrorCode.E_STATE_RECODING;
        }

        AudioErrorCode errorCode;
        try {

            // stop nulls the recorder, so each new recording normally builds a fresh one here.
            if (mMediaRecorder == null) {
                createMediaRecord(tryNextConfig);
            }
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
            mEMA = 0.0;
            errorCode = AudioErrorCode.SUCCESS;
        } catch (IOException e) {
            Log.e("IO Error on create audio recorder", e);

            // An IO failure is not retried and ends with E_UNKOWN.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            errorCode = AudioErrorCode.E_UNKOWN;
        } catch (Exception e){
            e.printStackTrace();

            //try new configuration
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (AudioUtils.isTriedAllAudioConfigurationCombination()) {
                Log.e("All audio settings have been tried. No way to record audio");
                errorCode = AudioErrorCode.E_UNKOWN;
            } else {
                // Recursive retry; it ends when a configuration works or AudioUtils reports that
                // all have been tried.
                errorCode = onStartRecording(true);
            }
        }
        return errorCode;
    }

    @Override
    protected synchronized void onStopRecording(final long delayStop) {
        if(mMediaRecorder !=  null){
        	// The recorder and file are captured and the field is nulled, so the background stop
        	// owns this recorder. mIsRecording stays true until that stop finishes, so starting
        	// meanwhile returns E_STATE_RECODING.
        	final MediaRecorder mediaRecorder = mMediaRecorder;
        	final File cachedFile = mLastRecFile;
        	mMediaRecorder = null;
        	ElvavoServiceExecutor.submit(new Runnable() {
				
				@Override
				public void run() {
					if (delayStop > 0) {
						Log.d("slow stopRecord: " + delayStop);
						try {
							Thread.sleep(delayStop);
						} catch (InterruptedException e) {
						}
					}
					
					Log.d("stopRecord");
	                try {
	                    // MediaRecorder.stop throws a RuntimeException when no valid data was
	                    // recorded. The broken file is deleted; reset and release still run after it.
	                    mediaRecorder.stop();
	                } catch (Exception e) {
						e.printStackTrace();
						synchronized (AudioRecorderAcc.this) {
							// The file is deleted only if no one has taken or replaced it since
							// the stop began.
							if (mLastRecFile == cachedFile) {
								FileUtil.deleteFile(cachedFile);
								mLastRecFile = null;
							}
						}
	                }
	                mediaRecorder.reset();
					mediaRecorder.release();
					
					mIsRecording = false;
					
					synchronized (AudioRecorderAcc.this) {
		                // Wakes the base class's getLastRecordFile, which is waiting on this
		                // object.
		                AudioRecorderAcc.this.notifyAll();
		            }
					
					Log.d("File size: " + FileUtil.getFileSize(cachedFile));
				}
			});
        }      
    }

    private void createMediaRecord(boolean tryNextConfig){
        AudioUtils.AudioRecorderConfiguration audioConfig = AudioUtils.getAudioConfiguration(tryNextConfig);

    	mMediaRecorder = new MediaRecorder();
    	mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(0);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Fall back to the device configuration when a preferred setting is rejected, and use it
        // on the next-configuration retry
        try{
        	// The first attempt prefers 2 channels, 65536 bit/s and 44100 Hz; retries use the
        	// AudioUtils values directly.
        	mMediaRecorder.setAudioChannels(tryNextConfig ? audioConfig.numOfChannel : 2);
        } catch(Exception e1){
            mMediaRecorder.setAudioChannels(audioConfig.numOfChannel);
        }
        try{
        	mMediaRecorder.setAudioEncodingBitRate(tryNextConfig ? audioConfig.encodingBitRate : 65536);
        } catch(Exception e1){
            mMediaRecorder.setAudioEncodingBitRate(audioConfig.encodingBitRate);
        }
        try{
        	mMediaRecorder.setAudioSamplingRate(tryNextConfig ? audioConfig.samplingBitRate : 44100);
        } catch(Exception e1){
            mMediaRecorder.setAudioSamplingRate(audioConfig.samplingBitRate);
        }
        // Limit of 180000 ms, or 3 minutes. When that limit or the file size limit is reached, the
        // recorder stops itself through stopRecording and passes the file to
        // mOnStopRecordingListener.
        mMediaRecorder.setMaxDuration(180000);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.d("mMediaRecorder get what: " + what);
                switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                	File lastRecord = stopRecording();
                	if(mOnStopRecordingListener != null){
                		mOnStopRecordingListener.onStopRecording(lastRecord);
                	}
                	break;            
                }
            }
		});
        mLastRecFile = AudioUtils.getAccFile();
        // Removes any leftover file at the target path before recording into it.
        FileUtil.deleteFile(mLastRecFile);
        mMediaRecorder.setOutputFile(mLastRecFile.getAbsolutePath());
    }

	public double getAmplitude(){
		final MediaRecorder mediaRecorder = this.mMediaRecorder;
		// Divides the recorder's maximum amplitude by 30 (e.g. 3000 gives 100), and returns 0 when
		// no recorder exists.
		return mediaRecorder != null? mediaRecorder.getMaxAmplitude() / 30.0 : 0;
	}
}
