/*
 * Declares the single source from which every interactor shown here pulls its collaborators. Each
 * interactor calls the getters it needs once, in its constructor, and keeps the results in fields.
 * The results include the managers, services, database stores, the shared configuration,
 * resources, a logger and several executors. Whether two interactors share an instance depends on
 * the implementing class. A manager written by one interactor and read by another is shared state
 * only if the provider returns the same object each time.
 */
package com.m800.sdk.conference.internal.usecase;

import android.content.res.Resources;

import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.ConferenceSessionFactory;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.ConferenceUserManager;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.SyncConferenceInfoManager;
import com.m800.sdk.conference.internal.call.CallManager;
import com.m800.sdk.conference.internal.call.GsmManager;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.call.OutgoingCallSessionFactory;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.chatroom.SyncGroupInfoManager;
import com.m800.sdk.conference.internal.database.DbConferenceRoomManager;
import com.m800.sdk.conference.internal.database.DbConferenceSettingManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.PendingConferenceInfoEventStore;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;
import com.m800.sdk.conference.internal.factory.IQRequestFactory;
import com.m800.sdk.conference.internal.service.MimsErrorHandler;
import com.m800.sdk.conference.internal.service.MimsService;
import com.m800.sdk.conference.internal.usecase.event.notification.NotificationEventHelper;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;
import com.m800.sdk.conference.internal.util.ThreadPriority;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public interface InteractorDependenciesProvider {

    // Getters

    OutgoingCallSessionFactory getOutgoingCallSessionFactory();

    CallManager getCallManager();

    /**
     * JoinConferenceInteractor gets the SDK object from here to read the current user's JID for
     * its membership check.
     */
    M800SDKInternal getSdkInternal();

    ThreadPriority getThreadPriority();

    /**
     * JoinConferenceInteractor reads and fills this per-conference SBC cache.
     * TerminateConferenceInteractor clears a conference's entry.
     */
    SbcInfoManager getSbcInfoManager();

    MimsService getMimsService();

    IQRequestFactory getIQRequestFactory();

    /**
     * JoinConferenceInteractor registers sessions on this event center.
     * SyncAllGroupsConferenceInfoInteractor publishes group demotion events to it.
     */
    ConferenceEventCenter getEventCenter();

    GroupChatRoomManager getGroupChatRoomManager();

    /**
     * JoinConferenceInteractor posts dialing and session error updates to this executor.
     */
    MainThreadExecutor getMainThreadExecutor();

    DbMediaChannelManager getDbMediaChannelManager();

    ConferenceSessionManager getSessionManager();

    /**
     * UpdateConferenceConfigurationInteractor writes the maximum participant count here. The
     * invite, join and group-channel interactors check against it.
     */
    ConferenceConfiguration getConfiguration();

    Resources getResources();

    SyncConferenceInfoManager getSyncConferenceInfoManager();

    GsmManager getGsmManager();

    OnGoingConferenceRoomStore getOnGoingRoomStore();

    Logger getLogger();

    ConferenceExceptionFactory getConferenceExceptionFactory();

    SyncGroupInfoManager getSyncGroupInfoManager();

    NotificationEventHelper getNotificationEventHelper();

    DbConferenceRoomManager getDbConferenceRoomManager();

    DbConferenceSettingManager getDbConferenceSettingManager();

    PendingConferenceInfoEventStore getPendingConferenceInfoEventStore();

    ConferenceSessionFactory getSessionFactory();

    MimsErrorHandler getMimsErrorHandler();

    InternalCallSessionStateListener getCallSessionStateListener();

    ConferenceUserManager getConferenceUserManager();

    /**
     * SetGroupChannelsInteractor hands this to the group info sync it waits on.
     */
    ExecutorService getExecutorService();

    Executor getExecutor();

    Executor getEventExecutor();

    Executor getRoomEventExecutor();

    Executor getBackgroundExecutor();

}
