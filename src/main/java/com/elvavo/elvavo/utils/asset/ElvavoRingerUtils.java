/*
 * A lazily created, process-wide singleton that plays short chat alert sounds and vibrations
 * through one shared MediaPlayer. Both playMessageNotification entry points work out the
 * notification mode, silencing group rooms by their status, and hand it to
 * playThemedMessageNotificationSound. That method checks system permission, active calls and the
 * mode, vibrates, picks a raw clip by theme and direction, and calls prepareSound. prepareSound
 * either rewinds the clip already playing or resets the player and prepares it asynchronously, and
 * onPrepared starts it only while ringing is set. After an error or a late preparation, message 11
 * on a main-looper handler releases and recreates the player 20 seconds later, unless a newer
 * prepare cleared needsRelease first.
 */
package com.elvavo.elvavo.utils.asset;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationManagerCompat;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;

import java.io.IOException;

public class ElvavoRingerUtils implements OnAudioFocusChangeListener,
        OnCompletionListener, OnErrorListener, OnPreparedListener {
    private static final String TAG = "ElvavoRingerUtils";

    /**
     * Volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile ElvavoRingerUtils instance;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * Set before each prepare and read by onPrepared to decide whether the prepared clip should
     * still start; only onError and scheduleRelease clear it.
     */
    private volatile boolean ringing;
    /**
     * The raw resource loaded last; prepareSound compares it to decide between rewinding and
     * reloading, and the release handler sets it to -1.
     */
    private int currentResId;
    private Handler handler;
    /**
     * True while a delayed release is pending; prepareSound clears it so that release is skipped
     * for a player that is being reused.
     */
    private boolean needsRelease = false;
    private Vibrator vibrator;

    private ElvavoRingerUtils() {
        ApplicationClass ac = ApplicationClass.getInstance();
        this.audioManager = (AudioManager) ac
                .getSystemService(Context.AUDIO_SERVICE);
        // The handler is bound to the main looper, so the delayed release runs on the main thread
        // whichever thread scheduled it.
        this.handler = new MHandler(ac.getMainLooper());
    }

    public static ElvavoRingerUtils getInstance() {
        if (instance == null) {
            synchronized (ElvavoRingerUtils.class) {
                if (instance == null) {
                    instance = new ElvavoRingerUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Every player created here reports prepared, error and completion events back to this
     * singleton.
     */
    private synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        }
        return mediaPlayer;

    }

    /**
     * Releases the native player and immediately creates a fresh idle one with the same listeners.
     */
    private synchronized void resetMediaPlayer() {
        Log.debug(TAG, "resetMediaPlayer");

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        getMediaPlayer();
    }

    /**
     * Starts from the user's chat notification setting; a group room whose status is SILENT is
     * forced to mode 2 with the silent flag, so nothing plays and nothing vibrates. The cast
     * assumes every GROUP room is an ElvavoMUC.
     */
    public void playMessageNotification(Context context, String themeId,
                                        MessageDirection direction, ElvavoChatRoom room) {
        final int settingChatNotification = SettingUtil
                .getChatNotification(context);
        int chatNotification = settingChatNotification;
        boolean silentApmGroup = false;

        // silent group chats play no sound
        if (room != null && room.getChatType() == ElvavoChatType.GROUP) {
            ElvavoMUC mucChatRoom = (ElvavoMUC) room;
            if (mucChatRoom.getNotificationStatus() == ElvavoMUC.NotificationStatus.SILENT) {
                chatNotification = 2;
                silentApmGroup = true;
            }
        }

        playThemedMessageNotificationSound(context, themeId, direction,
                chatNotification, silentApmGroup);
    }

    /**
     * Takes the mode from the caller, and silences any group room whose status is not ON, not only
     * SILENT ones.
     */
    public void playMessageNotificationForRoom(Context context, String themeId,
                                               MessageDirection direction, ElvavoChatRoom room, int chatNotification) {
        boolean silentApmGroup = false;

        if (room != null && room.getChatType() == ElvavoChatType.GROUP) {
            ElvavoMUC mucChatRoom = (ElvavoMUC) room;
            if (mucChatRoom.getNotificationStatus() != ElvavoMUC.NotificationStatus.ON) {
                chatNotification = 2;
                silentApmGroup = true;
            }
        }

        playThemedMessageNotificationSound(context, themeId, direction,
                chatNotification, silentApmGroup);
    }

    /**
     * Only mode 0 plays a sound; any other mode can still vibrate. Only mode 2 combined with the
     * silent-group flag skips vibration as well. For example, mode 1 on an incoming message
     * vibrates but makes no sound.
     */
    public synchronized void playThemedMessageNotificationSound(
            Context context, String themeId, MessageDirection direction,
            int settingChatNotification, boolean silentApmGroup) {

        Log.debug(TAG, "playThemedMessageNotificationSound -> themeId = "
                + themeId + "; settingChatNotification = "
                + settingChatNotification);

        boolean canShowNotification = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!canShowNotification) {
            Log.info(TAG, "Not play notification while notifications are blocked by Device Settings - App Notification");
            return;
        }

        if (CallHelper.isPhoneCallActive(context)
                || CallHelper.isCallInProgress()) {
            Log.info(TAG, "Not play notification while in-call.");
            return;
        }

        if (silentApmGroup && settingChatNotification == 2) {
            return;
        }

        // vibration
        if (!direction.equals(MessageDirection.OUTGOING) && canVibrate() && shouldVibrate(context)) {
            vibrator.vibrate(500);
        }

        if (settingChatNotification != 0) {
            return;
        }

        Log.debug(TAG, "theme id : " + themeId);

        int resId;
        // The defaults are dt_im and dt_om. A known theme overrides them, while a null or unknown
        // theme keeps the default. Any direction that is not INCOMING gets the outgoing clip.
        if (direction.equals(MessageDirection.INCOMING)) {
            resId = R.raw.dt_im;
        } else {
            resId = R.raw.dt_om;
        }

        if (themeId != null) {
            switch (themeId) {
                case "space_battle":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.space_incoming_alert;
                    } else {
                        resId = R.raw.space_outgoing_alert;
                    }
                    break;
                case "candy":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.candy_incoming_alert;
                    } else {
                        resId = R.raw.candy_outgoing_alert;
                    }
                    break;
                case "forest":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.forest_incoming_alert;
                    } else {
                        resId = R.raw.forest_outgoing_alert;
                    }
                    break;
                case "beach":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.beach_incoming_alert;
                    } else {
                        resId = R.raw.beach_outgoing_alert;
                    }
                    break;
                case "starry_night":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.starry_night_incoming_alert;
                    } else {
                        resId = R.raw.starry_night_outgoing_alert;
                    }
                    break;
                case "mountains":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.mountains_incoming_alert;
                    } else {
                        resId = R.raw.mountains_outgoing_alert;
                    }
                    break;
                case "clouds":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.clouds_incoming_alert;
                    } else {
                        resId = R.raw.clouds_outgoing_alert;
                    }
                    break;
                case "birthday":
                    if (direction.equals(MessageDirection.INCOMING)) {
                        resId = R.raw.birthday_incoming_alert;
                    } else {
                        resId = R.raw.birthday_outgoing_alert;
                    }
                    break;
                default:
                    break;
            }
        }

        // This is set inside the synchronized method, before prepareAsync, so that onPrepared,
        // which locks the same monitor, sees it and starts playback.
        ringing = true;

        prepareSound(resId, context);

    }

    /**
     * Builds an android.resource URI from the resource's package name, type and entry name, for
     * example a path ending in raw/dt_im. A resId of 0 gives null.
     */
    public static Uri getResourceUri(Context context, int resId) {
        Resources resources = context.getResources();
        if (resId != 0) {
            Uri uri = new Uri.Builder().scheme(
                    ContentResolver.SCHEME_ANDROID_RESOURCE).authority(
                    resources.getResourcePackageName(resId)).appendPath(
                    resources.getResourceTypeName(resId)).appendPath(
                    resources.getResourceEntryName(resId)).build();
            return uri;
        } else {
            return null;
        }
    }

    private void prepareSound(int resId, Context context) {
        Log.debug(TAG, "prepare media player");
        MediaPlayer player = getMediaPlayer();

        boolean continuing = this.currentResId == resId;

        // If the same clip is still playing, it is rewound and restarted instead of reloaded. A
        // different clip, or one that has finished, goes through a full reset and an asynchronous
        // prepare.
        if (!continuing || !player.isPlaying()) {
            Log.debug(TAG, "reset media player");
            // reset returns the player to the idle state, which setDataSource requires. The stream
            // type must also be set before preparing.
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setLooping(false);

            AssetFileDescriptor descriptor = null;
            try {
                // If the resource can't be opened, the method returns with the player reset and
                // currentResId unchanged.
                descriptor = context.getResources().openRawResourceFd(resId);
            } catch (Exception e) {
                Log.error(TAG, e);
                return;
            }
            try {
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                player.prepareAsync();
                // Clearing the flag and dropping any pending message 11 stops an earlier scheduled
                // release from destroying the player that is now being prepared.
                needsRelease = false;
                if (this.handler != null) {
                    this.handler.removeMessages(11);
                }
            } catch (Exception e) {
                Log.error(TAG, e.getLocalizedMessage());
            } finally {
                try {
                    // The descriptor is closed whether setDataSource and prepareAsync succeeded or
                    // threw.
                    descriptor.close();
                } catch (IOException e) {
                    Log.error(TAG, e.getLocalizedMessage());
                }
            }
            this.currentResId = resId;
        } else {
            player.seekTo(0);
            startPlayback(player);
        }
    }

    private void startPlayback(MediaPlayer player) {

        Log.debug(TAG, "play");

        // When A2DP is off, the speakerphone is switched on before starting; onCompletion switches
        // it back off.
        if (audioManager.isBluetoothA2dpOn()) {
            player.start();
        } else {
            Log.debug(TAG, "BluetoothSco is off, play directly.");
            audioManager.setSpeakerphoneOn(true);
            player.start();
        }
    }

    /**
     * Focus Change Listener
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.debug(TAG, "onAudioFocusChange. New focus-> " + focusChange);
    }

    /**
     * OnPreparedListener
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        Log.debug(TAG, "onPrepared");

        // This locks the same monitor that guards ringing. If the notification was cancelled while
        // preparing, the clip is stopped and a release is scheduled instead of played.
        synchronized (ElvavoRingerUtils.this) {
            if (!ringing) {
                Log.debug(TAG, "onPrepared: Phone no longer ringing. Damn I was too slow!");
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    Log.error(TAG, e);
                }
                scheduleRelease();
                return;
            }
            startPlayback(player);
        }
    }

    /**
     * OnCompletionListener
     */

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.debug(TAG, "onCompletion");
        // Completion neither clears ringing nor schedules a release, so the player is kept for the
        // next alert.
        audioManager.abandonAudioFocus(this);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * OnErrorListener
     */
    @Override
    public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        // what and extra are concatenated as text, so what=1 and extra=-1004 log as "1-1004".
        Log.error(TAG, "MediaPlayer Error: " + what + extra);

        if (this.handler == null) {
            ApplicationClass ac = ApplicationClass.getInstance();
            this.handler = new MHandler(ac.getMainLooper());
        }

        // Release is deferred 20000 ms and happens only if no new prepare clears needsRelease.
        // Returning false makes MediaPlayer also call onCompletion.
        this.audioManager.abandonAudioFocus(this);
        ringing = false;
        needsRelease = true;
        this.handler.sendEmptyMessageDelayed(11, 20000);

        return false;
    }

    /**
     * Same deferred-release steps as onError, used when a prepared clip arrives after ringing was
     * cleared.
     */
    private synchronized void scheduleRelease() {
        Log.debug(TAG, "onMediaPlayerCompletion");
        ringing = false;
        needsRelease = true;
        this.handler.sendEmptyMessageDelayed(11, 20000);
        audioManager.abandonAudioFocus(this);
    }

    private class MHandler extends Handler {
        public MHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles the delayed release of the media player.
         */

        @Override
        public void handleMessage(Message msg) {
            // Message 11 is the only one handled; it is the deferred player release.
            switch (msg.what) {
                case 11:
                    Log.debug(TAG, "MHandler received RELEASE");
                    synchronized (ElvavoRingerUtils.this) {
                        // The flag is re-checked under the monitor, because a prepareSound that
                        // ran after scheduling will have cleared it.
                        if (ElvavoRingerUtils.this.needsRelease
                                && ElvavoRingerUtils.this.mediaPlayer != null) {
                            // -1 ensures the next prepareSound never treats its clip as a
                            // continuation of the released one.
                            currentResId = -1;
                            resetMediaPlayer();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns false in silent ringer mode, and false while the app is in the foreground unless the
     * vibration preference, which defaults to false, is on. In the background it vibrates in any
     * mode except silent.
     */
    public boolean shouldVibrate(Context context){
        // if all notification is muted by global settings
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            return false;

        if (!PrefStore.getBoolean("app_setting_msg_vibration", false) &&
                ApplicationClass.isAppInForeground()) {
            return false;
        }

        return true;
    }

    @SuppressLint("NewApi")
    public boolean canVibrate(){
        if (this.vibrator == null) {
            vibrator = (Vibrator) ApplicationClass.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return (this.vibrator != null && this.vibrator.hasVibrator());
    }
}
