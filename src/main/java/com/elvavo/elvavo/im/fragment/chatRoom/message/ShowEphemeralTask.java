/*
 * Shows an ephemeral media message in a popup and counts its time to live down to zero, one second
 * at a time. The constructor loads the media item into its own ManagedObjectContext and builds a
 * countdown thread, which onPreExecute starts. That thread saves each new remaining time and
 * publishes it to the popup text and the callback. Meanwhile doInBackground blocks on the thread's
 * monitor until the count reaches zero. The thread then wipes the embedded data, and onPostExecute
 * hands off to the subclass's onTaskResult.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;

public abstract class ShowEphemeralTask extends AsyncTask<Object, Integer, Void> {

    private final PopupWindow popup;
    private final TextView progressText;
    private final View anchorView;
    private final Thread countdownThread;

    protected String mediaId;
    /**
     * Shared by the countdown thread, which decrements it, and doInBackground, which waits until
     * it reaches zero.
     */
    private int remainingSeconds;
    private DBMediaItem mediaItem;
    private ManagedObjectContext context;

    private EphemeralTaskCallback callback;

    public interface EphemeralTaskCallback {

        void onTick();
    }

    public ShowEphemeralTask(EphemeralTaskCallback callback, final DBChatMessageView chatMessage, final PopupWindow popupWindow, final TextView progressText, View anchorView) {
        this.callback = callback;
        this.popup = popupWindow;
        this.progressText = progressText;
        this.anchorView = anchorView;

        // Maximum remaining time
        remainingSeconds = chatMessage.getMediaTtl();

        mediaId = chatMessage.getChatMessage().getMessageId();

        context = new ManagedObjectContext();

        mediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(mediaId, context);
        context.register(mediaItem);


        // Counts down once per second, storing the remaining time, then clears the media data
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // For a TTL of 3, this saves and publishes 2, 1 and 0. An interrupt during sleep
                // is swallowed, and the loop sleeps again.
                while (remainingSeconds > 0) {
                    try {
                        Thread.sleep(1000);
                        mediaItem.setEphemeralTtl(--remainingSeconds);
                        context.save();
                        publishProgress(remainingSeconds);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Wakes doInBackground, which checks the count again and returns.
                synchronized (ShowEphemeralTask.this.countdownThread) {
                    ShowEphemeralTask.this.countdownThread.notifyAll();
                }

                // The final state stored for the item is no embedded data and a TTL of 0.
                mediaItem.setEmbeddedData((EmbeddedData) null, ElvavoJson.objectMapperWithNonNull());
                mediaItem.setEphemeralTtl(0);
                context.save();
            }
        });
    }

    /**
     * Runs on the main thread through onProgressUpdate; values[0] holds the seconds left.
     */
    protected void showProgress(Integer... values) {
        if (progressText != null) {
            progressText.setText(String.valueOf(values[0]));
        }

        if (callback != null) {
            callback.onTick();
        }
    }

    @Override
    protected void onPreExecute() {
        countdownThread.start();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // With a TTL of zero or less there is nothing to wait for, and the task finishes at once.
        if (remainingSeconds > 0) {
            try {
                synchronized (countdownThread) {
                    // The loop re-checks the count after every wake, so a spurious wakeup does not
                    // end the wait early.
                    while (remainingSeconds > 0) {
                        countdownThread.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reports whether a popup was actually dismissed, so callers can tell if anything was on
     * screen.
     */
    protected boolean dismissPopup() {
        if (popup.isShowing()) {
            popup.dismiss();
            return true;
        }

        return false;
    }

    protected void showPopup() {
        // Publishes the current count first, so the text is set before the first one-second tick.
        publishProgress(remainingSeconds);

        popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        showProgress(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        onTaskResult(result);
    }

    protected abstract void onTaskResult(Void result);

    @Override
    protected abstract void onCancelled();
}
