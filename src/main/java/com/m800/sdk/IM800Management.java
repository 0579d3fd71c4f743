package com.m800.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.notification.M800PushNotification;

import java.util.List;

/**
 * SDK management.
 */
public interface IM800Management {

    /**
     * Interface fields are implicitly public static final. This compile-time constant is inlined
     * into callers, so changing it needs them rebuilt.
     */
    int M800SDK_MaxSourceNetworkIdLength = 20;

    /**
     * Management Connection State.
     */
    public enum M800ManagementConnectionState {
        /**
         * Declared from disconnected to connected. ordinal() and compareTo follow this order, so
         * inserting a state shifts both.
         */
        M800ManagementConnectionDisconnected,
        M800ManagementConnectionConnecting,
        M800ManagementConnectionConnected
    }

    /**
     * Management Connection Listener. Used to manage SDK communication with M800 server.
     */
    public interface M800ManagementConnectionListener {

        /**
         * Notified when SDK communication is connected to server.
         */
        public void onConnectedToM800();

        /**
         * Notified when SDK communication is disconnected from server.
         *
         * @param error Disconnection reason.
         */
        public void onDisconnectedFromM800(M800Error error);
    }

    /**
     * Listener for device list change event
     */
    public interface DeviceListener {

        /**
         * When new user sign up, all existing devices will be notified
         * by this API.
         */
        public void onDeviceSignup(M800Device newDevice);
    }

    /**
     * Management Callback.
     */
    public interface M800ManagementCallback {

        /**
         * Notified when action is finished.
         *
         * @param success Success or Failure.
         * @param errorType Error Information.
         * @param resultData Result data from SDK.
         */
        public void complete(boolean success, M800Error errorType, Bundle resultData);
    }

    /**
     * Result callback for API: getDeviceList
     */
    public interface GetDeviceListCallback {

        /**
         * Called if action is finished successfully.
         * @param deviceList list of current user's all devices.
         */
        public void onSuccess(List<M800Device> deviceList);

        /**
         * Called if error occurs while calling getDeviceList API.
         * @param errorType error code.
         * @param errorDescription reason description.
         */
        public void onError(int errorType, String errorDescription);
    }

    /**
     * Add listener.
     *
     * @param listener M800ManagementConnectionListener
     */
    public void addConnectionListener(M800ManagementConnectionListener listener);

    /**
     * Remove listener.
     *
     * @param listener M800ManagementConnectionListener
     */
    public void removeConnectionListener(M800ManagementConnectionListener listener);

    /**
     * Start management process.
     */
    public void connect();

    /**
     * Disconnect management process.
     */
    public void disconnect();

    /**
     * Get management connection state.
     *
     * @return Connection state.
     */
    public M800ManagementConnectionState getConnectionState();

    /**
     * Check if management is connected or not.
     *
     * @return True : connected, False : disconnected.
     */
    public boolean isConnected();

    /**
     * Validate device code after sign up process is finished
     * @param deviceCode the verify code provided by user
     * @param callback the callback about success and failure
     */
    public void validateDeviceCode(String deviceCode, M800ManagementCallback callback);

    /**
     * Get all devices which are sharing the same user account
     *  @param callback result callback
     */
    public void getDeviceList(final GetDeviceListCallback callback);

    /**
     * Invoked if app receive a system version update push notification
     * This SDK will trigger this callback when a newer version available.
     */
    interface SystemUpdateListener {

        /**
         * Will notify app as soon as a newer app version available
         * @param systemUpdateNotification contains major and minor version code.
         */
        public void onSystemUpdateReceived(IM800SystemUpdateNotification systemUpdateNotification);
    }

    /**
     * Sign-up new user.
     *
     * @param identity User Identity.
     * @param userAuth User Validation token.
     * @param language User Language.
     * @param callback Callback.
     */
    public void signup(M800UserIdentity identity, M800ValidationToken userAuth, M800Language language, M800ManagementCallback callback);

    /**
     * Get the current user identities associated with this account
     *
     * Call this after signup / login
     */
    public List<M800UserIdentity> getUserIdentities();

    /**
     * Add additional user identity to current user.
     *
     * @param identity User Identity.
     * @param userAuth User validation token.
     * @param callback Callback.
     */
    public void addAdditionalIdentity(M800UserIdentity identity, String userAuth, M800ManagementCallback callback);

    /**
     * Remove user's additional user identity.
     * User's primary id cannot be removed.
     *
     * @param identity User Identity.
     * @param callback Callback.
     */
    public void removeAdditionIdentity(M800UserIdentity identity, M800ManagementCallback callback);

    /**
     * Check if current user has signed up or not.
     *
     * @return True : User has signed up, False : User has not signed up yet.
     */
    public boolean hasUserSignedUp();

    /**
     * Remove cached user data including username and password from storage.
     * User authentication is required after called this method.
     */
    public void clearAllUserData();

    /**
     * Check if SDK needs to reset everything, such as userID/password, and start sign-up process after receive error.
     *
     * @param error M800 error.
     * @return true if data needs to be reset, otherwise false.
     */
    public boolean needKickUserForError(M800Error error);

    /**
     * Get a list of M800 supported carriers.
     *
     * @param carrier Specify carrier code.
     * @param force Force denotes whenether carrier list should be updated from server.
     * @param callback Callback.
     */
    public void retrieveCarrierSettings(String carrier, boolean force, M800ManagementCallback callback);

    /**
     * Register push notification service for device token.
     *
     * @param token Device token.
     * @param pushType push type, possible values: {@link com.m800.sdk.IM800Management.PushType}.
     * @param callback Callback.
     */
    public void updatePushToken(String token, PushType pushType, M800ManagementCallback callback);

    /**
     * Retrieve device token.
     *
     * @return value of device token.
     */
    public String getUploadedPushToken(PushType pushType);

    /**
     * Add device listener
     */
    public boolean addDeviceListener(DeviceListener listener);

    /**
     * Remove device listener
     */
    public boolean removeDeviceListener(DeviceListener listener);

    /**
     * Set SystemUpdateListener, which will be notified as soon as a new system version available
     */
    public void setSystemVersionUpdateListener(SystemUpdateListener systemVersionUpdateListener);

    /**
     * Set IncomingCallNotificationListener.
     *
     * @param incomingCallNotificationListener Callback.
     */
    public void setIncomingCallNotificationListener(IncomingCallNotificationListener incomingCallNotificationListener);

    /**
     * Kick all devices which are same user with current device.
     *
     * @param hasPushNotification Whether or not send push notification.
     * @param callback Callback.
     */
    public void kickAllDevices(boolean hasPushNotification, M800ManagementCallback callback);

    /**
     * Kick specific device of the user.
     *
     * @param deviceId The server assigned device id to kick.
     */
    public void kickDevice(String deviceId, M800ManagementCallback callback);

    /**
     * Mark as the system update or upgrade is ignored.
     * User can choose to ignore a certain software update when receiving an update notification.
     *
     * @param major Major version number.
     * @param minor Minor version number.
     * @param patch Patch number.
     */
    void ignoreSystemVersionUpdate(int major, int minor, int patch);

    /**
     * Supported languages.
     */
    public enum M800Language {
        /**
         * Each constant's code is what getCode returns and fromCode matches. Codes must stay
         * distinct, because fromCode returns the first match in declaration order.
         */
        M800LanguageEnglish("en"),
        M800LanguageEspanol("es"),
        M800LanguageFrench("fr"),
        M800LanguageJapanese("ja"),
        M800LanguageKorean("ko"),
        /**
         * Simplified Chinese uses "zh_cn" with an underscore, while Traditional is bare "zh".
         * Matching is on the whole string, so "zh" gives Traditional only and "zh-CN" gives null.
         */
        M800LanguageSimplifiedChinese("zh_cn"),
        M800LanguageTraditionalChinese("zh"),
        M800LanguageIndonesian("id"),
        M800LanguageThai("th"),
        M800LanguageArabic("ar"),
        M800LanguageVietnamese("vi");

        /**
         * Set only by the constructor, so a constant's code never changes.
         */
        private String code;

        M800Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns null rather than throwing when nothing matches.
         */
        public static M800Language fromCode(String code) {
            M800Language resultLanguage = null;
            // TextUtils.isEmpty is true for null and "", so both return null without scanning.
            if (!TextUtils.isEmpty(code)) {
                for (M800Language language : M800Language.values()) {
                    // Case is ignored and nothing matches on prefix: "FR" gives French, but
                    // "en_US" gives null.
                    if (code.equalsIgnoreCase(language.getCode())) {
                        resultLanguage = language;
                        break;
                    }
                }
            }
            return resultLanguage;
        }
    }

    /**
     * updatePushToken and getUploadedPushToken both take this type, so each type has its own
     * token. Reordering changes ordinals.
     */
    public enum PushType {
        FCM,
        JPUSH,
        MQTT
    }

    /**
     * The listener for receiving the push notifications for account-related activities
     */
    public interface M800PushNotificationListener {

        /**
         * SDK will deliver push notification with account-related activity via this method
         * @param pushNotification push notification
         * @return true if this M800 SDK handle it, false if it notification should be delivered to AP.
         */
        boolean onPushNotification(M800PushNotification pushNotification);
    }

    /**
     * Add a listener for receiving the push notifications for account-related activities
     */
    void addPushNotificationListener(M800PushNotificationListener listener);

    /**
     * Remove a listener for receiving the push notifications for account-related activities
     */
    void removePushNotificationListener(M800PushNotificationListener listener);

    /**
     * Set IncomingCallNotificationListener
     *
     */
    public interface IncomingCallNotificationListener {

        /**
         * SDK will deliver push notification with incoming call activity via this method
         */
        void onIncomingCallNotificationReceived();
    }

    /**
     * Notify current user has been deactivated
     */
    @Deprecated
    public void deactivateUser(M800ManagementCallback callback);

    /**
     * The interface definition of a callback to be delivered when allocation update and connect created
     */
    public interface ManagementInternalCallback {

        /**
         * Allocation fetched from server for current user
         */
        public void onAllocationUpdate();

        /**
         * Elvavo connect created.
         */
        public void onElvavoConnectCreated();

        /**
         * SSO Token has been updated.
         */
        public void onSSOTokenUpdated(String token);
    }
}
