/*
 * Runs a repeating call test: dial, hang up after one delay, wait another delay, then dial again
 * until a count is reached or stopAutoCall runs. Two Timers time the waits, and their tasks only
 * post message codes to a Handler, which performs the call or hang-up on its own thread using the
 * shared static settings.
 */
package com.elvavo.elvavo.debug;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.call.PhoneUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AutoCallUtils {
    private final static String TAG = "AutoCallUtils";

    private static Timer callTimer;
    private static Timer hangupTimer;

    private static String targetNumber;
    private static int callIntervalMs;
    private static int hangupDelayMs;
    private static int maxCallCount;
    private static int callIndex = 1;

    /**
     * Message 1 places a call to the stored target and message 2 hangs up; other codes are
     * ignored. Built with only a Callback, the Handler uses the looper of the thread that loads
     * this class.
     */
    private static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    placeCall(targetNumber);
                    break;
                case 2:
                    hangUpCurrentCall();
                    break;
            }
            return true;
        }
    });

    private AutoCallUtils() {
    }

    public static void startAutoCall(String targetNumber, String callInterval, String hangupDelay, String maxCallCount) {
        if (targetNumber == null || callInterval == null || hangupDelay == null)
            return;

        try {
            // Seconds become milliseconds, so "30" gives 30000; a non-numeric value falls back to
            // 2000 ms here, 3000 ms for the hang-up delay and 500 for the count, including a null
            // count, which the check above lets through.
            AutoCallUtils.callIntervalMs = Integer.valueOf(callInterval) * 1000;
        } catch (Exception e) {
            AutoCallUtils.callIntervalMs = 2000;
        }

        try {
            AutoCallUtils.hangupDelayMs = Integer.valueOf(hangupDelay) * 1000;
        } catch (Exception e) {
            AutoCallUtils.hangupDelayMs = 3000;
        }

        try {
            AutoCallUtils.maxCallCount = Integer.valueOf(maxCallCount);
        } catch (Exception e) {
            AutoCallUtils.maxCallCount = 500;
        }

        AutoCallUtils.targetNumber = targetNumber;
        callIndex = 1;

        // Earlier timers and queued messages are dropped, and new timers are created on every
        // start because a cancelled Timer cannot schedule again.
        handler.removeCallbacksAndMessages(null);
        if (callTimer != null)
            callTimer.cancel();
        if (hangupTimer != null)
            hangupTimer.cancel();
        callTimer = new Timer();
        hangupTimer = new Timer();

        handler.sendEmptyMessage(1);
    }

    public static void stopAutoCall() {
        handler.removeCallbacksAndMessages(null);

        if (hangupTimer != null) {
            hangupTimer.cancel();
            hangupTimer.purge();
        }

        if (callTimer != null) {
            callTimer.cancel();
            callTimer.purge();
        }

        // Resetting the settings means a timer task that already fired finds nothing to do:
        // placeCall returns on the null target and the hang-up below schedules no next call.
        targetNumber = null;
        callIntervalMs = -1;
        hangupDelayMs = -1;
        maxCallCount = 0;
        callIndex = 0;

        hangUpCurrentCall();
    }

    private static void placeCall(String target) {
        if (TextUtils.isEmpty(target))
            return;

        // -1 means no limit. With a maximum of 3, calls run with index 1, 2 and 3; at index 4 this
        // returns before scheduling a hang-up, which ends the loop.
        if (maxCallCount != -1) {
            if (callIndex > maxCallCount)
                return;
        }

        Log.debug(TAG, "Place call " + callIndex + "/" + maxCallCount);

        // A target containing @ is dialled on-net as given; anything else is normalized with the
        // user's country code and dialled off-net.
        if (target.contains("@")) {
            Log.debug(TAG, "Place OnNetCall to " + target);
            CallHelper.startOutgoingCallScreen(ApplicationClass.getInstance(), IM800CallControl.CallType.Onnet, false, target);
        } else {
            String normalizedNumber = PhoneUtil.normalizePhoneNumber(target, ElvavoDatabase.User.getIsoCountryCode());
            Log.debug(TAG, "Place OffNetCall to " + normalizedNumber);
            CallHelper.startOutgoingCallScreen(ApplicationClass.getInstance(), IM800CallControl.CallType.Offnet, false, normalizedNumber);
        }

        // The hang-up is posted callIntervalMs after dialling and hangUpCurrentCall posts the next
        // call hangupDelayMs later; the index advances only when this hang-up was scheduled.
        if (callTimer != null && callIntervalMs != -1) {
            callTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }, callIntervalMs);

            callIndex++;
        }
    }

    private static void hangUpCurrentCall() {
        // Both an active single call and a merged call are hung up when present, then the next
        // call is scheduled unless the delay was reset to -1.
        IM800CallSession callSession = M800CallSessionManager.getInstance().getActiveCall();
        if (callSession != null) {
            Log.debug(TAG, "Try to hang up current call");
            callSession.hangUp();
        }

        IM800MergedCallSession mergedCall = M800CallSessionManager.getInstance().getMergedCall();
        if (mergedCall != null) {
            Log.debug(TAG, "Try to hang up current current merged Call");
            mergedCall.hangUp();
        }

        if (hangupTimer != null && hangupDelayMs != -1) {
            hangupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, hangupDelayMs);
        }
    }
}
