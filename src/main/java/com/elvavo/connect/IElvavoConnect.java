/*
 * Declares the connection-level contract. It covers service and notification listener sets, pause,
 * resume, reconnect and dispose, and access to the presence, profile, roster, file and scheduler
 * modules and the channel. It also covers status, profile, image, presence and group-chat
 * operations. Many operations return an int and report their outcome through a callback or
 * listener. ElvavoConnectMassMarket extends this interface with account-level operations, and chat
 * rooms are built with an instance of it.
 */
package com.elvavo.connect;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.MessageListener;
import com.elvavo.connect.impl.ApplicationDaemon;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.filetransfer.FileDelete;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.VersionUpgradeNotificationListener;
import com.elvavo.roster.ElvavoPresenceHandler;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IElvavoConnect {

    /**
     * Listeners
     */
    void addServiceListener(IElvavoServiceListener listener);
    void removeServiceListener(IElvavoServiceListener listener);
    /**
     * Clears listeners in bulk, as opposed to removeServiceListener, which removes one.
     */
    void removeAllListeners();

    /**
     * Push Notification
     */
    Set<ElvavoPushNotificationListener> getSystemNotificationListeners();
    void addSystemNotificationListener(ElvavoPushNotificationListener notificationListener);
    void removeSystemNotificationListener(ElvavoPushNotificationListener notificationListener);

    /**
     * Application Deamon
     */
    ApplicationDaemon getApplicationDaemon();
    void applicationOnPause();
    /**
     * Resume takes a Context, while pause takes none.
     */
    void applicationOnResume(Context context);

    /**
     * Elvavo MessageListener
     */
    MessageListener getMessageListener();

    /**
     * Modules
     */
    ElvavoPresenceManager getPresenceManager();
    UserProfileManager getProfileManager();
    ElvavoRoster getElvavoRoster();
    FileUpload getFileUploader();
    FileDelete getFileDelete();

    /**
     * The method to check the tenant user logins the system or not.
     * @return Login The status of the user
     */
    boolean isConnected();

    /**
     * Connect related method
     */
    void dispose();
    /**
     * forceSync is passed in by the caller on each reconnect.
     */
    void reconnect(boolean forceSync);

    void setKeepConnectedInBackground(boolean keepConnected, String reason);
    /**
     * The single-flag overload takes no reason string, unlike the two-argument form above.
     */
    void setKeepConnectedInBackground(boolean forceConnect);

    /**
     * Status related method
     */
    int setUserStatus(final String status, final IElvavoPacketListener callback);

    /**
     * Profile related method
     */
    int setOwnProfile(UserProfile userProfile, ElvavoIQCallback callback);

    int requestUserProfile(final String userId, final ElvavoIQCallback callback);
    /**
     * The batch form needs a non-null id array and accepts a null callback.
     */
    int requestUserProfile(final @Nonnull String[] userIds, final @Nullable ElvavoIQCallback callback);

    int requestUserPreferences(@Nullable ElvavoIQCallback callback);

    int uploadProfileImage(File image, ProgressListener progressListener);
    int deleteProfileImage(ProgressListener progressListener);

    /**
     * Version Upgrade Notification
     */
    void setVersionUpgradeNotificationListener(@Nullable VersionUpgradeNotificationListener listener);

    /**
     * Group Chat Info
     */
    void syncGroupChatInfo(boolean synForce);
    void syncGroupChatRoomInfo(@NonNull String roomId);
    boolean isSyncingGroupChatInfo();
    /**
     * The sync flag has a public setter, so code outside the implementation can change the value
     * isSyncingGroupChatInfo reports.
     */
    void setIsSyncingGroupChatInfo(boolean isSyncingGroupChatInfo);

    /**
     * Presence related method
     */
    ElvavoPresenceHandler getPresenceHandler();
    int sendPresence(ElvavoPresence elvavoPresence);
    ElvavoPresenceStorage getPresenceStorage();

    /**
     * Elvavo me settings
     */
    void setUserElvavoMeDisplayPreference(boolean show, ElvavoConnectImpl.AccessElvavoMeSettingListener listener);
    void getUserElvavoMeDisplayPreference(ElvavoConnectImpl.AccessElvavoMeSettingListener listener);
    /**
     * The delete calls take only a progress listener, while the upload calls also take the image
     * file.
     */
    int deleteElvavoMe(ProgressListener progressListener);
    int uploadElvavoMe(File image, ProgressListener progressListener);

    /**
     * User cover photo related methods
     */
    int uploadCoverImage(File image, ProgressListener progressListener);
    int deleteCoverImage(ProgressListener progressListener);

    /**
     * Get scheduler for scheduling tasks
     */
    ElvavoScheduler getScheduler();

    /**
     * Elvavo notification
     */
    void handleElvavoNotification(@Nonnull ElvavoNotification notification);

    /**
     * Get Last Connected time
     * @return time which the client connected to server last time
     */
    long getLastConnectedTime();

    /**
     * Get connection configuration
     */
    ElvavoConnectConfiguration getConfiguration();

    /**
     * The result is annotated nullable, so callers must check for null before using the channel.
     */
    @Nullable
    ElvavoChannel getChannel();
}
