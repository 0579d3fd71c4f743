/*
 * Watches the phone's cellular call state so that conference code can react to a regular phone
 * call. It registers one PhoneStateListener on the main thread and turns ringing or off-hook
 * states into an IncomingGsmCallEvent on the event center. Listening is started once and is never
 * stopped in this class.
 */
package com.m800.sdk.conference.internal.call;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.IncomingGsmCallEvent;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

public class GsmManager {
    private static final String TAG = "GsmManager";

    private MainThreadExecutor mainThreadExecutor;
    private Context context;
    private PhoneStateListener listener;
    private Logger logger;
    private ConferenceEventCenter eventCenter;

    public GsmManager(Context context, MainThreadExecutor mainThreadExecutor, Logger logger, ConferenceEventCenter eventCenter) {
        this.mainThreadExecutor = mainThreadExecutor;
        this.logger = logger;
        this.eventCenter = eventCenter;
        this.context = context;
    }

    public void startListening() {
        // The outer check avoids posting work once a listener exists. The inner check, run on the
        // main thread, keeps a second queued post from registering a second listener.
        if (listener == null) {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        listener = new GsmListener();
                        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // The two flags are OR-ed so that one listener gets both call-state and
                        // data-activity callbacks; only call-state changes are handled below.
                        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
                    }
                }
            });
        }
    }

    private class GsmListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            logger.logInfo(TAG, "<onCallStateChanged> state: " + state + " incomingNumber: " + incomingNumber);
            // Ringing and off-hook both publish the same event; idle and any other state publish
            // nothing. The missing break is harmless because the shared case is last.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    eventCenter.publish(new IncomingGsmCallEvent());
            }
        }
    }
}
