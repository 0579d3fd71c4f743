/*
 * Renders a chat bubble for a shared iTunes track preview. It shows artwork, artist and title from
 * the message's embedded resource metadata, plus a play/stop control with a progress ring.
 * Playback goes through one static AudioPlayer shared by every instance. On bind, the bubble asks
 * whether its message is the player's current one and re-registers itself as listener to show that
 * state. A tap starts a PlayerAsyncTask that calls play off the main thread, or stops the current
 * track. Each player or transfer callback posts its view changes through
 * ElvavoServiceExecutor.post, and isPreparing blocks taps until playback starts or fails.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.EmbeddedResourceMetadata;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.share.itunes.ITunesItem;
import com.elvavo.elvavo.im.share.itunes.ITunesListViewItem;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.widget.CircularProgressBar;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomITunesBubble extends ChatRoomBubble implements ProgressListener, AudioPlayer.AudioPlayerEventListener {
    private static final String logTag = "ChatRoomITunesBubble";
    /**
     * This player is shared by every instance of this bubble. The message id passed to play and
     * isCurrent tells which bubble the current sound belongs to.
     */
    public static final AudioPlayer audioPlayer = AudioPlayer.getDefaultInstance();
    /**
     * Only the most recently started task is kept. Stopping cancels that task, whichever bubble
     * created it.
     */
    private static PlayerAsyncTask currentPlayerTask;

    // layout id for RIGHT then LEFT
    protected static final int[] layoutIds = new int[]{R.layout.chat_room_bubble_itunes_right, R.layout.chat_room_bubble_itunes_left};

    private ImageView backgroundView;
    private ImageView controlButton;
    private TextView titleView;
    private TextView artistView;
    private View paddingTopView;
    private ImageView thumbnailView;
    private ProgressBar connectingBar;
    private CircularProgressBar progressRing;
    private ProgressBar thumbnailProgress;
    /**
     * Set from a play request or a pending fetch until playback starts, fails or errors. onClick
     * ignores taps on the control while it is true.
     */
    private boolean isPreparing;

    /**
     * @param view rootView of item inflated from layout
     */
    protected ChatRoomITunesBubble(View view) {
        super(view);
        backgroundView = (ImageView) view.findViewById(R.id.iv_bubble_bg);
        controlButton = (ImageView) view.findViewById(R.id.media_control_button);
        connectingBar = (ProgressBar) view.findViewById(R.id.connecting_progress_bar);
        progressRing = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
        progressRing.setColor(context.getResources().getColor(R.color.default_theme_color));
        thumbnailProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        artistView = (TextView) view.findViewById(R.id.tv_artist);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        paddingTopView = view.findViewById(R.id.layout_padding_top);
        thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
        bindClickListener(view.findViewById(R.id.audio_progress_button), this);
        bindClickListener(backgroundView, this);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViewList, boolean isFirstMessageInContactOrIM) {
        // Without a media item, the texts are cleared and the control shows the idle play state.
        if (messageView.hasMediaItem()) {
            EmbeddedResource extraData = messageView.getEmbeddedResource();
            if (extraData != null) {
                EmbeddedResourceMetadata metadata = extraData.getMetaData();
                // Artwork URL, artist and title are read from the metadata by attribute name. The
                // thumbnail loads with its own loading spinner.
                ImageDownloader.getInstance().displayWithLoadingView(ChatRoomUtil.getMetadataAttribute(metadata, "artworkUrl"),
                        thumbnailView, thumbnailProgress);
                artistView.setText(ChatRoomUtil.getMetadataAttribute(metadata, "artistName"));
                titleView.setText(ChatRoomUtil.getMetadataAttribute(metadata, "trackName"));

                // If the shared player is on this message, the bubble takes over the event
                // callbacks so progress reaches this view. The ring starts at position over
                // duration, so 15000 of 30000 gives 0.5.
                if (audioPlayer.isCurrent(message.getMessageId())) {
                    audioPlayer.setEventListener(this);
                    float progress = (float) ((float) audioPlayer.getCurrentPosition() / (float) audioPlayer.getDuration());
                    showStopIcon();
                    progressRing.setProgress(progress);
                } else {
                    showPlayIcon();
                    progressRing.setProgress(0f);
                }
            }
        } else {
            artistView.setText("");
            titleView.setText("");
            showPlayIcon();
            progressRing.setProgress(0f);
        }

        // This is true when the previous message has the same sender. The top padding is then
        // hidden and the "_same" shape is used.
        final boolean isFirstMessageInPerson = isSameSenderAsPrevious(messageViewList);
        paddingTopView.setVisibility(isFirstMessageInPerson ? View.GONE : View.VISIBLE);

        int colorResId, drawableId;
        // Incoming messages get the left shape and outgoing messages the right one. Any other
        // direction gets the plain left shape with no same-sender variant.
        if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
            colorResId = R.color.chat_bubble_view_background_color_left;
            if (isFirstMessageInPerson) {
                drawableId = R.drawable.talking_bubble_left_same;
            } else {
                drawableId = R.drawable.talking_bubble_left;
            }
        } else {
            if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                colorResId = R.color.chat_bubble_view_background_color_right;
                if (isFirstMessageInPerson) {
                    drawableId = R.drawable.talking_bubble_right_same;
                } else {
                    drawableId = R.drawable.talking_bubble_right;
                }
            } else {
                colorResId = R.color.chat_bubble_view_background_color_left;
                drawableId = R.drawable.talking_bubble_left;
            }
        }

        Drawable drawable = context.getResources().getDrawable(drawableId);
        ImageUtils.setDrawableTint(drawable, context.getResources().getColor(colorResId));
        backgroundView.setBackground(drawable);

        // A registered progress listener for this message means a preview is still being fetched.
        // The bubble then re-registers for progress and shows the waiting state. Otherwise the
        // connecting bar is hidden and taps are accepted again.
        if (audioPlayer.getProgressListenerRef(message.getMessageId()) != null) {
            audioPlayer.setListener(this);
            isPreparing = true;
            controlButton.setImageResource(R.drawable.btn_video_waiting);
            connectingBar.setVisibility(View.VISIBLE);
        } else {
            isPreparing = false;
            connectingBar.setVisibility(View.GONE);
        }
    }

    private void showPlayIcon() {
        if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
            controlButton.setImageResource(R.drawable.share_audio_play_left);
        } else {
            controlButton.setImageResource(R.drawable.share_audio_play_right);
        }
    }

    private void showStopIcon() {
        if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
            controlButton.setImageResource(R.drawable.audio_stop_left);
        } else {
            controlButton.setImageResource(R.drawable.audio_stop_right);
        }
    }


    @Override
    public void onClick(View view, int className) {
        if (callback.isSelectionEnabled()) {
            super.onClick(view, className);
            return;
        }
        if (view.getId() == R.id.audio_progress_button) {
            // Playback is refused whenever the in-call restriction check reports a restriction.
            if (ChatRoomBubbleHelper.isInCallRestricted(context, true)) {
                return;
            }
            // Taps while preparing, or on a message without media, do nothing.
            if (messageView.hasMediaItem() && !isPreparing) {
                EmbeddedResource extraData = messageView.getEmbeddedResource();
                if (extraData != null) {
                    EmbeddedResourceMetadata metadata = extraData.getMetaData();
                    List<String> urls = new ArrayList<>();
                    urls.add(ChatRoomUtil.getMetadataAttribute(metadata, "artworkUrl"));
                    // Every accepted tap records the track in the iTunes history, whether it
                    // starts or stops playback. The artwork URL is stored as the item's single
                    // image URL.
                    ITunesListViewItem.saveToHistory(new ITunesItem(
                            ChatRoomUtil.getMetadataAttribute(metadata, "trackId"),
                            ChatRoomUtil.getMetadataAttribute(metadata, "trackName"),
                            ChatRoomUtil.getMetadataAttribute(metadata, "artistName"),
                            urls,
                            ChatRoomUtil.getMetadataAttribute(metadata, "previewUrl")));


                    // The tap toggles playback. On the current track it stops the player and
                    // cancels the latest task. Otherwise it starts a new task on the thread pool,
                    // so it does not wait behind other AsyncTasks in the default serial queue.
                    if (audioPlayer.isCurrent(messageId)) {
                        Log.info(logTag, "Is playing, trying to stop");
                        audioPlayer.stop();

                        if (currentPlayerTask != null) {
                            currentPlayerTask.cancel(true);
                        }
                    } else {
                        Log.info(logTag, "Not playing, trying to start");

                        currentPlayerTask = new PlayerAsyncTask(ChatRoomUtil.getMetadataAttribute(metadata, "previewUrl"));
                        currentPlayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            return;
        }
        super.onClick(view, className);
    }

    @Override
    public void onPlaybackStarted() {
        Log.info(logTag, "onAudioPlay");
        // View changes from player callbacks are posted rather than made in place, because they
        // touch views.
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                isPreparing = false;
                showStopIcon();
                connectingBar.setVisibility(View.GONE);
                progressRing.setProgress(0f);
            }
        });

    }

    @Override
    public void onPlaybackProgress(double progress) {
        // Ticks are ignored when the player isn't playing or has moved to another message. This
        // keeps a bubble bound elsewhere from showing another track's progress.
        if (!audioPlayer.isPlaying() || !audioPlayer.isCurrent(message.getMessageId())) return;
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                // reset the controls once the progress reaches the full duration
                float p = (float) progress * 1000.0F / audioPlayer.getDuration();
                // progress is multiplied by 1000 before dividing by the duration, so progress 15
                // with duration 30000 gives p = 0.5. At 1 or more, the control and ring reset to
                // idle.
                if (p >= 1) {
                    showPlayIcon();
                    progressRing.setProgress(0f);
                } else {
                    showStopIcon();
                    progressRing.setProgress(p);
                }
            }
        });
    }

    @Override
    public void onPlaybackStopped(String error, final boolean abnormalEnd, int code) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Any stop, normal or abnormal, returns the control to the play icon with an empty
                // ring. The error text and code are not shown.
                showPlayIcon();
                progressRing.setProgress(0f);
            }
        });
    }

    @Override
    public void onStarted(String name, long targetSize) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Start of a transfer puts the control into the waiting state until playback
                // starts.
                isPreparing = true;
                controlButton.setImageResource(R.drawable.btn_video_waiting);
                connectingBar.setVisibility(View.VISIBLE);
                progressRing.setProgress(0f);
            }
        });
    }

    @Override
    public void onFailed(int retCode, String name, String error) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                // A transfer failure clears the preparing flag and the connecting bar but leaves
                // the control icon as it was.
                isPreparing = false;
                connectingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pause events leave the controls unchanged.
     */
    @Override
    public void onPlaybackPaused(int typeHint) {

    }

    @Override
    public void onError(int annoucementRetCode, String annoucementUrl) {
        ElvavoServiceExecutor.post(new Runnable() {
            @Override
            public void run() {
                // A player error fully resets the control so the track can be tapped again.
                isPreparing = false;
                showPlayIcon();
                progressRing.setProgress(0f);
                connectingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Per-chunk transfer progress is not shown; only transfer start and failure change the view.
     */
    @Override
    public void onProgress(long delta) {

    }


    /**
     * Runs the blocking play call in the background. Its pre- and post-execute steps run on the
     * main thread, so they may update views.
     */
    private class PlayerAsyncTask extends AsyncTask<String, Integer, Boolean> {
        private String previewUrl;

        public PlayerAsyncTask(String previewUrl) {
            this.previewUrl = previewUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The waiting state is shown before the background work begins, which blocks further
            // taps.
            isPreparing = true;
            controlButton.setImageResource(R.drawable.btn_video_waiting);
            connectingBar.setVisibility(View.VISIBLE);
            progressRing.setProgress(0f);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The arguments given to execute are not used. The URL comes from the constructor.
            return playPreview(strings);
        }

        protected Boolean playPreview(String... strings) {
            if (!TextUtils.isEmpty(previewUrl)) {
                // This bubble is passed as both the progress listener and the event listener. An
                // empty or null URL returns false without calling the player.
                return audioPlayer.play(previewUrl, message.getMessageId(), ChatRoomITunesBubble.this, ChatRoomITunesBubble.this, 0.4f);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean playSucceeded) {
            onPlayResult(playSucceeded);
        }

        protected void onPlayResult(Boolean playSucceeded) {
            super.onPostExecute(playSucceeded);
            // On success the view stays in the waiting state until onPlaybackStarted. On failure
            // the controls reset and an error dialog is shown when the factory returns a builder.
            if (!playSucceeded) {
                isPreparing = false;
                showPlayIcon();
                connectingBar.setVisibility(View.GONE);
                AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(context, null, context.getString(R.string.media_playing_failed));
                if (builder != null) {
                    builder.create().show();
                }
            }

        }
    }
}
