/*
 * Runs at most one group-info sync per group at a time and passes its result to every caller that
 * asked for that group while it ran. syncGroupInfo records the caller's callback and starts a task
 * on the given executor only when no future is stored for the group. It returns the stored future
 * either way. When the task reports back, the group's callbacks and future are removed under the
 * same lock, so the next request starts a fresh sync.
 */
package com.m800.sdk.conference.internal.chatroom;

import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.chat.muc.SyncGroupInfoTask;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class SyncGroupInfoManager {

    private final static String logTag = SyncGroupInfoManager.class.getSimpleName();
    private M800SDKInternal sdkInternal;
    private Map<String, Future<Void>> syncFutures = new ConcurrentHashMap<String, Future<Void>>();
    private Map<String, Set<SyncGroupInfoCallback>> callbacksByGroup = new ConcurrentHashMap<>();
    private Logger logger;

    public SyncGroupInfoManager(M800SDKInternal sdkInternal, Logger logger) {
        this.sdkInternal = sdkInternal;
        this.logger = logger;
    }

    public synchronized Future<Void> syncGroupInfo(final String groupId,
                                      Executor executor,
                                      final SyncGroupInfoCallback callback) {
        // The method holds the instance lock, so creating the callback set and checking the future
        // cannot interleave with another request or with the removal in onResult.
        if (callbacksByGroup.get(groupId) == null) {
            callbacksByGroup.put(groupId, new CopyOnWriteArraySet<SyncGroupInfoCallback>());
        }
        if (callback != null) {
            callbacksByGroup.get(groupId).add(callback);
        }

        if (syncFutures.get(groupId) == null) {
            SyncGroupInfoTask syncTask = sdkInternal.syncGroupInfo(groupId, new SyncGroupInfoTask.Listener() {
                @Override
                public void onResult(boolean success) {
                    logger.logInfo(logTag, "sync group success: " + success);
                    Set<SyncGroupInfoCallback> callbacks;
                    synchronized (SyncGroupInfoManager.this) {
                        // The set is taken out before notifying, so a request made while callbacks
                        // run starts a new sync and is not given this result.
                        callbacks = callbacksByGroup.remove(groupId);
                        syncFutures.remove(groupId);
                    }

                    for (SyncGroupInfoCallback cb : callbacks) {
                        cb.onSyncFinished(success);
                    }
                }
            });

            FutureTask<Void> future = new FutureTask<Void>(syncTask, null);
            syncFutures.put(groupId, future);

            executor.execute(future);
        } else {
            logger.logInfo(logTag, "syncing group:" + groupId + "already.");
        }
        // A second caller for a group already syncing gets the same future as the first.
        return syncFutures.get(groupId);
    }

    public interface SyncGroupInfoCallback {

        public void onSyncFinished(boolean success);

    }
}
