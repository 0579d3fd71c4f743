/*
 * Keeps one process-wide manager that turns task set and remove requests into intents for
 * M800ForegroundTaskService, and holds the notification id and adapter that the service reads
 * back. init must run with a context before tasks reach the service. An instance made earlier by
 * getInstance has a null context and id -1, so its set and remove calls return without effect
 * until init fills it in. Re-running init updates the same instance in place and keeps any adapter
 * already set. On API 26 and later the service is started as a foreground service.
 */
package com.elvavo.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Preconditions;

import java.util.List;

public class M800ForegroundTaskManager {

    public static String EXTRA_SUMMARY = "com.elvavo.foreground.M800ForegroundTaskManager.summary";
    public static String EXTRA_TASK_TYPE = "com.elvavo.foreground.M800ForegroundTaskManager.tasktype";
    public static String EXTRA_TASK_ID = "com.elvavo.foreground.M800ForegroundTaskManager.taskid";

    private static String NOTIFICATION_CHANNEL_ID = "m800_service_channel_id";
    private static String NOTIFICATION_CHANNEL_NAME = "M800SDK Foreground Service";

    private int mNotificationId;
    private Context mContext;

    public interface Adapter {
        Notification buildNotification(List<Bundle> taskDatas);
    }

    private Adapter mAdapter;

    private static M800ForegroundTaskManager sInstance;

    public static void init(Context context, int notificationId) {
        Preconditions.checkNotNull(context);
        if (sInstance == null) {
            sInstance = new M800ForegroundTaskManager(context.getApplicationContext(), notificationId);
        } else {
            sInstance.initialize(context.getApplicationContext(), notificationId);
        }
    }

    public static M800ForegroundTaskManager getInstance() {
        if (sInstance == null) {
            // The placeholder instance is not discarded by a later init, which finds sInstance
            // non-null and calls initialize on it.
            sInstance = new M800ForegroundTaskManager(null, -1);
        }
        return sInstance;
    }

    M800ForegroundTaskManager(Context context, int notificationId) {
        initialize(context, notificationId);
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * A DefaultAdapter is made only when no adapter exists and the context is non-null, so an
     * adapter from setAdapter survives re-initialization.
     */
    private void initialize(Context context, int notificationId) {
        mContext = context;
        if (mAdapter == null && context != null) {
            mAdapter = new DefaultAdapter(context);
        }
        mNotificationId = notificationId;
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * The caller's bundle is written into, so the id, type and summary keys overwrite any values
     * it held under the same keys. A null bundle is replaced by an empty one.
     */
    public void setForegroundTask(String taskId, String taskType, String summary, Bundle bundle) {

        if (mContext == null) {
            return;
        }

        if (bundle == null) {
            bundle = new Bundle();
        }
        Intent intent = new Intent(mContext, M800ForegroundTaskService.class);
        intent.setAction(M800ForegroundTaskService.ACTION_SET_TASK);

        bundle.putString(EXTRA_TASK_ID, taskId);
        bundle.putString(EXTRA_TASK_TYPE, taskType);
        bundle.putString(EXTRA_SUMMARY, summary);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * The service builds its map key from the type and id, so both must match the values given to
     * setForegroundTask.
     */
    public void removeForegroundTask(String taskId, String taskType) {

        if (mContext == null) {
            return;
        }

        Intent intent = new Intent(mContext, M800ForegroundTaskService.class);
        intent.setAction(M800ForegroundTaskService.ACTION_REMOVE_TASK);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        intent.putExtra(EXTRA_TASK_TYPE, taskType);
        startService(intent);
    }

    /**
     * On API 26 and later the platform expects the started service to call startForeground soon.
     * The service calls it only when the adapter returns a notification.
     */
    private void startService(Intent intent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
    }

    public static class DefaultAdapter implements Adapter {
        private Context mContext;

        public DefaultAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Notification buildNotification(List<Bundle> taskDatas) {
            Notification notification = null;

            // The title is the summary of the first bundle in list order that has the summary key.
            // The order follows the service's HashMap values, so with several tasks the chosen
            // summary is not fixed.
            String title = getTitle(taskDatas);
            // From API 26 the service must show a notification, so one is built even without a title.
            if (title != null || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    createNotificationChannel(
                            M800ForegroundTaskManager.NOTIFICATION_CHANNEL_ID,
                            M800ForegroundTaskManager.NOTIFICATION_CHANNEL_NAME);
                }
                notification = new NotificationCompat.Builder(mContext, M800ForegroundTaskManager.NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(mContext.getApplicationInfo().icon)
                        .setContentTitle((CharSequence) title)
                        .setContentText((CharSequence) getApplicationName(mContext))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
            }
            // Below API 26, a list with no summary gives null, and the service then skips
            // startForeground.
            return notification;
        }

        private String getTitle(List<Bundle> taskDatas) {
            String title = null;
            for (Bundle bundle : taskDatas) {
                if (bundle.containsKey(M800ForegroundTaskManager.EXTRA_SUMMARY)) {
                    title = bundle.getString(M800ForegroundTaskManager.EXTRA_SUMMARY);
                    break;
                }
            }

            return title;
        }

        /**
         * The label resource is used when it is set. Otherwise the non-localized label is used, or
         * null if that is missing too, which leaves the content text empty.
         */
        private String getApplicationName(Context context) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (stringId == 0) {
                return applicationInfo.nonLocalizedLabel == null
                        ? null : applicationInfo.nonLocalizedLabel.toString();
            }
            return context.getString(stringId);
        }

        private void createNotificationChannel(String channelId, String channelName) {
            // The channel is created with IMPORTANCE_NONE, and this runs on every build on API 26
            // and later, reusing the same channel id.
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            chan.setLightColor(Color.BLUE);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                throw new AssertionError("Elvavo-Connect-SDK: createNotificationChannel...NotificationManager is null.");
            }
            notificationManager.createNotificationChannel(chan);
        }
    }
}
