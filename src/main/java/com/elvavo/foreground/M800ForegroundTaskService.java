/*
 * Android service that keeps the app in the foreground while transfer tasks are registered. Each
 * start intent is keyed by its task type and id. A set action stores the intent's extras and
 * rebuilds the notification from every stored bundle through the manager's adapter. A remove
 * action drops the entry and stops the service once none remain. The notification id and adapter
 * come from the manager singleton, which is fetched in onCreate.
 */
package com.elvavo.foreground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class M800ForegroundTaskService extends Service {

    public static final String ACTION_SET_TASK = "com.elvavo.foreground.M800ForegroundTaskService.action.set";
    public static final String ACTION_REMOVE_TASK = "com.elvavo.foreground.M800ForegroundTaskService.action.remove";

    private static final String TASK_KEY = "%s_%s";

    private Map<String, Bundle> mTaskDatas = new HashMap<>();
    private M800ForegroundTaskManager mForegroundTaskManager;
    private Notification mNotification;

    @Override
    public void onCreate() {
        super.onCreate();

        mForegroundTaskManager = M800ForegroundTaskManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        // The key is type then id, joined by an underscore. A repeated type and id replaces the
        // earlier bundle, and a missing value is formatted as the text null.
        String key = String.format(TASK_KEY, bundle.getString(M800ForegroundTaskManager.EXTRA_TASK_TYPE), bundle.getString(M800ForegroundTaskManager.EXTRA_TASK_ID));

        int notificationId = mForegroundTaskManager.getNotificationId();

        if (intent.getAction().equals(ACTION_SET_TASK)) {
            mTaskDatas.put(key, bundle);

            M800ForegroundTaskManager.Adapter adapter = mForegroundTaskManager.getAdapter();
            if (adapter != null) {
                mNotification = adapter.buildNotification(new ArrayList<>(mTaskDatas.values()));
                if (mNotification != null) {
                    startForeground(notificationId, mNotification);
                }
            }
        } else if (intent.getAction().equals(ACTION_REMOVE_TASK)) {
            mTaskDatas.remove(key);
            // The last built notification is re-posted unchanged, not rebuilt from the remaining
            // tasks.
            if (mNotification != null) {
                startForeground(notificationId, mNotification);
            }
            if (mTaskDatas.size() == 0) {
                stopForeground(true);
                stopSelf();
            }
        }

        // The task map lives only in memory, so it is lost if the system kills the service, which
        // is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
