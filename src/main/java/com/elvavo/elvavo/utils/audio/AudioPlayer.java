/*
 * Plays one audio clip at a time per audio stream type through a MediaPlayer. There is one shared
 * instance per stream type, held behind weak references, so a player nobody holds can be collected
 * and recreated. play stops the current clip and opens the source as a local file, or else as a
 * link. It then takes transient audio focus, optionally sets the stream volume, holds a wake lock
 * and starts a timer task that reports the position in seconds to the listener. Completion, stop
 * and failed starts all end in resetMediaPlayer, which reports onAudioStop and undoes each of
 * those steps. playiTunesSync first downloads a preview into a cache file on the calling thread,
 * remembers the file per URL, then plays it.
 */
package com.elvavo.elvavo.utils.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import com.elvavo.Log;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.im.ui.AudioRecordPanel;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;


public class AudioPlayer {

	/**
	 * Callbacks for one playback. onAudioStop carries the audioLinkID given to play, whether the
	 * clip reached its end, and the stop position in ms (0 on completion or on a failed start).
	 * onAudioPlayedTime receives seconds.
	 */
	public interface AudioPlayerEventListener {
		void onAudioPaused(int currentProgress);
		void onAudioPlay();
		void onAudioStop(String elvavoWavLink, boolean isComplete, int stopAt);
		void onAudioPlayedTime(double timeInSec);
	}
	
	/**
	 * Keyed by stream type. Because the values are weak references, getInstance builds a new
	 * player once nothing else holds the previous one.
	 */
	private static final SparseArray<WeakReference<AudioPlayer>> INSTANCE_MAP = new SparseArray<WeakReference<AudioPlayer>>();
	/**
	 * Static, so it is shared by the players of every stream type. playiTunesSync clears it and
	 * adds one entry per download, so it holds at most one message id at a time.
	 */
	private static final Map<String, WeakReference<ProgressListener>> sDownloadProgressListenerMap = new ConcurrentHashMap<>();
	/**
	 * Sleep between timer ticks, in ms.
	 */
	private int mAudioPlayerTimerRefreshPeriodMs = 80;
	private WeakReference<AudioPlayerEventListener> miTuneAudioListenerRef;
	
	private AudioManager mAudioManager;
	/**
	 * Maps a preview URL to its downloaded file; later calls for the same URL reuse that file
	 * until cleariTunesCache runs.
	 */
	private final HashMap<String, File> ITUNES_CACHE_MAP = new HashMap<String, File>();
	private String mAudioPlayingLink = null;
	private MediaPlayer mMediaPlayer = null;
	private AudioPlayerEventListener mPlayerListener = null;
	private TimerAsyncTask mTimerAsyncTask = null;
	/**
	 * Set during play so that isPlaying reports true before the MediaPlayer has started.
	 */
	private boolean mIsGoingToPlayAnAudio = false;
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Stream volume saved before play changed it, or -1 when play left the volume alone;
	 * resetMediaPlayer restores it only when it is 0 or more.
	 */
	private int mOriginalVolume = -1;
	/**
	 * Computed from defaultVolume only on the first play that sets a volume. Afterwards it holds
	 * whatever volume the stream had when the last playback ended, so later defaultVolume values
	 * are not used.
	 */
	private int mThisPlayerVolume = -1;
	private final int mPlayerStreamType;
	
	/**
	 * Focus changes are ignored; the single listener object lets requestAudioFocus and
	 * abandonAudioFocus refer to the same registration.
	 */
	private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	private AudioPlayer(int audioPlayerStreamType) {
		mPlayerStreamType = audioPlayerStreamType;
	}

	public static AudioPlayer getInstance() {
		return getInstance(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Returns the live player for this stream type, or creates and registers a new one when there
	 * is none or the earlier one was collected.
	 */
	public static AudioPlayer getInstance(int audioPlayerStreamType) {
		WeakReference<AudioPlayer> playerRef = INSTANCE_MAP.get(audioPlayerStreamType);
		AudioPlayer player;

		if (playerRef != null) {
			player = playerRef.get();
			if (player != null) {
				return player;
			}
		}

		player = new AudioPlayer(audioPlayerStreamType);
		playerRef = new WeakReference<AudioPlayer>(player);
		INSTANCE_MAP.put(audioPlayerStreamType, playerRef);

		return player;
	}

	/**
	 * From start
	 * @param audioLink playable audio link.
	 * @return true if the audio is playing.
	 */
	public boolean play(String audioLink){
		// The link doubles as its ID; there is no listener, the volume is not changed and playback
		// starts at 0.
		return play(audioLink, audioLink, null);
	}

	/**
	 * From start
	 * @param audioLink the playable audio link
	 * @param audioLinkID identifies the currently playing audio.
	 * @param listener event listener
	 * @return true if the audio is playing.
	 */
	public boolean play(String audioLink, String audioLinkID, AudioPlayerEventListener listener){
		// A negative volume means the stream volume is left unchanged.
		return play(audioLink, audioLinkID, listener, -1);
	}

	public boolean play(String audioLink, String audioLinkID, AudioPlayerEventListener listener, float defaultVolume){
		return play(audioLink, audioLinkID, listener, defaultVolume, 0);
	}

	/**
	 * Play an audio.
	 * @param audioLink playable audio link.
	 * @param audioLinkID Refer to {@link #play(String, String, AudioPlayerEventListener) play} for explanation.
	 * @param listener event listener
	 * @param defaultVolume 0.0 - 1.0
	 * @param startTime start position in ms
	 * @return true if the audio is playing.
	 */
    @SuppressLint("NewApi")
    public synchronized boolean play(String audioLink, String audioLinkID, AudioPlayerEventListener listener, float defaultVolume, int startTime){
        // A null link returns false without stopping the current audio.
        if(audioLink == null){
            return false;
        }
        // Runs before mPlayerListener is replaced, so the previous listener receives onAudioStop
        // for the previous clip.
        stop();

		// If the link opens as a local file, its descriptor is used; otherwise the exception is
		// swallowed and the string goes to MediaPlayer as a path or URL.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(audioLink);
		} catch (FileNotFoundException e) {}

		// notify now because we want a player to be able to catch the playing event by timer.
		mIsGoingToPlayAnAudio = true;
        mPlayerListener = listener;        
        try {
        	mAudioPlayingLink = audioLinkID;
			mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setVolume(1.0f, 1.0f);
			if (fis != null) {
				mMediaPlayer.setDataSource(fis.getFD());
			} else {
				mMediaPlayer.setDataSource(audioLink);
			}
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// A natural end reports isComplete true with stop position 0.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
				@Override
				public void onCompletion(MediaPlayer mp) {
                    resetMediaPlayer(true, 0);
				}
			});
		
			
			mMediaPlayer.setAudioStreamType(mPlayerStreamType);
			// prepare is synchronous, so for a remote link the calling thread blocks while it
			// holds this player's lock.
			mMediaPlayer.prepare();
            if(mAudioManager == null){
                mAudioManager = (AudioManager) ApplicationClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
			// The result of the focus request is not checked; playback goes ahead either way.
			mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, mPlayerStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // Example: with a max of 15 and defaultVolume 0.5, the first play sets the volume to
            // 7, because 7.5 is truncated.
            if (defaultVolume >= 0) {
                mOriginalVolume = mAudioManager.getStreamVolume(mPlayerStreamType);
                int max = mAudioManager.getStreamMaxVolume(mPlayerStreamType);
				if (mThisPlayerVolume < 0) {
					mThisPlayerVolume = (int) (max * defaultVolume);
				}
				mAudioManager.setStreamVolume(mPlayerStreamType, mThisPlayerVolume, 0);
            } else {
                mOriginalVolume = -1;
            }

            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) ApplicationClass.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AudioRecordPanel.class.getSimpleName());
            }
            // Acquired without a timeout; resetMediaPlayer drops it.
            mWakeLock.acquire();

			// The seek happens before start, so playback begins at startTime ms; 0 or less starts
			// from the beginning.
			if (startTime > 0) {
				mMediaPlayer.seekTo(startTime);
			}

			mMediaPlayer.start();
			
			mTimerAsyncTask = new TimerAsyncTask(mAudioPlayerTimerRefreshPeriodMs);
			// Uses the thread pool so the ticking loop does not hold up other AsyncTasks on API 11
			// and above.
			if (Build.VERSION.SDK_INT >= 11) {
				mTimerAsyncTask.executeOnExecutor(TimerAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTimerAsyncTask.execute();
			}
			if (mPlayerListener != null) {
				mPlayerListener.onAudioPlay();
			}
			
			// The stream is closed on both the success path here and the failure path below.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
            // The partly built player is released without querying it. Either way the listener
            // gets onAudioStop, focus, volume and wake lock are released, and false is returned.
            resetMediaPlayer(mMediaPlayer == null, 0);
		} finally {
			// Runs before either return, so isPlaying falls back to the player's own state.
			mIsGoingToPlayAnAudio = false;
		}
		
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		
		return false;
    }

	/**
	 * Blocks the calling thread for the whole download. On a cache hit, downloadProgressListener
	 * receives onFailed(0, null, null) in place of download events, and the cached file plays at
	 * once.
	 */
	public synchronized boolean playiTunesSync(String itunesPreviewUrl, String messageId, AudioPlayerEventListener listener, ProgressListener downloadProgressListener, float defaultVolume) {
		stop();
		
		File cacheFile = ITUNES_CACHE_MAP.get(itunesPreviewUrl);
		if (cacheFile == null) {
			try {
				// createTempFile inserts its own unique part into the name, so each download
				// writes a new file, prefixed with the URL's hash.
				cacheFile = File.createTempFile("itunes_" + itunesPreviewUrl.hashCode(), ".m4a", FileUtil.getDirectory(FileUtil.FileType.Cache));
			} catch (IOException e1) {
				Log.e("Cannot create temp file for playing itunes.", e1);
				return false;
			}
			
			URI songURI;
			try {
				songURI = new URI(itunesPreviewUrl);
			} catch (URISyntaxException ue) {
				Log.e("playing itunes - URISyntaxException", ue);
				return false;
			}

			Map<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("User-Agent", "iTunes/9.0.2 (Macintosh; Intel Mac OS X 10.5.8) AppleWebKit/531.21.8");
			
			// Drops the progress listener of any earlier message, so its wrapper stops forwarding.
			sDownloadProgressListenerMap.clear();
			sDownloadProgressListenerMap.put(messageId, new WeakReference<>(downloadProgressListener));
			setITuneAudioListener(listener);

			// If the download fails, the listener entry is removed and false is returned; the URL
			// is cached only on success.
			if (!FileDownload.downloadToFile(songURI, cacheFile.getAbsolutePath(), 
					new DownloadProgressListenerWrapper(messageId), requestHeader, new AtomicBoolean(false))) {
				sDownloadProgressListenerMap.remove(messageId);
				return false;
			}
			
			ITUNES_CACHE_MAP.put(itunesPreviewUrl, cacheFile);
		} else {
			downloadProgressListener.onFailed(0, null, null);
		}
		
		// messageId becomes the playing ID, so isPlayingAudio(messageId) matches. If the weakly
		// held listener was collected, playback runs without a listener.
		return play(cacheFile.getAbsolutePath(), messageId, miTuneAudioListenerRef.get(), defaultVolume);
	}

	/**
	 * Looks up the listener for its message id at every callback, so a listener that was cleared
	 * or replaced no longer receives events. Progress ticks are dropped, and a failure or error
	 * ends the registration.
	 */
	private class DownloadProgressListenerWrapper implements ProgressListener{
		private String messageId;
		
		private DownloadProgressListenerWrapper(String messageId){
			this.messageId = messageId;
		}
		
		@Override
		public void onStarted(String url, long totalTransferLength) {
			WeakReference<ProgressListener> listener = sDownloadProgressListenerMap.get(messageId);
			ProgressListener progressListener = listener != null ? listener.get() : null;
			if(progressListener != null){
				progressListener.onStarted(url, totalTransferLength);
			}
		}

		@Override
		public void onProgress(long bytesTransferred) {
		}

		@Override
		public void onFailed(int statusCode, String url, String localUrl) {
			WeakReference<ProgressListener> listener = sDownloadProgressListenerMap.get(messageId);
			ProgressListener progressListener = listener != null ? listener.get() : null;
			if(progressListener != null){
				progressListener.onFailed(statusCode, url, localUrl);
			}
			
			sDownloadProgressListenerMap.remove(messageId);
		}

		@Override
		public void onError(int statusCode, String url) {
			WeakReference<ProgressListener> listener = sDownloadProgressListenerMap.get(messageId);
			ProgressListener progressListener = listener != null ? listener.get() : null;
			if(progressListener != null){
				progressListener.onError(statusCode, url);
			}
			
			sDownloadProgressListenerMap.remove(messageId);
		}		
	}	

	/**
	 * Returns the raw weak reference, or null when this message has no registered download
	 * listener.
	 */
	public WeakReference getDownloadProgressListener(String messageId) {
		return sDownloadProgressListenerMap.get(messageId);
	}
	
	public void setITuneAudioListener(AudioPlayerEventListener listener){
		miTuneAudioListenerRef = new WeakReference<AudioPlayerEventListener>(listener);
	}
	
	/**
	 * Clear cache files
	 * @return number of files being removed
	 */
	public int cleariTunesCache() {
		// Counts only files that FileUtil.deleteFile reports as deleted; the map is cleared either
		// way.
		int removed = 0;

		stop();
		for (File f : ITUNES_CACHE_MAP.values()) {
			if (FileUtil.deleteFile(f)) {
				removed++;
			}
		}
		
		ITUNES_CACHE_MAP.clear();
		return removed;
	}
	
	/**
	 * Note: This method will return true when somebody wants to play this player but not start yet
	 * View {@link AudioPlayerEventListener#onAudioPlay() onAudioPlay} for more info
	 * @return If a audio is or some auidos are playing.
	 */
	public boolean isPlaying(){
		// Also true inside play before the MediaPlayer starts.
		return mIsGoingToPlayAnAudio || (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

	public boolean isPlayingAudio(String audioLinkID) {
		return mAudioPlayingLink != null && mAudioPlayingLink.equals(audioLinkID);
	}

	public boolean isPaused() {
		// Also true while play has built the player but has not yet started it.
		return mMediaPlayer != null && !mMediaPlayer.isPlaying();
	}

	public boolean pause() {
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.pause();
			if(mPlayerListener != null){
				mPlayerListener.onAudioPaused(mMediaPlayer.getCurrentPosition());
			}
			return true;
		}
		return false;
	}

	/**
	 * Resume playing paused audio.
	 * @return true if there is a paused audio and non-null
	 */
	public boolean resume() {
		// Returns true whenever a player exists, even if it is already playing; the listener is
		// not told about the resume.
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			return true;
		}
		return false;
	}

	public boolean stop() {
		if (mMediaPlayer != null) {
			// The position is read before stopping, so the listener receives isComplete false with
			// the real stop point.
			int stopAtTime = this.mMediaPlayer.getCurrentPosition();
			mMediaPlayer.stop();
			resetMediaPlayer(false, stopAtTime);
			return true;
		}
		return false;
	}
    
	/**
	 * Shared teardown for completion, stop and failed starts. The timer is cancelled first so no
	 * ticks follow the stop. The link is cleared before the callback, so isPlayingAudio is already
	 * false inside onAudioStop. The listener runs before release, while getPlayerPosition still
	 * reads the player.
	 */
	private void resetMediaPlayer(boolean isComplete, int stopAtTime){
        synchronized (this) {
			if(mTimerAsyncTask != null){
				mTimerAsyncTask.cancel(true);	
			}
			
            String lastKnownAudioPlayingLink = mAudioPlayingLink;
            mAudioPlayingLink = null;
             
            if(mPlayerListener != null){
                mPlayerListener.onAudioStop(lastKnownAudioPlayingLink, isComplete, stopAtTime);
            }
             
            if (mMediaPlayer != null){
            	mMediaPlayer.reset();
            	mMediaPlayer.release();
                mMediaPlayer = null;
            }
             
            if(mAudioManager != null){
                if(mOriginalVolume >= 0){
                	// Saves the volume the user left the stream at, so the next play on this
                	// player reuses it.
                	mThisPlayerVolume = mAudioManager.getStreamVolume(mPlayerStreamType);
                    mAudioManager.setStreamVolume(mPlayerStreamType, mOriginalVolume, 0);
                }
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
             
            if(mWakeLock != null){
            	mWakeLock.acquire(15000L);
            	mWakeLock.release();
            	mWakeLock = null;
            }
            synchronized (this) {
                // Wakes any thread waiting on this player's monitor.
                notifyAll();
            }
        }
    }

	public void setAudioPlayerEventListener(AudioPlayerEventListener listener){
		mPlayerListener = listener;
	}

	/**
	 * 
	 * @return player position in ms
	 */
	public int getPlayerPosition(){
		// Position in ms, or 0 with no player; the timer divides this by 1000.
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}
	
	/**
	 * 
	 * @return duration of the playing audio
	 */
	public int getTotalDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	/**
	 * Seeks within the current audio, clamped to [0, duration].
	 * @param seek ms
	 * @return always false
	 */
	public boolean seekTo(int seek) {
		// Example: for a duration of 30000, a seek of 45000 becomes 30000 and -5 becomes 0. Errors
		// are logged, not rethrown.
		if(mMediaPlayer != null){
			int duration = mMediaPlayer.getDuration();
			if(seek < 0){
				seek = 0;
			} else if(seek > duration){
				seek = duration;
			}
			try {
				mMediaPlayer.seekTo(seek);
			} catch (Exception e) {
				Log.e(e.toString(), e);
			}
		}
		return false;
	}

	// ================= inner class =======================
	private class TimerAsyncTask extends AsyncTask<Void, Double, Void>{
		
		private final int mPeriod;
		
		public TimerAsyncTask(int period) {
			super();
			this.mPeriod = period;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				while(true){
					// Sleeps first, so the first report comes one period after start. cancel(true)
					// interrupts the sleep and ends the loop through InterruptedException.
					Thread.sleep(mPeriod);
					int position;
					// Holding the player's lock keeps the read from overlapping with
					// resetMediaPlayer releasing the player; after a reset the position reads 0.
					synchronized (AudioPlayer.this) {
						position = getPlayerPosition();
					}
					// Converts ms to seconds, e.g. 2540 becomes 2.54.
					publishProgress(Double.valueOf(position) / 1000);
				}
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Double... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread and uses whichever listener is current at that moment.
			if(mPlayerListener != null && values != null && values.length > 0){
				mPlayerListener.onAudioPlayedTime(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTimerAsyncTask = null;
		}
		
	}
	
}
