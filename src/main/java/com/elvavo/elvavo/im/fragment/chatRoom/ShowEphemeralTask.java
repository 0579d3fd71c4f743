/*
 * Counts down an ephemeral message's remaining seconds while its popup is shown. A dedicated
 * thread sleeps one second per tick, decrements the shared mTime, writes it back to the message's
 * TTL and publishes it. doInBackground blocks on that thread object's monitor until mTime reaches
 * zero, so the subclass's onPostExecute runs only after expiry. Subclasses supply onPostExecute
 * and onCancelled and use showPopup and dismissPopup.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvavo.chat.ElvavoMessage;

public abstract class ShowEphemeralTask extends AsyncTask<Object, Integer, Void> {
    /**
     * Protected so subclasses can read it; the countdown thread rewrites its TTL every second.
     */
    protected final ElvavoMessage mChatMessage;
    private final PopupWindow mPopupWindow;
    private final TextView mCountDownTextView;
    private final View mRootView;
    private final Thread mCountDownThread;

    /**
     * Seconds left, seeded from the message TTL; only the countdown thread decrements it.
     */
    private int mTime = 0;

    private EphemeralTaskCallback mCallback = null;

    public ShowEphemeralTask(EphemeralTaskCallback ephemeralTaskCallback, ElvavoMessage chatMessage, PopupWindow popupView,
                             TextView countDownTextView, View rootView) {
        mCallback = ephemeralTaskCallback;
        mChatMessage = chatMessage;
        mPopupWindow = popupView;
        mCountDownTextView = countDownTextView;
        mRootView = rootView;

        // A TTL of 0 or less means the countdown loop never runs and doInBackground returns at
        // once.
        mTime = mChatMessage.getTtlForEphemeral();

        mCountDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: a TTL of 3 publishes 2, 1 and 0 at one-second intervals, then leaves
                // the loop after about three seconds.
                while (mTime > 0) {
                    // An interrupted sleep is swallowed without a decrement, so the loop simply
                    // waits another second.
                    try {
                        Thread.sleep(1000);
                        mChatMessage.setTtlForEphemeral(--mTime);
                        publishProgress(mTime);

                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                // Wakes doInBackground, which is waiting on this same thread object.
                synchronized (mCountDownThread) {
                    mCountDownThread.notifyAll();
                }

                // Also resets a negative starting TTL to 0.
                mChatMessage.setTtlForEphemeral(0);
            }
        });
    }

    public void setEphemeralTaskCallback(EphemeralTaskCallback ephemeralTaskCallback) {
        mCallback = ephemeralTaskCallback;
    }

    @Override
    protected abstract void onCancelled();

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mCountDownTextView != null) {
            mCountDownTextView.setText(String.valueOf(values[0]));
        }
        // The callback is told on every tick, after the text view shows the new count.
        if (mCallback != null) {
            mCallback.onEphemeralTimeUpdate();
        }
    }

    @Override
    protected abstract void onPostExecute(Void aVoid);

    @Override
    protected void onPreExecute() {
        // Starts the countdown on the UI thread before doInBackground begins waiting for it.
        mCountDownThread.start();
    }

    @Override
    protected Void doInBackground(Object... objects) {
        if (mTime > 0) {
            try {
                // Block until the countdown thread reaches zero.
                synchronized (mCountDownThread) {
                    // Rechecking mTime in a loop keeps a spurious wakeup from ending the wait
                    // early.
                    while (mTime > 0) {
                        mCountDownThread.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns whether a visible popup was actually dismissed.
     */
    protected boolean dismissPopup() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    protected void showPopup() {
        // Publishes the current count first, so the text view shows it once the popup appears.
        publishProgress(mTime);
        mPopupWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
    }

    public interface EphemeralTaskCallback {
        void onEphemeralTimeUpdate();
    }
}
