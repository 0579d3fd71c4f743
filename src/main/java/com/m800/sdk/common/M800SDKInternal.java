/*
 * Exposes a process-wide facade over the SDK's internals: one instance, created once through init,
 * forwards each call to the SDK or management implementation it holds. Session data and internal
 * listeners go through the SDK implementation, while provisioning, packet listeners and the
 * mass-market connection come from the management implementation. Parser providers are registered
 * directly with Smack's static ProviderManager. init must run before getInstance, which returns
 * null until then.
 */
package com.m800.sdk.common;

import com.m800.sdk.M800SDK;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.muc.SyncGroupInfoTask;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Provides some low level details of M800SDK
 */
public class M800SDKInternal {

    static M800SDKInternal instance;

    M800SDKImpl sdkImpl;
    M800ManagementImpl managementImpl;

    static void init(M800SDKImpl sdkImpl, M800ManagementImpl managementImpl) {
        // A second init throws IllegalStateException, so the first pair of implementations stays
        // in place for the life of the class.
        if (instance != null) {
            throw new IllegalStateException();
        }

        instance = new M800SDKInternal(sdkImpl, managementImpl);
    }

    public static M800SDKInternal getInstance() {
        return instance;
    }

    private M800SDKInternal(M800SDKImpl sdkImpl, M800ManagementImpl managementImpl) {
        this.sdkImpl = sdkImpl;
        this.managementImpl = managementImpl;
    }

    public void addListener(M800SDKInternalListener listener) {
        sdkImpl.addInternalListener(listener);
    }

    public M800ProvisionInformation getProvisionInformation() {
        return managementImpl.getProvisionInformation();
    }

    public M800SDK getSDK() {
        return M800SDK.getInstance();
    }

    public String getSessionToken() {
        return sdkImpl.getSessionToken();
    }

    public String getUserId() {
        return sdkImpl.getUserId();
    }

    public void setKeepAliveReason(boolean keepAlive, String reason) {
        // With no mass-market connection the keep-alive request is dropped without any error.
        if (managementImpl.getMassMarket() != null) {
            managementImpl.getMassMarket().setKeepAliveReason(keepAlive, reason);
        }
    }

    public void addIQProvider(String tagname, String name, IQProvider iQProvider) {
        ProviderManager.addIQProvider(tagname, name, iQProvider);
    }

    public void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider packetExtensionProvider) {
        ProviderManager.addExtensionProvider(elementName, namespace, packetExtensionProvider);
    }

    public void registerPacketListener(IElvavoPacketListener packetListener, PacketFilter packetFilter) {
        managementImpl.addPacketListener(packetListener, packetFilter);
    }

    public void removePacketListener(IElvavoPacketListener packetListener) {
        managementImpl.removePacketListener(packetListener);
    }

    public boolean isConnected() {
        // Connected means only that a mass-market connection object exists; unlike sendIQ, its
        // channel is not checked here.
        return managementImpl.getMassMarket() != null;
    }

    public SyncGroupInfoTask syncGroupInfo(String roomId, SyncGroupInfoTask.Listener listener) {
        // The task is given whatever getMassMarket returns, which is null when there is no
        // connection.
        return new SyncGroupInfoTask(managementImpl.getMassMarket(), roomId, listener);
    }

    public int sendIQ(ElvavoIQ elvavoIQ, ElvavoIQCallback callback) {
        // Starts as the not-connected error code, which is returned unless a channel is found;
        // otherwise the channel's own send result is returned.
        int result = ElvavoError.NOT_CONNECTED_SERVER.getCode();

        ElvavoConnectMassMarket massMarket = managementImpl.getMassMarket();
        // Both the connection and its channel are null-checked before sending, so a missing
        // channel yields the not-connected code.
        ElvavoChannel channel = massMarket == null ? null : massMarket.getChannel();

        if (channel != null) {
            result = channel.sendIQ(elvavoIQ, callback);
        }

        return result;
    }
}
