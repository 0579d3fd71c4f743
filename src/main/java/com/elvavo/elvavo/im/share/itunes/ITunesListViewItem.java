/*
 * A list row for an iTunes result that shows the title, artist and thumbnail and starts or stops
 * the item's preview through the shared AudioPlayer. A tap on the button area saves the item to
 * history. It then either stops the current preview or starts a PlayerAsyncTask, which shows a
 * buffering dialog and calls audioPlayer.play on a pool thread. The row registers itself as both
 * the transfer listener and the player listener. The callbacks switch the play and stop icons and
 * move the circular progress bar, posting to ElvavoServiceExecutor when they run off the main
 * thread. audioPlayer and playerTask are static, so every row shares one player and one tracked
 * task.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.DBiTunesHistory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.share.utility.LoadingThumbnail;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.widget.CircularProgressBar;
import com.elvavo.utils.ElvavoServiceExecutor;

public class ITunesListViewItem extends LinearLayout implements ProgressListener, AudioPlayer.AudioPlayerEventListener {

    /**
     * Shared by all rows. audioPlayer.isCurrent(previewUrl) decides which row shows the stop
     * state.
     */
    public static final AudioPlayer audioPlayer = AudioPlayer.getDefaultInstance();

    /**
     * Static, so a tap in any row cancels the task started from another row before a new one
     * begins.
     */
    private static PlayerAsyncTask playerTask;
    private Context context;
    /**
     * Set by onStarted. While it is 0, onProgress does nothing, which also avoids dividing by
     * zero.
     */
    private long totalBytes;
    private ITunesItem item;

    /**
     * Replaced with a new dialog each time a PlayerAsyncTask is constructed.
     */
    private ProgressDialog progressDialog;

    private LoadingThumbnail thumbnail;
    private TextView titleView;
    private TextView artistView;
    private ImageView playButton;
    private ImageView stopOuterButton;
    private ImageView stopInnerButton;
    private CircularProgressBar progressBar;
    private ViewGroup buttonContainer;

    public ITunesListViewItem(Context context) {
        super(context);

        this.context = context;
        initViews(context);
    }

    private void initViews(Context paramContext) {
        View.inflate(paramContext, R.layout.itunes_list_item, this);

        buttonContainer = (ViewGroup) findViewById(R.id.layout_btn_play_stop);
        thumbnail = (LoadingThumbnail) findViewById(R.id.loadingThumbnail);
        titleView = (TextView) findViewById(R.id.titleTextView);
        artistView = (TextView) findViewById(R.id.artistNameTextView);
        playButton = (ImageView) findViewById(R.id.iv_btn_play);

        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        stopOuterButton = (ImageView) findViewById(R.id.iv_btn_stop_outer);
        stopInnerButton = (ImageView) findViewById(R.id.iv_btn_stop_inner);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBarCircle);
        progressBar.setColor(getResources().getColor(R.color.default_theme_color));
    }

    /**
     * setItunesListViewItem must have run before a tap, because item is used directly. The history
     * row is written even when the tap only stops playback. A new preview is refused while a phone
     * call is active.
     */
    private void togglePlayback() {
        saveToHistory(item);

        if (audioPlayer.isCurrent(item.getPreviewUrl())) {
            audioPlayer.stop();

            if (playerTask != null)
                playerTask.cancel(true);

        } else {

            if (CallHelper.isPhoneCallActive(getContext())) {
                ElvavoDialogFactory.createTextDialogBuilder(context, "", context.getString(R.string.CALL_ACTIVE_RESTRICTION)).show();
                return;
            }

            if (playerTask != null)
                playerTask.cancel(true);

            playerTask = new PlayerAsyncTask();
            // Runs with an empty parameter array. playAudio ignores its parameters and uses the
            // row's item.
            playerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Rows can be rebound to other items, so every visibility is set explicitly on each bind. When
     * the bound item is the one playing, the row re-registers itself as the player's listener, so
     * later callbacks update this row.
     */
    public void setItunesListViewItem(ITunesItem item) {
        this.item = item;

        titleView.setText(this.item.getTitle());
        artistView.setText(this.item.getArtistName());

        if (!this.item.getThumbnailUrls().isEmpty())
            thumbnail.setImageUrl((String) this.item.getThumbnailUrls().get(0));
        else
            thumbnail.clearImage();

        if (audioPlayer.isCurrent(this.item.getPreviewUrl())) {
            playButton.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
            stopOuterButton.setVisibility(VISIBLE);
            stopInnerButton.setVisibility(VISIBLE);

            audioPlayer.setEventListener(this);

        } else {
            playButton.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            stopOuterButton.setVisibility(GONE);
            stopInnerButton.setVisibility(GONE);
        }
    }

    @Override
    public void onStarted(String mediaName, long totalSize) {
        this.totalBytes = totalSize;
    }

    @Override
    public void onProgress(long transferedSize) {
        if (this.totalBytes != 0) {
            // The percentage is rounded down by the int cast. For example, 512 of 2048 bytes gives
            // 25.
            final int percent = (int) ((double) transferedSize / (double) this.totalBytes * 100);
            if (percent == 100)
                Log.info(" transferred:" + percent + "/100");

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(context.getString(R.string.video_buffering) + "  " + percent + "%");
                    }
                }
            };

            // Views must be touched on the main thread. From other threads, the update goes to
            // ElvavoServiceExecutor.post instead of running directly.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                runnable.run();
            } else {
                ElvavoServiceExecutor.post(runnable);
            }
        }
    }

    @Override
    public void onError(int statusCode, String message) {

    }

    @Override
    public void onFailed(int errorCode, String errorMessage, String mediaName) {

    }

    @Override
    public void onPlaybackStarted() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The bar restarts from 0 each time playback starts, and the icons switch to the
                // stop state.
                progressBar.setProgress(0.0f);
                playButton.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                stopOuterButton.setVisibility(VISIBLE);
                stopInnerButton.setVisibility(VISIBLE);
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            ElvavoServiceExecutor.post(runnable);
        }
    }

    @Override
    public void onPlaybackPaused(int pausedPosition) {

    }

    @Override
    public void onPlaybackProgress(final double totalProgressInSeconds) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Elapsed seconds are divided by 30 to get the bar value. For example, 15 seconds
                // sets 0.5 and 30 seconds sets 1.0.
                double progress = totalProgressInSeconds / 30;
                progressBar.setProgress((float) progress);
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            ElvavoServiceExecutor.post(runnable);
        }
    }

    @Override
    public void onPlaybackStopped(String itemId, boolean isJustEnded, int status) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The row returns to the play state whatever itemId or status is reported.
                playButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                stopOuterButton.setVisibility(GONE);
                stopInnerButton.setVisibility(GONE);
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            ElvavoServiceExecutor.post(runnable);
        }
    }

    /**
     * Adds a history row stamped with the current time on every call. The thumbnail URL is stored
     * only when the item has one.
     */
    public static void saveToHistory(ITunesItem item) {
        DBiTunesHistory history = ManagedObjectFactory.newiTunesHistory();

        history.setTrackLink(item.getTrackLink());
        history.setTitle(item.getTitle());
        history.setLastViewTime(System.currentTimeMillis());
        history.setArtistName(item.getArtistName());
        if (!item.getThumbnailUrls().isEmpty())
            history.setThumbnailUrl((String) item.getThumbnailUrls().get(0));
        history.setPreviewUrl(item.getPreviewUrl());

        final ManagedObjectContext moc = new ManagedObjectContext();
        moc.register(history);
        moc.save(true);
    }

    /**
     * A raw AsyncTask. doInBackground returns the Boolean from playAudio, and onPostExecute casts
     * it back.
     */
    private class PlayerAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return playAudio((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showPlaybackResult((Boolean) o);
        }

        /**
         * Runs on the thread that creates the task, which is the click handler's thread. The
         * dialog cannot be dismissed by the user, so only showPlaybackResult closes it.
         */
        public PlayerAsyncTask() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(context.getString(R.string.video_buffering));
            progressDialog.show();
        }

        /**
         * Returns false without calling the player when the preview URL is null or empty. The same
         * URL is passed as both of the first two arguments, and this row is passed as both
         * listeners.
         */
        protected Boolean playAudio(String... params) {
            if (!Strings.isNullOrEmpty(item.getPreviewUrl()))
                return audioPlayer.play(item.getPreviewUrl(), item.getPreviewUrl(), ITunesListViewItem.this, ITunesListViewItem.this, 0.4F);

            return false;
        }

        /**
         * Runs on the main thread through onPostExecute. It closes the buffering dialog and shows
         * a failure dialog only when result is false.
         */
        protected void showPlaybackResult(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing())
                progressDialog.cancel();

            if (!result) {
                ElvavoDialogFactory.createTextDialogBuilder(context, null, context.getString(R.string.media_playing_failed)).create().show();
            }
        }
    }
}
