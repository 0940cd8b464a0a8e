package com.m800.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.m800.sdk.notification.M800PushNotification;

import java.util.List;

/**
 * Management interface which covers signup, adding/removing identities, push notifications and
 * the connection to the server.
 */
public interface IM800Management {

    /**
     * Maximum length of a source network id.
     */
    int M800SDK_MaxSourceNetworkIdLength = 20;

    /**
     * Sign up user to the specified user identity.
     * @param userIdentity The user's identity to sign up.
     * @param validationToken The M800ValidationToken to validate user identity.
     * @param language The preferred language.
     * @param callback The call-back callback after the operation is complete.
     */
    void signup(@Nullable M800UserIdentity userIdentity, @Nullable M800ValidationToken validationToken, @Nullable M800Language language,
            @Nullable M800ManagementCallback callback);

    /**
     * Add an additional identity to the logged in user
     * @param userIdentity The M800UserIdentity to add.
     * @param validationToken The M800ValidationToken to validate user user identity.
     * @param callback The call-back callback after the operation is complete.
     */
    void addAdditionalIdentity(@NonNull M800UserIdentity userIdentity, @Nullable String validationToken, @Nullable M800ManagementCallback callback);

    /**
     * Remove an additional identity from the logged in user
     * @param userIdentity The M800UserIdentity to remove.
     * @param callback The call-back callback after the operation is complete
     */
    void removeAdditionIdentity(@NonNull M800UserIdentity userIdentity, @Nullable M800ManagementCallback callback);

    /**
     * Get all of the user's identities including the primary identity and any secondary (additional) identities.
     * @return all of the user's identities including the primary identity and any secondary (additional) identities
     */
    List<M800UserIdentity> getUserIdentities();

    /**
     * Listener interface which, when registered, receives sign-out notification.
     */
    interface M800UserSignoutListener {
        /**
         * This method is called when current user is signed out of this device.
         */
        void onUserSignout();
    }

    /**
     * Register a listener which will be called when current user is signed out of this device.
     * @param listener The listener to register
     */
    void addUserSignoutListener(M800UserSignoutListener listener);

    /**
     * Remove this user sign-out listener. The listener must be registered through {@link #addUserSignoutListener(M800UserSignoutListener)}.
     * @param listener The listener to remove
     */
    void removeUserSignoutListener(M800UserSignoutListener listener);

    /**
     * Retrieve carrier specific settings.
     * @param carrier The application identifier of carrier. It cannot be null.
     * @param forceRefresh True to make a server call.
     * @param callback The callback from server.
     */
    void retrieveCarrierSettings(@NonNull String carrier, boolean forceRefresh, @Nullable M800ManagementCallback callback);

    /**
     * Validate the device confirm code with the server.
     *@param deviceCode The device confirm code to be verified with server
     *@param callback The call-back callback after the operation is complete.
     */
    void validateDeviceCode(@NonNull String deviceCode, @Nullable M800ManagementCallback callback);

    /**
     * Listener interface which, when registered, receives push notification.
     */
    public interface M800PushNotificationListener {

        /**
         * This method is called when a push notification is received.
         * @param notification The notification.
         * @return True: stop the notification handling chain; False: pass the notification to the next handler
         */
        boolean onPushNotification(M800PushNotification notification);
    }

    /**
     * Register a listener which receives push notifications.
     * @param listener The listener to register
     */
    void addPushNotificationListener(@NonNull M800PushNotificationListener listener);

    /**
     * Remove this push notification listener. The listener must be registered through {@link #addPushNotificationListener(M800PushNotificationListener)}.
     * @param listener The listener to remove
     */
    void removePushNotificationListener(@NonNull M800PushNotificationListener listener);

    /**
     * Handle push notifications for calling and chatting or when a new push token assigned
     * @param notificationBundle The arguments in the push notification
     * @return true if handling successfully, false otherwise
     */
    boolean handlePushNotification(@NonNull Bundle notificationBundle);

    /**
     * Get the push token uploaded for the given push type.
     */
    String getUploadedPushToken(PushType type);

    /**
     * Update push token for the user.
     * @param token The push token to set back to the server.
     * @param pushType The push type.
     * @param callback The callback from server.
     */
    void updatePushToken(@NonNull String token, @NonNull PushType pushType, @Nullable M800ManagementCallback callback);

    /**
     * Ignore the system version update with the given version.
     */
    void ignoreSystemVersionUpdate(int major, int minor, int build);

    /**
     * Get logged in user's current list of devices.
     * @param callback The callback of fetching.
     */
    void getDeviceList(@NonNull GetDeviceListCallback callback);

    /**
     * Callback for asynchronous task completion.
     */
    public interface M800ManagementCallback {

        /**
         * Callback for asynchronous task completion.
         * @param successful true if RPC succeed.
         * @param error Error information, null if successful.
         * @param resultVariables The input (request) and output (response) variables, depending on the call.
         */
        void complete(boolean successful, M800Error error, Bundle resultVariables);
    }

    /**
     * Sign out the current user.
     * @return true is succeeds, false otherwise.
     */
    boolean signout();

    /**
     * Connect to M800.
     * @return true is succeeds, false otherwise.
     */
    boolean connect();

    /**
     * Get current connection state to M800.
     * @return current connection state
     */
    M800ManagementConnectionState getConnectionState();

    /**
     * Bring application online.
     * Call goOnline/goOffline symmetrically to avoid unnecessary connections
     */
    void goOnline();

    /**
     * Bring application online with the specified status.
     * Call goOnline/goOffline symmetrically to avoid unnecessary connections
     * @param status The current status
     */
    void goOnline(String status);

    /**
     * Set status as offline.
     * Call goOnline/goOffline symmetrically to avoid unnecessary connections
     */
    void goOffline();

    /**
     * Disconnect from the server.
     */
    void disconnect();

    /**
     * @return true if SDK is connected to M800, false otherwise
     */
    boolean isConnected();

    /**
     * Kick all devices that are associated with this user except for the current device
     * @param signoutThisDevice If true, current device will also be kicked out and make itself signout
     * @param callback The callback of this action
     */
    void kickAllDevices(boolean signoutThisDevice, @Nullable M800ManagementCallback callback);

    /**
     * Kick a specific device that is associated with this user
     * @param deviceId The device identity
     * @param callback The callback of this action
     */
    void kickDevice(@NonNull String deviceId, @Nullable M800ManagementCallback callback);

    /**
     * @param error The error to check
     *
     * @return true if the provided error means device needs to kick its user, false otherwise
     */
    boolean needKickUserForError(M800Error error);

    /**
     * Connection listener for the management SDK
     */
    interface M800ManagementConnectionListener {
        /**
         * This method is called when the management SDK system connects to M800
         */
        void onConnectedToM800();

        /**
         * This method is called when the management SDK system disconnects from M800
         * @param error The M800Error that indicate the reasons of disconnection
         */
        void onDisconnectedFromM800(M800Error error);
    }

    /**
     * Add a connection listener which will be called when the device is connected to or disconnected from M800
     * @param listener The callback right after the device is connected to or disconnected from M800
     */
    void addConnectionListener(M800ManagementConnectionListener listener);

    /**
     * Remove the connection listener from current device
     * @param listener The listener to be removed
     */
    void removeConnectionListener(M800ManagementConnectionListener listener);

    /**
     * Callback for retrieving the list of devices associated to the logged in user
     */
    interface GetDeviceListCallback {
        /**
         * @param devices List of devices of the logged in user
         */
        void onSuccess(List<M800Device> devices);

        /**
         * Failure counterpart of onSuccess for getDeviceList. It carries an integer code and a
         * message rather than an M800Error.
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * For device listener
     */
    interface DeviceListener {
        /**
         * Called with the M800Device that signed up.
         */
        void onDeviceSignup(M800Device device);
    }

    /**
     * Both return a boolean, unlike the other add and remove listener methods in this interface,
     * which return void.
     */
    boolean addDeviceListener(@NonNull DeviceListener deviceListener);
    boolean removeDeviceListener(@NonNull DeviceListener deviceListener);

    /**
     * Receives system version update notifications; ignoreSystemVersionUpdate takes the major,
     * minor and build numbers of a version to ignore.
     */
    interface SystemUpdateListener {
        /**
         * This method is called when a system update notification is received.
         */
        void onSystemUpdateReceived(IM800SystemUpdateNotification systemUpdate);
    }

    /**
     * A single setter rather than an add and remove pair like the other listeners in this
     * interface.
     */
    void setSystemVersionUpdateListener(SystemUpdateListener systemUpdateListener);

    /**
     * Returned by getConnectionState.
     */
    enum M800ManagementConnectionState {
        M800ManagementConnectionDisconnected,
        M800ManagementConnectionConnecting,
        M800ManagementConnectionConnected
    }

    /**
     * fromCode compares these codes ignoring case, so each must stay unique ignoring case.
     * Simplified Chinese uses "zh_cn" and Traditional Chinese plain "zh".
     */
    public enum M800Language {
        M800LanguageEnglish("en"),
        M800LanguageEspanol("es"),
        M800LanguageFrench("fr"),
        M800LanguageJapanese("ja"),
        M800LanguageKorean("ko"),
        M800LanguageSimplifiedChinese("zh_cn"),
        M800LanguageTraditionalChinese("zh"),
        M800LanguageIndonesian("id"),
        M800LanguageThai("th"),
        M800LanguageArabic("ar"),
        M800LanguageVietnamese("vi");

        private String code;
        M800Language(String languageCode) {
            code = languageCode;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns the language whose code equals the argument ignoring case, so "ZH_CN" gives
         * Simplified Chinese. Null, empty or unmatched input, such as "zh-cn" with a hyphen,
         * returns null, so callers must handle null.
         */
        public static M800Language fromCode(String languageCode) {
            if (!TextUtils.isEmpty(languageCode)) {
                for (M800Language language : M800Language.values()) {
                    if (languageCode.equalsIgnoreCase(language.getCode())) {
                        return language;
                    }
                }
            }

            return null;  // Just return null if not found.
        }
    }

    /**
     * Different types of push tokens that the SDK supports.
     */
    public enum PushType {
        /**
         * Given to updatePushToken and getUploadedPushToken to say which push channel a token
         * belongs to.
         */
        GCM,
        JPUSH,
        MQTT,
    }
}
