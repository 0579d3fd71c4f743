/*
 * Routes media button presses, such as headset keys, to a Callback while a MediaSessionCompat it
 * owns is active. The constructor creates and activates the session; release deactivates and frees
 * it and drops the callback, after which no more key events are delivered. Only
 * ACTION_MEDIA_BUTTON intents that carry a KeyEvent reach the callback.
 */
package com.elvavo.elvavo.ui.call.remotecontrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.elvavo.Log;

public class RemoteControlReceiver {

    private static String TAG = "RemoteControlReceiver";

    /**
     * Simple class name of the creating context, used only to tell instances apart in debug logs.
     */
    private String contextName;

    private MediaSessionCompat mediaSession;
    private Callback callback;

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Media button intents are reported as handled even with no callback or no KeyEvent,
            // so nothing else acts on them; other actions return false and fall back to default
            // handling.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (callback != null && event != null) callback.onKeyEvent(event);
                return true;
            }
            return false;
        }
    };

    public RemoteControlReceiver(Context context) {
        contextName = context.getClass().getSimpleName();

        init(context);
    }

    public void init(Context context) {
        Log.debug(TAG, "init RemoteControlReceiver (context: " + contextName + ")");
        mediaSession = new MediaSessionCompat(context, RemoteControlReceiver.class.getSimpleName());
        // These flags ask the session to receive media button and transport control events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCallback);
        // The session must be active for media button events to be routed to it.
        mediaSession.setActive(true);
    }

    public void release() {
        Log.debug(TAG, "release RemoteControlReceiver (context: " + contextName + ")");

        // Nulling the session after release makes a second release call skip this block.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // Cleared so a late event on a released receiver calls nothing.
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onKeyEvent(KeyEvent keyEvent);
    }
}
