package com.elvavo.elvavo.utils.appbadge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elvavo.Log;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.utils.ElvavoServiceExecutor;

/**
 * Shows the count of unread chats and missed calls on the launcher icon, for launchers that take
 * the badge broadcast.
 */
public class AppBadgeManager {

    private static final String TAG = "AppBadgeManager";

    public static void updateBadge(Context context) {
        final Context appContext = context.getApplicationContext();
        // The counts come from the database, so they are read off the main thread.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int count = ManagedObjectFactory.ChatMessage.countUnreadRooms()
                        + ElvavoCallLogHelper.getMissedCallCount(appContext);
                setBadge(appContext, count);
            }
        });
    }

    private static void setBadge(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        if (launcher == null) {
            Log.warn(TAG, "No launcher activity for the badge");
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
