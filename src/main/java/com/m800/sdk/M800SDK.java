package com.m800.sdk;

import android.os.Bundle;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.common.M800ModuleInternal;
import com.m800.sdk.common.M800SDKImpl;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.user.IM800UserManager;
import com.elvavo.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * M800 SDK entry point.
 */
public abstract class M800SDK {

    private static final String DEBUG_TAG = "M800SDK";
    public static final String CURRENT_VERSION = "2.6.1";

    /**
     * SDK instance implementation.
     */
    private static M800SDK INSTANCE;

    /**
     * All modules added before initialization.
     */

    private static Set<M800ModuleInternal> sM800ModuleInternals = new HashSet<M800ModuleInternal>();

    /**
     * @return get current sdk version
     */
    public abstract String getSDKVersion();

    /**
     * Add a M800Module that you want to enable. Must be called before {@link #initialize()}.
     * @param m800Module module implementing M800ModuleInternal
     */
    public static void addModule(M800Module m800Module) {
        // Modules are initialized only during the first successful initialize(). One added later
        // would never be initialized, so this fails hard.
        if (isInitialized()) {
            throw new IllegalStateException("You must add db modules before initialize M800SDK!!!");
        }
        // Only M800ModuleInternal implementations have an initialize step. Any other M800Module is
        // logged and rejected.
        if (m800Module instanceof M800ModuleInternal) {
            M800ModuleInternal m800ModuleInternal = (M800ModuleInternal)m800Module;
            // A HashSet keeps a module added twice once, so it is initialized once. Iteration
            // order is unspecified, so modules must not rely on each other's initialize order.
            sM800ModuleInternals.add(m800ModuleInternal);
        } else {
            Log.d(DEBUG_TAG, "Adding module is an exception !!");
            throw new IllegalStateException("Failed to add new module");
        }
    }

    /**
     * Initialize SDK
     * @return true if success initialize.
     */
    public synchronized static boolean initialize() {
        // Later calls return false and leave the existing instance and modules untouched.
        if (INSTANCE != null) return false;
        M800SDKImpl initializedM800SDKImpl = new M800SDKImpl();
        // INSTANCE is set before modules initialize. Inside a module's initialize, isInitialized()
        // is already true, addModule throws, and getInstance returns this instance instead of
        // recursing.
        INSTANCE = initializedM800SDKImpl;

        for (M800ModuleInternal m800ModuleInternal : sM800ModuleInternals) {
            m800ModuleInternal.initialize();
        }
        return true;
    }

    /**
     * Check if current SDK is initialized !!
     * @return true if initialized.
     */
    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * @return instance of M800SDK object.
     */
    public synchronized static M800SDK getInstance() {
        // Initializes on first use. Calling getInstance before addModule therefore makes every
        // later addModule throw.
        initialize();
        // Non-null whichever way initialize() returned, since both branches leave INSTANCE set.
        return INSTANCE;
    }

    /**
     * Get manager.
     *
     * @return Manager.
     */
    public abstract IM800Management getManagement();

    /**
     * Get user management implementation.
     *
     * @return IM800UserManager.
     */
    public abstract IM800UserManager getUserManager();

    /**
     * Get group manager.
     *
     * @return IM800MultiUserChatRoomManager.
     */
    public abstract IM800MultiUserChatRoomManager getMultiUserChatRoomManager();

    /**
     * Get rate manager.
     *
     * @return IM800RateManager.
     */
    public abstract IM800RateManager getRateManager();

    /**
     * Get current user phone number's country code.
     *
     * @return user phone number's country code.
     */
    public abstract String getUserPhoneNumberCountryCode();

    /**
     * Get current logon carrier identification.
     *
     * @return carrier identification.
     */
    public abstract String getCarrier();

    /**
     * Get user name.
     * @return User name.
     */
    public abstract String getUsername();

    /**
     * Get password.
     *
     * @return password.
     */
    public abstract String getPassword();

    /**
     * Get user display name
     * @return Display name.
     */
    public abstract String getDisplayName();

    /**
     * Get application identifier
     * @return Application identifier
     */
    public abstract String getApplicationIdentifier();

    /**
     * Get JID.
     *
     * @return JID.
     */
    public abstract String getUserJID();

    /**
     * Accept incoming message for offline cases.
     *
     * @param payload notification from push message.
     */
    public abstract void handlePushNotification(Bundle payload);

    /**
     * Check if current user has signed up or not.
     *
     * @return True : User has signed up, False : User has not signed up yet.
     */
    public abstract boolean hasUserSignedUp();

    /**
     * Called upon sign out.
     */
    public abstract void onSignOut();

    /**
     * Notify SDK about allocation update.
     */
    public abstract void onAllocationUpdate();
}
