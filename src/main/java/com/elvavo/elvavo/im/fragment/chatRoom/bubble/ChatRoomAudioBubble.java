/*
 * Renders one chat message as an audio bubble: a play/pause/download button, a circular transfer
 * progress bar, a seek bar and a time label. A bind first syncs cached playback info, then shows
 * progress, then picks icons and colors by direction and transfer state, and may start playback.
 * One shared static AudioPlayer serves every bubble, and each bubble checks isCurrent(messageId)
 * before it reacts to player state or events. Playback position and duration are kept in a static
 * per-room, per-message cache, so they outlive view recycling. Download listeners are tracked by
 * message id through weak references, and a proximity sensor restarts playback in a different
 * output mode while this bubble's audio plays.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.widget.CircularProgressBar;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat bubble for audio
 *
 * A audio uses the following UI components:
 * - Progress bar
 *
 */
public class ChatRoomAudioBubble extends ChatRoomProgressBaseBubble {
    private static final String TAG = ChatRoomAudioBubble.class.getSimpleName();

    /**
     * Layout resources for the two bubble sides, with the right-side layout first and the
     * left-side layout second.
     */
    protected static final int[] bubbleLayoutIds = new int[] {
            R.layout.chat_room_bubble_audio_right,
            R.layout.chat_room_bubble_audio_left };

    /**
     * Per-message playback state in milliseconds. position is kept between 0 and duration by
     * updateSeekBar, and isPrepared records that syncAudioInfo has already filled duration once.
     */
    private static class AudioInfoHolder {
        private int duration;
        private int position;
        private boolean isPrepared;
    }

    /**
     * Outer key is the room id and inner key is the message id. The map is static, so a bubble
     * that is recycled and later rebound to the same message gets its last position back.
     * showCompressionError clears one room's inner map.
     */
    private static final Map<String, Map<String, AudioInfoHolder>> audioInfoCache = new HashMap<>();
    /**
     * Maps a message id to the download listener of the bubble showing it. Held weakly so a
     * discarded bubble can still be collected, and stored in a concurrent map so several threads
     * can read and write it.
     */
    private static final Map<String, WeakReference<ProgressListener>> progressListeners = new ConcurrentHashMap<>();

    private ImageView bubbleBackground;
    private TextView durationText;
    private SeekBar seekBar;

    private View paddingLayout;
    private ImageView unreadStatusView;

    /**
     * The three click targets all route to onClick. Only audio_progress_button is handled in this
     * class, and the others fall through to the superclass.
     */
    protected ChatRoomAudioBubble(View itemView) {
        super(itemView);

        bubbleBackground = (ImageView) itemView.findViewById(R.id.iv_bubble_bg);
        durationText = (TextView) itemView.findViewById(R.id.msg_body);
        seekBar = (SeekBar) itemView.findViewById(R.id.audio_seek_bar);
        seekBar.setOnSeekBarChangeListener(new AudioSeekBarChangeListener());
        paddingLayout = itemView.findViewById(R.id.layout_padding_top);
        unreadStatusView = (ImageView) itemView.findViewById(R.id.unread_status_iv);

        bindClickListener(durationText, this);
        bindClickListener(bubbleBackground, this);
        bindClickListener(itemView.findViewById(R.id.audio_progress_button), this);
    }

    /**
     * Order matters here: syncAudioInfo fills the holder's duration before refreshProgress reads
     * it, and isDownloading is set before showCompressionDone uses it to choose the
     * download-cancel icon.
     */
    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViews, boolean isSameSender) {
        super.bindBubbleContent(messageViews, isSameSender);

        // Resetting to -1 makes the next animated updatePlayButton cross-fade even when the icon
        // matches the one left from the previously bound message.
        currentIconRes = -1;

        // Sync the current audio information if possible
        syncAudioInfo();

        refreshProgress();

        // Keep track of download progress listener
        isDownloading = callback.isDownloading(messageId);
        // Re-registers this bubble's listener under the newly bound id, so getProgressListener
        // returns the listener of the bubble now showing the message.
        if (isDownloading) {
            progressListeners.put(messageId, new WeakReference<ProgressListener>(downloadProgressListener));
        }

        // The unread marker shows while there is no local media file. onPlaybackStarted hides it
        // once the audio plays.
        if (unreadStatusView != null) {
            if (messageView.getMediaFilePath() == null) {
                unreadStatusView.setVisibility(View.VISIBLE);
            }
            else {
                unreadStatusView.setVisibility(View.GONE);
            }
        }

        // Set up the icons, colors and play state
        showCompressionDone();

        // Show the correct bubble background
        updateBubbleBackground(messageViews);

        // Auto-play needs a local file and no in-call restriction. The isCurrent check stops a
        // rebind of the already-playing message from restarting it.
        if (callback.shouldPlayAudioMessage(messageId)) {
            String localPath = messageView.getMediaFilePath();
            if (!TextUtils.isEmpty(localPath) &&
                    !ChatRoomBubbleHelper.isInCallRestricted(context, true)) {
                Log.d(TAG, "shouldPlayAudioMessage, try to play the audio, messageId = " + messageId);

                if (!audioPlayer.isCurrent(messageId)) {
                    startProximitySensor();
                    playLocalAudio(localPath);
                }
            }
        }
    }

    @Override
    protected CircularProgressBar createProgressBar() {
        return (CircularProgressBar) itemView.findViewById(R.id.media_progress_bar);
    }

    @Override
    protected TextView createCompressionText() {
        return null;
    }

    @Override
    protected ImageView createStatusImage() {
        // This image is the statusImage whose icon updatePlayButton swaps between play, pause,
        // download and cancel.
        return (ImageView) itemView.findViewById(R.id.media_control_button);
    }

    @Override
    protected void showTransferStarted(IM800Message.MessageDirection direction) {
        // Shows the cancel icon with an indeterminate spinner in progressColor, the color set by
        // showCompressionDone during bind.
        updatePlayButton(R.drawable.icon_download_cancel_line, true);
        updateProgressBar(0, true, progressColor);
    }

    @Override
    protected void showTransferFailed(IM800Message.MessageDirection direction) {
    }

    @Override
    protected void onProgress(long current, long total, IM800Message.MessageDirection direction) {
        // Redraws only in 5-point steps. With current 30 and total 400 the value is 7.5; if the
        // bar reads 3 it is updated, but a later 10.0 against a bar at 7.5 differs by 2.5 and is
        // skipped. Values under 5 show an indeterminate bar.
        float percent = (float) current / total * 100;

        if (percent < 5f) {
            updateProgressBar(0f, true, progressColor);
        } else if (progressBar.getProgress() <= 5f || (percent - progressBar.getProgress()) >= 5f) {
            updateProgressBar(percent, false, progressColor);
        }
    }

    @Override
    protected void showTransferFinished(IM800Message.MessageDirection direction) {
        // After a transfer the icon mirrors the shared player: pause while this message plays, and
        // play when it is paused or another message is current.
        if (audioPlayer.isCurrent(messageId)) {
            if (audioPlayer.isPaused()) {
                updatePlayButton(playIconRes, false);
            } else {
                updatePlayButton(pauseIconRes, false);
            }

        } else {
            updatePlayButton(playIconRes, false);
        }
    }

    /**
     * Consecutive messages from the same sender hide the top padding and use the "same" bubble
     * drawable. The drawable is tinted with the right or left background color by direction.
     */
    private void updateBubbleBackground(List<DBChatMessageView> messageViews) {
        int bgResId;
        int toggleBackgroundColor;
        boolean sameSender = isSameSenderAsPrevious(messageViews);

        paddingLayout.setVisibility(sameSender ? View.GONE : View.VISIBLE);

        if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
            bgResId = isSameSenderAsPrevious(messageViews) ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
            toggleBackgroundColor = R.color.chat_bubble_view_background_color_right;
        } else {
            bgResId = isSameSenderAsPrevious(messageViews) ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
            toggleBackgroundColor = R.color.chat_bubble_view_background_color_left;
        }

        Drawable d = context.getResources().getDrawable(bgResId);
        ImageUtils.setDrawableTint(d,
                context.getResources().getColor(toggleBackgroundColor));
        bubbleBackground.setBackground(d);
    }

    /**
     * Set by showCompressionDone on each bind from the message direction. They are read later by
     * click handlers and player and download callbacks, and stay 0 until the first bind.
     */
    private int seekBarBackgroundColor;
    private int progressColor;
    private int playIconRes;
    private int pauseIconRes;
    private boolean isDownloading;

    // Pick the icons and colors by direction and show the current play or transfer state
    private void showCompressionDone() {
        if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
            playIconRes = R.drawable.share_audio_play_left;
            pauseIconRes = R.drawable.share_audio_pause_left;
            seekBarBackgroundColor = context.getResources().getColor(R.color.audio_seek_bar_background_color_left);
            progressColor = context.getResources().getColor(R.color.default_theme_color);

        } else {
            playIconRes = R.drawable.share_audio_play_right;
            pauseIconRes = R.drawable.share_audio_pause_right;
            seekBarBackgroundColor = context.getResources().getColor(R.color.audio_seek_bar_background_color_right);
            progressColor = context.getResources().getColor(R.color.chat_bubble_view_audio_color_right);
        }

        // When the shared player is on this message, its state takes priority and its event
        // listener is pointed back at this bubble, since a recycled bubble may have held it
        // before.
        boolean isPlayingCurrentAudio = audioPlayer.isCurrent(messageId);
        if (isPlayingCurrentAudio) {
            // While an outgoing message is still delivering, the transfer display is left alone.
            if (message.getStatus() != IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                updateProgressBar(0, false, seekBarBackgroundColor);

                if (audioPlayer.isPaused()) {
                    updatePlayButton(playIconRes, false);
                } else {
                    updatePlayButton(pauseIconRes, false);
                }
            }

            audioPlayer.setEventListener(audioPlayerListener);
        }

        // Incoming chooses from three states: downloading shows cancel plus spinner, a missing
        // local file shows the download icon, and otherwise the play icon shows. Each state
        // applies only when this message is not playing.
        if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
            // Incoming
            if (!isPlayingCurrentAudio) {
                if (isDownloading) {
                    updatePlayButton(R.drawable.icon_download_cancel_line, false);
                    updateProgressBar(0, true, progressColor);
                } else if (TextUtils.isEmpty(messageView.getMediaFilePath())) {
                    updateProgressBar(0, false, seekBarBackgroundColor);
                    updatePlayButton(R.drawable.icon_download_line, false);
                } else {
                    updateProgressBar(0, false, seekBarBackgroundColor);
                    updatePlayButton(playIconRes, false);
                }
            }
        } else {
            // Outgoing
            if (message.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {
                // A failed outgoing message still plays from its local file, so it shows the play
                // icon unless playback state already set the icon.
                if (!isPlayingCurrentAudio) {
                    updateProgressBar(0, false, seekBarBackgroundColor);
                    updatePlayButton(playIconRes, false);
                }
            } else {
                // transferring comes from the base bubble. It takes precedence over the file and
                // playback checks below.
                if (transferring) {
                    updatePlayButton(R.drawable.icon_download_cancel_line, false);
                } else if (TextUtils.isEmpty(messageView.getMediaFilePath())) {
                    updatePlayButton(R.drawable.icon_download_line, false);
                } else if (!isPlayingCurrentAudio) {
                    updateProgressBar(0, false, seekBarBackgroundColor);
                    updatePlayButton(playIconRes, false);
                }
            }
        }
    }

    /**
     * Starts playback at the cached position at 1.0 volume argument, so a paused or dragged
     * position is resumed. If play returns false, a toast is shown and the bar is reset; -1 as the
     * color keeps the bar's current color.
     */
    private void playLocalAudio(String localFilePath) {
        syncAudioInfo();
        updateProgressBar(0, false, seekBarBackgroundColor);

        AudioInfoHolder infoHolder = getAudioInfoHolder();
        boolean success = audioPlayer.play(localFilePath, messageId,
                audioPlayerListener, 1.0f, infoHolder.position);
        Log.d(TAG, "Audio is started from local, messageId = " + messageId + " time = " + infoHolder.position);

        if (!success) {
            Toast.makeText(context, R.string.AUDIO_FILE_MISSING, Toast.LENGTH_LONG).show();

            // No loading
            updateProgressBar(0, false, -1);
        }
    }

    @Override
    public void onClick(View view, int position) {
        // Only the progress button is handled, and only outside selection mode. A failed outgoing
        // message is resent with a spinner, a transfer in progress is cancelled, and any other
        // state goes to play, pause or download.
        if (!callback.isSelectionEnabled() && view.getId() == R.id.audio_progress_button) {
            // Retry
            if (message.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {
                updateProgressBar(0, true, progressColor);
                callback.resendMessage(message.getMessageId());

            } else if (transferring) {
                // Cancel download
                if (TextUtils.isEmpty(messageView.getMediaFilePath())) {
                    cancelDownload();
                } else {
                    // Cancel upload
                    cancelUpload();
                }
            } else {
                onAudioButtonClick();
            }

        } else {
            super.onClick(view, position);
        }
    }

    /**
     * Does nothing under in-call restriction. For the current message it toggles pause and resume.
     * Otherwise it plays the local file, or, when there is none, either shows the expired dialog
     * or downloads the file.
     */
    private void onAudioButtonClick() {
        if (ChatRoomBubbleHelper.isInCallRestricted(context, true)) {
            return;
        }

        if (audioPlayer.isCurrent(messageId)) {
            if (audioPlayer.isPaused()) {
                audioPlayer.resume();
                updatePlayButton(pauseIconRes, true);
            } else {
                audioPlayer.pause();
                updatePlayButton(playIconRes, true);
            }

        } else {
            String localPath = messageView.getMediaFilePath();
            // Use local file if possible, otherwise download it
            if (TextUtils.isEmpty(localPath)) {
                if (isExpired()) {
                    showExpiredDialog();
                } else {
                    // Stop whatever audio is currently playing
                    audioPlayer.stop();
                    audioPlayer.setEventListener(audioPlayerListener);
                    updatePlayButton(R.drawable.icon_download_line, true);
                    updateProgressBar(0, true, progressColor);
                    callback.downloadFile(messageView, downloadProgressListener);
                }
            } else {
                startProximitySensor();
                playLocalAudio(localPath);
            }
        }
    }

    /**
     * Creates the room's inner map on first use and stores it in the cache, so later calls for the
     * same room get the same map.
     */
    private static Map<String, AudioInfoHolder> getAudioInfoMap(String roomJid) {
        Map<String, AudioInfoHolder> audioInfoMap = audioInfoCache.get(roomJid);
        if (audioInfoMap == null) {
            audioInfoMap = new LinkedHashMap<>();
            audioInfoCache.put(roomJid, audioInfoMap);
        }
        return audioInfoMap;
    }

    /**
     * A new holder starts at position 0, with duration set to 1000 times the embedded file's
     * duration. For example, 3.5 becomes 3500. With no embedded file the duration is 0, which
     * makes updateSeekBar clamp every position to 0.
     */
    private AudioInfoHolder getAudioInfoHolder() {
        Map<String, AudioInfoHolder> audioInfoMap = getAudioInfoMap(message.getRoomId());
        AudioInfoHolder infoHolder = audioInfoMap.get(messageId);

        if (infoHolder == null) {
            EmbeddedFile jsonObject = messageView.getEmbeddedFile();
            float duration = jsonObject != null ? (1000f * jsonObject.getDuration()) : 0;

            infoHolder = new AudioInfoHolder();
            infoHolder.duration = (int) duration;
            infoHolder.position = 0;
            infoHolder.isPrepared = false;
            audioInfoMap.put(messageId, infoHolder);
        }

        return infoHolder;
    }

    /**
     * Show the correct button image
     *
     * Play
     * Pause
     * Download
     * Cancel download
     */
    private int currentIconRes = -1;
    /**
     * The icon change runs as a task posted through ElvavoServiceExecutor, not inline. With
     * animation and a changed icon it cross-fades from the existing drawable over 250 ms; with no
     * existing drawable it sets the icon directly. currentIconRes is updated in every case.
     */
    private void updatePlayButton(final int iconRes, final boolean animation) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (animation && (currentIconRes == -1 || currentIconRes != iconRes)) {
                    Drawable oldDrawable = statusImage.getDrawable();
                    if (oldDrawable != null) {

                        TransitionDrawable transitionDrawable = new TransitionDrawable(
                                new Drawable[]{oldDrawable,
                                        context.getResources().getDrawable(iconRes)
                                }
                        );

                        transitionDrawable.setCrossFadeEnabled(true);
                        statusImage.setImageDrawable(transitionDrawable);
                        transitionDrawable.startTransition(250);
                    } else {
                        statusImage.setImageResource(iconRes);
                    }
                } else {
                    statusImage.setImageResource(iconRes);
                }
                currentIconRes = iconRes;
            }
        });
    }

    /**
     * Fills the holder only once, until showCompressionError clears the cache. If the player is on
     * this message, duration and position come from the player. Otherwise only the duration is
     * restored from the embedded file and the cached position is kept.
     */
    private void syncAudioInfo() {
        AudioInfoHolder infoHolder = getAudioInfoHolder();
        if (!infoHolder.isPrepared) {
            if (audioPlayer.isCurrent(messageId)) {
                // Check player first
                infoHolder.duration = audioPlayer.getDuration();
                infoHolder.position = audioPlayer.getCurrentPosition();
                infoHolder.isPrepared = true;
            } else {
                // Restore from the embedded file
                EmbeddedFile jsonObject = messageView.getEmbeddedFile();
                float duration = jsonObject != null ? (1000f * jsonObject.getDuration()) : 0;
                infoHolder.duration = (int) duration;
                infoHolder.isPrepared = true;
            }
        }
    }

    /**
     * Passing -1 tells updateSeekBar to reuse the cached position when the player is on another
     * message.
     */
    private void refreshProgress() {
        if (audioPlayer.isCurrent(messageId)) {
            showCompressionProgress(audioPlayer.getCurrentPosition());
        } else {
            showCompressionProgress(-1);
        }
    }

    private void showCompressionProgress(int time) {
        updateSeekBar(time, true, true);
    }

    /**
     * -1 selects the cached position, and the result is clamped to [0, duration] and written back
     * to the holder. With duration 3500, an input of 4000 is stored and shown as 3500. The seek
     * bar and the label are each updated only when their flags ask for it.
     */
    private void updateSeekBar(int time, boolean updateProgress, boolean updateTime) {
        AudioInfoHolder infoHolder = getAudioInfoHolder();
        if (time == -1) {
            time = infoHolder.position;
        }

        // Prevent the time is out of range
        if (time < 0) {
            time = 0;
        } else if (time > infoHolder.duration) {
            time = infoHolder.duration;
        }

        infoHolder.position = time;

        if (updateProgress) {
            if (seekBar.getMax() != infoHolder.duration) {
                seekBar.setMax(infoHolder.duration);
            }

            if (seekBar.getProgress() != time) {
                seekBar.setProgress(time);
            }
        }

        if (updateTime) {
            // Play: Show elapsed time
            // Others: Show duration
            int shownTime = audioPlayer.isCurrent(messageId) ?
                    time : infoHolder.duration;

            // Milliseconds to seconds
            shownTime /= 1000;

            // Minutes are not wrapped into hours. 125000 ms gives 125 s and "02:05", and 3700 s
            // gives "61:40".
            String timeText = String.format(Locale.US, "%02d:%02d",
                    shownTime / 60, shownTime % 60);
            durationText.setText(timeText);
        }
    }

    /**
     * A color of -1 keeps the current color. When isIndeterminate is true, percent is ignored.
     */
    private void updateProgressBar(final float percent, final boolean isIndeterminate, final int color) {
        if (color != -1 && progressBar.getColor() != color) {
            progressBar.setColor(color);
        }

        progressBar.setIndeterminate(isIndeterminate);
        if (!isIndeterminate)
            progressBar.setProgressPercent(percent);
    }

    /**
     * Drops every cached holder for the room. The next access rebuilds each holder from its
     * embedded file at position 0, and isPrepared is false again.
     */
    public static void showCompressionError(String roomJid) {
        getAudioInfoMap(roomJid).clear();
    }

    /**
     * While dragging, only the time label follows the finger, but the clamped position is still
     * stored in the holder. The player seeks once, on release, and only if this message is
     * current.
     */
    private class AudioSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * The position to seek to on release. It is set at touch start, so a tap without movement
         * seeks to where the bar already was.
         */
        private int lastProgress;
        private boolean wasPlayingOnTouch = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                updateSeekBar(progress, false, true);

                lastProgress = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pause when playing
            if (audioPlayer.isCurrent(messageId) && audioPlayer.isPlaying()) {
                wasPlayingOnTouch = true;
                audioPlayer.pause();
            }

            lastProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (audioPlayer.isCurrent(messageId)) {
                audioPlayer.seekTo(lastProgress);

                // Resume when paused
                if (audioPlayer.isPaused() && wasPlayingOnTouch) {
                    wasPlayingOnTouch = false;
                    audioPlayer.resume();
                }
            }
        }
    }

    /**
     * Each callback posts its UI work through ElvavoServiceExecutor. The progress and pause
     * handlers also check isCurrent, because one player instance feeds whichever bubble last set
     * its listener.
     */
    private final AudioPlayer.AudioPlayerEventListener audioPlayerListener = new AudioPlayer.AudioPlayerEventListener() {
        @Override
        public void onPlaybackStarted() {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the icon and bar changes for a message still delivering, which keeps
                    // the transfer display in place.
                    if (message.getStatus() != IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                        updatePlayButton(pauseIconRes, true);
                       updateProgressBar(0f, false, seekBarBackgroundColor);
                    }

                    if (unreadStatusView != null) {
                        unreadStatusView.setVisibility(View.GONE);
                    }

                    itemView.invalidate();
                }
            });
        }

        @Override
        public void onPlaybackPaused(final int position) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (audioPlayer.isCurrent(messageId)) {
                        showCompressionProgress(position);
                    }
                }
            });
        }

        @Override
        public void onPlaybackProgress(double progress) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // Refreshes from the player's current position only while it plays this
                    // message. Ticks during a pause are ignored.
                    if (audioPlayer.isCurrent(messageId) && !audioPlayer.isPaused()) {
                        refreshProgress();
                    }
                }
            });
        }

        // An interrupted stop keeps the reported position so playback can resume there. A normal
        // completion rewinds the bar to 0 and stops the proximity sensor. In both cases the
        // callback is told the audio stopped.
        @Override
        public void onPlaybackStopped(String audioPath, final boolean completedNormally, final int position) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (message.getStatus() != IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                        updatePlayButton(playIconRes, true);
                        updateProgressBar(0f, false, seekBarBackgroundColor);
                    }

                    if (!completedNormally) {
                        showCompressionProgress(position);
                    } else {
                        stopProximitySensor();

                        showCompressionProgress(0);
                    }

                    callback.onAudioPlaybackStopped(messageId);
                }
            });
        }
    };

    /**
     * Follows a download started from this bubble and redraws the button and bar as bytes arrive.
     */
    private final ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onStarted(String filePath, long totalSize) {
            // Registered here before the posted task runs, so getProgressListener can find this
            // listener as soon as the download starts.
            progressListeners.put(messageId, new WeakReference<ProgressListener>(this));

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    isDownloading = true;
                    updatePlayButton(R.drawable.icon_download_line, true);
                    updateProgressBar(0f, true, progressColor);
                }
            });
        }

        @Override
        public void onProgress(final long totalBytesTransferred) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // The total size comes from the embedded file, so without one there is nothing
                    // to measure against and the update is dropped.
                    if (messageView.getEmbeddedFile() == null) {
                        return;
                    }

                    isDownloading = true;
                    long totalSize = messageView.getEmbeddedFile().getSize();
                    // Reaching the total size ends the download state and fills the bar to 100.
                    // Below that, the same 5-point step rule as the transfer progress applies:
                    // with size 1000 and bar at 20, 230 bytes (23) redraws and 240 (24) does not.
                    if (totalBytesTransferred >= totalSize) {
                        isDownloading = false;
                        updateProgressBar(100f, false, progressColor);
                    } else {
                        float percent = (float)totalBytesTransferred / totalSize * 100;

                        if (percent < 5f) {
                            // Indeterminate the progress bar
                            updateProgressBar(0f, true, progressColor);

                        } else if (progressBar.getProgressPercent() <= 5f || (percent - progressBar.getProgressPercent()) >= 5f) {
                            // Update every 5%
                            updateProgressBar(percent, false, progressColor);
                        }
                    }
                }
            });
        }

        // onFailed shows the play icon again with the cached info. onError returns to the
        // download icon and keeps the bar color.
        @Override
        public void onFailed(int errorCode, String errorMsg, String userInfo) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    isDownloading = false;
                    // Makes sure the holder has a duration before the play icon is shown again.
                    syncAudioInfo();

                    updatePlayButton(playIconRes, true);
                    updateProgressBar(0, false, seekBarBackgroundColor);
                }
            });
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    isDownloading = false;

                    updatePlayButton(R.drawable.icon_download_line, true);
                    // -1 keeps the bar's color, as the comment above describes.
                    updateProgressBar(0, false, -1);
                }
            });
        }
    };

    /**
     * Returns null when no listener is stored for the id or when its bubble has been collected.
     */
    public static ProgressListener getProgressListener(String messageId) {
        WeakReference<ProgressListener> progressListenerReference = progressListeners.get(messageId);
        return progressListenerReference == null ? null : progressListenerReference.get();
    }

    public static void removeProgressListener(String messageId) {
        progressListeners.remove(messageId);
    }

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * The listener holds the bubble weakly, so its registration with the SensorManager does not
     * keep the bubble alive.
     */
    private ProximitySensorListener proximityListener = new ProximitySensorListener(this);

    /**
     * One player instance shared by every audio bubble. Bubbles compare isCurrent(messageId) to
     * tell whether it is playing their message.
     */
    public static final AudioPlayer audioPlayer = AudioPlayer.getDefaultInstance();

    /**
     * Both flags start false, so the first event while playing restarts playback in whichever mode
     * it reports.
     */
    private boolean isProximityNear;
    private boolean isProximityFar;

    /**
     * Registers on every call, from both manual play and auto-play. It is unregistered when
     * playback completes normally.
     */
    private void startProximitySensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
    }

    /**
     * A reading below the sensor's maximum range counts as near. Each change between near and far
     * stops the player, sets speakerphone mode (true when near, false when far), and replays from
     * the cached position. The flags make repeated readings on the same side do nothing, and
     * events are ignored unless this message is playing.
     */
    private void handleProximityEvent(SensorEvent event) {
        if (audioPlayer.isCurrent(messageId) && audioPlayer.isPlaying()) {
            // Switch the output mode and restart playback when the proximity changes
            if (event.values[0] < event.sensor.getMaximumRange()) {
                if (!isProximityNear) {
                    isProximityNear = true;
                    isProximityFar = false;

                    audioPlayer.stop();
                    audioPlayer.setSpeakerphoneMode(true);
                    playLocalAudio(messageView.getMediaFilePath());
                }
            } else if (!isProximityFar) {
                isProximityFar = true;
                isProximityNear = false;

                audioPlayer.stop();
                audioPlayer.setSpeakerphoneMode(false);
                playLocalAudio(messageView.getMediaFilePath());
            }
        }
    }

    /**
     * Forwards sensor events to the bubble while it is still reachable. After the bubble is
     * collected, events are dropped.
     */
    private static class ProximitySensorListener implements SensorEventListener {
        private WeakReference<ChatRoomAudioBubble> bubbleRef;

        public ProximitySensorListener(ChatRoomAudioBubble audioBubble) {
            bubbleRef = new WeakReference<>(audioBubble);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            ChatRoomAudioBubble bubble = bubbleRef.get();
            if (bubble != null) {
                bubble.handleProximityEvent(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
}
