/*
 * Serves the public SDK calls by delegating to M800ManagementImpl, the local user database and the
 * shared group room manager, and receives management callbacks in return. The constructor sets
 * itself as the management's internal callback and then initializes M800SDKInternal with both
 * objects. Sign-out and allocation updates are relayed to every registered
 * M800SDKInternalListener, and SSO token updates are written to the user database, where
 * getSessionToken reads them back.
 */
package com.m800.sdk.common;

import android.os.Bundle;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.impl.M800MultiUserChatRoomManagerImpl;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.impl.M800RateManagerImpl;
import com.m800.sdk.user.IM800UserManager;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK instance M800SDK.initialize creates. It joins M800ManagementImpl, which must exist by
 * then, and tells the internal listeners about sign-out and allocation updates.
 */
public class M800SDKImpl extends M800SDK implements IM800Management.ManagementInternalCallback {

    private static final String DEBUG_TAG = "M800SDKImpl";

    private final M800ManagementImpl managementImpl;
    /**
     * Created with each SDK instance, unlike the room manager, which is a shared singleton fetched
     * on every call.
     */
    private final IM800RateManager rateManager = new M800RateManagerImpl();
    /**
     * Anonymous implementation that overrides nothing, so it adds no behavior beyond what
     * IM800UserManager itself defines.
     */
    private final IM800UserManager userManager = new IM800UserManager() {
    };
    /**
     * Copy-on-write set: adding a listener twice keeps one entry, and the loops in onSignOut and
     * onAllocationUpdate iterate a snapshot, so changes made during a dispatch do not affect the
     * pass in progress.
     */
    private final Set<M800SDKInternalListener> internalListeners = new CopyOnWriteArraySet<>();

    public M800SDKImpl() {
        managementImpl = M800ManagementImpl.getInstance();
        // The callback is registered before init so management callbacks reach this instance; once
        // init has run, ConferenceM800SDKInternalAccessor.getInternal no longer returns null.
        managementImpl.setInternalCallback(this);
        M800SDKInternal.init(this, managementImpl);
    }

    void addInternalListener(M800SDKInternalListener listener) {
        internalListeners.add(listener);
    }

    String getSessionToken() {
        return ElvavoDatabase.User.getToken();
    }

    String getUserId() {
        return ElvavoDatabase.User.getFormattedUser();
    }

    @Override
    public String getSDKVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public IM800Management getManagement() {
        return managementImpl;
    }

    @Override
    public IM800UserManager getUserManager() {
        return userManager;
    }

    @Override
    public IM800MultiUserChatRoomManager getMultiUserChatRoomManager() {
        // The first call creates the room manager, which registers itself with DBChatRoomListener;
        // later calls return that same object.
        return M800MultiUserChatRoomManagerImpl.getInstance();
    }

    @Override
    public IM800RateManager getRateManager() {
        return rateManager;
    }

    @Override
    public String getUserPhoneNumberCountryCode() {
        return ElvavoDatabase.User.getCallCode();
    }

    @Override
    public String getCarrier() {
        return M800ManagementImpl.getConfiguration().getCarrier();
    }

    @Override
    public String getUsername() {
        // Returns the same formatted user value as getUserId, while getUserJID reads the current
        // user entry instead.
        return ElvavoDatabase.User.getFormattedUser();
    }

    @Override
    public String getPassword() {
        return ElvavoDatabase.User.getPassword();
    }

    @Override
    public String getDisplayName() {
        return ElvavoDatabase.UserProfile.profileName.getString();
    }

    @Override
    public String getApplicationIdentifier() {
        return M800ManagementImpl.getConfiguration().getApplicationIdentifier();
    }

    @Override
    public String getUserJID() {
        return ElvavoDatabase.User.getCurrentUser();
    }

    @Override
    public void handlePushNotification(Bundle payload) {
        managementImpl.handleNotification(payload);
    }

    @Override
    public boolean hasUserSignedUp() {
        return managementImpl.hasUserSignedUp();
    }

    /**
     * The listeners drop the call engine, its configuration and the conference sessions.
     */
    @Override
    public void onSignOut() {
        Log.d(DEBUG_TAG, "onSignOut");
        for (M800SDKInternalListener listener : internalListeners) {
            listener.onSignOut();
        }
    }

    /**
     * The listeners rebuild the call engine configuration from the new allocations.
     */
    @Override
    public void onAllocationUpdate() {
        Log.d(DEBUG_TAG, "onAllocationUpdate");
        for (M800SDKInternalListener listener : internalListeners) {
            listener.onAllocationUpdate();
        }
    }

    @Override
    public void onElvavoConnectCreated() {
        // Only logged; nothing else reacts to this event.
        Log.d(DEBUG_TAG, "onElvavoConnectCreated");
    }

    @Override
    public void onSSOTokenUpdated(String token) {
        // The token is only stored, so the next getSessionToken returns it, and no internal
        // listener is told.
        ElvavoDatabase.User.setToken(token);
    }
}
