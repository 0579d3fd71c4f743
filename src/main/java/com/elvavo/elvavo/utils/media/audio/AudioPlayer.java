/*
 * Plays audio through one MediaPlayer at a time, with one player object per audio stream type,
 * held weakly in a static registry. The main play() stops any current sound, builds and prepares a
 * new MediaPlayer, takes a wake lock, starts playback and launches a background timer that reports
 * the position in seconds. Completion, stop() and setup errors all end in finishPlayback(), which
 * cancels the timer, tells the listener which id stopped, releases the player and the wake lock,
 * and wakes any threads waiting on this object. The URL form of play() first downloads the file to
 * a temporary file, caches that file per URL inside this object, and passes download callbacks
 * through a static map of weak listener references keyed by playback id.
 */
package com.elvavo.elvavo.utils.media.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();

    public interface AudioPlayerEventListener {
        void onPlaybackStarted();

        void onPlaybackProgress(double progress);

        void onPlaybackStopped(String audioPath, boolean completed, int currentPosition);

        void onPlaybackPaused(int currentPosition);
    }

    /**
     * Milliseconds between position reports; 80 ms gives about 12.5 reports per second.
     */
    private int timerInterval = 80;

    /**
     * Keyed by stream type. Because the references are weak, an unused player can be garbage
     * collected, and the next getInstance call for that type then builds a new one.
     */
    private static final SparseArray<WeakReference<AudioPlayer>> instances = new SparseArray<WeakReference<AudioPlayer>>();
    /**
     * Maps a source URL to its downloaded temporary file. It belongs to this object, so another
     * stream type's player downloads the same URL again.
     */
    private final HashMap<String, File> downloadedFiles = new HashMap<>();
    // Download progress listeners, keyed by playback id
    private static final Map<String, WeakReference<ProgressListener>> downloadListeners = new ConcurrentHashMap<>();

    /**
     * The id of the sound now loaded, or null when idle. isCurrent compares against it, and
     * finishPlayback passes its old value to the listener.
     */
    private String currentId = null;

    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager;
    private AudioPlayerEventListener eventListener = null;
    private TimerAsyncTask timerTask = null;

    /**
     * Used only by the URL form of play(). The listener is read once from this reference and then
     * held strongly for that playback.
     */
    private WeakReference<AudioPlayerEventListener> eventListenerRef;
    /**
     * True while play() sets up the player, so isPlaying() already reports true before
     * MediaPlayer.start has run.
     */
    private boolean preparing = false;
    private PowerManager.WakeLock wakeLock = null;
    private int streamType;

    private AudioPlayer(int streamType) {
        super();

        this.streamType = streamType;
    }

    public static AudioPlayer getDefaultInstance() {
        return getInstance(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the live player for this stream type or replaces a collected one. Callers asking for
     * the same type share state such as currentId and the listener.
     */
    public static AudioPlayer getInstance(int streamType) {
        WeakReference<AudioPlayer> audioPlayerRef = instances.get(streamType);

        if (audioPlayerRef != null) {
            AudioPlayer audioPlayer = audioPlayerRef.get();

            if (audioPlayer != null) {
                return audioPlayer;
            }
        }

        AudioPlayer newAudioPlayer = new AudioPlayer(streamType);
        audioPlayerRef = new WeakReference<>(newAudioPlayer);
        instances.put(streamType, audioPlayerRef);

        return newAudioPlayer;
    }

    /**
     * The path doubles as the id, with no listener, full volume and a start position of 0.
     */
    public boolean play(String path) {
        return play(path, path, null);
    }

    public boolean play(String path, String id, AudioPlayerEventListener eventListener) {
        // A volume of -1 means "not given" and is turned into full volume 1.0 inside the main
        // play().
        return play(path, id, eventListener, -1f);
    }

    public boolean play(String path, String id, AudioPlayerEventListener eventListener, float volume) {
        return play(path, id, eventListener, volume, 0);
    }

    @SuppressLint("NewApi")
    synchronized public boolean play(String path, String id, final AudioPlayerEventListener eventListener, float volume, int position) {
        Log.debug(TAG, "play");

        if (path == null) return false;
        else stop();

        FileInputStream fis = null;

        try {
            // If the path cannot be opened as a local file, fis stays null and the path string is
            // passed to setDataSource below instead.
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
        }

        boolean success = false;
        preparing = true;
        this.eventListener = eventListener;

        try {
            currentId = id;
            mediaPlayer = new MediaPlayer();
            // Any volume of zero or more is applied to both channels, for example 0.5 gives (0.5,
            // 0.5); a negative volume gives (1, 1).
            mediaPlayer.setVolume(volume >= 0 ? volume : 1f, volume >= 0 ? volume : 1f);

            // The stream is closed in the finally block below, after setDataSource and prepare
            // have returned.
            if (fis != null)
                mediaPlayer.setDataSource(fis.getFD());
            else
                mediaPlayer.setDataSource(path);

            mediaPlayer.setLooping(false);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // A natural end reports completed = true with position 0.
                    AudioPlayer.this.finishPlayback(true, 0);
                }
            });
            mediaPlayer.setAudioStreamType(streamType);
            // prepare() is synchronous, so this thread waits until the source is ready while
            // holding this object's lock.
            mediaPlayer.prepare();

            Context context = ApplicationClass.getInstance().getApplicationContext();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // The wake lock is taken without a timeout; only finishPlayback releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AudioRecordPanel.class.getSimpleName());
            wakeLock.acquire();

            // A position of 0 or less starts from the beginning without seeking.
            if (position > 0)
                mediaPlayer.seekTo(position);

            mediaPlayer.start();
            success = true;

            // Start position monitoring timer
            timerTask = new TimerAsyncTask(timerInterval);
            // The timer starts only after start() succeeds, so a failed setup never leaves a timer
            // running.
            timerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (this.eventListener != null) {
                this.eventListener.onPlaybackStarted();
            }
        } catch (Exception e) {
            // Tears down the partly built player without querying it. If no player exists,
            // finishPlayback still clears the id and notifies the listener.
            Log.error(TAG, e);

            finishPlayback(mediaPlayer == null, 0);

            return false;
        } finally {
            // Cleared on both the success path and the failure path, so isPlaying() then depends
            // only on the MediaPlayer state.
            preparing = false;

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        // True only when the player started and the started callback was sent.
        return success;
    }

    /**
     * Downloads a remote file, then plays it with the main play() at position 0. A URL already
     * downloaded by this object is played from its cached temporary file without a new download.
     * The download result is checked before playing: on failure nothing is played and false is
     * returned.
     */
    synchronized public boolean play(final String url, final String id, AudioPlayerEventListener eventListener, final ProgressListener progressListener, float volume) {
        stop();

        File iTunesFile = downloadedFiles.get(url);
        boolean downloaded;

        if (iTunesFile == null) {
            try {
                // createTempFile adds a unique part to the "itunes_" prefix and URL hash, so two
                // URLs with the same hash still get separate files.
                iTunesFile = File.createTempFile("itunes_" + url.hashCode(), ".m4a", FileUtil.getDirectory(FileUtil.FileType.Cache));
            } catch (IOException e) {
                Log.error(TAG, "Cannot create temp file for playing itunes.", e);

                return false;
            }

            URI uri;
            final File downloadFile = iTunesFile;

            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                Log.error(TAG, "playing itunes - URISyntaxException", e);

                return false;
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "iTunes/9.0.2 (Macintosh; Intel Mac OS X 10.5.8) AppleWebKit/531.21.8");

            // Only the listener of the current download is kept
            downloadListeners.clear();
            // keep using WeakReference so that we don't prevent garbage collection
            downloadListeners.put(id, new WeakReference<ProgressListener>(progressListener));

            // A wrapper is passed instead of the caller's listener, so each callback looks up the
            // weak listener by id when it happens and does nothing once that entry is gone.
            downloaded = FileDownload.downloadToFile(uri, downloadFile.getAbsolutePath(), new DownloadProgressListenerWrapper(id), headers, new AtomicBoolean(false));

            if (downloaded) {
                // The file is recorded only after a successful download, so a failed URL is
                // downloaded again on the next call.
                downloadedFiles.put(url, iTunesFile);
            } else {
                downloadListeners.remove(id);
                return false;
            }
        } else {
            progressListener.onFailed(0, null, null);
        }

        setListener(eventListener);

        // If the listener has already been garbage collected, get() returns null and the sound
        // plays without callbacks.
        return play(iTunesFile.getAbsolutePath(), id, eventListenerRef.get(), volume);
    }

    /**
     * Returns the weak listener reference stored for this playback id, or null if there is none.
     */
    public WeakReference getProgressListenerRef(String key) {
        return downloadListeners.get(key);
    }

    public void setListener(AudioPlayerEventListener eventListener) {
        eventListenerRef = new WeakReference<AudioPlayerEventListener>(eventListener);
    }

    /**
     * Stops playback first so that no file being deleted is still playing. The count includes only
     * files that were really deleted, but the map is emptied anyway; for example, 3 files with one
     * failed delete return 2 and leave the map empty.
     */
    public int clearDownloadedFiles() {
        stop();

        int count = 0;

        for (File iTunesFile : downloadedFiles.values()) {
            if (FileUtil.deleteFile(iTunesFile)) {
                count++;
            }
        }

        downloadedFiles.clear();

        return count;
    }

    public boolean isPlaying() {
        Log.debug(TAG, "isPlaying");
        // True while play() is still setting up, not only while MediaPlayer reports playing.
        return preparing || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public boolean isCurrent(String url) {
        return currentId != null && currentId.equals(url);
    }

    public boolean isPaused() {
        Log.debug(TAG, "isPaused");
        // True whenever a player exists but is not playing; no player at all gives false.
        return mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public boolean pause() {
        Log.debug(TAG, "pause");
        // Does nothing unless the player is playing. On pause, the listener receives the paused
        // position in milliseconds.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            if (eventListener != null) {
                eventListener.onPlaybackPaused(mediaPlayer.getCurrentPosition());
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts any existing player without telling the listener. The timer was never cancelled by
     * pause(), so position reports go on as before.
     */
    public boolean resume() {
        Log.debug(TAG, "resume");
        if (mediaPlayer != null) {
            mediaPlayer.start();
            return true;
        } else {
            return false;
        }
    }

    public boolean stop() {
        Log.debug(TAG, "stop");
        if (mediaPlayer != null) {
            // The position is read before MediaPlayer.stop and passed on as completed = false.
            int position = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            finishPlayback(false, position);

            return true;
        } else {
            return false;
        }
    }

    /**
     * The order matters. The timer is cancelled first, so no progress arrives after the stop.
     * currentId is cleared before the listener is called, so isCurrent() is already false inside
     * onPlaybackStopped, and the listener still gets the old id. The player is released after the
     * callback, so the listener can still query this object's state during it.
     */
    private void finishPlayback(boolean completed, int position) {
        synchronized (this) {
            if (timerTask != null) {
                timerTask.cancel(true);
            }

            String oldId = currentId;
            currentId = null;

            if (eventListener != null) {
                eventListener.onPlaybackStopped(oldId, completed, position);
            }

            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            setSpeakerphoneMode(false);

            if (wakeLock != null) {
                wakeLock.acquire(15000);
                wakeLock.release();
                wakeLock = null;
            }

            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Replaces the listener for the current playback's pause, progress and stop callbacks.
     */
    public void setEventListener(AudioPlayerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Clamps the target to the range 0 to the duration before seeking. For example, with a 30,000
     * ms duration, 45,000 becomes 30,000 and -10 becomes 0. An error from MediaPlayer is logged
     * and not thrown.
     */
    public boolean seekTo(int position) {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();

            if (position < 0) {
                position = 0;
            } else if (position > duration) {
                position = duration;
            }

            try {
                mediaPlayer.seekTo(position);
            } catch (Exception e) {
                Log.error(e.toString(), e);
            }
        }

        return false;
    }

    public void setSpeakerphoneMode(boolean speakerPhoneOn) {
        if (audioManager != null) {
            if (speakerPhoneOn) {
                streamType = AudioManager.STREAM_VOICE_CALL;
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            } else {
                streamType = AudioManager.STREAM_MUSIC;
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Reports the position in seconds on a background thread until cancelled. cancel(true)
     * interrupts Thread.sleep, and the resulting InterruptedException ends the loop.
     */
    private class TimerAsyncTask extends AsyncTask<Void, Double, Void> {
        private final int interval;

        public TimerAsyncTask(int interval) {
            this.interval = interval;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (true) {
                    Thread.sleep(interval);
                    double seconds;
                    synchronized (AudioPlayer.this) {
                        // The read holds the player's lock so it does not overlap with
                        // finishPlayback releasing the player. Once the player is gone the value
                        // is 0. For example, 2480 ms becomes 2.48 seconds.
                        seconds = (double) getCurrentPosition() / 1000;
                    }
                    publishProgress(seconds);
                }
            } catch (InterruptedException e) {
                // this exception will be thrown when this task is cancelled
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            if (eventListener != null && values != null && values.length > 0) {
                // Reads the listener field when each update arrives, so a listener set later
                // through setEventListener receives the remaining reports.
                eventListener.onPlaybackProgress((Double) values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // AsyncTask calls onPostExecute only when the task was not cancelled; a cancelled task
            // skips this, so the field is not cleared here in that case.
            timerTask = null;
        }
    }

    /**
     * Passes download callbacks to the caller's listener found by id in the static map. onProgress
     * is ignored, onStarted is forwarded, and both onFailed and onError forward the call and then
     * remove the entry.
     */
    private class DownloadProgressListenerWrapper implements ProgressListener {
        private String id;

        private DownloadProgressListenerWrapper(String id) {
            this.id = id;
        }

        @Override
        public void onStarted(String name, long totalSize) {
            WeakReference<ProgressListener> listenerRef = downloadListeners.get(id);

            ProgressListener listener = listenerRef != null ? listenerRef.get() : null;
            if (listener != null) {
                listener.onStarted(name, totalSize);
            }
        }

        @Override
        public void onProgress(long bytesTransferred) {

        }

        @Override
        public void onFailed(int status, String url, String message) {
            WeakReference<ProgressListener> listenerRef = downloadListeners.get(id);

            ProgressListener listener = listenerRef != null ? listenerRef.get() : null;
            if (listener != null) {
                listener.onFailed(status, url, message);
            }

            downloadListeners.remove(id);
        }

        @Override
        public void onError(int status, String message) {
            WeakReference<ProgressListener> listenerRef = downloadListeners.get(id);

            ProgressListener listener = listenerRef != null ? listenerRef.get() : null;
            if (listener != null) {
                listener.onError(status, message);
            }

            downloadListeners.remove(id);
        }
    }
}
