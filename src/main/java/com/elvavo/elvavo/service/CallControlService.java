/*
 * Keeps an ongoing call running after its full call screen is left. On the session-init action it
 * looks up the call session by id, shows a small floating overlay with a video tile (below API
 * level 26), creates a proximity wake lock and builds a presenter whose view callbacks are handled
 * by the inner view class. The notification actions move the service into and out of the
 * foreground. The release action tears the session down. The service stops itself once it has
 * neither a session nor a foreground notification: release stops it unless a notification is
 * shown, and clearing the notification stops it if the session is already gone.
 */
package com.elvavo.elvavo.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.elvavo.notification.NotificationHelper;
import com.elvavo.elvavo.ui.call.presenter.CallScreenPresenter;
import com.elvavo.elvavo.ui.call.presenter.CallScreenPresenterImpl;
import com.elvavo.elvavo.ui.call.presenter.CallScreenView;
import com.elvavo.elvavo.widget.extended.FloatingFrameLayout;
import com.elvavo.utils.ElvavoSchedulerImpl;

import java.lang.reflect.Field;

/**
 * Also handles clicks on the small video tile, which is the only view it registers for.
 */
@SuppressWarnings({"deprecation"})
public class CallControlService extends Service implements View.OnClickListener {
    private static final String logTag = CallControlService.class.getSimpleName();

    // Besides the session lookup, this id is also used as the tag of the proximity wake lock.
    private String callSessionId;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FloatingFrameLayout floatingView;
    private ViewGroup smallVideoContainer;
    private CallScreenPresenterImpl presenter;
    private IM800CallSession callSession;
    private IM800CallVideoController videoController;
    // True from a notification update until the notification is cleared; the release action reads
    // it to decide whether the service may stop yet.
    private boolean foregroundShown;
    // Together with the next field, holds the last text passed to startForeground so that an
    // identical update can be skipped.
    private String lastContentTitle;
    private String lastContentText;
    private EmojiImageGetter emojiImageGetter;
    // Holds the plain string form of the last status text after emoticon conversion.
    private String emoticonText;

    private PowerManager.WakeLock proximityWakeLock;

    // The presenter's view for this service; every callback works directly on the service's fields
    // rather than on an activity.
    private class FloatingVideoCallView extends CallScreenView {

        @Override
        public void showStatusText(String statusText) {
            final CharSequence spanEmoticonNote = ElvavoEmoticonUtils.toSpannable(statusText, emojiImageGetter);
            emoticonText = spanEmoticonNote.toString();
        }

        @Override
        public void showCallScreen() {
            // Showing the full call screen ends the floating mode, so this reuses the same
            // teardown as hiding.
            hideCallScreen();
        }

        @Override
        public void hideCallScreen() {
            // The local broadcast reaches receivers in this process only. The presenter is then
            // handed the app connection, and stopSelf leads to onDestroy, which releases the
            // session.
            LocalBroadcastManager.getInstance(CallControlService.this).sendBroadcast(new Intent("action_end_call_event"));
            final ElvavoConnectMassMarket connect =
                    ((ApplicationClass)getApplication()).getConnection();

            presenter.onConnected(connect);
            stopSelf();
        }

        @Override
        public void setVideoDisplayModes(CallScreenPresenter.VideoDisplay localVideoDisplayMode, CallScreenPresenter.VideoDisplay remoteVideoDisplayMode) {
            // Whichever stream the presenter marks FULLSCREEN is placed in the small tile, and
            // local is checked first when both are. If neither is marked FULLSCREEN, the tile is
            // hidden but the overlay stays in place.
            if (localVideoDisplayMode == CallScreenPresenter.VideoDisplay.FULLSCREEN) {
                videoController.setLocalView(true, smallVideoContainer);
                setSmallVideoVisibility(View.VISIBLE);
            } else if (remoteVideoDisplayMode == CallScreenPresenter.VideoDisplay.FULLSCREEN) {
                videoController.setRemoteView(true, smallVideoContainer);
                setSmallVideoVisibility(View.VISIBLE);
            } else {
                setSmallVideoVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void acquireProximityWakeLock() {

            Log.d(logTag, "acquireProximityWakeLock");
            // Wake locks count references by default; the isHeld guard keeps at most one hold, so
            // a single release frees it.
            if (!proximityWakeLock.isHeld())
            {
                proximityWakeLock.acquire();
            }

        }

        @Override
        public void releaseProximityWakeLock() {
            Log.d(logTag, "releaseProximityWakeLock");
            if (proximityWakeLock.isHeld())
            {
                proximityWakeLock.release();
            }
        }

        /**
         * The container is null from API level 26 on, because no overlay is inflated there, so
         * visibility changes are then skipped.
         */
        private void setSmallVideoVisibility(int visibility) {
            if (smallVideoContainer != null) {
                smallVideoContainer.setVisibility(visibility);
            }
        }
    }

    public CallControlService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // A system-alert overlay window: it is not focusable, so key input stays with the app
        // underneath, and it is not touch-modal, so touches outside it pass through.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With END gravity, x is measured from the right edge and y from the top; the drag
        // listener relies on this.
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.x = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        layoutParams.y = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        emojiImageGetter = new EmojiImageGetter(20, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand, action: " + intent.getAction());

        // A switch on a null String throws a NullPointerException, so a missing action is mapped
        // to "" and falls through to default.
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case "action_call_session_init":
                callSessionId = intent.getStringExtra("callSessionId");
                callSession = M800CallSessionManager.getInstance()
                        .getCallSession(callSessionId);
                Log.d(logTag, "mCallSession: " + callSession);
                // If no session matches the id, nothing else happens and the service keeps running
                // without a session.
                if (callSession != null) {
                    videoController = callSession.getVideoController();

                    // The overlay and its tile must exist before the presenter is created, because
                    // refreshDisplay below may already call setVideoDisplayModes.
                    showFloatingView();

                    // The lock must exist before the presenter can call acquireProximityWakeLock;
                    // those callbacks use it without a null check.
                    createProximityWakeLock();

                    // A second init replaces the earlier presenter, so that presenter is released
                    // first.
                    if (presenter != null) {
                        presenter.release();
                    }
                    presenter = new CallScreenPresenterImpl(getApplicationContext(), new FloatingVideoCallView(), callSession, new ElvavoSchedulerImpl());
                    presenter.refreshDisplay();
                    // Feeds the new presenter the session's current state, which may have been
                    // reached before the presenter existed.
                    presenter.onStateChanged(callSession, callSession.getState());
                }
                break;
            case "action_call_session_release":
                releaseSession();

                // While a foreground notification is shown, the service keeps running; the later
                // clear action stops it because callSession is now null.
                if (!foregroundShown) {
                    Log.d(logTag, "stopSelf");
                    stopSelf();
                }
                break;
            case "action_notification_update":
                final String contentTitle =
                        intent.getStringExtra("notificationContentTitle");
                final String contentText =
                        intent.getStringExtra("notificationContentText");
                Log.d(logTag, "contentTitle: " + contentTitle + " contentText" + contentText);

                // A missing title or text throws here and fails the start command.
                if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentText)) {
                    throw new IllegalStateException("contentTitle: " + contentTitle + " contentText" + contentText);
                }
                // On the first update both last values are null, while the new ones are non-empty,
                // so they cannot match and startForeground always runs once.
                if (TextUtils.equals(contentTitle, lastContentTitle) && TextUtils.equals(contentText, lastContentText)) {
                    // We already show foreground notification, so we don't need call startForeground again.
                    break;
                }

                final Notification notification =
                        NotificationHelper.buildOngoingCallNotification(this, contentTitle, contentText);
                // The same notification id is used on every call, so each new text replaces the
                // shown notification.
                startForeground(NormalNotificationID.ONGOING_CALL_ID.ID, notification);
                foregroundShown = true;
                lastContentTitle = contentTitle;
                lastContentText = contentText;
                break;
            case "action_notification_clear":
                stopForeground(true);
                foregroundShown = false;
                // If a session is still active, the service keeps running and the release action
                // stops it later.
                if (callSession == null) {
                    Log.d(logTag, "stopSelf");
                    stopSelf();
                }
            default:
                break;
        }

        // START_NOT_STICKY means the system does not restart the service after killing it; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    @SuppressLint("InflateParams")
    private void showFloatingView() {
        // From API level 26 on, no overlay is shown, and floatingView and smallVideoContainer stay
        // null.
        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }

        // Removes an overlay left from an earlier init, so that re-initialising does not stack
        // windows.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }

        floatingView = (FloatingFrameLayout) LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        smallVideoContainer = (ViewGroup) floatingView.findViewById(R.id.fl_small_video);
        smallVideoContainer.setOnClickListener(this);

        listenPositionUpdates();

        windowManager.addView(floatingView, layoutParams);

        // For a call without video, the overlay is still added but made invisible.
        if (callSession != null && !callSession.getMedia().contains(IM800CallSession.Media.VIDEO)) {
            floatingView.setVisibility(View.INVISIBLE);
        }
    }

    private void listenPositionUpdates() {
        floatingView.setUpdatePositionListener(new FloatingFrameLayout.OnPositionUpdateListener() {
            @Override
            public void onPositionUpdate(int deltaX, int deltaY) {
                // Because x is measured from the right edge, deltaX is subtracted and deltaY is
                // added. For example, x = 16 with deltaX = 5 gives x = 11, which moves the window
                // 5 px toward the right edge.
                layoutParams.x = layoutParams.x - deltaX;
                layoutParams.y = layoutParams.y + deltaY;
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_small_video:
                CallHelper.startExistedCallScreen(this);
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");

        // Runs the same teardown whatever path stopped the service.
        releaseSession();

        super.onDestroy();
    }

    private void releaseSession() {
        // Both views are released because either one may have been placed in the small tile.
        if (videoController != null) {
            videoController.releaseLocalView();
            videoController.releaseRemoteView();
        }

        if (presenter != null) {
            presenter.release();
        }

        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            Log.d(logTag, "release wake lock");
            proximityWakeLock.release();
        }

        // Only the session is cleared here, not the presenter or video controller; a null session
        // is what the notification-clear branch checks before stopping.
        callSession = null;
    }

    private void createProximityWakeLock() {
        Log.d(logTag, "registerForProximityWakeLock");
        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Fallback level used when the reflective lookup below fails.
        int field = 32;
        try {
            // getField finds only public fields, and getInt(null) works because the constant is
            // static.
            Field nativeField = mPowerManager.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            field = nativeField.getInt(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.e(logTag, "registerForProximityWakeLock error", e);
        }
        // A lock still held from an earlier session is released before it is replaced, so it
        // cannot stay held.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        proximityWakeLock = mPowerManager.newWakeLock(field, callSessionId);
    }
}
