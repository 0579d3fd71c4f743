/*
 * Declares the connection to the Elvavo service that chat rooms and interactors depend on: its
 * lifecycle (connect, disconnect, reconnect, keep-alive), access to the chat room module,
 * scheduler, roster, presence and delivery service, plus profile, media and user-query calls. Most
 * remote operations return an int and report their result through an IQ callback, a packet
 * listener or a progress listener. getAsMassMarket gives the wider mass-market interface when this
 * connection supports it.
 */
package com.elvavo.connect;

import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.message.MessageListener;
import com.elvavo.chat.outgoing.ChatMessageDeliveryService;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.VersionUpgradeNotificationListener;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.util.Set;

/**
 * Connection facade used by chat rooms and interactors. ElvavoChatRoomFactory passes null in its
 * place when it builds the system team room.
 */
public interface IElvavoConnect {

    ElvavoConnectConfiguration getConfiguration();

    ChatRoomModule getChatRoomModule();

    FileUpload getFileUpload();

    ElvavoChannel getChannel();

    /**
     * @return this connect as the mass-market connect, or null when it is not one
     */
    ElvavoConnectMassMarket getAsMassMarket();

    MessageListener getMessageListener();

    /**
     * ElvavoConnectInteractor uses this scheduler type's submitCallable and execute to run
     * requests and post callbacks.
     */
    ElvavoScheduler getScheduler();

    void connect();

    void disconnect();

    boolean isConnected();

    void setConnected(boolean connected);

    void setKeepAlive(boolean keepAlive);

    /**
     * The result arrives through the listener passed here.
     */
    void setAccessElvavoMeSetting(boolean enabled, ElvavoConnectImpl.AccessElvavoMeSettingListener listener);

    ElvavoPresenceManager getPresenceManager();

    ElvavoPresenceStorage getPresenceStorage();

    void addPushNotificationListener(ElvavoPushNotificationListener listener);

    Set<ElvavoPushNotificationListener> getPushNotificationListeners();

    void addVersionUpgradeListener(VersionUpgradeNotificationListener listener);

    void fetchAccessElvavoMeSetting(ElvavoConnectImpl.AccessElvavoMeSettingListener listener);

    void addServiceListener(IElvavoServiceListener listener);

    /**
     * Remove the ElvavoServiceListener that is previously registered.
     */
    void removeServiceListener(IElvavoServiceListener listener);

    /**
     * The delete calls report their outcome as an int code rather than throwing.
     */
    int deleteCoverImage(ProgressListener listener);

    int deleteProfileImage(ProgressListener listener);

    int deleteElvavoMeVideo(ProgressListener listener);

    /**
     * Progress here uses the file-transfer ProgressListener, which is a different type from
     * ElvavoHttpUrlConnection.ProgressListener.
     */
    int uploadElvavoMeVideo(File file, ProgressListener listener);

    ElvavoRoster getRoster();

    int uploadCoverImage(File file, ProgressListener listener);

    int uploadProfileImage(File targetFile, ProgressListener listener);

    void setKeepAliveReason(boolean keepAlive, String reason);

    int queryUser(String jid, ElvavoIQCallback callback);

    void syncGroupInfo(String groupId);

    UserProfileManager getUserProfileManager();

    ChatMessageDeliveryService getMessageDeliveryService();

    /**
     * Reports through a packet listener rather than an IQ callback.
     */
    int sendStatusPresence(String status, IElvavoPacketListener listener);

    int updateUserProfile(UserProfile userProfile, ElvavoIQCallback callback);

    int fetchUserPreferences(ElvavoIQCallback iqCallback);

    void setGroupSyncing(boolean enabled);
    
    void reconnect(boolean force);

    void clearSession();

    /**
     * Takes an array of JIDs, where queryUser takes a single one.
     */
    int queryUsers(String[] jidList, ElvavoIQCallback iqCallback);
}
