/*
 * Process-wide access point to SDK internals, created once by M800SDKImpl and reached through
 * getInstance. It caches the connection object when ManagementImpl reports that it was created,
 * and its packet, IQ, chat-room sync and background-connection methods only act once that cache is
 * filled. Listener registration, provisioning, device ID and SSO token calls pass through to
 * M800SDKImpl or ManagementImpl.
 */
package com.m800.sdk.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.M800SDK;
import com.elvavo.Log;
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

public class M800SDKInternal {

    /**
     * Static and package-visible; null until initialize runs.
     */
    static M800SDKInternal instance;

    M800SDKImpl sdkImpl;
    ManagementImpl management;
    private ElvavoConnectMassMarket connectMassMarket;

    static void initialize(M800SDKImpl sdkImpl, ManagementImpl management) {
        // Only one initialisation is allowed; a second call throws IllegalStateException rather
        // than replacing the instance.
        if (instance != null) {
            throw new IllegalStateException();
        }

        instance = new M800SDKInternal(sdkImpl, management);
        // connectMassMarket stays null until onElvavoConnectCreated fires. The connection-dependent
        // methods below all rely on it.
        instance.registerConnectionListener();
    }

    static M800SDKInternal getInstance() {
        return instance;
    }

    private M800SDKInternal(M800SDKImpl sdkImpl, ManagementImpl management) {
        this.sdkImpl = sdkImpl;
        this.management = management;
    }

    /**
     * The listener reads the connection from management because the callback carries no argument;
     * nothing in this class resets the cache to null afterwards.
     */
    private void registerConnectionListener() {
        sdkImpl.addInternalListener(new M800SDKInternalListener() {
            @Override
            public void onElvavoConnectCreated() {
                connectMassMarket = management.getElvavoConnectMassMarket();
            }
        });
    }

    public void addInternalListener(@NonNull M800SDKInternalListener listener) {
        sdkImpl.addInternalListener(listener);
    }

    public void removeInternalListener(@NonNull M800SDKInternalListener listener) {
        sdkImpl.removeInternalListener(listener);
    }

    public M800ProvisionInformation getProvisionInformation() {
        return management.createProvisionInformation();
    }

    public String getDeviceId() {
        return sdkImpl.getDeviceId();
    }

    public String getSSOToken() {
        return sdkImpl.getSSOToken();
    }

    public M800SDK getM800SDK() {
        return M800SDK.getInstance();
    }

    /**
     * Registers with Smack's static ProviderManager, so the provider applies to every Smack
     * connection in the process.
     */
    public void addIQProvider(String element, String namespace, IQProvider iqProvider) {
        ProviderManager.addIQProvider(element, namespace, iqProvider);
    }

    public void addExtensionProvider(String element, String namespace, PacketExtensionProvider extensionProvider) {
        ProviderManager.addExtensionProvider(element, namespace, extensionProvider);
    }

    public boolean isElvavoConnectReady() {
        return connectMassMarket != null;
    }

    public void syncChatRoom(String address) {
        // Throws NullPointerException before the connection exists. Call isElvavoConnectReady
        // first.
        connectMassMarket.syncGroupChatRoomInfo(address);
    }

    /**
     * Passes the cached connection as it is, so a task created before the connection exists
     * receives null.
     */
    public SyncGroupInfoTask createSyncGroupInfoTask(String roomId,
                                                     SyncGroupInfoTask.Listener listener) {
        return new SyncGroupInfoTask(connectMassMarket, roomId, listener);
    }

    /**
     * Reads the field once into a local so the check and the send use the same connection. Without
     * a connection or channel it returns the NOT_CONNECTED_SERVER code and sends nothing;
     * otherwise it returns whatever sendIQ returns.
     */
    public int sendIQRequest(@NonNull ElvavoIQ elvavoRequest, @Nullable ElvavoIQCallback iqCallback) {
        int errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();

        ElvavoConnectMassMarket connect = connectMassMarket;
        ElvavoChannel channel = connect == null ? null : connect.getChannel();
        if (channel != null) {
            errorCode = channel.sendIQ(elvavoRequest, iqCallback);
        }

        return errorCode;
    }

    /**
     * Without a connection the listener is dropped with only a debug log, and a null channel drops
     * it silently; it is not kept for a later connection.
     */
    public void addPacketListener(@NonNull IElvavoPacketListener iElvavoPacketListener, PacketFilter packetFilter) {
        if (connectMassMarket != null) {
            ElvavoChannel channel = connectMassMarket.getChannel();
            if (channel != null) {
                channel.addResponseListener(iElvavoPacketListener, packetFilter);
            }
        } else {
            Log.d("No ElvavoConnectMassMarket");
        }
    }

    public void removePacketListener(@NonNull IElvavoPacketListener iElvavoPacketListener) {
        if (connectMassMarket != null) {
            ElvavoChannel channel = connectMassMarket.getChannel();
            if (channel != null) {
                channel.removeResponseListener(iElvavoPacketListener);
            }
        }
    }

    /**
     * Like the packet methods, this does nothing but log before the connection exists.
     */
    public void setKeepConnectedInBackground(boolean keepConnectedInBackground, @NonNull String reason) {
        if (connectMassMarket != null) {
            connectMassMarket.setKeepConnectedInBackground(keepConnectedInBackground, reason);
        }
        else {
            Log.d("No ElvavoConnectMassMarket, cannot setKeepConnectedInBackground");
        }
    }
}
