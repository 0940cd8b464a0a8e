/*
 * Owns the messaging channel and acts as its connection and creation listener. It exposes profile,
 * preference, presence, group sync and profile media operations on top of that channel. Most
 * requests build a DTO, send it as an IQ over the current channel and return the channel's result
 * code, or NOT_CONNECTED_SERVER when no channel exists. Replies go to wrapping callbacks that
 * write to the database before telling the caller. reconnect builds the channel and starts the
 * ReconnectionManager, and each channel close calls reconnect(false) again. The channel field, the
 * disposed flag, reconnect timestamps, sync markers and listener sets are shared across threads.
 * After dispose, createChannel and reconnect do nothing.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.os.Binder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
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
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.M800FileSource;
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
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileTransferUtil;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.InternalProgressListener;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.management.messages.MUMSGetUserPreferencesRequest;
import com.elvavo.management.messages.MUMSGetUserPreferencesResponse;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.ElvavoNotification;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implementation of elvavo connect service.
 */
public class ElvavoConnectImpl extends Binder implements ChannelConnectionListener,
        ChannelCreationListener, IElvavoConnect {

    private static final String logTag = "ElvavoConnect";

    static final String m800ConfigName = "M800ImportantConfig";
    static final String elvavoConfigName = "ElvavoImportantConfig";
    /**
     * The three keys below hold the major, minor and patch parts of the upgrade that
     * ignoreVersionUpgrade records in the "M800Config" shared preferences.
     */
    static final String ignoredUpgradeMajorKey = "ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MAJOR";
    static final String ignoredUpgradeMinorKey = "ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MINOR";
    static final String ignoredUpgradePatchKey = "ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_PATCH";
    private static final String ignoredUpgradeKeyPrefix = "ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_";
    /**
     * Forced reconnects closer together than this, measured on elapsedRealtime, are dropped. For
     * example, with the last accepted force at 20000 ms, a force at 25000 ms gives 5000 < 10000
     * and is dropped, while one at 31000 ms is accepted. Non-forced reconnects are not throttled.
     */
    private static final long minReconnectIntervalMillis = 10000L;

    protected ElvavoConnectConfiguration configuration;
    private ElvavoChannel channel;
    private VersionUpgradeNotificationListener versionUpgradeListener;
    /**
     * Holds an upgrade notice for a listener set later. It is kept when no listener is registered,
     * and also for critical notices so every later listener receives them again.
     */
    private MUMSVersionUpgrade cachedVersionUpgrade;
    /**
     * Set by dispose and never cleared here. createChannel, reconnect and both channel-closed
     * handlers check it, so a disposed instance builds no new channel.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * elapsedRealtime of the last accepted forced reconnect. It starts at 0, so a first forced
     * call passes unless the device clock itself reads under 10 seconds.
     */
    private final AtomicLong lastReconnectTime = new AtomicLong(0L);
    /**
     * Wall-clock milliseconds of the last authentication, taken from the server timestamp when one
     * is given and from the local clock otherwise.
     */
    private final AtomicLong lastConnectedTime = new AtomicLong(0L);
    /**
     * Room ids with a SyncGroupInfoTask in flight. HashSet is not thread-safe, so every read and
     * write happens inside synchronized blocks on this instance.
     */
    private final Set<String> syncingRoomIds = new HashSet<>();
    /**
     * Guarded by the synchronized add, remove and get methods below.
     */
    private final Set<ElvavoPushNotificationListener> systemNotificationListeners = new HashSet<>();

    /**
     * Copy-on-write, so event handlers can loop over listeners while other threads add or remove
     * them, without locking. Adding the same listener twice keeps one entry.
     */
    private final Set<IElvavoServiceListener> serviceListeners = new CopyOnWriteArraySet<>();
    private ApplicationDaemon applicationDaemon;
    /**
     * True while a group membership sync is running. syncGroupChatInfo claims it with
     * compareAndSet so only one sync starts at a time.
     */
    private final AtomicBoolean syncingGroupChatInfo;

    private final ElvavoRosterImpl roster;
    private final ElvavoPresenceHandler presenceHandler;
    private final ElvavoPresenceStorage presenceStorage;

    private ReconnectionManager reconnectionManager;
    private final ElvavoScheduler scheduler;
    private final FileDelete fileDelete;
    private final FileUpload fileUploader;
    private final UserProfileManager profileManager;
    private MessageListener messageListener;

    /**
     * Passed to the foreground task manager as the id of its ongoing notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 800;

    /**
     * Seeds the crypto helper with the device id before any component is built, then creates every
     * collaborator with a back-reference to this instance. No channel exists yet; the first
     * reconnect call creates it.
     */
    public ElvavoConnectImpl(@NonNull ElvavoConnectConfiguration config) {
        this.configuration = config;
        ElvavoSimpleCrypto.setSeed(configuration.getDeviceId());
        this.applicationDaemon = new ApplicationDaemon(this);
        this.syncingGroupChatInfo = new AtomicBoolean(false);
        this.roster = new ElvavoRosterImpl(this, config.isDisableRoster());
        this.presenceHandler = new ElvavoPresenceHandler(this);
        this.presenceStorage = new ElvavoPresenceStorage(this);
        this.reconnectionManager = new ReconnectionManager(this);
        this.scheduler = new ElvavoSchedulerImpl();
        this.fileDelete = new FileDelete(this);
        this.fileUploader = new FileUpload(this);
        this.profileManager = new UserProfileManager(this);
        this.messageListener = new MessageListener(this);
        // The file transfers run as foreground tasks through this manager.
        M800ForegroundTaskManager.init(config.getContext(), FOREGROUND_NOTIFICATION_ID);
    }

    @Override
    public @NonNull ElvavoConnectConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Synchronized so callers see the channel that createChannel or dispose last wrote. Returns
     * null before the first reconnect and after dispose.
     */
    @Override
    public synchronized @Nullable ElvavoChannel getChannel() {
        return channel;
    }

    /**
     * Create a new channel, based on current configuration.
     */
    private synchronized void createChannel() {
        // Once disposed, no channel is built, even when a reconnect task queued earlier reaches
        // this point.
        if (disposed.get()) {
            Log.w(logTag, "This ElvavoConnect has been disposed!");
            return;
        }
        ElvavoConnectConfiguration configuration = getConfiguration();
        // Every connection setting is read from the configuration at this moment. Changes such as
        // a refreshed server list or a new token reach the server only when a later reconnect
        // builds a new channel.
        ChannelConfiguration channelConfig = new ChannelConfiguration();
        channelConfig.setServerInfo(configuration.getXmppServers());
        channelConfig.setSlimEnabled(configuration.isSlimEnabled());
        channelConfig.setCaCert(configuration.getCaCert());
        channelConfig.setApplicationKey(configuration.getApplication().getApplicationKey());
        channelConfig.setResource(configuration.getDeviceId());
        channelConfig.setCarrier(configuration.getCarrierName());
        channelConfig.setConnectionTimeout(configuration.getIMConnectionTimeout());
        channelConfig.setUserName(configuration.getUsername());
        channelConfig.setUserPassword(configuration.getPassword());
        channelConfig.setUserToken(configuration.getToken());
        channelConfig.setVerifyCapabilities(configuration.getCapabilities());
        channelConfig.setVerifyCapsig(configuration.getCapSig());
        channelConfig.setVerifyExpires(configuration.getExpires());
        channelConfig.setDeviceSecret(configuration.getDeviceSecret());
        // Incoming messages, roster packets and resource allocation pushes are routed to their
        // handlers through the constructor arguments.
        ElvavoChannel channel = new ElvavoChannel(channelConfig,
                messageListener,
                roster.getRosterPacketListener(),
                new ElvavoAllocateResourcesListener());

        // Registering this instance is what routes channelClosed, channelAuthenticated and the
        // other channel events to the handlers further down.
        channel.addChannelConnectionListener(this);
        channel.addChannelCreationListener(this);
        // Add listeners for regarding to all the packets that ElvavoPresence should handle.
        ElvavoPacketTypeFilter filter = new ElvavoPacketTypeFilter(Presence.class);
        channel.addResponseListener(presenceHandler, filter);
        // The field is assigned only after the channel is fully wired, and the method holds the
        // instance lock, so getChannel never returns a half-configured channel.
        this.channel = channel;
    }

    /**
     * Disconnect from current service
     */
    public void disconnect() {
        // Runs on a background thread and reads the channel when the task runs, not when
        // disconnect is called. It does not set disposed.
        new ElvavoRunnable() {
            @Override
            public void run() {
                ElvavoChannel channel = getChannel();
                if (channel != null) {
                    channel.disconnect();
                }
            }
        }.executeOnBackgroundThread();
    }

    @Override
    public boolean isConnected() {
        ElvavoChannel channel = getChannel();
        // An existing channel is not enough; the channel must also report a valid user connection.
        boolean isConnected = channel != null && channel.isValidUserConnection();
        if (!isConnected) {
            Log.d(logTag, "isConnected: false");
        }
        return isConnected;
    }

    @Override
    public ElvavoRoster getElvavoRoster() {
        return roster;
    }

    @Override
    public void applicationOnResume(Context context) {
        applicationDaemon.onResume();
    }

    @Override
    public void applicationOnPause() {
        applicationDaemon.onPause();
    }

    @Override
    public void setKeepConnectedInBackground(boolean keepConnectedInBackground, String uid) {
        applicationDaemon.setKeepAlive(keepConnectedInBackground, uid);
    }

    @Override
    public void setKeepConnectedInBackground(boolean keepConnectedInBackground) {
        applicationDaemon.setKeepAlive(keepConnectedInBackground);
    }

    @Override
    public int requestUserProfile(@Nonnull String jid,
                                  @Nullable final ElvavoIQCallback callback) {
        // Wraps the single jid into a one-element array and shares the batch path.
        return requestUserProfile(new String[]{jid}, callback);
    }

    @Override
    public int requestUserProfile(@Nonnull String[] jids,
                                  @Nullable final ElvavoIQCallback callback) {
        // The requester is taken from the jid stored in the database, split into user name and
        // server part.
        String self = ElvavoDatabase.User.getUserJid();
        String username = ElvavoStringUtils.parseName(self);
        String carrier = ElvavoStringUtils.parseServer(self);

        MUMSGetUserProfileRequest dto = new MUMSGetUserProfileRequest();
        dto.setApplicationKey(getConfiguration().getApplicationKey());
        dto.setUsername(username);
        dto.setCarrierName(carrier);

        List<MUMSProfileQuery> queryList = new ArrayList<>();
        // Construct queries for target jids
        for (String targetJidString : jids) {
            // Each target gets a query for all attributes, so no explicit attribute list is sent.
            ElvavoJid targetJid = new ElvavoJid(targetJidString);
            MUMSProfileQuery query = new MUMSProfileQuery();
            query.setAllAttributes(true);
            query.setUsername(targetJid.getUsername());
            query.setCarrierName(targetJid.getCarrierName());
            query.setRequestedAttributes(null);

            queryList.add(query);
        }
        dto.setTargetProfileQuery(queryList);

        ElvavoRequest request = new ElvavoRequest(dto);

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            // Returns the send result at once. The reply is stored first through
            // handleUserProfileResponse; if that fails, the caller receives error with the same
            // reply even though the server answered.
            return channel.sendIQ(request, new ElvavoIQCallback() {
                @Override
                public void complete(String msgId, ElvavoIQ replyIQ) {
                    if (handleUserProfileResponse(replyIQ)) {
                        if (callback != null) {
                            callback.complete(msgId, replyIQ);
                        }
                    } else {
                        if (callback != null) {
                            callback.error(replyIQ);
                        }
                    }
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                    if (callback != null) {
                        callback.error(replyIQ);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Reports whether the reply was stored. A reply that is not an ElvavoResponse, or that fails
     * to deserialize, is caught and gives false. A null query list also gives false, while an
     * empty list gives true with nothing saved.
     */
    private boolean handleUserProfileResponse(ElvavoIQ replyIQ) {
        MUMSGetUserProfileResponse response;
        try {
            response = ((ElvavoResponse) replyIQ).getElvavoResponse(MUMSGetUserProfileResponse.class);
        } catch (Exception e) {
            Log.e(logTag, "Failed to deserialize user profile response", e);
            return false;
        }

        if (response.getQueryResponses() != null) {
            ManagedObjectContext moc = new ManagedObjectContext();
            for (MUMSProfileQueryResponse profileQueryResponse : response.getQueryResponses()) {
                UserProfile userProfile = new UserProfile();
                userProfile.fromAttributes(profileQueryResponse.getAttributes());
                String jid = profileQueryResponse.getUsername() + "@" + profileQueryResponse.getCarrierName();
                ManagedObjectFactory.UserProfile.saveProfile(jid, userProfile, moc);
            }
            // All profiles share one context and are committed in a single save after the loop.
            moc.saveContext(true);
            return true;
        }

        return false;
    }

    /**
     * Addresses the update with the configured user name and carrier. Only after the server
     * confirms is the profile saved locally under the stored user jid. Errors pass through
     * unchanged.
     */
    @Override
    public int setOwnProfile(final UserProfile profile,
                             final ElvavoIQCallback callback) {
        return updateUserProfile(getConfiguration().getUsername(),
                getConfiguration().getCarrierName(),
                profile,
                new ElvavoIQCallback() {
                    @Override
                    public void complete(String msgId, ElvavoIQ replyIQ) {
                        ManagedObjectFactory.UserProfile.saveProfile(ElvavoDatabase.User.getUserJid(), profile);
                        if (callback != null) {
                            callback.complete(msgId, replyIQ);
                        }
                    }

                    @Override
                    public void error(ElvavoIQ replyIQ) {
                        if (callback != null) {
                            callback.error(replyIQ);
                        }
                    }
                });
    }

    /**
     * Workhorse of all set profile methods
     */
    private int updateUserProfile(String username,
                                  String carrierName,
                                  final UserProfile profile,
                                  final ElvavoIQCallback callback) {
        // Shared by the set-profile calls. It adds device id and application key, sends the
        // profile as JSON attributes, and hands the caller's callback straight to sendIQ, so
        // nothing is stored here.
        MUMSUpdateUserProfileRequest dto = new MUMSUpdateUserProfileRequest();
        dto.setUsername(username);
        dto.setCarrierName(carrierName);
        dto.setDeviceId(getConfiguration().getDeviceId());
        dto.setApplicationKey(getConfiguration().getApplicationKey());
        dto.setUserProfile(profile.toJsonAttributes());

        ElvavoRequest request = new ElvavoRequest(dto);

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(request, callback);
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    @Override
    public int setUserStatus(final String status, final IElvavoPacketListener listener) {
        // Always sends an available presence carrying the new status text.
        ElvavoPresence presence = new ElvavoPresence();
        presence.setStatus(status);
        presence.setMode(ElvavoPresence.Mode.available);

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendPresence(presence, new IElvavoPacketListener() {
                @Override
                public void process(String msgId, IElvavoPacket packet) {
                    // The status is saved locally only when the reply carries no packet error. The
                    // caller's listener is told in either case.
                    if (packet.getPacketError() == null) {
                        ElvavoDatabase.UserProfile.setProfileStatus(status);
                    }
                    if (listener != null) {
                        listener.process(msgId, packet);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * Failure codes may be ElvavoError codes or FileUpload.InternalError codes.
     */
    public interface AccessElvavoMeSettingListener {
        /**
         * Called when access is successful.
         */
        void onSuccess(boolean currentValue);

        /**
         * Called when failed to access the setting.
         *
         * @param errorCode the error code.
         */
        void onFailure(int errorCode);
    }

    @Override
    public void getUserElvavoMeDisplayPreference(@Nonnull AccessElvavoMeSettingListener listener) {
        // A read request; the enabled argument is ignored when isSet is false.
        sendElvavoMeSettingRequest(false, false, listener);
    }

    @Override
    public void setUserElvavoMeDisplayPreference(boolean enabled,
                                                @Nonnull AccessElvavoMeSettingListener listener) {
        sendElvavoMeSettingRequest(true, enabled, listener);
    }

    /**
     * Works in two stages. First an IQ addressed to the user's own jid asks the server for file
     * server access. Then handleElvavoMeSettingResponse uses that reply to run an HTTP call. The
     * listener hears the result of whichever stage ends the flow.
     */
    private void sendElvavoMeSettingRequest(final boolean isSet,
                                           final boolean enabled,
                                           @Nonnull final AccessElvavoMeSettingListener listener) {
        ElvavoChannel channel = getChannel();
        int result;
        if (channel != null) {
            // Built from the configured user name and carrier, not from the jid stored in the
            // database.
            final String jid = getConfiguration().getUsername() + "@" + getConfiguration().getCarrierName();
            AddressesExtension addressesExtension = new AddressesExtension();
            addressesExtension.addAddress(jid, AddressesExtension.Type.to);
            result = channel.sendIQ(new ElvavoMeSettingRequest(addressesExtension), new ElvavoIQCallback() {
                @Override
                public void complete(String elvavoMessageID, ElvavoIQ replyIQ) {
                    handleElvavoMeSettingResponse(isSet, enabled, jid, replyIQ, listener);
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                    Log.e(logTag, "<ElvavoMeSettingRequest> Failed to send maaiime request");
                    // Only a CANCEL error whose condition is "feature-not-implemented", in any
                    // letter case, maps to FEATURE_NOT_SUPPORT. A missing error or any other
                    // condition maps to GENERIC_ERROR.
                    XMPPError xmppError = replyIQ.getError();
                    if (xmppError != null && xmppError.getType() == XMPPError.Type.CANCEL) {
                        String condition = xmppError.getCondition();
                        if (condition != null && condition.equalsIgnoreCase("feature-not-implemented")) {
                            listener.onFailure(FileUpload.InternalError.FEATURE_NOT_SUPPORT.getCode());
                            return;
                        }
                    }

                    listener.onFailure(FileUpload.InternalError.GENERIC_ERROR.getCode());
                }
            });
        } else {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        // sendIQ reports failure to send through its return code, and then the listener is told
        // here and now. A NO_ERROR result means the answer arrives later through the callback.
        // Failure codes may therefore be ElvavoError codes or FileUpload.InternalError codes.
        if (result != ElvavoError.NO_ERROR.code()) {
            listener.onFailure(result);
        }
    }

    /**
     * Treats the reply as a FileSharingResponse. The server type must be mfs, the token non-empty
     * and the URL parseable; each failed check ends the flow with GENERIC_ERROR.
     */
    private void handleElvavoMeSettingResponse(final boolean isSet,
                                              final boolean enabled,
                                              final String jid,
                                              ElvavoIQ replyIQ,
                                              @Nonnull final AccessElvavoMeSettingListener listener) {
        Log.d(logTag, "<ElvavoMeSettingRequest> Success preparing ElvavoMe setting operation");
        FileSharingResponse response = (FileSharingResponse) replyIQ;
        FileServerType serverType = response.getServerType();
        if (serverType != FileServerType.mfs) {
            Log.e(logTag, "<ElvavoMeSettingRequest> Unsupported file server type: " + serverType);
            listener.onFailure(FileUpload.InternalError.GENERIC_ERROR.getCode());
            return;
        }

        final String token = response.getToken();
        Log.d(logTag, String.format("<ElvavoMeSettingRequest> Retrieved URL: %1$s", response.getUrl()));
        if (TextUtils.isEmpty(token)) {
            Log.e(logTag, "<ElvavoMeSettingRequest> Null token!");
            listener.onFailure(FileUpload.InternalError.GENERIC_ERROR.getCode());
            return;
        }

        String baseUrl = response.getUrl();
        // A URISyntaxException is only logged and leaves hostUri null, which the check below turns
        // into a failure.
        URI hostUri = null;
        try {
            hostUri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            Log.e(logTag, "<ElvavoMeSettingRequest> Invalid url " + baseUrl, e);
        }
        if (hostUri == null) {
            listener.onFailure(FileUpload.InternalError.GENERIC_ERROR.getCode());
            return;
        }

        final URI fetchUri;
        if (isSet) {
            // URI.resolve appends the relative path when the base path ends in a slash and
            // replaces the last base segment otherwise. A set request carries the new value as a
            // query parameter, for example pref.elvavoMeEnabled=true.
            fetchUri = hostUri.resolve("preferences/" + jid + "/set?pref.elvavoMeEnabled=" + enabled);
        } else {
            fetchUri = hostUri.resolve("preferences/" + jid + "/get");
        }
        Log.d(logTag, "<ElvavoMeSettingRequest> hostUri: " + hostUri);

        // The HTTP call runs on a background thread, so onSuccess and onFailure are called from
        // that thread, not the caller's.
        scheduler.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Boolean elvavoMeEnabled = fetchElvavoMeSetting(fetchUri, token);
                if (elvavoMeEnabled == null) {
                    listener.onFailure(FileUpload.InternalError.GENERIC_ERROR.getCode());
                } else {
                    listener.onSuccess(elvavoMeEnabled);
                }
            }
        });
    }

    /**
     * This returns three states: null for any failure (I/O error, no response, or status other
     * than 200), TRUE, or FALSE. A 200 reply without a elvavoMeEnabled field, or with any value
     * other than "true" (case-insensitive), gives FALSE.
     */
    private Boolean fetchElvavoMeSetting(@NonNull URI fetchUrl,
                                        @NonNull String token) {
        final ElvavoHttpUrlConnection.Response response;
        try {
            URL url = new URL(fetchUrl.toString());
            // Connect and read timeouts both come from the configuration's HTTP settings.
            ElvavoHttpUrlConnectionBuilder builder = new ElvavoHttpUrlConnectionBuilder(url, "GET")
                    .connectionTimeout(getConfiguration().getHttpConnectionTimeout())
                    .readTimeout(getConfiguration().getHttpSocketTimeout());

            ElvavoConnectConfiguration configuration = getConfiguration();
            String appId = configuration.getApplication().getIdentifier();
            String deviceId = configuration.getDeviceId();
            // Authorization combines the application identifier, the device id and the token from
            // the file sharing reply.
            FileTransferUtil.addAuthorizationHeader(builder, appId, deviceId, token);

            response = builder.build().execute(null);
        } catch (IOException e) {
            Log.e(logTag, "<ElvavoMeSettingRequest> Failed to execute http request", e);
            return null;
        }

        if (response == null) {
            return null;
        }

        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            String content = response.getContent();
            Log.d(logTag, "<ElvavoMeSettingRequest> response: " + content);
            String elvavoMeEnabledStr = FileTransferUtil.parseResponse(content).get("elvavoMeEnabled");
            // Boolean.parseBoolean accepts only "true" in any case. For example, "TRUE" gives
            // true, while "yes" or "1" gives false.
            return (elvavoMeEnabledStr != null && Boolean.parseBoolean(elvavoMeEnabledStr));
        }

        Log.e(logTag, "<ElvavoMeSettingRequest> status code = " + statusCode);
        return null;
    }

    @Override
    public int uploadCoverImage(File imageSource, ProgressListener listener) {
        // Cover and profile images go up as image content; the upload helper treats every other
        // store as video.
        return uploadToStore(imageSource, FileServer.Store.cover, listener);
    }

    @Override
    public int uploadProfileImage(File imageSource, ProgressListener listener) {
        return uploadToStore(imageSource, FileServer.Store.profile, listener);
    }

    @Override
    public int uploadElvavoMe(File videoSource, ProgressListener listener) {
        return uploadToStore(videoSource, FileServer.Store.maaiime, listener);
    }

    /**
     * Request user preferences and save them to database
     */
    @Override
    public int requestUserPreferences(@Nullable final ElvavoIQCallback callback) {
        MUMSGetUserPreferencesRequest dto = new MUMSGetUserPreferencesRequest();
        // The request id is the current time in milliseconds, and the request is addressed with
        // the configured carrier name.
        dto.setId(String.valueOf(System.currentTimeMillis()));
        ElvavoRequest request = new ElvavoRequest(dto,
                getConfiguration().getCarrierName());

        ElvavoChannel channel = getChannel();
        if (channel != null) {
            return channel.sendIQ(request, new ElvavoIQCallback() {
                @Override
                public void complete(String msgId, ElvavoIQ replyIQ) {
                    // Preferences are written to the database before the caller is told. A reply
                    // that cannot be read turns into an error callback.
                    if (handleUserPreferencesResponse(replyIQ)) {
                        if (callback != null) {
                            callback.complete(msgId, replyIQ);
                        }
                    } else {
                        if (callback != null) {
                            callback.error(replyIQ);
                        }
                    }
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                    if (callback != null) {
                        callback.error(replyIQ);
                    }
                }
            });
        } else {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
    }

    /**
     * A reply without a preference map still counts as success. Each key is written with
     * DBSetting.set, so values from the server take the place of stored ones with the same key.
     */
    private boolean handleUserPreferencesResponse(ElvavoIQ replyIQ) {
        MUMSGetUserPreferencesResponse response;
        try {
            response = ((ElvavoResponse) replyIQ).getElvavoResponse(MUMSGetUserPreferencesResponse.class);
        } catch (Exception e) {
            Log.e(logTag, "Failed to deserialize user preferences response", e);
            return false;
        }

        Map<String, String> preferences = response.getPreferences();
        if (preferences != null) {
            for (Map.Entry<String, String> pair : preferences.entrySet()) {
                DBSetting.set(pair.getKey(), pair.getValue());
            }
        }

        return true;
    }

    @Override
    public void syncGroupChatInfo(boolean forceSync) {
        String userJid = ElvavoDatabase.User.getUserJid();
        // With no stored user jid nothing starts and the syncing flag is left untouched.
        if (TextUtils.isEmpty(userJid)) {
            Log.w(logTag, "<syncGroupChatInfo> no valid user!");
            return;
        }

        // Only the thread that flips the flag from false to true continues. Any concurrent call
        // returns at once.
        if (!syncingGroupChatInfo.compareAndSet(false, true)) {
            Log.w(logTag, "<syncGroupChatInfo> Already syncing group info!");
            return;
        }

        boolean sync;
        if (forceSync) {
            // A forced sync clears the stored progress, setting the synced flag to false and the
            // last synced group id to an empty value, before it runs.
            ElvavoDatabase.Chat.UserMembershipSynced.set(false);
            ElvavoDatabase.Chat.UserMembershipLastSyncedGroupId.set("");
            sync = true;
        } else {
            sync = !ElvavoDatabase.Chat.UserMembershipSynced.booleanValue();
        }

        // The flag is cleared here only when no sync is needed. After the task is submitted it
        // stays set until setIsSyncingGroupChatInfo(false) is called.
        if (sync) {
            SyncGroupMembershipTask task = new SyncGroupMembershipTask(this);
            scheduler.submitToBackgroundThread(task);
        } else {
            syncingGroupChatInfo.set(false);
        }
    }

    @Override
    public void syncGroupChatRoomInfo(@NonNull final String roomId) {
        // The check and the add happen under one lock, so two callers for the same room start only
        // one task.
        synchronized (this) {
            if (syncingRoomIds.contains(roomId)) {
                return;
            }
            syncingRoomIds.add(roomId);
        }
        SyncGroupInfoTask task = new SyncGroupInfoTask(this, roomId,
                new SyncGroupInfoTask.Listener() {
                    @Override
                    public void onSyncComplete(boolean complete) {
                        // The room id is released before the database write, so a new sync for the
                        // room may start while this result is being saved.
                        synchronized (ElvavoConnectImpl.this) {
                            syncingRoomIds.remove(roomId);
                        }

                        ManagedObjectContext moc = new ManagedObjectContext();
                        // When the room is not in the database, the sync result is not recorded
                        // anywhere.
                        DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomId, false, moc);
                        if (dbChatRoom != null) {
                            dbChatRoom.setPropertiesSynced(complete);
                            moc.saveContext();
                        }
                    }
                });
        scheduler.submitToBackgroundThread(task);
    }

    @Override
    public boolean isSyncingGroupChatInfo() {
        return syncingGroupChatInfo.get();
    }

    @Override
    public void setIsSyncingGroupChatInfo(boolean syncing) {
        syncingGroupChatInfo.set(syncing);
    }

    /**
     * Cover and profile uploads are images; every other store is treated as video. The source must
     * exist and be a regular file. Otherwise the listener is told FILE_NOT_FOUND at once and the
     * same code is returned.
     */
    private int uploadToStore(File source, FileServer.Store store, ProgressListener listener) {
        IM800Message.MessageContentType contentType;
        if (store == FileServer.Store.cover || store == FileServer.Store.profile) {
            contentType = IM800Message.MessageContentType.image;
        } else {
            contentType = IM800Message.MessageContentType.video;
        }
        M800FileSource fileSource = new M800FileSource(source);
        if (source.exists() && source.isFile()) {
            return uploadSource(fileSource, contentType, store, listener);
        } else {
            Log.d(logTag, "uploadProfileMedia failed");
            listener.transferFailed(ElvavoError.FILE_NOT_FOUND.code(), source.getAbsolutePath());
            return ElvavoError.FILE_NOT_FOUND.code();
        }
    }

    /**
     * Needs a valid user connection, not just a channel. On success it returns NO_ERROR once the
     * upload has been handed to the uploader; progress and the outcome arrive later through
     * ProfileUploadListener.
     */
    private int uploadSource(M800Source uploadItem,
                             IM800Message.MessageContentType contentType,
                             FileServer.Store store, ProgressListener listener) {
        int result;
        if (isConnected()) {
            String userJid = getConfiguration().getUsername() + "@" + getConfiguration().getCarrierName();
            InternalProgressListener progressListener = new ProfileUploadListener(listener, store, userJid);
            // The upload is addressed to the user's own jid, built from the configuration.
            fileUploader.uploadFile(uploadItem, userJid, null, false, contentType, store, progressListener);
            result = ElvavoError.NO_ERROR.code();
        } else {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        return result;
    }

    @Override
    public int deleteCoverImage(ProgressListener listener) {
        return deleteFromStore(FileServer.Store.cover, listener);
    }

    @Override
    public int deleteProfileImage(ProgressListener listener) {
        return deleteFromStore(FileServer.Store.profile, listener);
    }

    @Override
    public int deleteElvavoMe(ProgressListener listener) {
        return deleteFromStore(FileServer.Store.maaiime, listener);
    }

    /**
     * Builds the store URL from the allocated file server and wraps the caller's listener. Local
     * profile fields are cleared only when the deletion finishes. Once a URL exists the method
     * returns NO_ERROR, and any immediate failure from deleteRemoteFile reaches the caller only
     * through transferFailed.
     */
    private int deleteFromStore(final FileServer.Store store, final ProgressListener listener) {
        final String userJid = ElvavoDatabase.User.getUserJid();
        URL storeUrl = buildStoreUrl(store.genStorePath(userJid));
        // No file server allocation, or one that cannot form a URL, ends the call with UNKNOWN and
        // a transferFailed code of -1.
        if (storeUrl == null) {
            listener.transferFailed(-1, null);
            return ElvavoError.UNKNOWN.code();
        }

        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void transferStarted(String path, long size) {
                if (listener != null) {
                    listener.transferStarted(path, size);
                }
            }

            @Override
            public void transferred(long num) {
                if (listener != null) {
                    listener.transferred(num);
                }
            }

            @Override
            public void transferFinished(int statusCode, String url, String path) {
                // Local fields are cleared before the caller hears of the finish, so the caller
                // already sees the emptied profile.
                clearProfileStoreFields(userJid, store);
                if (listener != null) {
                    listener.transferFinished(statusCode, url, path);
                }
            }

            @Override
            public void transferFailed(int errorCode, String path) {
                if (listener != null) {
                    listener.transferFailed(errorCode, path);
                }
            }
        };

        int result = fileDelete.deleteRemoteFile(userJid, storeUrl, progressListener);
        if (result != ElvavoError.NO_ERROR.code()) {
            listener.transferFailed(result, null);
        }

        return ElvavoError.NO_ERROR.code();
    }

    /**
     * Prefers the MAIN file server allocation and falls back to FALLBACK. With neither, or with an
     * allocation that cannot form a URL, it returns null.
     */
    private URL buildStoreUrl(String storePath) {
        MUMSInstanceAllocation allocation = ElvavoDatabase.System
                .getAllocatedResource(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);
        if (allocation == null) {
            allocation = ElvavoDatabase.System
                    .getAllocatedResource(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
        }
        if (allocation == null) {
            return null;
        }

        final URI uploadRoot;
        try {
            // The root URI has path "/". For example, protocol "https", a host and port "443" give
            // that host's root, and the store path resolves under it. A non-numeric port throws
            // NumberFormatException, which is caught and gives null.
            uploadRoot = new URI(allocation.getProtocol(), null, allocation.getHost(),
                    Integer.parseInt(allocation.getPort()), "/", null, null);
        } catch (NumberFormatException | URISyntaxException e) {
            Log.e(logTag, "Failed to generate hostUri", e);
            return null;
        }
        URI fullUri = uploadRoot.resolve(storePath);
        URL url = null;
        try {
            url = fullUri.toURL();
        } catch (MalformedURLException e) {
            Log.e(logTag, "Failed to generate download url", e);
        }
        return url;
    }

    /**
     * Clears both the global profile settings and the profile row for the given store. If no
     * profile row is found, the settings are left as they are too.
     */
    private void clearProfileStoreFields(String userJid, FileServer.Store store) {
        ManagedObjectContext moc = new ManagedObjectContext();
        DBUserProfile profile = ManagedObjectFactory.UserProfile.queryByJid(moc, userJid, true);
        if (profile != null) {
            switch (store) {
                case profile:
                    ElvavoDatabase.UserProfile.ProfileImage.set(null);
                    ElvavoDatabase.UserProfile.ProfileImageThumb.set(null);
                    profile.setImageTag(null);
                    profile.setImageThumb(null);
                    break;
                case cover:
                    ElvavoDatabase.UserProfile.ProfileCover.set(null);
                    profile.setCoverImage(null);
                    break;
                case maaiime:
                    ElvavoDatabase.UserProfile.ProfileVideo.set(null);
                    ElvavoDatabase.UserProfile.ProfileVideoThumb.set(null);
                    profile.setVideo(null);
                    profile.setVideoThumb(null);
                    break;
            }
            moc.saveContext();
        }
    }

    @Override
    public ElvavoPresenceManager getPresenceManager() {
        // The presence manager handed out is the same presence storage object that
        // getPresenceStorage returns.
        return presenceStorage;
    }

    @Override
    public synchronized void addSystemNotificationListener(
            @NonNull ElvavoPushNotificationListener listener) {
        systemNotificationListeners.add(listener);
    }

    @Override
    public synchronized void removeSystemNotificationListener(
            @NonNull ElvavoPushNotificationListener listener) {
        systemNotificationListeners.remove(listener);
    }

    @Override
    public synchronized Set<ElvavoPushNotificationListener> getSystemNotificationListeners() {
        // Returns a read-only view over the live set, not a copy, so it reflects later add and
        // remove calls.
        return Collections.unmodifiableSet(systemNotificationListeners);
    }

    @Override
    public synchronized void setVersionUpgradeNotificationListener(
            @Nullable VersionUpgradeNotificationListener listener) {
        // A cached notice is delivered as soon as a listener arrives. A non-critical notice is
        // then dropped after that one delivery, while a critical one stays for any later listener.
        this.versionUpgradeListener = listener;
        if (this.versionUpgradeListener != null && cachedVersionUpgrade != null) {
            notifyVersionUpgrade(cachedVersionUpgrade, this.versionUpgradeListener);
            if (!cachedVersionUpgrade.isCritical()) {
                cachedVersionUpgrade = null;
            }
        }
    }

    /**
     * With a listener present, the notice is delivered and cached only when critical, so an
     * earlier cached notice survives a non-critical one. Without a listener, any notice is cached
     * and replaces the earlier one.
     */
    synchronized void onVersionUpgrade(@NonNull MUMSVersionUpgrade dto) {
        if (versionUpgradeListener != null) {
            notifyVersionUpgrade(dto, versionUpgradeListener);
            if (dto.isCritical()) {
                cachedVersionUpgrade = dto;
            }
        } else {
            Log.d(logTag, "No listener is available, cache version upgrade info");
            cachedVersionUpgrade = dto;
        }
    }

    private void notifyVersionUpgrade(final MUMSVersionUpgrade dto,
                                      final VersionUpgradeNotificationListener listener) {
        Log.d(logTag, "notifyVersionUpgrade");
        // The listener runs later on the main thread, never on the caller's thread.
        scheduler.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.processUpgradeNotification(dto);
            }
        });
    }

    /**
     * A null context is ignored. The write uses apply, so it finishes asynchronously.
     */
    public static void ignoreVersionUpgrade(int majorVersion, int minorVersion, int patchVersion, Context context) {
        if (context != null) {
            context.getSharedPreferences("M800Config", Context.MODE_PRIVATE).edit()
                    .putInt(ignoredUpgradeMajorKey, majorVersion)
                    .putInt(ignoredUpgradeMinorKey, minorVersion)
                    .putInt(ignoredUpgradePatchKey, patchVersion)
                    .apply();
        }
    }

    @Override
    public void reconnect(final boolean force) {
        // A disposed instance never schedules reconnect work.
        if (disposed.get()) {
            Log.w(logTag, "This elvavo connect is disposed, cannot reconnect!");
            return;
        }

        // Only forced reconnects are throttled. Of two threads reading the same last value, only
        // one wins compareAndSet, and the other returns, so concurrent forces collapse into one.
        if (force) {
            long now = SystemClock.elapsedRealtime();
            long last = lastReconnectTime.get();
            if (now - last < minReconnectIntervalMillis) {
                Log.w(logTag, "Too frequent to reconnect!");
                return;
            }
            boolean set = lastReconnectTime.compareAndSet(last, now);
            if (!set) {
                Log.w(logTag, "Other reconnect task running!");
                return;
            }
        }
        new ElvavoRunnable() {
            @Override
            public void run() {
                // Channel replacement happens under the instance lock. A force tears down an
                // existing channel and builds a new one. A non-forced call keeps the current
                // channel and builds one only when none exists.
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
                // The ReconnectionManager is started outside the lock with the channel just set
                // up. Forced calls use forceReconnection and others use startReconnection.
                if (force) {
                    reconnectionManager.forceReconnection();
                } else {
                    reconnectionManager.startReconnection();
                }
            }
        }.executeOnBackgroundThread();
    }

    @Override
    public ElvavoPresenceHandler getPresenceHandler() {
        return presenceHandler;
    }

    @Override
    public ElvavoPresenceStorage getPresenceStorage() {
        return presenceStorage;
    }

    public Context getContext() {
        return getConfiguration().getContext();
    }

    @Override
    public ApplicationDaemon getApplicationDaemon() {
        return applicationDaemon;
    }

    @Override
    public FileUpload getFileUploader() {
        return fileUploader;
    }

    @Override
    public FileDelete getFileDelete() {
        return fileDelete;
    }

    @Override
    public UserProfileManager getProfileManager() {
        return profileManager;
    }

    @Override
    public MessageListener getMessageListener() {
        return messageListener;
    }

    @Override
    public synchronized int sendPresence(@Nonnull ElvavoPresence presence) {
        // Synchronized, so presence sends are serialised with channel replacement and disposal.
        int result;
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            // An available presence sent while the app is not in the foreground is replaced by an
            // offline fetch, so the presence itself is not sent.
            if (ElvavoPresence.Type.available == presence.getType() && !applicationDaemon.isInForeground()) {
                result = channel.sendOfflineFetch();
            } else {
                // Every other presence gets a network extension built from the context before
                // sending.
                presence.addNetworkExtension(getContext());
                result = channel.sendPresence(presence);
            }
        } else {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        return result;
    }

    @Override
    public synchronized void dispose() {
        // The flag is set first, so the reconnect paths reached during teardown, including the
        // channelClosed call at the end, see the instance as disposed.
        disposed.set(true);
        // Listeners are removed before the channel is released, and the field is then set to null,
        // so getChannel returns null afterwards.
        removeAllListeners();
        reconnectionManager.cancel();
        applicationDaemon.dispose();
        if (channel != null) {
            channel.disconnectAndRelease();
            channel = null;
        }

        // Service listeners are already cleared and disposed is set, so this call notifies no
        // listener and starts no reconnect.
        channelClosed();
    }

    @Override
    public void addServiceListener(IElvavoServiceListener listener) {
        serviceListeners.add(listener);
    }

    @Override
    public void removeServiceListener(IElvavoServiceListener listener) {
        serviceListeners.remove(listener);
    }

    @Override
    public void removeAllListeners() {
        // Clears service listeners and also the listeners held by the current channel, if any.
        serviceListeners.clear();
        ElvavoChannel channel = getChannel();
        if (channel != null) {
            channel.removeAllListeners();
        }
    }

    @Override
    public void channelClosed() {
        // Service listeners are told only when a user jid is stored.
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                listener.serviceDisconnected();
            }
        }

        if (disposed.get()) {
            Log.d(logTag, "ElvavoConnect has been disposed.");
        } else {
            // A close that is not the result of dispose always leads to a non-forced reconnect,
            // which is never throttled.
            reconnect(false);
        }
    }

    @Override
    public void channelClosedOnError(Exception e) {
        // Same flow as channelClosed, but each listener receives the exception message.
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                Log.e(logTag, "channelClosedOnError", e);
                listener.serviceDisconnectedOnError(e.getMessage());
            }
        }

        if (disposed.get()) {
            Log.d(logTag, "ElvavoConnect has been disposed.");
        } else {
            reconnect(false);
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        // The countdown from the reconnection logic is forwarded to every service listener.
        for (IElvavoServiceListener listener : serviceListeners) {
            listener.reconnectingIn(seconds);
        }
    }

    @Override
    public void reconnectionSuccessful() {
        for (IElvavoServiceListener listener : serviceListeners) {
            listener.reconnectionSuccessful();
        }
    }

    @Override
    public void reconnectionFailed(Exception e) {
        for (IElvavoServiceListener listener : serviceListeners) {
            Log.e(logTag, "reconnectionFailed", e);
            listener.reconnectionFailed(e.getMessage());
        }
    }

    @Override
    public void channelCreated(ChannelPacket packet) {
        //nop
    }

    @Override
    public void channelAllocationUpdated() {
        // Refreshes the server list first. A new channel reads the servers only when it is built,
        // so the forced reconnect below is what applies them.
        getConfiguration().refreshXmppServers();
        // No forced reconnect during initial login
        if (isConnected() && !ElvavoDatabase.System.InitialLogin.booleanValue()) {
            Log.d(logTag, "Allocation updated, force reconnect!");
            reconnect(true);
        }

        for (IElvavoServiceListener listener : serviceListeners) {
            listener.channelAllocationUpdated();
        }
    }

    @Override
    public void channelAuthenticated(ChannelPacket packet, String jid, Date timestamp) {
        Log.d(logTag, "channelAuthenticated...");
        String bareJid = StringUtils.parseBareAddress(jid);
        String userName = ElvavoStringUtils.parseName(jid);
        String carrierName = ElvavoStringUtils.parseServer(jid);
        // The server timestamp is used when present and the local clock otherwise. Listeners still
        // receive the original, possibly null, timestamp.
        if (timestamp != null) {
            lastConnectedTime.set(timestamp.getTime());
        } else {
            lastConnectedTime.set(System.currentTimeMillis());
        }

        String userToken = packet.getConfiguration().getUserToken();

        // The token from the authenticated packet is stored in the database and in the
        // configuration, so the next channel built by createChannel authenticates with it.
        ElvavoDatabase.User.setCurrentUserToken(userToken);
        getConfiguration().setToken(userToken);
        // Everything below runs only for a valid user connection. Presence storage is reset before
        // the online presence is sent.
        if (packet.isValidUserConnection()) {
            // Reset Presence Storage.
            getPresenceStorage().reset();
            // Tell server we are online.
            sendPresence(new ElvavoPresence());
            //Checking if ElvavoTeam Room exists in Database
            ElvavoChatRoomFactory.getElvavoTeamRoom();

            // Only the mass market subclass, and only on a fresh startup, logs in before the
            // initial setup. A failed login only logs, so FreshStartup stays set and the next
            // authentication tries again.
            if (ElvavoDatabase.System.FreshStartup.booleanValue() && this instanceof ElvavoConnectMassMarketImpl) {
                ((ElvavoConnectMassMarketImpl) this).loginUser(userName, carrierName, new ElvavoIQCallback() {
                    @Override
                    public void complete(String msgId, ElvavoIQ replyIQ) {
                        performInitialSetup();
                    }

                    @Override
                    public void error(ElvavoIQ replyIQ) {
                        Log.e(logTag, "Failed to login");
                    }
                });
            }

            // Runs right after the login request is sent, without waiting for its reply.
            syncUserData();

            // Listeners receive the bare jid, with any resource part removed.
            for (IElvavoServiceListener listener : serviceListeners) {
                listener.serviceCreated(bareJid, timestamp, userToken);
            }
        }
    }

    /**
     * Profile and preferences are requested only while their synced flags are false. Each flag is
     * set only on success, and errors are ignored, so a later authentication retries what failed.
     */
    private void syncUserData() {
        // Sync user profile and preferences if needed.
        if (!ElvavoDatabase.UserProfile.isProfileSynced()) {
            requestUserProfile(ElvavoDatabase.User.getUserJid(), new ElvavoIQCallback() {
                @Override
                public void complete(String msgId, ElvavoIQ replyIQ) {
                    ElvavoDatabase.UserProfile.setProfileSynced(true);
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                }
            });
        }

        if (!ElvavoDatabase.User.isPreferencesSynced()) {
            requestUserPreferences(new ElvavoIQCallback() {
                @Override
                public void complete(String msgId, ElvavoIQ replyIQ) {
                    ElvavoDatabase.User.setPreferencesSynced(true);
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                }
            });
        }

        ManagedObjectContext moc = new ManagedObjectContext();

        // Retrieve out-of-synced chat rooms and sync them one by one
        for (DBChatRoom room : ManagedObjectFactory.ChatRoom.getOutOfSyncedChatRooms(moc)) {
            syncGroupChatRoomInfo(room.getRoomId());
        }
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void handleElvavoNotification(@Nonnull ElvavoNotification elvavoNotification) {
        // Push notifications are handled by the same message listener the channel feeds.
        messageListener.processPushNotification(elvavoNotification);
    }

    @Override
    public long getLastConnectedTime() {
        return lastConnectedTime.get();
    }

    private void performInitialSetup() {
        // FreshStartup is cleared first, so a later authentication does not run this setup again,
        // even if a step below fails.
        ElvavoDatabase.System.FreshStartup.set(false);

        // The block list request is sent with no callback, so its reply is not processed here.
        if (!ElvavoDatabase.User.UserBlockedSynced.booleanValue(false)) {
            ElvavoBlockIQ fetchBlocks = ElvavoBlockIQ.createBlocklistRequest();
            ElvavoChannel elvavoChannel = getChannel();
            if (elvavoChannel != null) {
                elvavoChannel.sendIQ(fetchBlocks, null);
            }
        }

        // Both notification types are reset to BOTH and committed. The done flag is written only
        // when the commit reports success, so a failure is retried on a later setup.
        if (!ElvavoDatabase.User.UserResetPushSettings.booleanValue(false)) {
            ClientPreferences.NotificationCallSetting.set(ClientPreference.Notification.NotificationType.BOTH);
            ClientPreferences.NotificationImSetting.set(ClientPreference.Notification.NotificationType.BOTH);
            ClientPreference.commitPendingPreferences((ElvavoConnectMassMarket) this, new ClientPreference.ClientPreferenceCallback() {
                @Override
                public void finish(boolean successful) {
                    if (successful) {
                        ElvavoDatabase.User.UserResetPushSettings.set(true); //Set DBSetting only when task successful
                    }
                }
            });
        }

        // Turns the display preference on. The stored flag takes the value the server reports
        // back, so it stays false when the server answers false.
        if (!ElvavoDatabase.User.UserResetShowElvavoMeSettings.booleanValue(false)) {
            setUserElvavoMeDisplayPreference(true, new AccessElvavoMeSettingListener() {
                @Override
                public void onSuccess(boolean enabled) {
                    Log.d(logTag, "Set show ElvavoMe setting: " + enabled);
                    ElvavoDatabase.User.UserResetShowElvavoMeSettings.set(enabled);
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.w(logTag, "Error on resetting show ElvavoMe setting: " + errorCode);
                }
            });
        }

        // A non-forced sync, which runs only when the membership has not been synced yet.
        syncGroupChatInfo(false);

        boolean isDisableAddressBookSync = getConfiguration().isDisableNativeContactSync();
        boolean isRosterDisabled = getConfiguration().isDisableRoster();

        // InitialLogin is cleared here. Until then, channelAllocationUpdated skips its forced
        // reconnect.
        if (ElvavoDatabase.System.InitialLogin.booleanValue()) {
            ElvavoDatabase.System.InitialLogin.set(false);
            // After sign-up, address book sync takes priority over the roster query; the roster is
            // queried only when address book sync is disabled.
            if (!isDisableAddressBookSync) {
                Log.d(logTag, "Sync address book after sign up...");
                if (this instanceof ElvavoConnectMassMarket) {
                    // The address book sync runs on a background thread, and only for the mass
                    // market interface.
                    scheduler.submitToBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ElvavoConnectMassMarket) ElvavoConnectImpl.this).syncAddressBook(true);
                        }
                    });
                }
            } else if (!isRosterDisabled) {
                Log.d(logTag, "Query roster after sign up...");
                getElvavoRoster().queryRoster();
            }
        } else {
            // Query roster info
            if (!isRosterDisabled) {
                Log.d(logTag, "Query roster after connected...");
                getElvavoRoster().queryRoster();
            }
        }

        //Update Rate Table Manager
        if (RateTableManager.needUpdate()) {
            // The rate table is refreshed only when RateTableManager reports that an update is
            // needed.
            RateTableManager.update(getContext(), this);
        }
    }

    @Override
    public void channelAuthenticationFailed(final ElvavoError loggedError, final String resultString) {
        // Failure is forwarded only when a user jid is stored, with the error and the result text
        // passed on unchanged.
        if (!TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) {
            for (IElvavoServiceListener listener : serviceListeners) {
                listener.serviceCreationFailed(loggedError, resultString);
            }
        }
    }

    /**
     * Receives resource allocation pushes from the channel. Its constructor is private, so
     * createChannel is where it is made. A null or empty allocation list is ignored.
     */
    public class ElvavoAllocateResourcesListener implements PacketListener {

        private ElvavoAllocateResourcesListener() {
        }

        @Override
        public void processPacket(Packet packet) {
            ElvavoAllocateResources allocateResources = (ElvavoAllocateResources) packet;
            Collection<MUMSInstanceAllocation> allocations = allocateResources.getAllocateResources();
            if (allocations != null && !allocations.isEmpty()) {
                int newAllocations = allocations.size();
                // channelAllocationUpdated runs only when the database reports at least one
                // changed entry. For example, 3 pushed entries with 0 updated only log.
                int updatedAllocations = ElvavoDatabase.System.setAllocations(allocations, false);
                if (updatedAllocations > 0) {
                    Log.i(logTag, "Updated allocations: " + updatedAllocations + " Pushed allocations: " + newAllocations);
                    channelAllocationUpdated();
                } else {
                    Log.i(logTag, "No allocation resources was updated. Pushed allocations: " + newAllocations);
                }
            }
        }
    }

    /**
     * Adapts upload progress from the internal listener to the caller's ProgressListener. When the
     * upload finishes, it writes the returned URLs into the own profile for the target store. The
     * profile is saved under the jid captured when the upload started.
     */
    private class ProfileUploadListener implements InternalProgressListener {

        private final ProgressListener listener;
        private final FileServer.Store store;
        private final String userJid;

        private ProfileUploadListener(ProgressListener listener,
                                      FileServer.Store store,
                                      String userJid) {
            this.listener = listener;
            this.store = store;
            this.userJid = userJid;
        }

        @Override
        public void transferStarted(M800Source source, long size) {
            Log.v(logTag, "<ProfileUploadListener> transferStarted. size = " + size);
            if (listener != null) {
                listener.transferStarted(source.getPath(), size);
            }
        }

        @Override
        public void transferred(long size) {
            if (listener != null) {
                listener.transferred(size);
            }
        }

        @Override
        public void transferFinished(int statusCode, String url,
                                     M800Source source, @Nonnull Map<String, String> responseData) {
            Log.v(logTag, "<ProfileUploadListener> transferFinished. url = " + url);
            // For the cover store only fileUrl is used, and thumbUrl is ignored.
            String fileUrl = responseData.get("fileUrl");
            String thumbUrl = responseData.get("thumbUrl");

            // Save urls to database if needed
            UserProfile userProfile = ElvavoDatabase.UserProfile.getUserProfile();
            // The profile is read from the database, updated for the store, and saved before the
            // caller is told.
            switch (store) {
                case profile:
                    userProfile.setImageUrl(fileUrl);
                    userProfile.setImageThumbUrl(thumbUrl);
                    break;
                case cover:
                    userProfile.setCoverUrl(fileUrl);
                    break;
                case maaiime:
                    userProfile.setVideoUrl(fileUrl);
                    userProfile.setVideoThumbUrl(thumbUrl);
                    break;
            }

            ManagedObjectFactory.UserProfile.saveProfile(userJid, userProfile);

            // Without a fileUrl in the response, the profile is fetched again from the server
            // before the caller is told, and the caller then receives the uploader's url.
            if (fileUrl == null) {
                Log.i(logTag, "File url cannot be get by new method. Use the old way.");
                refreshProfileThenFinish(statusCode, url, source);
            } else {
                Log.d(logTag, "File url updated from MFS HTTP response.");
                if (listener != null) {
                    // When the response carries a fileUrl, the caller receives it in place of the
                    // uploader's url.
                    listener.transferFinished(statusCode, fileUrl, source.getPath());
                }
            }
        }

        @Override
        public void transferFailed(int errorCode, M800Source uploadItem) {
            Log.v(logTag, "<ProfileUploadListener> transferFailed. code = " + errorCode);
            if (listener != null) {
                listener.transferFailed(errorCode, uploadItem.getPath());
            }
        }

        /**
         * Used when the upload response carries no file url:
         * reloads the own profile, then reports the transfer as finished.
         */
        private void refreshProfileThenFinish(final int statusCode,
                                              final String url,
                                              final M800Source source) {
            // The refresh requests the jid stored in the database. Completion and error both
            // report the finish with the uploader's url.
            String userJid = ElvavoDatabase.User.getUserJid();
            int result = requestUserProfile(userJid, new ElvavoIQCallback() {
                @Override
                public void complete(String msgId, ElvavoIQ replyIQ) {
                    if (listener != null) {
                        listener.transferFinished(statusCode, url, source.getPath());
                    }
                }

                @Override
                public void error(ElvavoIQ replyIQ) {
                    if (listener != null) {
                        listener.transferFinished(statusCode, url, source.getPath());
                    }
                }
            });

            // If the profile request could not be sent, for example with no channel, the finish is
            // reported at once.
            if (ElvavoError.NO_ERROR.code() != result) {
                if (listener != null) {
                    listener.transferFinished(statusCode, url, source.getPath());
                }
            }
        }
    }
}
