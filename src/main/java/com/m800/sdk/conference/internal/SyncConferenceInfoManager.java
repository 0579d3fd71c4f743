/*
 * Fetches a conference room's info from the server, with at most one fetch in flight per room, and
 * publishes the parsed result as an event. syncConferenceRoom records a runnable in pendingSyncs
 * and runs it on the executor. runSync sends the query asynchronously, and its response or error
 * callback removes the room's entry so that a later call can start a new sync. Parsed info goes to
 * the event center, while parse and send failures are only logged.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.ConferenceInfoEvent;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.service.error.InvalidResponseException;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;
import com.m800.sdk.conference.internal.service.iq.response.IQResponse;
import com.m800.sdk.conference.internal.service.iq.response.data.ConferenceInfoResponse;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.channel.packet.ElvavoResponse;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Synchronizes conference room info, keeping at most one pending sync per room.
 */
public class SyncConferenceInfoManager {

    private static final String logTag = "SyncConferenceInfoManager";

    /**
     * Maps a room id to its in-flight runnable; the entry's presence alone marks a pending sync,
     * and the stored runnable is never read back.
     */
    private ConcurrentHashMap<String, Runnable> pendingSyncs = new ConcurrentHashMap<>();

    private Executor executor;

    private IQRequestFactory requestFactory;

    private ConferenceEventCenter eventCenter;

    private MimsService mimsService;

    private Logger logger;

    public SyncConferenceInfoManager(Executor executor,
                                     IQRequestFactory requestFactory,
                                     MimsService mimsService,
                                     ConferenceEventCenter eventCenter,
                                     Logger logger) {
        this.executor = executor;
        this.requestFactory = requestFactory;
        this.mimsService = mimsService;
        this.eventCenter = eventCenter;
        this.logger = logger;
    }

    public void syncConferenceRoom(final String roomId) {
        // This get check only picks which message to log. When two threads pass it together,
        // putIfAbsent lets just one of them submit a runnable, and the other does nothing more.
        if (pendingSyncs.get(roomId) == null) {
            logger.logInfo(logTag, "synchronize conference room:" + roomId + " now.");
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    runSync(roomId);
                }
            };
            if (pendingSyncs.putIfAbsent(roomId, runnable) == null) {
                executor.execute(runnable);
            }
        } else {
            logger.logInfo(logTag, "syncing conference room:" + roomId + " already.");
        }
    }

    void onSyncResponse(String roomId, IQResponse response) {
        // The entry is removed before parsing, so a malformed response still frees the room for
        // the next sync.
        pendingSyncs.remove(roomId);
        try {
            ElvavoResponse elvavoResponse = response.castResponse(ElvavoResponse.class);
            ConferenceInfoResponse infoResponse
                = elvavoResponse.getBodyAs(ConferenceInfoResponse.class);
            ConferenceInfoEvent infoEvent = infoResponse.getConferenceInfoEvent();
            eventCenter.publish(infoEvent);
            logger.logInfo(logTag, "synchronized conference room:" + roomId);
        } catch (InvalidResponseException e) {
            logger.logError(logTag, "failed to synchronize conference room:" + roomId);
            e.logError(logger, logTag);
        }
    }

    void onSyncFailed(String roomId) {
        pendingSyncs.remove(roomId);
        logger.logError(logTag, "failed to synchronize conference room:" + roomId);
    }

    private void runSync(final String roomId) {
        ConferenceRequest request = requestFactory.createQueryConferenceInfoRequest(roomId);
        mimsService.sendIQAsync(request, new MimsService.IQCallback() {
            @Override
            public void onResponse(IQResponse response) {
                onSyncResponse(roomId, response);
            }

            @Override
            public void onError(MimsServiceException e) {
                // Clears the pending entry first, then logs the exception details.
                onSyncFailed(roomId);
                e.logError(logger, logTag);
            }
        });
    }
}
