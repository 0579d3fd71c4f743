/*
 * Owns the messaging channel for one signed-in session, builds it from the configuration, and
 * rebuilds it through reconnect, which a 10-second throttle limits when forced. Channel callbacks
 * are fanned out to registered service listeners, and after authentication the token is stored,
 * presence is sent, and profile, preference and group state are synced. Profile and preference
 * requests go out as IQs whose replies are written to the local database. The ElvavoMe setting
 * uses an IQ for file-server details and then an HTTP GET. Profile media go through the file
 * upload and delete helpers. The channel field is guarded by this object's monitor, and
 * clearSession sets a disposed flag that stops further channel creation.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.os.Binder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ChannelConfiguration;
import com.elvavo.channel.ChannelConnectionListener;
import com.elvavo.channel.ChannelCreationListener;
import com.elvavo.channel.ChannelPacket;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoAllocateResources;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoMeSettingRequest;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileSharingResponse;
import com.elvavo.channel.packet.filter.ElvavoPacketTypeFilter;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.MessageListener;
import com.elvavo.chat.muc.SyncGroupInfoTask;
import com.elvavo.chat.muc.SyncGroupMembershipTask;
import com.elvavo.chat.outgoing.ChatMessageDeliveryService;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ChatRoomModuleImpl;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBSetting;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDelete;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileTransferUtil;
import com.elvavo.filetransfer.FileManager;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.InternalProgressListener;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.management.messages.MUMSGetUserPreferencesRequest;
import com.elvavo.management.messages.MUMSGetUserPreferencesResponse;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.VersionUpgradeNotificationListener;
import com.elvavo.roster.ElvavoPresenceHandler;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.roster.ElvavoRosterImpl;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoRunnable;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoSchedulerImpl;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.RateTableManager;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoConnectImpl extends Binder implements ChannelConnectionListener, ChannelCreationListener, IElvavoConnect {

    private static final String TAG = "ElvavoConnect";

    /* Members */

    private ElvavoChannel channel;

    /**
     * createChannel copies these values into a fresh ChannelConfiguration each time a channel is
     * built. A change such as the device token that onPacketDelivered writes back therefore takes
     * effect on the next build.
     */
    protected ElvavoConnectConfiguration configuration;

    /**
     * Once clearSession sets this, nothing shown here resets it, and createChannel and
     * reconnect stop working.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Elapsed-realtime milliseconds of the last forced reconnect that passed the throttle; only
     * forced reconnects read or write it. Starting at zero lets the first forced call pass once
     * the device has been up for 10 seconds.
     */
    private final AtomicLong lastReconnectTime = new AtomicLong(0L);
    /**
     * Wall-clock milliseconds of the last authentication, taken from the delivered packet's date,
     * or from the current time when that date is null.
     */
    private final AtomicLong lastAuthTime = new AtomicLong(0L);

    /**
     * Group ids whose info sync is in flight. It is a plain HashSet, so each access in
     * syncGroupInfo and its result callback is made under this object's monitor.
     */
    private final Set<String> syncingGroups = new HashSet<>();
    /**
     * Set while a membership sync is running, so syncGroupChatInfo refuses to start a second one;
     * compareAndSet makes the check and the claim one step.
     */
    private final AtomicBoolean groupSyncing;
    /**
     * Guarded by this object's monitor through the synchronized add and get methods; a listener
     * added twice is kept once.
     */
    private final Set<ElvavoPushNotificationListener> pushListeners = new HashSet<>();
    /**
     * Holds a single listener; a later add replaces the earlier one.
     */
    private VersionUpgradeNotificationListener upgradeListener;
    /**
     * Upgrade notice kept for a later listener: any notice that arrives with no listener, and a
     * critical notice even after it was dispatched.
     */
    private MUMSVersionUpgrade pendingUpgrade;

    /**
     * Copy-on-write, so the callback loops below can iterate while listeners are added or removed
     * on other threads; duplicates are ignored.
     */
    private final Set<IElvavoServiceListener> serviceListeners = new CopyOnWriteArraySet<>();

    /**
     * Driven by connect, disconnect and the keep-alive setters, and disposed in clearSession.
     */
    private ApplicationDaemon daemon;

    private final ElvavoRosterImpl roster;

    private final ElvavoPresenceHandler presenceHandler;

    private final ElvavoPresenceStorage presenceStorage;

    /**
     * reconnect asks it for a normal or forced reconnection after the channel is in place, and
     * clearSession cancels pending reconnection through it.
     */
    private ReconnectionManager reconnectionManager;
    /**
     * Built lazily by getFileManager under this object's monitor.
     */
    private FileManager fileManager;

    // the connect made last in this process
    private static volatile ElvavoConnectImpl instance;

    /**
     * Runs the background work started here: the ElvavoMe HTTP query, group sync tasks, upgrade
     * dispatch and post-sign-up contact sync.
     */
    private final ElvavoScheduler scheduler;

    private final FileDelete fileDelete;
    private final FileUpload fileUpload;
    private final UserProfileManager userProfileManager;

    private MessageListener messageListener;

    private ChatMessageDeliveryService deliveryService;

    /**
     * The crypto helper is initialised with the unique identifier before any helper is created. No
     * channel exists after construction; reconnect creates it.
     */
    public ElvavoConnectImpl(ElvavoConnectConfiguration configuration) {
        instance = this;
        this.configuration = configuration;
        ElvavoSimpleCrypto.setSeed(this.configuration.getUniqueIdentifier());
        daemon = new ApplicationDaemon(this);
        groupSyncing = new AtomicBoolean(false);
        roster = new ElvavoRosterImpl(this, configuration.isRosterDisabled());
        presenceHandler = new ElvavoPresenceHandler(this);
        presenceStorage = new ElvavoPresenceStorage(this);
        reconnectionManager = new ReconnectionManager(this);
        scheduler = new ElvavoSchedulerImpl();
        fileDelete = new FileDelete(this);
        fileUpload = new FileUpload(this);
        userProfileManager = new UserProfileManager(this);
        messageListener = new MessageListener(this);
        deliveryService = new ChatMessageDeliveryService(this);
    }

    @Override
    public ElvavoConnectConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized ElvavoChannel getChannel() {
        return channel;
    }

    /**
     * Builds a new channel and replaces the field without disconnecting the old one; reconnect
     * disconnects first when it replaces a channel. It is synchronized, and reconnect calls it
     * inside a block on the same monitor, so the swap cannot interleave with getChannel.
     */
    private synchronized void createChannel() {
        if (disposed.get()) {
            Log.warn(TAG, "This ElvavoConnect has been disposed!");
            return;
        }

        ElvavoConnectConfiguration configuration = getConfiguration();

        ChannelConfiguration config = new ChannelConfiguration();

        // Server connections
        config.setServerInfo(configuration.getServerList());
        // The CA certificate slot is fed from the authentication secret.
        config.setSlimEnabled(configuration.isSlimEnabled());
        config.setCaCert(configuration.getAuthenticationSecret());

        // User information
        config.setApplicationKey(configuration.getApplication().getApplicationKey());
        // The SDK version slot takes the application name, and the resource takes the device's
        // unique identifier.
        config.setSdkVersion(configuration.getApplicationName());
        config.setResource(configuration.getUniqueIdentifier());
        config.setCarrier(configuration.getApplicationGroup());
        config.setConnectionTimeout(configuration.getConnectTimeout());

        // The session id serves as the password and the stored device token as the user token;
        // onPacketDelivered refreshes that token in the configuration after each authentication.
        config.setUserName(configuration.getUserId());
        config.setUserPassword(configuration.getSessionId());
        config.setUserToken(configuration.getDeviceToken());

        // The verify and device-secret slots are fed from client build, locale, client type and
        // connection id, in that order.
        config.setVerifyCapabilities(configuration.getClientBuild());
        config.setVerifyCapsig(configuration.getLocale());
        config.setVerifyExpires(configuration.getClientType());
        config.setDeviceSecret(configuration.getConnectionId());

        // The channel gets the shared message listener, the roster's listener and a new
        // ElvavoAllocateResourcesListener, so allocation pushes on this channel reach
        // refreshAllocations.
        ElvavoChannel channel = new ElvavoChannel(config, messageListener, roster.getRosterListener(), new ElvavoAllocateResourcesListener(), this);
        // Registering this object routes the channel's connection and creation callbacks to the
        // listener methods of this class.
        channel.addConnectionListener(this);
        channel.addCreationListener(this);
        // Filter non-presence packet.
        ElvavoPacketTypeFilter presencePacketFilter = new ElvavoPacketTypeFilter(Presence.class);
        channel.addListener(presenceHandler, presencePacketFilter);
        // The field is set last, after the listeners are attached and while holding this object's
        // monitor, so getChannel returns either the old channel or the finished new one.
        this.channel = channel;
    }

    /**
     * Disconnects the current channel in the background.
     */
    public void disconnectAsync() {
        // The channel is read when the task runs, not when it is submitted, so a channel created
        // in between is the one disconnected; null means there is nothing to do.
        new ElvavoRunnable() {
            @Override
            public void run() {
                ElvavoChannel channel = getChannel();
                if (channel != null) {
                    channel.disconnect();
                }
            }
        }.submit();
    }

    /**
     * Check if Elvavo sdk is in connected state or not.
     *
     * @return true when Elvavo sdk is in connected state
     */
    @Override
    public boolean isConnected() {
        // A null channel, as before the first reconnect or after clearSession, counts as
        // disconnected; only the false result is logged.
        ElvavoChannel channel = getChannel();
        boolean connected = channel != null && channel.isConnected();
        if (!connected) Log.debug(TAG, "isConnected: false");
        return connected;
    }

    /**
     * Bind ElvavoRoster for roster related usages.
     *
     * @return ElvavoRoster instance
     */
    @Override
    public ElvavoRoster getRoster() {
        return roster;
    }

    /**
     * connect and disconnect do not touch the channel directly; what follows from a resume or
     * pause is left to the daemon.
     */
    @Override
    public void connect() {
        daemon.onResume();
    }

    @Override
    public void disconnect() {
        daemon.onPause();
    }

    /**
     * Keep-alive state lives in the daemon; these setters only forward to it.
     */
    @Override
    public void setKeepAliveReason(boolean keepAlive, String reason) {
        daemon.setKeepAliveReason(keepAlive, reason);
    }

    /**
     * A send that failed for want of a connection marks it lost, and a normal reconnect is asked.
     */
    @Override
    public void setConnected(boolean connected) {
        if (!connected) {
            reconnect(false);
        }
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        daemon.setKeepAlive(keepAlive);
    }

    /**
     * Query user profile by IQ (IQ packet)
     *
     * @param jid      user's jid
     * @param callback callback of this operation
     */
    @Override
    public int queryUser(final String jid, final ElvavoIQCallback callback) {
        // The single JID is wrapped in a one-element array, so it takes the same request, storage
        // and callback path as a batch.
        return queryUsers(new String[]{jid}, callback);
    }

    /**
     * Query users profile by IQ (IQ packet)
     *
     * @param jids     array of user's jid
     * @param callback callback of this operation
     */
    @Override
    public int queryUsers(final String[] jids, final ElvavoIQCallback callback) {

        // The requester is the current user from the database, split into name and server parts;
        // the targets come from the jids argument.
        String currentUser = ElvavoDatabase.User.getCurrentUser();
        String userName = ElvavoStringUtils.parseName(currentUser);
        String carrier = ElvavoStringUtils.parseServer(currentUser);

        MUMSGetUserProfileRequest userProfileReq = new MUMSGetUserProfileRequest();
        userProfileReq.setApplicationKey(getConfiguration().getApplicationKey());
        userProfileReq.setUsername(userName);
        userProfileReq.setCarrierName(carrier);

        final List<MUMSProfileQuery> queryList = new ArrayList<>();

        // One query per JID asks for all attributes, so the requested-attribute list stays null;
        // duplicate JIDs produce duplicate queries.
        for (String userId : jids) {
            ElvavoJid jid = new ElvavoJid(userId);

            MUMSProfileQuery query = new MUMSProfileQuery();
            query.setAllAttributes(true);
            query.setUsername(jid.getUsername());
            query.setCarrierName(jid.getCarrier());
            query.setRequestedAttributes(null);

            queryList.add(query);
        }
        userProfileReq.setTargetProfileQuery(queryList);

        ElvavoRequest request = new ElvavoRequest(userProfileReq);

        ElvavoChannel channel = getChannel();
        // The request is built before this check, but with no channel nothing is sent and the
        // caller gets NOT_CONNECTED_SERVER without any callback.
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
        // Otherwise the return value is sendIQ's code. The wrapper stores the reply before
        // notifying the caller, and a reply that cannot be parsed or holds no query responses goes
        // to onIQError instead of onIQResultForId.
        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ iq) {
                if (handleUserProfileResponse(iq)) {
                    if (callback != null) callback.onIQResultForId(id, iq);
                } else {
                    if (callback != null) callback.onIQError(iq);
                }
            }

            @Override
            public void onIQError(ElvavoIQ iq) {
                if (callback != null) callback.onIQError(iq);
            }
        });
    }

    /**
     * The cast sits inside the try, so a reply that is not a ElvavoResponse also returns false. All
     * profiles are saved in one context and committed together, each keyed as username@carrier.
     * Returning false sends the caller to onIQError.
     */
    private boolean handleUserProfileResponse(ElvavoIQ iq) {
        MUMSGetUserProfileResponse response;
        try {
            response = ((ElvavoResponse) iq).getBodyAs(MUMSGetUserProfileResponse.class);
        } catch (Exception e) {
            Log.warn(TAG, "Failed to deserialize user profile response", e);
            return false;
        }

        // A null list stores nothing and returns false; an empty list still opens and commits a
        // context and returns true.
        if (response.getQueryResponses() != null) {
            ManagedObjectContext moc = new ManagedObjectContext();
            for (MUMSProfileQueryResponse qr : response.getQueryResponses()) {
                UserProfile profile = new UserProfile();
                profile.addAttributes(qr.getAttributes());
                ManagedObjectFactory.UserProfile.saveUserProfileWithContext(
                        qr.getUsername() + "@" + qr.getCarrierName(),
                        profile, moc);
            }
            moc.save(true);
            return true;
        }

        return false;
    }

    /**
     * Update user profile by IQ (IQ packet)
     *
     * @param profile  UserProfile object
     * @param callback callback of this operation
     */
    @Override
    public int updateUserProfile(final UserProfile profile, final ElvavoIQCallback callback) {
        // The local copy is saved under the current user's JID only after the server accepts the
        // update, and then the caller's callback runs; on error nothing is stored.
        return updateUserProfile(getConfiguration().getUserId(), getConfiguration().getApplicationGroup(), profile, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ iq) {
                ManagedObjectFactory.UserProfile.saveUserProfileByJid(ElvavoDatabase.User.getCurrentUser(), profile);
                if (callback != null) callback.onIQResultForId(id, iq);
            }

            @Override
            public void onIQError(ElvavoIQ iq) {
                if (callback != null) callback.onIQError(iq);
            }
        });
    }

    /**
     * Username and carrier come from the caller, while device id and application key come from the
     * configuration. The profile's attribute collection goes into the request as it is.
     */
    private int updateUserProfile(String userId, String carrier, UserProfile profile, ElvavoIQCallback callback) {
        MUMSUpdateUserProfileRequest userProfileUpdateReq = new MUMSUpdateUserProfileRequest();

        userProfileUpdateReq.setUsername(userId);
        userProfileUpdateReq.setCarrierName(carrier);
        userProfileUpdateReq.setDeviceId(getConfiguration().getUniqueIdentifier());
        userProfileUpdateReq.setApplicationKey(getConfiguration().getApplicationKey());

        Collection<MUMSAttribute> userAttributes = profile.getAttributes();
        userProfileUpdateReq.setUserProfile(userAttributes);

        ElvavoRequest request = new ElvavoRequest(userProfileUpdateReq);

        ElvavoChannel channel = getChannel();
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
        return channel.sendIQ(request, callback);
    }

    /**
     * Sends an available presence with the given status.
     *
     * @return result code of sending the presence
     */
    @Override
    public int sendStatusPresence(final String status, final IElvavoPacketListener listener) {
        // The presence is sent with mode available; only its status text varies.
        final ElvavoPresence presence = new ElvavoPresence();
        presence.setStatus(status);
        presence.setMode(ElvavoPresence.Mode.available);

        ElvavoChannel channel = getChannel();
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
        // The status is written to the local profile only when the response packet carries no
        // error, and before the caller's listener runs; the listener receives the packet either
        // way.
        return channel.sendPresence(presence, new IElvavoPacketListener() {
            @Override
            public void onPacketReceived(String id, IElvavoPacket packet) {
                //save user status if send presence result has no error
                if (packet.getPacketError() == null) {
                    ElvavoDatabase.UserProfile.setUserStatus(status);
                }

                if (listener != null) {
                    listener.onPacketReceived(id, packet);
                }
            }
        });
    }

    /**
     * First stage of the ElvavoMe setting flow: an IQ for the user's own address returns
     * file-server details, and IMMSendIQListener then issues the HTTP request. Errors go straight
     * to the listener, so it must not be null.
     */
    private void requestElvavoMeSetting(boolean set, boolean value, AccessElvavoMeSettingListener listener) {
        ElvavoChannel channel = getChannel();
        if (channel == null) {
            listener.onSettingError(ElvavoError.NOT_CONNECTED_SERVER.getCode());
            return;
        }

        // The address is userId@applicationGroup from the configuration, not the current user
        // stored in the database.
        String jid = getConfiguration().getUserId() + '@' + getConfiguration().getApplicationGroup();
        AddressesExtension addressesExtension = new AddressesExtension();
        addressesExtension.addAddress(jid, AddressesExtension.Type.to);

        int code = channel.sendIQ(new ElvavoMeSettingRequest(addressesExtension), new IMMSendIQListener(set, value, jid, listener));
        // Any send code other than NO_ERROR is reported to the listener at once; server replies
        // are handled by the callback.
        if (code != ElvavoError.NO_ERROR.getCode()) {
            listener.onSettingError(code);
        }
    }

    /**
     * Fetch and set share one path; set is false for fetch, so the value argument has no effect
     * there.
     */
    @Override
    public void fetchAccessElvavoMeSetting(AccessElvavoMeSettingListener listener) {
        requestElvavoMeSetting(false, false, listener);
    }

    @Override
    public void setAccessElvavoMeSetting(boolean enabled, AccessElvavoMeSettingListener listener) {
        requestElvavoMeSetting(true, enabled, listener);
    }

    /**
     * Reports either the enabled value read back from the server or an error code; calls after a
     * successful first stage arrive on a scheduler thread.
     */
    public interface AccessElvavoMeSettingListener {
        void onSettingResult(boolean enabled);

        void onSettingError(int code);
    }

    /**
     * Carries the operation (set or fetch), the value to set and the user address from the first
     * stage into the HTTP stage.
     */
    private class IMMSendIQListener implements ElvavoIQCallback {
        private AccessElvavoMeSettingListener listener;
        private final boolean set;
        private final boolean value;
        private final String userId;

        IMMSendIQListener(boolean set, boolean value, String userId, AccessElvavoMeSettingListener listener) {
            this.set = set;
            this.value = value;
            this.userId = userId;
            this.listener = listener;
        }

        /**
         * The reply is read as a FileSharingResponse, and only the mfs server type is accepted.
         * The token is taken from the download URL field and the base address from the upload URL
         * field.
         */
        @Override
        public void onIQResultForId(String id, ElvavoIQ iq) {
            Log.debug(TAG, "<ElvavoMeSettingRequest> Success preparing ElvavoMe setting operation");

            FileSharingResponse response = (FileSharingResponse) iq;
            FileServerType serverType = response.getServerType();

            if (serverType != FileServerType.mfs) {
                Log.error(TAG, "<ElvavoMeSettingRequest> Unsupported file server type: " + serverType);
                listener.onSettingError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                return;
            }

            final String token = response.getDownloadUrl();
            final String url = response.getUploadUrl();

            Log.debug(TAG, String.format("<ElvavoMeSettingRequest> Retrieved URL: %s", response.getUploadUrl()));

            if (TextUtils.isEmpty(token)) {
                Log.error(TAG, "<ElvavoMeSettingRequest> Null token!");
                listener.onSettingError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                return;
            }

            // A malformed upload URL is logged and then reported as GENERIC_ERROR through the null
            // check below.
            URI hostUri = null;
            try {
                hostUri = new URI(url);
            } catch (URISyntaxException e) {
                Log.warn(TAG, "<ElvavoMeSettingRequest> Invalid url " + url, e);
            }

            if (hostUri == null) {
                listener.onSettingError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                return;
            }

            final URI requestUri;
            URI tmp;
            String path;
            // The operation is encoded in the path. For example, set with value false for user u@g
            // gives preferences/u@g/set?pref.elvavoMeEnabled=false, while fetch gives
            // preferences/u@g/get.
            if (set) {
                path = "preferences/" + userId + "/set?pref.elvavoMeEnabled=" + value;
            } else {
                path = "preferences/" + userId + "/get";
            }
            // URI.resolve follows RFC 3986: the relative path replaces the last segment of the
            // host URI's path, so a host path without a trailing slash loses its final segment.
            tmp = hostUri.resolve(path);
            requestUri = tmp;
            Log.debug(TAG, "<ElvavoMeSettingRequest> hostUri: " + hostUri);

            // The HTTP call blocks, so it moves to the scheduler; the listener is called from
            // there, with GENERIC_ERROR when the query returns null.
            scheduler.submit(new Runnable() {
                @Override
                public void run() {
                    Boolean availability = queryElvavoMeEnabled(requestUri, token);
                    if (availability == null) {
                        listener.onSettingError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                    } else {
                        listener.onSettingResult(availability);
                    }
                }
            });
        }

        /**
         * Only a CANCEL error whose condition is feature-not-implemented, compared ignoring case,
         * maps to FEATURE_NOT_SUPPORT; any other error, or no error object, gives GENERIC_ERROR.
         */
        @Override
        public void onIQError(ElvavoIQ iq) {
            Log.error(TAG, "<ElvavoMeSettingRequest> Failed to send maaiime request");
            XMPPError error = iq.getError();
            int errorCode = FileUpload.InternalError.GENERIC_ERROR.getCode();
            if (error != null && error.getType() == XMPPError.Type.CANCEL) {
                String errorCondition = error.getCondition();
                if (errorCondition != null && errorCondition.equalsIgnoreCase("feature-not-implemented")) {
                    errorCode = FileUpload.InternalError.FEATURE_NOT_SUPPORT.getCode();
                }
            }
            listener.onSettingError(errorCode);
        }
    }

    /**
     * This call blocks and must run off the main thread. Both get and set use GET, because the
     * path encodes the operation. It returns null on an I/O failure or any status other than 200.
     * Otherwise it returns true only when the JSON value elvavoMeEnabled is the text true in any
     * letter case. For example, "TRUE" gives true, while "yes" or a missing key gives false.
     */
    private Boolean queryElvavoMeEnabled(URI requestUri, String token) {

        // response stays null when building or sending throws IOException, and the null check
        // below turns that into a null result.
        ElvavoHttpUrlConnection.Response response = null;
        ElvavoHttpUrlConnection connection;
        try {
            URL url = new URL(requestUri.toString());
            ElvavoHttpUrlConnectionBuilder builder = new ElvavoHttpUrlConnectionBuilder(url, "GET")
                    .setConnectTimeout(getConfiguration().getSocketTimeout())
                    .setReadTimeout(getConfiguration().getResponseTimeout());
            ElvavoConnectConfiguration config = getConfiguration();
            // Authorization is set from the application identifier, the device's unique identifier
            // and the token from the first stage.
            FileTransferUtil.setAuthorization(builder, config.getApplication().getIdentifier(), config.getUniqueIdentifier(), token);
            connection = builder.build();
            response = connection.send(null);
        } catch (IOException e) {
            Log.warn(TAG, "<ElvavoMeSettingRequest> Failed to execute http request", e);
        }

        if (response == null) {
            return null;
        }

        int statusCode = response.getStatusCode();

        if (statusCode != 200) {
            Log.error(TAG, "<ElvavoMeSettingRequest> status code = " + statusCode);
            return null;
        }

        String json = response.getBody();
        Log.debug(TAG, "<ElvavoMeSettingRequest> response: " + json);

        String elvavoMeEnabled = (String) FileTransferUtil.parseJsonMap(json).get("elvavoMeEnabled");
        return elvavoMeEnabled != null && Boolean.parseBoolean(elvavoMeEnabled);

    }


    /**
     * Uploads a cover image.
     *
     * @param file     file handle
     * @param listener progress listener
     * @return result code of the upload request
     */
    @Override
    public int uploadCoverImage(File file, ProgressListener listener) {
        // The three upload methods differ only in the target store; uploadFileToStore picks the
        // content type from it.
        return uploadFileToStore(file, FileServer.Store.cover, listener);
    }

    /**
     * Uploads a profile image.
     *
     * @param file     file handle
     * @param listener progress listener
     * @return result code of the upload request
     */
    @Override
    public int uploadProfileImage(File file, ProgressListener listener) {
        return uploadFileToStore(file, FileServer.Store.profile, listener);
    }

    /**
     * Uploads a ElvavoMe video.
     *
     * @param file     file handle
     * @param listener progress listener
     * @return result code of the upload request
     */
    @Override
    public int uploadElvavoMeVideo(File file, ProgressListener listener) {
        return uploadFileToStore(file, FileServer.Store.maaiime, listener);
    }

    /**
     * Fetches the user preferences and stores them in the settings.
     *
     * @param callback IQ callback
     * @return returns result of request
     */
    @Override
    public int fetchUserPreferences(final ElvavoIQCallback callback) {
        // The request id is the current wall-clock time in milliseconds, as text.
        MUMSGetUserPreferencesRequest userPreferenceReq = new MUMSGetUserPreferencesRequest();
        userPreferenceReq.setId(String.valueOf(System.currentTimeMillis()));

        // The application group is passed to the request along with the body, unlike the profile
        // requests, which pass the body alone.
        ElvavoRequest request = new ElvavoRequest(userPreferenceReq, getConfiguration().getApplicationGroup());

        ElvavoChannel channel = getChannel();
        if (null == channel) {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
        // As in queryUsers, preferences are stored before the caller hears of success, and a reply
        // that cannot be parsed goes to onIQError.
        return channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ iq) {
                if (handleUserPreferencesResponse(iq)) {
                    if (callback != null) callback.onIQResultForId(id, iq);
                } else {
                    if (callback != null) callback.onIQError(iq);
                }
            }

            @Override
            public void onIQError(ElvavoIQ iq) {
                if (callback != null) callback.onIQError(iq);
            }
        });
    }

    /**
     * Unlike the profile handler, a reply with no preferences map still counts as success, so the
     * caller's result callback runs and syncAccountState marks preferences synced. Each entry is
     * saved under its own key.
     */
    private boolean handleUserPreferencesResponse(ElvavoIQ iq) {
        MUMSGetUserPreferencesResponse preferenceResponse;
        try {
            preferenceResponse = ((ElvavoResponse) iq).getBodyAs(MUMSGetUserPreferencesResponse.class);
        } catch (Exception e) {
            Log.warn(TAG, "Failed to deserialize user preferences response", e);
            return false;
        }

        final Map<String, String> preferences = preferenceResponse.getPreferences();
        if (preferences != null) {
            for (Map.Entry<String, String> entry : preferences.entrySet()) {
                DBSetting.saveSetting(entry.getKey(), entry.getValue());
            }
        }

        return true;
    }

    /**
     * Does nothing without a current user, or while another membership sync holds the flag.
     */
    public void syncGroupChatInfo(boolean force) {
        if (TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            Log.warn(TAG, "<syncGroupChatInfo> no valid user!");
            return;
        }

        if (!groupSyncing.compareAndSet(false, true)) {
            Log.warn(TAG, "<syncGroupChatInfo> Already syncing group info!");
            return;
        }

        // A forced run clears the stored synced flag and last group id, so the membership task
        // starts over. Without force, the task runs only if membership is not yet marked synced.
        // For example, force false with membershipSynced true releases the flag and submits
        // nothing.
        if (force) {
            ElvavoDatabase.Chat.membershipSynced.setBoolean(false);
            ElvavoDatabase.Chat.membershipSyncLastGroupId.setString("");
        } else {
            force = !ElvavoDatabase.Chat.membershipSynced.getBoolean();
        }

        if (force) {
            // After submission the flag stays set here; setGroupSyncing is the method in this
            // class that clears it.
            scheduler.submit(new SyncGroupMembershipTask(this));
        } else {
            groupSyncing.set(false);
        }
    }

    /**
     * Syncs the info of the given group chat unless a sync for it is already running.
     */
    @Override
    public void syncGroupInfo(final String groupId) {
        // Checking and adding under the monitor lets one call per group id start a task; a second
        // call for the same id returns at once until onResult removes it.
        synchronized (this) {
            if (syncingGroups.contains(groupId)) return;
            syncingGroups.add(groupId);
        }
        scheduler.submit(new SyncGroupInfoTask(this, groupId, new SyncGroupInfoTask.Listener() {
            @Override
            public void onResult(boolean success) {
                // The id is released before the database write, so a new sync for the group may
                // start while this result is being stored.
                synchronized (ElvavoConnectImpl.this) {
                    syncingGroups.remove(groupId);
                }
                ManagedObjectContext moc = new ManagedObjectContext();
                DBChatRoom chatRoom = ManagedObjectFactory.ChatRoom.findChatRoom(groupId, false, moc);
                // A room missing from the database is skipped; otherwise its propertiesSynced flag
                // records whether this sync succeeded.
                if (chatRoom != null) {
                    chatRoom.setPropertiesSynced(success);
                    moc.save();
                }
            }
        }));
    }

    @Override
    public void setGroupSyncing(boolean groupSyncing) {
        this.groupSyncing.set(groupSyncing);
    }

    /**
     * cover and profile are sent as image and maaiime as video. A missing path or a directory
     * gives FILE_NOT_FOUND, both as the return value and through listener.onError. On that path
     * the listener must not be null.
     */
    private int uploadFileToStore(File file, FileServer.Store store, ProgressListener listener) {
        IM800Message.MessageContentType type = (store == FileServer.Store.cover ||
                store == FileServer.Store.profile) ?
                IM800Message.MessageContentType.image :
                IM800Message.MessageContentType.video;
        M800Source source = new M800FileSource(file);

        if (!file.exists() || !file.isFile()) {
            Log.debug(TAG, "uploadProfileMedia failed");

            int errorCode;
            errorCode = ElvavoError.FILE_NOT_FOUND.getCode();
            listener.onError(errorCode, file.getAbsolutePath());
            return errorCode;
        } else {
            return uploadSource(source, type, store, listener);
        }
    }

    /**
     * Returns NO_ERROR as soon as the upload is handed to fileUpload; progress and outcome arrive
     * later through ProfileUploadListener. When not connected, nothing is uploaded and the
     * listener is not called.
     */
    private int uploadSource(M800Source source, IM800Message.MessageContentType type, FileServer.Store store, ProgressListener listener) {
        if (isConnected()) {
            // The upload JID is userId@applicationGroup from the configuration;
            // ProfileUploadListener saves the new URLs under it.
            String jid = getConfiguration().getUserId() + '@' + getConfiguration().getApplicationGroup();
            FileUpload.FileUploadInfo data = FileUpload.FileUploadInfo.createWithToken(source, jid, type);
            InternalProgressListener handler = new ProfileUploadListener(listener, store, jid);
            fileUpload.upload(data, false, store, handler);
            return ElvavoError.NO_ERROR.getCode();
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }
    }

    @Override
    public int deleteCoverImage(ProgressListener listener) {
        return deleteMedia(FileServer.Store.cover, listener);
    }

    @Override
    public int deleteProfileImage(ProgressListener listener) {
        return deleteMedia(FileServer.Store.profile, listener);
    }

    @Override
    public int deleteElvavoMeVideo(ProgressListener listener) {
        return deleteMedia(FileServer.Store.maaiime, listener);
    }

    /**
     * Without a file-server allocation, the listener gets onError(-1, null), so it must not be
     * null there. When the call to fileDelete fails, the failure goes to listener.onError, but
     * NO_ERROR is still returned.
     */
    private int deleteMedia(final FileServer.Store store, final ProgressListener listener) {
        // The path comes from the store's formatPath applied to the current user's JID, and is
        // then resolved against the file-server base.
        String jid = ElvavoDatabase.User.getCurrentUser();
        URL url = buildDownloadUrl(store.formatPath(jid));
        if (url == null) {
            listener.onError(-1, null);
            return ElvavoError.UNKNOWN.getCode();
        }

        final String finalJid = jid;
        // The wrapper forwards each event to the listener when it is not null; onFailed first
        // clears the locally stored media fields for this store and JID.
        int rc = fileDelete.delete(jid, url, new ProgressListener() {
            @Override
            public void onStarted(String path, long total) {
                if (listener != null) listener.onStarted(path, total);
            }

            @Override
            public void onProgress(long progress) {
                if (listener != null) listener.onProgress(progress);
            }

            @Override
            public void onFailed(int code, String fileUrl, String path) {
                clearProfileMedia(finalJid, store);
                if (listener != null) {
                    listener.onFailed(code, fileUrl, path);
                }
            }

            @Override
            public void onError(int code, String path) {
                if (listener != null) listener.onError(code, path);
            }
        });

        if (rc != ElvavoError.NO_ERROR.getCode()) {
            listener.onError(rc, null);
        }

        return ElvavoError.NO_ERROR.getCode();
    }

    /**
     * The MAIN file-server allocation is preferred, and FALLBACK is used when MAIN is absent. The
     * base URI is protocol, host and port with path /, and the file name is resolved against it,
     * so a relative name lands under the root. A non-numeric port, a bad URI or a result that
     * cannot become a URL gives null, which deleteMedia reports as an error.
     */
    private URL buildDownloadUrl(String fileName) {
        MUMSInstanceAllocation downloadFS;
        downloadFS = ElvavoDatabase.System.findAllocationByPriority(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);

        if (downloadFS == null) {
            downloadFS = ElvavoDatabase.System.findAllocationByPriority(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
        }
        if (downloadFS == null) {
            return null;
        }

        URI baseUri;
        try {
            baseUri = new URI(downloadFS.getProtocol(), null, downloadFS.getHost(),
                    Integer.parseInt(downloadFS.getPort()), "/", null, null);
        } catch (NumberFormatException | URISyntaxException e) {
            Log.warn(TAG, "Failed to generate hostUri", e);
            return null;
        }

        URI resolve = baseUri.resolve(fileName);
        URL url;
        try {
            url = resolve.toURL();
        } catch (MalformedURLException e) {
            Log.warn(TAG, "Failed to generate download url", e);
            return null;
        }

        return url;
    }

    /**
     * Clears the media references for one store in two places, the settings-level profile fields
     * and the stored user profile row, and then saves the context. If the lookup returns null,
     * neither is touched.
     */
    private void clearProfileMedia(String jid, FileServer.Store store) {
        ManagedObjectContext moc = new ManagedObjectContext();
        DBUserProfile userProfile = ManagedObjectFactory.UserProfile.findUserProfile(moc, jid, true);
        if (userProfile == null) {
            return;
        }

        // cover clears one image field; profile and maaiime also clear their thumbnail fields.
        switch (store) {
            case cover:
                ElvavoDatabase.UserProfile.profileCover.setString(null);
                userProfile.setCoverImage(null);
                break;
            case profile:
                ElvavoDatabase.UserProfile.profileImage.setString(null);
                ElvavoDatabase.UserProfile.profileImageThumbUrl.setString(null);
                userProfile.setImage(null);
                userProfile.setImageThumb(null);
                break;
            case maaiime:
                ElvavoDatabase.UserProfile.profileVideo.setString(null);
                ElvavoDatabase.UserProfile.profileVideoThumbUrl.setString(null);
                userProfile.setVideo(null);
                userProfile.setVideoThumb(null);
                break;
        }
        moc.save();
    }

    /**
     * The same presence storage object serves as both the presence manager and the presence
     * storage.
     */
    @Override
    public ElvavoPresenceManager getPresenceManager() {
        return presenceStorage;
    }

    @Override
    public synchronized void addPushNotificationListener(ElvavoPushNotificationListener listener) {
        pushListeners.add(listener);
    }

    /**
     * Returns a read-only view backed by the set, so listeners added later show through it.
     */
    @Override
    public synchronized Set<ElvavoPushNotificationListener> getPushNotificationListeners() {
        return Collections.unmodifiableSet(pushListeners);
    }

    /**
     * Replacing the listener replays a cached upgrade to the new one. A non-critical notice is
     * dropped after replay, while a critical one stays cached, so each later listener receives it
     * until another notice replaces it.
     */
    @Override
    public synchronized void addVersionUpgradeListener(VersionUpgradeNotificationListener listener) {
        upgradeListener = listener;
        if (upgradeListener != null && pendingUpgrade != null) {
            dispatchVersionUpgrade(pendingUpgrade, upgradeListener);
            if (!pendingUpgrade.isCritical())
                pendingUpgrade = null;
        }
    }

    /**
     * With a listener, the notice is dispatched and cached only if critical; without one, any
     * notice is cached, replacing an earlier cached one.
     */
    synchronized void handleVersionUpgrade(MUMSVersionUpgrade upgrade) {
        if (upgradeListener != null) {
            dispatchVersionUpgrade(upgrade, upgradeListener);
            if (upgrade.isCritical())
                // Cache critical upgrade version
                pendingUpgrade = upgrade;
        } else {
            Log.debug(TAG, "No listener is available, cache version upgrade info");
            pendingUpgrade = upgrade;
        }
    }

    /**
     * The listener is invoked through scheduler.execute with the notice captured at dispatch time.
     */
    private void dispatchVersionUpgrade(final MUMSVersionUpgrade upgrade, final VersionUpgradeNotificationListener listener) {
        Log.debug(TAG, "notifyVersionUpgrade");
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                listener.processUpgradeNotification(upgrade);
            }
        });
    }

    /**
     * Static and independent of any connect instance. The three parts go to the M800Config shared
     * preferences with apply, which updates memory at once and writes to disk in the background; a
     * null context writes nothing.
     */
    public static void saveIgnoredVersionUpgrade(int major, int minor, int patch, Context context) {
        if (context == null) return;
        context.getSharedPreferences("M800Config", Context.MODE_PRIVATE)
                .edit()
                .putInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MAJOR", major)
                .putInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MINOR", minor)
                .putInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_PATCH", patch)
                .apply();
    }

    /**
     * Disposed instances and signed-out users are refused first. Only forced calls are throttled:
     * with the last forced stamp at 100000 ms of elapsed time, a forced call at 105000 returns
     * because 5000 is under 10000, while one at 112000 passes. compareAndSet then lets only one of
     * two racing forced calls claim the slot.
     */
    @Override
    public void reconnect(final boolean force) {
        if (disposed.get()) {
            Log.warn(TAG, "This elvavo connect is disposed, cannot reconnect!");
            return;
        }
        if (!ElvavoDatabase.User.isSignedIn()) {
            Log.warn(TAG, "The user has signed out, cannot reconnect!");
            return;
        }

        if (force) {
            long curTime = SystemClock.elapsedRealtime();
            long oldValue = lastReconnectTime.get();
            if (curTime - oldValue < 10000) {
                Log.warn(TAG, "Too frequent to reconnect!");
                return;
            }
            if (!lastReconnectTime.compareAndSet(oldValue, curTime)) {
                Log.warn(TAG, "Other reconnect task running!");
                return;
            }
        }

        // Channel work runs on a background task. A forced call disconnects an existing channel
        // and builds a new one, and either kind of call builds one when none exists. Then the
        // reconnection manager is asked for a forced or normal reconnect.
        new ElvavoRunnable() {

            @Override
            public void run() {
                // createChannel checks disposed again inside this block, so a clearSession that
                // ran after the check above leaves no new channel.
                synchronized (ElvavoConnectImpl.this) {
                    ElvavoChannel channel = getChannel();
                    if (channel != null) {
                        if (force) {
                            channel.disconnect();
                            createChannel();
                        }
                    } else {
                        createChannel();
                    }
                }

                if (force) {
                    reconnectionManager.forceReconnection2();
                } else {
                    reconnectionManager.reconnect2();
                }
            }
        }.submit();
    }

    @Override
    public ElvavoPresenceStorage getPresenceStorage() {
        return presenceStorage;
    }

    /**
     * Get Android Context
     *
     * @return Android Context
     */
    /**
     * @return the connect made last in this process, null before one is made
     */
    public static ElvavoConnectImpl getInstance() {
        return instance;
    }

    /**
     * Returns this object cast when its runtime class implements ElvavoConnectMassMarket, and null
     * otherwise.
     */
    @Override
    public ElvavoConnectMassMarket getAsMassMarket() {
        return this instanceof ElvavoConnectMassMarket ? (ElvavoConnectMassMarket) this : null;
    }

    /**
     * Created on first use and reused after that; synchronized, so two first calls do not build
     * two managers.
     */
    public synchronized FileManager getFileManager() {
        if (fileManager == null) {
            fileManager = new FileManager(getContext());
        }
        return fileManager;
    }

    public Context getContext() {
        return getConfiguration().getContext();
    }

    /**
     * Get the application daemon of this connection.
     *
     * @return the application daemon
     */
    public ApplicationDaemon getDaemon() {
        return daemon;
    }

    @Override
    public FileUpload getFileUpload() {
        return fileUpload;
    }

    @Override
    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    @Override
    public MessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * Synchronized, so it cannot overlap with createChannel or clearSession. An available presence
     * while the daemon reports the app is not in the foreground becomes an offline fetch request
     * instead; any other presence gets the network extension from the context and is sent.
     */
    public synchronized int sendPresence(ElvavoPresence presence) {
        ElvavoChannel channel = getChannel();
        if (channel == null) return ElvavoError.NOT_CONNECTED_SERVER.getCode();

        if (ElvavoPresence.Type.available == presence.getType() && !daemon.isInForeground()) {
            // app is not in foreground
            return channel.sendOfflineFetchRequest();
        } else {
            presence.addNetworkExtension(getContext());
            return channel.sendPresence(presence);
        }
    }

    /**
     * disposed is set first, so reconnect and createChannel refuse to run from here on.
     * resetListeners must run while channel is still set, because it calls clear() on the channel
     * it reads; once channel is nulled that call is skipped.
     */
    @Override
    public synchronized void clearSession() {
        disposed.set(true);

        resetListeners();
        reconnectionManager.cancelReconnection();
        daemon.dispose();

        // After this, getChannel returns null, so the request methods above return
        // NOT_CONNECTED_SERVER.
        if (channel != null) {
            channel.shutdown();
            channel = null;
        }

        onConnected();
    }

    /**
     * The copy-on-write set makes adding and removing callable from any thread; removing an
     * unknown listener does nothing.
     */
    @Override
    public void addServiceListener(IElvavoServiceListener listener) {
        serviceListeners.add(listener);
    }

    @Override
    public void removeServiceListener(IElvavoServiceListener listener) {
        serviceListeners.remove(listener);
    }

    /**
     * Public, so it may be called without disposing; the channel is kept and only its listeners,
     * and this object's service listeners, are cleared.
     */
    public void resetListeners() {
        serviceListeners.clear();
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            channel.clear();
        }
    }

    /**
     * Listeners are notified only while a current user exists. Unless disposed,
     * reconnect(false) follows; it builds a channel if none exists and asks for a normal
     * reconnect.
     */
    @Override
    public void onConnected() {
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                listener.onServiceStarted();
            }
        }

        if (disposed.get()) {
            Log.debug(TAG, "ElvavoConnect has been disposed.");
            return;
        } else {
            reconnect(false);
        }
    }

    /**
     * While a current user exists, each listener gets the exception message through
     * onMessageReceived. Then, unless disposed, a normal reconnect is requested, which the
     * forced-reconnect throttle does not limit.
     */
    @Override
    public void onConnectionFailed(Exception e) {
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                Log.warn(TAG, "channelClosedOnError", e);
                listener.onMessageReceived(e.getMessage());
            }
        }

        if (disposed.get()) {
            Log.debug(TAG, "ElvavoConnect has been disposed.");
            return;
        } else {
            reconnect(false);
        }
    }

    /**
     * Errors reach listeners only while a current user exists, and unlike the connection callbacks
     * no reconnect is requested.
     */
    @Override
    public void onError(ElvavoError error, String errorMessage) {
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                listener.onServiceError(error, errorMessage);
            }
        }
    }

    /**
     * Passed on regardless of the current user; the seconds value goes to onProgress unchanged.
     */
    @Override
    public void onReconnecting(int seconds) {
        for (IElvavoServiceListener listener : serviceListeners) {
            listener.onProgress(seconds);
        }
    }

    @Override
    public void onPacketReceived(ChannelPacket packet) {

    }

    /**
     * Treated as the authentication event. The bare address strips the resource, so user@host/res
     * becomes user@host, the form passed to onStatusReceived; the name and server parts feed the
     * mass-market login.
     */
    @Override
    public void onPacketDelivered(ChannelPacket packet, String to, Date date) {
        Log.debug(TAG, "channelAuthenticated...");
        String usernameWithCarrier = StringUtils.parseBareAddress(to);
        String userName = ElvavoStringUtils.parseName(to);
        String carrier = ElvavoStringUtils.parseServer(to);

        if (date != null) {
            lastAuthTime.set(date.getTime());
        } else {
            lastAuthTime.set(System.currentTimeMillis());
        }

        // The token the channel used is stored in the database and copied into the configuration,
        // so the next createChannel sends it.
        String token = packet.getConfiguration().getUserToken();
        ElvavoDatabase.User.setToken(token);
        getConfiguration().setDeviceToken(token);

        // Setup runs only when the packet reports connected; otherwise only the time and token are
        // updated.
        if (packet.isConnected()) {
            // clear the temporary cache
            getPresenceStorage().clearCaches();

            // A fresh ElvavoPresence goes through sendPresence, which applies the foreground
            // check.
            ElvavoPresence availablePresence = new ElvavoPresence();
            sendPresence(availablePresence);

            ElvavoChatRoomFactory.createSystemTeamChatRoom();

            // On a fresh startup of a ElvavoConnectMassMarketImpl, login runs first and
            // runPostConnectSetup only after it succeeds. A failed login only logs, and
            // freshStartup stays set for the next authentication.
            if (ElvavoDatabase.System.freshStartup.getBoolean()) {
                if (this instanceof ElvavoConnectMassMarketImpl) {
                    ElvavoConnectMassMarketImpl massMarket = (ElvavoConnectMassMarketImpl) this;
                    massMarket.login(userName, carrier, new ElvavoIQCallback() {
                        @Override
                        public void onIQResultForId(String id, ElvavoIQ iq) {
                            runPostConnectSetup();
                        }

                        @Override
                        public void onIQError(ElvavoIQ iq) {
                            Log.error(TAG, "Failed to login");
                        }
                    });
                }
            }

            // Account sync and the listener notification below do not wait for the login above.
            syncAccountState();

            for (IElvavoServiceListener listener : serviceListeners) {
                listener.onStatusReceived(usernameWithCarrier, date, token);
            }
        }
    }

    /**
     * A reconnect is forced only when connected and not right after sign-up. reconnect's
     * 10-second throttle collapses rapid allocation pushes into one forced reconnect. Listeners
     * get onServiceReset either way.
     */
    public void refreshAllocations() {
        getConfiguration().refreshServerList();
        // Force reconnection when instance allocations are updated
        if (isConnected() && !ElvavoDatabase.System.newSignup.getBoolean()) {
            Log.debug(TAG, "Allocation updated, force reconnect!");
            reconnect(true);
        }
        for (IElvavoServiceListener listener : serviceListeners) {
            listener.onServiceReset();
        }
    }

    /**
     * Listeners get the exception message through onAccountChanged; no reconnect is requested from
     * here.
     */
    @Override
    public void onConnectionClosedOnError(Exception e) {
        for (IElvavoServiceListener listener : serviceListeners) {
            Log.warn(TAG, "reconnectionFailed", e);
            listener.onAccountChanged(e.getMessage());
        }
    }

    /**
     * Each listener hears onServiceStopped; the channel is left as it is.
     */
    @Override
    public void onDisconnected() {
        for (IElvavoServiceListener listener : serviceListeners) {
            listener.onServiceStopped();
        }
    }

    /**
     * Each synced flag is set only in a success callback. A failed or unanswered request leaves it
     * false, and the request repeats on the next authentication. The profile flag is set only when
     * the response carried query responses; an empty reply goes to onIQError.
     */
    private void syncAccountState() {
        if (!ElvavoDatabase.UserProfile.isProfileSynced()) {
            ElvavoIQCallback listener = new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String id, ElvavoIQ iq) {
                    ElvavoDatabase.UserProfile.setProfileSynced(true);
                }

                public void onIQError(ElvavoIQ iq) {
                }
            };

            queryUser(ElvavoDatabase.User.getCurrentUser(), listener);
        }

        if (!ElvavoDatabase.User.isPreferencesSynced()) {
            ElvavoIQCallback listener = new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String id, ElvavoIQ iq) {
                    ElvavoDatabase.User.setPreferencesSynced(true);
                }

                public void onIQError(ElvavoIQ iq) {
                }
            };

            fetchUserPreferences(listener);
        }

        // An info sync is requested for every stored chat room. syncGroupInfo drops rooms whose
        // sync is already in flight.
        for (DBChatRoom room : ManagedObjectFactory.ChatRoom.listGroupChatRooms(new ManagedObjectContext())) {
            String roomId = room.getRoomId();
            syncGroupInfo(roomId);
        }
    }

    /**
     * freshStartup is cleared first. This method is called only after the
     * ElvavoConnectMassMarketImpl check in onPacketDelivered. The ElvavoConnectMassMarket cast below
     * needs this object to implement that interface.
     */
    private void runPostConnectSetup() {
        ElvavoDatabase.System.freshStartup.setBoolean(false);
        // send a iq to re-set the blocklist when it does not be sync
        if (!ElvavoDatabase.User.blockedSynced.getBooleanOrDefault(false)) {
            // The blocklist IQ is sent with no callback, so blockedSynced is not set here; without
            // a channel nothing is sent.
            ElvavoBlockIQ iq = ElvavoBlockIQ.createBlocklist();
            ElvavoChannel channel = getChannel();
            if (channel != null) {
                channel.sendIQ(iq, null);
            }
        }

        // If the push settings have not been reset, set both notification types and commit them.
        if (!ElvavoDatabase.User.resetPushSettings.getBooleanOrDefault(false)) {
            // The push flag is set only when commit reports success, so a failed commit is tried
            // again on the next post-connect setup.
            ClientPreferences.callNotification.setNotificationType(ClientPreference.Notification.NotificationType.BOTH);
            ClientPreferences.imNotification.setNotificationType(ClientPreference.Notification.NotificationType.BOTH);
            ClientPreference.commit((ElvavoConnectMassMarket) this, new ClientPreference.ClientPreferenceCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        ElvavoDatabase.User.resetPushSettings.setBoolean(true);
                    }
                }
            });
        }

        // If the ElvavoMe setting has not been reset, enable it on the server and store the result.
        if (!ElvavoDatabase.User.resetShowElvavoMeSettings.getBooleanOrDefault(false)) {
            // The stored flag takes the enabled value the server returned, so a reply of false
            // leaves it false and the request repeats next time; an error leaves it unchanged.
            setAccessElvavoMeSetting(true, new AccessElvavoMeSettingListener() {
                @Override
                public void onSettingResult(boolean enabled) {
                    Log.debug(TAG, "Set show ElvavoMe setting: " + enabled);
                    ElvavoDatabase.User.resetShowElvavoMeSettings.setBoolean(enabled);
                }

                @Override
                public void onSettingError(int code) {
                    Log.warn(TAG, "Error on resetting show ElvavoMe setting: " + code);
                }
            });
        }

        // Starts a membership sync only if membership is not yet marked synced.
        syncGroupChatInfo(false);

        boolean nativeContactSyncDisabled = getConfiguration().isNativeContactSyncDisabled();
        boolean rosterDisabled = getConfiguration().isRosterDisabled();
        // Try to sync address book or query roster, if this is a fresh sign up
        if (ElvavoDatabase.System.newSignup.getBoolean()) {
            // newSignup is cleared before any sync starts, so this branch runs once per sign-up.
            // Contact sync comes first; the roster is refreshed after sign-up only when contact
            // sync is disabled and the roster is enabled.
            ElvavoDatabase.System.newSignup.setBoolean(false);

            if (!nativeContactSyncDisabled) {
                Log.debug(TAG, "Sync address book after sign up...");
                if (this instanceof ElvavoConnectMassMarket) {
                    // Contact sync runs on the scheduler and only when this object implements
                    // ElvavoConnectMassMarket; otherwise nothing is synced in this branch.
                    scheduler.submit(new Runnable() {
                        @Override
                        public void run() {
                            ((ElvavoConnectMassMarket) ElvavoConnectImpl.this).syncContacts(true);
                        }
                    });
                }
            } else if (!rosterDisabled) {
                Log.debug(TAG, "Query roster after sign up...");
                getRoster().refresh();
            }
        } else if (!rosterDisabled) {
            Log.debug(TAG, "Query roster after connected...");
            getRoster().refresh();
        }

        // The rate table is refreshed only when RateTableManager reports that it needs an update.
        if (RateTableManager.needsRateTableUpdate()) {
            RateTableManager.updateRateTable(getContext(), this);
        }
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ChatRoomModule getChatRoomModule() {
        return ChatRoomModuleImpl.getInstance(this);
    }

    @Override
    public ChatMessageDeliveryService getMessageDeliveryService() {
        return deliveryService;
    }

    /**
     * Turns file-upload callbacks into ProgressListener calls and writes the uploaded URLs into
     * the stored profile; the wrapped listener may be null.
     */
    private class ProfileUploadListener implements InternalProgressListener {

        private final ProgressListener listener;
        private final FileServer.Store store;
        private final String userId;

        private ProfileUploadListener(ProgressListener listener, FileServer.Store store, String userId) {
            this.listener = listener;
            this.store = store;
            this.userId = userId;
        }

        @Override
        public void onStart(M800Source source, long total) {
            Log.verbose(TAG, "<ProfileUploadListener> transferStarted. size = " + total);
            if (listener != null) listener.onStarted(source.getPath(), total);
        }

        @Override
        public void onProgress(long progress) {
            if (listener != null) listener.onProgress(progress);
        }

        /**
         * The new URLs come from addInfo, not from fileUrl. profile and maaiime store both URL and
         * thumbnail, cover only the URL, and the profile is saved under the upload JID before the
         * listener hears anything. When url is present, the listener gets onFailed with that URL;
         * otherwise retryProfileUpdate re-fetches the profile first.
         */
        @Override
        public void onComplete(final int code, final String fileUrl, final M800Source source, Map<String, String> addInfo) {
            Log.verbose(TAG, "<ProfileUploadListener> transferFinished. url = " + fileUrl);
            final String url = addInfo.get("fileUrl");
            String thumbUrl = addInfo.get("thumbUrl");

            UserProfile currentProfile = ElvavoDatabase.UserProfile.getProfile();
            switch (store) {
                case profile:
                    currentProfile.setImageUrl(url);
                    currentProfile.setImageThumbnailUrl(thumbUrl);
                    break;
                case cover:
                    currentProfile.setCoverUrl(url);
                    break;
                case maaiime:
                    currentProfile.setVideoUrl(url);
                    currentProfile.setVideoThumbUrl(thumbUrl);
                    break;
            }

            ManagedObjectFactory.UserProfile.saveUserProfileByJid(userId, currentProfile);

            if (url == null) { // fall back to the old way
                Log.info(TAG, "File url cannot be get by new method. Use the old way.");
                retryProfileUpdate(code, fileUrl, source);
            } else {
                Log.debug(TAG, "File url updated from MFS HTTP response.");
                if (listener != null) listener.onFailed(code, url, source.getPath());
            }
        }

        /**
         * Errors pass the code and the source path straight through.
         */
        @Override
        public void onError(int code, M800Source source) {
            Log.verbose(TAG, "<ProfileUploadListener> transferFailed. code = " + code);
            if (listener != null) listener.onError(code, source.getPath());
        }

        /**
         * Re-queries the current user's profile, whose handler stores the server's copy locally,
         * then reports through onFailed with the original code and upload URL. That report is made
         * on success, on error, and when the query could not be sent.
         */
        private void retryProfileUpdate(final int code, final String url, final M800Source source) {
            final String userId = ElvavoDatabase.User.getCurrentUser();
            int rc = queryUser(userId, new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String id, ElvavoIQ iq) {
                    if (listener != null) {
                        listener.onFailed(code, url, source.getPath());
                    }
                }

                @Override
                public void onIQError(ElvavoIQ iq) {
                    if (listener != null) {
                        listener.onFailed(code, url, source.getPath());
                    }
                }
            });
            if (ElvavoError.NO_ERROR.getCode() != rc) {
                if (listener != null) listener.onFailed(code, url, source.getPath());
            }
        }
    }

    /**
     * createChannel installs a new one on each channel, and the private constructor keeps creation
     * inside this class. Pushed allocations are saved, and when at least one changed,
     * refreshAllocations reloads the server list and may force a reconnect.
     */
    public class ElvavoAllocateResourcesListener implements PacketListener {
        private ElvavoAllocateResourcesListener() {
        }

        @Override
        public void processPacket(Packet packet) {
            Collection<MUMSInstanceAllocation> allocations = ((ElvavoAllocateResources) packet).getAllocations();

            if (allocations == null || allocations.isEmpty()) return;

            int total = allocations.size();
            // The count drives the choice. For example, 3 pushed with 0 updated only logs, while 3
            // pushed with 1 updated calls refreshAllocations.
            int updated = ElvavoDatabase.System.saveAllocations(allocations, false);
            if (updated > 0) {
                Log.info(TAG, "Updated allocations: " + updated + " Pushed allocations: " + total);
                refreshAllocations();
            } else {
                Log.info(TAG, "No allocation resources was updated. Pushed allocations: " + total);
            }
        }
    }
}
